/*
 * Robolectric tests of OtherActivity, the vertical pager that plays the items a screen has put
 * into AppController's store under a menu name. Before each test, start() brings up a WeShowServer
 * on loopback, points the cdn address at it and builds a new OSS client that uses it. Each test
 * then fills the store and launches the activity with "position" and "menu" extras. It drives the
 * current OtherFragment through clicks, touches and dialog buttons, and reads the server back
 * through call() to check what changed. The AppController singleton is shared by all of these
 * steps, so login() must run before any action that needs the session's token or the current user.
 */
package com.ralnoro.otherShow

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.domain.User
import com.ralnoro.domain.Video
import com.ralnoro.message.MessengerList
import com.ralnoro.server.WeShowServer
import com.ralnoro.shop.FillDeliver
import com.ralnoro.videoSettings.VideoSettings
import com.ralnoro.weshow.study.R
import com.squareup.picasso.PicassoProvider
import me.kaelaela.verticalviewpager.VerticalViewPager
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest
import com.alibaba.sdk.android.oss.model.DeleteObjectResult
import com.alibaba.sdk.android.oss.model.ListObjectsRequest
import com.alibaba.sdk.android.oss.model.ListObjectsResult
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The other player, opened on a store as ProfileVideoItem and MessageAdapter fill it, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class OtherActivityTest {
    /**
     * Set in start() and stopped in stop(), so each test gets its own server and address.
     */
    private lateinit var server: WeShowServer
    /**
     * A getter rather than a stored value, so each use reads the singleton as it is at that
     * moment.
     */
    private val ac get() = AppController.getInstance()
    /**
     * Dates in the server's replies are parsed with this pattern when they are read into User and
     * Video.
     */
    private val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd hh:mm").create()

    /**
     * The OSS client is cleared and built again after the pointing, so that it is made against the
     * new server's addresses.
     */
    @Before fun start() {
        // Android starts the manifest's providers with the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.ralnoro.weshow.study.com.squareup.picasso")
        server = WeShowServer.start().pointApp()
        GV.cdn_url = server.baseUrl + "/cdn/" + GV.app_path
        ac.ossClient = null
        ac.initOssClient()
    }

    @After fun stop() = server.stop()

    /**
     * Posts a form synchronously to baseUrl/method and parses the reply as a JsonObject. The
     * session's token goes in first when there is one. The pairs are read as key, value
     * alternately: ("userId", "2", "type", "self") gives userId=2 and type=self. An odd count
     * leaves a chunk of one, and it[1] then throws.
     */
    private fun call(method: String, vararg pairs: String): JsonObject {
        val form = FormBody.Builder()
        ac.session.token?.let { form.add("token", it) }
        pairs.toList().chunked(2).forEach { form.add(it[0], it[1]) }
        val req = Request.Builder().url(server.baseUrl + "/" + method).post(form.build()).build()
        return gson.fromJson(OkHttpClient().newCall(req).execute().body()!!.string(), JsonObject::class.java)
    }

    /**
     * The reply must carry "user" and "token". The session keeps the mobile, the id as text, the
     * role and the token, so later calls are sent with the token. currentUser tells the activity
     * who is looking.
     */
    private fun login(mobile: String, pwd: String) {
        val r = call("loginWithPwd", "mobile", mobile, "password", pwd)
        val user = gson.fromJson(r["user"], User::class.java)
        ac.session.createLoginSession(mobile, user.id.toString(), user.role, r["token"].asString)
        ac.currentUser = user
    }

    /**
     * Reads the list from the server each time, so tests use it to see the server's state after an
     * action, such as likes or counts.
     */
    private fun videosOf(userId: Int): Array<Video> =
            gson.fromJson(call("getUserVideos", "userId", "$userId", "type", "self")["videos"], Array<Video>::class.java)

    /** Fills the store as the profile grid or a message's attachment does, and opens the player at [position]. */
    private fun open(menu: String, videos: List<Video>, position: Int): OtherActivity {
        // Clearing first keeps items left from an earlier fill of the same menu from shifting the
        // positions.
        ac.clearStore(menu)
        videos.forEach { ac.addToStore(it, menu) }
        return launch(menu, position)
    }

    /**
     * Uses whatever the store holds for menu. setup() runs the activity through create, start and
     * resume, and idle() then runs the work they posted, so the first page exists on return.
     */
    private fun launch(menu: String, position: Int): OtherActivity {
        val intent = Intent(ac, OtherActivity::class.java).putExtra("position", position).putExtra("menu", menu)
        val act = Robolectric.buildActivity(OtherActivity::class.java, intent).setup().get()
        idle()
        return act
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs at most 201 rounds, each with 50 ms of looper time and 25 ms of real sleep, so about 5
     * s of real time. The condition is checked after each round.
     */
    private fun waitFor(what: () -> Boolean) {
        // Advancing the clock lets delayed messages (Picasso's batches) come due.
        for (i in 0..200) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); if (what()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    /**
     * The fragment the adapter reports as current; the !! throws if no page has been made yet.
     */
    private fun page(act: OtherActivity) = act.sliderAdapter.currentFragment!!
    /**
     * Compares constant states, so a drawable decoded again from the same resource still matches.
     */
    private fun ImageView.shows(res: Int) = drawable.constantState == context.resources.getDrawable(res, null).constantState
    /**
     * Pops the next intent the app started; it is null when none is left, and the tests' !! then
     * throws.
     */
    private fun next() = shadowOf(ac).nextStartedActivity

    /**
     * All events share the down time t; the i-th has event time t+i at x 40 and y 200+i. So DOWN,
     * MOVE, UP is a touch that moves by one pixel.
     */
    private fun tap(act: OtherActivity, vararg actions: Int) {
        val pager = act.findViewById<VerticalViewPager>(R.id.vertical_viewpager)
        val t = SystemClock.uptimeMillis()
        actions.forEachIndexed { i, a -> pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i, a, 40f, 200f + i, 0)) }
        idle()
    }

    /**
     * The item at index 1 is user 3's first video, with id 4 and owner "tom". Only that page may
     * be playing.
     */
    @Test fun opensAtTheTappedItemAndPlaysIt() {
        val store = listOf(videosOf(2)[0], videosOf(3)[0], videosOf(1)[0])
        val act = open("MessageList", store, 1)
        assertEquals(1, act.findViewById<VerticalViewPager>(R.id.vertical_viewpager).currentItem)
        assertEquals("tom", act.findViewById<TextView>(R.id.topmenu_other).text.toString())
        assertEquals(4, page(act).video!!.id)
        assertTrue(page(act).videoPlayer!!.playWhenReady)
        // Every fragment is cast to OtherFragment, so any other fragment type in the manager would
        // throw here.
        act.supportFragmentManager.fragments.map { it as OtherFragment }.filter { it.myposition != 1 }
                .forEach { assertFalse(it.videoPlayer?.playWhenReady ?: false) }
    }

    /**
     * The admin logs in, and the music address is given a 60000 ms length so the shadow player can
     * prepare it.
     */
    @Test fun pictureItemShowsSlidesWithItsOwnMusic() {
        login("13800000001", "admin123")
        val music = GV.cdn_url + GV.musics_path + "/playlist1/play.m3u8"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), ShadowMediaPlayer.MediaInfo(60000, 0))
        val act = open("Profile", videosOf(1).toList(), 0)
        val frag = page(act)
        // Once its first slide is in, the page plays: slides flip and the music of its own id sounds.
        waitFor { frag.slideTimerRunning && frag.audioPlayer!!.isPlaying }
        // Slides keep arriving after the page starts, so this waits for the one keyed 2 before
        // checking the order.
        waitFor { frag.slides.containsKey(2) }
        // Share and punish (admin's rights) stay above the slides added later.
        val top = frag.slides.values.maxOf { frag.item_layout.indexOfChild(it) }
        assertTrue(frag.item_layout.indexOfChild(frag.shareView) > top)
        assertTrue(frag.item_layout.indexOfChild(frag.punishButton) > top)
        // A single down and up counts as a tap and stops both the slide timer and the music.
        tap(act, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        assertFalse(frag.slideTimerRunning || frag.audioPlayer!!.isPlaying)
    }

    /**
     * The first touch moves by one pixel and still pauses the video. The second touch resumes it.
     * browsePosition keeps its 5, while otherPosition follows the opened position 1.
     */
    @Test fun aTapTogglesOnceBackAndArrowCloseAndTheFeedPositionStays() {
        ac.currentMenu = "Browse"
        ac.browsePosition = 5
        val act = open("Profile", videosOf(2).toList() + videosOf(3), 1)
        val frag = page(act)
        tap(act, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        assertFalse(frag.videoPlayer!!.playWhenReady)
        assertTrue(frag.manualPausing)
        tap(act, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        assertTrue(frag.videoPlayer!!.playWhenReady)
        assertEquals(5, ac.browsePosition)
        assertEquals(1, ac.otherPosition)
        frag.leftArrowView!!.performClick()
        assertTrue(act.isFinishing)
        // Launches again over the same store to check that the back key also finishes the screen.
        val act2 = launch("Profile", 0)
        act2.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(act2.isFinishing)
    }

    @Test fun speaksATappedWordAndReadsTheIntro() {
        val frag = page(open("Profile", videosOf(2).toList(), 0))
        val text = frag.stayTextView!!.text as Spanned
        // Picks the clickable span that starts where "fox" first appears in the intro.
        val fox = text.getSpans(0, text.length, ClickableSpan::class.java).first { text.getSpanStart(it) == text.indexOf("fox") }
        fox.onClick(frag.stayTextView!!)
        assertEquals("fox", shadowOf(frag.tts).lastSpokenText)
        assertEquals("read", frag.speakButtonView!!.text.toString())
        frag.speakButtonView!!.performClick()
        assertEquals("The quick brown fox jumps over the lazy dog", shadowOf(frag.tts).lastSpokenText)
        assertTrue(frag.manualPausing)
        assertFalse(frag.videoPlayer!!.playWhenReady)
    }

    /**
     * The admin already likes this video, so the icon starts red. One click must set iLike false
     * and lower the count by one, both on screen and on the server.
     */
    @Test fun likeStartsFromTheVideosStateAndToggles() {
        login("13800000001", "admin123")
        val frag = page(open("Profile", videosOf(2).toList(), 0))
        val likes = frag.video!!.likes!!
        assertTrue(frag.likeView!!.shows(R.drawable.like_red))
        frag.likeView!!.performClick()
        waitFor { frag.video!!.iLike == false }
        assertTrue(frag.likeView!!.shows(R.drawable.like_white))
        assertEquals("${likes - 1}", frag.likeCountView!!.text.toString())
        assertEquals(likes - 1, videosOf(2)[0].likes)
    }

    /**
     * Without a session the icon leads to LoginSms. After login it opens MessengerList with the
     * page's video.
     */
    @Test fun messageIconAsksForLoginThenOpensTheMessages() {
        val frag = page(open("Profile", videosOf(2).toList(), 0))
        frag.messageView!!.performClick()
        assertEquals("com.ralnoro.login.LoginSms", next().component!!.className)
        login("13800000003", "tom12345")
        frag.messageView!!.performClick()
        val i = next()
        assertEquals(MessengerList::class.java.name, i.component!!.className)
        assertEquals(1, i.getParcelableExtra<Video>("video")!!.id)
    }

    /**
     * Three bytes are put at the logo key through the OSS client, which points at the server. The
     * saved file must then be 3 bytes long.
     */
    @Test fun shareSavesTheVideoWithLogoOnceStorageIsGranted() {
        login("13800000003", "tom12345")
        val act = open("Profile", videosOf(2).toList(), 0)
        // The logo video made earlier waits on OSS.
        ac.ossClient!!.putObject(PutObjectRequest("my-hangzhou", "weshow/videos/playlist1/video_1_logo.mp4", byteArrayOf(1, 2, 3)))
        page(act).shareView!!.performClick()
        idle()
        assertTrue(act.supportFragmentManager.findFragmentByTag("super") is CustomFragment)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val asked = shadowOf(act).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        shadowOf(ac).grantPermissions(*asked.requestedPermissions)
        // 0 is PERMISSION_GRANTED; two results are passed, one per requested permission.
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        assertTrue(ShadowToast.showedToast("downlading..."))
        val saved = File(Environment.getExternalStorageDirectory(), GV.brandName + "/video_1_logo.mp4")
        waitFor { saved.length() == 3L }
    }

    /**
     * productCode is set only on the local copy. Buying first asks for login; after it, the
     * dialog's positive button opens FillDeliver with the product named "Dance shoes".
     */
    @Test fun buyLeadsToTheDeliveryFormForTheVideosProduct() {
        val video = videosOf(2)[0].apply { productCode = "SHOES-1" }
        val frag = page(open("Profile", listOf(video), 0))
        frag.buyView!!.performClick()
        assertEquals("com.ralnoro.login.LoginSms", next().component!!.className)
        login("13800000003", "tom12345")
        frag.buyView!!.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val i = next()
        assertEquals(FillDeliver::class.java.name, i.component!!.className)
        assertEquals("Dance shoes", i.getParcelableExtra<com.ralnoro.domain.Product>("product")!!.name)
        // an item with only a product code has nothing to pay for
        frag.video!!.product = null
        frag.buyView!!.performClick()
        idle()
        assertEquals(android.view.View.GONE, (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).visibility)
    }

    /**
     * The phone icon dials the owner's number. On lily's page the chat icon copies the chat id and
     * opens its launcher; on tom's page, which has an email, the same view opens a mail chooser.
     */
    @Test fun phoneDialsAndWechatOrEmailIsCopiedAndOpened() {
        login("13800000003", "tom12345")
        val frag = page(open("Profile", videosOf(2).toList() + videosOf(3), 0))
        frag.phoneView!!.performClick()
        assertEquals("tel:13800000002", next().data.toString())
        frag.wechatView!!.performClick()
        idle()
        val clip = ac.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("lily_wx", clip.primaryClip!!.getItemAt(0).text)
        assertEquals("com.tencent.mm.ui.LauncherUI", next().component!!.className)
        val act = frag.activity as OtherActivity
        act.findViewById<VerticalViewPager>(R.id.vertical_viewpager).currentItem = 1
        idle()
        page(act).wechatView!!.performClick()
        val mail = next()
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        assertEquals("tom@example.com", mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
    }

    /**
     * The delete button does not exist for the admin here. Hot, audit and punish each answer from
     * the server, and audit turns the status to hlsDone.
     */
    @Test fun moderatorButtonsActOnTheServer() {
        login("13800000001", "admin123")
        val frag = page(open("Profile", videosOf(2).toList(), 0))
        assertEquals(null, frag.deleteButton) // audited and not his: the delete right covers hlsDone items only
        frag.hotAddButton!!.performClick()
        waitFor { ShadowToast.showedToast("hot 6") }
        frag.auditButton!!.performClick()
        waitFor { frag.video!!.status == Video.Status.hlsDone }
        assertTrue(frag.auditButton!!.shows(R.drawable.audit_new))
        frag.punishButton!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("punished") }
        frag.videoSettingsButton!!.performClick()
        val i = next()
        assertEquals(VideoSettings::class.java.name, i.component!!.className)
        // The default true means the extra must be present and false.
        assertFalse(i.getBooleanExtra("uploading", true))
    }

    /**
     * The owner confirms the delete. The store and the adapter drop to one page, and the record
     * and its playlist object leave the server.
     */
    @Test fun ownerDeletesAnItemAndItsPageGoes() {
        login("13800000002", "lily1234")
        val act = open("Profile", videosOf(2).toList(), 0)
        assertEquals(3, page(act).video!!.id)
        assertTrue(server.hasObject("weshow/videos/playlist3/play.m3u8"))
        page(act).deleteButton!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ac.profileVideoStore.size == 1 }
        assertEquals(1, act.sliderAdapter.count)
        assertFalse(videosOf(2).any { it.id == 3 })
        assertFalse(server.hasObject("weshow/videos/playlist3/play.m3u8"))
    }

    /**
     * In the owner's own view the head icon closes the screen rather than opening a profile.
     */
    @Test fun ownersHomeButtonClosesTheScreen() {
        login("13800000002", "lily1234")
        val act = open("Profile", videosOf(2).toList(), 0)
        page(act).headView!!.performClick()
        assertTrue(act.isFinishing)
    }

    /**
     * tom counts lily's page twice and tom's own page once. Only one view must be added for lily,
     * and none for the owner.
     */
    @Test fun aViewIsCountedOncePerPageAndNeverForTheOwner() {
        login("13800000003", "tom12345")
        val act = open("Profile", videosOf(2).toList() + videosOf(3), 0)
        val counts = videosOf(2)[0].counts!!
        page(act).countVideoViews()
        page(act).countVideoViews()
        act.findViewById<VerticalViewPager>(R.id.vertical_viewpager).currentItem = 1
        idle()
        page(act).countVideoViews()
        waitFor { videosOf(2)[0].counts == counts + 1 }
        // The sleep gives a late second increment time to land before the count is checked again.
        Thread.sleep(200)
        assertEquals(counts + 1, videosOf(2)[0].counts)
        assertEquals(1, videosOf(3)[0].counts)
    }

    /**
     * Pressing the buy label swaps in the dark border and leaves the share icon white. Releasing
     * it restores the normal border.
     */
    @Test fun touchingTheBuyLabelDarkensItAndLeavesTheShareIcon() {
        val frag = page(open("Profile", listOf(videosOf(2)[0].apply { productCode = "SHOES-1" }), 0))
        fun buyShows(res: Int) = frag.buyView!!.background.constantState == ac.resources.getDrawable(res, null).constantState
        val t = SystemClock.uptimeMillis()
        frag.buyView!!.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertTrue(buyShows(R.drawable.border_buy_dark))
        assertTrue(frag.shareView!!.shows(R.drawable.share_white))
        frag.buyView!!.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertTrue(buyShows(R.drawable.border_buy))
    }

    /**
     * Objects are put under both prefixes with the original client before it is replaced.
     */
    @Test fun confirmingADeleteReturnsAtOnceAndTheRecordGoesAfterAllItsObjects() {
        login("13800000002", "lily1234")
        val keys = listOf("videos/default-3/a.ts", "videos/default-3/b.ts", "videos/playlist3/3/a.ts", "videos/playlist3/3/b.ts")
        keys.forEach { ac.ossClient!!.putObject(PutObjectRequest("my-hangzhou", it, byteArrayOf(1))) }
        val gate = CountDownLatch(1)
        val listed = AtomicInteger()
        // Listings answer only once the gate opens; each delete is done before its call returns.
        ac.ossClient = object : OSSClient(ac, GV.oss_endpoint, ac.credentialProvider, ClientConfiguration()) {
            override fun asyncListObjects(r: ListObjectsRequest, cb: OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>): OSSAsyncTask<ListObjectsResult> {
                gate.await(3, TimeUnit.SECONDS)
                listed.incrementAndGet()
                return super.asyncListObjects(r, cb)
            }
            override fun asyncDeleteObject(r: DeleteObjectRequest, cb: OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>) =
                    super.asyncDeleteObject(r, cb).apply { waitUntilFinished() }
        }
        val act = open("Profile", videosOf(2).toList(), 0)
        page(act).deleteButton!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // If the listing ran on the main thread, idle() would block until it finished and the
        // count would be 1; 0 shows that the confirm returned first.
        assertEquals(0, listed.get())
        gate.countDown()
        waitFor { ac.profileVideoStore.size == 1 }
        keys.forEach { assertFalse(server.hasObject(it)) }
    }

    /**
     * The store is filled without opening a page, and the intent has no position extra. After
     * destroy the fragment has no activity. Each failure callback is then called with a null
     * request, and the test passes as long as none of them throws.
     */
    @Test fun deleteFailuresAfterTheScreenIsLeftAreDropped() {
        ac.clearStore("Profile")
        videosOf(2).forEach { ac.addToStore(it, "Profile") }
        val screen = Robolectric.buildActivity(OtherActivity::class.java, Intent(ac, OtherActivity::class.java).putExtra("menu", "Profile")).setup()
        idle()
        val frag = page(screen.get())
        screen.pause().stop().destroy()
        assertEquals(null, frag.activity)
        frag.deleteVideoCallback.onFailure(null, IOException("offline"))
        DeleteFolderTask(frag).onFailure(null, ClientException("offline"), null)
        DeleteFromOssTask(frag).onFailure(null, ClientException("offline"), null)
    }
}
