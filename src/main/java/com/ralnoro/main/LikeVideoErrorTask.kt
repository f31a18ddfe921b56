package com.ralnoro.main

/**
 * Posted when the like reply cannot be parsed as JSON or is empty.
 */
class LikeVideoErrorTask(private val owner: LikeVideoCallback) : Runnable {
    override fun run() {
        // enable like button for retry
        owner.fragment.likeView?.isEnabled = true
    }
}
