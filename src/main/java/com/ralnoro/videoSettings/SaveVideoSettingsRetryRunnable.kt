/*
 * Relabels the save button "try again" and re-enables it on the UI thread. It leaves the button
 * action unchanged, so the next tap saves again.
 */
package com.ralnoro.videoSettings

import android.widget.Button

import com.ralnoro.weshow.study.R

class SaveVideoSettingsRetryRunnable(private val callback: SaveVideoSettingsCallback) : Runnable {
    override fun run() {
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).text =
            callback.settings.resources.getString(R.string.btn_try_again)
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
    }
}
