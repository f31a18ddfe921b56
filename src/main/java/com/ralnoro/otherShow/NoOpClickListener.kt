/*
 * A single shared dialog click listener whose onClick does nothing.
 */
package com.ralnoro.otherShow

import android.content.DialogInterface

object NoOpClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
