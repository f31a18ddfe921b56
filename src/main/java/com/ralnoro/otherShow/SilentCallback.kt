/*
 * Handles a background HTTP reply whose outcome is shown only on failure. Transport errors are
 * just logged. A body is parsed into ReplyData, and a fail status posts SilentCallbackRunnable to
 * the UI thread to toast the message; success and any other status do nothing.
 */
package com.ralnoro.otherShow

import android.util.Log
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SilentCallback(val fragment: OtherFragment) : Callback {

    override fun onFailure( call: Call?, e: IOException?) {
        Log.e(fragment.TAG, "${fragment.silentCallbackFor} : $e")
    }


    @Throws(IOException::class)
    override fun onResponse(  call: Call?, response: Response?) {
        // This runs off the UI thread, so any UI work goes through runOnUiThread. An unread reply
        // is closed so its connection is released.
        if (   fragment.activity == null || fragment.context == null) {
            response?.close()
            return;
        }

        // string() reads the whole body and closes it, while a null response leaves s null.
        val s = response?.body()?.string()

        var rd : ReplyData? = null

        try {
            // Dates in the reply are parsed with this pattern, and a body that fails to parse is
            // logged with its raw text and dropped.
            val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
            rd = gson.fromJson(s, ReplyData::class.java)
        }catch ( e:Exception){
            Log.e(fragment.TAG, "${fragment.silentCallbackFor} : fromJson ${e.toString()}")
            Log.e(fragment.TAG,s)
            return
        }
        //error occured
        if (rd?.status == ReplyData.Status.fail ){
            // rd is wrapped in a Ref so the runnable can read it later on the UI thread.
            fragment.activity?.runOnUiThread(SilentCallbackRunnable(this,Ref.ObjectRef<ReplyData?>().apply {element = rd}))
            return
        }

        //success
        if (rd?.status == ReplyData.Status.success){

            return
        }


    }


}
