/*
 * Closes the settings screen on the UI thread after a network failure.
 */
package com.ralnoro.videoSettings

class GetVideoSettingsFailRunnable(private val callback: GetVideoSettingsCallback) : Runnable {
    override fun run() {
        callback.settings.finish()
    }
}
