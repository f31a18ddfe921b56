/*
 * Adds a round like icon at the right edge of the item layout, bottom-aligned with scrollTextView,
 * and hooks it to LikeClickListener. It returns early without a live activity, context or video.
 */
package com.ralnoro.main

import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralnoro.weshow.study.R
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.jvm.internal.Ref

class LikeViewRunnable(var fragment: PlayFragment, var imageView: Ref.ObjectRef<ImageView?>) : Runnable {

    override fun run() {
        if(fragment.activity == null || fragment.context == null || fragment.video == null)
            return
        imageView.element = CircleImageView(fragment.context)
        var likePic = R.drawable.like_white
        // The icon is red only when the user is logged in and the video is marked as liked.
        // Logged-out users always see white, and a null iLike throws only in the logged-in case.
        if(fragment.session.isLoggedIn) if(fragment.video!!.iLike!!) likePic = R.drawable.like_red
        imageView.element!!.setImageResource(likePic)

        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28F, fragment.resources.displayMetrics).toInt()
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27F, fragment.resources.displayMetrics).toInt()
        // The -2dp bottom margin sinks the 28dp icon just below the text view's bottom edge.
        val bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -2F, fragment.resources.displayMetrics).toInt()
        val params = RelativeLayout.LayoutParams(size, size)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
        params.addRule(RelativeLayout.ALIGN_BOTTOM, fragment.scrollTextView!!.id)
        params.marginEnd = margin
        params.bottomMargin = bottom
        fragment.item_layout.addView(imageView.element, params)

        imageView.element!!.setOnClickListener(LikeClickListener(this))
    }
}
