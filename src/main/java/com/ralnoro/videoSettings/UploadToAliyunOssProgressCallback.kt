package com.ralnoro.videoSettings

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest

/**
 * Receives upload progress for a put request but ignores it, since onProgress has an empty body.
 */
class UploadToAliyunOssProgressCallback: OSSProgressCallback<PutObjectRequest> {
    override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {

    }
}
