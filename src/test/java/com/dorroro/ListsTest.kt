package com.dorroro

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorroro.Browser.db
import com.dorroro.Browser.row
import com.dorroro.Browser.waitFor
import com.dorroro.history.History
import com.dorroro.media.MediaActivity
import com.dorroro.tabs.TabInfo
import com.sdk.CastControlsActivity
import com.sdk.CastManager
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.bookmarks.PremiumActivity

@RunWith(RobolectricTestRunner::class)
class ListsTest {

    @Before
    @After
    fun reset() {
        Browser.reset()
        CastManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        System.clearProperty("connectsdk.devices")
    }

    /** Opens the screen that the browser's menu item starts. */
    private fun <T : android.app.Activity> screen(browser: TabActivity, item: Int, type: Class<T>): T {
        shadowOf(browser).clickMenuItem(item)
        return Robolectric.buildActivity(type, shadowOf(browser).nextStartedActivity).setup().get()
    }

    private fun list(activity: android.app.Activity) = activity.findViewById<RecyclerView>(R.id.recycler_view)

    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.title).text.toString() }

    @Test
    fun bookmarksListedOpenedAndRemoved() {
        val browser = Browser.open("http://127.0.0.1/start")
        for (page in listOf("http://127.0.0.1/a", "http://127.0.0.1/b")) {
            Browser.load(page)
            shadowOf(browser).clickMenuItem(R.id.add_bookmark)
        }
        waitFor { db { bookmarkDao().getAll() }.size == 2 }

        var screen = screen(browser, R.id.show_bookmarks, com.dorroro.bookmarks.BookmarkActivity::class.java)
        waitFor { list(screen).adapter!!.itemCount == 2 }
        assertEquals(listOf("http://127.0.0.1/a", "http://127.0.0.1/b"), titles(list(screen)))
        row(list(screen), 1).performClick()
        assertEquals(2, TabInfo.count())
        assertEquals("http://127.0.0.1/b", Browser.web().lastLoadedUrl)
        assertTrue(screen.isFinishing)

        screen = screen(browser, R.id.show_bookmarks, com.dorroro.bookmarks.BookmarkActivity::class.java)
        row(list(screen), 0).findViewById<View>(R.id.remove).performClick()
        assertEquals("Remove Bookmark?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("http://127.0.0.1/b"), titles(list(screen)))
        waitFor { db { bookmarkDao().getAll() }.map { it.address } == listOf("http://127.0.0.1/b") }
    }

    @Test
    fun historyNewestFirstOpenedAndRemoved() {
        val browser = Browser.open("http://127.0.0.1/start")
        db { listOf(1000L, 3000L, 2000L).forEach { historyDao().insert(History(null, "page $it", "http://127.0.0.1/$it", it)) } }

        val screen = screen(browser, R.id.show_history, com.dorroro.history.HistoryActivity::class.java)
        waitFor { list(screen).adapter!!.itemCount == 3 }
        assertEquals(listOf("page 3000", "page 2000", "page 1000"), titles(list(screen)))
        assertEquals(Date(3000).toLocaleString(), row(list(screen), 0).findViewById<TextView>(R.id.extra_info).text)

        row(list(screen), 2).findViewById<View>(R.id.remove).performClick()
        assertEquals(listOf("page 3000", "page 2000"), titles(list(screen)))
        waitFor { db { historyDao().getAll() }.size == 2 }
        row(list(screen), 1).performClick()
        assertEquals("http://127.0.0.1/2000", Browser.web().lastLoadedUrl)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun detectedMediaStoredOnceCountedListedCastAndRemoved() {
        val browser = Browser.open("http://127.0.0.1/start")
        Browser.load("http://127.0.0.1/videos")
        val bridge = Browser.web().getJavascriptInterface("JSBridge") as WebViewClient.JSBridge
        val list = """{"type":"videoList","title":"[Video] Clips","videoList":[{"poster":"http://127.0.0.1/p.jpg",
            "sources":[{"source":"http://127.0.0.1/v1.mp4"},{"source":"http://127.0.0.1/v2.m3u8"}]}]}"""
        repeat(2) { bridge.showMessageInNative(list) }
        bridge.showMessageInNative("""{"type":"videoPlaying","video":"http://127.0.0.1/v3.mp4"}""")
        for (url in listOf("http://127.0.0.1/v4.m3u8", "http://127.0.0.1/v1.mp4")) {
            Browser.client().shouldInterceptRequest(TabInfo.currentWebView(), Browser.request(url))
        }
        waitFor { browser.countButton!!.title == "4" }
        assertTrue(browser.countButton!!.isVisible)
        assertEquals(setOf("M3U8 - Clips", "MP4 - Clips"), db { mediaDao().getAll() }.map { it.title }.toSet())

        val screen = screen(browser, R.id.tab_list_button, MediaActivity::class.java)
        waitFor { list(screen).adapter!!.itemCount == 4 }
        val first = db { mediaDao().getAll() }.first().address

        // No TV: the picker opens. A TV: the row is cast, until the trial runs out.
        row(list(screen), 0).performClick()
        assertEquals(screen.getString(R.string.cast_no_tv), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        System.setProperty("connectsdk.devices", "Living Room:Roku")
        CastManager.getInstance().setDiscoveryManager()
        CastManager.getInstance().openConnection(screen)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        Browser.idle()
        row(list(screen), 0).performClick()
        assertEquals(first, CastManager.getInstance().connectableDevice.mediaUrl)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
        assertEquals(CastControlsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.countCast = screen.totalTrial
        row(list(screen), 1).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        row(list(screen), 0).findViewById<View>(R.id.remove).performClick()
        assertEquals(3, list(screen).adapter!!.itemCount)
        waitFor { db { mediaDao().getAll() }.none { it.address == first } }
    }
}
