package com.ralnoro.basis

import android.app.Activity
import android.util.Log
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.ralnoro.domain.Video

/** ffmpeg has made the logo clip with the invite code: join it with the video. */
class LogoExecuteHandler(val ac: AppController, val activity: Activity, val video: Video,
                         val videoLocalPath: String, val logoVideoPath: String) : ExecuteBinaryResponseHandler() {
    override fun onSuccess(message: String?) {
        Log.d(ac.TAG, "ffmpeg logo success")
        ac.concatVideoWithLogo(video.id!!, videoLocalPath, logoVideoPath, activity)
    }

    override fun onFailure(message: String?) {
        Log.d(ac.TAG, "ffmpeg logo failure " + message)
        activity.runOnUiThread(LogoFailureRunnable(activity))
    }
}
