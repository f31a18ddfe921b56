/*
 * Opens VideoSettings for the shown video, passing uploading=false; nothing is checked first, so a
 * null video throws.
 */
package com.ralnoro.main

import android.content.Intent
import android.view.View
import com.ralnoro.videoSettings.VideoSettings

class SettingsClickListener(private val runnable: SettingsViewRunnable) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(runnable.fragment.context, VideoSettings::class.java)
        intent.putExtra("video", runnable.fragment.video!!)
        intent.putExtra("uploading", false)
        runnable.fragment.startActivity(intent)
    }
}
