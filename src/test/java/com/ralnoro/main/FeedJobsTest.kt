/*
 * Robolectric tests that open the main feed through Feed.start, optionally as Feed.ADMIN or
 * Feed.LILY, and each exercise one job of the feed's page. The jobs are playback, slides, the top
 * menus, bottom navigation, like, message, share, buy, contact, speech, the moderator buttons, the
 * upgrade check, the location service and late replies. Feed.start returns the MainActivity,
 * page() and swipeTo give the current page fragment, whose views and fields the tests tap and
 * read, and Feed.started() gives the last started intent. Feed.server is checked for stored
 * objects, and Feed.done() runs after every test. Slow work, such as a download or an ffmpeg run,
 * is polled with waitFor, some of it with longer limits.
 */
package com.ralnoro.main

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.SystemClock
import android.media.MediaMetadataRetriever
import android.speech.tts.TextToSpeech
import android.text.Spanned
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import com.alibaba.sdk.android.oss.ClientException
import com.google.android.exoplayer2.Player
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.ReplyData
import com.ralnoro.channel.MyChannelsActivity
import com.ralnoro.domain.Video
import com.ralnoro.login.LoginPwd
import com.ralnoro.login.LoginSms
import com.ralnoro.message.MessengerList
import com.ralnoro.profile.ProfileActivity
import com.ralnoro.student.StudentList
import com.ralnoro.videoSettings.VideoSettings
import com.ralnoro.weshow.study.R
import com.ralnoro.testing.reply
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/** One test per job of the feed, each from the app's start as its user would. */
@RunWith(RobolectricTestRunner::class)
class FeedJobsTest {
    /**
     * A getter, so every use fetches the current AppController instance instead of one captured
     * when the test object was built.
     */
    private val ac get() = AppController.getInstance()

    @After
    fun done() = Feed.done()
    /**
     * Gives the drawable resource id an ImageView was created from, which tells like_white from
     * like_red and audit_ok from audit_new.
     */
    private fun res(v: View?) = shadowOf((v as android.widget.ImageView).drawable).createdFromResId
    /**
     * Asserts that the last started intent targets cls, and returns that intent so its extras can
     * be checked.
     */
    private fun assertStarted(cls: Class<*>) = Feed.started().also { assertEquals(cls.name, it.component!!.className) }

