package com.ralnoro.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ImageView

// Hides the faded-out slide once the cross-fade animation ends
class CrossFadeAnimatorListener(private val slideHide: ImageView): AnimatorListenerAdapter(){
    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        // GONE rather than INVISIBLE, so the hidden slide also stops taking layout space.
        slideHide.visibility = View.GONE
    }
}
