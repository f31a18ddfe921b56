/*
 * Applies the server's answer to a like-toggle request to the fragment's video, like icon and like
 * count on the UI thread. On success, the message "liked" adds one to likes and sets iLike, while
 * "revoked" subtracts one and clears it. In both cases the count view is refreshed from the new
 * total. The like view is re-enabled after a network failure, bad JSON or a null reply. It is also
 * re-enabled after a fail or success reply, but only while the fragment still has a video. A reply
 * with any other status leaves the view disabled.
 */
package com.ralnoro.otherShow

import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.weshow.study.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LikeVideoCallback(val fragment: OtherFragment):Callback{
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(fragment.TAG,"likeVideo onFailure "+e)
        fragment.activity?.runOnUiThread {
            fragment.likeView?.isEnabled = true
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        // There is no detached-fragment check before reading here. Every UI post uses activity?.,
        // so posts are skipped when the activity is gone.
        val s = response?.body()?.string()
        val reply:ReplyData? = try{
            val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
            gson.fromJson(s, ReplyData::class.java)
        }catch (e:Exception){
            Log.e(fragment.TAG,"likeVideo json "+e.toString())
            Log.e(fragment.TAG,s)
            fragment.activity?.runOnUiThread {
                fragment.likeView?.isEnabled = true;
            }
            return
        }
        // an empty body parses to null
        if(reply==null){
            fragment.activity?.runOnUiThread {
                fragment.likeView?.isEnabled = true;
            }
            return
        }
        if(reply.status== ReplyData.Status.fail){
            fragment.activity?.runOnUiThread {
                if(reply!=null && fragment.video!=null) {
                    val stringByName = fragment.activity?.let { it.getStringByName(reply!!.message!!) }
                    Toast.makeText(fragment.activity, stringByName, Toast.LENGTH_LONG).show()
                    fragment.likeView?.isEnabled = true;
                }
            }
            return
        }
        if(reply?.status == ReplyData.Status.success){
            fragment.activity?.runOnUiThread {
                if(reply!=null && fragment.video!=null) {
                    if (reply?.message == "liked") {
                        fragment.likeView!!.setImageResource(R.drawable.like_red)
                        // For example, likes of 7 with the reply "liked" becomes 8, and the count
                        // view shows "8".
                        fragment.video!!.likes = fragment.video!!.likes!! + 1
                        fragment.video!!.iLike = true
                        fragment.likeCountView!!.text = fragment.video!!.likes!!.toString()
                    } else if (reply?.message == "revoked") {
                        fragment.likeView!!.setImageResource(R.drawable.like_white)
                        fragment.video!!.likes = fragment.video!!.likes!! - 1
                        fragment.video!!.iLike = false
                        fragment.likeCountView!!.text = fragment.video!!.likes!!.toString()
                    }
                    fragment.likeView?.isEnabled = true;
                }
            }
        }

    }

}
