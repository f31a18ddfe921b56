/*
 * Completion handler for one file put to Aliyun OSS as part of a batch of uploads. Each success
 * deletes its local file and counts down settings.totalUploads. The upload that brings the count
 * to zero asks the server to ready the video, and that reply goes to settings.readyVideoCallback.
 * A failure logs the error details, cancels every task in settings.tasks and, on the UI thread,
 * stops the timer and re-enables the save button as a fail-quit action.
 */
package com.ralnoro.videoSettings

import android.util.Log
import android.widget.Button
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.ralnoro.basis.ButtonAction
import com.ralnoro.basis.NetCall
import com.ralnoro.weshow.study.R
import java.io.File

class UploadToAliyunOssCompletedCallback(private val settings: VideoSettings, val filePath: String): OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
        File(filePath).delete()

        // lock 생성
        val left = synchronized(settings) {
            // Several upload callbacks can finish at once; the lock keeps decrements from being
            // lost, and each callback sees its own count.
            --settings.totalUploads
        }

        Log.d(settings.TAG, "putOss left " + left)
        // Only one callback can see zero, so readyVideo is sent once per batch: with totalUploads
        // at 3, the three callbacks see 2, 1 and 0.
        if (left == 0) {
            NetCall.getInstance()
                .readyVideo(settings.video!!.id!!.toString(), settings.readyVideoCallback)
        }
    }
    override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {

        clientException?.printStackTrace()

        if (serviceException != null) {
            Log.e(settings.TAG, serviceException.errorCode)
            Log.e(settings.TAG, serviceException.requestId)
            Log.e(settings.TAG, serviceException.hostId)
            Log.e(settings.TAG, serviceException.rawMessage)
        }

        for (task in settings.tasks) {
            task.cancel()
        }
        settings.runOnUiThread(object : Runnable {
            override fun run() {
                settings.uploading = false
                settings.timer?.cancel()
                settings.findViewById<Button>(R.id.btnSaveVideoSettings).text = settings.resources.getString(R.string.btn_fail_quit) + " 8"
                settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
                settings.action = ButtonAction.failQuit
            }
        })
    }
}
