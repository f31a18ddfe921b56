/*
 * Closes the settings screen when the settings reply cannot be parsed.
 */
package com.ralnoro.videoSettings

class GetVideoSettingsParseFailRunnable(private val callback: GetVideoSettingsCallback) : Runnable {
    override fun run() {
        callback.settings.finish()
    }
}
