package com.ralnoro.profile

import android.view.View

/**
 * The visitor's block button: asks the server to block the profile's user.
 */
class BlockClickListener(private val activity: ProfileActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.blockUser()
    }
}
