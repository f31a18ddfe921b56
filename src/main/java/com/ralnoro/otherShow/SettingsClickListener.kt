/*
 * Opens VideoSettings for the current video, passing the video as the "video" extra and false as
 * the "uploading" extra; no login check is made before starting it.
 */
package com.ralnoro.otherShow

import android.content.Intent
import android.view.View
import com.ralnoro.videoSettings.VideoSettings

internal class SettingsClickListener(private val runnable: SettingsViewRunnable) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        val intent = Intent(runnable.fragment.context, VideoSettings::class.java)
        intent.putExtra("video", runnable.fragment.video!!)
        intent.putExtra("uploading", false)
        runnable.fragment.startActivity(intent)
    }

}
