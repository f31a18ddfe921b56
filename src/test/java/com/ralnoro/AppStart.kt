/*
 * Starts the app against the test server up to the feed, then prints the visible screen as a list
 * of view ids and texts and saves a PNG of the window. startToFeed returns the main activity with
 * a video page showing. The print walks the view tree depth first, and the screenshot waits for
 * PixelCopy's callback before the file is written.
 */
package com.ralnoro

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.testing.TestServer
import com.ralnoro.testing.startToFeed
import com.ralnoro.testing.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, as its host does it (README: mvn -B test -Dtest=AppStart): the server replacement, then
 * SplashActivity, then the feed; prints what the screen shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val main = startToFeed()
        val ac = AppController.getInstance()
        val page = main.sliderAdapter!!.currentFragment!!
        println("WeShow is up: server ${TestServer.server.baseUrl}, cdn ${GV.cdn_url}")
        println("Menu ${ac.currentMenu}: ${ac.browseStore.size} videos; on screen video ${page.video!!.id} " +
            "(${page.video!!.media}) by ${page.video!!.user?.username}: ${page.video!!.intro}")
        println("The screen shows:")
        show(main.window.decorView, "  ")
        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // the window as the screen shows it, drawn by the host's renderer
        var copied = -1
        // The result is delivered through a main-looper handler, and the next line polls until
        // copied changes.
        PixelCopy.request(main.window, bitmap, { copied = it }, Handler(Looper.getMainLooper()))
        waitFor { copied != -1 }
        check(copied == PixelCopy.SUCCESS) { "screenshot failed: $copied" }
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun show(view: View, indent: String) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // A view with no id, or with an id that has no resource name, gets an empty id.
        val id = runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("")
        if (view is TextView && view.text.isNotEmpty()) println("$indent$id: \"${view.text}\"")
        else if (id != "" && view !is ViewGroup) println("$indent$id (${view.javaClass.simpleName})")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
    }
}
