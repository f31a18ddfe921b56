/*
 * Robolectric tests that drive the login screens the way a user would. Each test starts LoginSms
 * or LoginPwd, types into fields and clicks buttons. It then checks the toasts, the started
 * intents or the session fields that result. Every test begins from Acc.up(), and most log in
 * through Acc.login with a mobile and a password. Results that depend on a server reply are polled
 * with waitFor instead of being asserted right after a click. The SMS tests cancel the activity's
 * countdown timer before they end.
 */
package com.ralnoro.account

import android.content.Intent
import android.widget.Button
import com.ralnoro.account.Acc.ac
import com.ralnoro.account.Acc.click
import com.ralnoro.account.Acc.nextStarted
import com.ralnoro.account.Acc.server
import com.ralnoro.account.Acc.start
import com.ralnoro.account.Acc.str
import com.ralnoro.account.Acc.toast
import com.ralnoro.account.Acc.type
import com.ralnoro.testing.waitFor
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyLocation
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.SessionManager
import com.ralnoro.login.LoginPwd
import com.ralnoro.login.LoginSms
import com.ralnoro.profile.ProfileActivity
import com.ralnoro.weshow.study.R
import com.google.gson.Gson
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The login screen on demand, login by password, login by SMS. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Runs before every test, so each test below starts from whatever state Acc.up sets, such as
     * no session being logged in.
     */
    @Before fun up() = Acc.up()

    @Test
    fun loginOnDemandOpensTheLoginScreenThenTheWaitingScreen() {
        ac.gotoActivityClass = ProfileActivity::class.java
        ac.session.login()
        // session.login() does not log in by itself; it only starts LoginSms, which is read here
        // from the last started intent.
        assertEquals(LoginSms::class.java.name, nextStarted()!!.component!!.className)
        val sms = start(LoginSms::class.java)
        // The password link on the SMS screen opens LoginPwd and also finishes the SMS screen, so
        // the two screens never stack.
        sms.click(R.id.login_with_pwd)
        assertEquals(LoginPwd::class.java.name, shadowOf(sms).nextStartedActivity.component!!.className)
        assertTrue(sms.isFinishing)

        // Acc.login returns the password screen it used, so that screen's next started activity
        // shows where the pending target led.
        val pwd = Acc.login("13800000002", "lily1234")
        val next = shadowOf(pwd).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, next.component!!.className)
        // The userid extra is a String, and mobile 13800000002 maps to user 2, as the password
        // test below also asserts.
        assertEquals("2", next.getStringExtra("userid"))
        assertNull(ac.gotoActivityClass)
        // Waits until both the browse load and the message load have ended and the browse store
        // holds items.
        waitFor { !ac.loadingVideosBrowse && !ac.loadingVideosMessage && ac.browseStore.isNotEmpty() }
    }

    @Test
    fun adminLoginLoadsAudit() {
        Acc.login("13800000001", "admin123")
        // The admin role set on the session is what leads to the audit store being filled, and
        // that happens asynchronously.
        assertEquals("admin", ac.session.role)
        waitFor { ac.auditStore.isNotEmpty() }
    }

    @Test
    fun loginByPasswordKeepsTheSessionAcrossRestarts() {
        val a = start(LoginPwd::class.java)
        a.type(R.id.edit_mobile, "138")
        // A 3-digit mobile fails the local format check, so the toast is already there with no
        // waitFor, and the enter button stays enabled for another try.
        a.click(R.id.btn_enter)
        assertEquals(str(R.string.login_mobile_check), toast())
        assertTrue(a.findViewById<Button>(R.id.btn_enter).isEnabled)

        a.type(R.id.edit_mobile, "13800000002")
        a.type(R.id.edit_password, "wrong-one")
        a.click(R.id.btn_enter)
        // A wrong password is refused by the server reply, so the toast is awaited, and the
        // session must stay logged out.
        waitFor { toast() == str(R.string.wrong_password) }
        assertFalse(ac.session.isLoggedIn)

        Acc.login("13800000002", "lily1234")
        assertEquals(2, ac.currentUser!!.id)
        // A new SessionManager over the same application reads what the login persisted, as it
        // would after an app restart; every field, including the token, must match.
        val restarted = SessionManager(RuntimeEnvironment.getApplication())
        assertTrue(restarted.isLoggedIn)
        assertEquals("2", restarted.id)
        assertEquals("user", restarted.role)
        assertEquals("13800000002", restarted.mobile)
        assertEquals(ac.session.token, restarted.token)
        // Logging out clears the stored session, not only this instance, so a freshly built reader
        // also sees no login.
        ac.session.logoutUser()
        assertFalse(SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn)
    }

    @Test
    fun loginBySmsInChinaWithTheTypedCode() {
        val a = start(LoginSms::class.java)
        a.type(R.id.edit_mobile, "1380000000")
        a.click(R.id.btn_send_sms)
        assertEquals(str(R.string.login_mobile_check), toast())

        a.type(R.id.edit_mobile, "13800000003")
        a.click(R.id.btn_send_sms)
        // After a successful send, the button text becomes a countdown number; any value from 1 to
        // 59 shows that the request was accepted and the timer is running.
        waitFor { a.findViewById<Button>(R.id.btn_send_sms).text.toString().toIntOrNull() in 1..59 }
        // The test server returns the code it issued for this mobile, so the test types what the
        // user would have received.
        a.type(R.id.edit_sms, server.smsCode("13800000003"))
        a.click(R.id.btn_enter)
        waitFor { a.isFinishing }
        assertEquals("3", ac.session.id)
        // timer may be null, hence the safe call; cancelling it stops the countdown from firing
        // after the test.
        a.timer?.cancel()
    }

    @Test
    fun newUserBySmsWithAWrongInviteCodeIsRefused() {
        val a = start(LoginSms::class.java)
        a.type(R.id.edit_mobile, "13900000009")
        a.click(R.id.btn_send_sms)
        // Here no countdown is checked; the test only waits until the server has issued a code for
        // this new number.
        waitFor { server.smsCode("13900000009") != null }
        a.type(R.id.edit_sms, server.smsCode("13900000009"))
        // A mobile with no account needs a valid invitation code, and "nope" is refused with
        // invite_code_wrong, so no session is created.
        a.type(R.id.edit_invitation_code, "nope")
        a.click(R.id.btn_enter)
        waitFor { toast() == str(R.string.invite_code_wrong) }
        assertFalse(ac.session.isLoggedIn)
        a.timer?.cancel()
    }

    @Test
    fun loginBySmsOutsideChinaThroughPhoneVerification() {
        // A saved United States location makes LoginSms take the phone-verification path instead
        // of the server's SMS code.
        ac.model.saveLocation(MyLocation("US", "United States", "New York", "5th Avenue"))
        System.setProperty("firebase.auth.smsCode", "654321")
        val a = start(LoginSms::class.java)
        a.type(R.id.edit_mobile, "+12025550123")
        a.click(R.id.btn_send_sms)
        // storedVerificationId becomes non-empty once the verification request has gone out, which
        // is when a code can be entered.
        waitFor { a.storedVerificationId.isNotEmpty() }
        a.type(R.id.edit_sms, "654321")
        a.click(R.id.btn_enter)
        waitFor { a.isFinishing }
        // On this path the session keeps the full international number, with its + prefix, as the
        // mobile.
        assertEquals("+12025550123", ac.session.mobile)
        a.timer?.cancel()
    }

    @Test
    fun passwordScreenSwitchesToSmsAndThePolicyOpensItsAddress() {
        val p = start(LoginPwd::class.java)
        // The SMS link on the password screen is the mirror of login_with_pwd: it starts LoginSms
        // and finishes the password screen.
        p.click(R.id.textLoginWithSms)
        assertEquals(LoginSms::class.java.name, shadowOf(p).nextStartedActivity.component!!.className)
        assertTrue(p.isFinishing)
        val a = start(LoginSms::class.java)
        // The policy link is not a screen of the app; it fires an ACTION_VIEW intent whose data is
        // GV.user_policy_url.
        a.click(R.id.user_policy)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(GV.user_policy_url, i.data.toString())
    }

    @Test
    fun reservingAMobileOutsideChinaHandsOutNoLoginCode() {
        // Calls reserveMobile on the server directly, with no UI; a +1 number must get a success
        // status and a null whatever, so no login code is handed out.
        val form = FormBody.Builder().add("mobile", "+12025550124").build()
        val body = OkHttpClient().newCall(Request.Builder().url(GV.server_url + "/reserveMobile").post(form).build())
            .execute().body()!!.string()
        val reply = Gson().fromJson(body, ReplyData::class.java)
        assertEquals(ReplyData.Status.success, reply.status)
        assertNull(reply.whatever)
    }
}
