/*
 * Loads the profile owner's data into ProfileActivity from the get-user reply. After Gson parsing,
 * a fail reply either ends the session or shows a toast. A success reply stores the user and
 * redraws the screen, and both outcomes run on the UI thread.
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

class GetUserCallback(private val activity: ProfileActivity) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(activity.TAG, "get user failure $e")
    }

    override fun onResponse(call: Call?, response: Response?) {
        val jsonData = response?.body()?.string()
        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
        var rd: ReplyData? = null
        try {
            rd = gson.fromJson(jsonData, ReplyData::class.java)
        } catch (e: Exception) {
            Log.e(activity.TAG, jsonData)
            Log.e(activity.TAG, "get user json $e")
            return
        }
        if (rd?.status === ReplyData.Status.fail) {
            activity.runOnUiThread {
                // A "bad_token" message logs the user out through the session and closes this
                // activity instead of showing a toast.
                if (rd!!.message == "bad_token") {
                    activity.session.logoutUser()
                    activity.finish()
                } else {
                    val text = activity.getStringByName(rd!!.message!!)
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
                    Log.d(activity.TAG, "get user return fail " + rd!!.message!!)
                }
            }
        } else if (rd?.status === ReplyData.Status.success) {
            activity.runOnUiThread {
                // user and activeUsersInvited are set before populateUserScreen so that the redraw
                // reads the new values. A missing whatever field is shown as "?".
                activity.user = rd?.user
                activeUsersInvited = rd?.whatever ?: "?"
                activity.populateUserScreen()
            }
        }
    }
}
