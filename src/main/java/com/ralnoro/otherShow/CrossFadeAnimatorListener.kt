/*
 * Hides the given image view when the animation ends, setting it GONE so it no longer takes layout
 * space.
 */
package com.ralnoro.otherShow

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ImageView

class CrossFadeAnimatorListener(private val slideHide: ImageView) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        slideHide.visibility = View.GONE
    }
}
