/*
 * Robolectric tests that walk the video jobs end to end against the test server: choosing a
 * gallery clip, recording takes, building a photo slideshow with music, editing a video's settings
 * and picking a cloud video. Each test drives real screens by clicking their views, then passes
 * each started screen's result back to the upload sheet with Sheet.answer, so the sheet starts the
 * next screen in the chain. Asynchronous work is awaited with waitFor on a condition, with longer
 * limits where encoding and uploads run. Uploaded files are then looked up in TestServer's object
 * store under the video's playlist folder.
 */
package com.ralnoro.video

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.basis.ButtonAction
import com.ralnoro.basis.GV
import com.ralnoro.domain.Product
import com.ralnoro.domain.Video
import com.ralnoro.main.PICK_MUSIC
import com.ralnoro.main.SLIDE_PREVIEW
import com.ralnoro.message.QuizPrize
import com.ralnoro.music.MusicSelector
import com.ralnoro.shop.NewOrEditProduct
import com.ralnoro.slide.SlidePreview
import com.ralnoro.videoPicker.VideoPicker
import com.ralnoro.videoRecord.VideoActivity
import com.ralnoro.videoRecord.VideoRecordFragment
import com.ralnoro.videoRecord.VideoReplayFragment
import com.ralnoro.videoSettings.VideoSettings
import com.ralnoro.weshow.study.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import com.ralnoro.testing.TestServer
import com.ralnoro.testing.reply
import com.ralnoro.testing.waitFor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.aigestudio.wheelpicker.WheelPicker
import com.google.android.exoplayer2.SimpleExoPlayer
import com.ralnoro.basis.AppController

