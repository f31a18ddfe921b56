package com.ralnoro.otherShow

import android.content.Intent
import android.os.Parcelable
import android.view.View
import com.ralnoro.videoSettings.VideoSettings

internal class SettingsClickListener(private val parent: SettingsViewRunnable) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // There is no login check here, unlike the like and message buttons.
        val intent = Intent(parent.fragment.context, VideoSettings::class.java)
        intent.putExtra("video", parent.fragment.video!! as Parcelable)
        // The video is passed under "video", with "uploading" set to false.
        intent.putExtra("uploading", false)
        parent.fragment.startActivity(intent)
    }

}
