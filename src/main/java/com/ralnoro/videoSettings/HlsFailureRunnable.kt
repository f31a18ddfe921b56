/*
 * Handles an ffmpeg streaming failure on the UI thread. It clears the uploading flag and stops the
 * timer. It then re-enables the save button with the fail-quit label plus " 5", and sets the
 * failQuit action.
 */
package com.ralnoro.videoSettings

import android.widget.Button

import com.ralnoro.basis.ButtonAction
import com.ralnoro.weshow.study.R

class HlsFailureRunnable(private val handler: VideoSettingsHlsHandler) : Runnable {
    override fun run() {
        handler.settings.uploading = false
        // The timer may be null, so the call is skipped when no countdown was started.
        handler.settings.timer?.cancel()
        handler.settings.findViewById<Button>(R.id.btnSaveVideoSettings).text =
            handler.settings.resources.getString(R.string.btn_fail_quit) + " 5"
        handler.settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
        handler.settings.action = ButtonAction.failQuit
    }
}
