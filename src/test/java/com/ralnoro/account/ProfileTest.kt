/*
 * Robolectric tests of ProfileActivity and of the screens it opens: set password, feedback, bonus
 * list, money transfer and the transfer result page. Each test starts from Acc.up and usually logs
 * in a user with Acc.login. It then opens a profile through profile(), which returns only once the
 * activity has loaded its user. Anything that depends on a server reply is polled with waitFor.
 * One test points the app at its own WeShowServer and points it back at TestServer.server in a
 * finally block. setPasswordChecksThenSaves changes a shared password and then sets it back.
 */
package com.ralnoro.account

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.account.Acc.ac
import com.ralnoro.account.Acc.click
import com.ralnoro.account.Acc.server
import com.ralnoro.account.Acc.start
import com.ralnoro.account.Acc.str
import com.ralnoro.account.Acc.toast
import com.ralnoro.account.Acc.type
import com.ralnoro.testing.waitFor
import com.ralnoro.basis.GV
import com.ralnoro.basis.SetPwdActivity
import com.ralnoro.basis.ShowResult
import com.ralnoro.bonus.MyBonus
import com.ralnoro.feedback.Feedback
import com.ralnoro.otherShow.OtherActivity
import com.ralnoro.pay.TransferMoney
import com.ralnoro.basis.NetCall
import com.ralnoro.profile.GetUserShoppingsCallback
import com.ralnoro.profile.ProfileActivity
import com.ralnoro.profile.activeUsersInvited
import com.ralnoro.weshow.study.R
import com.ralnoro.server.WeShowServer
import com.ralnoro.testing.TestServer
import com.ralnoro.testing.withEmptyReplies
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

