/*
 * Hosts the video fragments in one container and sets a fixed output path in the app-specific
 * external files directory. The path is exposed as recordVideoFilePath, which the replay fragment
 * reads through a cast. Immersive mode is reapplied on each resume.
 */
package com.ralnoro.videoRecord

import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.ralnoro.basis.getImmersive
import com.ralnoro.weshow.study.R

import java.io.File

class VideoActivity : AppCompatActivity() {
    private var mLayout: FrameLayout? = null
    /**
     * Public so VideoReplayFragment can read it through its activity. It is set in onCreate, so it
     * is null before then.
     */
    var recordVideoFilePath: String? = null
    private val TAG = "JobShowRecord"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_activity)
        mLayout = findViewById(R.id.container)
        val dir: File? = getExternalFilesDir(null)
        Log.d(TAG, "dir is " + dir!!.absolutePath)
        recordVideoFilePath = dir.absolutePath + "/jobshow-000000.mp4"
        Log.d(TAG, "dir is not null, recordVideoFilePath path " + recordVideoFilePath)
        // Adds the record fragment only on a fresh start. After recreation the fragment manager
        // restores whatever fragment was in the container, so adding it again would stack a
        // duplicate.
        if (null == savedInstanceState) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, VideoRecordFragment.newInstance())
                    .commit()
        }
    }

    override fun onResume() {
        Log.d(TAG, "onResume ...")
        immersiveMe()
        super.onResume()
    }

    /**
     * Called here and by the replay fragment. It needs onCreate to have set mLayout first.
     */
    fun immersiveMe() {
        getImmersive(mLayout!!)
    }
}
