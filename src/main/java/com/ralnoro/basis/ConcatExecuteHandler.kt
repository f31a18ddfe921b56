package com.ralnoro.basis

import android.app.Activity
import android.util.Log
import android.widget.Toast
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import java.io.File

/**
 * ffmpeg has joined the logo clip and the video: the final file goes into the gallery and up to OSS,
 * where the next download finds it ready; the temporary files go.
 */
class ConcatExecuteHandler(val ac: AppController, val activity: Activity, val finalVideoFile: File,
                           val fileList: File, val videoPath: String, val videoId: Int) : ExecuteBinaryResponseHandler() {
    override fun onSuccess(message: String?) {
        Log.d(ac.TAG, "ffmpeg concat success " + finalVideoFile.absolutePath)
        addToGallery(ac, finalVideoFile)
        val objectKey = GV.app_path + GV.videos_path + "/playlist" + videoId + "/video_" + videoId + "_logo.mp4"
        ac.uploadToAliyunOss(objectKey, finalVideoFile.absolutePath, activity)
        fileList.delete()
        File(videoPath).delete()
        ac.downloadingVideo = false
        Toast.makeText(activity, "saved " + finalVideoFile.absolutePath, Toast.LENGTH_LONG).show()
    }

    override fun onFailure(message: String?) {
        Log.d(ac.TAG, "ffmpeg concat failure " + message)
        activity.runOnUiThread(ConcatFailureRunnable(activity))
    }
}
