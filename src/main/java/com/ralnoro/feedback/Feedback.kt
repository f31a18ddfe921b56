/*
 * Lets the user type feedback and close the screen, with a title set in code and a back icon that
 * simply finishes. The send button first switches to a waiting label and is disabled. Input that
 * is empty or only whitespace shows a toast and gives the button back; any other input finishes
 * the activity without further handling in this code.
 */
package com.ralnoro.feedback

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.ralnoro.basis.AppController
import com.ralnoro.basis.SessionManager
import com.ralnoro.weshow.study.R

class Feedback : Activity() {

    private val TAG = "Feedback"

    lateinit var thisActivity: Feedback
    lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.e(TAG,"onCreate")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.feedback)

        thisActivity = this

        session = AppController.getInstance().session

        val textTitle = findViewById(R.id.textTitle) as TextView
        textTitle.text = "意见反馈"

        findViewById<ImageView>(R.id.iv_left).setOnClickListener {
            finish()
        }

        // The button is locked before the check, so each early return has to restore its text and
        // enabled state itself.
        findViewById<Button>(R.id.btnSend).setOnClickListener {

            val btn = findViewById<Button>(R.id.btnSend)
            btn.text = resources.getString(R.string.wait)
            findViewById<Button>(R.id.btnSend).isEnabled = false

            val editFeedback = findViewById<EditText>(R.id.editFeedback)
            val feedback = editFeedback.text.toString()

            // Length is checked after trimming, so "   " is rejected while " a " passes.
            if(feedback.trim().length<1){
                Toast.makeText(applicationContext,"请输入您的反馈",Toast.LENGTH_LONG).show()
                val btn = findViewById<Button>(R.id.btnSend)
                // The restored label is the btn_save string, not whatever text the layout first
                // gave the button.
                btn.text = resources.getString(R.string.btn_save)
                findViewById<Button>(R.id.btnSend).isEnabled = true
                return@setOnClickListener
            }

            finish()
        }
    }
}
