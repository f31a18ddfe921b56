/*
 * Builds a "read" TextView, stores it in fragment.speakButtonView, and adds it to item_layout at
 * the start edge just above stayTextView. Its click listener gets this task so it can reach the
 * fragment. Nothing is built unless activity, context and video are all present.
 */
package com.ralnoro.main

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.ralnoro.weshow.study.R

internal class PlayFragmentLoadSpeakButtonTask(
        internal val fragment: PlayFragment): Runnable {

    override fun run() {
        if (this.fragment.activity == null) return
        if (this.fragment.context == null) return
        val video = this.fragment.video ?: return

        // Each run creates and adds a new TextView and overwrites the previous reference.
        this.fragment.speakButtonView =  TextView(this.fragment.context)
        val buttonView = this.fragment.speakButtonView ?: return

        buttonView.apply {
            text = "read"
            setTextColor(fragment.resources.getColor(R.color.font_white))
            setBackgroundResource(R.drawable.round_btn_primary_color)
            setPadding(10, 2, 10, 2)
            var  params = RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
            // stayTextView must already exist, or the !! throws.
            params.addRule(RelativeLayout.ABOVE, fragment.stayTextView!!.id)
            // Dip values become pixels through the screen density, e.g. 27dp at density 2.0 gives
            // 54px and 10dp gives 20px.
            val buttonMarginStart = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27f, fragment.resources.displayMetrics).toInt()
            val buttonMarginBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, fragment.resources.displayMetrics).toInt()
            params.marginStart = buttonMarginStart
            params.bottomMargin = buttonMarginBottom
            fragment.item_layout.addView(this, params)
            this.setOnClickListener(PlayFragmentSpeakButtonClickListener(this@PlayFragmentLoadSpeakButtonTask))
        }
    }
}
