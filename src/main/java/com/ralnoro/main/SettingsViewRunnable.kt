/*
 * Adds a round settings icon to the item layout that opens VideoSettings when tapped. It uses the
 * same 35dp box, 27dp start margin and -5dp drop as the avatar in HeadViewRunnable. It returns
 * early if the fragment lacks its activity, context or video.
 */
package com.ralnoro.main

import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralnoro.weshow.study.R
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.jvm.internal.Ref

class SettingsViewRunnable(var fragment: PlayFragment, var imageView: Ref.ObjectRef<ImageView?>) : Runnable {

    override fun run() {
        if(fragment.activity == null || fragment.context == null || fragment.video == null)
            return
        imageView.element = CircleImageView(fragment.context)
        val settings = R.drawable.settings
        imageView.element!!.setImageResource(settings)

        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35F, fragment.resources.displayMetrics).toInt()
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27F, fragment.resources.displayMetrics).toInt()
        val bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -5F, fragment.resources.displayMetrics).toInt()
        val params = RelativeLayout.LayoutParams(radius, radius)
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        // Anchoring needs scrollTextView to be present already, and a null one throws. The dp
        // values are cut to whole pixels, so 35dp at density 2.75 gives 96.
        params.addRule(RelativeLayout.ALIGN_BOTTOM, fragment.scrollTextView!!.id)
        params.setMarginStart(margin)
        params.bottomMargin = bottom
        fragment.item_layout.addView(imageView.element, params)

        imageView.element!!.setOnClickListener(SettingsClickListener(this))
    }
}
