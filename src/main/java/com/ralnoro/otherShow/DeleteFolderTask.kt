package com.ralnoro.otherShow

import android.util.Log
import android.widget.Toast
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.ListObjectsRequest
import com.alibaba.sdk.android.oss.model.ListObjectsResult
import com.ralnoro.basis.NetCall

/**
 * Lists a video's objects on OSS and starts one delete per object, counting pending deletes in
 * delcount.
 */
class DeleteFolderTask(private val fragment: OtherFragment) : OSSCompletedCallback<ListObjectsRequest, ListObjectsResult> {

    override fun onSuccess(request: ListObjectsRequest?, result: ListObjectsResult?) {
        // The count this listing held since it was sent goes, and every listed object is counted
        // before the first delete starts, so a delete that finishes early cannot bring the count
        // to zero while objects of this or another listing remain. DeleteFromOssTask decrements
        // this per finished delete and deletes the DB record at zero.
        val left = synchronized(fragment) {
            fragment.delcount += (result?.objectSummaries?.size ?: 0) - 1
            fragment.delcount
        }
        // An empty listing means nothing to remove on OSS. A null result is not size 0; it falls
        // through to a loop that does nothing.
        if (result?.objectSummaries?.size == 0) {
            // no files on oss, delete the db record directly once no other listing or delete is pending
            Log.d(fragment.TAG, "no files on oss, del db record directly")
            if (left == 0) NetCall.getInstance().deleteVideo(
                    fragment.video!!.id!!.toString(),
                    fragment.deleteVideoCallback
            )
            return
        }

        for (objectSummary in result?.objectSummaries.orEmpty()) {
            Log.d(fragment.TAG, objectSummary.key)
            Log.d(fragment.TAG, objectSummary.eTag)

            // delete one
            fragment.deleteFromAliyunOss(objectSummary.key)
        }
    }

    override fun onFailure(request: ListObjectsRequest?, clientException: ClientException?, serviceException: ServiceException?) {

        Log.d(fragment.TAG, "can not find object to delete")

        clientException?.printStackTrace()
        serviceException?.let { ex ->
            Log.e(fragment.TAG + " ErrorCode", ex.errorCode)
            Log.e(fragment.TAG + " RequestId", ex.requestId)
            Log.e(fragment.TAG + " HostId", ex.hostId)
            Log.e(fragment.TAG, ex.rawMessage)
        }

        // Nothing is posted once the fragment is detached; activity is checked again because the
        // fragment may detach before the block runs.
        fragment.activity?.runOnUiThread {
            if (fragment.activity == null) {
                return@runOnUiThread
            }
            Toast.makeText(fragment.activity, "oss delete failed", Toast.LENGTH_LONG).show()
        }
    }
}
