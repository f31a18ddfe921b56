/*
 * Keeps a pending camera open, with its preview width and height, for the permission dispatcher.
 * It can re-request the permissions, open the camera once they are granted, or report a denial to
 * the fragment.
 */
package com.ralnoro.videoRecord

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

internal class VideoRecordFragmentOpenCameraPermissionRequest(
    target: VideoRecordFragment,
    private val width: Int,
    private val height: Int
) : GrantableRequest {
    /**
     * Held weakly so a pending request does not keep a destroyed fragment alive. Every callback
     * does nothing once the fragment has been collected.
     */
    private val weakTarget: WeakReference<VideoRecordFragment> = WeakReference(target)

    override fun proceed() {
        val target = this.weakTarget.get() ?: return
        target.requestPermissions(
            PERMISSION_OPENCAMERA,
            REQUEST_OPENCAMERA
        )
    }

    override fun cancel() {
        val target = this.weakTarget.get() ?: return
        target.onCameraDenied()
    }

    override fun grant() {
        val target = this.weakTarget.get() ?: return
        target.openCamera(width, height);
    }
}
