/*
 * Lets the user enter a new password twice, checks it locally, sends it to the server and closes
 * the screen when the reply reports success. The save button is disabled and relabelled when
 * pressed. Every other outcome, whether a validation error, network failure, unreadable reply,
 * fail status or unknown status, restores its label and enables it again. Reply handling runs in
 * an OkHttp callback, so each view change there is posted with runOnUiThread, and the reply is
 * parsed by Gson into ReplyData.
 */
package com.ralnoro.basis

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.weshow.study.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SetPwdActivity : Activity() {

    lateinit var thisActivity: SetPwdActivity
    internal val TAG = "JobShowSetPwdActivity"
    lateinit var session:SessionManager;

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.e(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_pwd)

        thisActivity =this;
        session =AppController.getInstance().session;
        val textTitle = findViewById<TextView>(R.id.textTitle)



        textTitle.text = resources.getString(R.string.sp_title)

        findViewById<ImageView>(R.id.iv_left).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish();
            }

        })
        findViewById<Button>(R.id.btnSetPwd).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val btnSetPwd = findViewById<Button>(R.id.btnSetPwd)
                btnSetPwd.text = resources.getString(R.string.wait)
                // Disabling first stops a second tap from sending another request while one is
                // pending, and every non-success branch below re-enables it.
                btnSetPwd.isEnabled = false


                val editPwd = findViewById<EditText>(R.id.editPwd)
                // Both entries are trimmed, so outer spaces neither count toward the length check
                // nor make the two entries differ.
                val pwd = editPwd.text.toString().trim()

                val editPwd2 = findViewById<EditText>(R.id.editPwd2)
                val pwd2 = editPwd2.text.toString().trim()

                // Length is checked before equality, so a 5-character entry gets the length error
                // even if the two entries also differ, while a 6-character one passes on.
                if (pwd.length < 6) {
                    Toast.makeText(
                            applicationContext
                            , resources.getString(R.string.sp_length_error)
                            , Toast.LENGTH_LONG
                    ).show();
                    findViewById<Button>(R.id.btnSetPwd).text = resources.getString(R.string.btn_save)
                    findViewById<Button>(R.id.btnSetPwd).isEnabled = true
                    // Leaving here skips the network call, and since onClick already runs on the
                    // main thread, no runOnUiThread is needed.
                    return
                }

                if (pwd != pwd2) {
                    Toast.makeText(
                            applicationContext
                            , resources.getString(R.string.sp_not_same)
                            , Toast.LENGTH_LONG
                    ).show();
                    findViewById<Button>(R.id.btnSetPwd).text = resources.getString(R.string.btn_save)
                    findViewById<Button>(R.id.btnSetPwd).isEnabled = true
                    return
                }

                // The reply comes back through an OkHttp Callback, and its handlers post every
                // view change with runOnUiThread rather than touching views directly.
                NetCall.getInstance().setPwd(
                        pwd
                        ,object : Callback{
                    // A transport failure brings no server message, so the button is restored and
                    // the exception is logged, with nothing shown to the user.
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread(object : Runnable {
                            override
                            fun run() {
                                findViewById<Button>(R.id.btnSetPwd).text = resources.getString(R.string.btn_save)
                                findViewById<Button>(R.id.btnSetPwd).isEnabled = true
                            }
                        })
                        Log.e(TAG, "set pwd failure" + e);
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        val rd: ReplyData?
                        var json: String? = null
                        // Malformed JSON, or a connection lost while the body is read, is caught
                        // here. The raw body is logged and the button is re-enabled.
                        try {
                            // A null response or body leaves json null, and Gson returns null for
                            // null input, which drops through to the final reset below.
                            json = response?.body()?.string()
                            // Dates in the reply must follow this pattern, otherwise Gson throws
                            // and the catch restores the button.
                            rd = Gson().newBuilder()
                                    .setDateFormat("yyyy-MM-dd HH:mm")
                                    .create()
                                    .fromJson(json, ReplyData::class.java)
                        }catch (e: Exception){
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    findViewById<Button>(R.id.btnSetPwd).text = resources.getString(R.string.btn_save)
                                    findViewById<Button>(R.id.btnSetPwd).isEnabled = true
                                }
                            })
                            Log.e(TAG,json.toString())
                            Log.e(TAG,"set pwd json "+e.toString());
                            return
                        }
                        // If rd is null, both status checks are false, so a missing reply falls
                        // through to the last reset instead of throwing.
                        if(rd?.status == ReplyData.Status.fail){
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    Toast.makeText(
                                            this@SetPwdActivity
                                            , getStringByName(rd!!.message!!)
                                            ,Toast.LENGTH_LONG
                                    ).show();
                                    findViewById<Button>(R.id.btnSetPwd).text = resources.getString(R.string.btn_save)
                                    findViewById<Button>(R.id.btnSetPwd).isEnabled = true
                                }
                            })
                            return
                        }
                        if (rd?.status == ReplyData.Status.success){
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    // Success closes the screen without a toast, and the button is
                                    // left disabled because the activity is finishing.
                                    finish();
                                }
                            })
                            return
                        }
                        // No reply or an unknown status: the button comes back for another try.
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                findViewById<Button>(R.id.btnSetPwd).text = resources.getString(R.string.btn_save)
                                findViewById<Button>(R.id.btnSetPwd).isEnabled = true
                            }
                        })
                    }
                }
                )
            }
        })
    }

}
