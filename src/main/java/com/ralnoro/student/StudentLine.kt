/*
 * Shows one user as a Groupie list row with photo, id, name plus mobile, address and editable book
 * and page fields, and two buttons that either send the typed book and page to the server or ask
 * it to advance to the next page. bind keeps the row's context and root view in fields, so the
 * OkHttp callbacks that finish later can reach the hosting activity and the view. Each callback
 * parses the body with Gson into ReplyData, shows a toast through runOnUiThread, and on success
 * stores the returned whatever value in user.studyPage and the page field. The context is cast to
 * StudentList, so the row must be shown inside that activity.
 */
package com.ralnoro.student

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.GV
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.domain.User
import com.ralnoro.weshow.study.R
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import java.io.IOException
import kotlinx.android.synthetic.main.student_line.view.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class StudentLine(val user: User) : Item<ViewHolder>() {
    /**
     * Set on each bind; the response callbacks cast it to StudentList, so a button pressed before
     * bind or in another host would fail there.
     */
    var context: Context? = null
    /**
     * Last root view this item was bound to; recycled views may since show another user, hence the
     * id check before writing to it.
     */
    var itemView: View? = null
    val TAG = "StudentLine"

    override fun getLayout(): Int {
        return R.layout.student_line
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val v: View
        context = viewHolder.itemView.context
        itemView = viewHolder.itemView
        v = viewHolder.itemView
        // The row fills the list width and takes the height its content needs.
        v.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        v.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // Built from the configured cdn and users path plus the id, e.g. id 7 gives
        // ".../head-7.png"; a null id throws here.
        val pictureUrl =
            GV.cdn_url + GV.users_path + "/head-" + user.id!! + ".png"
        // The default user photo shows while loading and on failure; the image is scaled to 60x60
        // into the head photo view.
        Picasso.get().load(pictureUrl)
            .placeholder(context!!.resources.getDrawable(R.drawable.user_photo_default))
            .error(context!!.resources.getDrawable(R.drawable.user_photo_default))//use drawable, or use errorResId
            .resize(60, 60)
            .into(v.headPhoto)
        // Removes this URL from Picasso's cache so a later bind fetches the picture again.
        Picasso.get().invalidate(pictureUrl)
        val userId = v.user_id
        userId.text = user.id.toString()
        val name = v.name
        name.text = (user.username ?: "") + user.mobile
        val address = v.user_address
        address.text = (user.address ?: "")
        v.study_book.setText(user.studyBook)
        v.study_page.setText(user.studyPage)
        // Sends the current text of the book and page fields, which may differ from the values
        // bound from user.
        v.btn_set_page.setOnClickListener {
            setStudyPage(user.id.toString(), v.study_book.text.toString(),
                v.study_page.text.toString())
        }
        // Only the id is sent; the server picks the next page and returns it.
        v.btn_next_page.setOnClickListener {
             nextStudyPage(user.id.toString())
        }
    }

    /**
     * Posts book and page for userId; the reply arrives on OkHttp's callback thread, so views are
     * touched only inside runOnUiThread.
     */
    fun setStudyPage(userId: String, book: String, page: String) {
        NetCall.getInstance().setStudyPage(userId, book, page, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "setStudyPage failure " + e)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response?) {
                val res = response?.body()?.string()
                var reply: ReplyData? = null
                val sl = context as StudentList
                try {
                    val gson = Gson()
                    reply = gson.newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                        .fromJson(res, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, res)
                    Log.e(TAG, "setStudyPage json " + e.toString())
                    // A body that does not parse is logged and dropped with no toast.
                    return
                }

                // On fail the server message is shown and nothing on the row changes.
                if (reply?.status == ReplyData.Status.fail) {
                    sl.runOnUiThread {
                        Toast.makeText(sl, reply?.message, Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "setStudyPage return fail " + reply.message!!)
                    return
                }
                // A status that is neither fail nor success leaves the row unchanged.
                if (reply?.status == ReplyData.Status.success) {
                    sl.runOnUiThread {
                        Toast.makeText(sl, reply?.message, Toast.LENGTH_LONG).show()
                        // The page field takes the server's returned whatever value rather than
                        // the text the user typed, and only while the row still shows this user.
                        user.studyPage = reply?.whatever
                        itemView?.takeIf { it.user_id.text.toString() == user.id.toString() }?.let{it->
                            it.study_page?.let{it1->
                                it1.setText(reply?.whatever)
                            }
                        }
                    }
                }

            }
        })
    }

    /**
     * Handles the reply like setStudyPage, but the success toast is a fixed "ok" and the new page
     * comes only from the server.
     */
    fun nextStudyPage(userId: String) {
        NetCall.getInstance().nextStudyPage(userId, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "setStudyPage failure " + e)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response?) {
                val res = response?.body()?.string()
                var reply: ReplyData? = null
                val sl = context as StudentList
                try {
                    val gson = Gson()
                    reply = gson.newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                        .fromJson(res, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, res)
                    Log.e(TAG, "setStudyPage json " + e.toString())
                    return
                }

                if (reply?.status == ReplyData.Status.fail) {
                    sl.runOnUiThread {
                        Toast.makeText(sl, reply?.message, Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "setStudyPage return fail " + reply.message!!)
                    return
                }
                if (reply?.status == ReplyData.Status.success) {
                    sl.runOnUiThread {
                        Toast.makeText(sl, "ok", Toast.LENGTH_LONG).show()
                        // Kept on user so a later bind of this item shows the new page even if its
                        // old row now holds someone else.
                        user.studyPage = reply?.whatever
                        itemView?.takeIf { it.user_id.text.toString() == user.id.toString() }?.let{it->
                            it.study_page?.let{it1->
                                it1.setText(reply?.whatever)
                            }
                        }
                    }
                }


            }
        })
    }


}
