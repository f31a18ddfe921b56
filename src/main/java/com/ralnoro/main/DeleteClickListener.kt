/*
 * Asks for confirmation before deleting the fragment's video, and shows nothing without a context.
 * The dialog cannot be cancelled by back or an outside touch, so only OK, handled by
 * DeleteFolderClickListener with this listener, or Cancel closes it.
 */
package com.ralnoro.main

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.ralnoro.weshow.study.R

class DeleteClickListener(val fragment: PlayFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        
        if(fragment.context == null)
            return
        
        AlertDialog
            .Builder(fragment.context!!)
            .setMessage(R.string.confirm_delete_video)
            .setPositiveButton(R.string.dialog_ok, DeleteFolderClickListener(this))
            .setNegativeButton(R.string.dialog_cancel, NoOpClickListener)
            .setCancelable(false)
            .show()
    }
}
