/*
 * Share button handler: while the fragment is still attached, it hands the current video to the
 * host OtherActivity's downloadVideoWithLogoWithPermissionCheck.
 */
package com.ralnoro.otherShow

import android.view.View

internal class ShareClickListener(private val runnable: ShareViewRunnable) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        if (runnable.fragment.activity == null) return
        (runnable.fragment.activity as OtherActivity).downloadVideoWithLogoWithPermissionCheck(
            runnable.fragment.video!!
        )
    }

}
