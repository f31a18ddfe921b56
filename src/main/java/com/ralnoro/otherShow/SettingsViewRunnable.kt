/*
 * Creates the round settings icon when run, 35dp square, on the left edge of the item layout and
 * bottom-aligned with the scroll text view; taps open VideoSettings through SettingsClickListener.
 * The view is stored in the shared Ref holder.
 */
package com.ralnoro.otherShow

import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralnoro.weshow.study.R
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.jvm.internal.Ref

class SettingsViewRunnable(
    internal val fragment: OtherFragment,
    private val imageView: Ref.ObjectRef<ImageView?>
) : Runnable {
    override fun run() {
        if (fragment.activity == null || fragment.context == null || fragment.video == null) return
        imageView.element = CircleImageView(fragment.context!!)
        imageView.element!!.setImageResource(R.drawable.settings)
        // 35dp, larger than the 25 to 27dp icons on the right; toInt truncates, e.g. 35dp at
        // density 2.625 is 91.875, giving 91 px.
        val newSize =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35f, fragment.resources.displayMetrics)
                .toInt()
        val newLeftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            27f,
            fragment.resources.displayMetrics
        ).toInt()
        // The negative margin drops the icon 5dp below the text view's bottom edge.
        val newBottomMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            -5f,
            fragment.resources.displayMetrics
        ).toInt()
        val rl = RelativeLayout.LayoutParams(newSize, newSize)
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        rl.addRule(RelativeLayout.ALIGN_BOTTOM, fragment.scrollTextView!!.id)
        rl.marginStart = newLeftMargin
        rl.bottomMargin = newBottomMargin
        fragment.item_layout.addView(imageView.element!!, rl)
        imageView.element!!.setOnClickListener(
            SettingsClickListener(
                this
            )
        )
    }
}