@RunWith(RobolectricTestRunner::class)
class VideoJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The two storage permissions the sheet must ask for before the gallery opens; the first test
     * checks the exact list, and the slideshow test grants them up front so no request is made.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * login also brings TestServer up, so it has to run before any screen that calls the server.
     */
    @Before
    fun setUp() {
        login("13800000002", "lily1234")
    }

    /**
     * Runs VideoSettings through create, start and resume with the given extras; callers still
     * wait for the channel list before they use the form.
     */
    private fun settings(i: Intent) = Robolectric.buildActivity(VideoSettings::class.java, i).setup().get()

    private fun saveButton(s: Activity) = s.findViewById<Button>(R.id.btnSaveVideoSettings)

    @Test
    fun uploadLocalVideo_asksStorage_checksAndOpensSettings() {
        val clip = sampleClip()
        val s = Sheet(fromFeed = true)
        s.click(R.id.btnPickLocal)
        // Robolectric shows no permission dialog, so the recorded request is answered by hand
        // below.
        val ask = shadowOf(s.host).lastRequestedPermission
        assertEquals(storage.toList(), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*storage)
        // IntArray(2) holds two zeros, which is PERMISSION_GRANTED for both permissions.
        s.host.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(2))
        // A 3000 ms, 360x640 portrait clip passes the sheet's length and shape checks, so the
        // settings screen opens in upload mode with the clip's path.
        s.pick(galleryVideo(11, clip, 3000, 360, 640))
        val next = s.started()
        assertEquals(VideoSettings::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("uploading", false))
        assertEquals(clip.path, next.getStringExtra("uploadVideoFilePath"))
    }

    @Test
    fun saveNewVideo_coverHlsUploadAndReady() {
        val clip = sampleClip()
        val s = settings(Intent(app, VideoSettings::class.java).putExtra("uploading", true)
            .putExtra("uploadVideoFilePath", clip.path))
        // Both the channel list and ffmpegLoaded are awaited, because the save below encodes the
        // clip.
        waitFor { s.allChannels.isNotEmpty() && s.ffmpegLoaded }
        // The test server's channel list holds four entries.
        assertEquals(s.allChannels.size, 4)
        s.findViewById<EditText>(R.id.editIntro).setText("my first dance")
        saveButton(s).performClick()
        // the button counts down while the cover, the HLS stream and the upload run
        waitFor { saveButton(s).text.startsWith(app.getString(R.string.vs_seconds_left).substringBefore("100")) }
        // action stays blank until the save ends either way, so the wait allows 90 s for encoding
        // and upload before success is checked.
        waitFor(90000) { s.action != ButtonAction.blank }
        assertEquals(ButtonAction.successQuit, s.action)
        // Files land under app_path + videos_path + "/playlist<id>/", with the new video's id; id
        // 7, for example, gives .../playlist7/.
        val dir = GV.app_path + GV.videos_path + "/playlist" + s.video!!.id + "/"
        assertTrue(TestServer.server.hasObject(dir + "cover.jpg") && TestServer.server.hasObject(dir + "play.m3u8")
                && TestServer.server.hasObject(dir + "segment000.ts"))
        // In the successQuit state a second click closes the screen with RESULT_OK and the saved
        // video as result.
        saveButton(s).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
        val back = shadowOf(s).resultIntent.getParcelableExtra<Video>("video")!!
        assertEquals("my first dance", back.intro)
        assertEquals("fun_dance", back.channel) // the wheel's default: the first "fun" channel
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoSlideshow_musicPreviewSettingsAndUpload() {
        // Two 400x700 portrait photos written to the cache, handed to the sheet as file Uris.
        val photos = (1..2).map { n ->
            val f = File(app.cacheDir, "p$n.jpg")
            f.outputStream().use { android.graphics.Bitmap.createBitmap(400, 700, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
            Uri.fromFile(f)
        }
        // Granted before the sheet opens, so the picker starts without a permission request.
        shadowOf(app).grantPermissions(*storage)
        val s = Sheet(fromFeed = true)
        s.click(R.id.btnSlide)
        s.pick(*photos.toTypedArray())
        val toMusic = s.started()
        assertEquals(MusicSelector::class.java.name, toMusic.component!!.className)

        val ms = Robolectric.buildActivity(MusicSelector::class.java, toMusic).setup().get()
        // The server lists three tracks; the search "Night" must leave one.
        waitFor { ms.adapter.itemCount == 3 }
        val search = ms.findViewById<EditText>(R.id.editSearch)
        search.requestFocus(); search.setText("Night"); search.clearFocus()
        waitFor { ms.adapter.itemCount == 1 }
        val list = ms.findViewById<RecyclerView>(R.id.musicList)
        waitFor { list.childCount == 1 }
        val row = list.getChildAt(0)
        // ShadowMediaPlayer plays only data sources it has been told about, so the remaining row's
        // stream, track 2, is registered as 5000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(GV.cdn_url + GV.musics_path + "/playlist2/play.m3u8"),
            ShadowMediaPlayer.MediaInfo(5000, 0))
        row.findViewById<ImageView>(R.id.playIt).performClick()
        waitFor { ms.audioPlayer!!.isPlaying }
        // A second click on the same row stops the track, and no play button stays marked as
        // playing.
        row.findViewById<ImageView>(R.id.playIt).performClick()
        assertTrue(!ms.audioPlayer!!.isPlaying && ms.btnPlaying == null)
        row.findViewById<Button>(R.id.useIt).performClick()
        assertEquals(2, shadowOf(ms).resultIntent.getIntExtra("musicId", 0))

        // The music result goes back to the sheet, which then starts the slide preview.
        s.answer(toMusic, shadowOf(ms).resultIntent)
        val toSlide = s.started()
        assertEquals(SlidePreview::class.java.name, toSlide.component!!.className)
        val sp = Robolectric.buildActivity(SlidePreview::class.java, toSlide).setup().get()
        // The preview gives its photo views the ids 101, 102 and so on; the first must become
        // visible and a view for the second must exist.
        waitFor { sp.findViewById<ImageView>(101).visibility == View.VISIBLE }
        assertTrue(sp.findViewById<ImageView>(102) != null)
        sp.findViewById<TextView>(R.id.btnNext).performClick()

        // The preview's result goes to the sheet, which opens the settings with the photo Uris as
        // strings, in pick order.
        s.answer(toSlide, shadowOf(sp).resultIntent)
        val toSettings = s.started()
        assertEquals(photos.map { it.toString() }, toSettings.getStringArrayListExtra("photos"))
        val vs = settings(toSettings)
        waitFor { vs.allChannels.isNotEmpty() }
        saveButton(vs).performClick()
        // Building and uploading the slideshow is given up to 60 s.
        waitFor(60000) { vs.action != ButtonAction.blank }
        assertEquals(ButtonAction.successQuit, vs.action)
        val dir = GV.app_path + GV.videos_path + "/playlist" + vs.video!!.id + "/"
        // Two photos must give IMG1.jpg and IMG2.jpg in the video's folder.
        assertTrue(TestServer.server.hasObject(dir + "IMG1.jpg") && TestServer.server.hasObject(dir + "IMG2.jpg"))
    }

    @Test
    fun recordVideo_replayRetakeAndNext() {
        val s = Sheet(fromFeed = true)
        s.click(R.id.btnRecord)
        val toRecord = s.started()
        assertEquals(VideoActivity::class.java.name, toRecord.component!!.className)
        val va = Robolectric.buildActivity(VideoActivity::class.java, toRecord).setup().get()
        // One take: the preview surface gets a 720x1280 size, any camera request is granted, then
        // two clicks on the record button start and stop, and the container must switch to
        // VideoReplayFragment.
        fun record() {
            val f = va.supportFragmentManager.findFragmentById(R.id.container) as VideoRecordFragment
            val preview = f.requireView().findViewById<SurfaceView>(R.id.surface_view)
            shadowOf(preview).fakeSurfaceHolder.emitSurfaceChanged(0, 720, 1280)
            // When nothing has been requested, the grant step is skipped; the zero-filled array
            // grants each requested permission.
            shadowOf(va).lastRequestedPermission?.let {
                shadowOf(app).grantPermissions(*it.requestedPermissions)
                va.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size))
            }
            val btn = f.requireView().findViewById<Button>(R.id.btnRecord)
            btn.performClick()
            // After the first click the button reads the stop text, which shows that recording
            // began.
            assertEquals(app.getString(R.string.vr_stop), btn.text.toString())
            btn.performClick()
            waitFor { va.supportFragmentManager.findFragmentById(R.id.container) is VideoReplayFragment }
        }
        record()
        // iv_left on the replay goes back to the recorder for a retake, which then runs the same
        // steps again.
        va.findViewById<ImageView>(R.id.iv_left).performClick()
        waitFor { va.supportFragmentManager.findFragmentById(R.id.container) is VideoRecordFragment }
        record()
        // textNextStep finishes the activity with the take's file path as its result.
        va.findViewById<TextView>(R.id.textNextStep).performClick()
        assertTrue(va.isFinishing)
        assertEquals(va.recordVideoFilePath, shadowOf(va).resultIntent.getStringExtra("uploadVideoFilePath"))

        s.answer(toRecord, shadowOf(va).resultIntent)
        val toSettings = s.started()
        assertEquals(VideoSettings::class.java.name, toSettings.component!!.className)
        assertEquals(va.recordVideoFilePath, toSettings.getStringExtra("uploadVideoFilePath"))
    }

    @Test
    fun editVideoSettings_quizSaleOutSellAndSave() {
        // Switches to the admin user, whose rights must show the quiz and sale entries clicked
        // below.
        login("13800000001", "admin123")
        val s = settings(Intent(app, VideoSettings::class.java).putExtra("uploading", false)
            .putExtra("video", Video(id = 2, media = Video.Media.picture) as Parcelable))
        val intro = s.findViewById<EditText>(R.id.editIntro)
        waitFor { intro.text.isNotEmpty() }
        s.findViewById<TextView>(R.id.txtPrizedQuiz).performClick()
        // The quiz screen is started without a result and gets the id as a string extra.
        val quiz = shadowOf(s).nextStartedActivity
        assertEquals(QuizPrize::class.java.name, quiz.component!!.className)
        assertEquals("2", quiz.getStringExtra("videoId"))

        s.findViewById<TextView>(R.id.txtSaleSettings).performClick()
        // The sale entry is started for a result; answering with product 5 must attach that
        // product to the video being edited.
        val sale = shadowOf(s).nextStartedActivityForResult.intent
        assertEquals(NewOrEditProduct::class.java.name, sale.component!!.className)
        shadowOf(s).receiveResult(sale, Activity.RESULT_OK, Intent(sale).putExtra("product", Product(id = 5, name = "Vase")))
        assertEquals("Vase", s.video!!.product!!.name)

        intro.setText("Spring flowers")
        // Spaces in the category are dropped on save: " spring  flowers " must become
        // springflowers.
        s.findViewById<EditText>(R.id.editCat1).setText(" spring  flowers ")
        s.findViewById<EditText>(R.id.editProductCode).setText("P-100")
        saveButton(s).performClick()
        waitFor { s.action == ButtonAction.successQuit }
        assertEquals("Spring flowers", s.video!!.intro)
        assertEquals("springflowers", s.video!!.cat1)
        assertEquals("P-100", s.video!!.productCode)
        // the edit has no music choice: the slideshow keeps its music
        assertEquals(1, s.video!!.music!!.id)
    }

    @Test
    fun pickCloudVideo_gridSelectConfirmAndBack() {
        val p = Robolectric.buildActivity(VideoPicker::class.java).setup().get()
        val grid = p.findViewById<RecyclerView>(R.id.pickerVideoCollection)
        // Waits for at least two items and two laid-out cells, so that position 1 has a view
        // holder to click.
        waitFor { (grid.adapter?.itemCount ?: 0) >= 2 && grid.childCount >= 2 }
        // lily's own videos only (the seeded ones and any that tests uploaded)
        assertTrue(p.videos.all { it.user?.id == 2 })
        // Clicking the second cell must show its check mark, and tv_right must return that same
        // video.
        val cell = grid.findViewHolderForAdapterPosition(1)!!.itemView
        cell.performClick()
        assertEquals(View.VISIBLE, cell.findViewById<ImageView>(R.id.checkMark).visibility)
        p.findViewById<TextView>(R.id.tv_right).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(p).resultCode)
        assertEquals(p.videos[1].id, shadowOf(p).resultIntent.getParcelableExtra<Video>("video")!!.id)

        // A fresh picker left with iv_left closes as cancelled.
        val q = Robolectric.buildActivity(VideoPicker::class.java).setup().get()
        q.findViewById<ImageView>(R.id.iv_left).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(q).resultCode)
        assertTrue(q.isFinishing)
    }

    @Test
    fun musicAndSlides_playAgainAfterLeavingAndReturning() {
        // The controller is kept so the screen can be paused and resumed below.
        val c = Robolectric.buildActivity(MusicSelector::class.java, Intent(app, MusicSelector::class.java)).setup()
        val ms = c.get()
        val list = ms.findViewById<RecyclerView>(R.id.musicList)
        // With no search text all three tracks are listed.
        waitFor { list.childCount == 3 }
        val play = list.getChildAt(0).findViewById<ImageView>(R.id.playIt)
        play.performClick()
        waitFor { ms.audioPlayer!!.isPlaying }
        // The track is stopped before the screen is left.
        play.performClick()
        c.pause().resume()
        // the player let go when the screen was left is made anew
        assertTrue(shadowOf(ms.audioPlayer).state != ShadowMediaPlayer.State.END)
        play.performClick()
        // The new player is given 5 s to start.
        waitFor(5000) { ms.audioPlayer!!.isPlaying }

        // This test does not write these files; only the visibility of the photo views is checked,
        // not their pixels.
        val photos = arrayListOf(Uri.fromFile(File(app.cacheDir, "s1.jpg")).toString(), Uri.fromFile(File(app.cacheDir, "s2.jpg")).toString())
        val sc = Robolectric.buildActivity(SlidePreview::class.java, Intent(app, SlidePreview::class.java)
            .putStringArrayListExtra("photos", photos).putExtra("musicId", 2)).setup()
        val sp = sc.get()
        waitFor { sp.audioPlayer!!.isPlaying && sp.findViewById<ImageView>(101).visibility == View.VISIBLE }
        sc.pause().resume()
        // the music sounds again and the show goes on to the second photo
        waitFor(8000) { sp.audioPlayer?.isPlaying == true && sp.findViewById<ImageView>(102).visibility == View.VISIBLE }
    }

    @Test
    fun replay_playerReleasedWhenTheScreenIsLeft() {
        val va = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
        // A real clip is copied to the activity's recording path, so the replay fragment has a
        // file to play.
        sampleClip().copyTo(File(va.recordVideoFilePath!!), true)
        val f = VideoReplayFragment.newInstance()
        va.supportFragmentManager.beginTransaction().replace(R.id.container, f).commitNow()
        // The fragment's private player is read by reflection only to reach its playback thread.
        val player = VideoReplayFragment::class.java.getDeclaredField("player").apply { isAccessible = true }.get(f) as SimpleExoPlayer
        // ExoPlayer ends this thread when the player is released, so the thread stopping after the
        // replay is left shows the release.
        val playback = player.playbackLooper.thread
        va.findViewById<ImageView>(R.id.iv_left).performClick()
        waitFor { va.supportFragmentManager.findFragmentById(R.id.container) is VideoRecordFragment }
        waitFor(5000) { !playback.isAlive }
    }

    /**
     * Edit mode for video 1, of media type video, used by the tests below.
     */
    private fun editLilysVideo() = settings(Intent(app, VideoSettings::class.java).putExtra("uploading", false)
        .putExtra("video", Video(id = 1, media = Video.Media.video) as Parcelable))

    @Test
    fun settings_savedFirstChannelStaysOnTheWheel() {
        // video 1 is saved in fun_dance, the list's first entry, and fun_music follows it
        val s = editLilysVideo()
        waitFor { s.allChannels.isNotEmpty() }
        // The wheel's position is an index into allChannels; the saved channel is at index 0, so
        // the wheel must rest on 0 once its data is set.
        assertEquals("fun_dance", s.allChannels[s.findViewById<WheelPicker>(R.id.wheelPicker).currentItemPosition].value)
    }

    @Test
    fun settings_repliesWithoutMessageOrBody() {
        // The screen's OkHttp callbacks are called directly with a null Call and a canned reply,
        // so each reply is handled without any request.
        val s = editLilysVideo()
        waitFor { s.allChannels.isNotEmpty() }
        // a ready video whose success reply carries no message
        s.readyVideoCallback.onResponse(null, reply("{\"status\":\"success\"}"))
        assertEquals(ButtonAction.successQuit, s.action)
        // an empty body to the save and to the upload: the button can be used again
        for (cb in listOf(s.newOrUpdateVideoCallback!!, s.uploadCallback!!)) {
            // The button is disabled first, so the assertion proves the empty reply enabled it
            // again.
            saveButton(s).isEnabled = false
            cb.onResponse(null, reply(""))
            assertTrue(saveButton(s).isEnabled)
        }
    }

    /** OSS that keeps each put's callback for the test to answer. */
    private class HeldOss : OSSClient(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1", OSSStsTokenCredentialProvider("a", "b", "c")) {
        /**
         * Callbacks in the order asyncPutObject was called, one per put.
         */
        val held = ArrayList<OSSCompletedCallback<PutObjectRequest, PutObjectResult>>()
        override fun asyncPutObject(r: PutObjectRequest?, cb: OSSCompletedCallback<PutObjectRequest, PutObjectResult>): OSSAsyncTask<PutObjectResult> {
            held.add(cb)
            // An empty task is returned and nothing is sent; a put ends only when the test calls
            // its held callback.
            return OSSAsyncTask()
        }
    }

    @Test
    fun upload_oneFileFailedStaysFailedWhenTheOthersArrive() {
        val s = editLilysVideo()
        val oss = HeldOss()
        // Swapped into AppController so the folder upload's puts reach HeldOss.
        AppController.getInstance().ossClient = oss
        val dir = File(app.cacheDir, "up").apply { deleteRecursively(); mkdirs() }
        (1..3).forEach { File(dir, "segment$it.ts").writeText("x") }
        s.uploadFolderToAliyunOss(dir)
        // the first file fails at once, the others arrive later
        oss.held[0].onFailure(null, ClientException("network down"), null)
        oss.held.drop(1).forEach { it.onSuccess(null, null) }
        // After one failure and two later successes, the action must stay failQuit instead of
        // turning into success once every file has answered.
        assertEquals(ButtonAction.failQuit, s.action)
    }
}
