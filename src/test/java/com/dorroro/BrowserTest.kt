package com.dorroro

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import com.dorroro.adblock.Adblocker
import com.dorroro.bookmarks.Bookmark
import com.dorroro.tabs.TabInfo
import com.dorroro.tabs.TabListActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.junit.After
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
    val context: Context get() = RuntimeEnvironment.getApplication()
    private val executor = Executors.newSingleThreadExecutor()

    fun reset() {
        TabInfo.removeAllTabs()
        Database.db?.close()
        Database.db = null
        context.deleteDatabase("hdchromecastdb")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Room refuses the main thread, so the test reads it from a worker as the app does. */
    fun <T> db(block: AppDatabase.() -> T): T = executor.submit<T> { Database.db!!.block() }.get()

    /** Runs the main looper until the app's background work makes the condition true. */
    fun waitFor(condition: () -> Boolean) {
        repeat(250) { idle(); if (condition()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    fun open(url: String? = null): TabActivity {
        val intent = Intent(context, TabActivity::class.java).apply { url?.let { putExtra("url", it) } }
        return Robolectric.buildActivity(TabActivity::class.java, intent).setup().get().also { idle() }
    }

    fun web() = shadowOf(TabInfo.currentWebView())

    fun client() = web().webViewClient as WebViewClient

    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A page load as the WebView reports it: started, its request, finished. */
    fun load(url: String) {
        TabInfo.currentWebView().loadUrl(url)
        web().pushEntryToHistory(url)
        client().onPageStarted(TabInfo.currentWebView(), url, null)
        client().shouldInterceptRequest(TabInfo.currentWebView(), request(url))
        client().onPageFinished(TabInfo.currentWebView(), url)
    }

    fun row(list: RecyclerView, position: Int): View {
        waitFor { list.adapter!!.itemCount > position }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(Browser.context)

    @Before
    @After
    fun reset() = Browser.reset()

    @Test
    fun startPageSearchBackAndForward() {
        val activity = Browser.open("http://127.0.0.1/start")
        assertEquals(1, TabInfo.count())
        assertEquals("http://127.0.0.1/start", Browser.web().lastLoadedUrl)
        assertEquals(TabInfo.currentTab(), activity.findViewById<FrameLayout>(R.id.frame_layout).getChildAt(0))

        val bar = activity.findViewById<AutoCompleteTextView>(R.id.address_bar)
        for ((typed, loaded) in listOf(
            "cast tv" to "https://www.google.com/search?q=cast tv",
            "example.com" to "http://example.com",
            "https://a.example/x" to "https://a.example/x"
        )) {
            bar.setText(typed)
            bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            assertEquals(loaded, Browser.web().lastLoadedUrl)
        }

        Browser.load("http://127.0.0.1/a")
        Browser.load("http://127.0.0.1/b")
        assertEquals("127.0.0.1/b", bar.text.toString())
        activity.findViewById<View>(R.id.rl_backward).performClick()
        assertEquals("http://127.0.0.1/a", TabInfo.currentWebView().url)
        assertTrue(activity.findViewById<View>(R.id.forward).isEnabled)
        activity.findViewById<View>(R.id.rl_forward).performClick()
        assertEquals("http://127.0.0.1/b", TabInfo.currentWebView().url)
        assertFalse(activity.findViewById<View>(R.id.forward).isEnabled)

        // With no url extra the home page opens, or the last page once a home page is chosen.
        Browser.reset()
        prefs.edit().remove("lastweb").putString("homepage", "http://127.0.0.1/home").apply()
        Browser.open()
        assertEquals("http://127.0.0.1/home", Browser.web().lastLoadedUrl)
        prefs.edit().putString("lastweb", "http://127.0.0.1/last").apply()
        Browser.reset()
        Browser.open()
        assertEquals("http://127.0.0.1/last", Browser.web().lastLoadedUrl)
    }

    @Test
    fun tabsFromMenuAndListPickCloseAndCloseAll() {
        val activity = Browser.open("http://127.0.0.1/one")
        shadowOf(activity).clickMenuItem(R.id.open_new_tab)
        assertEquals(2, TabInfo.count())
        assertEquals(1, TabInfo.currentIndex)

        activity.findViewById<View>(R.id.rl_multiwindow).performClick()
        val listIntent = shadowOf(activity).nextStartedActivity
        var list = Robolectric.buildActivity(TabListActivity::class.java, listIntent).setup().get()
        shadowOf(list).clickMenuItem(R.id.add_tab)
        assertEquals(3, TabInfo.count())
        assertTrue(list.isFinishing)

        list = Robolectric.buildActivity(TabListActivity::class.java, listIntent).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(3, rows.adapter!!.itemCount)
        Browser.row(rows, 0).performClick()
        assertEquals(0, TabInfo.currentIndex)
        assertTrue(list.isFinishing)

        list = Robolectric.buildActivity(TabListActivity::class.java, listIntent).setup().get()
        val current = TabInfo.currentTab()
        Browser.row(list.findViewById(R.id.recycler_view), 0).findViewById<View>(R.id.close_button).performClick()
        assertEquals(2, TabInfo.count())
        assertEquals(0, TabInfo.currentIndex)
        assertFalse(current == TabInfo.currentTab())

        shadowOf(list).clickMenuItem(R.id.close_all)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(2, TabInfo.count())
        shadowOf(list).clickMenuItem(R.id.close_all)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(0, TabInfo.count())
        assertTrue(list.isFinishing)
    }

    @Test
    fun bookmarkHistoryLastWebAndRequests() {
        val activity = Browser.open("http://127.0.0.1/start")
        Browser.load("http://127.0.0.1/page")
        Browser.waitFor { Browser.db { historyDao().getAll() }.isNotEmpty() }
        assertEquals("http://127.0.0.1/page", Browser.db { historyDao().getAll() }.single().address)
        assertEquals("http://127.0.0.1/page", prefs.getString("lastweb", ""))

        shadowOf(activity).clickMenuItem(R.id.add_bookmark)
        assertEquals("Bookmark Added", ShadowToast.getTextOfLatestToast())
        Browser.waitFor { Browser.db { bookmarkDao().getAll() }.isNotEmpty() }
        assertEquals(Bookmark("http://127.0.0.1/page", "http://127.0.0.1/page"), Browser.db { bookmarkDao().getAll() }.single())

        val page = Browser.client().shouldInterceptRequest(TabInfo.currentWebView(), Browser.request("caster://home"))!!
        assertTrue(page.data.bufferedReader().readText().contains("<html>"))

        val ad = Uri.parse("http://ad.doubleclick.net/ad.js")
        Browser.waitFor { Adblocker.contains(ad) }
        val blocked = Browser.client().shouldInterceptRequest(TabInfo.currentWebView(), Browser.request(ad.toString()))!!
        assertEquals("application/javascript", blocked.mimeType)
        prefs.edit().putBoolean("adblock", false).apply()
        assertNull(Browser.client().shouldInterceptRequest(TabInfo.currentWebView(), Browser.request(ad.toString())))
    }

    @Test
    fun downloadAsksPermissionThenEnqueues() {
        val activity = Browser.open("http://127.0.0.1/start")
        val download = { Browser.web().downloadListener.onDownloadStart("http://127.0.0.1/file.pdf", "", "", "application/pdf", 10) }
        download()
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(0, manager.requestCount)

        shadowOf(Browser.context as android.app.Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        download()
        assertEquals(1, manager.requestCount)
        assertEquals("file.pdf", shadowOf(manager.getRequest(0)).title)
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsReachTheNextTabAndTheProxy() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = "proxied ${exchange.requestURI}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val activity = Browser.open("http://127.0.0.1/start")
            shadowOf(activity).clickMenuItem(R.id.settings_item)
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            val screen = (settings.supportFragmentManager.fragments.single() as SettingsActivity.SettingsFragment)
            screen.findPreference<SwitchPreferenceCompat>("javascript")!!.performClick()
            screen.findPreference<SwitchPreferenceCompat>("load_image")!!.performClick()
            screen.findPreference<SwitchPreferenceCompat>("proxy")!!.performClick()
            screen.findPreference<EditTextPreference>("proxy_host")!!.text = "127.0.0.1"
            val port = screen.findPreference<EditTextPreference>("proxy_port")!!
            assertFalse(port.callChangeListener("no port"))
            assertTrue(port.callChangeListener(server.address.port.toString()))

            shadowOf(activity).clickMenuItem(R.id.open_new_tab)
            assertFalse(TabInfo.currentWebView().settings.javaScriptEnabled)
            assertTrue(TabInfo.currentWebView().settings.blockNetworkImage)
            val response = Browser.client().shouldInterceptRequest(TabInfo.currentWebView(), Browser.request("http://site.test/page"))!!
            assertEquals("proxied http://site.test/page", response.data.bufferedReader().readText())
        } finally {
            server.stop(0)
            prefs.edit().clear().apply()
        }
    }
}
