package com.ralnoro.basis

import com.ralnoro.main.MainActivity

/** Refreshes the feed's pager once a new Browse list is in the store. */
class AddToStoreRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.sliderAdapter?.notifyDataSetChanged()
    }
}
