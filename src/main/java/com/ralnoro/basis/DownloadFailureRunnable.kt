/*
 * Posted to the UI thread when reading or saving a download fails: resets downloadingVideo and
 * shows a retry toast.
 */
package com.ralnoro.basis

import android.app.Activity
import android.widget.Toast

class DownloadFailureRunnable(private val activity: Activity) : Runnable {
    override fun run() {
        AppController.getInstance().downloadingVideo = false
        Toast.makeText(activity, "download video failed, try again", Toast.LENGTH_LONG).show()
    }
}
