/*
 * Lets the user edit the three model and price pairs of a video's product and sends them to the
 * server. The video comes in the "video" intent extra and fills the form. Pressing the save button
 * disables it and calls NetCall.newOrUpdateProduct with the shared newOrUpdateProductCallback.
 * That callback reports back on the UI thread and sets action, which turns the next press of the
 * same button into a finish: RESULT_OK with the updated video after success, RESULT_CANCELED after
 * a server fail. Network failures and unparsable replies re-enable the button for another try.
 */
package com.ralnoro.shop

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ButtonAction
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.domain.Product
import com.ralnoro.domain.Video
import com.ralnoro.weshow.study.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SaleSettings: Activity() {
	val TAG = "SaleSettings"
	var video: Video? = null
	var newOrUpdateProductCallback: Callback? = null
	/**
	 * Starts as blank, so the first press of the save button sends the form; only the save
	 * callback sets it to successQuit or failQuit.
	 */
	var action: ButtonAction = ButtonAction.blank
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.shop_settings)
		this.video = intent.getParcelableExtra("video")
		// The "video" extra is required: without it the !! throws and onCreate stops.
		populateFields(video!!.product)
		//  back button
		findViewById<ImageView>(R.id.iv_left).setOnClickListener(object: View.OnClickListener {
			override fun onClick(view: View?) {
				// Returns the intent unchanged, so the caller gets no updated video.
				setResult(Activity.RESULT_CANCELED, intent)
				finish()
			}
		})
		setSaveButtonOnClick()
		//  new or update product callback
		newOrUpdateProductCallback = object: Callback {
			override fun onFailure(call: Call?, e: IOException?) {
				runOnUiThread(object: Runnable {
					override fun run() {
						val btn = findViewById<Button>(R.id.btnSaveProductSettings)
						btn.text = resources.getString(R.string.btn_try_again)
						btn.isEnabled = true
					}
				})
				Log.e(TAG, "new or update product failure " + e)
			}

			override fun onResponse(call: Call?, response: Response?) {
				val body = response?.body()?.string()
				var reply: ReplyData? = null
				try {
					// Dates in the reply are parsed with the pattern yyyy-MM-dd HH:mm; a body Gson
					// cannot read lands in the catch below.
					reply = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson<ReplyData>(body, ReplyData::class.java)
				} catch (e: Exception) {
					//  reply could not be parsed
					runOnUiThread(object : Runnable {
						override fun run() {
							findViewById<Button>(R.id.btnSaveProductSettings).let {
								it.text = resources.getString(R.string.btn_try_again)
								it.isEnabled = true
							}
						}
					})
					Log.e(TAG, body)
					Log.e(TAG, "new or update product json " + e.toString())
					return
				}
				if (reply?.status == ReplyData.Status.fail) {
					runOnUiThread(object: Runnable {
						override fun run() {
							// The reply's message is passed to getStringByName and shown after the
							// VS04 prefix; getProduct uses VS03 for its fail toast.
							val content = this@SaleSettings.getStringByName(reply!!.message!!)
							Toast.makeText(this@SaleSettings, "VS04: $content", Toast.LENGTH_LONG).show()
							findViewById<Button>(R.id.btnSaveProductSettings).let {
								it.text = resources.getString(R.string.btn_fail_quit)
								it.isEnabled = true
							}
							// From now on the button only leaves the screen with RESULT_CANCELED.
							action = ButtonAction.failQuit
						}
					})
					Log.e(TAG, "new or update product return fail ${reply!!.message!!}")
				} else if (reply?.status == ReplyData.Status.success) {
					// Stores the server's product in the video before the button changes, so the
					// RESULT_OK extra carries the saved product.
					video!!.product = reply!!.product
					runOnUiThread(object: Runnable {
						override fun run() {
							findViewById<Button>(R.id.btnSaveProductSettings).let {
								it.text = resources.getString(R.string.btn_succeed_quit)
								it.isEnabled = true
							}
						}
					})
					action = ButtonAction.successQuit
				}
			}
		}
	}

	/**
	 * Loads the product for a video id and fills the form with it. A network failure, an
	 * unparsable reply or a fail status closes the screen, and a fail status also shows a VS03
	 * toast.
	 */
	private fun getProduct(videoId: Int) {
		//  load the product of the video from the server
		val getProductCallback: Callback = object: Callback {
			override fun onFailure(call: Call?, e: IOException?) {
				runOnUiThread(object: Runnable {
					override fun run() {
						finish()
					}
				})
				Log.e(TAG, "get video settings failure " + e)
			}

			override fun onResponse(call: Call?, response: Response?) {
				val body = response?.body()?.string()
				var reply: ReplyData? = null
				try {
					reply = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson<ReplyData>(body, ReplyData::class.java)
				} catch (e: Exception) {
					Log.e(TAG, body)
					Log.e(TAG, "get video settings json " + e.toString())
					runOnUiThread(object : Runnable {
						override fun run() {
							finish()
						}
					})
					return
				}
				if (reply?.status == ReplyData.Status.fail) {
					Log.e(TAG, "get video settings return fail ${reply!!.message!!}")
					runOnUiThread(object: Runnable {
						override fun run() {
							val content = this@SaleSettings.getStringByName(reply!!.message!!)
							Toast.makeText(this@SaleSettings, "VS03: $content", Toast.LENGTH_LONG).show()
							finish()
						}
					})
				} else if (reply?.status == ReplyData.Status.success) {
					runOnUiThread(object : Runnable {
						override fun run() {
							// Done inside runOnUiThread because views may only be touched on the
							// UI thread.
							populateFields(reply!!.product)
						}
					})
				}
			}
		}
		NetCall.getInstance().getProduct(videoId.toString(), getProductCallback)
	}

	/**
	 * A null product or null field sets an empty box, since each value passes through ?. before
	 * setText; a priceOne of 12.5 shows as "12.5".
	 */
	internal fun populateFields(product: Product?) {
		findViewById<EditText>(R.id.model1).setText(product?.clauseOne)
		findViewById<EditText>(R.id.price1).setText(product?.priceOne?.toString())
		findViewById<EditText>(R.id.model2).setText(product?.clauseTwo)
		findViewById<EditText>(R.id.price2).setText(product?.priceTwo?.toString())
		findViewById<EditText>(R.id.model3).setText(product?.clauseThree)
		findViewById<EditText>(R.id.price3).setText(product?.priceThree?.toString())
	}

	private fun setSaveButtonOnClick(){
		findViewById<Button>(R.id.btnSaveProductSettings).setOnClickListener(object: View.OnClickListener {
			override fun onClick(view: View?) {
				if (action == ButtonAction.successQuit) {
					// The video goes back to the caller under the same "video" key it came in; the
					// cast picks the Parcelable overload of putExtra.
					intent.putExtra("video", video!! as Parcelable)
					setResult(Activity.RESULT_OK, intent)
					finish()
					return
				}
				if (action == ButtonAction.failQuit) {
					setResult(Activity.RESULT_CANCELED, intent)
					finish()
					return
				}
				// Disabling the button blocks a second request while one is running; the callback
				// re-enables it.
				findViewById<Button>(R.id.btnSaveProductSettings).let {
					it.text = resources.getString(R.string.wait)
					it.isEnabled = false
				}
				// Removes every space, not only those at the ends: " Model A " becomes "ModelA"
				// and "1 200" becomes "1200".
				val model1= findViewById<EditText>(R.id.model1).text.toString().trim().replace(" ", "")
				val price1 = findViewById<EditText>(R.id.price1).text.toString().trim().replace(" ", "")
				val model2=findViewById<EditText>(R.id.model2).text.toString().trim().replace(" ", "")
				val price2 = findViewById<EditText>(R.id.price2).text.toString().trim().replace(" ", "")
				val model3=findViewById<EditText>(R.id.model3).text.toString().trim().replace(" ", "")
				val price3 = findViewById<EditText>(R.id.price3).text.toString().trim().replace(" ", "")
				// The models and prices are the product's three clauses; its other fields go as they are.
				val p = video!!.product
				// A video without a product sends product id "0" and empty strings for the
				// product's other fields.
				NetCall.getInstance().newOrUpdateProduct(video!!.id.toString(), p?.id?.toString() ?: "0", p?.name ?: "", p?.intro ?: "",
					p?.priceMarket?.toString() ?: "", price1, price2, price3, model1, model2, model3, p?.brand ?: "", p?.size ?: "",
					p?.service ?: "", p?.deliver ?: "", p?.buySlogan ?: "", newOrUpdateProductCallback!!)
			}
		})
	}
}
