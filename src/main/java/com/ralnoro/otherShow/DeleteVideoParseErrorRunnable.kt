/*
 * Shows the same long toast: the OSS object was deleted, its database record kept.
 */
package com.ralnoro.otherShow

import android.widget.Toast

class DeleteVideoParseErrorRunnable (private val callback: DeleteVideoCallback): Runnable {

    override fun run() {
        // Once the fragment is detached there is no activity, so nothing shows.
        if (callback.fragment.activity == null) {
            return
        }
        Toast.makeText(callback.fragment.activity, "oss deleted, but db record not deleted", Toast.LENGTH_LONG).show()
    }
}
