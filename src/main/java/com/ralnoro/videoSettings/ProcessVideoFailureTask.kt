/*
 * Runs on the UI thread when the ffmpeg step for the video fails. It clears the uploading flag,
 * stops any countdown timer, and enables the save button with the fail-quit text plus " 2". The
 * button's action becomes failQuit.
 */
package com.ralnoro.videoSettings

import android.widget.Button
import com.ralnoro.basis.ButtonAction
import com.ralnoro.weshow.study.R

class ProcessVideoFailureTask(val handler: ProcessVideoHandler) : Runnable {

    override fun run() {
        //停止计时器
        handler.settings.uploading = false
        // The safe call skips the cancel when no Timer was ever assigned. Cancelling stops any
        // countdown task scheduled on it from firing again.
        handler.settings.timer?.cancel()
        //按钮上加一个注释
        //更新保存按钮的文字
        handler.settings.findViewById<Button>(R.id.btnSaveVideoSettings).text = handler.settings.resources.getString(R.string.btn_fail_quit) + " 2"

        //可以退出
        handler.settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
        handler.settings.action = ButtonAction.failQuit
    }
}
