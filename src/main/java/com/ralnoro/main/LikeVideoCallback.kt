/*
 * Handles the reply to a like or unlike request. A network failure, a parse error or a null reply
 * posts a task that re-enables the like button. Fail and success statuses hand the reply to their
 * own tasks, which also re-enable the button when the video is still set. Any other status posts
 * nothing.
 */
package com.ralnoro.main

import android.util.Log
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LikeVideoCallback(val fragment: PlayFragment) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(fragment.TAG, "likeVideo onFailure " + e.toString())
        fragment.activity?.runOnUiThread(LikeVideoFailureTask(this))
    }

    override fun onResponse(call: Call?, response: Response?) {
        var r: ReplyData?
        val json = response?.body()?.string()

        // There is no detached-fragment check here, and activity?. simply drops the task when the
        // activity is gone.
        try {
            val builder = Gson().newBuilder()
            builder.setDateFormat("yyyy-MM-dd HH:mm")
            val gson = builder.create()

            r = gson.fromJson(json, ReplyData::class.java)
        } catch (e: Exception) {
            Log.e(fragment.TAG, "likeVideo json " + e.toString())
            Log.e(fragment.TAG, json)
            fragment.activity?.runOnUiThread(LikeVideoErrorTask(this))
            return
        }

        // A null reply, as Gson gives for an empty body, re-enables the button as a parse error does.
        if (r == null) {
            fragment.activity?.runOnUiThread(LikeVideoErrorTask(this))
            return
        }


        if (r.status === ReplyData.Status.fail) {
            fragment.activity?.runOnUiThread(LikeVideoFailTask(this, r))
            return
        }
        if (r.status === ReplyData.Status.success) {
            fragment.activity?.runOnUiThread(LikeVideoSuccessTask(this, r))
            return
        }
    }
}
