/*
 * Shows a long toast saying the storage objects were deleted but the DB record was not; skipped
 * once the fragment is detached.
 */
package com.ralnoro.otherShow

import android.widget.Toast

class DeleteVideoFailRunnable(private val callback: DeleteVideoCallback): Runnable {

    override fun run() {
        if (callback.fragment.activity == null) {
            return
        }
        Toast.makeText(callback.fragment.activity, "oss deleted, but db record not deleted", Toast.LENGTH_LONG).show()
    }
}
