/*
 * Handles a "fail" reply. It looks up the message as a string resource name, shows it in a long
 * toast prefixed "VS03", then closes the screen.
 */
package com.ralnoro.videoSettings

import android.widget.Toast

import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName

class GetVideoSettingsReplyFailRunnable(
    private val callback: GetVideoSettingsCallback,
    private val rd: ReplyData?
) : Runnable {
    override fun run() {
        val msg = callback.settings.getStringByName(rd?.message!!)
        Toast.makeText(callback.settings, "VS03: " + msg, Toast.LENGTH_LONG).show()
        callback.settings.finish()
    }
}
