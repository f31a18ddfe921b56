/*
 * Hands the current video to MainActivity's downloadVideoWithLogoWithPermissionCheck. Only a
 * detached fragment is skipped, and the cast assumes the host is MainActivity.
 */
package com.ralnoro.main

import android.view.View

class ShareClickListener(private val runnable: ShareViewRunnable) : View.OnClickListener {

    override fun onClick(v: View?) {
        if(runnable.fragment.activity == null) {
            return
        }

        val activity = runnable.fragment.activity as MainActivity
        activity.downloadVideoWithLogoWithPermissionCheck(runnable.fragment.video!!)
    }
}
