/*
 * Finishes a video delete on the UI thread. It shows the reply message as a toast, passes the
 * video and mymenu to ac.removeFromStore, and removes the fragment's page from the vertical pager.
 * All of this is skipped if the activity or the reply is missing.
 */
package com.ralnoro.main

import android.widget.Toast
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.weshow.study.R
import kotlin.jvm.internal.Ref

class DeleteVideoRemoveRunnable(private val callback: DeleteVideoCallback, private val rd: Ref.ObjectRef<ReplyData?>): Runnable{
    override fun run() {
        if (callback.fragment.activity != null && rd.element != null) {
            Toast.makeText(callback.fragment.activity, callback.fragment.activity?.let { it.getStringByName(rd.element!!.message!!) }, Toast.LENGTH_LONG).show()
            // The cast assumes the host is MainActivity; any other host throws ClassCastException.
            val mainActivity = callback.fragment.activity as MainActivity
            callback.fragment.ac.removeFromStore(callback.fragment.video!!, callback.fragment.mymenu)
            val sliderAdapter = mainActivity.sliderAdapter!!
            // The fragment's own position and the fragment itself are passed to destroyItem, and
            // notifyDataSetChanged then makes the adapter refresh its pages.
            sliderAdapter.destroyItem(mainActivity.findViewById(R.id.vertical_viewpager), callback.fragment.myposition, callback.fragment)
            mainActivity.sliderAdapter!!.notifyDataSetChanged()
        }
    }
}
