/*
 * Lists the students of the user whose id comes in the "userId" intent extra. onCreate wires the
 * back icon to finish, attaches a vertical RecyclerView to a Groupie adapter, and only then starts
 * the request, so the adapter exists before a reply arrives. The request callback parses the body
 * into ReplyData and, on success, replaces all rows with one StudentLine per returned user and
 * puts the count in the title. StudentLine casts its context back to this activity, so its rows
 * belong here.
 */
package com.ralnoro.student

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.SessionManager
import com.ralnoro.basis.getStringByName
import com.ralnoro.weshow.study.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import java.io.IOException
import kotlinx.android.synthetic.main.my_students.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class StudentList : Activity() {
    val TAG = "StudentList"
    /**
     * Taken from the app-wide controller when the activity is constructed.
     */
    var ac = AppController.getInstance()
    var session: SessionManager = ac.session

    /**
     * One adapter for the activity's whole life; each successful reply refills it.
     */
    val adapter = GroupAdapter<ViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_students)
        val userId = intent.getStringExtra("userId")
        iv_left.setOnClickListener { finish() }
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        students_recycle.layoutManager = layoutManager
        students_recycle.adapter = adapter
        students_title.text = "我的学生"
        // Without the extra no request is made and the list stays empty.
        userId?.let {
            getMyStudentList(it)
        }
    }

    fun getMyStudentList(userId: String) {
        NetCall.getInstance().getMyStudentList(userId, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getMyStudentList failure " + e)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response?) {
                val res = response?.body()?.string()
                var reply: ReplyData? = null
                try {
                    val gson = Gson()
                    reply = gson.newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                        .fromJson(res, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, res)
                    Log.e(TAG, "getMyBonusList json " + e.toString())
                    return
                }

                // Reads the reply off the UI thread; every view change below goes through
                // runOnUiThread.
                if (reply?.status == ReplyData.Status.fail) {
                    this@StudentList.runOnUiThread {
                        // The fail message is treated as a string resource name and resolved
                        // before it is shown.
                        val showingMessage = this@StudentList.getStringByName(reply.message!!)
                        Toast.makeText(this@StudentList, showingMessage, Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "getMyBonusList return fail " + reply.message!!)
                    return
                }
                if (reply?.status == ReplyData.Status.success) {
                    this@StudentList.runOnUiThread {
                        // Clearing first makes a repeated reply replace rows instead of appending
                        // duplicates.
                        adapter.clear()
                        // users must be non-null on success; an empty list gives no rows and a
                        // count of 0 in the title.
                        reply.users!!.forEach {
                            adapter.add(StudentLine(it))
                        }
                        students_title.text = "我的学生: ${reply.users!!.size}人"
                    }
                }


            }
        })
    }
}
