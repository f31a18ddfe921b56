/*
 * Holds a pending storage-permission request for MainActivity's logo download, together with the
 * video to download. It references the activity weakly, so each action becomes a no-op once the
 * activity is collected.
 */
package com.ralnoro.main

import androidx.core.app.ActivityCompat
import com.ralnoro.domain.Video
import permissions.dispatcher.GrantableRequest
import java.lang.ref.WeakReference

internal class MainActivityDownloadVideoWithLogoPermissionRequest(target: MainActivity, video: Video)
    : GrantableRequest {

    private val weakTarget: WeakReference<MainActivity> = WeakReference(target)
    private val video: Video = video

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(
                target,
                PERMISSION_DOWNLOADVIDEOWITHLOGO,
                REQUEST_DOWNLOADVIDEOWITHLOGO
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onExternalStorageDenied()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        // Uses the video captured at construction time.
        target.downloadVideoWithLogo(video)
    }
}
