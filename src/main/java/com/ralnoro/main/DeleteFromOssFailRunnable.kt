/*
 * Shows a long toast on the UI thread when deleting a stored object fails, and does nothing once
 * the activity is gone.
 */
package com.ralnoro.main

import android.widget.Toast

class DeleteFromOssFailRunnable(private val task: DeleteFromOssTask): Runnable {
    override fun run() {
        if (task.fragment.activity == null) {
            return
        }
        Toast.makeText(task.fragment.activity, "delete failed", Toast.LENGTH_LONG).show()
    }
}
