/*
 * Receives the end of an OSS put and only logs it. On success it logs the object key; on failure
 * it logs the client error's stack trace and, when the service answered, its error code and raw
 * message. Nothing reaches the user either way.
 */
package com.ralnoro.basis

import android.app.Activity
import android.util.Log
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult

/** End of an OSS upload started by AppController.uploadToAliyunOss. */
class UploadCompletedCallback(val activity: Activity) : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
        Log.d("PutObject", "UploadSuccess " + request?.objectKey)
    }

    override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
        clientException?.printStackTrace()
        // Either exception may be null, so each is checked before use.
        if (serviceException != null) {
            Log.e("ErrorCode", serviceException.errorCode)
            Log.e("RawMessage", serviceException.rawMessage)
        }
    }
}
