/*
 * Shows a vertically swiped pager of pages from OtherSliderAdapter, starting at the position and
 * menu passed in the launching intent. Single taps on the pager play or pause the current page's
 * fragment: the pager's touch listener feeds a gesture detector, and its single-tap callback calls
 * tapPlayOrStop. Video downloads with a logo go through a storage permission flow. Top-level
 * extension functions do the permission check and handle the result, then call back into the
 * annotated handlers here.
 */
package com.ralnoro.otherShow

import android.Manifest
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.FragmentActivity

import com.ralnoro.basis.AppController
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.domain.Video
import com.ralnoro.weshow.study.R

import kotlinx.android.synthetic.main.other_activity.*

import me.kaelaela.verticalviewpager.transforms.DefaultTransformer

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class OtherActivity : FragmentActivity() {
    private val TAG = "JobShowOther"
    private val ac = AppController.getInstance()
    /**
     * Created in initThings. The touch listener dereferences it with !!, so touches must not
     * arrive before initThings runs.
     */
    private var mDetector: GestureDetectorCompat? = null
    /**
     * Index of the page to open, read from the intent extra; it is 0 when the extra is missing.
     */
    var position: Int = 0
    lateinit var sliderAdapter: OtherSliderAdapter
    /**
     * Handed to the adapter before the adapter is attached to the pager. It is an empty string
     * when the intent has no menu extra.
     */
    var menu: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before content is set, so this comes ahead of
        // initThings, which calls setContentView.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        hideSystemUI()
        position = intent.getIntExtra("position", 0)
        menu = intent.getStringExtra("menu") ?: ""
        initThings()
    }

    private fun initThings() {
        setContentView(R.layout.other_activity)
        mDetector = GestureDetectorCompat(this, MyGestureListener())
        sliderAdapter = OtherSliderAdapter(this, supportFragmentManager)
        sliderAdapter.menu = menu
        vertical_viewpager.adapter = sliderAdapter
        vertical_viewpager.setPageTransformer(false, DefaultTransformer())
        // Opens on the page chosen by the caller and animates the scroll to it.
        vertical_viewpager.setCurrentItem(position, true)
        vertical_viewpager.setOnTouchListener(mOnVerticalViewPagerTouchListener)
        // Keeps one page on each side of the current one alive.
        vertical_viewpager.offscreenPageLimit = 1
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null) {
            // Finishes on the press itself rather than on key release, and returns true so the
            // default back handling does not also run.
            if (event.action == KeyEvent.ACTION_DOWN) {
                finish()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        Log.i(TAG, "play activity onresume")
        super.onResume()
    }

    /**
     * Toggles playback on the adapter's current fragment and does nothing when there is none. If
     * the video is set to play, the audio player is playing or the slide timer runs, everything
     * pauses and manualPausing becomes true. Otherwise speech is stopped and everything resumes.
     * For example, with the video paused, no audio playing and the timer stopped, the else branch
     * runs and manualPausing becomes false.
     */
    fun tapPlayOrStop() {
        val frag = sliderAdapter.currentFragment
        if (frag != null) {
            if (frag.videoPlayer != null && frag.videoPlayer!!.playWhenReady
                    || (frag?.audioPlayer?.isPlaying ?: false)
                    || frag?.slideTimerRunning ?: false) {
                frag?.pauseAllIfAvailable()
                frag.manualPausing = true
            } else {
                // Speech is not part of the playing test above. Here it is stopped, not paused,
                // before the other media resume.
                if (frag.tts != null && frag.tts!!.isSpeaking) {
                    frag.tts?.stop()
                }
                frag?.playAllIfAvailable()
                frag.manualPausing = false
            }
        }
    }

    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            Log.d(TAG, "tap in non-Story case, play_activity or stop")
            tapPlayOrStop()
            return super.onSingleTapUp(e)
        }
    }

    private val mOnVerticalViewPagerTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // Returning false leaves the event unconsumed, so the pager still handles swipes while
            // the detector watches for taps.
            mDetector!!.onTouchEvent(event!!)
            return false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This two-argument call takes the extension function in
        // OtherActivityPermissionsDispatcher, not this override, because the arity differs.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Meant to run only once both storage permissions are held; callers reach it through
     * downloadVideoWithLogoWithPermissionCheck.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun downloadVideoWithLogo(video: Video) {
        ac.downloadVideoWithLogo(video, this)
    }

    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onExternalStorageDenied() {
        Toast.makeText(this, "need permission to save continue", Toast.LENGTH_SHORT).show()
    }

    @OnShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showRationaleForExternalStorage(request: PermissionRequest) {
        // Asks for the permissions again right away, without showing any explanation first.
        request.proceed()
    }

    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onExternalStorageNeverAskAgain() {
        // The dialog cannot be dismissed by back or by an outside tap, and its only button closes
        // the activity.
        AlertDialog.Builder(this)
                .setPositiveButton(R.string.dialog_ok,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                finish()
                            }
                        })
                .setCancelable(false)
                .setMessage("please give external storage permission in settings")
                .show()
    }
}
