/*
 * Shows the reply's message as-is in a long toast; any exception, such as the cast failing on a
 * null activity, is swallowed.
 */
package com.ralnoro.main

import android.content.Context
import android.widget.Toast
import com.ralnoro.basis.ReplyData
import kotlin.jvm.internal.Ref

internal class PlayFragmentSilentResponseToastTask(
        private val callback: PlayFragmentSilentCallback,
        private val rd: Ref.ObjectRef<ReplyData?>): Runnable  {
    override fun run() {
        try {
            Toast.makeText(this.callback.fragment.activity as Context,
                    this.rd.element?.message,
                    Toast.LENGTH_LONG).show()
        }
        catch(e:Exception) {
        }
    }

}
