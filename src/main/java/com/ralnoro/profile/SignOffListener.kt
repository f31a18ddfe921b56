package com.ralnoro.profile

import android.content.DialogInterface

/**
 * OK on the sign-off dialog: the account is closed by customer service, so the dialog just closes.
 */
object SignOffListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
