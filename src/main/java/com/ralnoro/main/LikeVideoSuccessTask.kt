/*
 * Applies a successful like toggle to the fragment's video and its views. The reply message tells
 * which way it went, and the shown count is taken from the updated video.
 */
package com.ralnoro.main

import com.ralnoro.basis.ReplyData
import com.ralnoro.weshow.study.R

class LikeVideoSuccessTask(private val owner: LikeVideoCallback, private val r: ReplyData?) : Runnable {
    override fun run() {
        if (r != null && owner.fragment.video != null) {

            // Example: likes 7 becomes 8 on "liked" and the red icon shows, while "revoked" takes
            // 8 back to 7 with the white icon.
            if (r.message == "liked") {
                owner.fragment.likeView!!.setImageResource(R.drawable.like_red)
                owner.fragment.video!!.likes = owner.fragment.video!!.likes!! + 1
                owner.fragment.video!!.iLike = true
                owner.fragment.likeCountView!!.text = owner.fragment.video!!.likes!!.toString()

            } else if (r.message == "revoked")  {
                owner.fragment.likeView!!.setImageResource(R.drawable.like_white)
                owner.fragment.video!!.likes = owner.fragment.video!!.likes!! - 1
                owner.fragment.video!!.iLike = false
                owner.fragment.likeCountView!!.text = owner.fragment.video!!.likes!!.toString()
            }
            // enable like button again
            owner.fragment.likeView?.isEnabled = true
        }
    }
}
