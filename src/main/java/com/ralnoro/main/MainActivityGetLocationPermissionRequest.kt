/*
 * Wraps MainActivity's location permission request through a weak reference: proceed asks for
 * PERMISSION_GETLOCATION under REQUEST_GETLOCATION, cancel reports the denial, and both do nothing
 * once the activity is gone.
 */
package com.ralnoro.main

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

internal class MainActivityGetLocationPermissionRequest(target: MainActivity) : PermissionRequest {

    private val weakTarget: WeakReference<MainActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(
                target,
                PERMISSION_GETLOCATION,
                REQUEST_GETLOCATION
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onLocationDenied()
    }
}
