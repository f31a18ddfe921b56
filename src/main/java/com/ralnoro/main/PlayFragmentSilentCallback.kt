/*
 * OkHttp callback for a background request: parses the body into ReplyData with Gson and, for a
 * fail status or a success with code "99", posts a toast task to the UI thread. Network failures
 * and parse errors are only logged under the silentCallbackFor label. Replies arriving after the
 * fragment lost its activity or context are dropped.
 */
package com.ralnoro.main

import android.util.Log
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.io.IOException

public class PlayFragmentSilentCallback (
        internal val fragment: PlayFragment
        ) : okhttp3.Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(this.fragment.TAG, "${fragment.silentCallbackFor} : ${e}")
    }

    override fun onResponse(call: Call?, response: Response?) {
        if (this.fragment.activity == null) return
        if (this.fragment.context == null) return

        // With no response or body the string is null, so the parsed reply is null and no status
        // branch matches.
        val responseStringData = response?.body()?.string()

        // The Ref lets the posted task read the same parsed reply later.
        var rd = Ref.ObjectRef<ReplyData?>()
        rd.element = null

        try {
            // Dates are parsed as "yyyy-MM-dd HH:mm", where HH is a 24-hour hour. Unparseable JSON
            // is logged and the reply is ignored.
            rd.element = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(responseStringData, ReplyData::class.java)
        } catch(err:Exception) {
            Log.e(this.fragment.TAG, "${fragment.silentCallbackFor} : fromJson " + err.toString())
            Log.e(this.fragment.TAG, responseStringData)
            return
        }

        if (rd.element?.status == ReplyData.Status.fail) {
            this.fragment.activity?.runOnUiThread(PlayFragmentSilentResponseActivityTask(this, rd))
        }
        else if(rd.element?.status == ReplyData.Status.success) {
            // Elvis binds tighter than ==, so this compares code with "99"; other success codes
            // show nothing.
            if(rd.element?.code ?: null == "99") {
                this.fragment.activity?.runOnUiThread(PlayFragmentSilentResponseToastTask(this, rd))
            }
        }
    }
}
