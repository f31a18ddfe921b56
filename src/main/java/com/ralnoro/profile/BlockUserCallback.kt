/*
 * Handles the reply to a block-user request: the body is parsed as ReplyData with Gson, a parse
 * error logs the raw body and stops, and a fail status shows the reply's message as a long toast.
 */
package com.ralnoro.profile

import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class BlockUserCallback(private val activity: ProfileActivity) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(activity.TAG, "block user failure $e")
    }

    override fun onResponse(call: Call?, response: Response?) {
        val jsonData = response?.body()?.string()
        // The date format makes Gson read any Date fields in the reply as text with minute
        // precision.
        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
        var rd: ReplyData? = null
        try {
            rd = gson.fromJson(jsonData, ReplyData::class.java)
        } catch (e: Exception) {
            Log.e(activity.TAG, jsonData)
            Log.e(activity.TAG, "block user json $e")
            return
        }
        if (rd?.status === ReplyData.Status.fail) {
            // OkHttp calls onResponse off the main thread, so the toast is posted to the UI
            // thread, and the log line below runs without waiting for it.
            activity.runOnUiThread {
                val text = activity.getStringByName(rd!!.message!!)
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
            }
            Log.d(activity.TAG, "block user return fail " + rd!!.message!!)
        } else if (rd?.status === ReplyData.Status.success) {

        }
    }

}
