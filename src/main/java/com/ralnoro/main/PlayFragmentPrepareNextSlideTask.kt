/*
 * Adds a full-size ImageView to item_layout and starts a Picasso load whose callback stores it in
 * slides. Nothing happens while the fragment is detached, has no video, or already holds this
 * index, so each slide is requested once.
 */
package com.ralnoro.main

import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralnoro.basis.GV
import com.squareup.picasso.Picasso
import kotlin.jvm.internal.Ref

/**
 * Loads slide `index` of the current video into a full-size ImageView. `onLoaded` receives true once the
 * image has loaded.
 */
internal class PlayFragmentPrepareNextSlideTask(
        internal val fragment: PlayFragment,
        internal val index: Int,
        internal val onLoaded: (Boolean) -> Unit): Runnable {
    override fun run() {
        if (fragment.context == null) return
        if (fragment.video == null) return
        if (fragment.activity == null) return
        if (this.fragment.slides.containsKey(index))
            return

        val slide = Ref.ObjectRef<ImageView?>()
        slide.element = ImageView(fragment.context)
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        )
        this.fragment.item_layout.addView(slide.element, params)
        // The new full-size image sits on top, so the buttons are raised again to stay visible and
        // clickable.
        this.fragment.bringAllButtonsToFront()

        // For video id 7 and index 3 the path ends "/playlist7/IMG3.jpg", placed after GV.cdn_url
        // and GV.videos_path.
        val url = GV.cdn_url+ "${GV.videos_path}/playlist${fragment.video!!.id}/IMG${index}.jpg"

        Picasso.get().load(url)
            .into(slide.element,
                    PlayFragmentNextSlideCallback(this, slide)
            )
    }
}
