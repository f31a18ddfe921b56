/*
 * Asks for confirmation before deleting a video. The dialog cannot be cancelled by back or outside
 * taps, so the user must press OK, which runs DeleteFolderClickListener built from this listener,
 * or Cancel, which runs NoOpClickListener.
 */
package com.ralnoro.otherShow

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.ralnoro.weshow.study.R

class DeleteClickListener(internal val fragment: OtherFragment) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        val context = fragment.context ?: return
        AlertDialog.Builder(context)
            .setMessage(R.string.confirm_delete_video)
            .setPositiveButton(
                R.string.dialog_ok,
                DeleteFolderClickListener(
                    this
                )
            )
            .setNegativeButton(R.string.dialog_cancel, NoOpClickListener)
            .setCancelable(false).show()
    }

}
