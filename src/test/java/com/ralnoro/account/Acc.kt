package com.ralnoro.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.ralnoro.basis.AppController
import com.ralnoro.login.LoginPwd
import com.ralnoro.server.WeShowServer
import com.ralnoro.weshow.study.R
import com.ralnoro.testing.TestServer
import com.ralnoro.testing.waitFor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The account tests' server (the lead's TestServer) and UI helpers. */
object Acc {
    val server: WeShowServer get() = TestServer.server

    val ac: AppController get() = AppController.getInstance()

    /** Per test: the lead's test host (the app pointed at its server, Picasso's provider, OSS client). */
    fun up() {
        TestServer.up()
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
        waitFor { a.isFinishing }
        return a
    }
}
