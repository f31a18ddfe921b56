/*
 * Fills the profile's video grid from a reply that lists orders. Each order's video is collected,
 * and the adapter is rebuilt with one ProfileVideoItem per video. The same videos are saved on the
 * activity and in the "Profile" store, which GetUserVideosSuccessRunnable also rewrites, so
 * whichever reply is handled last decides the store's contents.
 */
package com.ralnoro.profile

import android.graphics.Point
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.domain.Video
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GetUserShoppingsCallback(private val activity: ProfileActivity) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(activity.TAG, "get user videos failure $e")
    }

    override fun onResponse(call: Call?, response: Response?) {
        val jsonData = response?.body()?.string()
        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
        var rd: ReplyData? = null
        try {
            rd = gson.fromJson(jsonData, ReplyData::class.java)
        } catch (e: Exception) {
            Log.e(activity.TAG, jsonData)
            Log.e(activity.TAG, "get user videos json $e")
            return
        }
        if (rd?.status === ReplyData.Status.fail) {
            activity.runOnUiThread {
                val text = activity.getStringByName(rd!!.message!!)
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
            }
            Log.w(activity.TAG, "get user videos return fail " + rd!!.message!!)
        } else if (rd?.status === ReplyData.Status.success) {
            activity.runOnUiThread {
                val videos = ArrayList<Video>()
                // orders must be present and every order must carry a video, or the !! throws on
                // the UI thread.
                for (o in rd.orders!!) {
                    val v = o.video
                    videos.add(v!!)
                }
                val size = Point()
                val display = activity.windowManager?.defaultDisplay
                display?.getSize(size)
                // Each picture is a third of the display width, so a 1080-pixel-wide display gives
                // 360. If there is no display, size stays at 0 and so does picSize.
                val picSize = size.x / 3
                activity.adapter.clear()
                for (v in videos) {
                    val item = ProfileVideoItem(v, picSize)
                    activity.adapter.add(item)
                }
                activity.adapter.notifyDataSetChanged()
                activity.videos = videos.toTypedArray()
                // The store is cleared before adding, so it holds only this reply's videos.
                activity.ac.clearStore("Profile")
                activity.ac.addToStore(activity.videos, "Profile")
            }
        }
    }
}
