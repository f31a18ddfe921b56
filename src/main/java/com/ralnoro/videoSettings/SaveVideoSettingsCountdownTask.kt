/*
 * Each timer tick posts to the UI thread. It lowers secondsUpload by one and shows the value on
 * the save button by replacing "100" in the seconds-left text.
 */
package com.ralnoro.videoSettings

import android.widget.Button

import com.ralnoro.weshow.study.R

import java.util.TimerTask

class SaveVideoSettingsCountdownTask(private val callback: SaveVideoSettingsCallback) : TimerTask() {
    override fun run() {
        callback.settings.runOnUiThread {
            callback.settings.secondsUpload = callback.settings.secondsUpload - 1
            callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).text =
                callback.settings.resources.getString(R.string.vs_seconds_left).replace("100",
                    callback.settings.secondsUpload.toString()
                )
            // Reaching 0 resets the count to 10, so the display cycles. Example: 1 shows "0", then
            // the next tick shows 9.
            if (callback.settings.secondsUpload == 0) callback.settings.secondsUpload = 10
        }
    }
}
