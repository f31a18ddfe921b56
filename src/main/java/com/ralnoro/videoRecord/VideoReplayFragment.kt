/*
 * Plays back the clip at the activity's recordVideoFilePath on a surface view, from the start on
 * each resume, and pauses it on each pause. One ExoPlayer is built lazily with the helper's track
 * selector and reused until onDestroy releases it. The back arrow swaps the record fragment into
 * the container again. The next-step text returns the path to the caller as an activity result and
 * finishes.
 */
package com.ralnoro.videoRecord

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.exoplayer2.SimpleExoPlayer
import com.ralnoro.basis.VideoSourceHelper
import com.ralnoro.videoSettings.VideoSettings
import com.ralnoro.weshow.study.R

class VideoReplayFragment : Fragment(), View.OnClickListener {

    private var player: SimpleExoPlayer? = null
    private var viewModel: VideoSourceHelper? = null

    private var mPreview: SurfaceView? = null
    private val TAG = "JobShowReplay"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.video_replay, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mPreview = view.findViewById(R.id.surface_view)
        requireView().findViewById<ImageView>(R.id.iv_left).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.textNextStep).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        (activity as VideoActivity).immersiveMe()
        startPlayRecording()
    }

    private fun startPlayRecording() {
        if (viewModel == null) {
            viewModel = VideoSourceHelper.getInstance(activity!!.applicationContext)
        }
        if (player == null) {
            player = SimpleExoPlayer.Builder(activity!!.applicationContext)
                    .setTrackSelector(viewModel!!.trackSelector).build()
        }
        // Preparing again on every resume reloads the file at the path. recordVideoFilePath must
        // already be set by the activity's onCreate.
        player!!.prepare(viewModel!!.getPreviewSource((activity as VideoActivity).recordVideoFilePath!!))
        player!!.setVideoSurfaceView(mPreview)
        // Seeking to 0 makes each resume replay from the beginning, not from where onPause
        // stopped.
        player!!.seekTo(0)
        player!!.playWhenReady = true
    }

    /**
     * Keeps the player and its prepared source. Only playback and the surface binding are dropped,
     * and onResume binds them again.
     */
    private fun stopPlayRecording() {
        player!!.playWhenReady = false
        player!!.clearVideoSurfaceView(mPreview)
    }

    override fun onPause() {
        super.onPause()
        stopPlayRecording()
    }

    /**
     * The player kept across resumes is released once the fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        player = null
    }

    private fun showToast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_left -> {
                // Replacing the container removes this fragment without a back stack entry, and
                // its onDestroy then releases the player.
                if (activity != null) {
                    activity!!.supportFragmentManager.beginTransaction()
                            .replace(R.id.container, VideoRecordFragment.newInstance())
                            .commit()
                }
            }
            R.id.textNextStep -> {
                stopPlayRecording()
                val intent = Intent(activity, VideoSettings::class.java)
                // The path travels under the key uploadVideoFilePath in the result delivered to
                // the activity that started VideoActivity.
                intent.putExtra("uploadVideoFilePath", (activity as VideoActivity).recordVideoFilePath!!)
                activity?.setResult(RESULT_OK, intent)
                activity!!.finish()
            }
        }
    }

    companion object {

        fun newInstance(): VideoReplayFragment {
            return VideoReplayFragment()
        }
    }
}
