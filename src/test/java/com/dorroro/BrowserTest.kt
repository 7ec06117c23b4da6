/*
 * Robolectric tests drive the browser from the outside. The Browser object resets shared state,
 * opens TabActivity with an optional url, and replays page loads through the tab's WebViewClient;
 * it also reads Room on a worker thread. Each test follows one user path: the start page, address
 * bar and navigation; tabs from the menu and the tab list; history, bookmarks, the internal home
 * page and ad blocking; downloads with the storage permission; and settings that reach the next
 * tab through a real local proxy.
 */
package com.dorroro

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorroro.Browser.context
import com.dorroro.Browser.db
import com.dorroro.Browser.idle
import com.dorroro.Browser.intercept
import com.dorroro.Browser.load
import com.dorroro.Browser.open
import com.dorroro.Browser.row
import com.dorroro.Browser.site
import com.dorroro.Browser.view
import com.dorroro.Browser.waitFor
import com.dorroro.Browser.web
import com.dorroro.adblock.Adblocker
import com.dorroro.bookmarks.Bookmark
import com.dorroro.tabs.TabInfo
import com.dorroro.tabs.TabListActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import roku.remote.controller.tv.cast.R

/** Shared by the browser's tests: a fresh browser, its tabs and Room's background work. */
object Browser {
    const val site = "http://127.0.0.1/"
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * One worker runs all database reads, so Room never runs on the main thread and the reads
     * happen one at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun reset() {
        // TabInfo outlives each activity, so it has to be emptied by hand.
        TabInfo.removeAllTabs()
        // The app's Room work runs on AsyncTask's serial executor: let it finish before closing
        val drained = CountDownLatch(1)
        // The serial executor runs tasks in order, so this marker runs only after all the work
        // queued before it; the wait is capped at 10 seconds.
        AsyncTask.execute { drained.countDown() }
        drained.await(10, TimeUnit.SECONDS)
        Database.db?.close()
        // Cleared so that no test reaches the closed instance. The file is then deleted, so the
        // next test starts with empty tables.
        Database.db = null
        context.deleteDatabase("hdchromecastdb")
    }

    /**
     * Runs every task waiting on the paused main looper, including those posted by runOnUiThread
     * from background work.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Room refuses the main thread, so tests read it from a worker. */
    fun <T> db(block: AppDatabase.() -> T): T = executor.submit<T> { Database.db!!.block() }.get()

