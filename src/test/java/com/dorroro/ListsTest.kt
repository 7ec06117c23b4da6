/*
 * Drives the bookmark, history and media list screens from a browser tab under Robolectric, using
 * the Browser helpers to open the tab, load pages and reach the database. screen() clicks a
 * browser menu item, builds the activity that click started, and waits until its RecyclerView
 * holds the expected number of rows; titles() and row() then read the rows back. reset() runs
 * before and after every test. It clears Browser state, the CastManager singleton and the
 * connectsdk.devices property so nothing carries over between tests. The tests check order,
 * opening a row in the tab, repeated remove taps, and detected media feeding casting up to a trial
 * limit.
 */
package com.dorroro

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorroro.Browser.db
import com.dorroro.Browser.idle
import com.dorroro.Browser.intercept
import com.dorroro.Browser.load
import com.dorroro.Browser.open
import com.dorroro.Browser.row
import com.dorroro.Browser.site
import com.dorroro.Browser.waitFor
import com.dorroro.Browser.web
import com.dorroro.bookmarks.BookmarkActivity
import com.dorroro.history.History
import com.dorroro.history.HistoryActivity
import com.dorroro.media.MediaActivity
import com.dorroro.tabs.TabInfo
import com.sdk.CastControlsActivity
import com.sdk.CastManager
import com.sdk.connectLivingRoomTv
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
        // Nulling the static instance field means a later getInstance() cannot hand back an
        // instance left over from an earlier test.
        CastManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        System.clearProperty("connectsdk.devices")
    }

    /** Opens the screen that the browser's menu item starts, once its list holds that many rows. */
    private fun <T : Activity> screen(browser: TabActivity, item: Int, type: Class<T>, rows: Int): T {
        shadowOf(browser).clickMenuItem(item)
        // Robolectric only records the started intent; the activity is built from it here so it
        // gets the app's extras. waitFor then polls, because the rows arrive after setup returns.
        return Robolectric.buildActivity(type, shadowOf(browser).nextStartedActivity).setup().get()
            .also { activity -> waitFor { list(activity).adapter!!.itemCount == rows } }
    }

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recycler_view)

    private fun titles(activity: Activity) =
        (0 until list(activity).adapter!!.itemCount).map { row(list(activity), it).findViewById<TextView>(R.id.title).text.toString() }

    /**
     * Returns only the latest dialog. A test that opens two keeps the first in a variable before
     * the second replaces it as latest.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun bookmarksListedOpenedAndRemoved() {
        val browser = open(site)
        for (page in listOf("a", "b")) {
            load(site + page)
            shadowOf(browser).clickMenuItem(R.id.add_bookmark)
        }
        // Each page was loaded and then bookmarked from the menu. Saving finishes later, so the
        // table is polled for both rows before the list is opened.
        waitFor { db { bookmarkDao().getAll() }.size == 2 }

        var screen = screen(browser, R.id.show_bookmarks, BookmarkActivity::class.java, 2)
        assertEquals(listOf(site + "a", site + "b"), titles(screen))
        row(list(screen), 1).performClick()
        // Tapping the second bookmark gives two tabs with the new one, index 1, current; the page
        // is loaded and the list screen finishes.
        assertEquals(listOf(2, 1), listOf(TabInfo.count(), TabInfo.currentIndex))
        assertEquals(site + "b", web().lastLoadedUrl)
        assertTrue(screen.isFinishing)

        screen = screen(browser, R.id.show_bookmarks, BookmarkActivity::class.java, 2)
        // Two dialogs for the same row: the second Yes finds it gone
        val remove = row(list(screen), 0).findViewById<View>(R.id.remove)
        remove.performClick()
        val first = dialog()
        remove.performClick()
        assertEquals("Remove Bookmark?", shadowOf(dialog()).title)
        // The older dialog's Yes is pressed first. After both presses, exactly one row and one
        // stored bookmark (site + b) remain, so the duplicate confirmation neither removes b nor
        // throws.
        for (it in listOf(first, dialog())) it.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main-looper work that the clicks posted before the list is read.
        idle()
        assertEquals(listOf(site + "b"), titles(screen))
        waitFor { db { bookmarkDao().getAll() }.map { it.address } == listOf(site + "b") }
    }

    @Test
    fun historyNewestFirstOpenedAndRemoved() {
        val browser = open(site)
        // Times are inserted out of order (1000, 3000, 2000), and both title and address are built
        // from the time. The expected order 3000, 2000, 1000 therefore comes from sorting, not
        // from insertion.
        db { listOf(1000L, 3000L, 2000L).forEach { historyDao().insert(History(null, "page $it", site + it, it)) } }

        val screen = screen(browser, R.id.show_history, HistoryActivity::class.java, 3)
        assertEquals(listOf("page 3000", "page 2000", "page 1000"), titles(screen))
        // The row's extra info is Date(time).toLocaleString(), here for 3000 ms.
        assertEquals(Date(3000).toLocaleString(), row(list(screen), 0).findViewById<TextView>(R.id.extra_info).text)
        // A second tap before the row is gone removes nothing more
        row(list(screen), 2).findViewById<View>(R.id.remove).apply { performClick(); performClick() }
        // Row 2 is page 1000. The list shrinks at once while the table catches up later, hence the
        // waitFor below.
        assertEquals(listOf("page 3000", "page 2000"), titles(screen))
        waitFor { db { historyDao().getAll() }.size == 2 }
        // After the removal, row 1 is page 2000, and its address site + "2000" is loaded into the
        // web view.
        row(list(screen), 1).performClick()
        assertEquals(site + "2000", web().lastLoadedUrl)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun detectedMediaStoredOnceCountedListedCastAndRemoved() {
        val browser = open(site)
        load(site + "videos")
        // Fetches the JavaScript interface registered as JSBridge so that page messages can be
        // sent straight to native code.
        val bridge = web().getJavascriptInterface("JSBridge") as WebViewClient.JSBridge
        val videoList = """{"type":"videoList","title":"[Video] Clips","videoList":[{"poster":"${site}p.jpg",
            "sources":[{"source":"${site}v1.mp4"},{"source":"${site}v2.m3u8"}]}]}"""
        // The same list is sent twice, and v1 is intercepted again below. Duplicates add no rows:
        // six distinct addresses give a count of 6.
        repeat(2) { bridge.showMessageInNative(videoList) }
        // Messages come in three shapes: a JSON videoList, a JSON videoPlaying with one address,
        // and a bare URL string. All of them reach the media table.
        bridge.showMessageInNative("""{"type":"videoPlaying","video":"${site}v3.mp4"}""")
        bridge.showMessageInNative("${site}v5.mp4")
        // A page with no title meta tag sends its list without a title
        bridge.showMessageInNative("""{"type":"videoList","videoList":[{"sources":[{"source":"${site}v6.mp4"}]}]}""")
        // Intercepted requests also feed detection: v4 is new, and v1 repeats an address the
        // bridge already sent.
        for (url in listOf("v4.m3u8", "v1.mp4")) intercept(site + url)
        // Storing happens off the main thread, so the button title is polled until it shows 6.
        waitFor { browser.countButton!!.title == "6" }
        assertTrue(browser.countButton!!.isVisible)
        val media = db { mediaDao().getAll() }
        assertEquals(listOf("v1.mp4", "v2.m3u8", "v3.mp4", "v4.m3u8", "v5.mp4", "v6.mp4"), media.map { it.address.removePrefix(site) }.sorted())
        // The page title "[Video] Clips" is stored for the m3u8 source as "M3U8 - Clips".
        assertEquals("M3U8 - Clips", media.single { it.address.endsWith("v2.m3u8") }.title)

        // No TV: the picker opens. A TV: the row is cast, until the trial runs out.
        val screen = screen(browser, R.id.tab_list_button, MediaActivity::class.java, 6)
        // Before any TV is connected, the first tap shows the no-TV dialog instead of casting.
        row(list(screen), 0).performClick()
        assertEquals(screen.getString(R.string.cast_no_tv), shadowOf(dialog()).message)
        connectLivingRoomTv(screen)
        row(list(screen), 0).performClick()
        // This relies on row 0 and media[0] being the same item, so the screen and getAll share
        // their order.
        assertEquals(media[0].address, CastManager.getInstance().connectableDevice.mediaUrl)
        // The controls screen starts only after a delay; moving the main looper forward 300 ms
        // lets it start.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
        assertEquals(CastControlsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Setting the cast count to the trial total makes the next tap open PremiumActivity
        // instead of casting.
        screen.countCast = screen.totalTrial
        row(list(screen), 1).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // After a double tap on remove, the adapter drops to 5, not 4, and only the tapped address
        // leaves the table.
        row(list(screen), 0).findViewById<View>(R.id.remove).apply { performClick(); performClick() }
        assertEquals(5, list(screen).adapter!!.itemCount)
        waitFor { db { mediaDao().getAll() }.none { it.address == media[0].address } }
    }
}
