/*
 * Binds one video to a grid cell in the profile list. It loads a cover image with Picasso, sizes
 * the cell from the given width, labels it with the video's two categories and opens OtherActivity
 * on tap.
 */
package com.ralnoro.profile

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.domain.Video
import com.ralnoro.otherShow.OtherActivity
import com.ralnoro.weshow.study.R
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class ProfileVideoItem(val video: Video, val cellWidth: Int) : Item<ViewHolder>() {
    private val TAG = "ProfileVideoItem"
    override fun getLayout(): Int {
        return R.layout.profile_video_item
    }

    val ac: AppController = AppController.getInstance()
    override fun bind(viewHolder: ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        viewHolder.apply {
            // Video media loads cover.jpg and every other media loads IMG1.jpg from the same
            // folder. The id follows "/playlist" directly, so id 42 gives
            // .../playlist42/cover.jpg.
            val url: String =
                if (video.media == Video.Media.video) {
                    GV.cdn_url + GV.videos_path + "/playlist" + video.id.toString() + "/cover.jpg"
                } else {
                    GV.cdn_url + GV.videos_path + "/playlist" + video.id.toString() + "/IMG1.jpg"
                }
            Log.d(TAG, "url is " + url)
            val creator = Picasso.get().load(url).fit()
            creator.into(itemView.findViewById<ImageView>(R.id.videoCover))
            itemView.layoutParams.width = cellWidth
            // Height is 1.77 times the width, truncated: a cellWidth of 300 gives 531.0 and so
            // 531.
            itemView.layoutParams.height = (cellWidth.toDouble()*1.77).toInt()
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Log.d(TAG, "profile ac currentMenu is " + ac.currentMenu)
                    val intent = Intent(context, OtherActivity::class.java).apply {
                        // The position sent is the one captured when this cell was bound.
                        putExtra("position", position)
                        putExtra("menu", "Profile")
                    }
                    context.startActivity(intent)
                }
            })
            // A null category becomes an empty string, so with both null the label is a single
            // space.
            itemView.findViewById<TextView>(R.id.newsCount).text = (video.cat2 ?: "") + " " + (video.cat1 ?: "")
        }
    }
}
