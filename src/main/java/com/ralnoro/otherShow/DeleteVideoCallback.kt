/*
 * Handles the server's reply to a video delete request, with each outcome ending in its own
 * runnable posted to the UI thread: a transport failure, an unparseable body, a null reply, a fail
 * status or a success status. Parsing runs on OkHttp's background thread, and only the runnables
 * touch the UI. The parsed reply is handed on inside a Ref.ObjectRef holder.
 */
package com.ralnoro.otherShow

import android.util.Log
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import kotlin.jvm.internal.Ref
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DeleteVideoCallback(val fragment: OtherFragment): Callback{
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(fragment.TAG,"deleteVideoCallback failure" + e)
        fragment.activity?.runOnUiThread(DeleteVideoFailRunnable(this))
    }

    override fun onResponse(call: Call?, response: Response?) {
        // OkHttp calls onResponse on a background thread. Return early once the fragment is
        // detached so the activity!! calls below cannot hit a null activity; the unread reply is
        // closed so its connection is released.
        if(fragment.activity==null || fragment.context==null){response?.close();return}
        // string() reads the whole body and closes it, so it can be read only once. s is null when
        // there is no response or no body.
        val s = response?.body()?.string()
        val reply:ReplyData? = try{
            val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
            gson.fromJson(s, ReplyData::class.java)
        }catch (e:Exception){
            Log.e(fragment.TAG,e.toString())
            Log.e(fragment.TAG,s)
            fragment.activity!!.runOnUiThread(DeleteVideoParseErrorRunnable(this))
            return
        }
        if(reply==null){
            fragment.activity!!.runOnUiThread(DeleteVideoNullReplyRunnable(this))
            return
        }
        if(reply.status == ReplyData.Status.fail){
            fragment.activity!!.runOnUiThread(DeleteVideoMessageRunnable(this,Ref.ObjectRef<ReplyData?>().apply { element = reply }))
            return
        }
        // A reply whose status is neither fail nor success posts nothing, so the UI gets no
        // feedback for it.
        if(reply.status == ReplyData.Status.success){
            fragment.activity!!.runOnUiThread(DeleteVideoRemoveRunnable(this,Ref.ObjectRef<ReplyData?>().apply { element = reply }))
        }

    }
}