/** The profile, follow and block, head photo, save, password, feedback, bonus, transfer, sign off. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Runs before every test, so each test starts from whatever state Acc.up sets.
     */
    @Before fun up() = Acc.up()

    /**
     * Passes the user id as a String extra and returns only after a.user is set, so callers read
     * fields and click without racing the profile load.
     */
    private fun profile(userid: String): ProfileActivity {
        val a = start(ProfileActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra("userid", userid))
        waitFor { a.user != null }
        return a
    }

    private fun grid(a: ProfileActivity) = a.findViewById<RecyclerView>(R.id.profileVideoCollection)

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as not shown.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun ownProfileShowsTheUserAndTheVideoTabs() {
        Acc.login("13800000001", "admin123")
        val a = profile("1")
        assertEquals("100001", a.findViewById<TextView>(R.id.textInvitecode).text.toString())
        // The invite count text must equal activeUsersInvited exactly as that value stands.
        assertEquals(activeUsersInvited, a.findViewById<TextView>(R.id.textInviteCount).text.toString())
        assertTrue(shown(a, R.id.search_line))
        val store = ac.profileVideoStore
        // Waiting until the store is non-empty and every item is user 1's shows that the
        // own-videos load has filled it.
        waitFor { store.isNotEmpty() && store.all { it.user?.id == 1 } }
        a.click(R.id.btnLikeChannel)
        // The liked tab replaces the store's contents, and the adapter count must catch up with
        // the store before the next tab is clicked.
        waitFor { store.isNotEmpty() && store.all { it.iLike == true } && a.adapter.itemCount == store.size }
        a.click(R.id.btnMineChannel)
        waitFor { store.isNotEmpty() && store.all { it.user?.id == 1 } && a.adapter.itemCount == store.size }
        // Measuring and laying out the grid in a 1080x1920 box creates its child views; before
        // that, getChildAt(0) has nothing to click.
        grid(a).measure(0, 0); grid(a).layout(0, 0, 1080, 1920)
        grid(a).getChildAt(0).performClick()
        // The click's start may be recorded on the activity or on the application, so either
        // record is accepted.
        val i = shadowOf(a).nextStartedActivity ?: Acc.nextStarted()!!
        assertEquals(OtherActivity::class.java.name, i.component!!.className)
        assertEquals("Profile", i.getStringExtra("menu"))
    }

    @Test
    fun ownPostWithoutAPageNumberShowsUntilABookSearch() {
        // its own server: the owner leaves the page number of the slideshow empty
        val own = WeShowServer.start().pointApp()
        // WeShowServer.start().pointApp() gives this test a separate server that the app now talks
        // to, so this video setting does not change the shared server's data.
        try {
            Acc.login("13800000001", "admin123")
            // The settings post for video 2 sends cat2 empty and files the video under cat1
            // "flowers", which the book search below looks for.
            val form = FormBody.Builder().add("token", ac.session.token).add("videoId", "2").add("intro", "Spring")
                .add("cat1", "flowers").add("cat2", "").add("open", "true").build()
            OkHttpClient().newCall(Request.Builder().url(own.baseUrl + "/newOrUpdateVideoSettings").post(form).build()).execute().close()
            val a = profile("1")
            waitFor { ac.profileVideoStore.any { it.id == 2 } }
            a.type(R.id.bookName, "flowers")
            a.click(R.id.btn_ok)
            // Without a search, video 2 is listed; a book search for "flowers" must drop it from
            // the store.
            waitFor { ac.profileVideoStore.none { it.id == 2 } }
        } finally {
            // The finally block stops the private server and points the app back at the shared one
            // even when an assertion failed, because the tests that follow talk to that shared
            // server.
            own.stop()
            TestServer.server.pointApp()
        }
    }

    @Test
    fun visitorFollowsUnfollowsBlocksAndCopiesThePhone() {
        Acc.login("13800000002", "lily1234")
        val a = profile("3")
        // A visitor on someone else's profile sees neither the search line nor the points details.
        assertFalse(shown(a, R.id.search_line))
        assertFalse(shown(a, R.id.points_details))
        val follow = a.findViewById<Button>(R.id.btnFollow)
        // Follow is checked by its text only: the first click must change it, and the second must
        // restore the original, whatever the wording is.
        val before = follow.text.toString()
        a.click(R.id.btnFollow)
        waitFor { follow.text.toString() != before }
        a.click(R.id.btnFollow)
        waitFor { follow.text.toString() == before }
        a.click(R.id.btnBlock)
        // On another user's profile, tapping the head photo copies that user's mobile, here user
        // 3's, to the clipboard.
        a.click(R.id.headPhoto)
        val clip = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("13800000003", clip.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun ownHeadPhotoIsUploadedAndServedByTheCdn() {
        Acc.login("13800000002", "lily1234")
        val a = profile("2")
        val uri = Uri.parse("content://media/external/images/media/7")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The shadow content resolver now serves a 120x120 PNG for this content uri, so the picker
        // result below resolves to real image bytes.
        shadowOf(a.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        a.click(R.id.headPhoto)
        // Tapping your own head photo starts an ACTION_PICK for a result; answering it with
        // RESULT_OK and the uri triggers the upload.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The uploaded key carries the user id in its file name, here head-2.png for user 2.
        waitFor { server.hasObject("weshow/users/head-2.png") }
        // Pointing GV.cdn_url at the test server's cdn route lets the same key be fetched over
        // HTTP, and it must come back with 200.
        GV.cdn_url = server.baseUrl + "/cdn/weshow"
        val r = OkHttpClient().newCall(Request.Builder().url(GV.cdn_url + GV.users_path + "/head-2.png").build()).execute()
        assertEquals(200, r.code())
    }

    @Test
    fun ownerSavesTheProfileAndGetsTheServersMessageOnFail() {
        Acc.login("13800000002", "lily1234")
        val a = profile("2")
        // A username of a single space is refused as empty with username_empty.
        a.type(R.id.editUsername, " ")
        a.click(R.id.btnSave)
        waitFor { toast() == str(R.string.username_empty) }
        a.type(R.id.editUsername, "lily")
        a.type(R.id.editWechat, "lily_wx")
        a.click(R.id.btnSave)
        waitFor { toast() == str(R.string.profile_saved) }
        assertEquals("lily_wx", a.user!!.wechat)
        // After a successful save, the loaded user holds the new wechat value and the save button
        // is enabled again.
        assertTrue(a.findViewById<Button>(R.id.btnSave).isEnabled)
    }

    /**
     * Each call starts a fresh SetPwdActivity, fills both fields and clicks, then returns the
     * activity so the caller can wait on it to finish.
     */
    private fun setPwd(p1: String, p2: String): SetPwdActivity {
        val s = start(SetPwdActivity::class.java)
        s.type(R.id.editPwd, p1); s.type(R.id.editPwd2, p2)
        s.click(R.id.btnSetPwd)
        return s
    }

    @Test
    fun setPasswordChecksThenSaves() {
        Acc.login("13800000003", "tom12345")
        val a = profile("3")
        a.click(R.id.btnChangePwd)
        assertEquals(SetPwdActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // A 5-character password fails the length check; this error and the mismatch error both
        // appear without waiting for the server.
        setPwd("12345", "12345")
        assertEquals(str(R.string.sp_length_error), toast())
        setPwd("tom-new-1", "tom-new-2")
        assertEquals(str(R.string.sp_not_same), toast())
        val s = setPwd("tom-new-1", "tom-new-1")
        waitFor { s.isFinishing }
        // Logging in again with the new password proves that it was saved; the old password is
        // then set back.
        ac.session.logoutUser()
        Acc.login("13800000003", "tom-new-1")
        val back = setPwd("tom12345", "tom12345") // as the other tests know it
        waitFor { back.isFinishing }
    }

    @Test
    fun feedbackNeedsText() {
        val f = start(Feedback::class.java)
        // Sending with an empty box shows a fixed toast and keeps the screen open; with text, it
        // finishes at once, with no waitFor.
        f.click(R.id.btnSend)
        assertEquals("请输入您的反馈", toast())
        assertFalse(f.isFinishing)
        f.type(R.id.editFeedback, "nice app")
        f.click(R.id.btnSend)
        assertTrue(f.isFinishing)
    }

    @Test
    fun bonusListAndTransferFromTheOwnersProfile() {
        Acc.login("13800000002", "lily1234")
        val a = profile("2")
        a.click(R.id.points_details)
        // MyBonus is built from the intent the profile started, so it receives the same extras the
        // profile put in.
        val b = start(MyBonus::class.java, shadowOf(a).nextStartedActivity)
        // The total is a fixed prefix followed by the user's points.
        assertEquals("我的学分 " + a.user!!.points, b.findViewById<TextView>(R.id.bonus_total).text.toString())
        waitFor { b.adapter.itemCount > 0 }

        a.click(R.id.points_transfer)
        val t = start(TransferMoney::class.java, shadowOf(a).nextStartedActivity)
        t.type(R.id.phone_number, "13800000003"); t.type(R.id.invite_code, "100003"); t.type(R.id.amount_to_send, "0")
        t.click(R.id.btn_confirm_transfer)
        // An amount of 0 is refused locally with "check amount", before any transfer is sent.
        assertEquals("check amount", toast())
        t.type(R.id.amount_to_send, "5")
        t.click(R.id.btn_confirm_transfer)
        waitFor { t.isFinishing }
        // On success, TransferMoney finishes and starts a result page whose result extra is
        // "good".
        assertEquals("good", shadowOf(t).nextStartedActivity.getStringExtra("result"))

        // This screen is started directly with userid 2 as an Int extra; the invite code 999999 is
        // paired with the mobile instead of 100003.
        val bad = start(TransferMoney::class.java, Intent(a, TransferMoney::class.java).putExtra("userid", 2))
        bad.type(R.id.phone_number, "13800000003"); bad.type(R.id.invite_code, "999999"); bad.type(R.id.amount_to_send, "5")
        bad.click(R.id.btn_confirm_transfer)
        waitFor { bad.isFinishing }
        val r = shadowOf(bad).nextStartedActivity
        assertEquals("bad", r.getStringExtra("result"))
        val page = start(ShowResult::class.java, r)
        // ShowResult shows the server's message text, receiver_not_found, as it came.
        assertEquals("receiver_not_found", page.findViewById<TextView>(R.id.result_message).text.toString())
    }

    @Test
    fun rightsOpenAnotherUsersBonusAndTransfer() {
        Acc.login("13800000001", "admin123")
        val a = profile("3")
        // Admin rights show both points views even on user 3's profile, whereas the visitor test
        // above finds points_details hidden there.
        assertTrue(shown(a, R.id.points_details))
        assertTrue(shown(a, R.id.points_transfer))
    }

    @Test
    fun signOffDialogAndLogout() {
        Acc.login("13800000002", "lily1234")
        val a = profile("2")
        a.click(R.id.btnSingOff)
        // The sign-off button opens an AlertDialog; clicking positive and then idling the main
        // looper lets the dismissal run before isShowing is checked.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(d.isShowing)
        a.click(R.id.tv_right)
        assertFalse(ac.session.isLoggedIn)
        assertTrue(a.isFinishing)
    }

    @Test
    fun badTokenLogsOutOfTheProfile() {
        // The stored session carries a token the server does not know, so loading the profile ends
        // with the activity finishing and the session logged out.
        ac.session.createLoginSession("13800000002", "2", "user", "stale-token")
        val a = start(ProfileActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra("userid", "2"))
        waitFor { a.isFinishing }
        assertFalse(ac.session.isLoggedIn)
    }

    @Test
    fun transferWithoutAReplyCanBeConfirmedAgain() {
        val t = start(TransferMoney::class.java, Intent(RuntimeEnvironment.getApplication(), TransferMoney::class.java).putExtra("userid", 2))
        t.type(R.id.phone_number, "13800000003"); t.type(R.id.invite_code, "100003"); t.type(R.id.amount_to_send, "5")
        // withEmptyReplies makes the server answer with nothing; the button must be enabled again
        // within 5000 ms and show "confirm", so the transfer can be retried.
        withEmptyReplies {
            t.click(R.id.btn_confirm_transfer)
            waitFor(5000) { t.findViewById<Button>(R.id.btn_confirm_transfer).isEnabled }
        }
        assertEquals("confirm", t.findViewById<Button>(R.id.btn_confirm_transfer).text.toString())
    }

    @Test
    fun shoppingsReplyStoresTheOrderVideosItShows() {
        Acc.login("13800000001", "admin123")
        val a = profile("1")
        val store = ac.profileVideoStore
        waitFor { store.isNotEmpty() && store.all { it.user?.id == 1 } }
        // Calls getUserShoppings directly with a callback bound to this profile; its reply
        // replaces the store with the ordered videos.
        NetCall.getInstance().getUserShoppings("1", GetUserShoppingsCallback(a))
        // the admin's one order is for video 1 (lily's dance shoes)
        waitFor { store.map { it.id } == listOf(1) }
        assertEquals(1, a.adapter.itemCount)
    }

    @Test
    fun ownerSearchesBeforeTheProfileHasLoaded() {
        Acc.login("13800000001", "admin123")
        // Only create() runs, not start or resume, so btn_ok is clicked before the user has
        // loaded; the search must not fail, and the load must still complete.
        val a = Robolectric.buildActivity(ProfileActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra("userid", "1")).create().get()
        a.click(R.id.btn_ok)
        waitFor { a.user != null && ac.profileVideoStore.isNotEmpty() }
    }
}
