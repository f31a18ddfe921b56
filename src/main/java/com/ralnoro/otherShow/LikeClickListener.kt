/*
 * Like button handler: a signed-out user is sent to session login instead, and only a signed-in
 * user's tap calls the fragment's likeVideo.
 */
package com.ralnoro.otherShow

import android.view.View

internal class LikeClickListener(private val runnable: LikeViewRunnable) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        if (!runnable.fragment.session.isLoggedIn) {
            runnable.fragment.session.login()
            return
        }
        runnable.fragment.likeVideo()
    }

}
