/*
 * Receives ffmpeg events for the HLS streaming conversion of videoFolder. Progress and finish
 * events are only logged, and start is ignored. On success, the folder goes to
 * settings.uploadFolderToAliyunOss. On failure, HlsFailureRunnable is posted to reset the save
 * button.
 */
package com.ralnoro.videoSettings

import android.util.Log

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler

import java.io.File

class VideoSettingsHlsHandler(
    val settings: VideoSettings,
    private val videoFolder: File
) : ExecuteBinaryResponseHandler() {

    override fun onProgress(message: String?) {
        super.onProgress(message)
        Log.d(settings.TAG, "ffmpeg streaming progress " + message)
    }

    override fun onStart() {
    }

    override fun onFailure(message: String?) {
        super.onFailure(message)
        Log.d(settings.TAG, "check ffmpeg streaming failure " + message)
        // The failure runnable changes views, so it goes through runOnUiThread.
        settings.runOnUiThread(HlsFailureRunnable(this))
    }

    override fun onSuccess(message: String?) {
        super.onSuccess(message)
        Log.d(settings.TAG, "check ffmpeg streaming success " + message)
        // The upload starts only after ffmpeg reports success, so the folder holds the converted
        // output.
        settings.uploadFolderToAliyunOss(videoFolder)
    }

    override fun onFinish() {
        Log.d(settings.TAG, "check ffmpeg streaming finish")
    }
}
