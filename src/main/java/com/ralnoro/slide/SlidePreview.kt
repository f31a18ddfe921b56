/*
 * Shows the picked photos as a full-screen slideshow over streamed music and returns the user's
 * choice to the activity that started it. onCreate reads the photo URI strings and music id from
 * the intent, adds one hidden ImageView per photo, and starts the audio and a Timer. Every five
 * seconds the Timer fades in the next slide and fades out the one before it, wrapping around at
 * the end. onPause releases the player and cancels the Timer, setting both to null. onResume
 * builds them again.
 */
package com.ralnoro.slide

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.getImmersive
import com.ralnoro.weshow.study.R
import java.util.Timer
import java.util.TimerTask

class SlidePreview() : Activity() {
    private val TAG = "JobShowSlidePreview"

    val ac: AppController = AppController.getInstance()
    var photos: ArrayList<String>? = null
    var musicId: Int? = null
    /**
     * Keys run from 1 to the photo count in photo order, so they match slideIndex.
     */
    var slides: MutableMap<Int, ImageView> = mutableMapOf()
    val model: MainViewModel = ac.model
    var slideContainer: ConstraintLayout? = null
    var slideIndex: Int = 1
    var audioPlayer: MediaPlayer? = null
    var slideTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.slide_preview)
        slideContainer = findViewById<ConstraintLayout>(R.id.slideContainer)
        photos = intent.getStringArrayListExtra("photos")
        // getIntExtra gives 0 when the extra is absent, so musicId is never null after this, which
        // the !! in the Next handler relies on.
        musicId = intent.getIntExtra("musicId", 0)
        Log.d(TAG, "photos are ${photos}")
        Log.d(TAG, "musicId is ${musicId}")
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            setResult(RESULT_CANCELED, intent)
            finish()
        }
        findViewById<TextView>(R.id.btnNext).setOnClickListener {
            // Next sends the same extras back with RESULT_OK; Back sends RESULT_CANCELED.
            intent.putStringArrayListExtra("photos", photos)
            intent.putExtra("musicId", musicId!!)
            setResult(RESULT_OK, intent)
            finish()
        }
        playMusic()
        // Must run before playSlides, because the first tick fires at once and reads slides.
        prepareSlides()
        playSlides()
        // Called after the slides are added, since later children draw on top and would cover the
        // buttons.
        findViewById<ImageView>(R.id.btnBack).bringToFront()
        findViewById<TextView>(R.id.btnNext).bringToFront()
    }

    fun playSlides() {
        slideIndex = 1
        slideTimer = Timer()
        val slideTimerTask = object : TimerTask() {
            override fun run() {
                crossFadeToNextSlide(slideIndex)
                slideIndex++
                // Wrap around to the first slide after the last one
                if (slideIndex > photos!!.size) {
                    slideIndex = 1
                }
            }
        }
        // The first run comes with no delay, then one every 5000 ms. It runs on the Timer's own
        // thread, hence runOnUiThread in crossFadeToNextSlide.
        slideTimer!!.schedule(slideTimerTask, 0, 5000L)
        Log.i(TAG, "play slides")
    }


    private fun crossFadeToNextSlide(index: Int) {
        // With a single photo, once slide 1 is fully shown, later ticks do nothing.
        if (photos!!.size == 1 && slides[1]?.alpha == 1f) return
        val slideToShow = slides[index]!!
        runOnUiThread {
            slideToShow.visibility = View.VISIBLE
            slideToShow.alpha = 0f
            slideToShow.animate().alpha(1f)
                .setDuration(1000)
                .setListener(null)
        }
        Log.i(TAG, "slide show ${index}")
        if (photos!!.size == 1) return
        var lastShowIndex = index - 1
        // The previous slide wraps: with 3 photos, index 1 hides slide 3 and index 2 hides slide
        // 1.
        if (lastShowIndex == 0) lastShowIndex = photos!!.size
        Log.i(TAG, "slide hide ${lastShowIndex}")
        val slideToHide: ImageView = slides[lastShowIndex]!!
        runOnUiThread {
            slideToHide.animate().alpha(0f)
                .setDuration(1000)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        // Set to GONE only when the fade ends, so the slide stays visible while it
                        // fades out.
                        slideToHide.visibility = View.GONE
                    }
                })
        }
    }

    private fun prepareSlides() {
        photos?.let {
            for ((count, uri) in it.withIndex()) {
                val imageView = ImageView(this)
                Log.i(TAG, "Uri is $uri")
                imageView.setImageURI(Uri.parse(uri))
                imageView.visibility = View.GONE
                imageView.alpha = 0f
                // The first photo gets id 101, the second 102.
                imageView.id = 100 + count + 1
                val constraintParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
                )
                slideContainer?.addView(imageView, constraintParams)
                slides[count + 1] = imageView
            }
        }
    }

    fun playMusic() {
        val musicUrl =
            GV.cdn_url + GV.musics_path + "/playlist${musicId}/play.m3u8"
        audioPlayer = MediaPlayer()
        try {
            audioPlayer!!.setDataSource(musicUrl)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns at once; playback starts in the prepared listener.
        audioPlayer!!.prepareAsync()
        audioPlayer!!.setOnPreparedListener {
            audioPlayer!!.start()
            Log.i(TAG, "play_activity audio in playSlide")
        }
    }

    override fun onResume() {
        super.onResume()
        getImmersive(slideContainer as View)
        // The player and the timer let go in onPause start again on return.
        if (audioPlayer == null) playMusic()
        // On first start onCreate has already set both, so neither starts twice.
        if (slideTimer == null) playSlides()
    }

    override fun onPause() {
        super.onPause()
        try {
            // Stops only while playing but always releases. Nulling the player lets onResume tell
            // that it must be rebuilt.
            if (audioPlayer?.isPlaying == true) {
                audioPlayer?.stop()
            }
            audioPlayer?.release()
            audioPlayer = null
            slideTimer?.cancel()
            slideTimer = null
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

}
