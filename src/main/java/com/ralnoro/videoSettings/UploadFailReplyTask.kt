/*
 * Runs on the UI thread for a fail reply to the upload. It shows the reply's message as a long
 * Toast, stops the countdown, and enables the save button with the fail-quit text and no suffix.
 * The action becomes failQuit, and uploading is left as it is.
 */
package com.ralnoro.videoSettings

import android.widget.Button
import android.widget.Toast
import com.ralnoro.basis.ButtonAction
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.weshow.study.R

class UploadFailReplyTask(val callback: UploadCallback, val rd: ReplyData?) : Runnable {

    override fun run() {
        // The reply message is used as a string name and resolved through getStringByName before
        // display.
        val message = callback.settings.getStringByName(rd!!.message!!)
        Toast.makeText(callback.settings, message, Toast.LENGTH_LONG).show()

        callback.settings.timer?.cancel()
        //更新保存按钮的文字
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).text = callback.settings.resources.getString(R.string.btn_fail_quit)
        //可以退出
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
        callback.settings.action = ButtonAction.failQuit
    }
}