    /** Runs the main looper until the app's background work makes the condition true. */
    fun waitFor(condition: () -> Boolean) {
        // 250 rounds of 20 ms allow about five seconds. Each round idles first, so work posted to
        // the main thread is counted.
        repeat(250) { idle(); if (condition()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    fun open(url: String? = null): TabActivity {
        // With no url, no extra is put, and TabActivity picks its own start page, as
        // startPageSearchBackAndForward checks.
        val intent = Intent(context, TabActivity::class.java).apply { url?.let { putExtra("url", it) } }
        // setup() takes the activity through create, start and resume; idle then runs what it
        // posted.
        return Robolectric.buildActivity(TabActivity::class.java, intent).setup().get().also { idle() }
    }

    fun view() = TabInfo.currentWebView()

    /**
     * The shadow records loaded urls, history and listeners instead of rendering anything.
     */
    fun web() = shadowOf(view())

    /**
     * The cast fails unless the tab has installed the app's own WebViewClient.
     */
    fun client() = web().webViewClient as WebViewClient

    /**
     * A top-level GET with no gesture and no headers, which is all shouldInterceptRequest needs.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Null when the client lets the request through; otherwise the response it supplies instead.
     */
    fun intercept(url: String) = client().shouldInterceptRequest(view(), request(url))

    /** A page load as the WebView reports it: started, its request, finished. */
    fun load(url: String) {
        view().loadUrl(url)
        // Pushed by hand so that back and forward have entries to move between.
        web().pushEntryToHistory(url)
        client().onPageStarted(view(), url, null)
        // Placed between started and finished, as a real load requests its main document there.
        intercept(url)
        client().onPageFinished(view(), url)
    }

    fun row(list: RecyclerView, position: Int): View {
        // Waits because the adapter may fill from Room in the background.
        waitFor { list.adapter!!.itemCount > position }
        // A fixed measure and layout makes the RecyclerView bind rows, which it does not do while
        // it has no size.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // !! fails the test when the row is not on the laid-out screen.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * The default preferences, which the browser and SettingsActivity both use. Browser.reset does
     * not clear them, so changes last for the rest of a test.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Runs both before and after each test, so leftovers from any earlier run are cleared as well.
     */
    @Before
    @After
    fun reset() = Browser.reset()

    @Test
    fun startPageSearchBackAndForward() {
        val activity = open(site + "start")
        assertEquals(1, TabInfo.count())
        assertEquals(site + "start", web().lastLoadedUrl)
        // The tab recorded as current must be the frame's only child, that is, the tab on screen.
        assertEquals(TabInfo.currentTab(), activity.findViewById<FrameLayout>(R.id.frame_layout).getChildAt(0))

        val bar = activity.findViewById<AutoCompleteTextView>(R.id.address_bar)
        for ((typed, loaded) in listOf("cast tv" to "https://www.google.com/search?q=cast tv",
                "cast to a tv." to "https://www.google.com/search?q=cast to a tv.",
                "example.com" to "http://example.com", "https://a.example/x" to "https://a.example/x")) {
            bar.setText(typed)
            bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            assertEquals(loaded, web().lastLoadedUrl)
        }

        load(site + "a")
        load(site + "b")
        assertEquals("127.0.0.1/b", bar.text.toString())
        activity.findViewById<View>(R.id.rl_backward).performClick()
        assertEquals(site + "a", view().url)
        // Forward is enabled after going back, and turns off again once the last entry is reached.
        assertTrue(activity.findViewById<View>(R.id.forward).isEnabled)
        activity.findViewById<View>(R.id.rl_forward).performClick()
        assertEquals(site + "b", view().url)
        assertFalse(activity.findViewById<View>(R.id.forward).isEnabled)
        activity.goHomeTapped()
        // Going home keeps a single tab and loads the default home address.
        assertEquals(listOf(1, "https://google.com"), listOf(TabInfo.count(), web().lastLoadedUrl))

        // With no url extra the home page opens, or the last page once a home page is chosen.
        Browser.reset()
        // lastweb is removed so that only homepage applies. apply() updates the in-memory
        // preferences at once, so open sees the change.
        prefs.edit().remove("lastweb").putString("homepage", site + "home").apply()
        open()
        assertEquals(site + "home", web().lastLoadedUrl)
        Browser.reset()
        // homepage is still set from before, so this shows lastweb taking precedence.
        prefs.edit().putString("lastweb", site + "last").apply()
        open()
        assertEquals(site + "last", web().lastLoadedUrl)
    }

    @Test
    fun tabsFromMenuAndListPickCloseAndCloseAll() {
        val activity = open(site + "one")
        shadowOf(activity).clickMenuItem(R.id.open_new_tab)
        // The tab opened from the menu becomes current, giving two tabs and index 1.
        assertEquals(listOf(2, 1), listOf(TabInfo.count(), TabInfo.currentIndex))

        activity.findViewById<View>(R.id.rl_multiwindow).performClick()
        // Robolectric records the started intent instead of launching it, so each list screen is
        // built from that intent by hand.
        val intent = shadowOf(activity).nextStartedActivity
        // A fresh screen every time, because each action below finishes the screen it acts on.
        val list = { Robolectric.buildActivity(TabListActivity::class.java, intent).setup().get() }
        var screen = list()
        shadowOf(screen).clickMenuItem(R.id.add_tab)
        assertEquals(3, TabInfo.count())
        assertTrue(screen.isFinishing)

        screen = list()
        row(screen.findViewById(R.id.recycler_view), 0).performClick()
        assertEquals(0, TabInfo.currentIndex)
        assertTrue(screen.isFinishing)

        screen = list()
        // A second tap before the row is gone closes nothing more
        row(screen.findViewById(R.id.recycler_view), 0).findViewById<View>(R.id.close_button).apply { performClick(); performClick() }
        // Closing the current tab 0 out of three leaves the next tab current, still at index 0,
        // with two tabs left.
        assertEquals(listOf(2, 0), listOf(TabInfo.count(), TabInfo.currentIndex))

        // The negative button cancels close-all and leaves two tabs. The positive one closes them
        // all, and with none left the list finishes.
        for ((button, left) in listOf(AlertDialog.BUTTON_NEGATIVE to 2, AlertDialog.BUTTON_POSITIVE to 0)) {
            shadowOf(screen).clickMenuItem(R.id.close_all)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            // Lets the work posted by the dialog's handler run before the tabs are counted.
            idle()
            assertEquals(left, TabInfo.count())
        }
        assertTrue(screen.isFinishing)
    }

    @Test
    fun historyBookmarkAndRequests() {
        val activity = open(site + "start")
        load(site + "page")
        // History is written in the background, so the test waits for the first row.
        waitFor { db { historyDao().getAll() }.isNotEmpty() }
        assertEquals(site + "page", db { historyDao().getAll() }.single().address)
        // The page is also kept as lastweb for the next start, as the first test relies on.
        assertEquals(site + "page", prefs.getString("lastweb", ""))

        shadowOf(activity).clickMenuItem(R.id.add_bookmark)
        assertEquals("Bookmark Added", ShadowToast.getTextOfLatestToast())
        // The bookmark row is written in the background, so the test polls until it matches.
        waitFor { db { bookmarkDao().getAll() } == listOf(Bookmark(site + "page", site + "page")) }

        assertTrue(intercept("caster://home")!!.data.bufferedReader().readText().contains("<html>"))
        val ad = "http://ad.doubleclick.net/ad.js"
        // The block list loads in the background, so the test waits until it covers this address.
        waitFor { Adblocker.contains(Uri.parse(ad)) }
        // A blocked script gets a response typed as JavaScript instead of passing through.
        assertEquals("application/javascript", intercept(ad)!!.mimeType)
        prefs.edit().putBoolean("adblock", false).apply()
        // With the adblock preference off, the same request passes through, shown by null.
        assertNull(intercept(ad))
    }

    @Test
    fun downloadAsksPermissionThenEnqueues() {
        val activity = open(site + "start")
        // The arguments are url, user agent, content disposition, mime type and content length.
        val download = { web().downloadListener.onDownloadStart(site + "file.pdf", "", "", "application/pdf", 10) }
        download()
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Without the storage permission, the first try asks for it with request code 1 and
        // enqueues nothing.
        assertEquals(listOf(1, 0), listOf(shadowOf(activity).lastRequestedPermission.requestCode, manager.requestCount))

        // Granted through the shadow application, so the second try goes straight to the download
        // manager.
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        download()
        // The request's title is the file name taken from the url.
        assertEquals("file.pdf", shadowOf(manager.getRequest(0)).title)
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsReachTheNextTabAndTheProxy() {
        // A real HTTP server on a free loopback port serves as the proxy. Port 0 lets the system
        // pick the port, which proxy.address reports.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of 0 makes the response chunked, so the body can be written without knowing its
        // size. Every path echoes the URI it received.
        proxy.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("proxied ${it.requestURI}".toByteArray()) } }
        // Arbitrary bytes, checked later to come back unchanged.
        val image = byteArrayOf(-119, 80, 78, 71, 0, -1)
        // HttpServer picks the longest matching context, so /logo.png returns these bytes instead
        // of the echo.
        proxy.createContext("/logo.png") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(image) } }
        proxy.start()
        try {
            val activity = open(site + "start")
            shadowOf(activity).clickMenuItem(R.id.settings_item)
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            val screen = settings.supportFragmentManager.fragments.single() as SettingsActivity.SettingsFragment
            // Each click flips a switch from its default, so that JavaScript ends off, images
            // blocked and the proxy on, as asserted below.
            for (key in listOf("javascript", "load_image", "proxy")) screen.findPreference<SwitchPreferenceCompat>(key)!!.performClick()
            screen.findPreference<EditTextPreference>("proxy_host")!!.text = "127.0.0.1"
            val port = screen.findPreference<EditTextPreference>("proxy_port")!!
            // Non-numeric text is refused; the real port is accepted and stored as an Int.
            assertFalse(port.callChangeListener("no port"))
            assertTrue(port.callChangeListener(proxy.address.port.toString()))

            // A tab reads the settings when it is made, so only a new tab shows them.
            shadowOf(activity).clickMenuItem(R.id.open_new_tab)
            assertFalse(view().settings.javaScriptEnabled)
            assertTrue(view().settings.blockNetworkImage)
            // A client sends a proxy the absolute URI, so the echo contains the full address.
            assertEquals("proxied http://site.test/page", intercept("http://site.test/page")!!.data.bufferedReader().readText())
            // Binary responses must come back byte for byte through the proxy path.
            assertArrayEquals(image, intercept("http://site.test/logo.png")!!.data.readBytes())
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            proxy.stop(0)
        }
    }
}
