/*
 * Shows and edits the signed-in user's profile. On creation it wires up the single-choice checkbox
 * groups, requests the stored profile through NetCall and, on the UI thread, fills the degree
 * boxes and text fields from the "person" object in the reply. The save button's label doubles as
 * the screen's state: a busy label blocks repeated taps, a success label turns the next tap into
 * finish(), and showMessage restores the label after each attempt. Saving reads and validates the
 * form, then sends every field as a trimmed string through newOrUpdatePerson.
 */
package com.ralnoro.main

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.SessionManager
import com.ralnoro.domain.Person
import com.ralnoro.photo.PhotoActivity
import com.ralnoro.weshow.study.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class PersonActivity : FragmentActivity() {

    /**
     * Kept so the anonymous click listener can pass the activity as the Intent context, since
     * inside an object expression `this` refers to the listener.
     */
    lateinit var thisActivity: PersonActivity

    val TAG = "JobShowPersonActivity"
    /**
     * Shared singleton; its whatPhoto field is set below before PhotoActivity starts.
     */
    var ac: AppController = AppController.getInstance()
    var session: SessionManager = ac.session

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.person)
        thisActivity = this

        val mTitleTextView = findViewById(R.id.textTitle) as TextView
        mTitleTextView.setText("个人信息")

        val backBtn = findViewById(R.id.iv_left) as ImageView
        backBtn.setOnClickListener { finish() }

        // 学历单选
        setupEducationCheckboxGroup()
        setupSexCheckboxGroup()

        val personAuthView = findViewById(R.id.textPersonAuth) as TextView
        personAuthView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Must be assigned before startActivity so PhotoActivity reads "person" when it
                // starts.
                ac.whatPhoto = "person"
                startActivity(Intent(thisActivity, PhotoActivity::class.java))
            }
        })


        // OkHttp runs these callbacks off the main thread, so this handler only parses; view
        // writes are posted through runOnUiThread, and errors go through showMessage, which does
        // its own posting.
        NetCall.getInstance().getPersonByToken(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "get person failure " + e)
            }

            override fun onResponse(call: Call?, response: Response?) {
                // A missing body yields a null string; JSONObject(null) then throws and lands in
                // the catch below.
                var responseStr = response?.body()?.string()
                Log.i(TAG, responseStr)

                var jsonObject: JSONObject? = null
                try {
                    jsonObject = JSONObject(responseStr)
                    // Any message other than "success" is shown with a suffix code and the form is
                    // left unfilled.
                    if (jsonObject.get("message") != "success") {
                        showMessage(jsonObject.get("message").toString() + " AE87")
                        return
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                    showMessage("发生错误7252")
                    return
                }


                runOnUiThread(Runnable {
                    kotlin.run {
                        try {
                            val gson = Gson()
                            // The non-null assertion holds because every failing path above has
                            // already returned.
                            val personJson = jsonObject!!.getJSONObject("person").toString()
                            var person = gson.fromJson<Person>(personJson, Person::class.java)
                            (findViewById(R.id.checkBoxDoctor) as CheckBox).isChecked = person.educationDegree?.contains("Doctor") ?: false
                            (findViewById(R.id.checkBoxMaster) as CheckBox).isChecked = person.educationDegree?.contains("Master") ?: false
                            (findViewById(R.id.checkBoxBachelor) as CheckBox).isChecked = person.educationDegree?.contains("Bachelor") ?: false
                            (findViewById(R.id.checkBoxCollege) as CheckBox).isChecked = person.educationDegree?.contains("College") ?: false
                            (findViewById(R.id.checkBoxBellow) as CheckBox).isChecked = person.educationDegree?.contains("Bellow") ?: false
                            (findViewById(R.id.editSchoolMajor) as EditText).setText(person.schoolMajor)
                            (findViewById(R.id.editWorkYears) as EditText).setText(person.workYears.toString())
                            (findViewById(R.id.editPosition) as EditText).setText(person.position)
                            (findViewById(R.id.editSpecial) as EditText).setText(person.special)
                        } catch (e: Exception) {
                            // Parse or lookup failures are only logged; the form keeps its layout
                            // defaults.
                            Log.e(TAG, "AS97" + e.toString())
                        }
                    }
                })
            }
        });

        // 正式保存
        (findViewById(R.id.btnSave) as Button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // While the busy label set below is shown, taps are ignored, which keeps a second
                // request from being sent.
                if ((findViewById(R.id.btnSave) as Button).text.toString().contains("稍等"))
                    return

                // After a successful save, showMessage gives the button a label containing this
                // text, so the next tap closes the screen instead of saving again.
                if ((findViewById(R.id.btnSave) as Button).text.toString().contains("返回")) {
                    finish()
                    return
                }

                (findViewById(R.id.btnSave) as Button).setText("稍等...")

                val truename = (findViewById(R.id.editTruename) as EditText).text.toString().trim()

                val truesid = (findViewById(R.id.editSid) as EditText).text.toString().trim()

                // Male is the only box read; any other state, including neither box checked, gives
                // "Female", so sex is never empty.
                val sex = if ((findViewById(R.id.checkBoxMale) as CheckBox).isChecked) "Male" else "Female"

                // Each step keeps the previous value unless its own box is checked, so the last
                // checked box in the order Doctor to Bellow wins; with Master and College checked
                // the result is "College", and with none checked it is "", which fails the check
                // below.
                val education = if ((findViewById(R.id.checkBoxDoctor) as CheckBox).isChecked) "Doctor" else ""
                val education1 = if ((findViewById(R.id.checkBoxMaster) as CheckBox).isChecked) "Master" else education
                val education2 = if ((findViewById(R.id.checkBoxBachelor) as CheckBox).isChecked) "Bachelor" else education1
                val education3 = if ((findViewById(R.id.checkBoxCollege) as CheckBox).isChecked) "College" else education2
                val educationDegree = if ((findViewById(R.id.checkBoxBellow) as CheckBox).isChecked) "Bellow" else education3

                val workYears = (findViewById(R.id.editWorkYears) as EditText).text.toString().trim()

                val position = (findViewById(R.id.editPosition) as EditText).text.toString().trim()

                val special = (findViewById(R.id.editSpecial) as EditText).text.toString().trim()

                val major = (findViewById(R.id.editSchoolMajor) as EditText).text.toString().trim()

                // Work years are left out here because the parse check below rejects an empty
                // string anyway.
                if (truename.length == 0 || sex.length == 0 || truesid.length == 0
                        || educationDegree.length == 0 || position.length == 0
                        || special.length == 0 || major.length == 0) {
                    showMessage("不能有空哦")
                    return
                }
                try {
                    // Only validates: the trimmed string, not the parsed int, is sent. "2016"
                    // passes; "" or text with non-digits fails.
                    Integer.parseInt(workYears)
                } catch (e: Exception) {
                    showMessage("工作年份只能输一个数字，比如2016")
                    return
                }


                NetCall.getInstance().newOrUpdatePerson(truename, truesid, sex, educationDegree, major, workYears, position, special, object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                        Log.e(TAG, "new or update person failure " + e)
                        // The default button label is restored, so the user can tap save again.
                        showMessage(getString(R.string.try_again))
                    }

                    override fun onResponse(call: Call?, response: Response?) {

                        var responseStr = response?.body()?.string()
                        Log.i(TAG, responseStr)

                        val jsonObject: JSONObject
                        try {
                            jsonObject = JSONObject(responseStr)
                            if (jsonObject.get("message") != "success") {
                                // The server's message is shown as-is and the button is reset for
                                // a retry.
                                showMessage(jsonObject.get("message").toString())
                                return
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, e.toString())
                            showMessage("发生错误7777")
                            return
                        }

                        // The empty message suppresses the toast; only the label changes, which
                        // switches the button into the finish branch above.
                        showMessage("", "操作成功，点击返回")

                    }
                })
            }
        });


    }

    /**
     * Makes the five degree boxes act as one choice: checking any box clears all five, then
     * re-checks the one that fired. The cleared boxes fire the listener with a false state, which
     * does nothing.
     */
    private fun setupEducationCheckboxGroup() {
        val checkBoxOnClick = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                val checkBox = (buttonView as CheckBox)
                // Reads the box itself rather than the isChecked argument; unchecking needs no
                // action, so the group can end up with nothing selected.
                if (checkBox.isChecked) {
                    (findViewById(R.id.checkBoxDoctor) as CheckBox).isChecked = false
                    (findViewById(R.id.checkBoxMaster) as CheckBox).isChecked = false
                    (findViewById(R.id.checkBoxBachelor) as CheckBox).isChecked = false
                    (findViewById(R.id.checkBoxCollege) as CheckBox).isChecked = false
                    (findViewById(R.id.checkBoxBellow) as CheckBox).isChecked = false
                    // Needed because the clears above also unchecked the box that was just
                    // clicked.
                    checkBox.isChecked = true
                }
            }
        }

        (findViewById(R.id.checkBoxDoctor) as CheckBox).setOnCheckedChangeListener(checkBoxOnClick)
        (findViewById(R.id.checkBoxMaster) as CheckBox).setOnCheckedChangeListener(checkBoxOnClick)
        (findViewById(R.id.checkBoxBachelor) as CheckBox).setOnCheckedChangeListener(checkBoxOnClick)
        (findViewById(R.id.checkBoxCollege) as CheckBox).setOnCheckedChangeListener(checkBoxOnClick)
        (findViewById(R.id.checkBoxBellow) as CheckBox).setOnCheckedChangeListener(checkBoxOnClick)
    }

    /**
     * Same single-choice pattern for the two sex boxes. Unchecking the selected box leaves both
     * empty, which the save handler reads as "Female".
     */
    private fun setupSexCheckboxGroup() {
        val onclick = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                val checkBox = (buttonView as CheckBox)
                if (checkBox.isChecked) {
                    (findViewById(R.id.checkBoxMale) as CheckBox).isChecked = false
                    (findViewById(R.id.checkBoxFemale) as CheckBox).isChecked = false
                    checkBox.isChecked = true
                }
            }
        }

        (findViewById(R.id.checkBoxMale) as CheckBox).setOnCheckedChangeListener(onclick)
        (findViewById(R.id.checkBoxFemale) as CheckBox).setOnCheckedChangeListener(onclick)
    }

    /**
     * Callable from network threads because all work is posted to the UI thread. An empty msg
     * skips the toast, but the button label is always replaced; with the default argument this
     * ends the busy state started by the save handler.
     */
    fun showMessage(msg: String, btnMsg: String = "保存信息") {
        runOnUiThread(Runnable {
            kotlin.run {
                if (msg.length > 0)
                    Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                (findViewById(R.id.btnSave) as Button).setText(btnMsg)
            }
        })
    }
}
