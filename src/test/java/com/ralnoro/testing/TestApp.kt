package com.ralnoro.testing

import android.Manifest
import android.os.Looper
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.main.MainActivity
import com.ralnoro.main.SplashActivity
import com.ralnoro.server.WeShowServer
import com.ralnoro.weshow.study.R
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import com.sun.net.httpserver.HttpServer
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/**
 * The server replacement on loopback, started once, with the app's addresses pointed at it; and what the
 * host does for the app at its start: Picasso's provider (the library's manifest declares it), and media
 * that the device's player can open.
 */
object TestServer {
    val server: WeShowServer by lazy { WeShowServer.start() }

    fun up(): WeShowServer {
        // a test of its own server may have pointed the app elsewhere
        val s = server.pointApp()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10000, 0) }
        // the OSS client made at the app's start holds the addresses from before the pointing
        val ac = AppController.getInstance()
        ac.ossClient = null
        ac.initOssClient()
        return s
    }
}

/** Runs the main looper until cond holds (the app's network and ffmpeg answers come from other threads). */
fun waitFor(ms: Long = 30000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Starts the app as its launcher does: SplashActivity, then after its second the MainActivity it starts,
 * with location granted; returns once the feed shows its first page.
 */
fun startToFeed(): MainActivity {
    TestServer.up()
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    Robolectric.buildActivity(SplashActivity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val intent = shadowOf(app).nextStartedActivity
    check(intent.component!!.className == MainActivity::class.java.name) { "splash started $intent" }
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    waitFor {
        (main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vertical_viewpager)?.adapter?.count ?: 0) > 0 &&
            main.sliderAdapter?.currentFragment?.view != null
    }
    return main
}

/** Runs block with the app's server calls going to one that answers each with an empty body. */
fun withEmptyReplies(block: () -> Unit) {
    val empty = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    empty.createContext("/") { x -> x.sendResponseHeaders(200, -1); x.close() }
    empty.start()
    val before = GV.server_url
    GV.server_url = "http://127.0.0.1:" + empty.address.port
    try {
        block()
    } finally {
        GV.server_url = before
        empty.stop(0)
    }
}

/** A server reply with this body, for handing straight to an app callback. */
fun reply(body: String): Response = Response.Builder().request(Request.Builder().url(GV.server_url).build())
    .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(null, body)).build()
