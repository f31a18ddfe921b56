/*
 * Resets AppController's downloadingVideo flag and shows a retry toast; ConcatExecuteHandler posts
 * it to the UI thread when joining fails.
 */
package com.ralnoro.basis

import android.app.Activity
import android.widget.Toast

class ConcatFailureRunnable(private val activity: Activity) : Runnable {
    override fun run() {
        AppController.getInstance().downloadingVideo = false
        Toast.makeText(activity, "concat video failed, try again", Toast.LENGTH_LONG).show()
    }
}
