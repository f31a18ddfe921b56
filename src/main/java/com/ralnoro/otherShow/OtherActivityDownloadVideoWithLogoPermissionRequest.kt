/*
 * Holds a pending storage-permission request for one video download and carries out each outcome
 * on the activity. The activity is held weakly, so if it has been collected, proceed, cancel and
 * grant all return without doing anything.
 */
package com.ralnoro.otherShow

import androidx.core.app.ActivityCompat

import com.ralnoro.domain.Video

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

internal class OtherActivityDownloadVideoWithLogoPermissionRequest(target: OtherActivity, private val video: Video) : GrantableRequest
{
    private val weakTarget: WeakReference<OtherActivity> = WeakReference(target)

    override fun proceed()
    {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_DOWNLOADVIDEOWITHLOGO, REQUEST_DOWNLOADVIDEOWITHLOGO)
    }

    override fun cancel()
    {
        val target = weakTarget.get() ?: return
        target.onExternalStorageDenied()
    }

    override fun grant()
    {
        val target = weakTarget.get() ?: return
        target.downloadVideoWithLogo(video)
    }

}
