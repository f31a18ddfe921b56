/*
 * Uploads a batch of product photos and shows a looping progress bar until the server replies.
 * Photo URI strings and a Product arrive in the launching intent; a background thread scales each
 * image to 1080 px wide, saves it as a JPEG in the app's external files folder, then hands every
 * file to NetCall with a shared OkHttp Callback. Meanwhile a Timer advances the bar on the UI
 * thread. Every reply path that runs cancels that Timer, and a success reply also records the
 * photo count and reveals the confirm button, which returns the updated Product as this activity's
 * result.
 */
package com.ralnoro.shop

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.domain.Product
import com.ralnoro.weshow.study.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UploadProductPhotos : AppCompatActivity() {

    val TAG = "UploadProductPhotos"
    /**
     * Both lateinit fields are assigned at the start of uploadProductPhotos, before the upload
     * thread or the callback can read them.
     */
    lateinit var photos: ArrayList<String>
    lateinit var product: Product
    var timer: Timer? = null
    /**
     * Only read and written inside runOnUiThread blocks, so the timer never races the UI on it.
     */
    var uploadProgress = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shop_upload_product_photos)
        val left = findViewById<ImageView>(R.id.left_back)
        left.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        val confirm = findViewById<TextView>(R.id.text_confirm)
        confirm.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The success branch is the one that makes this button visible, and it sets
                // numOfPhotos first, so the returned Product carries the uploaded count.
                intent.putExtra("product", product)
                setResult(RESULT_OK, intent)
                finish()
            }
        })
        // Runs after setContentView because the timer and callback look up the progress bar and
        // text views by id.
        uploadProductPhotos()
    }

    fun uploadProductPhotos() {
        photos = intent.getStringArrayListExtra("photos") as ArrayList<String>
        product = intent.getParcelableExtra<Product>("product")

        val callBack = object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                // OkHttp calls back on its own thread, so cancelling the timer is posted to the UI
                // thread where its ticks run; the bar stays at its last value.
                runOnUiThread(object: Runnable{
                    override fun run() {
                        timer?.cancel()
                    }

                })
                Log.e(TAG, "upload call back failure " + e)
            }

            override fun onResponse(call: Call?, response: Response?) {
                val json = response?.body()?.string()
                var rd: ReplyData? = null
                try {
                    // A parse failure cancels the timer, logs the raw body and returns, so neither
                    // status branch runs.
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(json, ReplyData::class.java)
                } catch (e: Exception) {
                    runOnUiThread {
                        timer?.cancel()
                    }
                    Log.e(TAG, json)
                    Log.e(TAG, "upload call back json " + e.toString())
                    return
                }
                if (rd?.status == ReplyData.Status.fail) {
                    runOnUiThread {
                        val m = this@UploadProductPhotos.getStringByName(rd!!.message!!)
                        Toast.makeText(this@UploadProductPhotos, m, Toast.LENGTH_LONG).show()
                        timer?.cancel()
                    }
                    Log.e(TAG, "upload call back return fail " + rd!!.message!!)
                } else if(rd?.status == ReplyData.Status.success){
                    timer?.cancel()
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            product.numOfPhotos = photos.size
                            findViewById<ProgressBar>(R.id.progress_bar).setProgress(100)
                            val explain = findViewById<TextView>(R.id.text_explain)
                            explain.visibility = View.GONE
                            val confirm = findViewById<TextView>(R.id.text_confirm)
                            confirm.visibility = View.VISIBLE
                        }
                    })
                }

            }

        }
        // Decoding, scaling and writing full-size photos is slow, so it runs off the UI thread,
        // and each bitmap is released once written.
        Thread {
            val files = ArrayList<File>()

            var i = 1
            for (path in photos) {
                val uri = Uri.parse(path)
                val  bitMap = MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
                // Scale factor keeps the aspect ratio: a 2160x1620 photo gives percent 2.0 and a
                // 1080x810 result.
                val percent = bitMap.width.toFloat() / 1080
                val newBitMap = Bitmap.createScaledBitmap(bitMap, 1080,
                    (bitMap.height / percent).toInt(), false)
                //save into app Files folder, then upload
                val pf = File(getExternalFilesDir(null), "IMG" + i + ".jpg")
                val fOutputStream = FileOutputStream(pf)
                newBitMap.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream)
                fOutputStream.flush()
                fOutputStream.close()
                files.add(pf)
                // createScaledBitmap can return the source itself when no scaling is needed, so
                // the source is recycled only when it is a different object.
                if (newBitMap !== bitMap) bitMap.recycle()
                newBitMap.recycle()
                i = i + 1
            }

            val netCall = NetCall.getInstance()
            // The request starts only after every file is written; from here the callback drives
            // the rest.
            netCall.uploadProductPhotos(product.id.toString(), files, callBack)
        }.start()
        timer = Timer()

        val timerTask = object : TimerTask() {
            override fun run() {
                this@UploadProductPhotos.runOnUiThread(object : Runnable {
                    override fun run() {
                        uploadProgress = (uploadProgress + 1)
                        val bar = findViewById<ProgressBar>(R.id.progress_bar)
                        bar.setProgress(uploadProgress)
                        // After the bar shows 100 the counter wraps to 0, so the next tick shows
                        // 1; at 500 ms per tick one full sweep takes 50 seconds.
                        if (uploadProgress == 100) uploadProgress = 0
                    }

                })
            }
        }

        // First tick fires immediately, then every 500 ms until one of the callback paths cancels
        // the timer.
        timer!!.schedule(timerTask, 0, 500)
    }

}
