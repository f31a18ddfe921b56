/*
 * Handles the reply to a request that toggles a video's audit mark for an OtherFragment. The body
 * is parsed as ReplyData: a fail status shows the reply's message as a toast, and a success flips
 * the fragment's video between hlsDone and audited and swaps the audit button icon. Both outcomes
 * run on the UI thread and re-read the fragment's state there. Network failures are only logged.
 */
package com.ralnoro.otherShow

import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.domain.Video
import com.ralnoro.weshow.study.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AuditVideoCallback(private val fragment: OtherFragment) : Callback {

    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(fragment.TAG, "auditVideoCallback $e")
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        // The fragment may be detached or have no video by the time the reply arrives, and every
        // later step uses all three. The unread reply is closed so its connection is released.
        if (fragment.activity == null || fragment.context == null || fragment.video == null) {
            response?.close()
            return
        }
        val s = response?.body()?.string()
        var rd: ReplyData? = null

        try {
            // Dates in the reply are read as yyyy-MM-dd HH:mm; a null body string gives a null
            // result, handled below.
            rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(s, ReplyData::class.java)
        }
        catch (e: Exception) {
            Log.e(fragment.TAG, e.toString())
            Log.e(fragment.TAG, s)
            // An unparsable reply is logged with its raw text and dropped without telling the
            // user.
            return
        }

        if (rd == null) {
            return
        }
        if (rd.status == ReplyData.Status.fail) {
            fragment.activity!!.runOnUiThread {
                if (fragment.activity == null || rd == null) {
                    return@runOnUiThread
                }
                val errMsg = fragment.activity!!.getStringByName(rd!!.message!!)
                Toast.makeText(fragment.activity, errMsg, Toast.LENGTH_LONG).show()
            }
        } else if (rd.status == ReplyData.Status.success) {
            fragment.activity!!.runOnUiThread {
                if (fragment.video == null) {
                    return@runOnUiThread
                }
                // Only these two states toggle; a video in any other status keeps it and its icon.
                if (fragment.video!!.status == Video.Status.hlsDone) {
                    fragment.video!!.status = Video.Status.audited
                    fragment.auditButton?.setImageResource(R.drawable.audit_ok)
                } else if (fragment.video!!.status == Video.Status.audited) {
                    fragment.video!!.status = Video.Status.hlsDone
                    fragment.auditButton?.setImageResource(R.drawable.audit_new)
                }
            }
        }
    }
}
