package com.ralnoro.main

/**
 * Posted when the like request fails at network level.
 */
class LikeVideoFailureTask(val owner: LikeVideoCallback) : Runnable {
    override fun run() {
        // enable like button for retry
        owner.fragment.likeView?.isEnabled = true
    }
}
