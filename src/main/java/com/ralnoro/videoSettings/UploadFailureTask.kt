/*
 * Runs on the UI thread when the upload request itself fails. It stops the countdown, restores the
 * btn_save text and enables the button. Action and uploading are left unchanged.
 */
package com.ralnoro.videoSettings

import android.widget.Button
import com.ralnoro.weshow.study.R

class UploadFailureTask(val callback: UploadCallback) : Runnable {

    override fun run() {
        callback.settings.timer?.cancel()
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).text = callback.settings.resources.getString(R.string.btn_save)
        //可以保存
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
    }

}
