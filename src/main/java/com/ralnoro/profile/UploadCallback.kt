/*
 * Takes the server's reply to a profile save on OkHttp's background thread and posts every screen
 * change to the UI thread. On a network failure, an unparsable body or any reply, resetButton is
 * posted, so the save button that SaveListener disabled gets its normal label back and can be
 * pressed again.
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

/**
 * Handles the reply to saving the owner's profile: the saved user replaces the shown one, a fail
 * message is shown by its string name, and the save button works again either way.
 */
class UploadCallback(private val activity: ProfileActivity) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        // Views may only be changed on the UI thread, so the reset is posted rather than run here.
        activity.runOnUiThread { resetButton() }
        Log.e(activity.TAG, "save profile failure $e")
    }

    override fun onResponse(call: Call?, response: Response?) {
        val jsonData = response?.body()?.string()
        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
        var rd: ReplyData? = null
        try {
            rd = gson.fromJson(jsonData, ReplyData::class.java)
        } catch (e: Exception) {
            activity.runOnUiThread { resetButton() }
            Log.e(activity.TAG, "save profile json $e")
            return
        }
        activity.runOnUiThread {
            if (rd?.status === ReplyData.Status.fail) {
                Toast.makeText(activity, activity.getStringByName(rd!!.message!!), Toast.LENGTH_LONG).show()
            } else if (rd?.status === ReplyData.Status.success) {
                // A success reply that carries no user keeps the current user instead of setting
                // it to null.
                activity.user = rd?.user ?: activity.user
                Toast.makeText(activity, R.string.profile_saved, Toast.LENGTH_LONG).show()
            }
            resetButton()
        }
    }

    /**
     * Both the label and the enabled state are restored, undoing what SaveListener set before the
     * request.
     */
    private fun resetButton() {
        activity.findViewById<Button>(R.id.btnSave).text = activity.resources.getString(R.string.btn_save)
        activity.findViewById<Button>(R.id.btnSave).isEnabled = true
    }
}
