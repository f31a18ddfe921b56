/*
 * A shared dialog click listener that ignores every click.
 */
package com.ralnoro.main

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
