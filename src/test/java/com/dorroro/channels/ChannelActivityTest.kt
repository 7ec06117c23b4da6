/*
 * Runs ChannelActivity against a playlist served by a local HTTP server, whose address is handed
 * over through FirebaseDatabase at Android/IptvList/all. open() writes that address, builds the
 * activity, and drains AsyncTask's serial executor so the load has finished before anything is
 * asserted. The tests check the parsed titles, groups, logos and addresses; stored channels
 * reloading into a new adapter; search filtering; casting the first row; and a toast when the
 * address refuses connections. reset() stops the server and clears Firebase, the Room database and
 * CastManager state.
 */
package com.dorroro.channels

import android.os.AsyncTask
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dorroro.Database
import com.google.firebase.database.FirebaseDatabase
import com.sdk.CastControlsActivity
import com.sdk.CastManager
import com.sdk.castFirstRow
import com.sdk.waitFor
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import roku.remote.controller.tv.cast.R
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ChannelActivityTest {
    /**
     * Port 0 lets the system pick a free loopback port, which base reads back. The handler reads
     * playlist only when a request comes in, after every field is set, even though playlist is
     * declared below.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/list.m3u") { exchange ->
            val body = playlist.toByteArray()
            // The length sent is the body's byte count, so the response has a fixed length rather
            // than chunks.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base: String = "http://127.0.0.1:${server.address.port}"
    /**
     * Three entries: the first has a logo and a group, the second has neither, and the third has a
     * blank line between its EXTINF line and its address. All three must come out as channels.
     */
    private val playlist: String = "#EXTM3U\n" +
        "#EXTINF:-1 tvg-logo=\"$base/logo.png\" group-title=\"News\",World News\n$base/news.m3u8\n" +
        "#EXTINF:-1,Movie Time\n$base/movie.mp4\n" +
        "#EXTINF:-1 group-title=\"News\",Local News\n\n$base/local.m3u8\n"

    @After
    fun reset() {
        server.stop(0)
        FirebaseDatabase.reset()
        Database.db?.close()
        Database.db = null
        CastManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        System.clearProperty("connectsdk.devices")
    }

    /** Opens the screen on this playlist and waits until its load (on AsyncTask's serial executor) is done. */
    private fun open(url: String): ChannelActivity {
        // The screen reads the playlist address from this path, so it is written before the
        // activity is created.
        FirebaseDatabase.getInstance().reference.child("Android/IptvList/all").setValue(url)
        val activity = Robolectric.buildActivity(ChannelActivity::class.java).setup().get()
        drain()
        return activity
    }

    private fun drain() {
        val done = CountDownLatch(1)
        // Because the executor is serial, this marker runs only after every task queued before it,
        // including the screen's load.
        AsyncTask.execute { done.countDown() }
        waitFor { done.count == 0L }
    }

    @Test
    fun listsSearchesAndCastsChannels() {
        val adapter = open("$base/list.m3u").channelAdapter
        assertEquals(listOf("World News", "Movie Time", "Local News"), adapter.channelsFiltered.map { it.title })
        // The channel's fields in order are title, address, group-title and tvg-logo.
        assertEquals(Channel("World News", "$base/news.m3u8", "News", "$base/logo.png"), adapter.channels[0])
        // Empties the adapter only. The rows stay stored, which the new adapter below then reads.
        adapter.clearList()
        assertEquals(0, adapter.itemCount)

        // Stored channels come into a new adapter as insertions, no row reported removed
        val removed = mutableListOf<Int>()
        val stored = ChannelAdapter("").apply {
            registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { removed += itemCount }
            })
        }
        // Waits for the new adapter's load, which also goes through the AsyncTask executor.
        drain()
        assertEquals(listOf(3, 0), listOf(stored.itemCount, removed.size))

        // A second load finds every address stored already.
        val activity = open("$base/list.m3u")
        // Three rows, not six, so addresses already stored are not added twice.
        assertEquals(3, activity.channelAdapter.itemCount)

        // The search ignores case: "news" matches both News titles. Filtering finishes later, so
        // the count is polled.
        activity.findViewById<EditText>(R.id.search).setText("news")
        waitFor { activity.channelAdapter.itemCount == 2 }
        assertEquals(listOf("World News", "Local News"), activity.channelAdapter.channelsFiltered.map { it.title })

        val tv = castFirstRow(activity)
        // The cast carries the address and title of the filtered list's first row.
        assertEquals("$base/news.m3u8" to "World News", tv.mediaUrl to tv.mediaTitle)
        assertEquals(CastControlsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // After the search is cleared, a channel added shows once
        activity.findViewById<EditText>(R.id.search).setText("")
        waitFor { activity.channelAdapter.itemCount == 3 }
        // With no filter active, the added channel shows exactly once, taking the count from 3 to
        // 4.
        activity.channelAdapter.processAddItemDirectly(Channel("Extra", "$base/extra.m3u8", "", ""))
        assertEquals(4, activity.channelAdapter.itemCount)
    }

    @Test
    fun aPlaylistThatDoesNotAnswerSaysSo() {
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the fetch is refused.
        val port = ServerSocket(0).use { it.localPort }
        val activity = open("http://127.0.0.1:$port/list.m3u")
        // The toast shows the load-failure string and the list stays empty.
        assertEquals(activity.getString(R.string.iptv_load_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.channelAdapter.itemCount)
    }
}
