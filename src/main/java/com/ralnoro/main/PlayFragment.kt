/*
 * Plays one feed item on a pager page: either a video through ExoPlayer from an HLS playlist, or a
 * picture post shown as a timed cross-fading slideshow with background music from MediaPlayer.
 * When the activity is created, the fragment takes its item at myposition from the AppController
 * store. If the store is not yet long enough, it asks the store to load and waits for a local
 * broadcast named after the menu; fetchVideoFromStore then branches by media type. Playback is
 * started only by playAllIfAvailable, for the visible page at the current position, and stopped by
 * pauseAllIfAvailable. An overlay of text, counters and rights-dependent action buttons is built
 * once, each view added on the UI thread, with actions sent through NetCall and the callback
 * fields at the end of the class.
 */
package com.ralnoro.main

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.Html
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest
import com.alibaba.sdk.android.oss.model.DeleteObjectResult
import com.alibaba.sdk.android.oss.model.ListObjectsRequest
import com.github.ybq.android.spinkit.style.ThreeBounce
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.video.VideoListener
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.ImageHelp
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.VideoSourceHelper
import com.ralnoro.channel.MyChannelsActivity
import com.ralnoro.domain.Video
import com.ralnoro.student.StudentList
import com.ralnoro.videoSettings.VideoSettings
import com.ralnoro.weshow.study.R

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

import kotlin.jvm.internal.Ref

/**
 * The suppression covers the deprecated platform calls used below, such as setUserVisibleHint,
 * Display.getHeight/getWidth and Resources.getColor(int).
 */
@Suppress("DEPRECATION")
class PlayFragment: Fragment() {

    internal val TAG = "PlayFragment"

    /**
     * Stays null for picture posts, and until the UI-thread runnable posted by prepareVideo has
     * run; it is released in onDestroy.
     */
    var videoPlayer: SimpleExoPlayer? = null
    /**
     * Assigned only inside prepareVideo, from MainActivity's slider adapter; reading it before
     * that throws, because it is lateinit.
     */
    lateinit var viewModel: VideoSourceHelper
    lateinit var item_layout: RelativeLayout
    lateinit var videoView: TextureView
    /**
     * Set once by fetchVideoFromStore; while it is non-null, further fetches return at once, so
     * the player or slideshow is prepared only once.
     */
    var video: Video? = null
    var mediaSource: MediaSource? = null

    /**
     * Screen size in pixels, captured in onCreate; the right-hand button margins and the text
     * bottom margins are percentages of these values, not of the layout's size.
     */
    var height = 0
    var width = 0

    var scrollTextView: TextView? = null
    var stayTextView: TextView? = null
    var speakButtonView: TextView? = null
    var leftArrowView: ImageView? = null
    var searchView: ImageView? = null
    var likeCountView: TextView? = null
    var messageCountView: TextView? = null
    var buyView: TextView? = null
    var headView: ImageView? = null
    var likeView: ImageView? = null
    var phoneView: ImageView? = null
    var messageView: ImageView? = null
    var shareView: ImageView? = null
    var wechatView: ImageView? = null
    var playButton: ImageView? = null
    var auditButton: ImageView? = null
    var deleteButton: ImageView? = null
    var hotAddButton: ImageView? = null
    var hotDeductButton: ImageView? = null
    var likesAddButton: ImageView? = null
    var bonusAddButton: ImageView? = null
    var bonusDeductButton: ImageView? = null
    var studentButton: ImageView? = null
    var videoSettingsButton: ImageView? = null

    var manualPausing: Boolean = false
    /**
     * Keeps countVideoViews to at most one request per fragment instance.
     */
    var viewVideoCalled: Boolean = false
    /**
     * Set to the name of the request just before each NetCall that uses silentCallback.
     */
    var silentCallbackFor = "none"

    /**
     * Slide image views keyed by 1-based picture index, matching slideIndex and the numOfPictures
     * wrap used in crossFadeToNextSlide.
     */
    var slides: MutableMap<Int, ImageView> = mutableMapOf<Int, ImageView>()
    var slideTimer: Timer? = null
    /**
     * Index of the next picture to fade in; it cycles 1..numOfPictures, e.g. 1,2,3,1 for three
     * pictures.
     */
    var slideIndex = 1
    /**
     * A cancelled java.util.Timer cannot be rescheduled, so this flag and slideTimer are paired:
     * start creates a new Timer, pause cancels it and clears the flag.
     */
    var slideTimerRunning = false
    var slideReady = false

    var audioPlayer: MediaPlayer? = null
    /**
     * Set by the MediaPlayer prepared listener; playAllIfAvailable starts the audio only after
     * this is true, because starting before preparation is an illegal state.
     */
    var audioPlayerReady = false

    var screenHided = false
    var tts: TextToSpeech? = null

    /**
     * Mirrors the last setUserVisibleHint value; playback and the error skip in playerCallback
     * both require it.
     */
    var iAmVisible = false
    var progressBar: ProgressBar? = null

    /**
     * Makes loadAllImageButtonsAndTextAndTTS run its body once, so repeated ready states or play
     * taps do not add duplicate overlay views.
     */
    var loadAll = false
    var delcount = 0

    /**
     * Together these select the fragment's item in ac's store; mymenu is also the broadcast action
     * that loadOrFetch listens for.
     */
    var mymenu: String = ""
    var myposition: Int = 0

    val ac = AppController.getInstance()
    val session = ac.session
    val model = ac.model
    /**
     * Percentage points of screen height added to p after each right-column button, so the next
     * button sits lower; e.g. p goes 14, 22, 30.
     */
    val buttonGap = 8

