/*
 * Shows one sale product, fetching it by the "videoId" extra when created and filling the screen
 * only once the asynchronous reply comes back. The network callback runs off the main thread, so
 * it posts all view work and the assignment of product to the UI thread; any failure or "fail"
 * reply closes the activity. The product field is shared by setupProduct, setupProductPhotos and
 * the buy button, and it is set either by that reply or by an EDIT_PRODUCT result. A scroll
 * listener fades the toolbar in while the lone back arrow fades out, and the buy button goes to
 * FillDeliver or asks the session to log in.
 */
package com.ralnoro.shop

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.domain.Product
import com.ralnoro.weshow.study.R
import com.squareup.picasso.Picasso

import java.math.BigDecimal

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Request code checked in onActivityResult; a RESULT_OK result for it replaces the shown product.
 */
val EDIT_PRODUCT : Int = 2

class SaleProduct : AppCompatActivity() {

    val TAG: String = "SaleProduct"
    val ac: AppController = AppController.getInstance()
    val session = ac.session
    val model: MainViewModel = ac.model
    /**
     * Filled in place from the default display in onCreate.
     */
    var displaySize: Point = Point()
    /**
     * Taken from the intent in onCreate and sent as a string to NetCall.getProduct.
     */
    var videoId: Int? = null
    /**
     * Assigned on the UI thread by the success reply or by onActivityResult; setupProduct and
     * setupProductPhotos read it, so they must run only after it is set.
     */
    lateinit var product: Product
    /**
     * Stays null until setupReviews creates it.
     */
    var reviewAdapter: ReviewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shop_product)

        // getIntExtra returns 0 when the extra is missing, so videoId is never null here and the
        // !! below cannot throw; a missing extra requests product 0.
        videoId = intent.getIntExtra("videoId", 0)

        windowManager?.defaultDisplay?.getSize(displaySize)

        // Only starts the request; every product view is filled later by the callback.
        getProduct(videoId!!)

        // The toolbar starts fully transparent and only the scroll listener raises its alpha.
        setupTopbarTransparentAndChangingWhenScroll()

        findViewById<ImageView>(R.id.left_back).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                this@SaleProduct.finish()
            }
        })

        findViewById<ImageView>(R.id.left_back_alone).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                this@SaleProduct.finish()
            }
        })

        findViewById<LinearLayout>(R.id.buy_it).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                if(session.isLoggedIn()){
                    // product is lateinit and is only set once getProduct succeeds, so a tap
                    // before then does nothing.
                    if(!this@SaleProduct::product.isInitialized) return
                    //go buy first step
                    val intent: Intent = Intent(this@SaleProduct, FillDeliver::class.java)
                    // The cast throws ClassCastException unless Product implements Parcelable.
                    intent.putExtra("product", product as Parcelable)
                    this@SaleProduct.startActivity(intent)
                }
                else{
                    //not login so pop up login dialog
                    session.login()
                }
            }
        })

    }

    /**
     * okhttp calls these methods on a background thread, hence every finish, toast and view change
     * is wrapped in runOnUiThread.
     */
    private fun getProduct(videoId: Int) {
        val netCall = NetCall.getInstance()
        netCall.getProduct(videoId.toString(), object : Callback {
            override fun onFailure(call: Call?, e: java.io.IOException?) {
                runOnUiThread {
                    finish()
                }
                // The finish posted above runs later on the UI thread, so this log line runs
                // before the activity closes.
                Log.e(TAG, "get video settings failure " + e)
            }

            override fun onResponse(call: Call?, response: Response?) {
                // A null response or body leaves res null.
                val res = response?.body()?.string()
                val reply: ReplyData?
                try{
                    // Dates in the reply must match "yyyy-MM-dd HH:mm" or parsing throws and the
                    // screen closes; if res is null, Gson returns null and neither status branch
                    // below runs, leaving the screen unfilled.
                    reply = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(res, ReplyData::class.java)
                }
                catch (e: Exception){
                    Log.e(TAG, res)
                    Log.e(TAG, "get video settings json " + e.toString())
                    runOnUiThread {
                        finish()
                    }
                    return
                }
                // The message is passed to getStringByName and shown with the "VS03: " prefix
                // before the activity closes.
                if (reply?.status == ReplyData.Status.fail) {
                    Log.e(TAG, "get video settings return fail " + reply.message!!)
                    runOnUiThread {
                        Toast.makeText(
                            this@SaleProduct,
                            "VS03: " + this@SaleProduct.getStringByName(
                                reply.message!!
                            ), Toast.LENGTH_LONG
                        ).show()
                        finish()
                    }
                    return
                } else if (reply?.status == ReplyData.Status.success) {
                    runOnUiThread {
                        product = reply.product!!
                        //update the ui
                        setupProduct()
                        setupProductPhotos()
                        setupReviews()
                        // Replaces the whole review list with reply.msgs and then redraws it.
                        reviewAdapter!!.reviews = reply.msgs!!
                        reviewAdapter!!.notifyDataSetChanged()

                    }
                }
            }
        })
    }

    /**
     * Builds a new adapter on each call, which happens once per successful reply.
     */
    fun setupReviews() {
        findViewById<RecyclerView>(R.id.review_list).layoutManager = LinearLayoutManager(this)
        reviewAdapter = ReviewAdapter()
        reviewAdapter!!.context = this
        findViewById<RecyclerView>(R.id.review_list).adapter = reviewAdapter
    }

    fun setupTopbarTransparentAndChangingWhenScroll() {
        val toolbar = findViewById<View>(R.id.toolbar)
        toolbar.setAlpha(0.0f)
        findViewById<NestedScrollView>(R.id.scroll_content).setOnScrollChangeListener(object: NestedScrollView.OnScrollChangeListener{
            override fun onScrollChange(
                v: NestedScrollView,
                x: Int,
                y: Int,
                oldx: Int,
                oldy: Int
            ) {
                Log.d(TAG, "x $x y $y oldx $oldx oldy $oldy")
                // Above 150 the alphas are left as the last event at or below 150 set them.
                if(y <= 150){
                    var scrollY: Int = y
                    // From 80 to 150 the value is pinned to 100, so the toolbar is fully opaque;
                    // for example y = 40 gives toolbar 0.4 and back arrow 0.6, while y = 90 gives
                    // 1.0 and 0.0.
                    if(scrollY>=80 && scrollY<=150)
                        scrollY = 100
                    findViewById<View>(R.id.toolbar).setAlpha(scrollY.toFloat()/100)
                    // The two alphas always add up to 1, so one control fades out as the other
                    // fades in.
                    findViewById<ImageView>(R.id.left_back_alone).setAlpha(((100-scrollY).toFloat()/100))
                    Log.d(TAG, "scrollY is $y alpha is ${findViewById<View>(R.id.toolbar).alpha} - ${findViewById<ImageView>(R.id.left_back_alone).alpha}")
                }
            }

        })
    }

    fun setupProduct(){
        // For example, product id 7 gives the CDN base, the products path, then
        // "/product7/photo1.jpg".
        var path:String = GV.cdn_url + GV.products_path + "/product" + product.id + "/" + "photo1.jpg"
        Picasso.get().load(path).into(findViewById<ImageView>(R.id.product_photo))

        var price: String = ""
        // Strictly above 10000 the price is shown in units of ten thousand as a float, so 25000
        // becomes "2.5 万"; exactly 10000 falls to the else branch and shows "10000元" or the
        // BigDecimal's own string form.
        if(product.priceOne!!.compareTo(BigDecimal(10000))>0)
            price = ((product.priceOne!!.toFloat())/10000).toString() + " 万"
        else
            price = product.priceOne!!.toString() + "元"

        var marketPrice: String = ""
        // Same rule as the selling price: above 10000 it is shown in units of ten thousand,
        // otherwise in full with 元.
        if(product.priceMarket!!.compareTo(BigDecimal(10000))>0)
            marketPrice = ((product.priceMarket!!.toFloat())/10000).toString() + " 万"
        else
            marketPrice = product.priceMarket!!.toString() + "元"

        findViewById<TextView>(R.id.price).text = "RMB " + price
        findViewById<TextView>(R.id.price_market).text = "目前市场最低价:"+marketPrice
        findViewById<TextView>(R.id.product_name).text = product.name
        findViewById<TextView>(R.id.product_intro).text = product.intro
        // A count of 3 shows "已售3个"; zero or less blanks the field.
        if(product.numOfSolds!!>0)
            findViewById<TextView>(R.id.sold).text = "已售" + product.numOfSolds + '个'
        else
            findViewById<TextView>(R.id.sold).text = ""

        // brand!! means a product without a brand throws here, before the remaining fields are
        // set.
        Log.d (TAG, product.brand!!)
        findViewById<TextView>(R.id.brand).text = product.brand
        findViewById<TextView>(R.id.size).text = product.size
        findViewById<TextView>(R.id.service).text = product.service
        findViewById<TextView>(R.id.deliver).text = product.deliver
        findViewById<TextView>(R.id.buy_slogan).text = product.buySlogan

    }

    /**
     * Clearing first keeps a second call, as from onActivityResult, from adding duplicate images;
     * a photo count of 0 gives the empty range 1..0 and no images.
     */
    fun setupProductPhotos(){
        findViewById<LinearLayout>(R.id.image_list).removeAllViews()
        for(i in 1..product.numOfPhotos!!) {
            val imageView = ImageView(this)
            // Together with full width and wrap-content height, this keeps each photo's aspect
            // ratio.
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            findViewById<LinearLayout>(R.id.image_list).addView(imageView, params)
            // Photos are numbered from 1, matching photo1.jpg used by setupProduct.
            val photofile = GV.cdn_url + GV.products_path + "/product" + product.id + "/" + "photo" + i + ".jpg"
            Picasso.get().load(photofile).into(imageView)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // EDIT_PRODUCT is the request code whose RESULT_OK carries an updated Product. Only the
        // product fields and photos are redrawn, not the reviews.
        if(requestCode == EDIT_PRODUCT) {

            if(resultCode == RESULT_OK){
                if(data != null){
                    // The result intent must carry a "product" extra, or the cast of the missing
                    // value to Product throws.
                    product = (data.getParcelableExtra("product") as Product)
                    setupProduct()
                    setupProductPhotos()
                }
            }
        }
    }

}
