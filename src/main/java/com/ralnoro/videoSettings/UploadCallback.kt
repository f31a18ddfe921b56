/*
 * Handles the OkHttp reply to the upload request. A network error posts UploadFailureTask. An
 * unreadable or empty body posts UploadParseErrorTask, and a fail status posts UploadFailReplyTask
 * with the reply. On success the countdown timer is cancelled here and UploadSucceedTask is
 * posted. Dates in the reply are parsed as yyyy-MM-dd HH:mm.
 */
package com.ralnoro.videoSettings

import android.util.Log
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UploadCallback(val settings: VideoSettings) : Callback {

    override fun onFailure(call: Call?, e: IOException?) {
        settings.runOnUiThread(UploadFailureTask(this))
        Log.e(settings.TAG, "upload call back failure " + e)
    }

    override fun onResponse(call: Call?, response: Response?) {
        // A null response or body gives null json, which Gson turns into a null reply below.
        val json = response?.body()?.string()
        var rd: ReplyData? = null
        try {
            val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
            rd = gson.fromJson(json, ReplyData::class.java)
        } catch (e: Exception) {
            // A parse error restores the plain save button rather than a quit button.
            settings.runOnUiThread(UploadParseErrorTask(this))
            Log.e(settings.TAG, json)
            Log.e(settings.TAG, "upload call back json " + e.toString())
            return
        }
        // An empty body makes Gson return null; it is handled like a reply that cannot be read.
        if (rd == null) {
            settings.runOnUiThread(UploadParseErrorTask(this))
            return
        }
        // Any other status posts nothing, so the countdown timer keeps running.
        if (rd.status == ReplyData.Status.fail) {
            settings.runOnUiThread(UploadFailReplyTask(this, rd))
            Log.e(settings.TAG, "upload call back return fail " + rd.message!!)
            return
        }
        if (rd.status == ReplyData.Status.success) {
            // The timer is stopped on the callback thread because UploadSucceedTask does not
            // cancel it.
            settings.timer?.cancel()
            settings.runOnUiThread(UploadSucceedTask(this))
        }
    }
}
