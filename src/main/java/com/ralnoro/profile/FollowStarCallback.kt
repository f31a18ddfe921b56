/*
 * Handles the reply to a follow or unfollow request and keeps the follow button in step with it.
 * The body is parsed as ReplyData. A parse error logs the raw body and stops, and a fail status
 * toasts the message. A success status reads the message to decide the new follow state, and both
 * the button and the user are updated on the UI thread.
 */
package com.ralnoro.profile

import android.util.Log
import android.widget.Button
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.weshow.study.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class FollowStarCallback(private val activity: ProfileActivity) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(activity.TAG, "follow star failure $e")
    }

    override fun onResponse(call: Call?, response: Response?) {
        val jsonData = response?.body()?.string()
        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
        var rd: ReplyData? = null
        try {
            rd = gson.fromJson(jsonData, ReplyData::class.java)
        } catch (e: Exception) {
            Log.e(activity.TAG, jsonData)
            Log.e(activity.TAG, "follow star json $e")
            return
        }
        // Status is an enum, so the identity check matches. A null reply does nothing, as does any
        // other status; Gson returns null when the body is absent.
        if (rd?.status === ReplyData.Status.fail) {
            activity.runOnUiThread {
                val text = activity.getStringByName(rd!!.message!!)
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
            }
            Log.d(activity.TAG, "follow star return fail " + rd!!.message!!)
        } else if (rd?.status === ReplyData.Status.success) {
            // The button label and user.iFollow are changed together on the UI thread. If user
            // is null, the label still changes.
            activity.runOnUiThread {
                // The message, not the status, carries the new state: "fan" means now followed and
                // "revoked" means no longer followed. Any other message leaves both the button and
                // the user untouched.
                if (rd?.message == "fan") {
                    activity.findViewById<Button>(R.id.btnFollow).setText(activity.resources.getString(R.string.myprofile_btn_followed))
                    activity.user?.iFollow = true
                } else if (rd?.message == "revoked") {
                    activity.findViewById<Button>(R.id.btnFollow).text =
                        activity.resources.getString(R.string.myprofile_btn_unfollowed)
                    activity.user?.iFollow = false
                }
            }
        }
    }

}
