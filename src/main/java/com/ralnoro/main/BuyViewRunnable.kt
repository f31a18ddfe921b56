/*
 * Builds a "Take It Home!" text button, places it at the bottom-start corner of the fragment's
 * item layout and wires it to BuyViewClickListener. It does nothing once the fragment has lost its
 * activity, context or video. It stores the new view in the shared ObjectRef so other holders of
 * that reference can reach it.
 */
package com.ralnoro.main

import android.util.TypedValue
import android.widget.RelativeLayout
import android.widget.TextView
import com.ralnoro.weshow.study.R
import kotlin.jvm.internal.Ref

class BuyViewRunnable(var fragment: PlayFragment, var view: Ref.ObjectRef<TextView?>) : Runnable {

    override fun run() {
        if(fragment.activity == null || fragment.context == null || fragment.video == null)
            return

        // Take It Home!
        view.element = TextView(fragment.context)
        view.element!!.setBackground(fragment.resources.getDrawable(R.drawable.round_shop_bg))
        view.element!!.setTextColor(fragment.resources.getColor(R.color.font_white))
        view.element!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
        view.element!!.setPadding(20, 5, 20, 5)
        view.element!!.text = ("Take It Home!")

        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25F, fragment.resources.displayMetrics).toInt()
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30F, fragment.resources.displayMetrics).toInt()
        // The bottom offset is a share of fragment.height: 14% in the Story menu and 24%
        // otherwise. With a height of 2000 that is 280 or 480 px, and integer division drops any
        // fraction.
        val height = if(fragment.ac.currentMenu == "Story") fragment.height * 14 / 100 else fragment.height * 24 / 100
        var params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        params.setMarginStart(margin)
        params.bottomMargin = height
        fragment.item_layout.addView(view.element, params)

        view.element!!.setOnClickListener(BuyViewClickListener(this))
    }
}
