/*
 * Bottom sheet where the user writes a text message about the video held by messageList,
 * optionally attaches one picked video shown as an inline thumbnail, and posts it. The picker
 * buttons open choosers. onActivityResult stores the chosen id in videoAttachedId and has
 * insertPhotoToEditText add an image tag, drawn as an ImageSpan, to the text field. The send
 * button strips that tag and calls sendMessage, which disables the button, posts through NetCall
 * and, on success, appends the returned message to messageList's adapter and dismisses the sheet.
 * tagPath and videoAttachedId carry the attachment from the picker result to the send click.
 */
package com.ralnoro.message

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.google.gson.Gson
import com.ralnoro.basis.GV
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.domain.Message
import com.ralnoro.domain.Video
import com.ralnoro.main.BottomSheetBasis
import com.ralnoro.main.pickLocalPhotoWithPermissionCheck
import com.ralnoro.main.PICK_CLOUD_VIDEO
import com.ralnoro.main.VIDEO_SETTINGS
import com.ralnoro.weshow.study.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

import java.io.IOException

class BottomSheetSendMessage : BottomSheetBasis() {

    /**
     * Must be non-null before a send, because sendMessage reads its name with !!.
     */
    var messageStatus: Message.Status? = null
    var btnSend :Button? = null
    /**
     * Supplies the id of the video being messaged and the adapter that new messages are appended
     * to; if it or its video id is null, a send click posts nothing.
     */
    var messageList: MessengerList? = null
    /**
     * A send click turns null into 0, so 0 is posted when nothing is attached.
     */
    var videoAttachedId:Int? = null
    internal val TAG = "JobShowSend"
    /**
     * Holds the exact tag text last inserted by insertPhotoToEditText, so the send click can
     * remove it again.
     */
    var tagPath:String? = null
    // Picasso holds a target only weakly, so the sheet keeps a reference to the thumbnail's target.
    private var thumbTarget: Target? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        val view = inflater.inflate(R.layout.message_send, container, false)
        val txtMessage = view.findViewById<EditText>(R.id.txtMessage)

        val btnPickVideo = view.findViewById<ImageView>(R.id.btnPickVideo)
        val btnMakeSlide = view.findViewById<ImageView>(R.id.btnMakeSlide)

