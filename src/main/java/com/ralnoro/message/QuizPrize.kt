/*
 * Lets the user set the prizes and text of a quiz for one video and send them to the server. On
 * creation the screen reads the video id from the launching intent, wires the back and save
 * buttons, and asks NetCall for a stored entry with status quiz_new, filling the five fields from
 * it when the request succeeds. Saving checks the fields locally, then passes them with the video
 * id to NetCall.sendMessage. Both network replies arrive on a background thread and touch views
 * only through runOnUiThread. The action field is shared between the save reply and the next save
 * press.
 */
package com.ralnoro.message

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ButtonAction
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.showMessage
import com.ralnoro.domain.Message
import com.ralnoro.weshow.study.R
import java.io.IOException
import java.math.BigDecimal
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class QuizPrize : Activity() {

    /**
     * Tag used by every Log call in this screen.
     */
    val TAG: String = "QuizPrize"
    /**
     * Read once in onCreate from the "videoId" extra and passed unchanged as the first argument of
     * sendMessage; it stays null if the intent has no such extra.
     */
    var videoId: String? = null
    /**
     * Starts as blank and is changed here only by a refused save reply, which sets failQuit; while
     * it is failQuit or successQuit, pressing save closes the screen instead of sending.
     */
    var action = ButtonAction.blank
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.quiz_prize)
        videoId = intent.getStringExtra("videoId")
        val back = findViewById<ImageView>(R.id.iv_left)
        back.setOnClickListener{
                finish()
        }

        val saveBtn = findViewById<Button>(R.id.btnSaveQuiz)
        saveBtn.setOnClickListener {
                saveQuiz()
        }
        // The load runs in the background after the views are wired; when it succeeds it replaces
        // whatever the five fields hold at that moment.
        getQuizDraft()
    }

    private fun saveQuiz() {
        //判断成功和失败退出按钮
        if (action == ButtonAction.successQuit||action == ButtonAction.failQuit)
        { finish(); return }
        // The button is disabled and shows the wait text while a save is pending, so further
        // presses cannot start a second request; each path below that keeps the screen open
        // enables it again.
        val saveBtn = findViewById<Button>(R.id.btnSaveQuiz)
        saveBtn.text = this.resources.getString(R.string.wait)
        saveBtn.isEnabled = false


        val editWinnerPrize = findViewById<EditText>(R.id.edit_winner)
        // Spaces are removed inside the text as well as at the ends, so "1 000" becomes "1000"
        // before parsing; tabs or other whitespace inside the text are kept.
        val winnerPrize = editWinnerPrize.text.toString().trim().replace(" ","")

        val editRefererPrize = findViewById<EditText>(R.id.edit_referer)
        val refererPrize = editRefererPrize.text.toString().trim().replace(" ","")

        val editParticipantPrize = findViewById<EditText>(R.id.edit_participant)
        val participantPrize = editParticipantPrize.text.toString().trim().replace(" ","")

        val editDaysPrize = findViewById<EditText>(R.id.edit_days)
        val daysPrize = editDaysPrize.text.toString().trim().replace(" ","")

        val editQuiz = findViewById<EditText>(R.id.edit_quiz)
        // The quiz text is only trimmed, so inner spaces stay and count toward the ten-character
        // minimum.
        val quiz = editQuiz.text.toString().trim()

        // All three prizes must parse as decimals and the day count as an integer, otherwise the
        // else branch shows the number-format message; for example "2.5" is accepted as a prize
        // but rejected as days.
        if (winnerPrize.toBigDecimalOrNull() != null&&
            refererPrize.toBigDecimalOrNull() != null&&
            participantPrize.toBigDecimalOrNull() != null&&
            daysPrize.toIntOrNull() != null) {

            // Only the winner prize and the day count have a lower bound of 1; the referer and
            // participant prizes pass with any decimal value, 0 included.
            if (BigDecimal(winnerPrize) < BigDecimal(1)) {
                val errorMessage = this.resources.getString(R.string.quiz_prize_winner_invalid)
                showMessage(errorMessage)
                saveBtn.text = this.resources.getString(R.string.btn_save)
                saveBtn.isEnabled = true
                return
            }
            // daysPrize already parsed as an Int above, so this compares a whole number: "0" is
            // rejected and "1" passes.
            if (BigDecimal(daysPrize) < BigDecimal(1)) {
                val errorMessage = this.resources.getString(R.string.quiz_prize_days_invalid)
                showMessage(errorMessage)
                saveBtn.text = this.resources.getString(R.string.btn_save)
                saveBtn.isEnabled = true
                return
            }

            if (quiz.length < 10) {
                val errorMessage = this.resources.getString(R.string.quiz_prize_content)
                showMessage(errorMessage)
                saveBtn.text = this.resources.getString(R.string.btn_save)
                saveBtn.isEnabled = true
                return
            }

            // The values are sent as the strings typed, not the parsed numbers, so "01.50" goes
            // out as written; the two "0" arguments and the quiz_new status name are the same for
            // every save.
            NetCall.getInstance()
                .sendMessage(
                    videoId,
                    "0",
                    "0",
                    quiz,

                    winnerPrize,
                    refererPrize,
                    participantPrize,
                    daysPrize,

                    Message.Status.quiz_new.name,
                    object : Callback {
                        // OkHttp calls this on a background thread when the request cannot
                        // complete, so the toast and the button reset are posted to the UI thread
                        // while the log runs directly.
                        override fun onFailure(call: Call?, e: IOException?) {
                            runOnUiThread {
                                // The QP codes tell the failure sites apart: QP01 is a network
                                // failure on save, QP02 an unparseable or unknown save reply, QP03 and QP04
                                // the same for the draft load, and QP05 a refused draft load.
                                Toast.makeText(
                                    this@QuizPrize,
                                    "QP01: ${resources?.getString(R.string.try_again)}",
                                    Toast.LENGTH_LONG
                                ).show()
                                saveBtn.text = resources.getString(R.string.btn_save)
                                saveBtn.isEnabled = true
                            }
                            Log.i(TAG, "$e")
                        }

                        override fun onResponse(call: Call?, response: Response?) {
                            var data: ReplyData? = null
                            // The body can be read only once, so it is kept in receivedData for
                            // both the log and the parse.
                            val receivedData = response?.body()?.string()
                            Log.i(TAG, receivedData)
                            try {
                                // Dates in the reply are parsed with the pattern yyyy-MM-dd HH:mm;
                                // any exception here lands in the catch, which resets the button
                                // and stops.
                                data = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(receivedData,
                                    ReplyData::class.java)
                            } catch (e: Exception){
                                runOnUiThread{
                                    Toast.makeText(
                                        this@QuizPrize,
                                        "QP02: ${resources?.getString(R.string.try_again)}",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    saveBtn.text = resources.getString(R.string.btn_save)
                                    saveBtn.isEnabled = true
                                }
                                Log.e(TAG,"$e")
                                return
                            }
                            // A refused save shows the server message, looked up through
                            // getStringByName, on the button itself and sets failQuit, so the next
                            // press only closes the screen.
                            if(data?.status==ReplyData.Status.fail){
                                runOnUiThread {
                                        val errorMessage =data!!.message!!
                                        saveBtn.text = this@QuizPrize.getStringByName(errorMessage)
                                        saveBtn.isEnabled = true
                                        action = ButtonAction.failQuit
                                }
                                return
                            }
                            // On success the screen closes and returns to whatever launched it.
                            if(data?.status==ReplyData.Status.success){
                                runOnUiThread {
                                        finish()
                                }
                                return
                            }
                            // An empty body or another status gives the button back as QP02 does.
                            runOnUiThread {
                                Toast.makeText(this@QuizPrize, "QP02: ${resources?.getString(R.string.try_again)}", Toast.LENGTH_LONG).show()
                                saveBtn.text = resources.getString(R.string.btn_save)
                                saveBtn.isEnabled = true
                            }
                        }
                    })
            return
        } else {
            // Reached when any of the four number fields fails to parse; the quiz text is not
            // checked on this path.
            val errorMessage = this.resources.getString(R.string.quiz_prize_number_format)
            showMessage(errorMessage)
            saveBtn.text = this.resources.getString(R.string.btn_save)
            saveBtn.isEnabled = true
            return
        }
    }



    /**
     * Loads the stored quiz_new entry and, on success, copies its prizes, day count and content
     * into the form; failures only show a toast, since this load never disables the save button.
     */
    private fun getQuizDraft() {
        NetCall.getInstance()
            .getMessage(
                Message.Status.quiz_new.name ,
                object : Callback {
                    // Nothing is disabled by the load, so a network failure only posts the QP03
                    // toast.
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            Toast.makeText(
                                this@QuizPrize,
                                "QP03: ${resources?.getString(R.string.try_again)}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        Log.i(TAG, "$e")
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        var data: ReplyData? = null
                        // As in the save reply, the body is read once and reused for the log and
                        // the parse.
                        val receivedData = response?.body()?.string()
                        Log.i(TAG, receivedData)
                        try {
                            data = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(receivedData,
                                ReplyData::class.java)
                        } catch (e: Exception){
                            runOnUiThread{
                                Toast.makeText(
                                    this@QuizPrize,
                                    "QP04: ${resources?.getString(R.string.try_again)}",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            Log.e(TAG,"$e")
                            return
                        }
                        // A refusal is silent when the looked-up message contains "msg not found";
                        // any other refusal is shown with the QP05 prefix and the looked-up text.
                        if(data?.status==ReplyData.Status.fail){
                            runOnUiThread{
                                val errorMessage =data!!.message!!
                                val error = this@QuizPrize.getStringByName(errorMessage)
                                if (error.contains("msg not found")) {
                                    return@runOnUiThread
                                }
                                Toast.makeText(
                                    this@QuizPrize,
                                    "QP05: $error",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            return
                        }
                        // Each prize field gets the reply value as text, or "0" when that value is
                        // null; any other status, or an empty body where data stays null, leaves
                        // the fields unchanged with no message.
                        if(data?.status==ReplyData.Status.success){
                            runOnUiThread{
                                val msg = data!!.msg
                                findViewById<EditText>(R.id.edit_winner).setText(msg!!.winnerPrize?.toString() ?: "0")
                                findViewById<EditText>(R.id.edit_referer).setText(msg!!.refererPrize?.toString() ?: "0")
                                findViewById<EditText>(R.id.edit_participant).setText(msg!!.participantPrize?.toString() ?: "0")
                                findViewById<EditText>(R.id.edit_days).setText(msg!!.daysPrize?.toString() ?: "0")
                                findViewById<EditText>(R.id.edit_quiz).setText("${msg!!.content}")
                            }
                            return
                        }
                    }
                })

    }
}
