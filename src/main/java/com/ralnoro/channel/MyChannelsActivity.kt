/*
 * Shows the user's channel settings and saves changes to them. On create it asks the server,
 * through the NetCall singleton, for the system values and the user. From that reply it builds one
 * checkbox per system value, ticking those in the user's channels, and fills the category field.
 * The save button sends the ticked values and the cleaned category back, then closes the screen on
 * success. OkHttp runs both callbacks off the main thread, so every view change is posted with
 * runOnUiThread.
 */
package com.ralnoro.channel

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.ButtonAction
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.SessionManager
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.domain.User
import com.ralnoro.weshow.study.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MyChannelsActivity : Activity() {
    val TAG = "MyChannelsActivity"
    var ac = AppController.getInstance()
    lateinit var item_layout: LinearLayout
    lateinit var myChannelLayout: LinearLayout
    var session: SessionManager = ac.session
    /**
     * Filled only by addCheckBox and read by the save click. While it is empty, saving does
     * nothing.
     */
    var allCheckBoxes = arrayListOf<CheckBox>()
    /**
     * Set from the sysvalues reply before any checkbox is built, because addCheckBox reads its
     * channel field.
     */
    lateinit var user: User

    /**
     * Starts as blank. The save click tests it for successQuit or failQuit.
     */
    var action: ButtonAction = ButtonAction.blank

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_channel)

        item_layout = findViewById<LinearLayout>(R.id.checkboxlist)
        myChannelLayout = findViewById<LinearLayout>(R.id.myChannel)

        findViewById<ImageView>(R.id.iv_left).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })

        // The device locale's language code goes with the request.
        NetCall.getInstance().getSysValues(resources.configuration.locale.language, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "my channel failure $e")

            }

            override fun onResponse(call: Call?, response: Response?) {
                // The body is read once here and kept for both parsing and logging.
                var responseStr = response?.body()?.string()


                var rd: ReplyData? = null
                try {
                    // If parsing throws, the raw reply is logged and no boxes are built, so the
                    // save button stays inert.
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(responseStr, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, responseStr)
                    Log.e(TAG, "my channel json $e")
                    return
                }
                if (rd?.status == ReplyData.Status.fail) {
                    this@MyChannelsActivity.runOnUiThread(object : Runnable {
                        override fun run() {
                            // A bad_token reply logs the session out and closes the screen. Any
                            // other message is looked up as a string resource and shown as a
                            // toast.
                            if (rd!!.message == "bad_token") {
                                session.logoutUser()
                                this@MyChannelsActivity.finish()
                            } else {
                                Toast.makeText(this@MyChannelsActivity, this@MyChannelsActivity.getStringByName(rd!!.message!!), Toast.LENGTH_LONG).show()
                                Log.d(TAG, "my channel return fail ${rd!!.message!!}")
                            }
                        }

                    })
                    return
                }
                if (rd?.status == ReplyData.Status.success) {
                    var responseSysValues = rd!!.sysvalues

                    // This is assigned on the network thread before the UI runnable is posted, so
                    // addCheckBox sees it.
                    user = rd!!.user!!

                    this@MyChannelsActivity.runOnUiThread(object : Runnable {
                        override fun run() {
                            // Each system value becomes one checkbox, with its name as the label
                            // and its value as the tag.
                            for (sysValue in responseSysValues!!) {
                                addCheckBox(sysValue.name!!, sysValue.value!!)
                            }
                            findViewById<EditText>(R.id.editCat1).setText(user.cat1)
                        }
                    })
                }
            }
        })

        findViewById<Button>(R.id.btnSaveProfile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (action == ButtonAction.successQuit || action == ButtonAction.failQuit) {
                    finish()
                }

                // Nothing to save until the sysvalues reply has filled the boxes and the category;
                // an empty save would wipe the user's channels.
                if (allCheckBoxes.isEmpty()) return

                // The button shows the wait text and is disabled until a reply arrives. Every path
                // except success turns it back on.
                findViewById<Button>(R.id.btnSaveProfile).text = resources.getString(R.string.wait)
                findViewById<Button>(R.id.btnSaveProfile).setEnabled(false)

                // Selected channel values joined with '$'
                var str = ""
                // For example, boxes tagged a, b and c with a and c ticked give "a$c". With
                // nothing ticked, an empty string is sent.
                for (checkbox in allCheckBoxes) {
                    if (checkbox.isChecked()) {
                        if (str.length != 0) str += "$"
                        str += checkbox.tag.toString()
                    }
                }

                // Ends are trimmed and every inner space is removed, so " foo bar " becomes
                // "foobar".
                var cat1 = findViewById<EditText>(R.id.editCat1).text.toString().trim().replace(" ", "")

                NetCall.getInstance().updateMyChannels(str, cat1, object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                        this@MyChannelsActivity.runOnUiThread(object : Runnable {
                            override fun run() {
                                findViewById<Button>(R.id.btnSaveProfile).text = resources.getString(R.string.btn_save)
                                findViewById<Button>(R.id.btnSaveProfile).setEnabled(true)
                            }
                        })

                        Log.e(TAG, "my channel update failure$e")
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        var responseStr: String? = null


                        var rd: ReplyData? = null
                        try {
                            // Reading the body sits inside the try here, so a failed read also
                            // restores the button.
                            responseStr = response?.body()?.string()
                            rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(responseStr, ReplyData::class.java)
                        } catch (e: Exception) {
                            this@MyChannelsActivity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    findViewById<Button>(R.id.btnSaveProfile).text = resources.getString(R.string.btn_save)
                                    findViewById<Button>(R.id.btnSaveProfile).setEnabled(true)
                                }
                            })

                            Log.e(TAG, responseStr.toString())
                            Log.e(TAG, "my channel save json $e")
                            return
                        }
                        // Unlike the load reply, a failed save never logs the user out. It only
                        // shows the message and restores the button.
                        if (rd?.status == ReplyData.Status.fail) {

                            this@MyChannelsActivity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    Toast.makeText(this@MyChannelsActivity, this@MyChannelsActivity.getStringByName(rd!!.message!!), Toast.LENGTH_LONG).show()
                                    findViewById<Button>(R.id.btnSaveProfile).text = resources.getString(R.string.btn_save)
                                    findViewById<Button>(R.id.btnSaveProfile).setEnabled(true)
                                }
                            })

                            Log.e(TAG, "my channel return fail" + rd!!.message!!)
                            return
                        }
                        if (rd?.status == ReplyData.Status.success) {
                            // Success closes the screen at once, with no toast.
                            this@MyChannelsActivity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    finish()
                                }
                            })

                        } else {
                            // No reply or an unknown status: the button comes back for another try.
                            this@MyChannelsActivity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    findViewById<Button>(R.id.btnSaveProfile).text = resources.getString(R.string.btn_save)
                                    findViewById<Button>(R.id.btnSaveProfile).setEnabled(true)
                                }
                            })
                        }
                    }

                })
            }
        })
    }

    /**
     * Must run on the UI thread, since it creates a view and adds it to item_layout. The user must
     * already be set.
     */
    fun addCheckBox(title: String, value: String) {
        var cb = CheckBox(this)
        cb.text = title
        cb.tag = value
        // The box starts ticked when the user's channel contains this value.
        cb.isChecked = user.channel!!.contains(value)
        allCheckBoxes.add(cb)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Layout params are in pixels, so this is a 50 px start margin and a 5 px top gap,
        // whatever the screen density.
        lp.marginStart = 50
        lp.topMargin = 5
        item_layout.addView(cb, lp)
    }
}
