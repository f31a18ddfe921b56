package com.ralnoro.main

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.ReplyData
import com.ralnoro.server.WeShowServer
import com.ralnoro.weshow.study.R
import com.ralnoro.testing.TestServer
import com.ralnoro.video.FakeMedia
import com.squareup.picasso.PicassoProvider
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The app against its own server replacement on loopback: fresh seeded state for each start, as the tests change it. */
object Feed {
    lateinit var server: WeShowServer

    const val ADMIN = "13800000001"
    const val LILY = "13800000002"
    private val pwd = mapOf(ADMIN to "admin123", LILY to "lily1234")

    /** Logs in as LoginPwd does: the server's token and role go into the session, the user is the current one. */
    fun login(mobile: String) {
        val form = FormBody.Builder().add("mobile", mobile).add("password", pwd[mobile]!!).build()
        val body = OkHttpClient().newCall(Request.Builder().url(GV.server_url + "/loginWithPwd").post(form).build())
            .execute().body()!!.string()
        val rd = Gson().fromJson(body, ReplyData::class.java)
        AppController.getInstance().session.createLoginSession(mobile, rd.user!!.id.toString(), rd.user!!.role, rd.token)
        AppController.getInstance().currentUser = rd.user
    }

    /** The app started as its user starts it, until the feed's page on screen has its video and its buttons. */
    fun start(mobile: String? = null, before: () -> Unit = {}): MainActivity =
        launch(mobile, before).also { main -> waitFor { main.page()?.loadAll == true } }

    /** SplashActivity, then the MainActivity it starts. */
    fun launch(mobile: String? = null, before: () -> Unit = {}): MainActivity {
        if (::server.isInitialized) server.stop()
        server = WeShowServer.start().pointApp()
        val ac = AppController.getInstance()
        ac.ossClient = null
        ac.initOssClient()
        if (mobile != null) login(mobile)
        before()
        // what the host does for the app (as com.ralnoro.testing.TestServer): Picasso's provider, the device's
        // media store and player
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Robolectric.setupContentProvider(FakeMedia::class.java, "media")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        check(splash.isFinishing)
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    /** Stops this test's server and points the app back at the shared one the other tests use. */
    fun done() {
        if (::server.isInitialized) server.stop()
        TestServer.server.pointApp()
    }

    /** What the app started last (another screen, the dialer, the market...). */
    fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}

fun MainActivity.page(): PlayFragment? = sliderAdapter?.currentFragment

/** Swipes the feed to a page and waits until that page plays with its buttons. */
fun MainActivity.swipeTo(position: Int): PlayFragment {
    findViewById<MyViewPager>(R.id.vertical_viewpager).setCurrentItem(position, false)
    waitFor { page()?.myposition == position && page()?.loadAll == true }
    return page()!!
}

fun tap(v: View?) {
    v!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Runs the main looper, its clock kept up with the real one (layout passes, animations), until cond holds
 * (the server's answers come on OkHttp's threads).
 */
fun waitFor(ms: Long = 30000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
