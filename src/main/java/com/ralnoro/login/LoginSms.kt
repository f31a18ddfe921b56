/*
 * Logs a user in with a one-time phone code, choosing one of two paths from a country code that is
 * fixed when the activity is constructed. For "0" or "CN", the app's own server sends the code,
 * and the mobile number plus the typed code are posted back. For any other code, the number is
 * first reserved on the server, then Firebase Phone Auth sends and checks the code, and the
 * resulting Firebase ID token is posted in the code's place. Both paths end in loginWithSms, which
 * on success stores the session, resets and reloads the app's lists, opens any pending destination
 * activity and finishes. The send and enter buttons are disabled while a request runs, and
 * setButtonsWork re-enables them on failure branches. A one-second Timer counts the send button
 * down from 60, and the verification state survives rotation through the saved-instance Bundle.
 */
package com.ralnoro.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.weshow.study.R
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LoginSms : Activity(), View.OnClickListener {
    /**
     * Set only in onCodeSent, so reading it before Firebase has sent a code throws
     * UninitializedPropertyAccessException.
     */
    lateinit var resendToken: PhoneAuthProvider.ForceResendingToken
    /**
     * Becomes true once Firebase verification is started, and is carried across rotation under
     * KEY_VERIFY_IN_PROGRESS.
     */
    private var verificationInProgress = false
    /**
     * Initialized only when the country is neither "0" nor "CN", so only the Firebase path may
     * touch it.
     */
    private lateinit var auth: FirebaseAuth
    val ac = AppController.getInstance()
    val session = ac.session
    val model = ac.model
    /**
     * These location values are read once, when the activity is constructed, and each falls back
     * to a GV default when no location value is loaded; a later location change does not switch
     * the path of an existing screen.
     */
    var countryCode=model.loadLocation().value?.countryCode?: GV.default_country_code
    var country=model.loadLocation().value?.country?: GV.default_country
    var city=model.loadLocation().value?.city?: GV.default_city
    var address=model.loadLocation().value?.address?: GV.default_address
    /**
     * Holds the single running countdown; it is replaced after each successful send, cancelled
     * when it reaches zero, and cancelled in onDestroy.
     */
    var timer: Timer?=null
    var mobile = ""
    /**
     * Seconds still shown on the send button; setButtonsWork puts it back to 60.
     */
    var secondsLeft=60
    /**
     * Firebase verification ID from onCodeSent; it stays empty until a code has been sent.
     */
    var storedVerificationId=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_sms)
        // Restoring here puts the saved fields back before the listeners are attached; the
        // framework later calls onRestoreInstanceState again with the same Bundle, which writes
        // the same values.
        savedInstanceState?.let {
            onRestoreInstanceState(savedInstanceState)
        }
        findViewById<Button>(R.id.btn_send_sms).setOnClickListener(this)
        findViewById<Button>(R.id.btn_enter).setOnClickListener(this)
        findViewById<TextView>(R.id.login_with_pwd).setOnClickListener(this)
        // The hint uses the loaded country's dialing prefix, or "86" when none is loaded.
        findViewById<EditText>(R.id.edit_mobile).hint="+${model.loadCountry().value?.countryCodePhone?:"86"}XXXXXXXXXXX"
        if (countryCode != "0" && countryCode != "CN") {
            auth = FirebaseAuth.getInstance()  //  start firebase phone sms
        }

        findViewById<TextView>(R.id.user_policy).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(GV.user_policy_url)
                startActivity(intent)
            }
        })

    }
    override fun onDestroy() {
        timer?.cancel()      //the countdown ends with the screen
        super.onDestroy()
    }
    override fun onBackPressed() {
        super.onBackPressed()
        // Dropping the pending destination means a later login started from elsewhere will not
        // jump to the screen that was waiting behind this one.
        ac.gotoActivityClass = null
        finish()        //when back press, terminate activity and remove from stack.
    }
    override fun onClick(view: View) {
        // Both buttons use the same country test, so sending and entering always go through the
        // same provider.
        when (view.id) {
            R.id.btn_send_sms -> {
                if (countryCode == "0" || countryCode == "CN") {
                    sendSmsInChina()                 //send sms code in China.
                } else {
                    sendSmsOutOfChina()            //firebase, verify mobile sms code
                }
            }
            R.id.btn_enter -> {
                if (countryCode == "0" || countryCode == "CN") {
                    enterInChina()                 //login in China.
                } else {
                    enterOutOfChina()            //firebase
                }
            }
            R.id.login_with_pwd -> {
                startActivity(Intent(this, LoginPwd::class.java))    //mobile password login activity
                finish()           //terminate sms verify activity and thread. remove activity from stack.
            }
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // All five values are written on every save, which is what lets onRestoreInstanceState use
        // !! on the strings.
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, verificationInProgress)
        outState.putString(KEY_VERIFY_ID,storedVerificationId)
        outState.putString(KEY_VERIFY_MOBILE,mobile)
        outState.putInt("secondsLeft",secondsLeft)
        outState.putString("smscode",smscode)
    }
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        verificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS)
        // The !! holds because onSaveInstanceState always stores these keys with non-null strings.
        storedVerificationId= savedInstanceState.getString(KEY_VERIFY_ID)!!
        mobile= savedInstanceState.getString(KEY_VERIFY_MOBILE)!!
        secondsLeft=savedInstanceState.getInt("secondsLeft")
        smscode=savedInstanceState.getString("smscode")!!
        // FirebaseAuth is fetched again here under the same country test as onCreate, so the
        // recreated activity has auth on the Firebase path.
        if (countryCode != "0" && countryCode != "CN") {
            auth = FirebaseAuth.getInstance()  //start firebase after screen rotate.
        }
    }


    //out of china
    fun startPhoneNumberVerification(phoneNumber: String) {
        // Firebase sends the SMS and waits up to 60 seconds for auto-retrieval; results come back
        // through sendSmsCallbacks, which are bound to this activity's lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phoneNumber, 60, TimeUnit.SECONDS, this, sendSmsCallbacks)
        verificationInProgress = true
    }
    private fun verifyPhoneNumberWithCode(verificationId: String?, code: String) {
        try {
            // Pairs the verification ID from onCodeSent with the typed code; any exception while
            // doing so re-enables the buttons, so the disabled Enter button is not left stuck.
            val credential = PhoneAuthProvider.getCredential(verificationId!!, code)
            signInWithPhoneAuthCredential(credential)
        } catch (e: Exception) {
            setButtonsWork()
        }
    }
    private fun resendVerificationCode(
        phoneNumber: String,
        token: PhoneAuthProvider.ForceResendingToken?
    ) {
        // Passing the ForceResendingToken saved in onCodeSent asks Firebase to send a new SMS for
        // the same number.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phoneNumber, 60, TimeUnit.SECONDS, this,  // Activity (for callback binding)
            sendSmsCallbacks, token
        ) // ForceResendingToken from callbacks
    }
    fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        // Completion listeners are bound to this activity and run on the main thread.
        auth.signInWithCredential(credential)
            .addOnCompleteListener(
                this
            ) { task: Task<AuthResult> ->
                if (task.isSuccessful) {
                    val authResult = task.result
                    // A successful sign-in always has a user here; the ID token is then requested
                    // without forcing a refresh, so a cached unexpired token can be returned.
                    val user = authResult?.user
                    //login: the user's ID token proves the verified number to the server
                    user!!.getIdToken(false).addOnCompleteListener(this) { t: Task<GetTokenResult> ->
                        if (t.isSuccessful) {
                            val invitationCode =
                                findViewById<EditText>(R.id.edit_invitation_code).text.toString().trim()
                            // The Firebase ID token goes in the smscode position of loginWithSms,
                            // so on this path the server receives the token instead of a typed
                            // code; the invitation code is read from its field only at this
                            // moment.
                            loginWithSms(mobile, t.result!!.token!!, country, city, address, invitationCode)
                        } else {
                            // If no token can be obtained, the buttons are re-enabled and no
                            // server login is attempted.
                            setButtonsWork()
                        }
                    }
                } else {
                    Log.w(TAG, "signInWithCredential:failure", task.exception)
                    runOnUiThread{
                        // Only an invalid credential, such as a wrong or expired code, gets a
                        // toast, but every sign-in failure re-enables the buttons.
                        if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            Toast.makeText(
                                this,
                                resources.getString(R.string.login_failed),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        setButtonsWork()
                    }

                }
            }
    }
    private val sendSmsCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks =
        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // Fires when Firebase verifies the number without the user typing a code, for example
            // from an auto-retrieved SMS, and signs in straight away.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                Log.d(TAG, "onVerificationCompleted:$credential")
                signInWithPhoneAuthCredential(credential)
            }
            override fun onVerificationFailed(e: FirebaseException) {
                Log.d(TAG, "onVerificationFailed "+e.toString())
                e.printStackTrace()
                // Firebase rejects a badly formed phone number with this exception, so the mobile
                // check message is shown.
                if (e is FirebaseAuthInvalidCredentialsException) {
                    runOnUiThread {
                        Toast.makeText(
                            applicationContext,
                            resources.getString(R.string.login_mobile_check),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else if (e is FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Log.d(TAG, "FirebaseTooManyRequestsException")
                    runOnUiThread{
                        Toast.makeText(
                            applicationContext,
                            resources.getString(R.string.login_exception) + "-A",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // Show a message and update the UI
                    Log.d(TAG,"Firebase other exception")
                    Log.e(TAG, e.toString())
                    e.printStackTrace()
                    runOnUiThread{
                        // Any other failure shows Firebase's own message text.
                        Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG)
                            .show()
                    }
                }
                // Reached on every failure branch; setButtonsWork posts to the UI thread itself,
                // so it needs no wrapper here.
                setButtonsWork()
            }
            override fun onCodeSent(
                verificationId: String,
                token: PhoneAuthProvider.ForceResendingToken
            ) {
                // The ID is kept for enterOutOfChina and the token for resendVerificationCode.
                storedVerificationId = verificationId
                resendToken = token
                timer?.cancel()     //a countdown from an earlier send stops, so only this one runs
                timer= Timer()
                // The delay is 0 and the period 1000 ms, so the first tick runs at once and shows
                // 59; after 60 ticks the count reaches 0, setButtonsWork restores the label and
                // 60, and the timer cancels itself. Ticks run on the Timer thread, so each change
                // hops to the UI thread.
                timer?.schedule(object: TimerTask(){
                    override fun run() {
                        runOnUiThread({
                            secondsLeft-=1
                            findViewById<Button>(R.id.btn_send_sms).text=secondsLeft.toString()
                            if (secondsLeft==0){
                                setButtonsWork()
                                timer?.cancel()
                            }
                        })
                    }
                },0,1000)
            }  //Save verification ID and resending token so we can use them later
        }
    //out of china END


    fun loginWithSms(mobile:String,smscode:String,country:String,city:String,address:String,invitecode:String){
        // OkHttp invokes this Callback off the main thread, which is why every view change below
        // goes through runOnUiThread.
        NetCall.getInstance().loginWithSms(mobile,smscode,country,city,address,invitecode,object :Callback{
            override fun onFailure(call: Call?, e: IOException?) {
                setButtonsWork()
                Log.e(TAG, "loginWithSms fail"+e)
            }
            override fun onResponse(call: Call?, response: Response?) {
                var json:String?=null
                var reply:ReplyData?=null
                try {
                    // A missing response or body ends the handler right here.
                    json =response?.body()?.string()?:return
                    // The reply JSON is parsed with the yyyy-MM-dd HH:mm date pattern; a parse
                    // exception re-enables the buttons and logs the raw text.
                    reply = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(
                        json,
                        ReplyData::class.java
                    )
                }catch (e:Exception){
                    setButtonsWork()
                    Log.e(TAG, json.toString())
                    Log.e(TAG, "loginSms json "+e.toString())
                    return
                }
                if (reply?.status==ReplyData.Status.fail){
                    runOnUiThread{
                        // On failure the server's message is a string resource name, which
                        // getStringByName turns into localized text.
                        val errorString=this@LoginSms.getStringByName(reply?.message!!)
                        Toast.makeText(this@LoginSms,errorString, Toast.LENGTH_LONG).show()
                        setButtonsWork()
                    }
                    Log.e(TAG, "loginSms return fail " +reply?.message!!)
                    return
                }
                if (reply?.status==ReplyData.Status.success){
                    val user=reply?.user!!
                    val token=reply?.token!!
                    // The session is created before anything else, and session.role is read only
                    // further down, after createLoginSession has been given user.role.
                    session.createLoginSession(mobile,user.id.toString(),user.role,token)
                    ac.currentUser=user
                    ac.loadVideos("Browse")
                    //clean this list and position, for a new start
                    ac.messageStore.clear()
                    ac.messagePosition=0
                    ac.auditStore.clear()
                    ac.auditPosition=0
                    // Admins and auditors get the Audit list; everyone else gets the Message list;
                    // both also get Browse.
                    if(session.role=="admin" || session.role=="auditor"){
                        ac.loadVideos("Audit")
                    }else{
                        ac.loadVideos("Message")
                    }
                    runOnUiThread{
                        // When another screen is waiting for login, it opens with the user ID as
                        // the "userid" extra and is then cleared; this activity finishes either
                        // way.
                        ac.gotoActivityClass?.let {
                            val intent= Intent(this@LoginSms, it)
                            intent.putExtra("userid",user.id.toString())                //put userid into intent
                            startActivity(intent)
                            ac.gotoActivityClass=null
                        }
                        finish()
                    }
                }else{
                    setButtonsWork()      //no reply or an unknown status: the buttons work again
                }
            }
        })
    }
    fun setButtonsWork(){
        // Safe to call from any thread. It resets both labels, enables both buttons and sets
        // secondsLeft back to 60, and at zero this is how the countdown restores itself.
        runOnUiThread {
            findViewById<Button>(R.id.btn_enter).text=resources.getString(R.string.login_enter)
            findViewById<Button>(R.id.btn_enter).isEnabled=true
            findViewById<Button>(R.id.btn_send_sms).text=resources.getString(R.string.login_sms)
            findViewById<Button>(R.id.btn_send_sms).isEnabled=true
            secondsLeft=60
        }
    }



    var smscode = ""
    //china call send smscode
    fun sendSmsInChina() {
        // The button is disabled before validation so repeated taps cannot send twice; a failed
        // check re-enables it.
        findViewById<Button>(R.id.btn_send_sms).text=resources.getString(R.string.wait)
        findViewById<Button>(R.id.btn_send_sms).isEnabled=false
        mobile = findViewById<EditText>(R.id.edit_mobile).text.toString().trim()
        // A valid number is either 11 characters long, or 14 characters long and containing "+86":
        // a 12-character entry fails both and is rejected.
        if (mobile.length!=11 && (!mobile.contains("+86")||mobile.length!=14)) {
            Toast.makeText(this, resources.getString(R.string.login_mobile_check), Toast.LENGTH_LONG).show()
            setButtonsWork()
            return
        }
        // Focus moves to the code field while the server sends the SMS.
        findViewById<EditText>(R.id.edit_sms).requestFocus()
        NetCall.getInstance().sendSms(mobile,object :Callback{
            override fun onFailure(call: Call?, e: IOException?) {
                setButtonsWork()
                Log.e(TAG, "sendSms failure "+e)
            }
            override fun onResponse(call: Call?, response: Response?) {
                var json:String?=null
                var reply:ReplyData?=null
                try {
                    json = response?.body()?.string()?:return                  //if not work well.
                    reply = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(
                        json,
                        ReplyData::class.java
                    )
                }catch (e:Exception){
                    setButtonsWork()
                    Log.e(TAG, json.toString())
                    Log.e(TAG, "sendSms json "+e.toString())
                    return
                }
                if (reply?.status==ReplyData.Status.fail){
                    runOnUiThread{
                        val errorString=this@LoginSms.getStringByName(reply?.message!!)
                        Toast.makeText(this@LoginSms,errorString, Toast.LENGTH_LONG).show()
                        setButtonsWork()
                    }
                    Log.w(TAG, "sendSms return fail "+reply?.message!!)
                    return
                }
                // Only a success reply starts the countdown; the send button stays disabled until
                // it reaches 0.
                if (reply?.status==ReplyData.Status.success){
                    //start back count; a countdown from an earlier send stops, so only this one runs
                    timer?.cancel()
                    timer= Timer()
                    timer?.schedule(object: TimerTask(){
                        override fun run() {
                            runOnUiThread{
                                secondsLeft-=1
                                findViewById<Button>(R.id.btn_send_sms).text=secondsLeft.toString()
                                if (secondsLeft==0){
                                    setButtonsWork()
                                    timer?.cancel()
                                }
                            }
                        }
                    },0,1000)
                }else{
                    setButtonsWork()      //no reply or an unknown status: the buttons work again
                }
            }
        })
    }

    //send firecode
    fun sendSmsOutOfChina(){
        findViewById<Button>(R.id.btn_send_sms).text=resources.getString(R.string.wait)
        findViewById<Button>(R.id.btn_send_sms).isEnabled=false
        mobile=findViewById<EditText>(R.id.edit_mobile).text.toString().trim()
        // The number must contain "+" and be longer than 6 characters: "+123456" (7) passes,
        // "+12345" (6) is rejected.
        if (!mobile.contains("+")||mobile.length<=6){
            Toast.makeText(this, resources.getString(R.string.login_mobile_check), Toast.LENGTH_LONG).show()
            setButtonsWork()
            return
        }
        findViewById<EditText>(R.id.edit_sms).requestFocus()
        //start getting smscode
        NetCall.getInstance().reserveMobile(mobile,object :Callback{
            override fun onFailure(call: Call?, e: IOException?) {
                setButtonsWork()
                Log.e(TAG, "sendSms failure "+e)
            }
            override fun onResponse(call: Call?, response: Response?) {
                var json:String?=null
                var reply:ReplyData?=null
                try {
                    json = response?.body()?.string()?:return                  //if not work well.
                    reply = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(
                        json,
                        ReplyData::class.java
                    )
                }catch (e:Exception){
                    setButtonsWork()
                    Log.e(TAG, json.toString())
                    Log.e(TAG, "sendSms json "+e.toString())
                    return
                }
                if (reply?.status==ReplyData.Status.fail){
                    runOnUiThread{
                        val errorString=this@LoginSms.getStringByName(reply?.message!!)
                        Toast.makeText(this@LoginSms,errorString, Toast.LENGTH_LONG).show()
                        setButtonsWork()
                    }
                    Log.w(TAG, "sendSms return fail "+reply?.message!!)
                    return
                }
                if (reply?.status==ReplyData.Status.success){
                    Log.d(TAG, "mobile reserved")
                    startPhoneNumberVerification(mobile)
                }else{
                    setButtonsWork()      //no reply or an unknown status: the buttons work again
                }
            }
        })
    }

    //enter
    //login china and out of china (get phone sms, get login)
    fun enterInChina(){
        // This local mobile shadows the field, so the number is read fresh from the input rather
        // than taken from the last send.
        val mobile=findViewById<EditText>(R.id.edit_mobile).text.toString().trim()
        val smscode=findViewById<EditText>(R.id.edit_sms).text.toString().trim()
        val invitationCode=findViewById<EditText>(R.id.edit_invitation_code).text.toString().trim()
        // Same number rule as sendSmsInChina; the buttons are not disabled yet, so an early return
        // needs no reset.
        if (mobile.length!=11 && (!mobile.contains("+86")||mobile.length!=14)) {
            Toast.makeText(applicationContext,
                resources.getString(R.string.login_mobile_check), Toast.LENGTH_LONG).show()
            return
        }
        if (smscode.length==0){
            Toast.makeText(applicationContext, resources.getString(R.string.login_sms_check), Toast.LENGTH_LONG).show()
            return
        }
        // Enter is disabled only after both checks pass, then the typed code and location go to
        // the server unchanged.
        findViewById<Button>(R.id.btn_enter).text=resources.getString(R.string.wait)
        findViewById<Button>(R.id.btn_enter).isEnabled=false

        loginWithSms(mobile, smscode,country,city,address,invitationCode)
    }
    fun enterOutOfChina(){
        // Here Enter is disabled before validation, so each early return must call setButtonsWork.
        findViewById<Button>(R.id.btn_enter).text=resources.getString(R.string.wait)
        findViewById<Button>(R.id.btn_enter).isEnabled=false
        val mobile=findViewById<EditText>(R.id.edit_mobile).text.toString().trim()
        val smscode=findViewById<EditText>(R.id.edit_sms).text.toString().trim()
        if (!mobile.contains("+")||mobile.length<=6){
            Toast.makeText(applicationContext, resources.getString(R.string.login_mobile_check), Toast.LENGTH_LONG).show()
            setButtonsWork()
            return
        }
        if (smscode.length==0){
            Toast.makeText(applicationContext, resources.getString(R.string.login_sms_check), Toast.LENGTH_LONG).show()
            setButtonsWork()
            return
        }
        //a mobile containing "+++++" logs in directly, without Firebase verification
        if (mobile.contains("+++++")){
            val invitationCode=findViewById<EditText>(R.id.edit_invitation_code).text.toString().trim()
            loginWithSms(mobile, smscode,country,city,address,invitationCode)
        }else{
            // The typed code is checked by Firebase against the verification ID from the latest
            // onCodeSent.
            verifyPhoneNumberWithCode(storedVerificationId,smscode)
        }

    }

    /**
     * The KEY_ values are the Bundle keys used by save and restore; "secondsLeft" and "smscode"
     * are written as literals instead.
     */
    companion object {
        private const val TAG = "LoginSms"
        private const val KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress"
        private const val KEY_VERIFY_ID="key_verify_id"
        private const val KEY_VERIFY_MOBILE="key_verify_mobile"
        private const val STATE_INITIALIZED = 1
        private const val STATE_CODE_SENT = 2
        private const val STATE_VERIFY_FAILED = 3
        private const val STATE_VERIFY_SUCCESS = 4
        private const val STATE_SIGNIN_FAILED = 5
        private const val STATE_SIGNIN_SUCCESS = 6
    }

}
