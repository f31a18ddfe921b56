/*
 * Lets the user pick an image from the gallery, shows it, writes it as a JPEG into the app's
 * external files directory, then uploads that file to OSS. onCreate starts the picker with request
 * code 0, and onActivityResult handles only that code. The pick button stays disabled while an
 * upload is pending. Success deletes the local file and closes the screen; failure re-enables the
 * button.
 */
package com.ralnoro.photo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.weshow.study.R
import java.io.File
import java.io.FileOutputStream

/**
 * Takes the verification photo that ac.whatPhoto names ("person" or "company") from the picker and
 * uploads it to the OSS store as <users_path>/<whatPhoto>-<user id>.jpg.
 */
class PhotoActivity : Activity() {
    val TAG = "PhotoActivity"
    val ac = AppController.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.photo)
        // Any whatPhoto other than "person" gets the company title.
        findViewById<TextView>(R.id.textTitle).text = if (ac.whatPhoto == "person") "个人认证照片" else "公司认证照片"
        findViewById<ImageView>(R.id.iv_left).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnPickPhoto).setOnClickListener {
            val i = Intent(Intent.ACTION_PICK)
            i.type = "image/*"
            startActivityForResult(i, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, another request code or a missing URI returns without any change.
        if (requestCode != 0 || resultCode != RESULT_OK || data?.data == null) return
        val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
        findViewById<ImageView>(R.id.photoView).setImageBitmap(bitmap)
        // The name depends only on whatPhoto, so a later pick overwrites the same file; use closes
        // the stream even if compress throws.
        val photoFile = File(getExternalFilesDir(null), ac.whatPhoto + "_photo.jpg")
        FileOutputStream(photoFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val oss = ac.ossClient
        // Without a client, the photo is still shown and saved, but nothing is uploaded and the
        // button stays enabled.
        if (oss == null) {
            Log.d(TAG, "upload quit coz no ossClient initialized")
            return
        }
        findViewById<Button>(R.id.btnPickPhoto).isEnabled = false
        // With whatPhoto "person" and session id 42, the key ends in "/person-42.jpg" after
        // app_path and users_path.
        val objectKey = GV.app_path + GV.users_path + "/" + ac.whatPhoto + "-" + ac.session.id + ".jpg"
        val put = PutObjectRequest("my-hangzhou", objectKey, photoFile.absolutePath)
        // The callbacks run off the UI thread, so toasts and button changes go through
        // runOnUiThread.
        oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                photoFile.delete()
                runOnUiThread {
                    Toast.makeText(this@PhotoActivity, R.string.photo_uploaded, Toast.LENGTH_LONG).show()
                    finish()
                }
            }

            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                // Logs the client exception if present, otherwise the service's raw message.
                Log.e(TAG, "upload failure " + (clientException ?: serviceException?.rawMessage))
                runOnUiThread {
                    Toast.makeText(this@PhotoActivity, R.string.try_again, Toast.LENGTH_LONG).show()
                    findViewById<Button>(R.id.btnPickPhoto).isEnabled = true
                }
            }
        })
    }
}
