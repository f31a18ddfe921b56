/*
 * Fetches the video settings from the server and routes the outcome to the video settings screen.
 * OkHttp calls this from a background thread, so every screen change is posted with runOnUiThread.
 * The reply body is parsed with Gson into ReplyData. A network failure or a parse failure closes
 * the screen. A "fail" status shows the server message and closes the screen. A "success" status
 * fills the form.
 */
package com.ralnoro.videoSettings

import android.util.Log

import com.google.gson.Gson
import com.ralnoro.basis.ReplyData

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GetVideoSettingsCallback(val settings: VideoSettings) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        settings.runOnUiThread(GetVideoSettingsFailRunnable(this))
        Log.e(settings.TAG, "get video settings failure " + e)
    }

    override fun onResponse(call: Call?, response: Response?) {
        // A null response or body leaves bodyStr null; Gson then yields null rd.
        val bodyStr = response?.body()?.string()
        var rd: ReplyData? = null
        try {
            // Dates in the reply must match this pattern; a mismatch throws and takes the
            // parse-failure path below.
            val gson: Gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
            rd = gson.fromJson(bodyStr, ReplyData::class.java)

        } catch (e: Exception) {
            Log.e(settings.TAG, bodyStr)
            Log.e(settings.TAG, "get video settings json " + e.toString())
            settings.runOnUiThread(GetVideoSettingsParseFailRunnable(this))
            // Returning here keeps the status checks from running on a reply that failed to parse.
            return
        }

        // Null rd matches neither status, so nothing is posted and the screen stays open.
        if (rd?.status == ReplyData.Status.fail) {
            Log.e(settings.TAG, "get video settings return fail " + rd!!.message!!)
            settings.runOnUiThread(GetVideoSettingsReplyFailRunnable(this, rd))
            return
        }
        if (rd?.status == ReplyData.Status.success) {
            settings.runOnUiThread(GetVideoSettingsLoadRunnable(this, rd))
        }

    }
}
