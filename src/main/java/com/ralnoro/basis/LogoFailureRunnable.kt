/*
 * Posted to the UI thread when ffmpeg cannot make the logo clip: resets downloadingVideo and shows
 * a retry toast.
 */
package com.ralnoro.basis

import android.app.Activity
import android.widget.Toast

class LogoFailureRunnable(private val activity: Activity) : Runnable {
    override fun run() {
        AppController.getInstance().downloadingVideo = false
        Toast.makeText(activity, "logo video failed, try again", Toast.LENGTH_LONG).show()
    }
}
