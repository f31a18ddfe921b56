/*
 * Lets the user pick one of a product's three price clauses, creates an order for it through
 * NetCall and then runs the Alipay payment with the order string the server sends back. onCreate
 * reads the product from the intent, and populateFields fills the labels and sets choosedPayment
 * and choosedClause; the clause taps change those two and newOrder reads them. The order call
 * returns on an OkHttp thread, so each UI step is posted with runOnUiThread. payV2 then runs
 * PayTask on its own thread and passes the result to mHandler, which opens ShowResult and finishes
 * this screen.
 */
package com.ralnoro.shop

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.ShowResult
import com.ralnoro.basis.getStringByName
import com.ralnoro.domain.Product
import com.ralnoro.weshow.study.R
import java.math.BigDecimal
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import com.google.gson.Gson
import java.io.IOException
import android.widget.Toast

class ChoosePayment : Activity() {

    private val TAG = "ChoosePayment"
    /**
     * Set in onCreate from the "product" extra. populateFields and newOrder dereference it with
     * !!, so it must be non-null by then.
     */
    var product: Product?  = null
    /**
     * The price and clause of the selected option. populateFields starts them at option one, and
     * each clause tap replaces both together.
     */
    var choosedPayment: BigDecimal? = null
    var choosedClause: String?  = null

    /**
     * The what value that payV2 puts on its result Message and that handleMessage matches on.
     */
    private val SDK_PAY_FLAG = 1

    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val payResult = PayResult(msg.obj as Map<String, String>)

                    payResult.getResult()
                    val resultStatus = payResult.resultStatus
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        val i = Intent(this@ChoosePayment, ShowResult::class.java)
                        i.putExtra("result", "good")
                        i.putExtra("message", "支付成功")
                        startActivity(i)
                        finish()
                    } else {
                        val i = Intent(this@ChoosePayment, ShowResult::class.java)
                        i.putExtra("result", "bad")
                        i.putExtra("message", "支付处理中")
                        startActivity(i)
                        finish()
                    }
                }
                else -> {}
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shop_choose_payment)
        product = intent.getParcelableExtra<Product>("product")
        findViewById<TextView>(R.id.textTitle).text = "支付方式"
        populateFields(product)
        findViewById<ImageView>(R.id.iv_left).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            // The back arrow returns the intent that started this screen, with RESULT_CANCELED.
            var returnIntent: Intent = intent
            setResult(Activity.RESULT_CANCELED, returnIntent)
            finish()
            }
        })
        findViewById<Button>(R.id.btn_save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                newOrder()
            }
        })
    }

    private fun populateFields(product: Product?) {
        Log.d(TAG, "checkoutthis " + product?.clauseOne)
        // Missing clause texts show as empty, but a null product still ends at the !! below.
        findViewById<TextView>(R.id.clauseOne).text = product?.clauseOne ?: ""
        findViewById<TextView>(R.id.clauseTwo).text = product?.clauseTwo ?: ""
        findViewById<TextView>(R.id.clauseThree).text = product?.clauseThree ?: ""
        findViewById<ImageView>(R.id.checkOne).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.checkTwo).visibility = View.GONE
        findViewById<ImageView>(R.id.checkThree).visibility = View.GONE
        // Option one is the default, matching the check mark made visible above.
        choosedPayment = product!!.priceOne
        choosedClause = product!!.clauseOne
        findViewById<TextView>(R.id.clauseOne).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<ImageView>(R.id.checkOne).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.checkTwo).visibility = View.GONE
                findViewById<ImageView>(R.id.checkThree).visibility = View.GONE
                choosedPayment = product!!.priceOne
                choosedClause = product!!.clauseOne
            }
        })
        findViewById<TextView>(R.id.clauseTwo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<ImageView>(R.id.checkOne).visibility = View.GONE
                findViewById<ImageView>(R.id.checkTwo).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.checkThree).visibility = View.GONE
                choosedPayment = product!!.priceTwo
                choosedClause = product!!.clauseTwo
            }
        })
        findViewById<TextView>(R.id.clauseThree).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<ImageView>(R.id.checkOne).visibility = View.GONE
                findViewById<ImageView>(R.id.checkTwo).visibility = View.GONE
                findViewById<ImageView>(R.id.checkThree).visibility = View.VISIBLE
                choosedPayment = product!!.priceThree
                choosedClause = product!!.clauseThree
            }
        })
    }

    fun newOrder(){
        // The order name is the product name with the chosen clause appended, so "Course" and
        // "Year" give "CourseYear". The price is sent in the BigDecimal's string form, so 9.90 is
        // sent as "9.90".
        NetCall.getInstance().newOrder(product!!.name + choosedClause,
                                       choosedPayment.toString(),
                                       "product",
                                       product!!.id.toString(),
                                       "alipay",
                                       "",
                                       object : Callback {

            // A network failure is shown, and the user stays on this screen.
            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread {
                    Toast.makeText(this@ChoosePayment, R.string.try_again, Toast.LENGTH_LONG).show()
                }
                Log.e(TAG, "newOrder failure " + e)
            }

            override fun onResponse(call: Call?, response: Response?) {
                // The body is read once here. A null response or body leaves responseData null.
                var responseData = response?.body()?.string()
                var returndata : ReplyData? = null
                try {
                    // Gson returns null for a null or empty body instead of throwing. That case
                    // reaches the status checks with returndata null, and neither branch runs.
                    returndata = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(responseData, ReplyData::class.java)
                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(this@ChoosePayment, R.string.try_again, Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, responseData)
                    Log.e(TAG, "newOrder json " + e.toString())
                    return
                }
                // A fail status passes the server message to getStringByName for the toast text,
                // and the user stays on this screen to retry.
                if (returndata?.status == ReplyData.Status.fail ) {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            var warningMessage = this@ChoosePayment.getStringByName(returndata!!.message!!)
                            Toast.makeText(this@ChoosePayment, warningMessage, Toast.LENGTH_LONG).show()
                        }
                    })
                    Log.e(TAG, "loginpwd return fail " + returndata!!.message!!)
                }else if(returndata?.status == ReplyData.Status.success) {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            payV2(returndata!!.alipay!!)
                        }

                    })
                }
            }

        })

    }

    fun payV2(orderInfo : String) {
        val payRunnable = Runnable {
            val alipay = PayTask(this@ChoosePayment)
            // The call returns the outcome map directly, so it waits for the whole payment flow.
            // Running it on this thread keeps that wait off the main thread.
            val result: Map<String, String> = alipay.payV2(orderInfo, true)
            Log.i("msp", result.toString())
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            // The map travels as msg.obj and is cast back to Map<String, String> in handleMessage.
            msg.obj = result
            mHandler.sendMessage(msg)
        }

        // PayTask runs on a background thread; the result goes back through mHandler
        val payThread = Thread(payRunnable)
        payThread.start()
    }
}
