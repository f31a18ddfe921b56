/*
 * Lets the user fill in a product form for a video passed on the starting intent, save it to the
 * server as a new or updated product, and then either return it to the caller or go on to picking
 * and uploading photos. onCreate reads the video and its product, fills the form and wires the
 * buttons. saveAndMayUpload checks the input, calls NetCall and handles the reply on the OkHttp
 * callback thread, moving to the UI thread before touching views or state. The product and video
 * fields are shared by every step and take the server's copy after a successful save. Photo
 * picking and uploading then chain through onActivityResult, keyed by the request codes declared
 * at the top.
 */
package com.ralnoro.shop

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.ralnoro.basis.MyPicassoEngine
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.domain.Product
import com.ralnoro.domain.Video
import com.ralnoro.weshow.study.R
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import java.io.IOException
import java.math.BigDecimal
import kotlinx.android.synthetic.main.shop_new_or_edit_product.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Request code for the photo picker, matched in onActivityResult, so it must differ from
 * UPLOAD_PRODUCT_PHOTOS.
 */
val PICK_LOCAL_PHOTOS = 3

/**
 * Request code sent with the storage permission request.
 */
val MY_PERMISSIONS_REQUEST_READ_EXTERNAL = 100

/**
 * Request code for the upload screen, matched in onActivityResult after photos are picked.
 */
val UPLOAD_PRODUCT_PHOTOS = 4

