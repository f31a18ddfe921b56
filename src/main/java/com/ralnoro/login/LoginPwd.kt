/*
 * Signs a user in with mobile number and password. The click handler checks both fields locally,
 * then sends them with the last known city to NetCall.loginWithPwd. The OkHttp callback runs off
 * the main thread, so every widget change is posted with runOnUiThread. A success reply writes the
 * session and current user, clears the message and audit stores, and loads video lists chosen by
 * role. It then opens the pending gotoActivityClass, if any, and finishes. Every failure path
 * re-enables the button. gotoActivityClass is cleared after use and on back, so a stale target is
 * not reused.
 */
package com.ralnoro.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.weshow.study.R

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

class LoginPwd : Activity() {

    val TAG = "JobShowLoginPwdActivity"

    /**
     * These initialisers run when the activity object is built, before onCreate, so AppController
     * must already be available by then.
     */
    val ac = AppController.getInstance()
    val session = ac.session
    val model = ac.model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.login_pwd)

        val editMobile = findViewById<EditText>(R.id.edit_mobile)
        // If no country is loaded, the null is concatenated as text, giving a hint of "+null"
        // followed by the X placeholders.
        editMobile.hint = "+"+model.loadCountry().value?.countryCodePhone+"XXXXXXXXXXX"

        // Disabling the button at once prevents a second request while one is pending. Every exit
        // below, local or remote, restores the login_enter label.
        findViewById<Button>(R.id.btn_enter).setOnClickListener {
            val btn = findViewById<Button>(R.id.btn_enter)
            btn.text = resources.getString(R.string.wait)
            findViewById<Button>(R.id.btn_enter).isEnabled = false

            val mobile = editMobile.text.toString().trim()
            val editPassword = findViewById<EditText>(R.id.edit_password)
            val password = editPassword.text.toString().trim()

            // Six characters is the only local rule for the number. "12345" is refused here, while
            // "123456" goes to the server.
            if(mobile.length<6){
                Toast.makeText(applicationContext,getString(R.string.login_mobile_check),Toast.LENGTH_LONG).show()
                val btn = findViewById<Button>(R.id.btn_enter)
                btn.text = resources.getString(R.string.login_enter)
                findViewById<Button>(R.id.btn_enter).isEnabled = true
                return@setOnClickListener
            }

            if(password.isBlank()){
                Toast.makeText(applicationContext,getString(R.string.login_pwd_check),Toast.LENGTH_LONG).show()
                val btn = findViewById<Button>(R.id.btn_enter)
                btn.text = resources.getString(R.string.login_enter)
                findViewById<Button>(R.id.btn_enter).isEnabled = true
                return@setOnClickListener
            }

            // When no location is loaded, the city is sent as an empty string rather than null.
            NetCall.getInstance().loginWithPwd(mobile,password,model.loadLocation().value?.city?:"", object : Callback {
                // Only the button is restored on a network error; the user sees no toast, and the
                // exception is only logged.
                override fun onFailure(call: Call?, e: IOException?) {
                    runOnUiThread{
                        val btn = findViewById<Button>(R.id.btn_enter)
                        btn.text = resources.getString(R.string.login_enter)
                        findViewById<Button>(R.id.btn_enter).isEnabled = true
                    }
                    Log.e(TAG, "loginpwd failure "+e)
                }

                override fun onResponse(call: Call?, response: Response?) {
                    var rd : ReplyData?=null
                    // The body is read once into s so it can still be logged if parsing fails; a
                    // connection lost while reading it ends in the catch as well.
                    var s: String? = null
                    try {
                        s = response?.body()?.string()
                        // Any Date fields in the reply are parsed in the "yyyy-MM-dd HH:mm"
                        // pattern.
                        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                        rd= gson.fromJson(s,ReplyData::class.java)
                    }catch (e:Exception){
                        runOnUiThread{
                            val btn = findViewById<Button>(R.id.btn_enter)
                            btn.text = resources.getString(R.string.login_enter)
                            findViewById<Button>(R.id.btn_enter).isEnabled = true
                        }
                        Log.e(TAG,s.toString())
                        Log.e(TAG, "loginpwd json "+e.toString())
                        return
                    }
                    rd.let {  it ->
                        if(it?.status== ReplyData.Status.fail){
                            runOnUiThread {
                                Toast.makeText(this@LoginPwd,this@LoginPwd.getStringByName(it?.message!!),Toast.LENGTH_LONG).show()
                                val btn = findViewById<Button>(R.id.btn_enter)
                                btn.text = resources.getString(R.string.login_enter)
                                findViewById<Button>(R.id.btn_enter).isEnabled = true
                            }
                            Log.e(TAG, "loginpwd return fail "+it?.message!!)
                            return
                        }
                        // The elvis binds tighter than ==, so this reads (status ?: fail) ==
                        // success. A missing reply or status counts as fail and falls to the else
                        // branch.
                        if(it?.status?: ReplyData.Status.fail== ReplyData.Status.success){
                            // A success reply is expected to carry both user and token; either one
                            // missing throws here.
                            val user = rd!!.user!!
                            val token = rd!!.token!!

                            // The role test further down reads session.role, which is only checked
                            // after this call has been given user.role.
                            session.createLoginSession(mobile,user.id.toString(), user.role,token)
                            ac.currentUser = user
                            ac.loadVideos("Browse")

                            // Message and audit state from any earlier account is emptied and
                            // reset to position 0 before the role-specific list is loaded.
                            ac.messageStore.clear()
                            ac.messagePosition=0

                            ac.auditStore.clear()
                            ac.auditPosition=0

                            // Admins and auditors get the Audit list; every other role gets the
                            // Message list. Browse is loaded for everyone above.
                            if(session.role =="admin" || session.role == "auditor") {
                                ac.loadVideos("Audit")
                            }else{
                                ac.loadVideos("Message")
                            }

                            runOnUiThread {
                                val cls = ac.gotoActivityClass
                                // With no pending target, the activity just finishes and returns
                                // to the previous screen. Otherwise the target opens with the user
                                // id as the "userid" extra.
                                cls?.let {
                                    val intent = Intent(this@LoginPwd, it)
                                    intent.run {
                                        putExtra("userid",user.id.toString())
                                    }
                                    startActivity(intent)
                                    // The target is cleared once used, so a later login does not
                                    // redirect there again.
                                    ac.gotoActivityClass = null
                                }
                                finish()
                            }
                        } else {
                            // No reply or an unknown status: the button comes back for another try.
                            runOnUiThread {
                                val btn = findViewById<Button>(R.id.btn_enter)
                                btn.text = resources.getString(R.string.login_enter)
                                findViewById<Button>(R.id.btn_enter).isEnabled = true
                            }
                        }
                    }
                }
            })
        }

        // Switching to SMS login finishes this screen, so back from LoginSms does not return here.
        findViewById<TextView>(R.id.textLoginWithSms).setOnClickListener {
            val intent = Intent(this, LoginSms::class.java).apply {
            }
            startActivity(intent)
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Leaving with back drops the pending target, so it is not followed after some later,
        // unrelated login.
        ac.gotoActivityClass = null
    }
}
