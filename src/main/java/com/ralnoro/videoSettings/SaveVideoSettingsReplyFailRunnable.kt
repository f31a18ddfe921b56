/*
 * Handles a "fail" reply to a save. It shows the resource-named message in a toast prefixed "VS04"
 * and re-enables the save button with the fail-quit label.
 */
package com.ralnoro.videoSettings

import android.widget.Button
import android.widget.Toast

import com.ralnoro.basis.ButtonAction
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.weshow.study.R

class SaveVideoSettingsReplyFailRunnable(
    private val callback: SaveVideoSettingsCallback,
    private val rd: ReplyData?
) : Runnable {
    override fun run() {
        val msg = callback.settings.getStringByName(rd?.message!!)
        Toast.makeText(callback.settings, "VS04: " + msg, Toast.LENGTH_LONG).show()
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).text =
            callback.settings.resources.getString(R.string.btn_fail_quit)
        callback.settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
        // Unlike a network failure, this switches the button to quitting instead of retrying.
        callback.settings.action = ButtonAction.failQuit
    }
}
