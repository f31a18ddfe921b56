/*
 * Checks that a launch through startToFeed ends on the Browse menu, with the CDN URL under the
 * test server's base URL and the feed's current page showing the first video in the browse store.
 */
package com.ralnoro

import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.testing.TestServer
import com.ralnoro.testing.startToFeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherReachesTheFeedWithTheServersFirstVideo() {
        val main = startToFeed()
        val ac = AppController.getInstance()
        assertTrue(GV.cdn_url.startsWith(TestServer.server.baseUrl))
        assertEquals("Browse", ac.currentMenu)
        assertEquals(ac.browseStore[0].id, main.sliderAdapter!!.currentFragment!!.video!!.id)
    }
}
