/*
 * Runs on the UI thread after a successful upload reply. It clears uploading and enables the save
 * button with the succeed-quit text. The action becomes successQuit, and the timer was already
 * cancelled by UploadCallback.
 */
package com.ralnoro.videoSettings

import android.widget.Button
import com.ralnoro.basis.ButtonAction
import com.ralnoro.weshow.study.R

class UploadSucceedTask(val callback: UploadCallback) : Runnable {

    override fun run() {
        callback.settings.uploading = false
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).text = callback.settings.resources.getString(R.string.btn_succeed_quit)
        //可以退出
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
        callback.settings.action = ButtonAction.successQuit
    }
}
