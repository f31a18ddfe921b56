/*
 * Loads the company record fetched by token into three editors and lets the user save it back
 * through NetCall. Both network callbacks hop to the UI thread before touching views. The save
 * button's own label acts as the screen's state: "稍等..." while a request is pending, "操作成功，点击返回"
 * after success, and "保存信息" otherwise. showMessage shows toasts and resets that label.
 */
package com.ralnoro.main

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.domain.Company
import com.ralnoro.photo.PhotoActivity
import com.ralnoro.weshow.study.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class CompanyActivity : FragmentActivity() {
    /**
     * Holds the activity for the anonymous listeners below, where this refers to the listener
     * instead.
     */
    lateinit var thisActivity: CompanyActivity
    val TAG = "JobShowCompanyActivity"
    var ac = AppController.getInstance()
    var session = ac.session

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.company)
        thisActivity = this
        val title = findViewById<TextView>(R.id.textTitle)
        title.text = "公司信息"
        findViewById<ImageView>(R.id.iv_left).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }
            }
        )
        findViewById<TextView>(R.id.textCompanyAuth).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Stored on the shared AppController before PhotoActivity starts.
                ac.whatPhoto = "company"
                thisActivity.startActivity(Intent(thisActivity, PhotoActivity::class.java))
            }
        })

        // Runs on each onCreate; the callback may arrive off the main thread, so view updates are
        // posted with runOnUiThread.
        NetCall.getInstance().getCompanyByToken(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "get company failure" + e)
            }

            override fun onResponse(call: Call?, response: Response?) {
                val responseString = response?.body()?.string()
                Log.i(TAG, responseString)
                try {
                    val jsonObject = JSONObject(responseString)
                    // Kotlin's != uses equals, so a string "success" passes, while a missing
                    // message key throws and lands in the outer catch.
                    if (jsonObject.get("message") != "success") {
                        // 失败
                        showMessage(jsonObject.get("message").toString() + "AS99")
                        return
                    }
                    // 成功
                    runOnUiThread(Runnable {
                        val gson = Gson()
                        // Errors here happen on the UI thread after the outer try has finished, so
                        // they are only logged and the editors stay as they were.
                        try {
                            val companyJson = jsonObject.getJSONObject("company").toString()
                            val company = gson.fromJson(companyJson, Company::class.java)
                            findViewById<EditText>(R.id.editName).setText(company.name)
                            findViewById<EditText>(R.id.editSid).setText(company.sid)
                            findViewById<EditText>(R.id.editAddress).setText(company.address)
                        } catch (e: Exception) {
                            Log.e(TAG, e.toString())
                        }
                    })
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                    showMessage("发生错误7252")
                }
            }
        })

        findViewById<Button>(R.id.btnSave).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // 先检查下
                if (findViewById<Button>(R.id.btnSave).text.toString().contains("稍等")) return
                // After success the label contains "返回", so the next tap closes the screen instead
                // of saving again.
                if (findViewById<Button>(R.id.btnSave).text.toString().contains("返回")) {
                    finish()
                    return
                }
                // Set before validation; if a field is empty, showMessage restores the default
                // label, so the button is usable again.
                findViewById<Button>(R.id.btnSave).text = "稍等..."
                val name = findViewById<EditText>(R.id.editName).text.toString().trim()
                val sid = findViewById<EditText>(R.id.editSid).text.toString().trim()
                val address = findViewById<EditText>(R.id.editAddress).text.toString().trim()
                // Fields are trimmed first, so a value of only spaces counts as empty.
                if (name.length == 0 || sid.length == 0 || address.length == 0) {
                    showMessage("不能有空哦")
                    return
                }
                // Arguments go in name, address, sid order, unlike the on-screen order of the
                // editors.
                NetCall.getInstance().newOrUpdateCompany(name, address, sid, object: Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                        Log.e(TAG, "new or update company failure " + e)
                        // Restoring the default label lets the user retry.
                        showMessage(getString(R.string.try_again))
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        val responseString = response?.body()?.string()
                        Log.i(TAG, responseString)
                        try {
                            val jsonObject = JSONObject(responseString)
                            if (jsonObject.get("message") != "success") {
                                // 失败
                                showMessage(jsonObject.get("message").toString() + " YU98")
                                return
                            }
                            // 成功
                            showMessage("", "操作成功，点击返回")
                            return
                        } catch (e: Exception) {
                            Log.e(TAG, e.toString())
                            showMessage("发生错误7750")
                            return
                        }
                    }

                })
            }
        })

    }


    /**
     * Posts to the UI thread so it can be called from network callbacks; it always sets the button
     * label, using the save label unless another is given.
     */
    fun showMessage(str: String, btnText: String = "保存信息") {
        runOnUiThread(Runnable {
            if (str.length > 0) Toast.makeText(applicationContext, str, Toast.LENGTH_LONG).show()
            findViewById<Button>(R.id.btnSave).text = btnText
        })
    }


}
