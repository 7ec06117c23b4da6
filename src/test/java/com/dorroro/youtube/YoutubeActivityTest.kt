/*
 * Runs YoutubeActivity against a StreamsServer that serves a three-track catalog, with the
 * server's address passed through the streams.api system property. search() types a keyword, fires
 * the search action, and waits until the adapter's item list is replaced or a new toast appears.
 * The tests check matching that ignores case, an empty result, casting the chosen track's 720
 * stream address, and the connection message when nothing listens on the port.
 */
package com.dorroro.youtube

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.dorroro.channels.youtube.YoutubeActivity
import com.google.gson.JsonParser
import com.sdk.CastManager
import com.sdk.castFirstRow
import com.sdk.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import roku.remote.controller.tv.cast.R
import streams.StreamsServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class YoutubeActivityTest {
    /**
     * Only the first track has a plain url as well as url_v720_primary. The third has only the 720
     * address, which the cast below must carry.
     */
    private val catalog = JsonParser.parseString("""{"tracks": [
        {"ti_title": "Morning Jazz", "ti_yt_id": "j1", "ti_owner": "Trio", "stream": {"url": "http://127.0.0.1/j1.mp4", "url_v720_primary": "http://127.0.0.1/j1-720.mp4"}},
        {"ti_title": "Rock Anthem", "ti_yt_id": "r1", "ti_owner": "Band", "stream": {"url_v720_primary": "http://127.0.0.1/r1-720.mp4"}},
        {"ti_title": "JAZZ Live", "ti_yt_id": "j2", "ti_owner": "Quartet", "stream": {"url_v720_primary": "http://127.0.0.1/j2-720.mp4"}}]}""")
        .asJsonObject.getAsJsonArray("tracks")
    /**
     * Port 0 lets the server take any free port, which the test reads back through server.address.
     */
    private val server = StreamsServer.start(0, catalog)

    init {
        // The host creates the providers that the app's manifest declares at start; Picasso.get() needs its one.
        val context = RuntimeEnvironment.getApplication()
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            // Each provider class named in the package info is instantiated and created with that
            // info.
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
    }

    @After
    fun reset() {
        server.stop(0)
        System.clearProperty("streams.api")
        System.clearProperty("connectsdk.devices")
        CastManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Types the keyword and presses search, then waits for the answer. */
    private fun search(activity: YoutubeActivity, keyword: String) {
        val before = activity.tubeAdapter.items
        val toast = ShadowToast.shownToastCount()
        activity.findViewById<EditText>(R.id.search).apply { setText(keyword) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The !== identity check notices a new list object even when it looks the same as the old
        // one, such as two empty results. A new toast also counts as an answer, for failures.
        waitFor { activity.tubeAdapter.items !== before || ShadowToast.shownToastCount() > toast }
    }

    @Test
    fun searchesAndCastsATrack() {
        System.setProperty("streams.api", "http://127.0.0.1:${server.address.port}")
        val activity = Robolectric.buildActivity(YoutubeActivity::class.java).setup().get()
        search(activity, "jazz")
        assertEquals(listOf("Morning Jazz", "JAZZ Live"), activity.tubeAdapter.items.map { it.ti_title })
        search(activity, "polka")
        // polka matches no title, so the new list is empty.
        assertEquals(0, activity.tubeAdapter.items.size)

        // Only JAZZ Live contains live, so it is the first row.
        search(activity, "live")
        val tv = castFirstRow(activity)
        // The media address is set after the tap returns, so it is polled.
        waitFor { tv.mediaUrl != null }
        assertEquals("http://127.0.0.1/j2-720.mp4" to "JAZZ Live", tv.mediaUrl to tv.mediaTitle)
    }

    @Test
    fun anUnreachableServerGivesTheConnectionMessage() {
        // A port that was bound and then released has no listener, so the search request cannot
        // connect.
        System.setProperty("streams.api", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val activity = Robolectric.buildActivity(YoutubeActivity::class.java).setup().get()
        search(activity, "jazz")
        assertEquals("Failed to send to server. Check your connection and try again", ShadowToast.getTextOfLatestToast())
    }
}
