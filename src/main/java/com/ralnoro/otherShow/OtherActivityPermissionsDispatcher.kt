/*
 * Checks storage permissions before a video download and routes the permission result back to
 * OtherActivity. A file-level variable keeps the pending request between the check and the result,
 * so the two functions work as a pair and only one pending download is remembered at a time.
 */
@file:JvmName("OtherActivityPermissionsDispatcher")

package com.ralnoro.otherShow

import android.Manifest

import androidx.core.app.ActivityCompat

import com.ralnoro.domain.Video

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

internal const val REQUEST_DOWNLOADVIDEOWITHLOGO = 4

internal val PERMISSION_DOWNLOADVIDEOWITHLOGO = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

private var PENDING_DOWNLOADVIDEOWITHLOGO: GrantableRequest? = null

/**
 * Downloads at once when both permissions are held. Otherwise it stores the pending request, then
 * either hands it to the rationale handler or asks the system directly.
 */
fun OtherActivity.downloadVideoWithLogoWithPermissionCheck(video: Video) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_DOWNLOADVIDEOWITHLOGO)) {
        downloadVideoWithLogo(video)
    } else {
        PENDING_DOWNLOADVIDEOWITHLOGO = OtherActivityDownloadVideoWithLogoPermissionRequest(this, video)
        if (permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_DOWNLOADVIDEOWITHLOGO)) {
            PENDING_DOWNLOADVIDEOWITHLOGO?.let { showRationaleForExternalStorage(it) }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_DOWNLOADVIDEOWITHLOGO, REQUEST_DOWNLOADVIDEOWITHLOGO)
        }
    }
}

fun OtherActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_DOWNLOADVIDEOWITHLOGO -> {
            if (permissions.dispatcher.PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_DOWNLOADVIDEOWITHLOGO?.grant()
            } else {
                // The system stops offering a rationale once the user has chosen never to ask
                // again.
                if (!permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_DOWNLOADVIDEOWITHLOGO)) {
                    onExternalStorageNeverAskAgain()
                } else {
                    onExternalStorageDenied()
                }
            }
            // Cleared after every outcome, so a later result cannot replay an old download.
            PENDING_DOWNLOADVIDEOWITHLOGO = null
        }
    }
}
