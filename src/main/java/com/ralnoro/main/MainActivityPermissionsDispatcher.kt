/*
 * Gates two MainActivity actions, getting the location and downloading a video with a logo, behind
 * runtime permission checks. Each check runs the action at once when the permissions are already
 * held. Otherwise it either hands a request object to the activity's rationale method or asks the
 * system directly. onRequestPermissionsResult then routes the answer by request code to the
 * action, a never-ask-again handler or a denied handler, so the activity's own result callback
 * must call it.
 */
@file:JvmName("MainActivityPermissionsDispatcher")

package com.ralnoro.main

import android.Manifest
import androidx.core.app.ActivityCompat
import com.ralnoro.domain.Video
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

val PERMISSION_GETLOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * Request codes 1 and 0 are what let the result handler tell the two prompts apart.
 */
internal val REQUEST_GETLOCATION = 1

fun MainActivity.getLocationWithPermissionCheck() {
        if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETLOCATION)) {
                getLocation()
        } else {
                if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETLOCATION)) {
                        // Nothing is stored as pending here, because a granted result calls
                        // getLocation directly.
                        showRationaleForLocation(MainActivityGetLocationPermissionRequest(this))
                } else {
                        ActivityCompat.requestPermissions(this, PERMISSION_GETLOCATION, REQUEST_GETLOCATION)
                }
        }
}

internal val REQUEST_DOWNLOADVIDEOWITHLOGO = 0

val PERMISSION_DOWNLOADVIDEOWITHLOGO = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

// Download request held until the permission result comes back
private var PENDING_DOWNLOADVIDEOWITHLOGO: GrantableRequest? = null
/**
 * 判断文件读与写的权限
 * @param video Video
 */
fun MainActivity.downloadVideoWithLogoWithPermissionCheck(video: Video) {
        if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_DOWNLOADVIDEOWITHLOGO)) {
                downloadVideoWithLogo(video)
        } else {
                // Stored before either branch so a later grant can run the download with this
                // video. A second call made before the answer replaces the first.
                PENDING_DOWNLOADVIDEOWITHLOGO = MainActivityDownloadVideoWithLogoPermissionRequest(this, video)
                if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_DOWNLOADVIDEOWITHLOGO)) {
                        PENDING_DOWNLOADVIDEOWITHLOGO?.let { showRationaleForExternalStorage(it) }
                } else {
                        ActivityCompat.requestPermissions(this, PERMISSION_DOWNLOADVIDEOWITHLOGO,
                                        REQUEST_DOWNLOADVIDEOWITHLOGO)
                }
        }
}


fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {

        // Any other request code is ignored.
        when (requestCode) {
                REQUEST_DOWNLOADVIDEOWITHLOGO -> {
                        if (PermissionUtils.verifyPermissions(*grantResults)) {
                                PENDING_DOWNLOADVIDEOWITHLOGO?.grant()
                        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_DOWNLOADVIDEOWITHLOGO)) {
                                onExternalStorageNeverAskAgain()
                        } else {
                                onExternalStorageDenied()
                        }
                        // Cleared on every outcome, so a later answer cannot rerun an old
                        // download.
                        PENDING_DOWNLOADVIDEOWITHLOGO = null
                }
                REQUEST_GETLOCATION -> {
                        if (PermissionUtils.verifyPermissions(*grantResults)) {
                                getLocation()
                        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETLOCATION)) {
                                onLocationNeverAskAgain()
                        } else {
                                onLocationDenied()
                        }
                }
        }
}
