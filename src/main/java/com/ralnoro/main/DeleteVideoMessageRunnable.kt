/*
 * Shows a video-delete reply message as a long toast, looking up its text as a string resource by
 * name. Because the reply is read through a Ref, the value present when the Runnable runs is used.
 */
package com.ralnoro.main

import android.widget.Toast
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import kotlin.jvm.internal.Ref

class DeleteVideoMessageRunnable(private val callback: DeleteVideoCallback, private val rd: Ref.ObjectRef<ReplyData?>): Runnable {
    override fun run() {
        if (callback.fragment.activity != null && rd.element != null) {
            Toast.makeText(callback.fragment.activity, callback.fragment.activity?.let { it.getStringByName(rd.element!!.message!!) }, Toast.LENGTH_LONG).show()
        }
    }
}
