/*
 * Robolectric tests for the rules the video screens enforce: the length, orientation and height
 * limits on a gallery clip, which settings entries a user's rights show, the settings form's wait
 * for channels, its open switch and its upload notice, and the dialog after a camera refusal. Each
 * case sets up the user or the clip's metadata, builds the screen, and reads back toasts, view
 * visibility, the dialog text or the next started screen.
 */
package com.ralnoro.video

import android.Manifest
import android.content.Intent
import android.os.Parcelable
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.domain.User
import com.ralnoro.domain.Video
import androidx.appcompat.app.AlertDialog
import com.ralnoro.videoRecord.VideoActivity
import com.ralnoro.videoRecord.VideoRecordFragment
import com.ralnoro.videoSettings.VideoSettings
import com.ralnoro.weshow.study.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.ralnoro.testing.waitFor

@RunWith(RobolectricTestRunner::class)
class VideoRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        login("13800000002", "lily1234")
    }

    /** Picks a gallery video of this length and size in the upload sheet; returns what opened next. */
    private fun pickLocal(ms: Int, w: Int, h: Int, rotation: Int = 0, allowance: Int = 60): Intent? {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // allowance becomes the current user's seconds before the sheet is shown.
        val s = Sheet(allowance = allowance)
        s.click(R.id.btnPickLocal)
        s.pick(galleryVideo(21, sampleClip(), ms, w, h, rotation))
        // pick has already taken the picker's own start from the queue, so this is only what
        // opened after the choice, or null when the sheet refused the clip.
        return shadowOf(s.host).nextStartedActivityForResult?.intent
    }

    @Test
    fun localVideo_lengthLimitIsTheUsersSeconds() {
        val s = Sheet(allowance = 45)
        // The button text and the toast both come from resources that say 90; with an allowance of
        // 45, each must show 45 in its place.
        assertEquals(app.getString(R.string.pv_pick_local).replace("90", "45"),
            s.sheet.requireView().findViewById<Button>(R.id.btnPickLocal).text.toString())
        // 46000 ms is refused while 45999 ms passes, so a clip counts as 45 s until a full 46th
        // second.
        assertNull(pickLocal(46000, 360, 640, allowance = 45))
        assertEquals(app.getString(R.string.max_video_duration).replace("90", "45"), ShadowToast.getTextOfLatestToast())
        assertEquals(VideoSettings::class.java.name, pickLocal(45999, 360, 640, allowance = 45)!!.component!!.className)
    }

    @Test
    fun localVideo_mustBePortraitAndHighEnough() {
        // 640x360 is landscape and refused; 400x440 is portrait but under 480 high.
        assertNull(pickLocal(3000, 640, 360))
        assertEquals("Upload full screen portrait video", ShadowToast.getTextOfLatestToast())
        assertNull(pickLocal(3000, 400, 440))
        assertEquals("video min height 480", ShadowToast.getTextOfLatestToast())
        // stored sideways, shown upright: 640x360 turned by 90 is 360 wide, 640 high
        assertEquals(VideoSettings::class.java.name, pickLocal(3000, 640, 360, 90)!!.component!!.className)
    }

    /**
     * Replaces the current user with id 2 and the given comma-separated rights before the screen
     * is built.
     */
    private fun settingsFor(rights: String): VideoSettings {
        AppController.getInstance().currentUser = Gson().fromJson("{\"id\":2,\"rights\":\"$rights\"}", User::class.java)
        return Robolectric.buildActivity(VideoSettings::class.java, Intent(app, VideoSettings::class.java)
            .putExtra("video", Video(id = 1) as Parcelable)).setup().get()
    }

    /**
     * GONE and INVISIBLE both count as not shown.
     */
    private fun VideoSettings.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun settings_rightsShowQuizSaleAndOutSell() {
        // Empty rights hide all three entries, "prize" shows only the quiz, and all three rights
        // show all three.
        val none = settingsFor("")
        assertEquals(listOf(false, false, false),
            listOf(none.shown(R.id.txtPrizedQuiz), none.shown(R.id.txtSaleSettings), none.shown(R.id.out_sell_line)))
        val prize = settingsFor("prize")
        assertEquals(listOf(true, false, false),
            listOf(prize.shown(R.id.txtPrizedQuiz), prize.shown(R.id.txtSaleSettings), prize.shown(R.id.out_sell_line)))
        val all = settingsFor("prize,inSell,outSell")
        assertEquals(listOf(true, true, true),
            listOf(all.shown(R.id.txtPrizedQuiz), all.shown(R.id.txtSaleSettings), all.shown(R.id.out_sell_line)))
    }

    @Test
    fun settings_formWaitsForChannelsAndOpenShowsBlock() {
        AppController.getInstance().currentUser = Gson().fromJson("{\"id\":2,\"headPhoto\":false,\"wechat\":\"lily_wx\"}", User::class.java)
        // Upload mode, and the screen is only created; the user has no head photo and a wechat
        // value not in e-mail form.
        val s = Robolectric.buildActivity(VideoSettings::class.java, Intent(app, VideoSettings::class.java)
            .putExtra("uploading", true)).create().get()
        val save = s.findViewById<Button>(R.id.btnSaveVideoSettings)
        // no channels yet: the save is not sent
        save.performClick()
        // The label still reads btn_save, so no countdown started.
        assertEquals(app.getString(R.string.btn_save), save.text.toString())
        waitFor { s.allChannels.isNotEmpty() }
        val open = s.findViewById<CheckBox>(R.id.checkBoxOpen)
        // Open is checked at first; unchecking it hides block_settings and checking it again shows
        // it.
        assertEquals(true, open.isChecked)
        open.performClick()
        assertEquals(View.GONE, s.findViewById<LinearLayout>(R.id.block_settings).visibility)
        open.performClick()
        assertEquals(View.VISIBLE, s.findViewById<LinearLayout>(R.id.block_settings).visibility)
        // the notice for a user without head photo and e-mail
        assertEquals("Notice: Please set a headphoto. Please set a correct email. Otherwise you may not earn bonus",
            s.findViewById<TextView>(R.id.upload_notice).text.toString())
        // With a head photo and a wechat value in e-mail form, the notice must be empty.
        AppController.getInstance().currentUser = Gson().fromJson("{\"id\":2,\"headPhoto\":true,\"wechat\":\"l@x.cn\"}", User::class.java)
        val ok = Robolectric.buildActivity(VideoSettings::class.java, Intent(app, VideoSettings::class.java)).create().get()
        assertEquals("", ok.findViewById<TextView>(R.id.upload_notice).text.toString())
    }

    @Test
    fun record_cameraRefusedForGoodSendsToTheSettings() {
        val va = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
        val f = va.supportFragmentManager.findFragmentById(R.id.container) as VideoRecordFragment
        shadowOf(f.requireView().findViewById<SurfaceView>(R.id.surface_view)).fakeSurfaceHolder.emitSurfaceChanged(0, 720, 1280)
        val ask = shadowOf(va).lastRequestedPermission
        // Every result is -1, PERMISSION_DENIED, and the activity must answer with a dialog
        // sending the user to the settings.
        va.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { -1 })
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("please give camera permission in settings", d.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
