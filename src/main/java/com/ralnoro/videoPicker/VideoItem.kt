/*
 * Shows one video as a cell in the picker grid. bind loads a cover image, picked by media type,
 * into the cell, sizes the cell from the width it was given, and hides the selection check mark.
 */
package com.ralnoro.videoPicker

import android.util.Log
import android.view.View
import android.widget.ImageView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.domain.Video
import com.ralnoro.weshow.study.R
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class VideoItem(val video: Video, val cellWidth: Int) : Item<ViewHolder>() {
    private val TAG = VideoItem::class.java.simpleName
    val ac = AppController.getInstance()

    val model = ac.model

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val url = if (video.media == Video.Media.video)
            GV.cdn_url + GV.videos_path + "/" + "playlist" + video.id + "/cover.jpg"
        else
            GV.cdn_url + GV.videos_path + "/" + "playlist" + video.id + "/IMG1.jpg"

        Log.d(TAG, "url is $url")
        Picasso.get().load(url).into(viewHolder.itemView.findViewById<ImageView>(R.id.videoCover))
        viewHolder.itemView.layoutParams.width = cellWidth
        // Height is the width times 1.77, truncated, so a 360-pixel cell becomes 637 pixels tall.
        viewHolder.itemView.layoutParams.height = (cellWidth * 1.77).toInt()

        val checkMark = viewHolder.itemView.findViewById<ImageView>(R.id.checkMark)
        // Every bind hides the mark, so a reused cell starts unmarked.
        checkMark.visibility = View.GONE
    }

    override fun getLayout(): Int {
        return R.layout.video_picker_item
    }
}
