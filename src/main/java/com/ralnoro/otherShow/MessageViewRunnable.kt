/*
 * Creates the round message icon when run, sized 25dp and placed on the right edge of the item
 * layout, bottom-aligned with the scroll text view, with taps handled by MessageClickListener. The
 * view is stored in the shared Ref holder.
 */
package com.ralnoro.otherShow

import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralnoro.weshow.study.R
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.jvm.internal.Ref

class MessageViewRunnable(
    internal val fragment: OtherFragment,
    private val imageView: Ref.ObjectRef<ImageView?>
) : Runnable {
    override fun run() {
        // Skips building when the fragment is detached or has no video.
        if (fragment.activity == null || fragment.context == null || fragment.video == null) return
        imageView.element = CircleImageView(fragment.context!!)
        imageView.element!!.setImageResource(R.drawable.message)
        val newSize =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, fragment.resources.displayMetrics)
                .toInt()
        // 75dp from the right puts this icon left of the like icon, which sits at 27dp with the
        // same 25dp size, leaving a 23dp gap.
        val newRightMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75f, fragment.resources.displayMetrics)
                .toInt()
        val newBottomMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            -2f,
            fragment.resources.displayMetrics
        ).toInt()
        val rl = RelativeLayout.LayoutParams(newSize, newSize)
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
        rl.addRule(RelativeLayout.ALIGN_BOTTOM, fragment.scrollTextView!!.id)
        rl.marginEnd = newRightMargin
        rl.bottomMargin = newBottomMargin
        fragment.item_layout.addView(imageView.element!!, rl)
        imageView.element!!.setOnClickListener(
            MessageClickListener(
                this
            )
        )
    }
}