    /**
     * Fires when the store announces new items for mymenu; it fetches only once the store holds
     * more than myposition items, e.g. position 5 needs at least 6.
     */
    val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (ac.videosInStore(mymenu) > myposition) fetchVideoFromStore()
        }
    }

    /**
     * The activity is checked again inside the runnable, because the runnable may run after the
     * fragment has been detached.
     */
    private fun showMessage(message: String) {
        if (activity == null) return
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                if (activity == null) return
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

            }
        })

    }

    /**
     * If the store already covers myposition, the item is fetched now. Otherwise a load is
     * requested: always for Browse and Audit, and for Message only from position 0 when the store
     * is empty. Other menus request nothing and just wait. In each of these cases the receiver is
     * registered.
     */
    fun loadOrFetch() {
        if (context == null) return
        if (ac.videosInStore(mymenu) > myposition) {
            fetchVideoFromStore()
        } else {
            if (mymenu == "Browse") {
                ac.loadVideos(mymenu)
            } else if (mymenu == "Message") {
                if (ac.videosInStore(mymenu) == 0 && myposition == 0) ac.loadVideos(mymenu)
            } else if (mymenu == "Audit") {
                ac.loadVideos(mymenu)
            }
            LocalBroadcastManager.getInstance(context!!)
                    .registerReceiver(mMessageReceiver, IntentFilter(mymenu));
        }
    }


    /**
     * Called again after a broadcast; the null check on video makes later calls no-ops once an
     * item is held.
     */
    fun fetchVideoFromStore() {
        if (video != null) return

        video = ac.getStore(myposition, mymenu)

        // Media types other than video and picture prepare nothing; the receiver is still
        // unregistered below.
        if (video?.media == Video.Media.video) {
            prepareVideo()
        } else if (video?.media == Video.Media.picture) {
            prepareSlide()
        }

        // Once an item has been taken, no further store broadcasts are needed for this page.
        if (context != null)  LocalBroadcastManager.getInstance(context!!).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Wraps every run of word characters in its own clickable span; e.g. "Hi there" gives spans
     * [0,2) and [3,8), each of which receives its offsets and the spannable.
     */
    private fun makeClickableSpanText(stringToRead: String): SpannableString {
        val spannable = SpannableString(stringToRead)
        val pattern = Pattern.compile("\\w+")
        val matcher = pattern.matcher(spannable)

        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            val clickableSpan = PlayFragmentClickableSpan(this, Ref.ObjectRef<Any?>().apply { element = spannable }, start, end)
            spannable.setSpan(clickableSpan, start, end, 0)
        }

        return spannable
    }

    /**
     * Sets the guard flag after sending, so the request goes out once even though
     * onPlayerStateChanged calls this on every state change past 4 s.
     */
    fun countVideoViews() {
        if (!viewVideoCalled && video != null) {
            Log.d(TAG, "player callbac study video yes yes count" )
            silentCallbackFor ="countVideoViews"
            NetCall.getInstance().countVideoViews(video!!.id.toString(), silentCallback)
            viewVideoCalled = true
        }
    }

    /**
     * A picture post needs music: without it, this returns before any slide is prepared, so such a
     * post never shows its pictures.
     */
    private fun prepareSlide() {
        if (activity == null || video == null || video!!.music == null|| context == null)  return

        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                // The TextureView is taken out of the layout because picture posts draw only the
                // slide images.
                item_layout.removeView(videoView);
            }
        })

        // The playlist URL has the form cdn_url + musics_path + "/playlist" + music id +
        // "/play.m3u8", the same pattern that prepareVideo uses with the video id.
        val musicUrl = "" + GV.cdn_url + GV.musics_path + "/playlist" + video!!.music!!.id + "/play.m3u8"

        this.audioPlayer = MediaPlayer()
        try {
            this.audioPlayer!!.setDataSource(musicUrl)
            // prepareAsync returns at once; readiness is reported through the prepared listener
            // set below, and a failure here is only logged, leaving audioPlayerReady false.
            this.audioPlayer!!.prepareAsync()
        } catch (e: Exception) {
            Log.d(TAG, "setDataSource exception")
            e.printStackTrace()
        }

        audioPlayer!!.setOnPreparedListener(object: MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer?) {
                audioPlayerReady = true
            }
        })

        // Loads the first slide (slideIndex starts at 1) and passes a callback that receives the
        // load result.
        prepareNextSlide(slideIndex, PlayFragmentPrepareSlideCallback(this))
    }

    /**
     * Runs only for picture posts, only when not already running, and only after the first slide
     * is ready; calling it early is a harmless no-op.
     */
    fun startFlippingPhotos() {
        if (video?.media != Video.Media.picture)  return
        if (slideTimerRunning) return
        if (!slideReady) return
        slideTimerRunning = true

        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                progressBar?.visibility = GONE
                playButton?.visibility = GONE
            }
        })

        // The task runs on the Timer's background thread with no initial delay and then every 7000
        // ms; the fade and the slide loading are posted back to the UI thread.
        slideTimer = Timer()
        slideTimer!!.schedule( object: TimerTask() {
            override fun run() {
                crossFadeToNextSlide(slideIndex)

                ++slideIndex
                // Wraps after the last picture; e.g. with 3 pictures, index 3 becomes 4 and resets
                // to 1. The next slide is then preloaded with an empty callback.
                if (slideIndex > video!!.numOfPictures!!) slideIndex = 1

                prepareNextSlide(slideIndex, {})
            }
        }, 0, 7000)
    }

    fun pauseFlippingPhotos() {
        if (video?.media != Video.Media.picture)  return
        if (!slideTimerRunning) return

        // The Timer cannot be reused after cancel, which is why startFlippingPhotos creates a new
        // one.
        slideTimer?.cancel()
        slideTimerRunning = false
    }

    /**
     * Fades the slide at index from 0 to 1 over 1000 ms and fades the previous slide out at the
     * same time, so one tick of the timer swaps the pictures.
     */
    private fun crossFadeToNextSlide(index: Int) {
        if (activity == null || video == null) return
        // With a single picture that is already fully shown, there is nothing to cross-fade to, so
        // each timer tick is skipped.
        if (video!!.numOfPictures != null && video!!.numOfPictures == 1 && slides[1] != null && slides[1]!!.alpha == 1f) return
        // A slide that has not finished loading is skipped; that tick shows no change.
        if (!slides.contains(index)) return

        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                slides[index]!!.visibility = View.VISIBLE
                slides[index]!!.alpha = 0f
                slides[index]!!.animate()
                        .alpha(1f)
                        .setDuration(1000)
                        .setListener(null)

                // The previous index wraps backward; e.g. index 1 with 3 pictures fades out slide
                // 3.
                var lastIndex = index - 1
                if (lastIndex == 0) lastIndex = video!!.numOfPictures!!

                // A single picture has no predecessor to fade out, since its predecessor would be
                // itself.
                if (video!!.numOfPictures != null && video!!.numOfPictures == 1) return

                if (slides.contains(lastIndex)) {
                    // The listener receives the outgoing slide view, to act on it when its fade
                    // ends.
                    slides[lastIndex]!!.animate()
                            .alpha(0f)
                            .setDuration(1000)
                            .setListener(CrossFadeAnimatorListener(slides[lastIndex]!!))
                }
            }
        })
    }

    /**
     * Slide loading always runs on the UI thread; onLoaded receives a Boolean result from
     * PlayFragmentPrepareNextSlideTask.
     */
    private fun prepareNextSlide(index: Int, onLoaded: (Boolean) -> Unit) {
        if (activity == null)  return

        activity?.runOnUiThread(PlayFragmentPrepareNextSlideTask(this, index, onLoaded))
    }

    /**
     * All player setup runs on the UI thread. It needs the hosting activity to be MainActivity,
     * with a slider adapter that holds a viewModel; without one the page stays without a player.
     */
    private fun prepareVideo() {
        if (activity == null)  return

        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                if (activity == null || video == null || context == null) {
                    Log.d(TAG, "prepareVideo quit coz no activity, video, context")
                    return
                }
                val mainActivity:MainActivity = activity as MainActivity
                val sliderAdapter = mainActivity.sliderAdapter
                // The player shares the adapter's track selector and builds its HLS source through
                // the viewModel, so this assignment must come before the player is created.
                viewModel = sliderAdapter?.viewModel ?: run{
                    Log.d(TAG, "prepareVideo quit coz no sliderAdapter?.viewModel" )
                    return
                }

                videoPlayer = SimpleExoPlayer.Builder(context!!).setTrackSelector(viewModel.trackSelector).build()

                val url = "" + GV.cdn_url + GV.videos_path + "/playlist" + video!!.id + "/play.m3u8"
                Log.d(TAG, url)
                mediaSource = viewModel.getHlsSource(url)
                // The listeners are added after prepare; the size listener resizes videoView and
                // the event listener builds the overlay once the player is ready.
                videoPlayer!!.prepare(mediaSource!!)
                videoPlayer!!.addVideoListener(videoListener)
                videoPlayer!!.addListener(playerCallback)
                videoPlayer!!.setVideoTextureView(videoView)
                // Seeks to 100 ms before playWhenReady is set; playback itself starts only from
                // playAllIfAvailable.
                videoPlayer!!.seekTo(100 )
            }
        })
    }

    /**
     * Fits the video to the screen width or height while keeping its aspect ratio. The size is
     * taken from view's params and always written to videoView, so callers pass videoView.
     */
    fun setMyViewSize(view: View, width: Int, height: Int) {
        var layoutParams:  ViewGroup.LayoutParams = view.layoutParams

        if (activity == null) {
            Log.d(TAG, "setMyViewSize quit coz no activity")
            return
        }
        val wm: WindowManager = activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val screenHeight = wm.defaultDisplay.height
        val screenWidth  = wm.defaultDisplay.width

        val winration = screenHeight.toFloat() / screenWidth.toFloat()
        val videoration = height.toFloat() / width.toFloat()

        // Height/width ratios decide the fit. E.g. a 1080x2340 screen (2.17) with 1280x720 video
        // (0.56) fills the width: 1080 x 720*1080/1280 = 607. A 720x1600 video (2.22) fills the
        // height instead: 720*2340/1600 = 1053 x 2340.
        if (winration >= videoration){
            layoutParams.width = screenWidth
            layoutParams.height = (height.toFloat()*(screenWidth.toFloat()/width.toFloat())).toInt()

        }else{
            Log.d(TAG, "winration < videoration")
            layoutParams.width = (width.toFloat()*(screenHeight.toFloat()/height.toFloat())).toInt()
            layoutParams.height = screenHeight
        }
        videoView.layoutParams = layoutParams
    }

    /**
     * Resumes every playback path that exists for the item (player, music, slideshow), hides the
     * play button and makes sure the overlay has been built.
     */
    fun playAllIfAvailable() {
        // Only a fragment that is visible and whose position equals ac.getMyPosition() may play; the
        // others stay paused.
        if (!iAmVisible || myposition != ac.getMyPosition()) {
            Log.d(TAG, "$myposition playAllIfAvailable not visible/position, quit")
            return
        }
        Log.d(TAG, "$myposition ac ${ac.getMyPosition()} playAllIfAvailable play")
        // Only flips playWhenReady when it is false, which avoids repeated calls into the player.
        videoPlayer?.apply {
            if (!playWhenReady) playWhenReady = true
        }

        try {
            // The music starts only once prepared and not already playing; MediaPlayer exceptions
            // here are logged and do not stop the rest of this method.
            if (audioPlayer != null && !audioPlayer!!.isPlaying() && audioPlayerReady) {
                audioPlayer!!.start()
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }

        // Does nothing for video posts or before the first slide is ready.
        startFlippingPhotos()
        playButton?.visibility = GONE
        // Building the overlay here also covers picture posts, which never reach the player's
        // ready state.
        loadAllImageButtonsAndTextAndTTS()
    }

    /**
     * Undoes playAllIfAvailable without any visibility check, and shows the play button so that
     * playback can be resumed by a tap.
     */
    fun pauseAllIfAvailable() {
        videoPlayer?.apply {
            if (playWhenReady) playWhenReady = false
        }

        try {
            if (audioPlayer != null && audioPlayer!!.isPlaying()) {
                audioPlayer!!.pause()
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }

        pauseFlippingPhotos()
        playButton?.visibility = VISIBLE
    }

    /**
     * The listener receives this fragment; TTS is created only for speak posts with a non-CJK
     * intro, as decided in loadAllImageButtonsAndTextAndTTS.
     */
    private fun initTTS() {
        tts = TextToSpeech(activity, TtsInitListener(this))
    }

    /**
     * The screen size must be read here, because every percentage-based overlay margin is computed
     * from it. A missing activity at this point throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wm: WindowManager = this.activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        height = wm.defaultDisplay.height
        width = wm.defaultDisplay.width

        myposition = arguments?.getInt("position") ?: 0
        // With arguments, a missing "menu" string throws here; without arguments, the menu is
        // empty and the position is 0.
        mymenu = if (arguments != null) arguments!!.getString("menu")!! else ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.play_fragment, container, false)
        videoView = view.findViewById(R.id.video_view)
        item_layout = view.findViewById(R.id.item_layout)
        progressBar = view.findViewById(R.id.spin_kit)
        progressBar!!.setIndeterminateDrawable(ThreeBounce())
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The menu from the arguments is replaced by ac's current menu before the store lookup.
        mymenu = ac.currentMenu
        loadOrFetch()
    }

    /**
     * Builds the whole overlay once, and only after an item is held and the fragment is attached;
     * otherwise it returns without setting loadAll, so a later call can retry.
     */
    fun loadAllImageButtonsAndTextAndTTS() {
        if (loadAll) return
        if (video == null || activity == null || context == null)  return

        // Must run before loadAllImageButtons: the like and message counters align to
        // scrollTextView's id, and runnables posted to the UI thread keep their order.
        loadScrollText()

        // TTS and the speak button need a non-blank intro that ImageHelp.isCJK rejects.
        // loadStayText makes the same check to decide whether the words are clickable.
        if (video!!.speak!!) {
            loadStayText()
            if (video!!.intro != null && video!!.intro!!.trim().toString()!= "" && !ImageHelp.isCJK(video!!.intro!!)) {
                loadSpeakButton()
                initTTS()
            }
        }

        loadAllImageButtons()


        loadAll = true
    }

    /**
     * bringToFront moves a view to the end of its parent's child list, so the views called later
     * end up on top; studentButton is topmost.
     */
    fun bringAllButtonsToFront() {
        if (activity == null)  return

        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                leftArrowView?.bringToFront()
                searchView?.bringToFront()
                headView?.bringToFront()
                likeView?.bringToFront()
                likeCountView?.bringToFront()
                messageView?.bringToFront()
                messageCountView?.bringToFront()
                shareView?.bringToFront()
                wechatView?.bringToFront()
                phoneView?.bringToFront()
                scrollTextView?.bringToFront()
                stayTextView?.bringToFront()
                playButton?.bringToFront()
                progressBar?.bringToFront()
                videoSettingsButton?.bringToFront()
                auditButton?.bringToFront()
                deleteButton?.bringToFront()
                speakButtonView?.bringToFront()
                hotAddButton?.bringToFront()
                hotDeductButton?.bringToFront()
                likesAddButton?.bringToFront()
                buyView?.bringToFront()
                bonusAddButton?.bringToFront()
                bonusDeductButton?.bringToFront()
                studentButton?.bringToFront()
            }
        })
    }

    /**
     * Right-column buttons stack downward: each one is placed at p percent of screen height and
     * then advances p by buttonGap. Buttons that are skipped leave no gap, except the audit slot.
     */
    fun loadAllImageButtons() {
        if (video == null || activity == null || context == null)  return

        val user = ac.currentUser

        // The search button is shown only for the appCode value "1001".
        if (GV.appCode == "1001") {
            searchView = loadRightImageButton(R.drawable.search_cat, width * 6 / 100, height * 6 / 100, 26, object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (!session.isLoggedIn()) {
                        ac.gotoActivityClass = MyChannelsActivity::class.java
                        session.login()
                    } else {
                        startActivity(Intent(activity, MyChannelsActivity::class.java))
                    }
                }
            })
        }
        // Starts the stack at 14% of screen height; e.g. on a 2340 px screen the first optional
        // button gets topMargin 327 px and marginEnd 6% of width.
        var p = buttonGap + 6
        // The owner of the post gets the settings view in the head slot, and everyone else gets
        // the author's head view; this compares the author id as a string with the session id.
        if (session.isLoggedIn() && video?.user?.id.toString() == ac.session.id) {
            headView = loadSettingsView()
        } else {
            headView = loadHeadView()
        }
        likeView = loadLikeView()
        likeCountView = loadLikeCountView()
        messageView = loadMessageView()
        shareView = loadShareView()
        messageCountView = loadMessageCountView()

        // A buy view is added only when productCode is present and not blank.
        if (video?.productCode != null && video?.productCode?.trim().toString() != "") {
            buyView = loadBuyView()
        }

        // The phone button needs both the post's phone flag and an author phone number. A tap
        // without login only calls login; with login it opens the dialer and reports the call.
        if (video?.phone ?: false && video?.user?.phone != null) {
            phoneView = loadRightImageButton(R.drawable.phone_white, width * 6/100, height * p/100, 35, object: View.OnClickListener {
                override fun onClick(view: View?) {
                    ac.gotoActivityClass = null
                    if (!ac.session.isLoggedIn()) {
                        ac.session.login()
                        return
                    }
                    callPhone(video!!.user!!.phone!!)
                    silentCallbackFor = "callYou"
                    NetCall.getInstance().callYou(video!!.id!!.toString(), silentCallback)
                }
            })
            p += buttonGap
        }

        if (video?.wechat ?: false && video?.user?.wechat != null){
            // A contact value that contains "@" is treated as an email address and gets the email
            // icon and action; any other value is copied and the messaging app is opened.
            val picRes = if (video!!.user!!.wechat!!.contains("@")) R.drawable.email else R.drawable.wechat_white
            wechatView = loadRightImageButton(picRes, width * 6/100, height * p/100, 35, object: View.OnClickListener {
                override fun onClick(view: View?) {
                    ac.gotoActivityClass = null
                    if (!ac.session.isLoggedIn()) {
                        ac.session.login()
                        return
                    }
                    if (picRes == R.drawable.wechat_white) {
                        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Label", video!!.user!!.wechat))
                        showMessage(" 微信" + video!!.user!!.wechat + "已复制" )
                        goWechat()
                    } else {
                        goEmail()
                    }
                }
            })
            p += buttonGap
        }

        // Users with the "hot" right get two buttons, add and deduct, stacked one gap apart.
        if (user?.rights?.contains("hot") ?: false) {
            hotAddButton = loadRightImageButton(R.drawable.hot, width * 6/100, height * p/100, 35, object: View.OnClickListener {
                override fun onClick(view: View?) {
                    NetCall.getInstance().hotChangeVideo(video!!.id!!.toString(), "add", generalMessageCallback)
                }
            })
            p += buttonGap
        }

        if (user?.rights?.contains("hot") ?: false) {
            hotDeductButton = loadRightImageButton(R.drawable.hot_not, width * 6/100, height * p/100, 35, object: View.OnClickListener {
                override fun onClick(view: View?) {
                    NetCall.getInstance().hotChangeVideo(video!!.id!!.toString(), "deduct", generalMessageCallback)
                }
            })
            p += buttonGap
        }

        if (user?.rights?.contains("like") ?: false) {
            likesAddButton = loadRightImageButton(R.drawable.like_red, width * 6/100, height * p/100, 35, object: View.OnClickListener {
                override fun onClick(view: View?) {
                    NetCall.getInstance().likesAddVideo(video!!.id!!.toString(), generalMessageCallback)
                }
            })
            p += buttonGap
        }

        // The "videoBonus" right adds two buttons, so p advances twice in this branch.
        if (user?.rights?.contains("videoBonus") ?: false) {
            bonusAddButton = loadRightImageButton(R.drawable.money_add, width * 6/100, height * p/100, 35, object: View.OnClickListener {
                override fun onClick(view: View?) {
                    NetCall.getInstance().bonusChangeVideo(video!!.id!!.toString(), "add", generalMessageCallback)
                }
            })
            p += buttonGap
            bonusDeductButton = loadRightImageButton(R.drawable.money_deduct, width * 6/100, height * p/100, 35, object: View.OnClickListener {
                override fun onClick(view: View?) {
                    NetCall.getInstance().bonusChangeVideo(video!!.id!!.toString(), "deduct", generalMessageCallback)
                }
            })
            p += buttonGap
        }

        // The icon follows the status: hlsDone shows the new-audit icon and audited shows the ok
        // icon; both send the same auditVideo request. With any other status no button is added,
        // but p still advances.
        if (user?.rights?.contains("audit") ?: false) {
            if (video!!.status == Video.Status.hlsDone) {
                auditButton = loadRightImageButton(R.drawable.audit_new, width * 6/100, height * p/100, 35, object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        NetCall.getInstance().auditVideo(video!!.id!!.toString(), auditVideoCallback)
                    }
                })
            }
            if (video!!.status == Video.Status.audited) {
                auditButton = loadRightImageButton(R.drawable.audit_ok, width * 6/100, height * p/100, 35, object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        NetCall.getInstance().auditVideo(video!!.id!!.toString(), auditVideoCallback)
                    }
                })
            }
            p += buttonGap
        }

        // The delete button appears only in the Audit menu, and only for users with the "delete"
        // right.
        if (mymenu == "Audit") {
            if (user?.rights?.contains("delete") ?: false) {
                deleteButton = loadRightImageButton(R.drawable.delete, width * 6/100, height * p/100, 35, DeleteClickListener(this))
                p += buttonGap
            }
        }

        if (user?.rights?.contains("maple_teacher") ?: false) {
            studentButton = loadRightImageButton(R.drawable.punish, width * 6/100, height * p/100, 35, object: View.OnClickListener {
                override fun onClick(view: View?) {
                    if (activity == null) return
                    val intent: Intent = Intent(activity, StudentList::class.java)
                    intent.putExtra("userId", ac.currentUser!!.id.toString())
                    startActivity(intent)
                }
            })
            p += buttonGap
        }

        if (user?.rights?.contains("setting") ?: false) {
            videoSettingsButton = loadRightImageButton(R.drawable.settings, width * 6/100, height * p/100, 35, object: View.OnClickListener {
                override fun onClick(view: View?) {
                    if (context ==null) return
                    val intent: Intent = Intent(context, VideoSettings::class.java)
                    intent.putExtra("video", video!!)
                    intent.putExtra("uploading", false)
                    startActivity(intent)
                }
            })
            p += buttonGap
        }

        // Centred horizontally: marginEnd = (width - 64) * 50/100 - 32; e.g. width 1080 gives 476
        // px, with a top margin of 40% of height and a size of 60 dp.
        playButton = loadRightImageButton(R.drawable.play, (width - 64) * 50/100 - 32, height * 40/100, 60, object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Any speech in progress is stopped before playback resumes.
                if (tts != null && tts!!.isSpeaking()) {
                    tts!!.stop()
                }
                playAllIfAvailable()
                manualPausing=false
            }
        })
    }

    /**
     * Lists the bucket's objects under prefix and hands the listing to DeleteFolderTask;
     * waitUntilFinished blocks the calling thread until that listing task completes.
     */
    fun deleteFolderFromAliyunOss(prefix: String) {
        val oss: OSSClient? = ac.ossClient

        val listObjectRequest = ListObjectsRequest("my-hangzhou")

        listObjectRequest.setPrefix(prefix)
        Log.d(TAG, "prefix is " + prefix)

        var result = oss?.asyncListObjects(listObjectRequest, DeleteFolderTask(this))
        result?.waitUntilFinished()

    }

    /**
     * Deletes a single object from the named bucket, and only when ac holds an OSS client.
     */
    fun deleteFromAliyunOss(objectKey: String) {
        val oss: OSSClient? = ac.ossClient
        if (oss == null) {
            Log.d(TAG, "uploadToAliyunOss quit coz no ossClient initialized")
            return
        }

        Log.d(TAG, "objectKey is " + objectKey)
        val delete = DeleteObjectRequest("my-hangzhou", objectKey)

        // Asynchronous; DeleteFromOssTask counts delcount down and deletes the db record after the
        // last object.
        oss.asyncDeleteObject(delete, DeleteFromOssTask(this))
    }

    /**
     * Releases the player, the music, the slide timer and TTS, and drops the store receiver, in
     * case no item ever arrived to unregister it.
     */
    override fun onDestroy() {
        super.onDestroy()

        videoPlayer?.release();
        audioPlayer?.release();
        slideTimer?.cancel()
        tts?.stop()
        tts?.shutdown()
        if (context != null) LocalBroadcastManager.getInstance(context!!).unregisterReceiver(mMessageReceiver);
    }

    /**
     * The like button is disabled before the request is sent, so further taps do nothing while it
     * is off; the result goes to LikeVideoCallback.
     */
    fun likeVideo() {
        likeView?.setEnabled(false);
        NetCall.getInstance().likeVideo(video!!.id!!.toString(), LikeVideoCallback(this))
    }

    /**
     * Adds a single-line marquee along the bottom, between a 75 dp start margin and a 152 dp end
     * margin, which leaves room for the counters on the right.
     */
    fun loadScrollText() {
        if (activity == null)  return

        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                if (activity == null || context == null || video == null)  return
                scrollTextView = TextView(context);
                if (scrollTextView == null) return
                scrollTextView!!.setSelected(true)
                var scrollText = ""
                // Admins, auditors and the post's owner see the date, the id, the post's bonus and
                // the author's daily bonus.
                if (session.isLoggedIn() && (session.getRole() == "admin" || session.getRole() == "auditor" || video?.user?.id == ac.currentUser?.id)) {
                    scrollText = "" + (video?.date ?: "") + " #" + video?.id +
                            " earned " + (video?.bonus ?: "0") + " " +
                            (video?.user?.bonusDate ?: "today") + " earned " + (video?.user?.bonusToday ?: "0")
                } else if ((video?.bonus ?:0) > 0 || (video?.id ?: 0) < 3500) {
                    scrollText = "" + " earned "  + (video?.bonus ?: "50")
                }

                scrollText += " " + (video?.intro ?: "")
                if (video?.music != null) {
                    scrollText += " music:" + video!!.music!!.singer + "-" + video!!.music!!.name
                }
                scrollTextView!!.setText(scrollText)

                scrollTextView!!.setId(View.generateViewId());
                scrollTextView!!.setTextColor(resources.getColor(R.color.colorGreyDark));
                scrollTextView!!.setBackgroundColor(resources.getColor(R.color.colorWhite));
                scrollTextView!!.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                scrollTextView!!.setSingleLine(true);
                scrollTextView!!.setFocusableInTouchMode(true)
                // Focus in touch mode, together with setSelected(true) above, lets the marquee
                // scroll without user interaction.
                scrollTextView!!.setMarqueeRepeatLimit(10000)

                val scrollParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT)
                scrollParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                scrollParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);



                val left =  TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 75f, resources.displayMetrics).toInt()
                val right =  TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 152f, resources.displayMetrics).toInt()
                scrollParams.setMarginStart(left);
                scrollParams.setMarginEnd(right);
                // Sits at 6% of screen height in the Story menu and at 12% elsewhere, e.g. 140 px
                // or 281 px on a 2340 px screen.
                if (ac.currentMenu == "Story") {
                    scrollParams.bottomMargin = height * 6/100;
                } else {
                    scrollParams.bottomMargin = height * 12/100;
                }
                item_layout.addView(scrollTextView, scrollParams);
            }
        })
    }

    /**
     * Shows the intro as up to four lines of 20 sp text, above the marquee: at 14% of height in
     * Story and 24% elsewhere.
     */
    fun loadStayText() {
        if (activity == null)  return

        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                if (activity == null || context == null || video == null)  return
                stayTextView = TextView(context);
                if (stayTextView == null) return
                stayTextView!!.setId(View.generateViewId());
                stayTextView!!.setTextColor(resources.getColor(R.color.colorGrey));
                stayTextView!!.setMaxLines(4);
                stayTextView!!.setSingleLine(false);
                stayTextView!!.setTextSize(20F);

                // Same condition as for TTS: only a speakable intro gets per-word clickable spans.
                if (video!!.speak!! && video!!.intro != null && video!!.intro!!.trim()
                                .toString() != "" && !ImageHelp.isCJK(video!!.intro!!)) {
                    stayTextView!!.setText(makeClickableSpanText((video?.intro ?: "")))
                } else {
                    stayTextView!!.setText((video?.intro ?: ""));
                }
                // LinkMovementMethod is what lets taps reach the clickable spans.
                stayTextView!!.setMovementMethod(LinkMovementMethod.getInstance())

                val stayParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                stayParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                stayParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                stayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                val left =  TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 27f, resources.displayMetrics).toInt()
                val right =  TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 60f, resources.displayMetrics).toInt()

                stayParams.setMarginStart(left);
                stayParams.setMarginEnd(right);

                if (ac.currentMenu == "Story") {
                    stayParams.bottomMargin = height * 14/100;
                } else {
                    stayParams.bottomMargin = height * 24/100;
                }
                item_layout.addView(stayTextView, stayParams)
            }
        })
    }

    /**
     * The button itself is built in PlayFragmentLoadSpeakButtonTask on the UI thread.
     */
    fun loadSpeakButton() {
        if (activity == null)  return
        activity?.runOnUiThread(PlayFragmentLoadSpeakButtonTask(this))
    }

    /**
     * Returns the view only when called on the UI thread: runOnUiThread then runs the runnable at
     * once and fills the Ref. Called from another thread, the runnable is posted and null is
     * returned.
     */
    fun loadMessageView():ImageView? {
        val imageView = Ref.ObjectRef<ImageView?>()

        if (activity == null)  return imageView.element

        activity?.runOnUiThread(MessageViewRunnable(this, imageView))

        return imageView.element
    }

    fun loadShareView():ImageView? {
        val imageView = Ref.ObjectRef<ImageView?>()

        if (activity == null)  return imageView.element

        activity?.runOnUiThread(ShareViewRunnable(this, imageView))

        return imageView.element
    }

    fun loadBuyView():TextView? {
        val textView = Ref.ObjectRef<TextView?>()

        if (activity == null)  return textView.element

        activity?.runOnUiThread(BuyViewRunnable(this, textView))

        return textView.element
    }

    fun loadLikeView():ImageView? {
        val imageView = Ref.ObjectRef<ImageView?>()

        if (activity == null)  return imageView.element

        activity?.runOnUiThread(LikeViewRunnable(this, imageView))

        return imageView.element
    }

    /**
     * Same return rule as the Ref-based loaders: the local is set only if the runnable has already
     * run on the UI thread.
     */
    fun loadLikeCountView():TextView? {
        var textView:TextView? = null

        if (activity == null)  return textView

        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                if (activity == null || context == null || video == null)  return
                textView = TextView(context);
                if (textView == null) return

                textView!!.setText((video?.likes ?: 0).toString())
                textView!!.setTextSize(11F)
                textView!!.setTextColor(resources.getColor(R.color.font_white));

                val right =  TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 18f, resources.displayMetrics).toInt()
                val bottom =  TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, -2f, resources.displayMetrics).toInt()
                val layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                // Aligns with the bottom of scrollTextView, so loadScrollText must already have
                // run, or the !! throws.
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, scrollTextView!!.id);
                layoutParams.setMarginEnd(right);
                layoutParams.bottomMargin = bottom

                item_layout.addView(textView, layoutParams)
            }
        })

        return textView
    }

    /**
     * Matches loadLikeCountView, but shows the message count and uses a 62 dp end margin so it
     * sits left of the like count.
     */
    fun loadMessageCountView(): TextView? {
        var textView:TextView? = null

        if (activity == null)  return textView

        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                if (activity == null || context == null || video == null)  return
                textView = TextView(context);
                if (textView == null) return

                textView!!.setText((video?.countsOfMessages ?: 0).toString())
                textView!!.setTextSize(11F)
                textView!!.setTextColor(resources.getColor(R.color.font_white));

                val right =  TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 62f, resources.displayMetrics).toInt()
                val bottom =  TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, -2f, resources.displayMetrics).toInt()
                val layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, scrollTextView!!.id);
                layoutParams.setMarginEnd(right);
                layoutParams.bottomMargin = bottom

                item_layout.addView(textView, layoutParams)
            }
        })

        return textView
    }

    fun loadSettingsView():ImageView? {
        val imageView = Ref.ObjectRef<ImageView?>()

        if (activity == null)  return imageView.element

        activity?.runOnUiThread(SettingsViewRunnable(this, imageView))

        return imageView.element
    }

    fun loadHeadView():ImageView? {
        val imageView = Ref.ObjectRef<ImageView?>()

        if (activity == null)  return imageView.element

        activity?.runOnUiThread(HeadViewRunnable(this, imageView))

        return imageView.element
    }

    /**
     * Margins are in pixels and passed in by the caller, while size is in dp; e.g. size 35 becomes
     * 35 * density px square.
     */
    fun loadRightImageButton(resId: Int, marginEnd: Int, marginTop: Int, size: Int, clicker: View.OnClickListener?): ImageView? {
        var imageView:ImageView? = null

        if (activity == null)  return imageView

        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                if (activity == null || context == null || video == null)  return
                // A CircleImageView gives the right-column buttons a round crop; the left-hand
                // variant below uses a plain ImageView.
                imageView = CircleImageView(context);
                imageView!!.setImageResource(resId)

                val headSize =  TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, size.toFloat(),
                        resources.displayMetrics).toInt()
                val layoutParams = RelativeLayout.LayoutParams(headSize, headSize);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                layoutParams.setMarginEnd(marginEnd);
                layoutParams.topMargin = marginTop

                item_layout.addView(imageView, layoutParams)
                if (clicker != null) imageView!!.setOnClickListener(clicker)
            }
        })

        return imageView
    }

    /**
     * Mirror of loadRightImageButton, anchored to the start and top edges.
     */
    fun loadLeftImageButton(resId: Int, marginStart: Int, marginTop: Int, size: Int, clicker: View.OnClickListener?): ImageView? {
        var imageView:ImageView? = null

        if (activity == null)  return imageView

        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                if (activity == null || context == null || video == null)  return
                imageView = ImageView(context);
                imageView!!.setImageResource(resId)

                val headSize =  TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, size.toFloat(),
                        resources.displayMetrics).toInt()
                val layoutParams = RelativeLayout.LayoutParams(headSize, headSize);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                layoutParams.setMarginStart(marginStart);
                layoutParams.topMargin = marginTop

                item_layout.addView(imageView, layoutParams)
                if (clicker != null) imageView!!.setOnClickListener(clicker)
            }
        })

        return imageView
    }

    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        Log.d(TAG, "$myposition setUserVisibleHint $visible" )

        iAmVisible = visible
        // Becoming hidden, or getting a hint while not resumed, pauses everything. A true hint
        // only records visibility; playback itself is started elsewhere.
        if (!visible || !isResumed()) {
            if (activity == null)  return
            activity?.runOnUiThread(object:Runnable {
                override fun run() {
                    pauseAllIfAvailable()
                    Log.d(TAG, "$myposition setUserVisibleHint paused" )
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "$myposition onResume play" )
        // onResume tries to play; playAllIfAvailable still returns unless this page is visible and
        // at ac's current position.
        screenHided = false
        playAllIfAvailable()
    }

    override fun onPause() {
        super.onPause()
        pauseAllIfAvailable()
        screenHided = true
        Log.d(TAG, "$myposition onPause paused" )
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user must still place the
     * call.
     */
    fun callPhone(phoneNum: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        val data = Uri.parse("tel:$phoneNum")
        intent.data = data
        startActivity(intent)
    }

    // 用意图跳转到微信的界面
    private fun goWechat() {
        // Opens the app's launcher activity by explicit component; if that app is not installed,
        // the ActivityNotFoundException is caught and nothing happens.
        try {
            val intent = Intent(Intent.ACTION_MAIN)
            val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.component = cmp
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * The address comes from the wechat field, which loadAllImageButtons routes here only when it
     * contains "@"; the body embeds the intro as HTML.
     */
    private fun goEmail() {
        if  (video == null) return
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(video!!.user!!.wechat))
        intent.putExtra(Intent.EXTRA_SUBJECT, "about your G+Show Video")
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>Hi there, <BR><BR> About the following information <BR><BR> " + video!!.intro + "</p> <BR><BR><BR> Thanks! <BR><BR>"))
        startActivity(Intent.createChooser(intent, "select email client"))
    }

    /**
     * The position and menu written here are read back in onCreate; the menu is later replaced in
     * onActivityCreated.
     */
    companion object {
        internal fun newInstance(position: Int, menu: String): PlayFragment {
            val playFragment = PlayFragment()
            val args = Bundle()
            args.putInt("position", position)
            args.putString("menu", menu)
            playFragment.arguments = args
            return playFragment
        }
    }

    /**
     * These are built in property initializers during construction, each holding a reference to
     * this fragment.
     */
    private var auditVideoCallback : AuditVideoCallback? = AuditVideoCallback(this)
    private var silentCallback : PlayFragmentSilentCallback? = PlayFragmentSilentCallback(this)
    internal var deleteVideoCallback : DeleteVideoCallback? = DeleteVideoCallback(this)
    private var generalMessageCallback : GeneralMessageCallback? = GeneralMessageCallback(this)

    /**
     * Each reported size change refits videoView through setMyViewSize.
     */
    private var videoListener = object: VideoListener {
        override fun onRenderedFirstFrame() {}
        override fun onVideoSizeChanged(width: Int, height: Int,
                                        unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            setMyViewSize(videoView, width, height)
        }
    }

    private var playerCallback = object: Player.EventListener {
        override fun onPlayerError(error: ExoPlaybackException) {
            Log.e(TAG, "player error type is ${error.type}, descp is${error.cause}")
            error.printStackTrace()
            if (activity == null) {
                Log.e(TAG, "player callback error, no activity or not visible ")
                return
            }
            // When the page on screen fails, MainActivity moves to the next item; a failure on a
            // hidden page is only logged.
            if (iAmVisible) {
                Log.e(TAG, "player error, i am visible, go to next " )
                (activity as MainActivity).gotoNext(); return
            }
            Log.e(TAG, "player callback error, no activity or not visible ")
        }

        override fun onPositionDiscontinuity(reason: Int) {
            // Only logs a discontinuity while the player holds a playback error.
            if (videoPlayer!!.playbackError != null) {
                Log.d(TAG, "player callbac discontinuity reason is " + reason)
                Log.d(TAG, "player callbac discontinuity error is " + videoPlayer!!.playbackError.toString())
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // On reaching the ready state the overlay is built (once, via loadAll) and the spinner
            // is hidden.
            if (playbackState == Player.STATE_READY) {
                loadAllImageButtonsAndTextAndTTS()
                progressBar!!.visibility = GONE
            }

            Log.d(TAG, "player callbac study video not count" )
            // Counts a view once the position passes 4000 ms, checked on every state change; e.g.
            // a pause at 4.2 s triggers the count.
            if (videoPlayer!!.currentPosition > 4000) {
                Log.d(TAG, "player callbac study video yes count" )
                countVideoViews()
            }
        }
    }
}
