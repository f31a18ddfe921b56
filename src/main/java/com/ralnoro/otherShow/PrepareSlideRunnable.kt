/*
 * Runs on the UI thread once a slide is ready, hiding the progress bar and showing the play
 * button; either view may be absent and is skipped.
 */
package com.ralnoro.otherShow

import android.view.View

internal class PrepareSlideRunnable(private val owner: PrepareSlideCallback) :
    Runnable {
        override fun run() {
            if (owner.fragment.progressBar != null ) {
                owner.fragment.progressBar!!.visibility = View.GONE
            }

            if (owner.fragment.playButton != null )
                owner.fragment.playButton!!.visibility = View.VISIBLE
        }
    }
