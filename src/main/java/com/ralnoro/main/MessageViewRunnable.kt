/*
 * Adds a round message icon to the item layout beside the like icon, bottom-aligned with
 * scrollTextView, and attaches MessageClickListener. It skips everything when the fragment lacks
 * its activity, context or video.
 */
package com.ralnoro.main

import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralnoro.weshow.study.R
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.jvm.internal.Ref

class MessageViewRunnable(var fragment: PlayFragment, var imageView: Ref.ObjectRef<ImageView?>) : Runnable {

    override fun run() {
        if(fragment.activity == null || fragment.context == null || fragment.video == null)
            return
        imageView.element = CircleImageView(fragment.context)
        val messagePic = R.drawable.message
        imageView.element!!.setImageResource(messagePic)

        val edge = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27F, fragment.resources.displayMetrics).toInt()
        // The 75dp end margin keeps it clear of the like icon, which spans 27dp to 55dp from the
        // right edge; this 27dp icon fills 75dp to 102dp.
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75F, fragment.resources.displayMetrics).toInt()
        // Sinks 2dp, matching the like icon.
        val bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -2F, fragment.resources.displayMetrics).toInt()
        val params = RelativeLayout.LayoutParams(edge, edge)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
        params.addRule(RelativeLayout.ALIGN_BOTTOM, fragment.scrollTextView!!.id)
        params.marginEnd = margin
        params.bottomMargin = bottom
        fragment.item_layout.addView(imageView.element, params)

        imageView.element!!.setOnClickListener(MessageClickListener(this))
    }
}