    @Test
    fun videoPagePlaysTheLoopingHlsStreamAndCountsTheViewOnce() {
        val p = Feed.start(Feed.ADMIN).page()!!
        // The admin's first page plays playlist1's play.m3u8 from GV.cdn_url and is set to play at
        // once.
        assertEquals(GV.cdn_url + "/videos/playlist1/play.m3u8", p.videoPlayer!!.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertTrue(p.videoPlayer!!.playWhenReady)
        waitFor { p.videoPlayer!!.playbackState == Player.STATE_READY }
        assertEquals(View.GONE, p.progressBar!!.visibility)
        // past 4 s of playing the player's callback counts the view; the server answers the viewer's points
        val toasts = ShadowToast.shownToastCount()
        // Two calls in a row must count only once: wait for the first toast, give any second reply
        // 500 ms plus one waitFor pass, then expect exactly one toast more than before.
        p.countVideoViews()
        p.countVideoViews()
        waitFor { ShadowToast.shownToastCount() > toasts }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("+1"))
        Thread.sleep(500)
        waitFor { true }
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun picturePageShowsSlidesOverItsMusic() {
        val p = Feed.start().swipeTo(1)
        assertEquals(Video.Media.picture, p.video!!.media)
        // Slides are kept in a map by index; waiting for index 2 while the music plays shows the
        // slideshow has moved past the first slide.
        waitFor { p.slides.containsKey(2) && p.audioPlayer!!.isPlaying }
        assertEquals(View.VISIBLE, p.slides[1]!!.visibility)
        assertTrue(p.slideTimerRunning)
        // the share button stands above the slides, as the other buttons do
        val layout = p.shareView!!.parent as ViewGroup
        // A higher child index is drawn later, so the share view sits on top of slide 2.
        assertTrue(layout.indexOfChild(p.shareView) > layout.indexOfChild(p.slides[2]))
    }

    @Test
    fun topMenusSwitchStoresAndKeepEachPosition() {
        val main = Feed.start(Feed.LILY)
        // Browse is left at position 2; Message then shows its own store's first video, and
        // switching back must restore position 2, which holds video 4.
        main.swipeTo(2)
        tap(main.findViewById(R.id.topmenu_message))
        assertEquals("Message", ac.currentMenu)
        waitFor { main.page()?.video != null }
        assertEquals(ac.getStore(0, "Message")!!.id, main.page()!!.video!!.id)
        tap(main.findViewById(R.id.topmenu_browse))
        waitFor { main.page()?.myposition == 2 }
        assertEquals(4, main.page()!!.video!!.id)
    }

    @Test
    fun adminWhoLogsInFromTheFeedOpensAudit() {
        val main = Feed.start()
        tap(main.findViewById(R.id.topmenu_message))
        // Robolectric only records started intents, so the test builds LoginSms itself from the
        // intent the message menu started while no one was logged in.
        val sms = Robolectric.buildActivity(LoginSms::class.java, assertStarted(LoginSms::class.java)).setup().get()
        assertEquals("+86XXXXXXXXXXX", sms.findViewById<EditText>(R.id.edit_mobile).hint)
        tap(sms.findViewById(R.id.login_with_pwd))
        val pwd = Robolectric.buildActivity(LoginPwd::class.java, assertStarted(LoginPwd::class.java)).setup().get()
        assertEquals("+86XXXXXXXXXXX", pwd.findViewById<EditText>(R.id.edit_mobile).hint)
        pwd.findViewById<EditText>(R.id.edit_mobile).setText(Feed.ADMIN)
        pwd.findViewById<EditText>(R.id.edit_password).setText("admin123")
        // The feed is paused during the login and resumed after it, as when the login screen
        // covers it; on resume it reflects the admin session.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        tap(pwd.findViewById(R.id.btn_enter))
        waitFor { pwd.isFinishing && ac.auditStore.isNotEmpty() }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        // For an admin, the top bar hides the message menu and offers audit instead.
        assertEquals(View.GONE, main.findViewById<View>(R.id.topmenu_message).visibility)
        tap(main.findViewById(R.id.topmenu_audit))
        assertEquals("Audit", ac.currentMenu)
        waitFor { main.page()?.video?.id == ac.getStore(0, "Audit")!!.id }
    }

    @Test
    fun bottomNavigationOpensUploadSheetAndProfile() {
        // Setting selectedItemId fires the navigation listener just as a tap does.
        val nav = { m: MainActivity, id: Int -> m.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id }
        val main = Feed.start(Feed.LILY)
        nav(main, R.id.navigation_recording)
        waitFor { main.supportFragmentManager.findFragmentByTag("bottomSheetAction") is BottomSheetPlayVideo }
        // Opening the upload sheet pauses the video as a manual pause.
        assertTrue(main.page()!!.manualPausing)
        nav(main, R.id.navigation_profile)
        assertEquals("2", assertStarted(ProfileActivity::class.java).getStringExtra("userid"))
    }

    @Test
    fun tapPausesAndPlaysAndBackTwiceQuits() {
        val main = Feed.start()
        val pager = main.findViewById<View>(R.id.vertical_viewpager)
        val player = main.page()!!.videoPlayer!!
        // A DOWN and an UP at the same point, 50 ms apart, make one tap on the pager.
        val tapPager = {
            val t = SystemClock.uptimeMillis()
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 300f, 0))
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100f, 300f, 0))
        }
        tapPager()
        assertFalse(player.playWhenReady)
        assertTrue(main.page()!!.manualPausing)
        tapPager()
        assertTrue(player.playWhenReady)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The first back press only shows pa_click_again_quit; a second one right after it
        // finishes the activity.
        main.dispatchKeyEvent(back)
        assertEquals(main.getString(R.string.pa_click_again_quit), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.dispatchKeyEvent(back)
        assertTrue(main.isFinishing)
    }

    @Test
    fun newerServerVersionOffersTheUpgrade() {
        val app = RuntimeEnvironment.getApplication()
        // An installed versionName of 0.9 is older than the server's, so the upgrade dialog
        // appears while the feed starts.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9"
        val main = Feed.start()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.pa_new_version_msg), shadowOf(dialog).message)
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        // The positive button opens this package's market page and finishes the feed.
        assertEquals("market://details?id=com.ralnoro.weshow.study", Feed.started().dataString)
        assertTrue(main.isFinishing)
    }

    @Test
    fun likeTogglesIconAndCount() {
        val p = Feed.start(Feed.LILY).page()!!
        val likes = p.video!!.likes!!
        assertEquals(R.drawable.like_white, res(p.likeView))
        tap(p.likeView)
        // Each tap waits for the server-backed count: the first raises it by one and turns the
        // icon red, the second restores both.
        waitFor { p.video!!.likes == likes + 1 }
        assertEquals((likes + 1).toString(), p.likeCountView!!.text.toString())
        assertEquals(R.drawable.like_red, res(p.likeView))
        tap(p.likeView)
        waitFor { p.video!!.likes == likes }
        assertEquals(R.drawable.like_white, res(p.likeView))
    }

    @Test
    fun messageIconOpensMessengerList() {
        tap(Feed.start(Feed.LILY).page()!!.messageView)
        // The message icon passes the page's video, id 1, as a Parcelable extra.
        assertEquals(1, assertStarted(MessengerList::class.java).getParcelableExtra<Video>("video")!!.id)
    }

    @Test
    fun shareSavesTheVideoWithTheLogo() {
        // The storage key of the logo version of video 1, which must not exist before the first
        // share.
        val key = GV.app_path + GV.videos_path + "/playlist1/video_1_logo.mp4"
        val p = Feed.start().page()!!
        assertFalse(Feed.server.hasObject(key))
        // the size the device's media reader gives for the downloaded clip
        val temp = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "video_temp.mp4").absolutePath
        // Metadata registered for the temp download path reports 180x320; the failing share test
        // below runs without it.
        ShadowMediaMetadataRetriever.addMetadata(temp, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "180")
        ShadowMediaMetadataRetriever.addMetadata(temp, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "320")
        val saved = File(Environment.getExternalStorageDirectory(), GV.brandName + "/video_1_logo.mp4")
        tap(p.shareView)
        // not on OSS yet: ffmpeg downloads it, makes the logo clip and joins them; the result also goes up to OSS
        waitFor(180000) { !ac.downloadingVideo && !ac.ffmpeg!!.isFFmpegCommandRunning && saved.length() > 0 && Feed.server.hasObject(key) }
        // the logo clip joined before the 1 s video keeps the video's sound and length
        val probe = ProcessBuilder("ffmpeg", "-i", saved.path).redirectErrorStream(true).start()
        val info = probe.inputStream.bufferedReader().readText()
        assertTrue(info, info.contains("Video: h264") && info.contains("Audio: aac") && info.contains("Duration: 00:00:02."))
        // the next share gets it from OSS
        saved.delete()
        tap(p.shareView)
        waitFor { !ac.downloadingVideo && saved.length() > 0 }
    }

    @Test
    fun buyCopiesTheProductCodeAndOpensTheShop() {
        val p = Feed.start(Feed.ADMIN) {
            // the owner (here an admin with the outSell right) gave video 1 a product code in its settings
            val form = FormBody.Builder().add("token", ac.session.token).add("videoId", "1").add("productCode", "SHOES-1")
                .add("intro", "Dance").add("open", "true").add("speak", "false").build()
            // This settings post gives video 1 the product code SHOES-1, which the buy button
            // copies.
            OkHttpClient().newCall(Request.Builder().url(GV.server_url + "/newOrUpdateVideoSettings").post(form).build()).execute().close()
        }.page()!!
        tap(p.buyView)
        val clip = (p.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("SHOES-1", clip.getItemAt(0).text.toString())
        // Besides copying the code, buy opens the shop app's store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.ralnoro.myshop", Feed.started().dataString)
    }

    @Test
    fun phoneDialsAndWechatCopiesOrEmailOpens() {
        val main = Feed.start(Feed.ADMIN)
        val p = main.page()!!
        tap(p.phoneView)
        // The phone button dials the owner's mobile.
        assertEquals("tel:13800000002", Feed.started().dataString)
        tap(p.wechatView)
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("lily_wx", clip.getItemAt(0).text.toString())
        assertEquals(" 微信lily_wx已复制", ShadowToast.getTextOfLatestToast())
        // The wechat button copies the id, toasts it and starts the chat app's package.
        assertEquals("com.tencent.mm", Feed.started().component!!.packageName)
        // On page 2 the same button sends an email instead, through a chooser that wraps an intent
        // with the owner's address.
        tap(main.swipeTo(2).wechatView)
        val chooser = Feed.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("tom@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
    }

    @Test
    fun introWordsAndReadButtonSpeak() {
        val p = Feed.start().page()!!
        val tts = shadowOf(p.tts!!)
        // the device's speech engine reports it is ready
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val text = p.stayTextView!!.text as Spanned
        // The intro text carries clickable spans, and the one beginning at offset 4 is the word
        // "quick"; clicking it speaks the word and pauses playback.
        val quick = text.getSpans(0, text.length, PlayFragmentClickableSpan::class.java).first { it.begin == 4 }
        quick.onClick(p.stayTextView)
        assertEquals("quick", tts.lastSpokenText)
        assertTrue(p.manualPausing)
        tap(p.speakButtonView)
        // The read button speaks the whole intro.
        assertEquals(p.video!!.intro, tts.lastSpokenText)
    }

    @Test
    fun searchOpensMyChannels() {
        tap(Feed.start(Feed.LILY).page()!!.searchView)
        assertStarted(MyChannelsActivity::class.java)
    }

    @Test
    fun moderatorButtonsWorkByRights() {
        val main = Feed.start(Feed.ADMIN)
        val p = main.page()!!
        tap(p.hotAddButton)
        waitFor { ShadowToast.shownToastCount() > 0 }
        tap(p.studentButton)
        // StudentList gets userId "1" as a String.
        assertEquals("1", assertStarted(StudentList::class.java).getStringExtra("userId"))
        tap(p.videoSettingsButton)
        val settings = assertStarted(VideoSettings::class.java)
        assertEquals(1, settings.getParcelableExtra<Video>("video")!!.id)
        // The default passed is true, so a false result proves that the extra was set to false.
        assertFalse(settings.getBooleanExtra("uploading", true))

        tap(main.findViewById(R.id.topmenu_audit))
        // The Audit store is only used once loadAll is true and the page shows video 3.
        waitFor { main.page()?.loadAll == true && main.page()!!.video!!.id == 3 }
        val a = main.page()!!
        // The audit button toggles video 3 between audited and hlsDone, with audit_ok and
        // audit_new icons to match.
        tap(a.auditButton)
        waitFor { a.video!!.status == Video.Status.audited }
        assertEquals(R.drawable.audit_ok, res(a.auditButton))
        tap(a.auditButton)
        waitFor { a.video!!.status == Video.Status.hlsDone }
        assertEquals(R.drawable.audit_new, res(a.auditButton))

        val folder = GV.app_path + GV.videos_path + "/playlist3/"
        assertTrue(Feed.server.hasObject(folder + "play.m3u8"))
        // Delete asks for confirmation; after the positive button, the video's play.m3u8 is
        // removed from storage and video 3 leaves the Audit store.
        tap(a.deleteButton)
        tap((ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE))
        waitFor { ac.getStore(0, "Audit")?.id != 3 }
        assertFalse(Feed.server.hasObject(folder + "play.m3u8"))
        // Scans every position of the Audit store, not just the first, for video 3.
        assertNull((0 until ac.videosInStore("Audit")).map { ac.getStore(it, "Audit")!! }.firstOrNull { it.id == 3 })
    }

    @Test
    fun shareOfAClipWithoutItsSizeFailsAndMayBeTriedAgain() {
        // the device's media reader finds no width or height in the downloaded clip
        tap(Feed.start().page()!!.shareView)
        // Without registered width and height, the logo step fails with this toast, and
        // downloadingVideo is cleared so that another share can start.
        waitFor(180000) { ShadowToast.getTextOfLatestToast() == "logo video failed, try again" }
        assertFalse(ac.downloadingVideo)
    }

    @Test
    fun likeButtonComesBackAfterAnEmptyReply() {
        val p = Feed.start(Feed.LILY).page()!!
        // what a tap does before the server answers
        p.likeView!!.isEnabled = false
        // A reply with an empty body, handed straight to the callback, must still enable the like
        // button again.
        LikeVideoCallback(p).onResponse(null, reply(""))
        waitFor { p.likeView!!.isEnabled }
    }

    @Test
    fun upgradeCheckComparesEachVersionPart() {
        val app = RuntimeEnvironment.getApplication()
        // 1.9.1 is newer than the server's 1.0, so no dialog appears; checkVersion("1.10") then
        // compares each part numerically, 10 against 9 in the second part, so the offer appears.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.9.1"
        // newer than the server's 1.0: no offer
        val main = Feed.start()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        main.checkVersion("1.10")
        assertEquals(main.getString(R.string.pa_new_version_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun leavingTheFeedStopsTheLocationService() {
        // no city in the readings: the service goes on reporting while the feed is open
        System.setProperty("baidu.location.city", "")
        try {
            val main = Feed.start()
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main)
            System.setProperty("baidu.location.addr", "中国北京市西城区")
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
            assertNotEquals("中国北京市西城区", ac.model.loadLocation().value!!.address)
        } finally {
            // The properties are cleared even when the test fails, so later tests read no city or
            // address from them.
            System.clearProperty("baidu.location.city")
            System.clearProperty("baidu.location.addr")
        }
    }

    @Test
    fun leavingTheSplashWithinItsSecondOpensNothing() {
        // setup() runs through resume; the test presses back and destroys within the first second,
        // and 2 s of looper time must then start no activity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun answersAfterThePageLeftItsScreenAreDropped() {
        val main = Feed.start(Feed.ADMIN)
        val p = main.page()!!
        main.swipeTo(2)
        // Swiping away detaches the first page; each late failure or success reply is then run
        // against it, and the test passes if none of them throws.
        waitFor { p.activity == null }
        DeleteFolderTask(p).onFailure(null, ClientException("list failed"), null)
        DeleteFromOssTask(p).onFailure(null, ClientException("delete failed"), null)
        DeleteVideoCallback(p).onFailure(null, IOException("offline"))
        GeneralMessageSuccessTask(GeneralMessageCallback(p), Gson().fromJson("{status: success, message: done}", ReplyData::class.java)).run()
        shadowOf(main.mainLooper).idle()
    }
}
