/*
 * Applies a successful video reply. activity.videos becomes rd.videos, and the adapter is rebuilt
 * with one item per video at a third of the display width. The "Profile" store is then cleared and
 * refilled with that array.
 */
package com.ralnoro.profile

import android.graphics.Point
import com.ralnoro.basis.ReplyData

/**
 * 获取用户视频的成功的情况
 */
class GetUserVideosSuccessRunnable(private val activity: ProfileActivity, private val rd: ReplyData?) :
    Runnable {
    override fun run() {
        activity.videos = rd!!.videos!!
        val size = Point()
        val display = activity.windowManager?.defaultDisplay
        display?.getSize(size)
        val picSize = size.x / 3
        activity.adapter.clear()
        for (v in activity.videos!!) {
            val item = ProfileVideoItem(v, picSize)
            activity.adapter.add(item)
        }
        activity.adapter.notifyDataSetChanged()
        activity.ac.clearStore("Profile")
        activity.ac.addToStore(activity.videos, "Profile")
    }

}
