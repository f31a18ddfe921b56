/*
 * For a failed reply, passes its message to the activity's getStringByName and shows the result in
 * a long toast; skipped when detached or the reply is null.
 */
package com.ralnoro.main

import android.content.Context
import android.widget.Toast
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import kotlin.jvm.internal.Ref

internal class PlayFragmentSilentResponseActivityTask(
        private val callback: PlayFragmentSilentCallback,
        private val rd: Ref.ObjectRef<ReplyData?>): Runnable  {
    override fun run() {
        if (this.callback.fragment.activity == null) return
        if (this.rd.element == null) return

        // message must be non-null, or the !! throws.
        Toast.makeText(this.callback.fragment.activity as Context,
                this.callback.fragment.activity?.let{ it.getStringByName(this.rd.element!!.message!!) },
                Toast.LENGTH_LONG).show()
    }

}
