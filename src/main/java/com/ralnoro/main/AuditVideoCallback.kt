/*
 * Handles the HTTP reply to an audit request for the fragment's video by parsing the body as
 * ReplyData on the callback thread and passing the result to a Runnable on the UI thread. A fail
 * status shows the server message, a success status toggles the audit state, and any other status
 * does nothing.
 */
package com.ralnoro.main

import android.util.Log
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

public class AuditVideoCallback(fragment: PlayFragment): Callback{
    internal val fragment = fragment

    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(fragment.TAG, "auditVideoCallback " + e)
    }

    override fun onResponse(call: Call?, response: Response?) {
        // Ignores the reply once the fragment has lost its activity, context or video, because the
        // runnables depend on them.
        if (fragment.activity == null || fragment.context == null || fragment.video == null) {
            return
        }
        val json = response?.body()?.string()
        var rd: ReplyData? = null
        try {
            // Dates use a minute-precision pattern; a parse error logs the raw body and stops.
            rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(json, ReplyData::class.java)
        } catch (e: Exception) {
            Log.e(fragment.TAG, e.toString())
            Log.e(fragment.TAG, json)
            return
        }
        if (rd == null) return
        if (rd.status == ReplyData.Status.fail) {
            fragment.activity!!.runOnUiThread(AuditVideoFailRunnable(this, rd))
            return
        }
        if (rd.status == ReplyData.Status.success) {
            fragment.activity!!.runOnUiThread(AuditVideoSuccessRunnable(this))
        }
    }
}
