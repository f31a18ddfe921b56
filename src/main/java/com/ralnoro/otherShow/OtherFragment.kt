/*
 * Shows one post of a swipeable feed: either an HLS video played with ExoPlayer on a TextureView,
 * or a picture slideshow with HLS background music, with overlay buttons and text built in code.
 * onCreate reads position and menu, then onActivityCreated calls fetchVideoFromStore, which gets
 * the Video from ac.getStore and branches to prepareVideo or prepareSlide. Playback follows the
 * page lifecycle: onResume and the play button call playAllIfAvailable, which does nothing until
 * iAmVisible is set, while onPause and setUserVisibleHint call pauseAllIfAvailable. The overlay is
 * built once, guarded by loadAll, when the player is ready or playback starts. Server actions go
 * through NetCall with callback objects that hold this fragment; deleting a post lists OSS folders
 * and removes their objects.
 */
package com.ralnoro.otherShow

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.Html
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest
import com.alibaba.sdk.android.oss.model.ListObjectsRequest
import com.alibaba.sdk.android.oss.model.ListObjectsResult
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
import com.ralnoro.domain.Video
import com.ralnoro.videoSettings.VideoSettings
import com.ralnoro.weshow.study.R
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

import kotlin.jvm.internal.Ref

import okhttp3.Callback

class OtherFragment :  Fragment() {

    val TAG = "OtherFragment"
    /**
     * One SilentCallback instance serves several requests, so this is set just before each call
     * to say which request the reply belongs to.
     */
    var silentCallbackFor = "none"

    /**
     * Root RelativeLayout from other_fragment. Every overlay view is added to it in code, and for
     * picture posts prepareSlide removes the TextureView from it.
     */
    lateinit var item_layout:RelativeLayout
    lateinit var videoView: TextureView
    /**
     * Created only by prepareVideo, so it stays null for picture posts and the play and pause
     * paths skip it.
     */
    var videoPlayer:SimpleExoPlayer? = null
    /**
     * Assigned only in prepareVideo from the hosting activity's sliderAdapter. Reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel:VideoSourceHelper
    var mediaSource: MediaSource? = null
    var progressBar: ProgressBar? = null

    /**
     * Background music for picture posts. prepareSlide creates it and onDestroy releases it.
     */
    var audioPlayer:MediaPlayer? = null
    /**
     * Set to true in onPrepared. playAllIfAvailable starts the music only after this, because
     * start on a MediaPlayer that has not finished preparing is not a valid call.
     */
    var audioPlayerReady:Boolean = false
    var playButton:ImageView? = null
    /**
     * startFlippingPhotos returns early until this is true.
     */
    var slideReady: Boolean = false
    /**
     * Makes startFlippingPhotos and pauseFlippingPhotos safe to call more than once: only one
     * timer runs at a time, and only a running timer is cancelled.
     */
    var slideTimerRunning = false
    var slideTimer: Timer? = null
    /**
     * Slide views keyed by picture number, from 1 to video.numOfPictures. There is no entry 0.
     */
    var slides:MutableMap<Int, ImageView> = mutableMapOf()
    /**
     * The next picture number to fade in. It wraps from numOfPictures back to 1.
     */
    var slideIndex:Int = 1
    /**
     * Mirrors the last setUserVisibleHint value. playAllIfAvailable does nothing while it is
     * false, so pages that are loaded but off screen stay silent.
     */
    var iAmVisible:Boolean = false
    var video: Video? = null
    /**
     * Both are read from the arguments in onCreate and together form the key passed to
     * ac.getStore.
     */
    var mymenu = ""
    var myposition = 0
    var screenHided = false
    /**
     * Set once the overlay has been built, so later calls to loadAllImageButtonsAndTextAndTTS
     * return at once and do not add the views a second time.
     */
    var loadAll = false
    /**
     * Limits countVideoViews to one request for the life of the fragment.
     */
    var viewVideoCalled = false
    /**
     * Display size in pixels, read in onCreate. Button positions are given as percentages of these
     * values, e.g. height*6/100 on a 2000 px tall display is 120 px.
     */
    var height = 0
    var width = 0
    var manualPausing = false
    /**
     * Both are read when the fragment object is constructed. session keeps that reference, while
     * several click handlers read ac.session again each time.
     */
    val ac = AppController.getInstance()
    val session = ac.session


    //buttons LeftToRight
    var searchView: ImageView? = null
    var scrollTextView: TextView? = null
    var stayTextView: TextView? = null
    var leftArrowView: ImageView? = null
    var headView: ImageView? = null
    var likeView: ImageView? = null
    var likeCountView: TextView? = null
    var messageCountView: TextView? = null
    var messageView: ImageView? = null
    var shareView: ImageView? = null
    var phoneView: ImageView? = null
    var wechatView: ImageView? = null
    var videoSettingsButton: ImageView? = null
    /**
     * Vertical step, in percent of display height, between stacked right-column buttons. On a 2000
     * px tall display, 8 is 160 px.
     */
    val buttonGap = 8
    var deleteButton:ImageView? = null

    /**
     * Created only when the post has speak set and a non-blank, non-CJK intro. onDestroy stops it
     * and shuts it down.
     */
    var tts: TextToSpeech? = null
    var speakButtonView : TextView? = null
    var auditButton:ImageView? = null
    var buyView: TextView? = null

    var hotAddButton:ImageView? = null
    var hotDeductButton:ImageView? = null
    var punishButton:ImageView? = null
    var likesAddButton: ImageView? = null
    var bonusAddButton: ImageView? = null
    var bonusDeductButton: ImageView? = null

    /**
     * Count of pending OSS deletion steps. The delete dialog raises it by 2 inside
     * synchronized(this).
     */
    var delcount = 0


    /**
     * Each callback is built once with this fragment and reused for every request of its kind.
     */
    private var silentCallback:Callback  = SilentCallback(this)
    var deleteVideoCallback : Callback = DeleteVideoCallback(this)
    private var generalMessageCallback : Callback = GeneralMessageCallback(this)
    private var auditVideoCallback : Callback = AuditVideoCallback(this)

