/*
 * Wraps the two local pick methods in a check for both external storage permissions. Each wrapper
 * runs the pick at once when both permissions are held. Otherwise it either hands a request object
 * to showRationaleForExternalStorage, whose proceed asks the system and whose cancel reports
 * denial, or it asks the system directly. The answer reaches the fragment's
 * onRequestPermissionsResult override, which passes it to the extension here. That extension
 * matches the request code to a pick and then runs the pick, shows the never-ask-again dialog, or
 * reports denial.
 */
@file:JvmName("BottomSheetBasisPermissionsDispatcher")

package com.ralnoro.main

import android.Manifest
import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils

/**
 * Permission request codes used only between requestPermissions and onRequestPermissionsResult;
 * each maps to one pick in the when below.
 */
private const val REQUEST_PICKLOCALPHOTO = 0

private val PERMISSION_PICKLOCALPHOTO = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

private const val REQUEST_PICKLOCALVIDEO = 1

private val PERMISSION_PICKLOCALVIDEO = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * Holds the fragment weakly, so a pending rationale does not keep a destroyed sheet in memory;
 * once the fragment is collected, proceed and cancel do nothing.
 */
private class BottomSheetBasisPickLocalPhotoPermissionRequest(target: BottomSheetBasis) : PermissionRequest {
    private val weakTarget: WeakReference<BottomSheetBasis> = WeakReference<BottomSheetBasis>(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_PICKLOCALPHOTO, REQUEST_PICKLOCALPHOTO)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onExternalStorageDenied()
    }
}

/**
 * Same as the photo request, but asks under the video request code, so a grant reruns
 * pickLocalVideo.
 */
private class BottomSheetBasisPickLocalVideoPermissionRequest(target: BottomSheetBasis) : PermissionRequest {
    private val weakTarget: WeakReference<BottomSheetBasis> = WeakReference<BottomSheetBasis>(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_PICKLOCALVIDEO, REQUEST_PICKLOCALVIDEO)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onExternalStorageDenied()
    }
}

fun BottomSheetBasis.pickLocalVideoWithPermissionCheck() {
    // requireActivity throws if the sheet is not attached, so this must be called only while the
    // sheet is shown.
    val permissionCheck = PermissionUtils.hasSelfPermissions(this@pickLocalVideoWithPermissionCheck.requireActivity(), *PERMISSION_PICKLOCALVIDEO)
    if (permissionCheck) {
        pickLocalVideo()
    } else {
        // True when the user has denied before without choosing never ask again; in that case the
        // rationale hook runs before any new prompt.
        if (PermissionUtils.shouldShowRequestPermissionRationale(this@pickLocalVideoWithPermissionCheck, *PERMISSION_PICKLOCALVIDEO)) {
            showRationaleForExternalStorage(BottomSheetBasisPickLocalVideoPermissionRequest(this@pickLocalVideoWithPermissionCheck))
        } else {
            requestPermissions(PERMISSION_PICKLOCALVIDEO, REQUEST_PICKLOCALVIDEO)
        }
    }
}

fun BottomSheetBasis.pickLocalPhotoWithPermissionCheck() {
    val permissionCheck = PermissionUtils.hasSelfPermissions(this@pickLocalPhotoWithPermissionCheck.requireActivity(), *PERMISSION_PICKLOCALPHOTO)
    if (permissionCheck) {
        pickLocalPhoto()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this@pickLocalPhotoWithPermissionCheck, *PERMISSION_PICKLOCALPHOTO)) {
            showRationaleForExternalStorage(BottomSheetBasisPickLocalPhotoPermissionRequest(this@pickLocalPhotoWithPermissionCheck))
        } else {
            requestPermissions(PERMISSION_PICKLOCALPHOTO, REQUEST_PICKLOCALPHOTO)
        }
    }
}

/**
 * A denial with no rationale due means the system will not prompt again, so the user gets the
 * settings dialog; a denial that can still be retried only shows the toast. Request codes other
 * than these two are ignored.
 */
fun BottomSheetBasis.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_PICKLOCALPHOTO ->
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pickLocalPhoto()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_PICKLOCALPHOTO)) {
                onExternalStorageNeverAskAgain()
            } else {
                onExternalStorageDenied()
            }
        REQUEST_PICKLOCALVIDEO ->
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pickLocalVideo()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_PICKLOCALVIDEO)) {
                onExternalStorageNeverAskAgain()
            } else {
                onExternalStorageDenied()
            }
    }
}
