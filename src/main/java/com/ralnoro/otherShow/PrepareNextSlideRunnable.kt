/*
 * Loads slide image number index for the fragment's video into a new full-size image view laid
 * over the layout. Indexes already in slides are skipped, and the buttons stay above the new view.
 * PrepareNextSlideCallback then stores the slide and calls onReady, or removes the view on error.
 */
package com.ralnoro.otherShow

import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralnoro.basis.GV
import com.squareup.picasso.Picasso
import kotlin.jvm.internal.Ref

internal class PrepareNextSlideRunnable( val fragment: OtherFragment, val index:Int, val onReady:(Boolean)->Unit) :
    Runnable {
    override fun run() {
        if (   fragment.context != null && fragment.video != null && fragment.activity != null ) {

            if ( fragment.slides.containsKey(index) )
                return;

            val slide = Ref.ObjectRef<ImageView>()
            slide.element = ImageView(fragment.context)
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )

            fragment.item_layout.addView(slide.element,params)

            fragment.bringAllButtonsToFront()

            // For index 3 the path ends in /IMG3.jpg inside the video's playlist folder.
            var s = GV.cdn_url + GV.videos_path + "/playlist" + fragment.video!!.id + "/IMG"+index+".jpg"

            Picasso.get()
                .load(s)
                .into(slide.element, PrepareNextSlideCallback(this, slide))

        }
    }



}
