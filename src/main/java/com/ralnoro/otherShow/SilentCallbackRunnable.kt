/*
 * Shows a long toast whose text comes from the failed reply's message through getStringByName. It
 * skips the work when the fragment has lost its activity or the reply is null, and the message
 * itself must be non-null.
 */
package com.ralnoro.otherShow

import android.widget.Toast
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import kotlin.jvm.internal.Ref

internal class SilentCallbackRunnable(private val owner:SilentCallback,private val rd:Ref.ObjectRef<ReplyData?> ) :
    Runnable {
        override fun run() {
            if (owner.fragment.activity != null && rd.element != null) {
                val text =
                    owner.fragment.activity?.let {
                        it.getStringByName(
                            rd.element!!.message!!
                        )
                    }
                Toast.makeText(
                    owner.fragment.activity,
                    text,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
