/*
 * Runs after a video's record is deleted: it shows the reply's message, removes the fragment's
 * video from the store, then drops this fragment's page from the activity's vertical pager.
 */
package com.ralnoro.otherShow

import android.widget.Toast
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.weshow.study.R
import kotlin.jvm.internal.Ref
import me.kaelaela.verticalviewpager.VerticalViewPager

class DeleteVideoRemoveRunnable(private val callback: DeleteVideoCallback, private val rd: Ref.ObjectRef<ReplyData?>): Runnable {

    override fun run() {
        if (callback.fragment.activity == null || rd.element == null) {
            return
        }
        val errMsg = callback.fragment.activity?.getStringByName(rd.element!!.message!!)
        Toast.makeText(callback.fragment.activity, errMsg, Toast.LENGTH_LONG).show()
        // The host must be an OtherActivity, since the adapter and pager are read from it.
        val activity = callback.fragment.activity as OtherActivity
        callback.fragment.ac.removeFromStore(callback.fragment.video!!, callback.fragment.mymenu)
        activity.sliderAdapter!!.destroyItem(activity.findViewById<VerticalViewPager>(R.id.vertical_viewpager), callback.fragment.myposition, callback.fragment)
        // Called after destroyItem so the pager recounts its pages.
        activity.sliderAdapter!!.notifyDataSetChanged()
    }
}
