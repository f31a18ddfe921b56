/*
 * Shows a long toast on the UI thread when the folder listing fails, but only while the fragment
 * still has an activity.
 */
package com.ralnoro.main

import android.widget.Toast

class DeleteFolderFailRunnable(private val task: DeleteFolderTask): Runnable {
    override fun run() {
        if (task.fragment.activity == null) {
            return
        }
        Toast.makeText(task.fragment.activity, "oss delete failed", Toast.LENGTH_LONG).show()
    }
}
