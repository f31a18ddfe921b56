/*
 * Creates the round share icon when run, 27dp square, on the right edge of the item layout and
 * bottom-aligned with the scroll text view; taps go to ShareClickListener. The view is stored in
 * the shared Ref holder.
 */
package com.ralnoro.otherShow

import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralnoro.weshow.study.R
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.jvm.internal.Ref

class ShareViewRunnable(
    internal val fragment: OtherFragment,
    private val imageView: Ref.ObjectRef<ImageView?>
) : Runnable {
    override fun run() {
        // Does nothing if the fragment is detached or has no video.
        if (fragment.activity == null || fragment.context == null || fragment.video == null) return
        imageView.element = CircleImageView(fragment.context!!)
        imageView.element!!.setImageResource(R.drawable.share)
        val newSize =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27f, fragment.resources.displayMetrics)
                .toInt()
        // 123dp from the right places it third in the right-side row: like at 27dp, message at
        // 75dp and share at 123dp, each starting 48dp apart.
        val newRightMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            123f,
            fragment.resources.displayMetrics
        ).toInt()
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
            ShareClickListener(
                this
            )
        )
    }
}
