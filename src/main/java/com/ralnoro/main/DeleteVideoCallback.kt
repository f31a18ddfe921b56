/*
 * Handles the reply to a video delete request, whose callbacks OkHttp runs on a background thread.
 * A network failure, an unreadable body, a null reply, a fail status and a success status each
 * post their own runnable to the activity's UI thread. Any other status posts nothing.
 */
package com.ralnoro.main

import android.util.Log
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DeleteVideoCallback(val fragment: PlayFragment) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(fragment.TAG, "deleteVideoCallback failure" + e.toString())
        fragment.activity?.runOnUiThread(DeleteVideoFailRunnable(this))
    }

    override fun onResponse(call: Call?, response: Response?) {
        // Returns early once the fragment has no activity or context, so the later activity!!
        // calls find one in the usual case.
        if (fragment.activity == null || fragment.context == null) {
            return
        }
        var r: ReplyData?
        val json = response?.body()?.string()
        r = try {
            // Dates in the reply are parsed to minute precision, with no seconds field.
            val builder = Gson().newBuilder()
            builder.setDateFormat("yyyy-MM-dd HH:mm")
            val gson = builder.create()

            gson.fromJson(json, ReplyData::class.java)
        } catch (e: Exception) {
            Log.e(fragment.TAG, e.toString())
            Log.e(fragment.TAG, json)
            fragment.activity!!.runOnUiThread(DeleteVideoParseErrorRunnable(this)); return
        }

        if (r == null) {
            fragment.activity!!.runOnUiThread(DeleteVideoNullReplyRunnable(this))
            return
        }

        // Status values are enum constants, so the identity check === is enough to match them.
        if (r.status === ReplyData.Status.fail) {
            fragment.activity!!.runOnUiThread(DeleteVideoMessageRunnable(this, Ref.ObjectRef<ReplyData?>().apply { element = r }))
            return
        }

        // A success reply is wrapped in a Ref.ObjectRef holder before it is passed on.
        if (r.status === ReplyData.Status.success) {
            fragment.activity!!.runOnUiThread(DeleteVideoRemoveRunnable(this, Ref.ObjectRef<ReplyData?>().apply { element = r }))
            return
        }
    }
}
