/*
 * Shows a failed reply's message, mapped through getStringByName, as a long toast. rd and its
 * message must be non-null when this runs.
 */
package com.ralnoro.profile

import android.widget.Toast
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName

/**
 * 获取用户视频的错误处理
 */
class GetUserVideosFailRunnable(private val activity: ProfileActivity, private val rd: ReplyData?) : Runnable {
    override fun run() {
        val text = activity.getStringByName(rd!!.message!!)
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }
}
