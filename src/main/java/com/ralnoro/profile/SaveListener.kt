package com.ralnoro.profile

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.ralnoro.basis.NetCall
import com.ralnoro.weshow.study.R

/**
 * The owner's save button: sends the username and wechat typed on the profile to the server.
 * The profile's UploadCallback handles the reply.
 */
class SaveListener(private val activity: ProfileActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val btn = activity.findViewById<Button>(R.id.btnSave)
        btn.text = activity.resources.getString(R.string.wait)
        btn.isEnabled = false
        val username = activity.findViewById<EditText>(R.id.editUsername).text.toString().trim()
        val wechat = activity.findViewById<EditText>(R.id.editWechat).text.toString().trim()
        NetCall.getInstance().updateUser(username, wechat, activity.uploadCallback)
    }
}
