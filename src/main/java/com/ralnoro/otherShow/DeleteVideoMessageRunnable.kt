/*
 * Shows the reply's message, passed through getStringByName, as a long toast. The reply is read
 * from the shared Ref when the runnable runs, and nothing happens if the activity or reply is
 * gone.
 */
package com.ralnoro.otherShow

import android.widget.Toast
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import kotlin.jvm.internal.Ref

class DeleteVideoMessageRunnable (private val callback: DeleteVideoCallback, private val rd: Ref.ObjectRef<ReplyData?>): Runnable {

    override fun run() {
            if (callback.fragment.activity == null || rd.element == null) {
                return
            }
            val errMsg = callback.fragment.activity?.getStringByName(rd.element!!.message!!)
            Toast.makeText(callback.fragment.activity, errMsg, Toast.LENGTH_LONG).show()
    }
}
