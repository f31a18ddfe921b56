/*
 * Reads the server's reply to the user-videos request on OkHttp's background thread, parses it
 * into ReplyData with Gson and picks a UI-thread runnable by the reply's status. Network failures
 * and replies Gson cannot parse are only logged, so nothing is posted to the screen for them.
 */
package com.ralnoro.profile

import android.util.Log
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Handles the reply to getUserVideos: the grid is rebuilt by GetUserVideosSuccessRunnable, and a
 * fail reply is shown by GetUserVideosFailRunnable, both on the UI thread.
 */
class GetUserVideosCallback(private val activity: ProfileActivity) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(activity.TAG, "get user videos failure $e")
    }

    override fun onResponse(call: Call?, response: Response?) {
        val jsonData = response?.body()?.string()
        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
        var rd: ReplyData? = null
        try {
            // A body Gson cannot parse logs the raw text and returns, so no runnable is posted.
            rd = gson.fromJson(jsonData, ReplyData::class.java)
        } catch (e: Exception) {
            Log.e(activity.TAG, jsonData)
            Log.e(activity.TAG, "get user videos json $e")
            return
        }
        // A null reply, or any status other than fail or success, matches neither branch and
        // leaves the screen as it is.
        if (rd?.status === ReplyData.Status.fail) {
            activity.runOnUiThread(GetUserVideosFailRunnable(activity, rd))
            Log.w(activity.TAG, "get user videos return fail " + rd!!.message!!)
        } else if (rd?.status === ReplyData.Status.success) {
            activity.runOnUiThread(GetUserVideosSuccessRunnable(activity, rd))
        }
    }
}
