package com.ralnoro.main

import android.util.Log
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.ListObjectsRequest
import com.alibaba.sdk.android.oss.model.ListObjectsResult
import com.ralnoro.basis.NetCall

/**
 * Callback for listing a video's folder on Aliyun OSS; deletes every listed object,
 * or the db record directly when the folder is empty.
 */
class DeleteFolderTask(val fragment: PlayFragment)
    : OSSCompletedCallback<ListObjectsRequest, ListObjectsResult> {
    override fun onSuccess(request: ListObjectsRequest?, result: ListObjectsResult?) {
        // Only an empty list takes this path; a null result or null summaries skips both branches,
        // so nothing is deleted.
        if (result?.objectSummaries?.size == 0) {
            Log.d(fragment.TAG, "no files on oss, del db record directly")
            NetCall.getInstance().deleteVideo(fragment.video!!.id!!.toString(), fragment.deleteVideoCallback)
            return
        }
        // All listed objects are counted in delcount before any is sent for deletion. DeleteFromOssTask
        // decrements that count and deletes the db record once it reaches 0.
        synchronized(fragment) { fragment.delcount += result?.objectSummaries?.size ?: 0 }
        result?.objectSummaries?.forEach {
            Log.d(fragment.TAG, it.key)
            Log.d(fragment.TAG, it.eTag)
            fragment.deleteFromAliyunOss(it.key)
        }
    }

    override fun onFailure(request: ListObjectsRequest?, clientException: ClientException?, serviceException: ServiceException?) {
        Log.d(fragment.TAG, "can not find object to delete")
        // Request exception
        clientException?.printStackTrace()
        if (serviceException != null) {
            // Service exception
            Log.e(fragment.TAG + " ErrorCode", serviceException.errorCode)
            Log.e(fragment.TAG + " RequestId", serviceException.requestId)
            Log.e(fragment.TAG + " HostId", serviceException.hostId)
            Log.e(fragment.TAG + " RawMessage", serviceException.rawMessage)
        }
        // If listing fails, nothing is deleted; the Toast is posted to the UI thread.
        fragment.activity?.runOnUiThread(DeleteFolderFailRunnable(this))
    }
}