        btnPickVideo.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View) {
                val style = txtMessage.text
                // Allows only one attachment: once an image tag is in the text, in any letter
                // case, a second pick is refused with the max_one message.
                if(style.contains("<img src", true)){
                    showMessage(resources.getString(R.string.max_one))
                    return;
                }
                pickCloudVideo()
            }
        })

        btnMakeSlide.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                val style = txtMessage.text
                // Same one-attachment guard as the video picker, applied before the photo picker.
                if(style.contains("<img src",true)){
                    showMessage(resources.getString(R.string.max_one))
                    return;
                }
                pickLocalPhotoWithPermissionCheck()
            }
        })

        btnSend = view.findViewById(R.id.btnSendMsg)

        btnSend!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                if(videoAttachedId==null){
                    videoAttachedId = 0
                }
                // An attached tag alone makes the text non-empty, so a message with only an
                // attachment passes here and is posted with empty content after stripping.
                if(txtMessage.text.toString().length == 0){
                    showMessage("请输入你要说的话")
                    return;
                }

                // strip the inserted image tag from the text before sending
                var content = ""
                if(tagPath==null || tagPath==""){
                    content = txtMessage.text.toString()
                }else{
                    // Removes every case-sensitive occurrence of the tag, so "hi" followed by the
                    // inserted tag becomes just "hi".
                    content = txtMessage.text.toString().replace(tagPath!!,"",false)
                }
                if(messageList?.video!=null && messageList?.video!!.id!=null){
                    // Always posts with replyTo 0.
                    sendMessage(messageList?.video!!.id!!,videoAttachedId!!,0,content)
                }


            }
        })
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both request codes are handled alike; resultVideo, from the base class, is read with !!
        // and must be set whenever such a result is OK.
        if((requestCode==PICK_CLOUD_VIDEO || requestCode == VIDEO_SETTINGS) && resultCode == Activity.RESULT_OK && data!=null){
            videoAttachedId = resultVideo!!.id
            insertPhotoToEditText(resultVideo!!)
        }
    }

    fun insertPhotoToEditText(video: Video){
        // Picks the thumbnail by media type: for id 7, a video gives ".../playlist7/cover.jpg" and
        // any other media gives ".../playlist7/IMG1.jpg", both after GV.cdn_url plus
        // GV.videos_path.
        var icon = ""
        if(video.media == Video.Media.video){
            icon = GV.cdn_url + GV.videos_path+"/playlist"+video.id+"/cover.jpg"
        }else{
            icon = GV.cdn_url + GV.videos_path+"/playlist"+video.id+"/IMG1.jpg"
        }
        Log.d(TAG,icon)
        tagPath = "<img src=\""+icon+"\"/>"
        val string = SpannableString(tagPath)
        // The thumbnail is scaled to 130 by 230 pixels.
        Picasso.get().load(icon).resize(130, 230).into(object: Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                // The load may finish after the sheet is detached; the thumbnail is then dropped.
                if(activity == null) return
                activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        val span = ImageSpan(context, bitmap)
                        // Spanning the whole tag makes the bitmap draw in place of the tag's
                        // characters, while the raw tag text stays in the field for the send click
                        // to strip.
                        string.setSpan(span, 0, tagPath!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        var style = view!!.findViewById<EditText>(R.id.txtMessage).getText()
                        // The thumbnail is appended at the end, and the cursor is then placed just
                        // past it.
                        val index = style!!.length
                        style!!.insert(index, string)
                        view!!.findViewById<EditText>(R.id.txtMessage).setText(style)
                        view!!.findViewById<EditText>(R.id.txtMessage).setSelection(index + string.length)
                        view!!.findViewById<EditText>(R.id.txtMessage).isFocusableInTouchMode = true
                        view!!.findViewById<EditText>(R.id.txtMessage).isFocusable = true
                    }
                })
            }
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

            }
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                Log.e(TAG,e.toString())
            }
        }.also { thumbTarget = it })
    }

    private fun sendMessage(video: Int,videoAttached: Int,replyTo:Int,content: String){

        // The button stays disabled while the request is in flight; each outcome below re-enables
        // it, provided the activity is still attached.
        if(btnSend!=null){ btnSend!!.text = resources.getString(R.string.wait)  }
        if(btnSend!=null){ btnSend!!.isEnabled = false }

        NetCall.getInstance().sendMessage(video.toString(),videoAttached.toString(),replyTo.toString(),content,"0.00","0.00","0.00","0",messageStatus!!.name,object:
            Callback {
            // OkHttp calls this off the main thread, so button changes are posted to the UI
            // thread.
            override fun onFailure(call: Call?, e: IOException?) {
                if(activity!=null){
                    activity!!.runOnUiThread(object :Runnable{
                        override fun run() {
                            if(btnSend!=null){  btnSend!!.text = resources.getString(R.string.btn_save) }
                            if(btnSend!=null){  btnSend!!.isEnabled = true }
                        }
                    })
                }
                Log.e(TAG,"sendMessage failure "+e)
            }

            override fun onResponse(call: Call?, response: Response?) {
                var str:String? =null
                var replyJson: JSONObject? =null
                val responseBody = response?.body()
                // A missing body leaves str null, so the JSONObject parse below throws and the
                // catch branch handles it.
                if(response!=null && responseBody!=null){
                    str= responseBody.string()
                }
                try {
                    replyJson = JSONObject(str)
                    // get returns an Object, so this matches only when "code" is the JSON string
                    // "0", not the number 0; that case shows the server's message, restores the
                    // button and appends nothing.
                    if (replyJson!!.get("code")=="0") {
                        showMessage(replyJson!!.get("message").toString())
                        if(activity!=null){
                            activity!!.runOnUiThread(object :Runnable{
                                override fun run() {
                                    if(btnSend!=null){  btnSend!!.text = resources.getString(R.string.btn_save) }
                                    if(btnSend!=null){  btnSend!!.isEnabled = true }
                                }
                            })
                        }
                        return
                    }
                }catch (e: Exception){
                    if(activity!=null){
                        activity!!.runOnUiThread(object :Runnable{
                            override fun run() {
                                if(btnSend!=null){  btnSend!!.text = resources.getString(R.string.btn_save) }
                                if(btnSend!=null){  btnSend!!.isEnabled = true }
                            }
                        })
                    }
                    Log.e(TAG,"sendMessage json "+e.toString())
                    return
                }

                // Reached for any other "code" value, which is treated as success.
                if(activity!=null){
                    activity!!.runOnUiThread(object :Runnable{
                        override fun run() {
                            // HH is the 24-hour field.
                            val gsonBuilder = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm")
                            val gson = gsonBuilder.create()
                            // Re-serializes the already parsed reply so Gson can map it, with the
                            // minute-level date format, onto ReplyData.
                            val rd = gson.fromJson<ReplyData>(replyJson!!.toString(), ReplyData::class.java)
                            messageList?.runOnUiThread(object:Runnable{
                                override fun run() {
                                    view!!.findViewById<EditText>(R.id.txtMessage).setText("")
                                    if(btnSend!=null){  btnSend!!.text = resources.getString(R.string.btn_save) }
                                    if(btnSend!=null){  btnSend!!.isEnabled = true }

                                    // Builds a new list from the old one plus rd.msg and assigns
                                    // it, then tells the adapter to redraw.
                                    messageList?.myAdapter!!.msgs = messageList?.myAdapter!!.msgs+rd.msg!!
                                    messageList?.myAdapter!!.notifyDataSetChanged()

                                    // The sheet closes only after the text is cleared and the new
                                    // message is shown.
                                    dismiss()
                                }
                            })
                        }
                    })
                }
            }
        })
    }

    /**
     * Posts to the UI thread so network callbacks can call it; an empty message shows no toast,
     * and the activity must still be attached because of the !!.
     */
    internal fun showMessage(message: String) {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                if (message.length > 0) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                }

            }
        })
    }
}
