/*
 * Shows a success reply's message as it is in a long toast, while the fail task passes it through
 * getStringByName first.
 */
package com.ralnoro.main

import android.widget.Toast
import com.ralnoro.basis.ReplyData

class GeneralMessageSuccessTask(val owner: GeneralMessageCallback, val r: ReplyData?) : Runnable {
    override fun run() {
        if (owner.fragment.video == null || owner.fragment.activity == null) return

        Toast.makeText(owner.fragment.activity, r!!.message!!, Toast.LENGTH_LONG).show()

    }
}
