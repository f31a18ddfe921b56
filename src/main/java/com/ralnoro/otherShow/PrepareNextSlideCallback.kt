package com.ralnoro.otherShow

import android.util.Log
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Callback
import kotlin.jvm.internal.Ref

internal class PrepareNextSlideCallback(private val owner: PrepareNextSlideRunnable,  val slide: Ref.ObjectRef<ImageView>) :
    Callback {
    /**
     * Nothing is stored on failure, so a later run for this index tries again. The empty view is
     * taken out of the layout.
     */
    override fun onError(e: Exception?) {
        Log.e(owner.fragment.TAG,e.toString())
        owner.fragment.item_layout.removeView(slide.element)
    }

    /**
     * The slide is stored under its index but kept hidden and transparent until shown. Readiness
     * is then reported. A slide that an earlier load of this index already stored is kept, and
     * this one leaves the layout.
     */
    override fun onSuccess() {
        if (owner.fragment.slides.containsKey(owner.index)) {
            owner.fragment.item_layout.removeView(slide.element)
            return
        }
        owner.fragment.slides[owner.index] = slide.element
        slide.element.visibility = View.GONE
        slide.element.alpha = 0f
        owner.onReady.invoke(true)
    }

}
