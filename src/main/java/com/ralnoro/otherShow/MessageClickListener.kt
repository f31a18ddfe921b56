/*
 * Message button handler: signed-out users are sent to login, otherwise MessengerList opens with
 * the current video passed as the "video" extra.
 */
package com.ralnoro.otherShow

import android.content.Intent
import android.view.View
import com.ralnoro.message.MessengerList

internal class MessageClickListener(private val runnable: MessageViewRunnable) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        if (!runnable.fragment.session.isLoggedIn) {
            runnable.fragment.session.login()
            return
        }
        val i = Intent(runnable.fragment.context, MessengerList::class.java)
        i.putExtra("video", runnable.fragment.video!!)
        runnable.fragment.startActivity(i)
    }

}
