package com.ralnoro.otherShow

import android.view.View

internal class ShareClickListener(private val parent: ShareViewRunnable) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // Returns when detached; otherwise the activity must be an OtherActivity or the cast
        // throws.
        if (parent.fragment.activity == null) return
        (parent.fragment.activity as OtherActivity).downloadVideoWithLogoWithPermissionCheck(
            parent.fragment.video!!
        )
    }

}
