/*
 * Gates opening the camera behind the camera, audio and storage permissions.
 * openCameraWithPermissionCheck opens at once if all are held; otherwise it stores a pending
 * request and shows a rationale or asks the system. onRequestPermissionsResult finishes that
 * stored request, so the fragment must forward its permission results here.
 */
@file:JvmName("VideoRecordFragmentPermissionsDispatcher")

package com.ralnoro.videoRecord

import android.Manifest

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

internal val PERMISSION_OPENCAMERA = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

internal const val REQUEST_OPENCAMERA = 5

/**
 * Only one pending request exists at a time. A new check replaces it, and each REQUEST_OPENCAMERA
 * result clears it.
 */
private var PENDING_OPENCAMERA: GrantableRequest? = null


fun VideoRecordFragment.openCameraWithPermissionCheck(width: Int, height: Int) {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_OPENCAMERA)) {
        openCamera(width, height)
    } else {
        PENDING_OPENCAMERA = VideoRecordFragmentOpenCameraPermissionRequest(this, width, height)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_OPENCAMERA)) {
            PENDING_OPENCAMERA?.let { showRationaleForCamera(it) }
        } else {
            requestPermissions(PERMISSION_OPENCAMERA, REQUEST_OPENCAMERA)
        }
    }
}

fun VideoRecordFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {

    when (requestCode) {
        REQUEST_OPENCAMERA -> {
            // All four permissions must be granted, and the width and height from the last check
            // are used.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_OPENCAMERA?.grant()
            } else {
                // A denial after which no rationale may be shown is handled as "never ask again".
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_OPENCAMERA)) {
                    onCameraNeverAskAgain()
                } else {
                    onCameraDenied()
                }
            }
            PENDING_OPENCAMERA = null
        }
    }
}
