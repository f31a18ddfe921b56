/*
 * Shows a delivery contact form (name, mobile, address), prefilled from the app's current user,
 * and sends the entered values through NetCall when the user saves. Before the request is sent,
 * the values are written back onto the current user object. The product taken from the launching
 * intent is kept and forwarded to ChoosePayment only when the server reply parses with a success
 * status. Request or parsing failures show a retry toast. A fail status shows a toast built from
 * the reply message via getStringByName. The back icon finishes with RESULT_CANCELED.
 */
package com.ralnoro.shop

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.domain.Product
import com.ralnoro.weshow.study.R
import okhttp3.Callback
import java.io.IOException

class FillDeliver : Activity() {
    private val TAG = "FillDeliver"
    var product: Product? = null
    var ac = AppController.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shop_fill_deliver)
        // This is null if the launching intent has no "product" extra, and it is read again only
        // when forwarding to ChoosePayment.
        product = intent.getParcelableExtra("product")
        val tv = findViewById<TextView>(R.id.textTitle)
        tv.text = "联系方式"
        populateFields()

        var leftClick = findViewById<ImageView>(R.id.iv_left)
        leftClick.setOnClickListener {
            // Returns the intent that started this activity together with RESULT_CANCELED, so the
            // caller sees a cancel.
            this@FillDeliver.setResult(Activity.RESULT_CANCELED, getIntent())
            finish()
        }

        var saveButton = findViewById<Button>(R.id.btn_save_deliver_adress)
        saveButton.setOnClickListener {
            saveDeliverAddress()
        }
    }

    private fun populateFields() {
        val truenameEditText = findViewById<EditText>(R.id.truename)
        // When there is no current user or no stored value, the field is filled with an empty
        // string instead of null.
        var truename = ac.currentUser?.deliverTruename
        truenameEditText.setText(truename ?: "")

        val mobileEditText = findViewById<EditText>(R.id.mobile)
        var mobile = ac.currentUser?.deliverMobile
        mobileEditText.setText(mobile ?: "")

        val addressEditText = findViewById<EditText>(R.id.address)
        var address = ac.currentUser?.deliverAddress
        addressEditText.setText(address ?: "")
    }

    private fun saveDeliverAddress() {
        val truenameEditText = findViewById<EditText>(R.id.truename)
        val truename = truenameEditText.text.toString()

        val mobileEditText = findViewById<EditText>(R.id.mobile)
        val mobile = mobileEditText.text.toString()

        val addressEditText = findViewById<EditText>(R.id.address)
        val address = addressEditText.text.toString()

        // The user object is updated before the network call, so these local values stay changed
        // even if the save later fails.
        ac.currentUser?.deliverTruename = truename
        ac.currentUser?.deliverMobile = mobile
        ac.currentUser?.deliverAddress = address

        val nc = NetCall.getInstance()
        // OkHttp calls these callbacks off the main thread, which is why every toast here is
        // posted through runOnUiThread.
        nc.saveDeliverAddress(truename, mobile, address, object: Callback{
            override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                runOnUiThread() {
                    Toast.makeText(this@FillDeliver, R.string.try_again, Toast.LENGTH_LONG).show()
                }
                Log.e(TAG, "loginpwd failure $e")
            }

            override fun onResponse(call: okhttp3.Call?, response: okhttp3.Response?) {
                var jsonStr = response?.body()?.string()
                var reply : ReplyData? = null
                try {
                    // Malformed JSON ends the callback here after a toast, with the raw body and
                    // the exception both logged.
                    val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                    reply = gson.fromJson(jsonStr, ReplyData::class.java)
                }
                catch (e: Exception) {
                    runOnUiThread() {
                        Toast.makeText(this@FillDeliver, R.string.try_again, Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, jsonStr)
                    Log.e(TAG, "saveDeliverAddress json $e")
                    return
                }
                // A null reply, or a status that is neither fail nor success, matches neither
                // branch, so the user sees no feedback.
                if (reply?.status == ReplyData.Status.fail) {
                    runOnUiThread() {
                        Toast.makeText(this@FillDeliver, this@FillDeliver.getStringByName(reply!!.message!!), Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "loginpwd return fail " + reply!!.message!!)
                    return
                }
                else if (reply?.status == ReplyData.Status.success) {
                    // Navigate to ChoosePayment
                    val intent = Intent(this@FillDeliver, ChoosePayment::class.java)
                    intent.putExtra("product", product as Parcelable?)
                    startActivity(intent)
                    // Finishing removes this form from the back stack, so leaving ChoosePayment
                    // does not return to it.
                    finish()
                }
            }
        })
    }
}