class NewOrEditProduct : AppCompatActivity() {
    /**
     * Null while the video has no product, then replaced by the server's copy after each
     * successful save.
     */
    var product: Product? = null
    var video: Video? = null
    val TAG = "NewOrEditProduct"
    var yardMap = mutableMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shop_new_or_edit_product)
        // The caller must pass a Parcelable "video" extra, since the next line dereferences it
        // with !!.
        video = intent.getParcelableExtra("video")
        product = video!!.product
        left_back.setOnClickListener { finish() }
        setupSaveButtons()
        // When the video has no product yet, this returns at once and the form stays empty.
        setupCurrentProduct(product)
    }

    fun setupCurrentProduct(product: Product?) {
        if (product == null) {
            return
        }
        name.setText(product.name)
        intro.setText(product.intro)
        priceMarket.setText(product.priceMarket.toString())
        priceOne.setText(product.priceOne.toString())
        priceTwo.setText(product.priceTwo.toString())
        priceThree.setText(product.priceThree.toString())
        clauseOne.setText(product.clauseOne.toString())
        clauseTwo.setText(product.clauseTwo.toString())
        clauseThree.setText(product.clauseThree.toString())
        brand.setText(product.brand)
        size.setText(product.size)
        service.setText(product.service)
        deliver.setText(product.deliver)
        buy_slogan.setText(product.buySlogan)
    }

    fun setupSaveButtons() {
        save_and_upload.setOnClickListener {
            saveAndMayUpload(true)
        }

        // Save-and-quit is offered only when a product existed at start, so a new product can be
        // saved only through save_and_upload, which continues to photo picking.
        if (product == null) {
            save_and_quit.visibility = View.GONE
        } else {
            save_and_quit.setOnClickListener {
                saveAndMayUpload(false)
            }
        }
    }

    fun saveAndMayUpload(upload: Boolean) {
        // Every field is trimmed, so text of only spaces counts as empty in the check below.
        val name = name.text.toString().trim()
        val intro = intro.text.toString().trim()
        val priceMarket = priceMarket.text.toString().trim()
        val priceOne = priceOne.text.toString().trim()
        val priceTwo = priceTwo.text.toString().trim()
        val priceThree = priceThree.text.toString().trim()
        val clauseOne = clauseOne.text.toString().trim()
        val clauseTwo = clauseTwo.text.toString().trim()
        val clauseThree = clauseThree.text.toString().trim()
        val brand = brand.text.toString().trim()
        val size = size.text.toString().trim()
        val service = service.text.toString().trim()
        val deliver = deliver.text.toString().trim()
        val buySlogan = buy_slogan.text.toString().trim()

        // All fourteen fields are required, and one empty field shows a toast and sends nothing.
        if (name.isEmpty() || intro.isEmpty() || priceMarket.isEmpty() || priceOne.isEmpty() || priceTwo.isEmpty() ||
                priceThree.isEmpty() || clauseOne.isEmpty() || clauseTwo.isEmpty() || clauseThree.isEmpty() ||
                brand.isEmpty() || size.isEmpty() || service.isEmpty() || deliver.isEmpty() || buySlogan.isEmpty()) {
            Toast.makeText(this, "请输入全部内容", Toast.LENGTH_LONG).show()
        } else {
            // The four prices are parsed only as a check: BigDecimal throws on text such as "12a"
            // or "1,5", which shows a toast and returns before any request. The raw strings are
            // sent, not these values, and the clause fields get no such check.
            try {
                var decimalPriceOne = BigDecimal(priceOne)
                var decimalPriceTwo = BigDecimal(priceTwo)
                var decimalPriceThree = BigDecimal(priceThree)
                var decimalPriceMarket = BigDecimal(priceMarket)
            } catch (e: Exception) {
                Log.d(TAG, e.toString())
                Toast.makeText(this, "请输入正确价格", Toast.LENGTH_LONG).show()
                return
            }

            // A product without an id is sent as "0", otherwise its id as text, so an id of 42
            // becomes "42".
            val productId = if (product?.id == null) "0" else product?.id.toString()
            NetCall.getInstance().newOrUpdateProduct(video!!.id.toString(), productId, name, intro,
                    priceMarket, priceOne, priceTwo, priceThree, clauseOne, clauseTwo, clauseThree, brand, size,
                    service, deliver, buySlogan,
                    object : Callback {
                        override fun onResponse(call: Call?, response: Response?) {
                            // Runs on the OkHttp thread, so views are touched only inside
                            // runOnUiThread; a null response or body leaves reply null.
                            val reply = response?.body()?.string()
                            val replyFormat: ReplyData?
                            try {
                                // Dates in the reply must match "yyyy-MM-dd HH:mm"; JSON that
                                // fails to parse shows a retry toast and stops here, keeping the
                                // form for another try.
                                replyFormat = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(reply, ReplyData::class.java)
                            } catch (e: Exception) {
                                runOnUiThread {
                                    Toast.makeText(this@NewOrEditProduct, R.string.try_again, Toast.LENGTH_LONG).show()
                                }
                                Log.e(TAG, reply)
                                Log.e(TAG, "loginpwd json " + e.toString())
                                return
                            }

                            // An empty body, or any other status, leaves the screen unchanged.
                            if (replyFormat?.status == ReplyData.Status.fail) {
                                runOnUiThread {
                                    // The server's message is used as a name passed to
                                    // getStringByName to get the text shown.
                                    val string = replyFormat.message!!
                                    Toast.makeText(this@NewOrEditProduct, this@NewOrEditProduct.getStringByName(string), Toast.LENGTH_LONG).show()
                                }
                                Log.e(TAG, "loginpwd return fail ${replyFormat.message!!}")
                            } else if (replyFormat?.status == ReplyData.Status.success) {
                                runOnUiThread {

                                    // The server's copy replaces the local product and the
                                    // video's, so a new product carries the server's data before
                                    // photos are picked or the screen closes.
                                    product = replyFormat.product!!
                                    video!!.product = product
                                    if (upload) {
                                        // Leads to the picker, or to a permission request, and the
                                        // picked photos come back through onActivityResult.
                                        requestPermissionForResult(PICK_LOCAL_PHOTOS)
                                    } else {
                                        // The saved product goes back to the caller on the intent
                                        // that started this screen, also inside the video it reads.
                                        intent.putExtra("product", product)
                                        intent.putExtra("video", video as Parcelable)
                                        setResult(RESULT_OK, intent)
                                        finish()
                                    }
                                }
                            }
                        }

                        // On a network failure, a retry toast appears and the form keeps its
                        // input, so the user can press save again.
                        override fun onFailure(call: Call?, e: IOException?) {
                            runOnUiThread {
                                Toast.makeText(this@NewOrEditProduct, R.string.try_again, Toast.LENGTH_LONG).show()
                            }
                            Log.e(TAG, "loginpwd failure " + e)
                        }
                    })
        }
    }

    /**
     * Opens the picker only once READ_EXTERNAL_STORAGE is granted. Otherwise it asks for the
     * permission, with a note first when a rationale is due, and the user must press save again.
     */
    fun requestPermissionForResult(requestCode: Int) {
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        // Checks the storage permission, then either asks for it or opens the picker.
        if (ContextCompat.checkSelfPermission(this@NewOrEditProduct,
                        permission)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this as Activity,
                            permission)) {
                Toast.makeText(this, R.string.shop_photos_permission, Toast.LENGTH_LONG).show()
            }
            ActivityCompat.requestPermissions(this as Activity,
                    arrayOf(permission), MY_PERMISSIONS_REQUEST_READ_EXTERNAL)
        } else {
            // 自定义图片加载器
            val engine = MyPicassoEngine()
            // Opens an image-only picker with numbered choices, up to 10 photos, portrait
            // orientation and thumbnails scaled to 0.85, whose result arrives as
            // PICK_LOCAL_PHOTOS.
            Matisse.from(this as Activity)
                    .choose(MimeType.ofImage())
                    .showSingleMediaType(true)
                    .countable(true)
                    .maxSelectable(10)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .thumbnailScale(0.85f)
                    .imageEngine(engine)
                    .forResult(PICK_LOCAL_PHOTOS)
        }
    }

    /**
     * Picking leads to uploading, and uploading leads to returning the product and video and
     * closing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PICK_LOCAL_PHOTOS -> {
                // A cancelled pick or missing data leaves the screen open with the saved product.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val mSelected = Matisse.obtainResult(data)
                    val photos = ArrayList<String>()
                    for (uri in mSelected) {
                        // The URIs travel to the upload screen as strings in a String ArrayList
                        // extra.
                        photos.add(uri.toString())
                    }
                    Log.d(TAG, photos.toString())
                    val intent = Intent(this, UploadProductPhotos::class.java)
                    // product is set here because this branch is reached only after a successful
                    // save.
                    intent.putExtra("product", product!!)
                    intent.putStringArrayListExtra("photos", photos)
                    startActivityForResult(intent, UPLOAD_PRODUCT_PHOTOS)
                }
            }

            UPLOAD_PRODUCT_PHOTOS -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Hands the product with its photos back, as save-and-quit does.
                    video!!.product = data.getParcelableExtra<Product>("product")
                    // The product is put both on the video and as its own extra, and
                    // getParcelableExtra gives null if the upload screen left it out.
                    setResult(RESULT_OK, intent.putExtra("product", video!!.product).putExtra("video", video as Parcelable))
                    finish()
                }
            }
        }
    }
}
