/*
 * Shows an array of Message items as product review rows in a RecyclerView. Each row is inflated
 * from one layout, then filled with the sender's username, the message text and an avatar that
 * Picasso loads from a URL built from the sender id. Rows are read from the mutable reviews field,
 * which starts empty.
 */
package com.ralnoro.shop

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.SessionManager
import com.ralnoro.domain.Message
import com.ralnoro.weshow.study.R
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat

class ReviewAdapter : RecyclerView.Adapter<MessageViewHolder>() {
    private val TAG = "MessageAdapter"
    var context: Context? = null
    var reviews = arrayOf<Message>()
    val ac: AppController = AppController.getInstance()
    val session: SessionManager = ac.session
    val model: MainViewModel = ac.model

    /**
     * An empty reviews array gives zero rows.
     */
    override fun getItemCount(): Int {
        return reviews.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater
            .from(parent.getContext())
            .inflate(R.layout.shop_product_review, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val item: Message = reviews.get(position)
        holder.itemView.apply {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
            // Every message needs a sender, because a null sender throws here. For example, sender
            // id 42 gives cdn_url + users_path + "/head-42.png".
            val sender_icon_url = GV.cdn_url + GV.users_path + "/head-${item.sender!!.id}.png"
            findViewById<TextView>(R.id.name).text = item.sender?.username
            findViewById<TextView>(R.id.comment).text = item.content

            // fit() scales the image to the view's measured size.
            Picasso.get().load(sender_icon_url).fit()
                .into(findViewById<CircleImageView>(R.id.user_photo))

        }

    }


}
