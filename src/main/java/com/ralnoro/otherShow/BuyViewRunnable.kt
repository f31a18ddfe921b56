/*
 * Builds the buy label for the video page when run: a styled TextView anchored at the bottom-left
 * of the fragment's item layout, whose click handler copies the product code and opens the shop.
 * The created view is written into the shared Ref holder, so whoever passed in the holder can
 * reach the view afterwards.
 */
package com.ralnoro.otherShow

import android.util.TypedValue
import android.widget.RelativeLayout
import android.widget.TextView
import com.ralnoro.weshow.study.R
import kotlin.jvm.internal.Ref

class BuyViewRunnable(
    internal val fragment: OtherFragment,
    private val view: Ref.ObjectRef<TextView?>
) : Runnable {
    override fun run() {
        // Bails out if the fragment has lost its activity or context, or has no video yet, so no
        // view is created.
        if (fragment.activity == null || fragment.context == null || fragment.video == null) return
        view.element = TextView(fragment.context!!)
        view.element!!.background =
            fragment.resources.getDrawable(R.drawable.round_shop_bg)
        view.element!!.setTextColor(fragment.resources.getColor(R.color.font_white))
        view.element!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        view.element!!.setPadding(20, 5, 20, 5)
        view.element!!.text = "Take It Home!"
        val spacingSize =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, fragment.resources.displayMetrics)
                .toInt()
        // The bottom margin is a share of the fragment's height: 14% in the Story menu, otherwise
        // 24%; e.g. a height of 1999 gives 27986 / 100 = 279 px in Story, because integer division
        // truncates.
        val spacingBottom = if (fragment.ac.currentMenu == "Story") {
            fragment.height * 14 /100
        } else {
            fragment.height * 24 / 100
        }
        val rl = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        rl.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        rl.marginStart = spacingSize
        rl.bottomMargin = spacingBottom
        fragment.item_layout.addView(view.element!!, rl)
        view.element!!.setOnClickListener(
            BuyViewClickListener(
                this
            )
        )
    }
}
