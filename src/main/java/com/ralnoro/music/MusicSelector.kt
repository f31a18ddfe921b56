/*
 * Shows a searchable list of music fetched from the server, lets the user preview a track and
 * returns the picked track id to the caller. Searches go through getMusics, whose callback parses
 * the reply and then, on the UI thread, replaces the adapter's contents with one MusicItem per
 * track. Those items share this activity's btnPlaying and audioPlayer to track the single
 * previewing row, and playMusic streams a track by its id. The photos list received in the
 * starting intent is passed back unchanged with the result.
 */
package com.ralnoro.music

import android.app.Activity
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.domain.Music
import com.ralnoro.weshow.study.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.util.ArrayList

class MusicSelector : Activity() {
    var musics: Array<Music> = arrayOf();
    val adapter = GroupAdapter<ViewHolder>()
    var musicList : RecyclerView? = null
    var audioPlayer: MediaPlayer? = null
    val ac = AppController.getInstance()
    var photos: ArrayList<String>? = null
    var btnPlaying: View? = null
    val TAG = "JobShowMusicSelector"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.music_selector)
        photos = intent.getStringArrayListExtra("photos")
        findViewById<TextView>(R.id.textTitle).text = resources.getString(R.string.ms_title)

        findViewById<EditText>(R.id.editSearch).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus){
                // A search runs when the box loses focus, not on each keystroke.
                getMusics(findViewById<EditText>(R.id.editSearch).text.toString())
            }
        }
        musicList = findViewById<RecyclerView>(R.id.musicList)
        musicList!!.layoutManager = LinearLayoutManager(this, OrientationHelper.VERTICAL, false)
        musicList!!.adapter = adapter

        findViewById<ImageView>(R.id.iv_left).setOnClickListener {
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        }
        // The list starts out filled by a search with an empty key.
        getMusics("")

        audioPlayer = MediaPlayer()
    }

    /**
     * The player's resources are released whenever the activity is paused, and a new player is
     * made when it resumes.
     */
    override fun onPause() {
        super.onPause()
        if (audioPlayer != null){
            audioPlayer!!.release()
            audioPlayer = null
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, when the player already exists, so the null
        // check stops a second one from being made; after onPause it rebuilds the released player.
        if (audioPlayer == null){
            audioPlayer = MediaPlayer()
        }
    }

    /**
     * Searches with the view's tag as the key, or with an empty key when no view is given, and
     * then clears the typed text.
     */
    fun getMusics(v: View?){
        getMusics(if (v != null) v.tag.toString() else "")
        findViewById<EditText>(R.id.editSearch).text.clear()
    }

    fun getMusics(key: String){
        NetCall.getInstance().getMusics(key, 0, object : Callback{
            // Network failures are only logged, and the list keeps its current contents.
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "get musics failure $e")
            }

            override fun onResponse(call: Call?, response: Response?) {
                // OkHttp runs this callback off the main thread, which is why every UI change
                // below goes through runOnUiThread.
                val getStr = response?.body()?.string()
                var rd: ReplyData? = null
                try {
                    // Server dates use the pattern yyyy-MM-dd HH:mm, where HH is the 24-hour
                    // field.
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                            .fromJson(getStr, ReplyData::class.java)

                }catch (e: Exception){
                    runOnUiThread {
                        Toast.makeText(this@MusicSelector,
                                "MUSIC02: ${resources?.getString(R.string.try_again)}", Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, getStr)
                    Log.e(TAG, "get musics json " + e.toString())
                    return
                }
                // The server's message is passed to getStringByName and shown with the code
                // MUSIC03.
                if (rd?.status == ReplyData.Status.fail){
                    runOnUiThread {
                            Toast.makeText(this@MusicSelector,
                                    "MUSIC03: " + getStringByName(rd!!.message!!), Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "get musics return fail ${rd!!.message!!}")
                    return
                }

                if (rd?.status == ReplyData.Status.success){
                    runOnUiThread {
                        // Clearing first makes each reply replace the list rather than add to it.
                        musics = rd!!.musics!!
                        adapter.clear()
                        for (m in musics){
                            adapter.add(MusicItem(this@MusicSelector, m))
                        }
                        adapter.setOnItemClickListener { item, view ->
                        }

                    }
                }
            }
        })
    }

    fun playMusic(id: Int) {
        // For id 7 this builds cdn_url + musics_path + "/playlist7/play.m3u8", an HLS playlist
        // handed to MediaPlayer as a URL.
        val url = GV.cdn_url + GV.musics_path + "/playlist${id}" + "/play.m3u8"
        Log.d(TAG, url)
        try {
            // reset returns the player to its idle state, so a new data source can be set whatever
            // the player was doing before.
            audioPlayer!!.reset()
            audioPlayer!!.setDataSource(url)
            audioPlayer!!.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // prepareAsync returns at once, and playback starts only when this listener reports that
        // preparation is done.
        audioPlayer!!.setOnPreparedListener { audioPlayer!!.start()
            Log.i(TAG, "play music")
        }
    }
}
