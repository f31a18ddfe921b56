/*
 * Opens MessengerList with the current video as an extra, or asks logged-out users to log in
 * first; a null video at tap time throws.
 */
package com.ralnoro.main

import android.content.Intent
import android.view.View
import com.ralnoro.message.MessengerList

class MessageClickListener(private val runnable: MessageViewRunnable) : View.OnClickListener {
    override fun onClick(v: View?) {
        if(!runnable.fragment.session.isLoggedIn)
            runnable.fragment.session.login()
        else {
            val intent = Intent(runnable.fragment.context, MessengerList::class.java)
            intent.putExtra("video", runnable.fragment.video!!)
            runnable.fragment.startActivity(intent)
        }
    }
}
