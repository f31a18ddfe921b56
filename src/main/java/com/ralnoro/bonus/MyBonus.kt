/*
 * Shows a user's point total and bonus history. The User comes from the intent; its points fill
 * the header at once and its id drives a NetCall request. The reply is parsed with Gson on the
 * callback thread, and only the UI changes are posted with runOnUiThread: a fail status shows a
 * toast, a success status rebuilds the adapter with MyBonusLine rows.
 */
package com.ralnoro.bonus

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.SessionManager
import com.ralnoro.basis.getStringByName
import com.ralnoro.domain.User
import com.ralnoro.weshow.study.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MyBonus : Activity()  {
    val TAG = "MyBonus"
    var ac: AppController = AppController.getInstance()
    var session: SessionManager = ac.session
    val adapter = GroupAdapter<ViewHolder>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_bonus);

        var user:User? = intent.getParcelableExtra("user");

        findViewById<ImageView>(R.id.iv_left).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view:View) {
                finish();
            }
        })

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.bonus_recycle).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.bonus_recycle).adapter = adapter

        // A missing user or null points shows 0 after the label.
        findViewById<TextView>(R.id.bonus_total).text = "我的学分 " + (user?.points?:0)

        // Without a user no request is made and the list stays empty; a user with a null id throws
        // here.
        user?.let{getMyBonusList(it.id!!.toString())}

    }

    fun getMyBonusList(userId:String)
    {
        // OkHttp runs these callbacks on a background thread, so views and the adapter are touched
        // only inside runOnUiThread.
        NetCall.getInstance().getMyBonusList(userId, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getMyBonusList failure " + e)
            }

            override fun onResponse(call: Call?, response: Response?) {
                var jsonReply: String? = response?.body()?.string()
                val replyData: ReplyData?
                replyData = try {
                    // HH is the 0–23 hour field. It applies to any Date fields Gson parses from
                    // the reply.
                    Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                        .fromJson(jsonReply, ReplyData::class.java)
                }
                catch (ex:Exception)
                {
                    // On a parse error the raw reply is logged and nothing on screen changes.
                    Log.e(TAG, jsonReply)
                    Log.e(TAG, "getMyBonusList json " + ex.toString())
                    return
                }

                // A null reply or any other status falls through both branches and changes
                // nothing.
                if (replyData?.status == ReplyData.Status.fail) {
                    runOnUiThread {
                        // The reply's message is passed to getStringByName as a name, and the text
                        // it returns is shown.
                        Toast.makeText(this@MyBonus, this@MyBonus.getStringByName(replyData!!.message!!), Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "getMyBonusList return fail " + replyData!!.message!!)
                } else if (replyData?.status == ReplyData.Status.success) {
                    runOnUiThread {
                        // Clearing first makes each successful reply replace the list instead of
                        // appending to it.
                        adapter?.clear()
                        replyData!!.bonuses!!.forEach {
                            // Only an exactly empty myBusiness is skipped; a null one still gets a
                            // row.
                            if (it.myBusiness != "") {
                                adapter?.add(MyBonusLine(it))
                            }
                        }
                    }
                }
            }
        })
    }
}
