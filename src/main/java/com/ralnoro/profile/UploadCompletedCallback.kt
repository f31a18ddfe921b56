package com.ralnoro.profile

import android.util.Log
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import java.io.File

/**
 * Ends the head-photo upload; filePath is the local copy, removed once the upload succeeds (the
 * photo is then shown from the CDN).
 */
class UploadCompletedCallback(val filePath: String) : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    private val TAG = "UploadCompletedCallback"

    override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
        Log.d(TAG, "head photo uploaded to " + request?.objectKey)
        File(filePath).delete()
    }

    override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
        clientException?.printStackTrace()
        if (serviceException != null) {
            Log.e(TAG, serviceException.errorCode)
            Log.e(TAG, serviceException.rawMessage)
        }
    }
}
