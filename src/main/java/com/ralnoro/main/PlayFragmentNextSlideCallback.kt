/*
 * Picasso callback for one slide: on success the view is stored in slides under the task's index,
 * hidden and fully transparent, then onLoaded(true) runs; an error is only logged.
 */
package com.ralnoro.main

import android.util.Log
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Callback
import kotlin.jvm.internal.Ref

internal class PlayFragmentNextSlideCallback(
        private val task: PlayFragmentPrepareNextSlideTask,
        private val slide: Ref.ObjectRef<ImageView?>): Callback {
    override fun onError(e: Exception?) {
        Log.e(this.task.fragment.TAG, "${e}")
    }
    override fun onSuccess() {
        this.task.fragment.slides.put(task.index, slide.element!!)
        this.slide.element!!.visibility = View.GONE
        this.slide.element!!.alpha = 0F
        task.onLoaded(true)
    }
}