    /**
     * Becoming visible only records the flag. Playback then starts through playAllIfAvailable,
     * from onResume or the play button. Becoming hidden, or changing visibility while not resumed,
     * pauses the video, the music and the slideshow.
     */
    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        iAmVisible =  visible
        if (!visible || !isResumed){
            pauseAllIfAvailable()
        }
    }

    // shows the toast on the UI thread
    private fun showMessage(message:String){
        // The activity can detach between posting the block and running it, so it is checked again
        // inside.
        activity?.runOnUiThread {
            if (activity == null) return@runOnUiThread
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs once per fragment. Once video is set, later calls return before touching the store, so
     * players are never built twice.
     */
    fun fetchVideoFromStore() {
        if (video != null) {
            Log.d(TAG, "kkkk $mymenu $myposition notified, already has video, return")
            return
        }
        Log.d(TAG, "kkkk fetchVideoFromStore $mymenu $myposition go to getStore")
        // If the store has no entry for this position and menu, video stays null and a later call
        // tries again.
        video = ac.getStore(myposition, mymenu)
        if (video == null) {
            Log.d(TAG, "kkkk $mymenu $myposition OtherFragment can not get video from store, return")
            return
        }
        if (activity == null) {
            Log.d(TAG, "kkkk $mymenu $myposition OtherFragment has no activity, return")
            return
        }
        // Video posts stream through ExoPlayer and picture posts become a slideshow. Any other
        // media value only logs.
        if (video?.media == Video.Media.video) {
            prepareVideo()
        } else if (video?.media == Video.Media.picture) {
            prepareSlide()
        } else {
            Log.d(TAG, "kkkk fetchVideo $mymenu $myposition video is $video)")
        }
    }

    /**
     * Player listener added in prepareVideo. Besides logging, it triggers the overlay build and
     * the view count.
     */
    private var playerCallback: Player.EventListener = object : Player.EventListener {
        override fun onPlayerError(error: ExoPlaybackException) {
            Log.e(
                    TAG,
                    "player error type is " + error?.type + ", descp is" + error?.cause
            )
            Log.e(TAG, error!!.toString())
            error.printStackTrace()
        }

        override fun onPositionDiscontinuity(reason: Int) {
            // Logs only when the player is holding an error. Other position jumps, such as the
            // seek in prepareVideo, pass silently.
            if (videoPlayer!!.playerError != null) {
                Log.d(TAG, "player discontinuity reason is $reason")
                Log.d(TAG, "player discontinuity error is " + videoPlayer!!.playerError.toString())
            }
        }

        override  fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The first time the player is ready, the overlay is built (only once, because of
            // loadAll) and the loading spinner is hidden.
            if (playbackState == Player.STATE_READY){
                loadAllImageButtonsAndTextAndTTS()
                progressBar!!.visibility = View.GONE
            }
            // A view is reported only after more than 8000 ms of playback. countVideoViews sends
            // at most one report per fragment.
            if (videoPlayer!!.currentPosition > 8000)countVideoViews()
        }
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Display size is read here so that overlay positions computed later can use it.
        val wm = activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        height = wm.defaultDisplay.height
        width = wm.defaultDisplay.width
        myposition = arguments?.getInt("position") ?: 0
        // position defaults to 0, but when arguments exist "menu" must be present, or the !!
        // throws. newInstance always sets both.
        mymenu = if (arguments != null) arguments!!.getString("menu")!! else ""
    }

   //begin video process

    @Override
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val v = inflater.inflate(R.layout.other_fragment, container, false)

        videoView = v.findViewById<TextureView>(R.id.video_view)
        item_layout = v.findViewById<RelativeLayout>(R.id.item_layout)
        progressBar = v.findViewById<ProgressBar>(R.id.spin_kit)
        // A SpinKit animation replaces the default indeterminate drawable of the spinner.
        val drawable = ThreeBounce()
        progressBar!!.indeterminateDrawable = drawable

        return v
    }

    @Override
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Called here because fetchVideoFromStore and the prepare methods need a non-null
        // activity.
        fetchVideoFromStore()
    }

    /**
     * Keeps the TextureView at the video's aspect ratio whenever the decoder reports a new frame
     * size.
     */
    private var videoListener: VideoListener = object : VideoListener {
        override fun onVideoSizeChanged(videoWidth: Int, videoHeight: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            setMyViewSize(videoView, videoWidth, videoHeight)
        }

        override fun onRenderedFirstFrame() {
        }
    }

    private fun prepareVideo() {
       // The player is built and bound to the TextureView on the UI thread. Activity, video and
       // context are checked again because the block may run later.
       activity?.runOnUiThread(Runnable {
           if (activity == null || video == null) return@Runnable
           if (context == null)return@Runnable

           // Casts the host to OtherActivity, so this fragment must be hosted there. The track
           // selector comes from the shared viewModel.
           viewModel = (activity as OtherActivity).sliderAdapter.viewModel
           videoPlayer = SimpleExoPlayer.Builder(context!!).setTrackSelector(viewModel.trackSelector).build()

           // With video id 42 the stream is GV.cdn_url + GV.videos_path + "/playlist42/play.m3u8".
           val videoUrl = GV.cdn_url + GV.videos_path + "/playlist" + video!!.id + "/play.m3u8"

           mediaSource = viewModel.getHlsSource(videoUrl)
           // Loads the stream without playing, because playWhenReady is false on a new player.
           // playAllIfAvailable later sets it to true.
           videoPlayer!!.prepare(mediaSource!!)
           videoPlayer!!.addVideoListener(videoListener)
           videoPlayer!!.addListener(playerCallback)
           videoPlayer!!.setVideoTextureView(videoView)

           // Positions playback 100 ms into the stream before it starts.
           videoPlayer!!.seekTo(100)

       })
    }

    fun countVideoViews() {
        // Compares the uploader id as text with session.id, so the uploader's own plays are not
        // counted.
        if (video != null && video?.user?.id.toString() == session.id)return //don't add view if myself
        if (!viewVideoCalled && video != null) {
            silentCallbackFor = "countVideoViews"
            NetCall.getInstance().countVideoViews(video!!.id.toString(), silentCallback)
            // Set right after sending, whatever the reply, so no second request goes out.
            viewVideoCalled = true
        }

    }

    /**
     * Fits the view inside the display while keeping the video's ratio. Example on a 1080x1920
     * display: a 1920x1080 video gives videoRatio 0.5625, below winRatio 1.78, so the view is 1080
     * wide and 1080*1080/1920 = 607 tall. A 720x1600 video gives videoRatio 2.22, above winRatio,
     * so it is 1920 tall and 720*1920/1600 = 864 wide.
     */
    fun setMyViewSize(view: View, width: Int, height: Int) {

        val myViewParams = view.layoutParams

        if (activity == null){
            Log.d(TAG, "setMyViewSize quit coz no activity")
            return
        }

        //get the window width and height
        val wm = activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val videoViewHeight = wm.defaultDisplay.height
        val videoViewWidth = wm.defaultDisplay.width
        //reset videoview params
        val winRatio = videoViewHeight.toFloat()/ videoViewWidth.toFloat()
        val videoRatio = height.toFloat() / width.toFloat()
        if (winRatio >= videoRatio) {
            //adjust height
            myViewParams.width = videoViewWidth
            myViewParams.height = (height.toFloat() * (videoViewWidth.toFloat() / width.toFloat())).toInt()
        } else {
            //adjust width
            Log.d(TAG, "winration < videoration")
            myViewParams.width = (width.toFloat() * (videoViewHeight.toFloat() / height.toFloat())).toInt()
            myViewParams.height = videoViewHeight
        }

        // The only caller passes videoView, so the params read from view are written back to the
        // same view.
        videoView.layoutParams = myViewParams
    }

    //end video process

    //begin TTS process
    fun loadAllImageButtonsAndTextAndTTS(){
        // Called from player readiness and from playAllIfAvailable. This check stops a second
        // build.
        if (loadAll)return
        // If any of these is missing, nothing is built and loadAll stays false, so the next call
        // tries again.
        if (video != null && activity != null && context !=  null){
            loadScrollText()
            // speak must be non-null on any post that reaches this line, or the !! throws.
            if (video!!.speak!!) {
                loadStayText()
                // Reading aloud is offered only for non-blank intros that ImageHelp.isCJK rejects.
                // Otherwise the intro is still shown in loadStayText, but without a speak button
                // or TTS.
                if (video!!.intro != null && video!!.intro!!.trim() != "" && !ImageHelp.isCJK(video!!.intro!!)) {
                    loadSpeakButton()
                    initTTS()
                }
            }
            // Must run after loadScrollText, because the count, head and settings views align to
            // scrollTextView's id. Both post their work to the UI thread in this order, so the
            // scroll text is added first.
            loadAllImageButtons()
            loadAll = true
        }
    }

    /**
     * Each bringToFront lifts one view above its siblings, so the view called last,
     * bonusDeductButton, ends up on top.
     */
    fun bringAllButtonsToFront(){
        activity?.runOnUiThread{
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
            punishButton?.bringToFront()
            likesAddButton?.bringToFront()

            buyView?.bringToFront()

            bonusAddButton?.bringToFront()
            bonusDeductButton?.bringToFront()
            
        }
    }

    /**
     * Builds the right-hand action column from top to bottom. The local i is the top margin in
     * percent of display height, and it grows by buttonGap after each button that is added.
     */
    fun  loadAllImageButtons(){

        if (video == null || activity == null || context == null)
            return

        val currentUser = ac.currentUser

        // Margins are 6% of display width and height in pixels, and the icon is 20 dp. Tapping it
        // closes the activity.
        leftArrowView = loadLeftImageButton(R.drawable.left, width*6/100, height*6/100, 20) {
            activity?.finish()
        }

        // The uploader, when logged in, gets the home-style settings view. Everyone else gets the
        // uploader's avatar.
        headView =
            if (session.isLoggedIn && video?.user?.id.toString() == ac.session.id){
                loadSettingsView()
            } else {
                loadHeadView()
            }

        likeView = loadLikeView()
        likeCountView = loadLikeCountView()

        messageView = loadMessageView()
        shareView = loadShareView()
        messageCountView = loadMessageCountView()

        // The buy view appears only when productCode has non-blank text.
        if (video?.productCode != null && video?.productCode?.trim() != ""){
            buyView = loadBuyView()
        }

        // Example: with both phone and contact buttons, phone sits at 6%, the contact button at
        // 14%, and after the extra gap i is 30, where the first rights-based button goes. Without
        // either button, i is 14.
        var i = 6
        if (video?.phone == true && video?.user?.phone != null) {
            // Shown only when the post allows calls and the uploader has a phone number. Callers
            // who are not logged in get the login flow and nothing else.
            phoneView = loadRightImageButton(R.drawable.phone_white, width*6/100, height*i/100, 35) {
                ac.gotoActivityClass = null
                if (!ac.session.isLoggedIn){
                    ac.session.login()
                    return@loadRightImageButton
                }

                callPhone(video!!.user!!.phone!!)
                // Set just before the request that uses silentCallback, so the reply is read as a
                // callYou reply.
                silentCallbackFor = "callYou"
                NetCall.getInstance().callYou(video!!.id!!.toString(), silentCallback)

            }
            i += buttonGap
        }


        // A value containing "@" is treated as an email address and gets the email icon. Otherwise
        // the WeChat icon is used.
        if (video?.wechat == true && video?.user?.wechat != null) {
            val thispic =
                if (video!!.user!!.wechat!!.contains("@")){
                    R.drawable.email
                }else{
                    R.drawable.wechat_white
                }
            wechatView = loadRightImageButton(thispic, width*6/100, height*i/100, 35) {
                ac.gotoActivityClass = null
                if (!ac.session.isLoggedIn){
                    ac.session.login()
                    return@loadRightImageButton
                }

                // The contact value is copied to the clipboard in both cases, before the chat app
                // or the email chooser opens.
                val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Label", video!!.user!!.wechat)
                clipboard.setPrimaryClip(clip)

                if (thispic == R.drawable.wechat_white){
                    val s = " 微信" + video!!.user!!.wechat +"已复制"
                    showMessage(s)
                    goWechat()
                }else{
                    goEmail()
                }
            }
            i += buttonGap
        }
        // An extra gap separates the contact buttons from the rights-based buttons below them.
        i += buttonGap

        //hot add
        if (currentUser?.rights?.contains("hot") == true) {
            hotAddButton = loadRightImageButton(R.drawable.hot, width*6/100, height*i/100, 35) {
                NetCall.getInstance().hotChangeVideo(video!!.id!!.toString(), "add", generalMessageCallback)
            }
            i += buttonGap
        }

        //hot deduct
        if (currentUser?.rights?.contains("hot") == true) {
            hotDeductButton = loadRightImageButton(R.drawable.hot_not, width*6/100, height*i/100, 35) {
                NetCall.getInstance().hotChangeVideo(video!!.id!!.toString(), "deduct", generalMessageCallback)
            }
            i += buttonGap
        }

        //likes add
        if (currentUser?.rights?.contains("like") == true) {
            likesAddButton = loadRightImageButton(R.drawable.like_red, width*6/100, height*i/100, 35) {
                NetCall.getInstance().likesAddVideo(video!!.id!!.toString(), generalMessageCallback)
            }
            i += buttonGap
        }

        //money add
        if (currentUser?.rights?.contains("videoBonus") == true) {
            bonusAddButton = loadRightImageButton(R.drawable.money_add, width*6/100, height*i/100, 35) {
                NetCall.getInstance().bonusChangeVideo(video!!.id!!.toString(), "add", generalMessageCallback)
            }
            i += buttonGap
            //money decuct
            bonusDeductButton = loadRightImageButton(R.drawable.money_deduct, width*6/100, height*i/100, 35) {
                NetCall.getInstance().bonusChangeVideo(video!!.id!!.toString(), "deduct", generalMessageCallback)
            }
            i += buttonGap
        }

        // The icon shows the audit state: audit_new for hlsDone and audit_ok for audited. Both
        // send auditVideo. For any other status no button is made, but i still advances.
        if (currentUser?.rights?.contains("audit") == true) {
            if (video!!.status == Video.Status.hlsDone) {
                auditButton = loadRightImageButton(R.drawable.audit_new, width*6/100, height*i/100, 35) {
                    NetCall.getInstance().auditVideo(video!!.id!!.toString(), auditVideoCallback)
                }
            }
            if (video!!.status == Video.Status.audited) {
                Log.d(TAG, "audited")
                auditButton = loadRightImageButton(R.drawable.audit_ok, width*6/100, height*i/100, 35) {
                    NetCall.getInstance().auditVideo(video!!.id!!.toString(), auditVideoCallback)
                }
            }
            i += buttonGap
        }

        // The uploader can always delete their post. Others need the "delete" right, and only for
        // posts in hlsDone state.
        if ((video?.user?.id == ac.currentUser?.id) || (video?.status == Video.Status.hlsDone && currentUser?.rights?.contains("delete") == true)){
            deleteButton = loadRightImageButton(R.drawable.delete, width*6/100, height*i/100, 35) {
                // A confirm dialog comes first. Cancel does nothing, and confirm pauses playback
                // before any deletion starts.
                val builder = AlertDialog.Builder(context)
                // Set the alert dialog title
                builder.setTitle("删除视频？")
                    .setIcon(R.drawable.warning)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定") { _, _ ->
                        pauseAllIfAvailable()
                        var media = "videos"
                        var folderId = video!!.id.toString()

                        // Example: id 120 gives folders videos/default-120 and
                        // videos/playlist120/120, while id 4000 gives stories/default-0 and
                        // stories/playlist4000/0.
                        if (video!!.id!! >= 3500) {
                            media = "stories"
                            folderId = "0"
                        }

                        val defaultFolder = media + "/default-" + folderId
                        val playlistFolder = media + "/playlist" + video!!.id.toString() + "/" + folderId
                        // Each listing counts in delcount until it has listed, so the first
                        // folder's deletes cannot reach zero before the second is listed.
                        synchronized(this) { delcount += 2 }
                        // Each listing waits for the network, so both run off the main thread.
                        Thread {
                            deleteFolderFromAliyunOss(defaultFolder)
                            deleteFolderFromAliyunOss(playlistFolder)
                        }.start()
                    }.create()
                    .show()
            }
            i += buttonGap
        }

        // Needs the "punish" right. The server reply goes to generalMessageCallback like the other
        // admin actions.
        if (currentUser?.rights?.contains("punish") == true){
            punishButton = loadRightImageButton(R.drawable.punish, width*6/100, height*i/100, 35) {
                NetCall.getInstance().punishVideo(video!!.id!!.toString(), generalMessageCallback)
            }
            i += buttonGap
        }

        // Opens VideoSettings for this post with uploading set to false. It is the last button in
        // the column, so i is not advanced.
        if (currentUser?.rights?.contains("setting") == true){
            videoSettingsButton = loadRightImageButton(R.drawable.settings, width*6/100, height*i/100, 35){
                if (context == null)return@loadRightImageButton
                val goPlayIntent = Intent(context, VideoSettings::class.java)
                goPlayIntent.putExtra("video", video!!)
                goPlayIntent.putExtra("uploading", false)
                startActivity(goPlayIntent)
            }
        }

        // The centre play button. Its end margin is in pixels: on a 1080 px wide display,
        // (1080-64)*50/100-32 = 476 px, at 40% of display height, 60 dp in size.
        playButton = loadRightImageButton(R.drawable.play, (width-64)*50/100 -32, height*40/100, 60) {

            // Stops any word being read aloud before playback resumes.
            if (tts != null && tts!!.isSpeaking ) {
                tts!!.stop()
            }

            playAllIfAvailable()
            // Clears manualPausing whenever playback is resumed from this button.
            manualPausing = false
        }

    }

    /**
     * Lists objects under the prefix in bucket "my-hangzhou" and hands the result to
     * DeleteFolderTask. With no OSS client nothing is sent.
     */
    fun deleteFolderFromAliyunOss(prefix:String) {
        // Each matched key is handled by DeleteFolderTask, which receives this fragment.
        val oss = ac.ossClient
        // 构造获取对象列表请求
        val listObjects = ListObjectsRequest("my-hangzhou")
        listObjects.prefix = prefix
        Log.d(TAG, "prefix is $prefix")
        // 数据回调
        var delFolderTask: OSSAsyncTask<ListObjectsResult>? = null


        if (oss!= null) {
            delFolderTask = oss.asyncListObjects(listObjects, DeleteFolderTask(this))
        }

        // Blocks the calling thread until the listing finishes, so callers run this off the main
        // thread.
        delFolderTask?.waitUntilFinished()

    }

    /**
     * Deletes a single object from the same bucket, asynchronously. Without an OSS client it logs
     * and returns without deleting anything.
     */
    fun deleteFromAliyunOss(objectKey: String){
        val oss = ac.ossClient
        if (oss== null) {
            Log.d(TAG, "uploadToAliyunOss quit coz no ossClient initialized")
            return
        }

        Log.d(TAG, "objectKey is $objectKey")
        // The result is reported to DeleteFromOssTask, which receives this fragment.
        oss.asyncDeleteObject(
                DeleteObjectRequest("my-hangzhou", objectKey),
                DeleteFromOssTask(this)
        )

    }

    /**
     * Releases both players, stops the slide timer and shuts down TTS. Each is skipped when it was
     * never created.
     */
    override fun onDestroy() {
        super.onDestroy()
        videoPlayer?.release()
        audioPlayer?.release()
        slideTimer?.cancel()
        if (tts != null) {
            tts!!.stop()
            tts!!.shutdown()
        }
    }

    /**
     * The like view is disabled before sending, so further taps are ignored while it stays
     * disabled. video and its id must be non-null here, and this is reached only from the like
     * view, which exists only for a loaded video.
     */
    fun likeVideo() {
        likeView?.setEnabled(false)
        NetCall.getInstance().likeVideo(video!!.id!!.toString(), LikeVideoCallback(this))
    }


    /**
     * The single-line marquee at the bottom with meta data, intro and music credit. Its id anchors
     * the count, head and settings views.
     */
    fun  loadScrollText(){
        activity?.runOnUiThread{
            if (activity == null || context == null || video == null)return@runOnUiThread
            scrollTextView = TextView(context)

            scrollTextView?.let{
                // A marquee TextView scrolls only while it is selected, so this is needed for the
                // text to move.
                it.isSelected = true

                // Admins, auditors and the uploader see "date #id earned bonus bonusDate earned
                // bonusToday", with defaults "", "0", "today" and "0" for missing values.
                val leftItem =
                    if (session.isLoggedIn && (session.role == "admin" || session.role == "auditor" || video?.user?.id == ac.currentUser?.id)){
                        (video?.date ?: "") + " #" + video?.id + " earned " + (video?.bonus ?: "0") + " " + (video?.user?.bonusDate ?: "today") + " earned " + (video?.user?.bonusToday ?: "0")
                    }else {
                        // Other viewers see " earned <bonus>" when the bonus is positive or the id
                        // is below 3500. Example: id 100 with no bonus shows " earned 50", while
                        // id 4000 with bonus 0 shows nothing.
                        if ((video?.bonus ?: 0) > 0 || (video?.id ?: 0) < 3500){
                            "" + " earned " + (video?.bonus ?: "50")
                        }else{
                            ""
                        }
                    }

                // Example: leftItem " earned 50", intro "Hi" and music by A named B give " earned
                // 50 Hi music:A-B".
                it.text = leftItem + " " + (video?.intro ?: "")+ ((if (video?.music != null) " music:" + video!!.music!!.singer + "-" + video!!.music!!.name  else ""))
                it.id = View.generateViewId()
                it.setTextColor(resources.getColor(R.color.colorGrey))
                it.ellipsize= TextUtils.TruncateAt.MARQUEE
                it.isSingleLine = true
                it.isFocusableInTouchMode = true
                it.marqueeRepeatLimit = 10000


                val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                val leftGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 75f, resources
                        .displayMetrics).toInt()
                val rightGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 152f, resources
                        .displayMetrics).toInt()

                params.marginStart = leftGap
                params.marginEnd = rightGap
                // The Story menu places the text lower: on a 2000 px tall display, 120 px from the
                // bottom instead of 240.
                if (ac.currentMenu == "Story") {
                    params.bottomMargin = height * 6 / 100
                } else {
                    params.bottomMargin = height * 12 / 100
                }
                item_layout.addView(it, params)
            }

        }

    }

    /**
     * Up to four lines of intro above the marquee. When the intro can be read aloud, each word in
     * it can be tapped.
     */
    fun  loadStayText(){
        activity?.runOnUiThread{
            if (activity == null || context == null || video == null) return@runOnUiThread
            stayTextView = TextView(context)

            stayTextView?.let{

                var textSpoken = false

                // Uses the same test as loadAllImageButtonsAndTextAndTTS, so clickable words
                // appear only when TTS is also created.
                if (video!!.speak!!  && video!!.intro != null && video!!.intro!!.trim() != "" && !ImageHelp.isCJK(video!!.intro!!)) {
                    val stringToRead = video?.intro ?: ""
                    it.text = makeClickableSpanText(stringToRead)
                    textSpoken = true
                }
                if (!textSpoken){
                    it.text = video?.intro ?: ""
                }

                it.id = View.generateViewId()
                it.setTextColor(resources.getColor(R.color.colorGrey))
                it.maxLines = 4

                it.isSingleLine = false
                it.textSize = 20f
                // ClickableSpan only receives taps when the TextView has LinkMovementMethod.
                it.movementMethod = LinkMovementMethod.getInstance()

                val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                val leftGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 27f, resources
                        .displayMetrics).toInt()
                val rightGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 60f, resources
                        .displayMetrics).toInt()

                params.marginStart = leftGap
                params.marginEnd = rightGap

                // Sits at 14% of display height from the bottom for Story and 24% otherwise, which
                // keeps it above the marquee.
                if (ac.currentMenu == "Story") {
                    params.bottomMargin = height * 14 / 100
                } else {
                    params.bottomMargin = height * 24 / 100
                }

                item_layout.addView(it, params)
            }

        }
    }

    /**
     * A large "read" label placed above the intro text. Its click behaviour comes from
     * SpeakButtonClickListener with a LoadSpeakButtonRunnable built on this fragment.
     */
    fun   loadSpeakButton(){

        activity?.runOnUiThread {
            if (activity == null || context == null || video == null) return@runOnUiThread
            speakButtonView = TextView(context)

            speakButtonView?.let {

                it.text = "read"
                it.id = View.generateViewId()
                it.setTextColor(resources.getColor(R.color.colorBlue))
                it.setOnClickListener(SpeakButtonClickListener(LoadSpeakButtonRunnable(this@OtherFragment)))

                it.textSize = 60f
                val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)

                val rightGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 30f, resources
                        .displayMetrics).toInt()


                params.marginEnd = rightGap
                // 18% of display height from the bottom for Story and 30% otherwise, above the
                // stay text.
                if (ac.currentMenu == "Story") {
                    params.bottomMargin = height * 18 / 100
                } else {
                    params.bottomMargin = height * 30 / 100
                }

                item_layout.addView(it, params)
            }
        }
    }


    /**
     * Returns the created view only when called on the UI thread, where runOnUiThread runs the
     * block at once. From another thread the block is posted and null is returned. The same holds
     * for every load method below that returns a view.
     */
    fun   loadMessageView() : ImageView?{
        var v : ImageView? = null
        activity?.runOnUiThread{
            if (activity == null || context == null || video == null) return@runOnUiThread

            v = ImageView(context)

            v?.let{
                it.setImageResource(R.drawable.message)
                // Opens MessengerList with the video, after login.
                it.setOnClickListener(MessageClickListener(MessageViewRunnable(this@OtherFragment, Ref.ObjectRef())))
                val px = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 35f, resources
                        .displayMetrics).toInt()
                val params = RelativeLayout.LayoutParams(px, px)
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                val leftGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 22f, resources
                        .displayMetrics).toInt()
                // The message, share and like icons share a 22 dp end margin and sit 10.33, 80.33
                // and 150.33 dp from the top, one 70 dp step apart.
                val topGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10.33f, resources
                        .displayMetrics).toInt()

                params.marginEnd = leftGap
                params.topMargin = topGap
                params.bottomMargin = height*20/100

                item_layout.addView(it, params)
            }

        }

        return v
    }

    /**
     * Opens CustomFragment for this post after the login check. The icon turns red while pressed.
     */
    fun   loadShareView() : ImageView?{
        var v : ImageView? = null
        activity?.runOnUiThread{
            if (activity == null || context == null || video == null) return@runOnUiThread

            v = ImageView(context)

            v?.let{
                it.setImageResource(R.drawable.share_white)
                val px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 35f, resources
                    .displayMetrics).toInt()
                val params = RelativeLayout.LayoutParams(px, px)
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                val leftGap = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 22f, resources
                    .displayMetrics).toInt()
                val topGap = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 80.33f, resources
                    .displayMetrics).toInt()

                params.marginEnd = leftGap
                params.topMargin = topGap
                params.bottomMargin = height*20/100

                item_layout.addView(it, params)
                it.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> shareView?.setImageResource(R.drawable.share_red)
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> shareView?.setImageResource(
                                R.drawable.share_white
                            )
                        }
                        // Returning false lets the press continue to the view's own handling, so
                        // the click listener still fires after the icon swap.
                        return false
                    }
                })
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {

                        ac.gotoActivityClass = null
                        if (!ac.session.isLoggedIn){
                            ac.session.login()
                            return
                        }

                        val id : Int
                        val media : Int
                        val intro :String
                        // Both branches read the same id and intro, and differ only in the media
                        // type passed to CustomFragment.
                        if (video?.media == Video.Media.video){
                            id = video!!.id!!.toInt()
                            media = GV.MEDIA_TYPE_VIDEO
                            intro = video?.intro ?: ""
                        }else{
                            id =  video!!.id!!.toInt()
                            media = GV.MEDIA_TYPE_PICTURE
                            intro =  video?.intro ?: ""
                        }

                        val customFragment = CustomFragment.newInstance(id, media, intro)
                        customFragment.show(requireActivity().supportFragmentManager, "super")

                    }
                })

            }


        }

        return v
    }

    /**
     * A "buy" text button 50 by 38 dp at 160 dp from the top. It needs login, and shows a toast
     * first when the user is not logged in.
     */
    fun   loadBuyView() : TextView?{
        var v : TextView? = null
        activity?.runOnUiThread{
            if (activity == null || context == null || video == null) return@runOnUiThread

            v = TextView(context)

            v?.let{
                it.text = "购买"
                it.setTextSize(11f);
                it.setTextColor(resources.getColor(R.color.font_white))


                val px = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 50f, resources
                        .displayMetrics).toInt()

                val py = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 38f, resources
                        .displayMetrics).toInt()


                val params = RelativeLayout.LayoutParams(px, py)
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                val leftGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 25f, resources
                        .displayMetrics).toInt()
                val topGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 160f, resources
                        .displayMetrics).toInt()

                params.marginEnd = leftGap
                params.topMargin = topGap
                it.background = resources.getDrawable(R.drawable.border_buy)

                item_layout.addView(it, params)
                // Swaps to the dark border while pressed and back on release. Returning false
                // keeps the click listener working.
                it.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> buyView?.setBackgroundResource(R.drawable.border_buy_dark)
                            MotionEvent.ACTION_UP -> buyView?.setBackgroundResource(R.drawable.border_buy)
                        }
                        return false
                    }
                })
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {

                        //会员和管理员可以直接购买
                        /* for administrator and user(relation = administrator or user), goto payment and buy, callback will create voucher
                               for non-user, goto payment and buy, callback will bind user.if bind success, create voucher
                               if bind failed, relogin user to refresh session
                              */

                        if (!ac.session.isLoggedIn) {
                            showMessage("登录后才能购买")
                            ac.session.login()
                            return
                        }

                        // Returns quietly if the post is gone, so PurchasePayMoneyFragment always
                        // gets a non-null video.
                        if (video == null)return
                        val purchasePayMoneyFragment = PurchasePayMoneyFragment.newInstance(video!!)
                        purchasePayMoneyFragment.show(requireActivity().supportFragmentManager, "super")

                    }
                })

            }


        }

        return v
    }


    /**
     * The heart shows red only when the user is logged in and video.iLike is true. Pressing turns
     * it red, and release or cancel restores the state-based icon.
     */
    fun   loadLikeView() : ImageView?{
        var v : ImageView? = null
        activity?.runOnUiThread{
            if (activity == null || context == null || video == null) return@runOnUiThread

            v = ImageView(context)

            v?.let{
                it.setImageResource(if (session.isLoggedIn && video?.iLike == true) R.drawable.like_red else R.drawable.like_white)
                val px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 35f, resources
                    .displayMetrics).toInt()
                val params = RelativeLayout.LayoutParams(px, px)
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                val leftGap = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 22f, resources
                    .displayMetrics).toInt()
                val topGap = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 150.33f, resources
                    .displayMetrics).toInt()

                params.marginEnd = leftGap
                params.topMargin = topGap
                params.bottomMargin = height*20/100

                item_layout.addView(it, params)
                it.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> likeView!!.setImageResource(R.drawable.like_red)
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                                likeView!!.setImageResource(if (session.isLoggedIn && video?.iLike == true) R.drawable.like_red else R.drawable.like_white)
                        }
                        return false
                    }
                })
                // A user who is not logged in gets the login flow. Otherwise likeVideo sends the
                // request.
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {

                        if (!ac.session.isLoggedIn) {
                            ac.session.login()
                            return
                        }
                        likeVideo()
                    }
                })

            }


        }

        return v
    }

    /**
     * Like count under the like column, defaulting to 0. Bottom-aligned to scrollTextView, so
     * loadScrollText must have run, or the !! throws.
     */
    fun loadLikeCountView() : TextView? {
        var v : TextView? = null

        activity?.runOnUiThread {
            if (activity == null || context == null || video == null)return@runOnUiThread

            v = TextView(context)

            v?.let {
                it.text = (video?.likes ?: 0).toString()
                it.textSize = 11f
                it.setTextColor(resources.getColor(R.color.font_white))

                val leftGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 18F, resources
                        .displayMetrics).toInt()
                val topGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, -2f, resources
                        .displayMetrics).toInt()

                val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                // An 18 dp end margin puts it under the like icon. The message count uses 62 dp.
                params.addRule(RelativeLayout.ALIGN_BOTTOM, scrollTextView!!.id)

                params.marginEnd = leftGap
                params.bottomMargin = topGap
                item_layout.addView(it, params)
            }
        }

        return v
    }

    /**
     * Message count, built the same way as the like count, with a larger end margin.
     */
    fun loadMessageCountView() : TextView? {
        var v : TextView? = null

        activity?.runOnUiThread {
            if (activity == null || context == null || video == null)return@runOnUiThread

            v = TextView(context)

            v?.let {
                it.text = (video?.countsOfMessages ?: 0).toString()
                it.textSize = 11f
                it.setTextColor(resources.getColor(R.color.font_white))

                val leftGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 62F, resources
                        .displayMetrics).toInt()
                val topGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, -2f, resources
                        .displayMetrics).toInt()

                val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_BOTTOM, scrollTextView!!.id)

                params.marginEnd = leftGap
                params.bottomMargin = topGap
                item_layout.addView(it, params)
            }
        }

        return v
    }


    /**
     * Home icon for the uploader. It is top-aligned with the marquee, where the avatar is
     * bottom-aligned. After the login check, tapping it closes the activity.
     */
    fun   loadSettingsView() : ImageView? {
        var v : ImageView? = null
        activity?.runOnUiThread{
            if (activity == null || context == null || video == null) return@runOnUiThread

            v = ImageView(context)

            v?.let{
                it.setImageResource(R.drawable.home)

                val px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 35f, resources
                    .displayMetrics).toInt()
                val params = RelativeLayout.LayoutParams(px, px)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_TOP, scrollTextView!!.id)

                val leftGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 22f, resources
                        .displayMetrics).toInt()
                val topGap = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, -5f, resources
                        .displayMetrics).toInt()

                params.marginStart = leftGap
                params.bottomMargin = topGap
                item_layout.addView(it, params)

                it.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> headView!!.setImageResource(R.drawable.home_red)
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                                headView!!.setImageResource(R.drawable.home)
                        }
                        return false
                    }
                })
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {

                        ac.gotoActivityClass = null
                        if (!ac.session.isLoggedIn){
                            ac.session.login()
                            return
                        }

                        activity?.finish()

                    }
                })

            }

        }

        return v

    }

    /**
     * Round avatar of the uploader, bottom-aligned with the marquee. It needs video.user to be
     * non-null for the image URL.
     */
    fun   loadHeadView() : ImageView?{
        var v : ImageView? = null
        activity?.runOnUiThread{
            if (activity == null || context == null || video == null) return@runOnUiThread

            v = CircleImageView(context)
            v?.let{
                it.setImageResource(R.drawable.photo)

                val px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 35f, resources
                    .displayMetrics).toInt()
                val imageGap = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 27f, resources
                    .displayMetrics).toInt()
                val textGap = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, -5f, resources
                    .displayMetrics).toInt()

                val params = RelativeLayout.LayoutParams(px, px)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_BOTTOM, scrollTextView!!.id)
                params.marginStart = imageGap
                params.bottomMargin = textGap

                item_layout.addView(it, params)
                // An empty listener makes the avatar clickable, so taps on it are used up by it
                // and do nothing.
                it.setOnClickListener { }

                // Loads head-<userId>.png from the CDN users path and shows user_photo_default
                // while loading and on failure. fit() waits until the view is measured.
                Picasso.get()
                    .load(GV.cdn_url + GV.users_path + "/head-" + video!!.user!!.id + ".png")
                    .placeholder(this.activity!!.resources.getDrawable(R.drawable.user_photo_default))
                    .error(this.activity!!.resources.getDrawable(R.drawable.user_photo_default))
                    .fit()
                    .into(it)
            }


        }

        return v
    }

    /**
     * Adds a round button aligned to the parent's top end. marginEnd and marginTop are pixels,
     * while size is in dp. Callers pass Kotlin lambdas, which convert to View.OnClickListener.
     */
    fun loadRightImageButton(resId: Int, marginEnd: Int, marginTop: Int, size: Int, clicker: View.OnClickListener?):ImageView? {
        var v : ImageView? = null

        activity?.runOnUiThread{
            if (activity == null || context == null || video == null) return@runOnUiThread

            v = CircleImageView(context)
            v?.let{
                it.setImageResource(resId)

                val px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, size.toFloat(), resources
                    .displayMetrics).toInt()
                val params = RelativeLayout.LayoutParams(px, px)
                params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)

                params.marginEnd = marginEnd
                params.topMargin = marginTop

                item_layout.addView(it, params)

                if (clicker != null){
                    it.setOnClickListener(clicker)
                }
            }


        }

        return v
    }

    /**
     * Same as loadRightImageButton but with a plain ImageView aligned to the parent's top start.
     */
    fun loadLeftImageButton(resId: Int, marginStart: Int, marginTop: Int, size: Int, clicker: View.OnClickListener?):ImageView? {
        var v : ImageView? = null

        activity?.runOnUiThread{
            if (activity == null || context == null || video == null) return@runOnUiThread

            v = ImageView(context)
            v?.let{
                it.setImageResource(resId)

                val px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, size.toFloat(), resources
                    .displayMetrics).toInt()
                val params = RelativeLayout.LayoutParams(px, px)
                params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)

                params.marginStart = marginStart
                params.topMargin = marginTop

                item_layout.addView(it, params)

                if (clicker != null){
                    it.setOnClickListener(clicker)
                }
            }


        }

        return v
    }

    override fun onResume() {
        super.onResume()
        screenHided = false
        // Runs on every resume. playAllIfAvailable still requires iAmVisible, so hidden pages stay
        // paused.
        playAllIfAvailable()
    }

    override fun onPause() {
        super.onPause()
        // Pauses everything before screenHided is set.
        pauseAllIfAvailable()
        screenHided = true
    }

    /**
     * Resumes whatever this post has: the video, the music once prepared, and the slideshow. It
     * also hides the play button and makes sure the overlay is built.
     */
    fun playAllIfAvailable() {
        if (!iAmVisible)return
        // Only the page on screen names its uploader; preloaded neighbours pass the check above.
        activity?.findViewById<TextView>(R.id.topmenu_other)?.text = video?.user?.username ?: ""

        // Sets playWhenReady only when it is off. That is enough to start or resume ExoPlayer.
        if (videoPlayer != null && !videoPlayer!!.playWhenReady)
            videoPlayer!!.playWhenReady = true

        try{
            // Music starts only once prepared. Any exception from MediaPlayer is logged, so the
            // video and slideshow still resume.
            if (audioPlayer != null && !audioPlayer!!.isPlaying && audioPlayerReady){
                audioPlayer!!.start()
            }
        }catch(e:Exception){
            Log.e(TAG, e.toString())
        }

        startFlippingPhotos()
        playButton?.visibility = View.GONE
        loadAllImageButtonsAndTextAndTTS()

    }

    /**
     * Stops the video, music and slide timer where present, then shows the play button so the user
     * can resume.
     */
    fun pauseAllIfAvailable() {
        if ((videoPlayer != null) && videoPlayer!!.playWhenReady) {
            videoPlayer?.playWhenReady = false
            Log.i(TAG, "position $myposition pause video")
        }

        try{
            if (audioPlayer != null && audioPlayer!!.isPlaying) {
                audioPlayer!!.pause()
                Log.i(TAG, "position $myposition pause audio")

            }
        }catch(e:Exception){
            Log.e(TAG, e.toString())
        }

        pauseFlippingPhotos()
        playButton?.visibility = View.VISIBLE

    }

    //end TTS process

    //begin slide process

    private fun prepareSlide() {
        // Without background music the method returns before any slide is prepared, so such a post
        // shows no pictures.
        if (activity == null)return
        if (video == null)return
        if (video!!.music ==  null || context == null)return

        //remove video layout
        activity?.runOnUiThread{
            // Picture posts have no video surface, so the TextureView is taken out of the layout.
            item_layout.removeView(videoView)
        }

        // Example: music id 9 streams from GV.cdn_url + GV.musics_path + "/playlist9/play.m3u8".
        val audioUrl = GV.cdn_url + GV.musics_path + "/playlist" + video!!.music!!.id + "/play.m3u8"

        audioPlayer = MediaPlayer()
        try{
            audioPlayer!!.setDataSource(audioUrl)
            // Preparation runs in the background. A bad URL is only logged, and audioPlayerReady
            // then stays false, so the music never starts.
            audioPlayer!!.prepareAsync()
        }catch(e:Exception){
            Log.d(TAG, "setDataSource exception")
            e.printStackTrace()
        }


        audioPlayer!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener{
            override fun onPrepared(mp: MediaPlayer?) {
                audioPlayerReady = true
            }
        })

        // Prepares slide 1 first. PrepareSlideCallback handles the result.
        prepareNextSlide(slideIndex, PrepareSlideCallback(this))

    }


    /**
     * Applies only to picture posts, only once slideReady is true, and never starts a second
     * timer.
     */
    fun  startFlippingPhotos() {
        if (video?.media != Video.Media.picture)return
        if (slideTimerRunning)return
        if (!slideReady)return

        slideTimerRunning = true

        activity?.runOnUiThread{
            progressBar?.visibility = View.GONE
            playButton?.visibility = View.GONE
        }

        // A cancelled java.util.Timer cannot be scheduled again, so each start makes a new one.
        slideTimer = Timer()
        // The first tick runs at once and later ticks every 7000 ms, on the timer's own thread.
        // The UI work is posted from there.
        slideTimer!!.schedule(object : TimerTask() {

            override fun run() {
                crossFadeToNextSlide(slideIndex)
                // Example with three pictures: the index goes 1, 2, 3, then back to 1. The slide
                // after the one just shown is prepared ahead of time.
                slideIndex++
                if (slideIndex > video!!.numOfPictures!!) slideIndex = 1
                prepareNextSlide(slideIndex, StartFlippingPhotosCallback)
            }
        }, 0, 7000)
    }

    fun  pauseFlippingPhotos() {
        if (video?.media != Video.Media.picture)return
        if (!slideTimerRunning)return
        // Cancelling stops future ticks. The slide index is kept, so resuming continues with the
        // next picture.
        slideTimer?.cancel()
        slideTimerRunning = false
    }

    /**
     * Fades slide index in and the one before it out, over 1000 ms each.
     */
    private fun  crossFadeToNextSlide(index: Int) {
        if (activity == null) return
        if (video == null) return
        // With a single picture that is already fully shown, nothing changes on later ticks.
        if (video?.numOfPictures == 1 && slides[1]?.alpha == 1f)return
        // A slide that has not been prepared yet is skipped for this tick.
        if (!slides.containsKey(index))return
        if (activity != null)
            activity!!.runOnUiThread(Runnable {

                //fade index in
                val fadingIn = slides[index]!!
                // The slide is made visible at alpha 0 so that the fade starts from transparent.
                fadingIn.visibility = View.VISIBLE
                fadingIn.alpha = 0f
                fadingIn.animate().alpha(1f).setDuration(1000).setListener(null)

                //fade index-1 out
                var oldIndex = index - 1
                // Slide 1 fades out the last picture. Example: with three pictures, index 1 fades
                // out slide 3.
                if (oldIndex == 0) oldIndex = video!!.numOfPictures!!
                if (video!!.numOfPictures == 1) return@Runnable
                if (!slides.containsKey(oldIndex))return@Runnable
                val fadingOut = slides[oldIndex]!!

                // CrossFadeAnimatorListener receives the view that is fading out.
                fadingOut.animate().alpha(0f).setDuration(1000).setListener(CrossFadeAnimatorListener(fadingOut))

            })

    }


    //prepare slides
    //put all imageviews to slides list
    private fun prepareNextSlide(
            index: Int,
            onReady: (Boolean) -> Unit
    ) {
        // When there is no activity nothing is posted and onReady is never called.
        if (activity != null)
            // Slide views are created on the UI thread. onReady reports with a Boolean whether the
            // slide was prepared.
            activity!!.runOnUiThread(PrepareNextSlideRunnable(this, index, onReady))
    }



    // every word of the text becomes clickable and is spoken by TTS
    private fun makeClickableSpanText(stringToRead: String): SpannableString {
        // \w+ without Unicode flags matches runs of ASCII letters, digits and underscores.
        // Example: "Hello, world" gets spans 0 to 5 and 7 to 12, and the comma and space stay
        // plain.
        var ss = SpannableString(stringToRead)
        val pattern = Pattern.compile("\\w+")
        val matcher = pattern.matcher(ss)
        while (matcher.find()) {
            val clickStart = matcher.start()
            val clickEnd = matcher.end()
            val clickSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    // Tapping a word cuts off any speech in progress. QUEUE_ADD then starts the
                    // new word on an empty queue.
                    if (tts != null && tts!!.isSpeaking) tts!!.stop()
                    val s = ss.subSequence(clickStart, clickEnd).toString()
                    // While tts is null or not usable, the exception is swallowed and the tap does
                    // nothing.
                    try {
                        tts!!.speak(s, TextToSpeech.QUEUE_ADD, null, "tts" + Random().nextInt())
                    } catch (e: Exception) {
                    }
                }
            }
            ss.setSpan(clickSpan, clickStart, clickEnd, 0)
        }
        return ss
    }

    //tts

    private fun initTTS() {
        // TtsInitListener receives the init status along with this fragment.
        tts = TextToSpeech(activity, TtsInitListener(this))
    }

    //calls
    fun callPhone(phoneNum: String) {
        // ACTION_DIAL opens the dialer with the number filled in. The user still places the call.
        val intent = Intent(Intent.ACTION_DIAL)
        val data: Uri = Uri.parse("tel:$phoneNum")
        intent.data = data
        startActivity(intent)

    }

    /**
     * Starts the launcher activity of package com.tencent.mm in a new task. If it is not
     * installed, ActivityNotFoundException is caught and nothing happens.
     */
    private fun goWechat() {

        try {
            val intent = Intent(Intent.ACTION_MAIN)
            val cmp = ComponentName("com.tencent.mm",
                "com.tencent.mm.ui.LauncherUI");

            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);

            startActivity(intent);
        } catch (x: ActivityNotFoundException) {
        }

    }

    private fun goEmail() {

        if (video == null)return
        // The recipient is the email address stored in the uploader's wechat field, and the body
        // is HTML built around the post's intro.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "plain/rfc822"
        val tos = arrayOf(video!!.user!!.wechat)
        intent.putExtra(Intent.EXTRA_EMAIL, tos)
        intent.putExtra(Intent.EXTRA_SUBJECT, "about your G+Show Video")
        intent.putExtra(
                Intent.EXTRA_TEXT,
                Html.fromHtml(("<p>Hi there, <BR><BR> About the following information <BR><BR> " + video!!.intro) + "</p> <BR><BR><BR> Thanks! <BR><BR>")
        )
        // A chooser lets the user pick the mail app for the prepared message.
        startActivity(Intent.createChooser(intent, "select email client"))

    }

    companion object {
        /**
         * Packs position and menu into the arguments that onCreate reads. Both keys are always set
         * here.
         */
        internal fun newInstance(position: Int, menu: String): OtherFragment {
            val fragment = OtherFragment()
            val bundle = Bundle()
            bundle.putInt("position", position)
            bundle.putString("menu", menu)
            fragment.arguments = bundle
            return fragment
        }
    }

}
