/*
 * Tapping the avatar closes the host activity, but only in the Story menu and while the fragment
 * still has its activity, context and video.
 */
package com.ralnoro.main

import android.view.View

class HeadViewClickListener(private val runnable: HeadViewRunnable) : View.OnClickListener {
    override fun onClick(v: View?) {
        if(runnable.fragment.activity == null || runnable.fragment.context == null || runnable.fragment.video == null || runnable.fragment.ac.currentMenu != "Story")
            return
        else runnable.fragment.activity?.finish()
    }
}
