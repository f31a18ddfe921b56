package com.ralnoro.main

import android.util.Log
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest
import com.alibaba.sdk.android.oss.model.DeleteObjectResult
import com.ralnoro.basis.NetCall

class DeleteFromOssTask(val fragment: PlayFragment): OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>{
    override fun onSuccess(request: DeleteObjectRequest?, result: DeleteObjectResult?) {
        // Locks on the fragment because several object deletes can complete on different threads.
        // The count is read inside the lock, so only one delete sees it reach 0.
        val left = synchronized(fragment) {
            fragment.delcount -= 1
            fragment.delcount
        }
        Log.d(fragment.TAG, "delete left " + left)
        // Only the last outstanding delete removes the db record. A failed delete never decrements
        // the count, so the record then stays.
        if (left == 0) {
            NetCall.getInstance().deleteVideo(fragment.video!!.id!!.toString(), fragment.deleteVideoCallback)
        }
    }

    override fun onFailure(request: DeleteObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
        // Request exception
        clientException?.printStackTrace()
        if (serviceException != null) {
            // Service exception
            Log.e(fragment.TAG, serviceException.errorCode)
            Log.e(fragment.TAG, serviceException.requestId)
            Log.e(fragment.TAG, serviceException.hostId)
            Log.e(fragment.TAG, serviceException.rawMessage)
        }
        fragment.activity?.runOnUiThread(DeleteFromOssFailRunnable(this))
    }
}
