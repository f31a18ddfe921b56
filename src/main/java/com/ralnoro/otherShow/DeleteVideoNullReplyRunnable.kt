/*
 * A long toast says the OSS object is gone but its database record remains.
 */
package com.ralnoro.otherShow

import android.widget.Toast

class DeleteVideoNullReplyRunnable (private val callback: DeleteVideoCallback): Runnable {

    override fun run() {
        // A detached fragment has no activity to show it, so nothing shows.
        if (callback.fragment.activity == null) {
            return
        }
        Toast.makeText(callback.fragment.activity, "oss deleted, but db record not deleted", Toast.LENGTH_LONG).show()
    }
}
