/*
 * Builds a button-like text view on the fragment's layout and wires a click listener to it.
 * Nothing happens unless the fragment has an activity, a context and a video. The view sits at the
 * start of its parent, just above stayTextView, with margins converted from density-independent
 * pixels so spacing matches across screens.
 */
package com.ralnoro.otherShow

import android.util.TypedValue
import android.widget.RelativeLayout
import android.widget.TextView
import com.ralnoro.weshow.study.R

internal class LoadSpeakButtonRunnable(internal val fragment: OtherFragment) : Runnable {
    override fun run() {
        if (fragment.activity == null || fragment.context == null || fragment.video == null)
            return

        fragment.speakButtonView =
            TextView(fragment.context)// <--- create a TextView object dynamically
        if (fragment.speakButtonView != null) {
            fragment.speakButtonView!!.text = "read"
            fragment.speakButtonView!!.setTextColor(fragment.resources.getColor(R.color.font_white))
            fragment.speakButtonView!!.setBackgroundResource(R.drawable.round_btn_primary_color) // <--- set the resource drawable
            fragment.speakButtonView!!.setPadding(10, 2, 10, 2) // left, top, right, bottom

            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )

            params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
            // stayTextView must be non-null here, and the ABOVE rule anchors to its id within
            // item_layout.
            params.addRule(RelativeLayout.ABOVE,fragment.stayTextView!!.id)

            // Density scales the value, so 27dp at density 2.0 gives 54 px and the 10dp bottom
            // margin gives 20 px.
            val x_margin =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27f, fragment.resources.displayMetrics)
                    .toInt()
            val y_margin =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, fragment.resources.displayMetrics)
                    .toInt()

            params.marginStart = x_margin
            params.bottomMargin = y_margin

            fragment.item_layout.addView(fragment.speakButtonView,params)

            // The listener is handed this runnable rather than the view.
            fragment.speakButtonView!!.setOnClickListener(SpeakButtonClickListener(this))
        }
    }
}
