package com.ralnoro.otherShow

import android.view.View

internal class LikeClickListener(private val parent: LikeViewRunnable) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // A logged-out user is sent to login instead, and no like is recorded.
        if (!parent.fragment.session.isLoggedIn) {
            parent.fragment.session.login()
            return
        }
        parent.fragment.likeVideo()
    }

}
