/*
 * Loads and shows the messages for one video, and lets a logged-in user open a bottom sheet to
 * post a public message. onCreate reads the "video" extra, attaches a MessageAdapter and sends one
 * getMessages request. The OkHttp callback does not run on the UI thread, so every toast and
 * adapter change is posted through runOnUiThread. Errors show toasts coded MA01 for network
 * failure, MA02 for parse errors and MA03 for a server failure reply. The app-wide current menu is
 * saved in onCreate and written back in each onResume.
 */
package com.ralnoro.message

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.domain.Message
import com.ralnoro.domain.Video
import com.ralnoro.weshow.study.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class MessengerList : FragmentActivity() {

    val TAG = "JobShowMessenger"
    val ac = AppController.getInstance()
    /**
     * Holds the AppController menu value from creation time, so that onResume can put it back
     * after other screens change it.
     */
    var originalMenu : String? = null

    var video: Video? = null
    /**
     * Sent as the paging offset of the message request and starts at 0.
     */
    private var offset = 0
    var replyToQuizId = 0

    var myAdapter: MessageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra must hold a video whose id is not null, because the request below uses both
        // with !! and throws otherwise.
        video = intent.getParcelableExtra("video")
        setContentView(R.layout.message_list)
        val rvShow = findViewById<RecyclerView>(R.id.messageList)
        rvShow.layoutManager = LinearLayoutManager(this)
        myAdapter = MessageAdapter()
        myAdapter!!.context = this
        rvShow.adapter = myAdapter
        originalMenu = ac.currentMenu


        // menu text
        val menuText = findViewById<TextView>(R.id.textTitle)
        menuText.text = "讨论"

        val iv_left = findViewById<ImageView>(R.id.iv_left)
        iv_left.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })

        val txtMessage = findViewById<EditText>(R.id.txtMessage)
        txtMessage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // When logged out, a tap only starts login, and the user must tap again afterwards
                // to open the sheet.
                if (!ac.session.isLoggedIn) {
                    ac.session.login()
                } else {
                    val bs = BottomSheetSendMessage()
                    // The sheet keeps a reference back to this activity and is set to post with
                    // public status.
                    bs.messageList = this@MessengerList
                    bs.messageStatus = Message.Status.msg_public
                    bs.show(supportFragmentManager, "BottomSheetSendMessage")
                }
            }
        })

        NetCall.getInstance().getMessages(video!!.id!!.toString(), offset.toString(), object: Callback{
            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread {
                    Toast.makeText(this@MessengerList, "MA01: "+resources?.getString(R.string.try_again), Toast.LENGTH_LONG).show()
                }
                Log.i(TAG, e.toString())
            }

            override fun onResponse(call: Call?, response: Response?) {
                val responseString = response?.body()?.string()
                Log.i(TAG, responseString)
                var rd: ReplyData? = null
                try {
                    // A date not in the "yyyy-MM-dd HH:mm" pattern makes parsing throw and ends in
                    // the MA02 toast.
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm")
                        .create().fromJson<ReplyData>(responseString, ReplyData::class.java)
                } catch(e: Exception) {
                    runOnUiThread {
                        Toast.makeText(this@MessengerList, "MA02: "+resources?.getString(R.string.try_again), Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, e.toString())
                    return
                }

                // When the reply is null or has any other status, the list stays as it is and no
                // toast is shown.
                if (rd?.status == ReplyData.Status.fail) {
                    runOnUiThread {
                        // The reply's message is the name of a string resource, which
                        // getStringByName turns into display text.
                        Toast.makeText(this@MessengerList, "MA03: "+this@MessengerList.getStringByName(rd!!.message!!), Toast.LENGTH_LONG).show()
                    }
                } else if (rd?.status == ReplyData.Status.success) {
                    runOnUiThread {
                        // Replaces the adapter's whole list instead of appending to it.
                        myAdapter!!.msgs = rd!!.msgs!!
                        myAdapter!!.notifyDataSetChanged()
                    }
                }
            }
        })
    }


    override fun onResume() {
        super.onResume()
        originalMenu?.let {
            ac.currentMenu = it
        }
    }
}
