/*
 * Runs on the UI thread when the upload reply cannot be read. It stops the countdown, restores the
 * btn_save text and enables the button. Action and uploading stay as they were.
 */
package com.ralnoro.videoSettings

import android.widget.Button
import com.ralnoro.weshow.study.R

class UploadParseErrorTask(val callback: UploadCallback) : Runnable {

    override fun run() {
        callback.settings.timer?.cancel()
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).text = callback.settings.resources.getString(R.string.btn_save)
        //可以保存
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
    }

}
