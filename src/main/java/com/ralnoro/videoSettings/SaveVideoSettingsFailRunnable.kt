/*
 * After a failed save request, relabels the save button "try again" and re-enables it. The button
 * action is left unchanged, so the user can resubmit.
 */
package com.ralnoro.videoSettings

import android.widget.Button

import com.ralnoro.weshow.study.R

class SaveVideoSettingsFailRunnable(private val callback: SaveVideoSettingsCallback) : Runnable {
    override fun run() {
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).text =
            callback.settings.resources.getString(R.string.btn_try_again)
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
    }
}
