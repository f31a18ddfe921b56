/*
 * Lets the user pick one of their own videos from a three-column grid and hands it back to the
 * caller. onCreate sets up the grid and the header buttons, then fetches the user's videos. The
 * reply handler parses them on the main thread, fills the adapter with VideoItem cells and
 * installs a click listener. Clicks record the chosen video and its view; the confirm button reads
 * the video to finish with RESULT_OK, and the back icon finishes with RESULT_CANCELED.
 */
package com.ralnoro.videoPicker

import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.domain.Video
import com.ralnoro.weshow.study.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class VideoPicker : FragmentActivity() {
    var recycleList: RecyclerView? = null

    val TAG = "JobShowPicker"
    var videos = arrayOf<Video>()
    /**
     * Set by a grid click and null until then, which keeps confirm from finishing.
     */
    var videoAttached : Video? = null

    /**
     * The cell whose check mark is showing, so the next click can hide it.
     */
    var selectedView : View? = null

    val ac = AppController.getInstance()
    val session = ac.session
    val model = ac.model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.video_picker)

        val lm = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        recycleList = findViewById<RecyclerView>(R.id.pickerVideoCollection)
        recycleList!!.setLayoutManager(lm)

        val textTitle = findViewById<TextView>(R.id.textTitle)
        textTitle.text = "Pick Video"

        val ivLeft = findViewById<ImageView>(R.id.iv_left)
        ivLeft.setOnClickListener { intent.putExtra("videoId", 0); setResult(RESULT_CANCELED, intent);finish() }

        val tvRight = findViewById<TextView>(R.id.tv_right)
        tvRight.text = "confirm"

        tvRight.visibility = View.VISIBLE
        // Does nothing until a video has been picked; then it returns that video in the extra
        // named video.
        tvRight.setOnClickListener {
            if (videoAttached != null) {
                intent.putExtra("video", videoAttached!!)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
        getUserVideos()
    }

    private fun getUserVideos() {

        // The reply arrives through an OkHttp Callback, so screen changes inside it are posted
        // with runOnUiThread.
        NetCall.getInstance().getUserVideos(session.id, "self", "", "", "", object :
            Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(
                    TAG,
                    "${e}"
                )
                showMessage("78AD" + resources.getString(R.string.try_again))
            }

            override fun onResponse(call: Call?, response: Response?) {
                val result = response?.body()?.string()
                var jo: JSONObject? = null
                try {
                    jo = JSONObject(result)
                    // Only a code equal to the string "0" is shown as the server message; any
                    // other value is parsed as a video list.
                    if (jo.get("code") == "0") {
                        showMessage(jo.get("message").toString())
                    } else {
                        runOnUiThread {
                            // This block runs after onResponse has returned, so failures here are
                            // only logged and the outer catch never sees them; a null videos list
                            // ends up here.
                            try {
                                val jStr = jo!!.toString()
                                val replyData: ReplyData = Gson().fromJson(jStr, ReplyData::class.java)
                                videos = replyData.videos!!
                                Log.d(TAG, "videos size is ${videos.size}")

                                val adapter = GroupAdapter<ViewHolder>()
                                val point = Point()
                                windowManager?.defaultDisplay?.getSize(point)
                                // One third of the screen width, matching the three grid columns,
                                // so a 1080-pixel screen gives 360-pixel cells.
                                val cellWidth = point.x / 3
                                for (video in videos) {
                                    adapter.add(VideoItem(video, cellWidth)) // 3 columns
                                }
                                adapter.setOnItemClickListener  { item, view ->
                                    if (selectedView != null) {
                                        val checkMark = selectedView!!.findViewById<ImageView>(R.id.checkMark)
                                        checkMark?.visibility = View.INVISIBLE
                                    }
                                    val checkMark = view.findViewById<ImageView>(R.id.checkMark)
                                    checkMark.visibility = View.VISIBLE
                                    selectedView = view

                                    videoAttached = (item as VideoItem).video
                                }
                                recycleList!!.adapter = adapter
                            } catch (ex: Exception) {

                                Log.e(TAG, ex.toString()
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e.toString()
                    )
                    // JSON errors, or other errors raised before the hand-off to the main thread,
                    // show a retry message to the user.
                    showMessage("7022" + resources.getString(R.string.try_again))
                    return
                }
            }
        })
    }
    /**
     * Posts to the main thread so that network callbacks can call it; an empty message shows
     * nothing.
     */
    fun showMessage(message: String) {
        runOnUiThread {
            if (message.length > 0) Toast.makeText(this, message, Toast.LENGTH_LONG)
                .show()
        }
    }
}
