/*
 * On the UI thread, shows a long toast with the string resource named by the reply's message, but
 * only while the fragment has an activity.
 */
package com.ralnoro.main

import android.widget.Toast
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName

class AuditVideoFailRunnable(private val callback: AuditVideoCallback, private val rd: ReplyData?): Runnable{
    override fun run() {
        if (callback.fragment.activity != null && rd != null) {
            Toast.makeText(callback.fragment.activity, callback.fragment.activity!!.getStringByName(rd.message!!), Toast.LENGTH_LONG).show()
        }
    }
}
