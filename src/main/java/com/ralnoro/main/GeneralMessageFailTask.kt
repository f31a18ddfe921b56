/*
 * Shows a fail reply as a long toast on the UI thread, after passing its message through the
 * activity's getStringByName.
 */
package com.ralnoro.main

import android.widget.Toast
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName

class GeneralMessageFailTask(val owner: GeneralMessageCallback, val r: ReplyData?) : Runnable {
    override fun run() {
        if (owner.fragment.activity == null || r == null) return
        val message = owner.fragment.activity!!.getStringByName(r.message!!)
        Toast.makeText(owner.fragment.activity, message, Toast.LENGTH_LONG).show()
    }
}
