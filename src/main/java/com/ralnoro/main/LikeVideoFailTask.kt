/*
 * Shows a fail reply's message, passed through getStringByName, as a long toast and re-enables the
 * like button, but only while both the reply and the fragment's video are present.
 */
package com.ralnoro.main

import android.widget.Toast
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName

class LikeVideoFailTask(private val owner: LikeVideoCallback, private val r: ReplyData?) : Runnable {
    override fun run() {
        if (r != null && owner.fragment.video != null) {
            val message = owner.fragment.activity?.getStringByName(r.message!!)
            Toast.makeText(owner.fragment.activity, message, Toast.LENGTH_LONG).show()
            // enable like button for retry
            owner.fragment.likeView?.isEnabled = true
        }
    }
}
