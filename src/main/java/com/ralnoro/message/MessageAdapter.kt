/*
 * Shows a list of messages as RecyclerView rows, filling each row from the matching entry in msgs
 * when RecyclerView binds it. A row shows the sender's avatar, name, text and time. It then shows
 * either a prize panel for quiz messages or a support count and button, plus an optional video
 * cover. Tapping the avatar opens the sender's profile. Tapping the support button sends a network
 * call whose reply updates the shared message and rebinds its row. Tapping a cover fills the
 * controller's "MessageList" store with every attached video before opening the player screen.
 */
package com.ralnoro.message

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.domain.Message
import com.ralnoro.domain.Video
import com.ralnoro.otherShow.OtherActivity
import com.ralnoro.profile.ProfileActivity
import com.ralnoro.weshow.study.R
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MessageAdapter: RecyclerView.Adapter<MessageViewHolder>() {
    /**
     * Must be set before any row is bound: it is dereferenced with !! for resources and intents,
     * and the support callbacks cast it to MessengerList.
     */
    var context: Context? = null
    /**
     * Backing data; its length is the item count, and the support callback looks messages up in it
     * by equality.
     */
    var msgs = arrayOf<Message>()
    private val TAG = "MessageAdapter"
    /**
     * Shared controller, used for the login session and for the video store that the player screen
     * reads.
     */
    val ac = AppController.getInstance()

    override fun getItemCount(): Int {
        return msgs.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        var v = LayoutInflater.from(parent.context).inflate(R.layout.message_row, parent, false)
        return MessageViewHolder(v)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val msg = msgs[position]
        val itemView = holder.itemView
        // fill in the template with msg data
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // The avatar URL depends only on the sender id, so sender must be non-null here or binding
        // throws.
        val imageUrl = GV.cdn_url + GV.users_path + "/head-" + msg.sender!!.id + ".png"

        itemView.findViewById<TextView>(R.id.txtName).text = msg.sender?.username
        itemView.findViewById<TextView>(R.id.txtMessage).text = msg.content
        // display different date style depending on new or old
        if (msg.newMessage!!) {
            itemView.findViewById<TextView>(R.id.txtTime).text = sdf.format(msg.date)+"--- New!"
            itemView.findViewById<TextView>(R.id.txtTime).setTextColor(context!!.resources.getColor(R.color.font_blue))
        }  else {
            itemView.findViewById<TextView>(R.id.txtTime).text = sdf.format(msg.date)
            itemView.findViewById<TextView>(R.id.txtTime).setTextColor(context!!.resources.getColor(R.color.font_black))
        }
        // The default photo shows while loading and on failure, and fit() scales the image to the
        // view's size.
        Picasso.get()
                        .load(imageUrl)
                        .placeholder(context!!.resources.getDrawable(R.drawable.user_photo_default))
                        .error(context!!.resources.getDrawable(R.drawable.user_photo_default))
                        .fit()
                        .into(itemView.findViewById<CircleImageView>(R.id.headPhoto))
        // The listener is replaced on every bind, so it always opens the profile of the message
        // this row currently shows.
        itemView.findViewById<CircleImageView>(R.id.headPhoto).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view:View) {
                val intent = Intent(context, ProfileActivity::class.java)
                intent.putExtra("userid",msg.sender!!.id.toString())
                context!!.startActivity(intent)
            }
        })
        if(msg.status==Message.Status.quiz_run) {
            itemView.findViewById<TextView>(R.id.txtHandCount).visibility =View.GONE
            itemView.findViewById<ImageView>(R.id.imageHand).visibility =View.GONE
            itemView.findViewById<ConstraintLayout>(R.id.prizeView).visibility =View.VISIBLE
            // The participant prize counts twenty times; for example winner 100, referer 10 and
            // participant 2 give 100 + 10 + 2*20 = 150.
            val totalPrize = msg.winnerPrize!!+ msg.refererPrize!!+ msg.participantPrize!!*BigDecimal(20)
            itemView.findViewById<TextView>(R.id.quiz_prize).text = context!!.resources.getString(R.string.quiz_prize)+totalPrize.toString()
            val cal = Calendar.getInstance()
            cal.time = msg.date!!
            // The deadline is the message date moved forward by daysPrize days, formatted as a day
            // only, without the time.
            cal.add( Calendar.DATE, msg.daysPrize!! )
            val deadline = SimpleDateFormat("yyyy-MM-dd").format( cal.time )
            // The string resource holds the literal tokens winnerPrize, refererPrize,
            // participantPrize and deadline, and each is replaced in turn with its value.
            itemView.findViewById<TextView>(R.id.quiz_prize_rule).text = context!!.resources.getString(R.string.quiz_prize_rule)
                    .replace("winnerPrize", msg.winnerPrize!!.toString())
                    .replace("refererPrize", msg.refererPrize!!.toString())
                    .replace("participantPrize", msg.participantPrize!!.toString())
                    .replace("deadline", deadline)
        } else {
            // Rows are recycled, so the prize panel has to be hidden again, and the count and hand
            // shown again, when this row shows a non-quiz message.
            itemView.findViewById<ConstraintLayout>(R.id.prizeView).visibility =View.GONE
            itemView.findViewById<TextView>(R.id.txtHandCount).visibility =View.VISIBLE
            itemView.findViewById<ImageView>(R.id.imageHand).visibility =View.VISIBLE
            // supports and iSupport must be non-null for non-quiz messages.
            itemView.findViewById<TextView>(R.id.txtHandCount).text = msg.supports!!.toString()
            // display different up color depending on whether you support it or not
            if (msg.iSupport!!) {
                itemView.findViewById<ImageView>(R.id.imageHand).setImageResource(R.drawable.up_red)
            } else {
                itemView.findViewById<ImageView>(R.id.imageHand).setImageResource(R.drawable.up)
            }
            itemView.findViewById<ImageView>(R.id.imageHand).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v:View) {
                    // A guest tap starts the login flow and sends nothing; the tap has to be
                    // repeated after logging in.
                    if(!ac.session.isLoggedIn()) {
                        ac.session.login()
                    } else {
                        val nc = NetCall.getInstance()
                        // OkHttp calls back on a background thread, so every UI change below goes
                        // through runOnUiThread on the hosting activity.
                        nc.supportMessage(msg.id!!.toString(), object:Callback{
                            override fun onFailure(call: Call?, e: IOException?) {
                                // This cast only succeeds when the adapter lives in a
                                // MessengerList; a network failure shows the MAD51 toast and logs
                                // the error.
                                val context = context as MessengerList
                                context.runOnUiThread(object: Runnable{
                                    override fun run() {
                                        Toast.makeText(context, "MAD51: "+context.resources?.getString(R.string.try_again), Toast.LENGTH_LONG).show()
                                    }
                                })
                                Log.i(TAG, e.toString())
                            }
                            override fun onResponse(call: Call?, response: Response?) {
                                val context = context as MessengerList
                                // The body can be read only once, so it is kept in str both for
                                // logging and for parsing.
                                val str = response?.body()?.string()
                                var rd: ReplyData? = null
                                Log.i(TAG, str)
                                try {
                                    // Dates in the reply must match this pattern; any parse error
                                    // shows MAD01 and stops here. A null body yields a null rd,
                                    // and nothing is shown.
                                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(str, ReplyData::class.java)
                                    // successfully parsed
                                } catch (e: Exception) {
                                    context.runOnUiThread(object : Runnable {
                                        override fun run() {
                                            Toast.makeText(context, "MAD01: "+context.resources?.getString(R.string.try_again), Toast.LENGTH_LONG).show()
                                        }
                                    })
                                    Log.e(TAG, e.toString())
                                    return
                                }
                                // On failure the server's message is used as a string resource
                                // name, so its text is shown in the user's language.
                                if(rd?.status==ReplyData.Status.fail) {
                                    context.runOnUiThread(object : Runnable {
                                        override fun run() {
                                            Toast.makeText(context, "MAD02: "+context.getStringByName(rd!!.message!!), Toast.LENGTH_LONG).show()
                                        }
                                    })
                                    return
                                }
                                // A reply whose status is neither fail nor success is ignored
                                // without feedback.
                                if(rd?.status==ReplyData.Status.success) {
                                    context.runOnUiThread(object : Runnable {
                                        override fun run() {
                                            context.runOnUiThread(object : Runnable {
                                                override fun run() {
                                                    // The message itself is changed, so a rebound row
                                                    // keeps it: "supported" adds one and "revoked"
                                                    // subtracts one. Any other message leaves it
                                                    // unchanged. The row showing it now is rebound, not
                                                    // this itemView, which may show another message by then.
                                                    if(rd?.message=="supported") {
                                                        msg.iSupport = true
                                                        msg.supports = msg.supports!! +1
                                                    } else if(rd?.message=="revoked") {
                                                        msg.iSupport = false
                                                        msg.supports = msg.supports!! -1
                                                    }
                                                    // indexOf compares by equality, so a message that
                                                    // has since left msgs gives -1 and no row is
                                                    // refreshed.
                                                    val index = msgs.indexOf(msg)
                                                    if(index >= 0) notifyItemChanged(index)
                                                }
                                            })
                                        }
                                    })
                                }
                            }
                        })
                    }
                }

            })
        }
        // if the message attached a video, show its cover image.
        if(msg.videoAttached != null) {
            itemView.findViewById<ImageView>(R.id.imageCover).visibility = View.VISIBLE
            val videoAttach = msg.videoAttached!!
            // Video media use the playlist's cover.jpg, and every other media type uses its first
            // image, IMG1.jpg.
            val coverpath = when(videoAttach.media) {
                Video.Media.video-> GV.cdn_url+ GV.videos_path+"/playlist"+videoAttach.id+"/cover.jpg"
                else-> GV.cdn_url+ GV.videos_path+"/playlist"+videoAttach.id+"/IMG1.jpg"
            }
            Picasso.get().load(coverpath).fit().into(itemView.findViewById<ImageView>(R.id.imageCover))
            itemView.findViewById<ImageView>(R.id.imageCover).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view:View) {
                    Log.d(TAG, "cover clicked")
                    // The play icon stays visible until the row is rebound without a video.
                    itemView.findViewById<ImageView>(R.id.imagePlay).visibility=View.VISIBLE
                    Log.d(TAG, "message ac currentMenu is "+ac.currentMenu)
                    // The store is rebuilt on every tap, so it always matches the current msgs.
                    ac.clearStore("MessageList")
                    var index = 0
                    var position = 0
                    // This msg is the loop's own variable, not the bound message; videoAttach
                    // still holds the tapped video.
                    for(msg in msgs) {
                        if(msg.videoAttached != null) {
                            ac.addToStore(msg.videoAttached!!, "MessageList")
                            // position counts only messages with a video. For example, with rows
                            // [text, A, text, B], tapping B stores [A, B] and position is 1. If
                            // two messages share a video id, the later one wins.
                            if(msg.videoAttached!!.id == videoAttach.id)
                                position = index
                            index++
                        }
                    }
                    // The player screen receives the start index and the store key, so it opens on
                    // the tapped video inside the same list.
                    val intent = Intent(context, OtherActivity::class.java)
                    intent.putExtra("position", position)
                    intent.putExtra("menu","MessageList")
                    context!!.startActivity(intent)
                }
            })
        } else {
            // Rows are recycled, so a row without a video must hide both the cover and the play
            // icon left by an earlier message.
            itemView.findViewById<ImageView>(R.id.imageCover).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.imagePlay).visibility=View.GONE
        }
    }
}
