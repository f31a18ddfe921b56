/*
 * Checks the gates that the feed's actions pass through. Each test starts the app fresh against
 * its own seeded server through Feed.start or Feed.launch, and done tears that server down. Tests
 * tap views and then read what the app started, asked for or showed: the login screen for a
 * logged-out user, moderator buttons by role, a storage request before sharing, the default
 * country's feed, and a closing dialog for an unserved country. The baidu.location system
 * properties are set inside try blocks and cleared in finally, so they don't reach later tests.
 */
package com.ralnoro.main

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.testing.withEmptyReplies
import com.ralnoro.channel.MyChannelsActivity
import com.ralnoro.login.LoginSms
import com.ralnoro.videoSettings.VideoSettings
import com.ralnoro.weshow.study.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules the feed's jobs rest on: login gates, rights gates, the storage permission, a city not served. */
@RunWith(RobolectricTestRunner::class)
class FeedRulesTest {
    /**
     * A getter, not a stored value: each access calls AppController.getInstance() again.
     */
    private val ac get() = AppController.getInstance()

    /**
     * Runs even when a test fails, so the app points back at the shared server before any other
     * test class runs.
     */
    @After
    fun done() = Feed.done()

    @Test
    fun loggedOutUserIsSentToLogin() {
        // No mobile is given, so there is no login and every gate below meets a logged-out user.
        val main = Feed.start()
        val p = main.page()!!
        val nav = main.findViewById<BottomNavigationView>(R.id.navigation)
        // Each lambda fires one action that needs a login: the top-menu message button, the
        // recording and profile tabs, and the page's like, message, phone, wechat and search
        // views.
        val gates = listOf<() -> Unit>({ tap(main.findViewById(R.id.topmenu_message)) },
            { nav.selectedItemId = R.id.navigation_recording }, { nav.selectedItemId = R.id.navigation_profile },
            { tap(p.likeView) }, { tap(p.messageView) }, { tap(p.phoneView) }, { tap(p.wechatView) }, { tap(p.searchView) })
        for (gate in gates) {
            gate()
            // nextStartedActivity removes the intent it returns, so each pass checks the intent
            // its own gate started rather than an earlier one.
            assertEquals(LoginSms::class.java.name, Feed.started().component!!.className)
        }
        assertEquals(MyChannelsActivity::class.java, ac.gotoActivityClass)
        assertEquals("Browse", ac.currentMenu)
    }

    @Test
    fun moderatorButtonsFollowTheUsersRights() {
        // LILY has no moderator rights: the audit top-menu item is GONE and none of the listed
        // page buttons are created.
        val lily = Feed.start(Feed.LILY)
        assertEquals(View.GONE, lily.findViewById<View>(R.id.topmenu_audit).visibility)
        lily.page()!!.run { listOf(hotAddButton, likesAddButton, bonusAddButton, auditButton, deleteButton, studentButton, videoSettingsButton) }
            .forEach { assertNull(it) }

        // A second start stops the first test server and seeds a new one before logging in as
        // ADMIN.
        val admin = Feed.start(Feed.ADMIN)
        assertEquals(View.GONE, admin.findViewById<View>(R.id.topmenu_message).visibility)
        admin.page()!!.run { listOf(hotAddButton, hotDeductButton, likesAddButton, bonusAddButton, bonusDeductButton, auditButton, studentButton, videoSettingsButton) }
            .forEach { assertNotNull(it) }
        // delete only in the Audit menu
        assertNull(admin.page()!!.deleteButton)
        // the owner's own post has the settings gear in the avatar's place
        tap(admin.swipeTo(1).headView)
        assertEquals(VideoSettings::class.java.name, Feed.started().component!!.className)
    }

    @Test
    fun shareAsksForStorageFirst() {
        val main = Feed.start()
        // Denied after start, because Feed.launch grants both storage permissions before the
        // activities are set up.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tap(main.page()!!.shareView)
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        // While the permission request is pending, no video download may have begun.
        assertFalse(ac.downloadingVideo)
    }

    @Test
    fun noLocationInTwoSecondsStartsWithTheDefault() {
        // The country given here yields no usable location, so the feed is expected to fall back
        // to GV.default_country.
        System.setProperty("baidu.location.country", "")
        try {
            val main = Feed.start()
            assertEquals(GV.default_country, ac.model.loadLocation().value!!.country)
            // Maps each slider page index to the video id stored for Browse; the default feed must
            // hold exactly ids 1, 2 and 4, in that order.
            assertEquals(listOf(1, 2, 4), (0 until main.sliderAdapter!!.count).map { ac.getStore(it, "Browse")!!.id })
        } finally {
            System.clearProperty("baidu.location.country")
        }
    }

    @Test
    fun cityNotServedClosesTheApp() {
        System.setProperty("baidu.location.country", "Atlantis")
        System.setProperty("baidu.location.countryCode", "99")
        try {
            // launch, not start: the feed's page never finishes loading here, so waiting for
            // loadAll would time out.
            val main = Feed.launch()
            // The dialog is shown asynchronously after the location answer, so the looper is run
            // until one exists.
            waitFor { ShadowDialog.getLatestDialog() != null }
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            assertEquals(main.getString(R.string.city_not_running), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
            // The positive button must finish MainActivity, not just dismiss the dialog.
            assertTrue(main.isFinishing)
        } finally {
            System.clearProperty("baidu.location.country")
            System.clearProperty("baidu.location.countryCode")
        }
    }

    @Test
    fun aVideoLoadWithoutAReplyMayRunAgain() {
        // Passes only if loadingVideosBrowse drops back to false within 5000 ms; otherwise waitFor
        // fails with "timed out".
        withEmptyReplies {
            ac.loadVideos("Browse")
            waitFor(5000) { !ac.loadingVideosBrowse }
        }
    }
}
