package com.ralnoro.otherShow

import android.util.TypedValue
import android.widget.RelativeLayout
import android.widget.TextView
import com.ralnoro.weshow.study.R

internal class LoadSpeakButtonRunnable( private val owner: OtherFragment) : Runnable {
    internal val fragment get() = owner
    override fun run() {
        // Stop when the fragment is detached or has no video, since the steps below read its
        // context and resources.
        if (owner.activity == null || owner.context == null || owner.video == null)
            return

        owner.speakButtonView =
            TextView(owner.context)// <--- create a TextView object dynamically
        if (owner.speakButtonView != null) {
            owner.speakButtonView!!.text = "read"
            owner.speakButtonView!!.setTextColor(owner.resources.getColor(R.color.font_white))
            owner.speakButtonView!!.setBackgroundResource(R.drawable.round_btn_primary_color) // <--- set the resource drawable
            owner.speakButtonView!!.setPadding(10, 2, 10, 2) // left, top, right, bottom

            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )

            params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
            // This places the button directly above stayTextView. stayTextView must already exist,
            // because a null value throws here.
            params.addRule(RelativeLayout.ABOVE,owner.stayTextView!!.id)

            // Margins are given in dp and converted to pixels. For example, 27dp at density 3.0
            // gives 81 px.
            val x_margin =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27f, owner.resources.displayMetrics)
                    .toInt()
            val y_margin =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, owner.resources.displayMetrics)
                    .toInt()

            params.marginStart = x_margin
            params.bottomMargin = y_margin

            owner.item_layout.addView(owner.speakButtonView,params)

            // The listener is given this runnable, not the fragment.
            owner.speakButtonView!!.setOnClickListener(SpeakButtonClickListener(this))
        }
    }
}
