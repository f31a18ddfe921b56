/*
 * Writes each progress report of the head-photo upload to the debug log as current size over total
 * size, for example 2048 / 8192.
 */
package com.ralnoro.profile

import android.util.Log
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest

/**
 * Logs the progress of the head-photo upload.
 */
class UploadProgressCallback : OSSProgressCallback<PutObjectRequest> {
    override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
        Log.d("UploadProgressCallback", "head photo $currentSize / $totalSize")
    }
}
