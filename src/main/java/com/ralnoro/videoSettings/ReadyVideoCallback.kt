/*
 * Handles the server's reply to the readyVideo request and turns it into screen updates. The body
 * is parsed from JSON into ReplyData. A network failure, parse error, empty reply or fail status
 * each goes to its own task, run on the UI thread. A success status instead cancels the timer,
 * clears the uploading flag, re-enables the save button as a success-quit action and shows the
 * reply message as a toast.
 */
package com.ralnoro.videoSettings

import android.util.Log
import android.widget.Button
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ButtonAction
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.weshow.study.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ReadyVideoCallback(val settings: VideoSettings): Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(settings.TAG, "readyVideoCallback " + e.toString())

        settings.runOnUiThread(ReadyVideoFailureTask(this))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        // todo: 잘 반응했는지 확인필요
        val responseString = response?.body()?.string()

        var rd: ReplyData? = null
        // Any parse error goes to ReadyVideoParseErrorTask and ends handling; the raw reply is logged
        // with it.
        try {
            // Date fields in the reply are read with this minute-precision pattern; any other
            // layout makes parsing fail.
            rd = Gson().newBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm")
                .create()
                .fromJson(responseString, ReplyData::class.java)
        } catch (e: Exception) {
            Log.e(settings.TAG, e.toString())
            Log.e(settings.TAG, responseString)

            settings.runOnUiThread(ReadyVideoParseErrorTask(this))
            return
        }

        if (rd == null) {
            settings.runOnUiThread(ReadyVideoEmptyReplyTask(this))
            return
        }

        if (rd.status == ReplyData.Status.fail) {
            settings.runOnUiThread(ReadyVideoFailReplyTask(this, rd))
            return
        }
        // Any status other than fail or success leaves the screen unchanged.
        if (rd.status == ReplyData.Status.success) {
            settings.runOnUiThread(object : Runnable {
                override fun run() {
                    // video 가 없으면 아무것도 하지 않음
                    if (settings.video == null) {
                        return
                    }

                    // 타이머 취소 및 버튼 처리
                    settings.timer?.cancel()

                    settings.uploading = false
                    settings.findViewById<Button>(R.id.btnSaveVideoSettings).text =
                        settings.resources.getString(R.string.btn_succeed_quit)
                    settings.findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
                    settings.action = ButtonAction.successQuit

                    // 알림
                    if (!rd!!.message.isNullOrEmpty()) {
                        // The message is a string resource name, resolved through getStringByName
                        // before it is shown.
                        val s = settings.getStringByName(rd!!.message!!)
                        Toast.makeText(
                            settings,
                            s,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })
        }
    }
}
