/*
 * Handles replies to requests whose result is only shown as a toast. Unlike the delete callback,
 * it also needs the fragment's video to be set. Network failures, parse errors and null replies
 * are only logged or dropped, and only fail and success statuses post a task to the UI thread.
 */
package com.ralnoro.main

import android.util.Log
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GeneralMessageCallback(val fragment: PlayFragment) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        // The failure is only logged, and nothing is shown to the user.
        Log.e(fragment.TAG, "weightChangeCallback " + e.toString())
    }

    override fun onResponse(call: Call?, response: Response?) {
        if (fragment.activity == null || fragment.context == null || fragment.video == null) {
            return
        }
        var r: ReplyData?
        val json = response?.body()?.string()
        r = try {
            val builder = Gson().newBuilder()
            builder.setDateFormat("yyyy-MM-dd HH:mm")
            val gson = builder.create()

            gson.fromJson(json, ReplyData::class.java)
        } catch (e: Exception) {
            Log.e(fragment.TAG, e.toString())
            Log.e(fragment.TAG, json)
            return
        }

        if (r == null) return


        if (r.status === ReplyData.Status.fail) {
            fragment.activity!!.runOnUiThread(GeneralMessageFailTask(this, r))
            return
        }
        if (r.status === ReplyData.Status.success) {
            fragment.activity!!.runOnUiThread(GeneralMessageSuccessTask(this, r))
            return
        }
    }
}
