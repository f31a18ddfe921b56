/*
 * Handles a fail reply to the ready-video request. Unlike the sibling tasks, run posts its own UI
 * work with runOnUiThread, so it may be called from any thread.
 */
package com.ralnoro.videoSettings

import android.widget.Button
import com.ralnoro.basis.ButtonAction
import com.ralnoro.basis.ReplyData
import com.ralnoro.weshow.study.R

class ReadyVideoFailReplyTask(val callback: ReadyVideoCallback, val rd: ReplyData?) : Runnable {

    override fun run() {
        // With a null reply nothing changes: uploading stays as it was, the timer keeps running
        // and the button is untouched.
        if(rd == null){
            return
        }
        // The work posted here matches the other ready-video failure tasks. The only difference is
        // the " D" suffix on the fail-quit text.
        callback.settings.runOnUiThread(object :Runnable{
            override fun run() {
                callback.settings.uploading = false
                callback.settings.timer?.cancel()
                //按钮上加一个注释
                //更新保存按钮的文字
                callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).text = callback.settings.resources.getString(R.string.btn_fail_quit) + " D"
                //可以退出
                callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
                callback.settings.action = ButtonAction.failQuit
            }
        })
    }
}
