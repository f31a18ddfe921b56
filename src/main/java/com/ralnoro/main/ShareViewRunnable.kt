/*
 * Creates a circular share icon, 27dp square, adds it to item_layout at the right edge aligned
 * with scrollTextView's bottom, and attaches ShareClickListener. The view is stored in the shared
 * Ref so the caller can reach it afterwards. Nothing is added while detached or without a video.
 */
package com.ralnoro.main

import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralnoro.weshow.study.R
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.jvm.internal.Ref

class ShareViewRunnable(
        internal val fragment: PlayFragment,
        private val imageView: Ref.ObjectRef<ImageView?>): Runnable {
    override fun run() {
        if (this.fragment.activity == null) return
        if (this.fragment.context == null) return
        val video = this.fragment.video ?: return
        this.imageView.element = CircleImageView(this.fragment.context)
        this.imageView.element!!.setImageResource(R.drawable.share)
        val buttonWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27f, this.fragment.resources.displayMetrics).toInt()
        val buttonMarginEnd = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 123f, this.fragment.resources.displayMetrics).toInt()
        // Negative margin drops the icon 2dp below scrollTextView's bottom edge, e.g. -6px at
        // density 3.0.
        val buttonMarginBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -2f, this.fragment.resources.displayMetrics).toInt()
        val params = RelativeLayout.LayoutParams(buttonWidth, buttonWidth)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
        // scrollTextView must already exist, or the !! throws.
        params.addRule(RelativeLayout.ALIGN_BOTTOM, this.fragment.scrollTextView!!.id)
        // At density 2.0 the 123dp end margin is 246px, keeping the icon well left of the right
        // edge.
        params.marginEnd = buttonMarginEnd
        params.bottomMargin = buttonMarginBottom
        this.fragment.item_layout.addView(this.imageView.element, params)
        this.imageView.element!!.setOnClickListener(ShareClickListener(this))
    }
}
