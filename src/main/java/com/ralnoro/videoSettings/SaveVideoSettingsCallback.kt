/*
 * Handles the OkHttp reply to saving the video settings. A network error posts
 * SaveVideoSettingsFailRunnable. An unreadable or empty body posts the retry runnable, and a fail
 * status posts the reply-fail runnable. On success the returned video is stored. If uploading is
 * set, the code estimates the upload time, starts video or photo processing, and starts a
 * one-second countdown timer. Otherwise it posts the success runnable and sets successQuit.
 */
package com.ralnoro.videoSettings

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.ralnoro.basis.ButtonAction
import com.ralnoro.basis.ReplyData
import java.io.File
import java.io.IOException
import java.util.Timer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 数据保存后的回调函数,如果保存成功,开始上传视频或图片
 */
class SaveVideoSettingsCallback(val settings: VideoSettings) : Callback {

    /**
     * Only transport errors arrive here; HTTP error statuses come through onResponse.
     */
    override fun onFailure(call: Call?, e: IOException?) {
        settings.runOnUiThread(SaveVideoSettingsFailRunnable(this))
        Log.e(settings.TAG, "new or update video failure " + e)
    }

    override fun onResponse(call: Call?, response: Response?) {
        // string() reads the whole body at once. A null response or body leaves json null.
        val json = response?.body()?.string()
        var rd: ReplyData? = null
        try {
            // Dates in the reply use the pattern yyyy-MM-dd HH:mm; a body Gson cannot parse goes
            // to the catch below.
            val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
            rd = gson.fromJson(json, ReplyData::class.java)
        } catch (e: Exception) {
            settings.runOnUiThread(SaveVideoSettingsRetryRunnable(this))
            Log.e(settings.TAG, json)
            Log.e(settings.TAG, "new or update video json " + e.toString())
            return
        }
        // An empty body makes Gson return null; it is handled like a reply that cannot be read.
        if (rd == null) {
            settings.runOnUiThread(SaveVideoSettingsRetryRunnable(this))
            return
        }
        // A status other than fail or success falls through both checks, and nothing is posted.
        if (rd.status == ReplyData.Status.fail) {
            settings.runOnUiThread(SaveVideoSettingsReplyFailRunnable(this, rd))
            Log.e(settings.TAG, "new or update video return fail " + rd.message!!)
            return
        }
        if (rd.status == ReplyData.Status.success) {
            // The video id read below comes from this stored reply, so this assignment must come
            // first.
            settings.video = rd.video
            //判断是否需要上传图片或视频,如果不需要,直接返回
            if (settings.uploading) {
                // A null photo list means a single video is being uploaded; otherwise the photos
                // are.
                if (settings.photos == null) {
                    //计算视频时间
                    val mmr = MediaMetadataRetriever()
                    try {
                        val file = File(settings.uploadVideoFilePath)
                        val name = "video-${settings.video!!.id!!}.mp4"
                        val uri = Uri.parse(settings.uploadVideoFilePath)
                        mmr.setDataSource(settings, uri)
                        // Duration is in milliseconds. For example, "45000" gives 45 seconds, so
                        // secondsUpload = 45 * 2 + 10 = 100.
                        val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        //转换成秒
                        val ds = duration.toLong() / 1000
                        //根据时间估算
                        val seen = ds.toInt()
                        //修整数字
                        settings.secondsUpload = seen * 2 + 10
                    } catch (e: Exception) {
                        Log.e(settings.TAG, e.toString())
                        // Any exception falls back to 70 seconds. Examples are a source that
                        // cannot be opened, a missing duration making toLong fail, or a null video
                        // id.
                        settings.secondsUpload = 70
                    } finally {
                        // The retriever is released on both paths.
                        mmr.release()
                    }
                    settings.processVideo()
                } else {
                    // Four seconds per photo; for example, 5 photos give 20.
                    settings.secondsUpload = settings.photos!!.size * 4
                    settings.processPhotos()
                }
                // A new Timer replaces settings.timer. The countdown task runs at once, then every
                // 1000 ms, until a result task cancels it.
                settings.timer = Timer()
                val timerTask = SaveVideoSettingsCountdownTask(this)
                settings.timer!!.schedule(timerTask, 0, 1000)
            } else {
                settings.runOnUiThread(SaveVideoSettingsSuccessRunnable(this))
                // action is assigned on the callback thread, while the success runnable runs later
                // on the UI thread.
                settings.action = ButtonAction.successQuit
            }
        }
    }
}
