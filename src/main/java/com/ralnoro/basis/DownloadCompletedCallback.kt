package com.ralnoro.basis

import android.app.Activity
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.GetObjectResult
import com.ralnoro.domain.Video
import android.os.Environment
import java.io.File

/**
 * Download of a video with its logo from OSS: saves it under the brand folder and into the gallery;
 * when the object is not there yet, makes it with ffmpeg (generateVideoWithLogo).
 */
class DownloadCompletedCallback(val ac: AppController, val activity: Activity, val video: Video)
    : OSSCompletedCallback<GetObjectRequest, GetObjectResult> {
    override fun onSuccess(request: GetObjectRequest?, result: GetObjectResult?) {
        val directory = File(Environment.getExternalStorageDirectory(), GV.brandName + "/")
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val finalVideoFile = File(directory, "video_" + video.id + "_logo.mp4")
        try {
            result!!.objectContent.use { input -> finalVideoFile.outputStream().use { input.copyTo(it) } }
            addToGallery(ac, finalVideoFile)
            activity.runOnUiThread {
                Toast.makeText(activity, "saved " + finalVideoFile.absolutePath, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Log.e(ac.TAG, "download save " + e.toString())
            activity.runOnUiThread(DownloadFailureRunnable(activity))
        }
        ac.downloadingVideo = false
    }

    override fun onFailure(request: GetObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
        clientException?.printStackTrace()
        if (serviceException != null) {
            Log.e(ac.TAG + " ErrorCode", serviceException.errorCode)
            Log.e(ac.TAG + " RawMessage", serviceException.rawMessage)
        }
        // No ready video with the logo on OSS: make it here; ffmpeg refuses a second run while one works.
        ac.downloadingVideo = false
        activity.runOnUiThread { ac.generateVideoWithLogo(video, activity) }
    }
}

/** Puts a saved video into the device's gallery; the file stays where it is saved when the gallery refuses it. */
internal fun addToGallery(ac: AppController, file: File) {
    try {
        ac.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            ac.getVideoContentValues(ac, file, System.currentTimeMillis()))
    } catch (e: Exception) {
        Log.e(ac.TAG, "gallery " + e.toString())
    }
}
