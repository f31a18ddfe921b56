/*
 * Parses a server reply on OkHttp's background thread and shows its message as a long toast on the
 * UI thread. Network failures and unparseable or null replies are only logged or dropped, so the
 * user sees nothing for them. For a fail reply, the message is treated as a string resource name
 * and looked up through getStringByName. For a success reply, the message is shown exactly as
 * sent.
 */
package com.ralnoro.otherShow

import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GeneralMessageCallback(val fragment:OtherFragment): Callback{
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(fragment.TAG,"weightChangeCallback "+e)
    }

    override fun onResponse(call: Call?, response: Response?) {
        // Returns without reading the body if the fragment has lost its activity or context, or
        // has no video.
        if(fragment.activity==null || fragment.context==null || fragment.video == null){return}
        val s = response?.body()?.string()
        var reply:ReplyData? = try{
            val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
            gson.fromJson(s, ReplyData::class.java)
        }catch (e:Exception){
            Log.e(fragment.TAG,e.toString())
            Log.e(fragment.TAG,s)
            return
        }
        if(reply==null){return}
        if(reply.status == ReplyData.Status.fail){
            fragment.activity!!.runOnUiThread {
                // This is checked again here because the fragment can detach between posting this
                // block and running it.
                if (fragment.activity!=null && reply != null) {
                    val stringByName = fragment.activity!!.getStringByName(reply!!.message!!)
                    Toast.makeText(fragment.activity, stringByName, Toast.LENGTH_LONG).show()
                }
            }
            return
        }
        if(reply.status == ReplyData.Status.success){
            fragment.activity!!.runOnUiThread{
                if(fragment.video != null) {
                    Toast.makeText(fragment.activity, reply!!.message!!, Toast.LENGTH_LONG).show()
                }
            }
        }

    }

}
