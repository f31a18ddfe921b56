/*
 * Listens to one ffmpeg run through the ExecuteBinaryResponseHandler callbacks. Success logs the
 * output and goes straight on to settings.generateHls(). Failure logs the message and posts
 * ProcessVideoFailureTask to the UI thread so the save button can be reset.
 */
package com.ralnoro.videoSettings

import android.util.Log
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler

//ffmpeg执行后的监听接口
class ProcessVideoHandler(val settings: VideoSettings) :
        ExecuteBinaryResponseHandler(){

    override fun onProgress(message: String?) {
        super.onProgress(message)
    }

    override fun onFailure(message: String?) {
        super.onFailure(message)
        Log.e(settings.TAG, "check ffmpeg cover failure " + message)
        // The failure task touches views, so it is posted with runOnUiThread instead of being run
        // in place.
        settings.runOnUiThread(ProcessVideoFailureTask(this))
    }

    override fun onSuccess(message: String?) {
        super.onSuccess(message)
        Log.d(settings.TAG, "check ffmpeg cover success " + message)
        // generateHls is called on whatever thread delivers onSuccess; nothing is posted here.
        settings.generateHls()
    }

    override fun onFinish() {
        Log.d(settings.TAG, "check ffmpeg cover finish")
    }

    override fun onStart() {
    }

}
