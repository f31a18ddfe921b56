/*
 * Creates the round like icon when run and pins it to the right edge of the item layout,
 * bottom-aligned with the fragment's scroll text view. Its image shows whether the signed-in user
 * already likes the video, and taps go to LikeClickListener; the new view is stored in the shared
 * Ref holder.
 */
package com.ralnoro.otherShow

import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralnoro.weshow.study.R
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.jvm.internal.Ref

class LikeViewRunnable(
    internal val fragment: OtherFragment,
    private val imageView: Ref.ObjectRef<ImageView?>
) : Runnable {
    override fun run() {
        if (fragment.activity == null || fragment.context == null || fragment.video == null) return
        imageView.element = CircleImageView(fragment.context!!)
        // Red only when signed in and iLike is true; the && short-circuits, so iLike is not read
        // for a signed-out user.
        val btRes =
            if (fragment.session.isLoggedIn && fragment.video!!.iLike!!) R.drawable.like_red else R.drawable.like_white
        imageView.element!!.setImageResource(btRes)
        val newSize =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, fragment.resources.displayMetrics)
                .toInt()
        val newRightMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            27f,
            fragment.resources.displayMetrics
        ).toInt()
        // A negative margin lets the icon hang slightly below the text view's bottom edge, e.g.
        // -2dp at density 2.0 is -4 px.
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
            LikeClickListener(
                this
            )
        )
    }
}
