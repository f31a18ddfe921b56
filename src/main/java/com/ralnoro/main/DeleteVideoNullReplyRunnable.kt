/*
 * Shows a long toast saying the stored files are gone but the database record remains, and does
 * nothing without an activity.
 */
package com.ralnoro.main

import android.widget.Toast

class DeleteVideoNullReplyRunnable(private val callback: DeleteVideoCallback): Runnable {
    override fun run() {
        if (callback.fragment.activity == null) {
            return
        }
        Toast.makeText(callback.fragment.activity, "oss deleted, but db record not deleted", Toast.LENGTH_LONG).show()
    }
}
