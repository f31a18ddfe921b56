/*
 * Liking needs a session: logged-out users are sent to login, and the like itself is left to
 * PlayFragment.likeVideo.
 */
package com.ralnoro.main

import android.view.View

class LikeClickListener(private val runnable: LikeViewRunnable) : View.OnClickListener {
    override fun onClick(v: View?) {
        if(!runnable.fragment.session.isLoggedIn)
            runnable.fragment.session.login()
        else runnable.fragment.likeVideo()
    }
}
