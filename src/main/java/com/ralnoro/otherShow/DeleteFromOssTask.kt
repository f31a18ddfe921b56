package com.ralnoro.otherShow

import android.util.Log
import android.widget.Toast
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest
import com.alibaba.sdk.android.oss.model.DeleteObjectResult
import com.ralnoro.basis.NetCall

/**
 * Completion callback for a single OSS object delete.
 */
class DeleteFromOssTask(private val fragment: OtherFragment) : OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult> {

    override fun onSuccess(request: DeleteObjectRequest?, result: DeleteObjectResult?) {
        // Locked on the fragment because delete completions may arrive on different threads. The
        // count left is taken inside the lock, so only one completion can see zero.
        val left = synchronized(fragment) {
            fragment.delcount = fragment.delcount - 1
            fragment.delcount
        }
        Log.d(fragment.TAG, "delete left " + left)
        // The delete that brings the count to zero removes the DB record; 3 objects give 3, 2, 1,
        // 0 and one deleteVideo call.
        if (left == 0) {
            NetCall.getInstance().deleteVideo(fragment.video!!.id!!.toString(), fragment.deleteVideoCallback)
        }
    }

    override fun onFailure(request: DeleteObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
        // 请求异常
        if (clientException != null) {
            // 本地异常如网络异常等
            clientException.printStackTrace()
        }
        if (serviceException != null) {
            // 服务异常
            Log.e(fragment.TAG, serviceException.errorCode)
            Log.e(fragment.TAG, serviceException.requestId)
            Log.e(fragment.TAG, serviceException.hostId)
            Log.e(fragment.TAG, serviceException.rawMessage)
        }

        // A failed delete leaves delcount unchanged, so the count does not reach zero. Nothing is
        // posted once the fragment is detached.
        fragment.activity?.runOnUiThread {
            if (fragment.activity == null) {
                return@runOnUiThread
            }
            Toast.makeText(fragment.activity, "delete failed", Toast.LENGTH_LONG).show()
        }
    }
}
