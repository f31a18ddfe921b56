/*
 * Runs on the UI thread for an empty ready-video reply. It clears the uploading flag, stops the
 * countdown timer, and enables the save button with the fail-quit text plus " B". Action becomes
 * failQuit.
 */
package com.ralnoro.videoSettings

import android.widget.Button
import com.ralnoro.basis.ButtonAction
import com.ralnoro.weshow.study.R

class ReadyVideoEmptyReplyTask(val callback: ReadyVideoCallback) : Runnable {

    override fun run() {
        callback.settings.uploading = false
        // Does nothing if no Timer is set; otherwise no further countdown ticks run.
        callback.settings.timer?.cancel()
        //按钮上加一个注释
        //更新保存按钮的文字
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).text = callback.settings.resources.getString(R.string.btn_fail_quit) + " B"
        //可以退出
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
        callback.settings.action = ButtonAction.failQuit
    }
}
