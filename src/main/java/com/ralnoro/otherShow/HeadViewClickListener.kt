/*
 * Shared click listener whose onClick body is empty, so clicks trigger nothing.
 */
package com.ralnoro.otherShow

import android.view.View

internal object HeadViewClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
    }

}
