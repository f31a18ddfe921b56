package com.ralnoro.account

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.ralnoro.basis.AppController
import com.ralnoro.login.LoginPwd
import com.ralnoro.server.WeShowServer
import com.ralnoro.weshow.study.R
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The account tests' server (one per run, on loopback, the app's settings pointed at it) and UI helpers. */
object Acc {
    val server: WeShowServer by lazy { WeShowServer.start().pointApp() }

    /** Per test: the server, Picasso's provider (the library's manifest declares it) and an OSS client on the server. */
    fun up() {
        server.pointApp()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        ac.ossClient = null
        ac.initOssClinet()
    }

    val ac: AppController get() = AppController.getInstance()

    /** Runs the main looper until the condition holds (OkHttp answers on its own threads). */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun str(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(RuntimeEnvironment.getApplication(), cls)).setup().get()

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Logs in through the password screen, as the user would. */
    fun login(mobile: String, pwd: String): LoginPwd {
        val a = start(LoginPwd::class.java)
        a.type(R.id.edit_mobile, mobile)
        a.type(R.id.edit_password, pwd)
        a.click(R.id.btn_enter)
        waitFor("login") { a.isFinishing }
        return a
    }
}
