/*
 * Runs on the UI thread: hides the fragment's progress bar and shows its play button, skipping
 * either one when null.
 */
package com.ralnoro.main

import android.view.View

internal class PlayFragmentPrepareSlideRunnable(private val callback: PlayFragmentPrepareSlideCallback): Runnable {
    override fun run() {
        val progressBar = this.callback.fragment.progressBar
        if (progressBar != null) {
            progressBar.visibility = View.GONE
        }
        val playButton = this.callback.fragment.playButton
        if (playButton != null) {
            playButton.visibility = View.VISIBLE
        }
    }
}
