/*
 * An Android screen that sends money from the user whose id came in the launching intent to
 * someone named by a phone number and a code. A tap on confirm checks the three fields, disables
 * the button and passes the values with an okhttp Callback to NetCall. The callback parses the
 * reply body with Gson into ReplyData and branches on its status. Every view change made from the
 * callback goes through runOnUiThread. Each outcome either gives the button back for another try
 * or opens ShowResult and closes this screen.
 */
package com.ralnoro.pay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.ShowResult
import com.ralnoro.domain.Product
import com.ralnoro.weshow.study.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class TransferMoney : Activity() {
    val TAG = "TransferMoney"
    var ac = AppController.getInstance()

    var userid: Int? = null
    var product: Product? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.transfer)
        // getIntExtra yields 0 when the "userid" extra is absent, so userid is set before any
        // transfer, and transferMoney sends it as text, for example 42 becomes "42".
        userid = getIntent().getIntExtra("userid", 0)
        (findViewById(R.id.textTitle) as TextView).setText("Online Transfer")
        (findViewById(R.id.iv_left) as ImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = getIntent()
                // Returns the launching intent unchanged with RESULT_CANCELED, so the caller sees
                // that the screen was left by the back arrow.
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }
        })

        (findViewById(R.id.btn_confirm_transfer) as Button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                transferMoney()
            }
        })
    }

    /**
     * Checks the fields in order: phone, code, then amount. The first failing check shows its
     * toast and returns before the button is touched or any request is made.
     */
    private fun transferMoney() {
        val phone = (findViewById(R.id.phone_number) as EditText).getText().toString()
        val invite = (findViewById(R.id.invite_code) as EditText).getText().toString()
        // After trimming, " 150 " parses to 150. "1.5", "abc" and values beyond Int range become
        // null and are rejected below.
        val amount = (findViewById(R.id.amount_to_send) as EditText).getText().toString().trim().toIntOrNull()

        if (phone.isEmpty()) {
            Toast.makeText(this, "check phone number", Toast.LENGTH_LONG).show()
            return
        }
        if (invite.isEmpty()) {
            Toast.makeText(this, "check his code", Toast.LENGTH_LONG).show()
            return
        }
        // Zero and negative values are refused too, for example "-5" parses to -5 and stops here.
        if (amount == null || amount <= 0) {
            Toast.makeText(this, "check amount", Toast.LENGTH_LONG).show()
            return
        }

        (findViewById(R.id.btn_confirm_transfer) as Button).setText("transfering ...")
        (findViewById(R.id.btn_confirm_transfer) as Button).setEnabled(false)
        Log.d(TAG,"$phone $invite $amount}")
        val nc = NetCall.getInstance()
        // The button was disabled just above, so further taps do nothing until one of the callback
        // paths enables it again. The amount goes out as the parsed Int's text, so "007" is sent
        // as "7".
        nc.transferMoney(userid.toString(), phone, invite, amount.toString(), object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread {
                    (findViewById(R.id.btn_confirm_transfer) as Button).setText("confirm")
                    (findViewById(R.id.btn_confirm_transfer) as Button).setEnabled(true)
                    // The LPA01 prefix marks a failed request, while LPA02 below marks a reply
                    // that could not be parsed or had no usable status.
                    Toast.makeText(this@TransferMoney, "LPA01: " + getResources()?.getString(R.string.try_again), Toast.LENGTH_LONG).show()
                }
                Log.e(TAG, "transferMoney failure " + e)
            }

            override fun onResponse(call: Call?, response: Response?) {
                var json: String? = null
                var rd: ReplyData? = null
                // A body that isn't valid ReplyData JSON, or one lost while it is read, ends here
                // with the button restored.
                try {
                    json = response?.body()?.string()
                    // The date pattern only affects date fields that ReplyData may declare.
                    val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                    // Gson returns null for null or empty input rather than throwing, so an empty
                    // body leaves rd null and reaches the final else branch.
                    rd = gson.fromJson(json, ReplyData::class.java)
                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(this@TransferMoney, "LPA02: " + getResources()?.getString(R.string.try_again), Toast.LENGTH_LONG).show()
                        (findViewById(R.id.btn_confirm_transfer) as Button).setText("confirm")
                        (findViewById(R.id.btn_confirm_transfer) as Button).setEnabled(true)
                    }
                    Log.e(TAG, json.toString())
                    Log.e(TAG, "TransferMoney json " + e.toString())
                    return
                }

                if (rd?.status == ReplyData.Status.fail) {
                    runOnUiThread {
                        // Code "-1" is treated as final: the server message is shown on ShowResult
                        // as "bad" and this screen closes. Any other fail code only shows a toast,
                        // so the user can edit the fields and retry.
                        if (rd?.code.equals("-1")) {

                            var i = Intent(this@TransferMoney, ShowResult::class.java)
                            i.putExtra("result", "bad")
                            i.putExtra("message", rd?.message)
                            startActivity(i)
                            (findViewById(R.id.btn_confirm_transfer) as Button).setText("confirm")
                            (findViewById(R.id.btn_confirm_transfer) as Button).setEnabled(true)
                            finish()

                        } else {
                            Toast.makeText(this@TransferMoney, rd?.message, Toast.LENGTH_LONG).show()
                            (findViewById(R.id.btn_confirm_transfer) as Button).setText("confirm")
                            (findViewById(R.id.btn_confirm_transfer) as Button).setEnabled(true)
                        }
                    }
                    Log.e(TAG, "TransferMoney return fail " + rd!!.message!!)
                } else if (rd?.status == ReplyData.Status.success) {
                    // Success shows a fixed message instead of the server's, then finishes so the
                    // transfer form cannot be resubmitted from this instance.
                    runOnUiThread {
                        var i = Intent(this@TransferMoney, ShowResult::class.java)
                        i.putExtra("result", "good")
                        i.putExtra("message", "Transfer Succeed")
                        startActivity(i)
                        (findViewById(R.id.btn_confirm_transfer) as Button).setText("confirm")
                        (findViewById(R.id.btn_confirm_transfer) as Button).setEnabled(true)
                        finish()
                    }

                } else {
                    // No reply or an unknown status: the button comes back for another try.
                    runOnUiThread {
                        // Reuses the LPA02 code of the parse-failure path, so both cases look the
                        // same to the user.
                        Toast.makeText(this@TransferMoney, "LPA02: " + getResources()?.getString(R.string.try_again), Toast.LENGTH_LONG).show()
                        (findViewById(R.id.btn_confirm_transfer) as Button).setText("confirm")
                        (findViewById(R.id.btn_confirm_transfer) as Button).setEnabled(true)
                    }
                }
            }
        })

    }
}
