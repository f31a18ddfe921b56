package com.ralnoro.video

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.ReplyData
import com.ralnoro.domain.User
import com.ralnoro.main.BottomSheetPlayVideo
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralnoro.testing.TestServer
import com.ralnoro.testing.startToFeed
import com.ralnoro.testing.waitFor
import com.ralnoro.weshow.study.R
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Logs in as LoginPwd does: the session and the current user from the server's answer. */
fun login(mobile: String, pwd: String): User {
    TestServer.up()
    val form = FormBody.Builder().add("mobile", mobile).add("password", pwd).build()
    val body = OkHttpClient().newCall(Request.Builder().url(GV.server_url + "/loginWithPwd").post(form).build())
        .execute().body()!!.string()
    val rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd hh:mm").create().fromJson(body, ReplyData::class.java)
    val u = rd.user!!
    val ac = AppController.getInstance()
    ac.session.createLoginSession(mobile, u.id.toString(), u.role, rd.token)
    ac.currentUser = u
    return u
}

/** A short portrait clip made with the machine's ffmpeg (what the camera or the gallery holds). */
fun sampleClip(): File {
    val f = File(RuntimeEnvironment.getApplication().cacheDir, "clip.mp4")
    if (!f.exists()) {
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=360x640:rate=25",
            "-f", "lavfi", "-i", "sine", "-t", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
            "-shortest", f.path).inheritIO().start()
        check(p.waitFor() == 0)
    }
    return f
}

/** The device's media store: answers a file path for every content Uri asked. */
class FakeMedia : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply { addRow(arrayOf<Any>(paths[uri] ?: "")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, sel: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, sel: String?, args: Array<out String>?) = 0

    companion object {
        val paths = HashMap<Uri, String>()
    }
}

/** A gallery video: its content Uri, file and metadata as the device reports them. */
fun galleryVideo(id: Int, file: File, ms: Int, w: Int, h: Int, rotation: Int = 0): Uri {
    val uri = Uri.parse("content://media/external/video/media/$id")
    FakeMedia.paths[uri] = file.path
    val ds = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri)
    ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, ms.toString())
    ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, w.toString())
    ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, h.toString())
    ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation.toString())
    return uri
}

/**
 * The upload bottom sheet on its host: the feed's, where its "recording" button shows it, or a bare one.
 * allowance: the user's longest video in seconds.
 */
class Sheet(fromFeed: Boolean = false, allowance: Int = 60) {
    val host: FragmentActivity
    val sheet: BottomSheetPlayVideo

    init {
        Robolectric.setupContentProvider(FakeMedia::class.java, "media")
        if (fromFeed) {
            host = startToFeed()
            AppController.getInstance().currentUser!!.seconds = allowance
            host.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_recording
            waitFor { host.supportFragmentManager.findFragmentByTag("bottomSheetAction")?.view != null }
            sheet = host.supportFragmentManager.findFragmentByTag("bottomSheetAction") as BottomSheetPlayVideo
        } else {
            AppController.getInstance().currentUser!!.seconds = allowance
            host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            sheet = BottomSheetPlayVideo()
            sheet.show(host.supportFragmentManager, "bottomSheetAction")
            waitFor { sheet.view != null }
        }
    }

    fun click(id: Int) = sheet.requireView().findViewById<android.view.View>(id).performClick()

    /** The next screen the sheet started for a result (the system's permission screen left out). */
    fun started(): Intent = generateSequence { shadowOf(host).nextStartedActivityForResult }
        .first { it.intent.component != null }.intent

    /** The started screen answers, as the system hands its result back. */
    fun answer(started: Intent, data: Intent?, code: Int = Activity.RESULT_OK) =
        shadowOf(host).receiveResult(started, code, data)

    /** The picker (Matisse) answers with these media. */
    fun pick(vararg uris: Uri) = answer(started(), Intent().putParcelableArrayListExtra("extra_result_selection", arrayListOf(*uris)))
}
