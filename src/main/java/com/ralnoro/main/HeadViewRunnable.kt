/*
 * Adds a circular uploader avatar to the fragment's item layout, anchored to the bottom of
 * scrollTextView, which closes the activity when tapped in the Story menu. A bundled image shows
 * at once. Picasso then loads the uploader's head photo from the CDN, using the default photo
 * while loading and on failure.
 */
package com.ralnoro.main

import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralnoro.basis.GV
import com.ralnoro.weshow.study.R
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.jvm.internal.Ref

class HeadViewRunnable(var fragment: PlayFragment, var imageView: Ref.ObjectRef<ImageView?>) : Runnable {

    override fun run() {
        if(fragment.activity == null || fragment.context == null || fragment.video == null)
            return

        imageView.element = CircleImageView(fragment.context)

        val headPortrait = R.drawable.photo

        imageView.element!!.setImageResource(headPortrait)

        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35F, fragment.resources.displayMetrics).toInt()
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27F, fragment.resources.displayMetrics).toInt()
        // A negative bottom margin with ALIGN_BOTTOM drops the avatar 5dp below the text view's
        // bottom edge; scrollTextView must already exist or the !! throws.
        val bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -5F, fragment.resources.displayMetrics).toInt()
        val params = RelativeLayout.LayoutParams(radius, radius)
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        params.addRule(RelativeLayout.ALIGN_BOTTOM, fragment.scrollTextView!!.id)
        params.setMarginStart(margin)
        params.bottomMargin = bottom
        fragment.item_layout.addView(imageView.element, params)

        imageView.element!!.setOnClickListener(HeadViewClickListener(this))

        // The file is head-<user id>.png under the users path; a null user throws.
        val photoURL = GV.cdn_url + GV.users_path + "/head-" + fragment.video!!.user!!.id + ".png"
        Picasso.get().load(photoURL)
            .placeholder(fragment.activity!!.resources.getDrawable(R.drawable.user_photo_default))
            .error(fragment.activity!!.resources.getDrawable(R.drawable.user_photo_default))
            .fit()
            .into(imageView.element)
    }
}
