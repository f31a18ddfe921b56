/*
 * After a successful save, relabels the save button with the succeed-quit text and re-enables it.
 * The button action is not changed here.
 */
package com.ralnoro.videoSettings

import android.widget.Button

import com.ralnoro.weshow.study.R

class SaveVideoSettingsSuccessRunnable(private val callback: SaveVideoSettingsCallback) : Runnable {
    override fun run() {
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).text =
            callback.settings.resources.getString(R.string.btn_succeed_quit)
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
    }
}
