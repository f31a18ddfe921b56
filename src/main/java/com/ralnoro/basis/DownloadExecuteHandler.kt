package com.ralnoro.basis

import android.app.Activity
import android.util.Log
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.ralnoro.domain.Video
import java.io.File

/** ffmpeg has read the HLS stream with the watermark into video_temp.mp4: put the logo clip before it. */
class DownloadExecuteHandler(val ac: AppController, val activity: Activity, val video: Video, val file: File)
    : ExecuteBinaryResponseHandler() {
    override fun onSuccess(message: String?) {
        Log.d(ac.TAG, "ffmpeg download success")
        ac.getLogoVideo(video, file, false, activity)
    }

    override fun onFailure(message: String?) {
        Log.d(ac.TAG, "ffmpeg download failure " + message)
        activity.runOnUiThread(DownloadFailureRunnable(activity))
    }
}
