/*
 * A browser view that applies stored preferences to its settings when built, turns typed text into
 * a URL or a search query, and hands file downloads to the system download manager. The
 * constructor installs the page and chrome clients, then runs initSettings, then attaches the
 * download listener. The owning TabActivity must be assigned to activity before any download or
 * button refresh, because the listener and the update methods go through it. Every preference is
 * read from the default shared preferences of the view's context.
 */
package com.dorroro

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Random

class WebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NestedWebView(context, attrs, defStyleAttr) {
    var progressBar: ProgressBar? = null

    /**
     * Owning screen, used for the permission request and the button refreshes; reading it before
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var activity: TabActivity

    init {

        // com.dorroro.WebViewClient keeps link navigation inside this view and records history,
        // detected media, ad blocking and the proxy. Its bridge is added before the first page
        // loads, since pages see an added interface only from their next load.
        webViewClient = WebViewClient().also { addJavascriptInterface(it.JSBridge(context), "JSBridge") }
        webChromeClient = WebChromeClient()
        // Runs after both clients are installed, so the settings are in place before any page
        // loads.
        initSettings()

        // Download manager
        setDownloadListener(object : DownloadListener{
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimeType: String?,
                contentLength: Long
            ) {
                // Without write permission the download is not started: the system permission
                // dialog is shown with request code 1, and the user has to start the download
                // again once it is granted.
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1
                    )
                } else {
                    val request = DownloadManager.Request(Uri.parse(url))
                    // The name comes from the Content-Disposition header when there is one,
                    // otherwise from the URL and MIME type, and is used both as the notification
                    // title and as the file name under Downloads.
                    val filename = URLUtil.guessFileName(url,contentDisposition,mimeType)
                    // Sends the view's cookies for this URL so that a download behind a login gets
                    // the same session.
                    val cookie = CookieManager.getInstance().getCookie(url)
                    request.apply {
                        setMimeType(mimeType)
                        addRequestHeader("cookie", cookie)
                        // Each download gets one entry picked at random from userAgentList.
                        addRequestHeader("User-Agent", getRamdomUserAgent())
                        setDescription("Downlaoding file...")
                        setTitle(filename)
                        allowScanningByMediaScanner()
                        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                    }
                    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    // Enqueue only queues the job; the transfer runs in the system service and
                    // continues even if this view goes away.
                    dm.enqueue(request)
                    Toast.makeText(context,"Download started",Toast.LENGTH_SHORT).show()
                }

            }

        })
    }

    /**
     * Reopens the last page only when lastweb is set, is not the default address, and homepage has
     * been changed from the default; for example, with homepage left at the default, the default
     * address loads even if lastweb holds another page.
     */
    fun loadHome() {
        // Get default homepage
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastWeb = prefs.getString("lastweb","")
        val homePage = prefs.getString("homepage","https://google.com")
        if(!lastWeb.equals("") && !lastWeb.equals("https://google.com") && !homePage.equals("https://google.com")){
            loadUrl(lastWeb)
        }else{
            loadUrl(homePage)
        }

    }

    fun search(text: String) {
        var address = text
        if (address.contains("http://") ||
            address.contains("https://") && address.contains(".")
        ) {

        } else if (address.contains(".") && !address.contains(" ")) {
            address = "http://$address"
        } else {
            address = "https://www.google.com/search?q=" + address
        }
        loadUrl(address)
    }

    fun  updateButtonbar(){
        activity.refreshForwardButton()
    }

    fun updateMediaCount(){
        activity.refreshMediaButton()
    }


    private fun initSettings(){
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // Get previous user agent
        var userAgent = settings.userAgentString
        // Splits the default agent on spaces and inserts the extra token before the last one, so A
        // B C becomes A B X C; the joined result is the fallback when no useragent preference is
        // stored.
        val newUA = userAgent.split(" ").toMutableList()
        newUA.add(newUA.size - 1, "Mozilla/5.0 (iPhone6; CPU OS 12_1_0 like Mac OS X) AppleWebKit/602.1.32 (KHTML, like Gecko) Version/10.0 Mobile/14A5261v Safari/602.1")

        userAgent = prefs.getString("useragent", newUA.joinToString(" ") { it })

        if (prefs.getBoolean("javascript", true)) {
            settings.javaScriptEnabled = true
        } else {
            settings.javaScriptEnabled = false
        }
        // Inverted preference: load_image true, the default, means images are fetched.
        settings.blockNetworkImage = !prefs.getBoolean("load_image", true)


        if (prefs.getBoolean("viewport", true)) {
            settings.useWideViewPort = true
        } else {
            settings.useWideViewPort = false
        }

        settings.userAgentString = "Mozilla/5.0 (iPhone5; CPU OS 9_1_0 like Mac OS X) AppleWebKit/602.1.32 (KHTML, like Gecko) Version/10.0 Mobile/14A5261v Safari/537.1"
        // Process-wide switch: remote inspection of WebView content is on only in debuggable
        // builds.
        android.webkit.WebView.setWebContentsDebuggingEnabled(
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.setSupportMultipleWindows(false)
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(true)
        settings.setDisplayZoomControls(false)
        settings.setJavaScriptCanOpenWindowsAutomatically(false)

        settings.setDatabaseEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true); //WebStorage
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        // Audio and video wait for a user tap instead of starting on their own.
        settings.setMediaPlaybackRequiresUserGesture(true);




        // CookieManager is a singleton shared by every WebView in the process, so this preference
        // applies app-wide.
        if (prefs.getBoolean("cookies", true)) {
            CookieManager.getInstance().setAcceptCookie(true)
        } else
            CookieManager.getInstance().setAcceptCookie(false)

    }

    /**
     *Return a ramdom user agent
     */
    fun  getRamdomUserAgent():String{
        // Uniform pick among the seven entries; userAgentList is initialized after the init block,
        // since Kotlin runs initializers in declaration order, so this must not be called during
        // construction.
        val index = Random().nextInt(userAgentList.size)
        return  userAgentList[index]
    }

    private val userAgentList = arrayOf(
        "Mozilla/5.0 (iPad; CPU OS 10_0_1 like Mac OS X) AppleWebKit/601.1 (KHTML, like Gecko) CriOS/53.0.2785.109 Mobile/14A403 Safari/601.1.46",
        "Mozilla/5.0 (iPad; CPU OS 10_0 like Mac OS X) AppleWebKit/602.1.32 (KHTML, like Gecko) Version/10.0 Mobile/14A5261v Safari/602.1",
        "Mozilla/5.0 (iPhone6; CPU OS 12_1_0 like Mac OS X) AppleWebKit/602.1.32 (KHTML, like Gecko) Version/10.0 Mobile/14A5261v Safari/602.1",
        "Mozilla/5.0 (iPhone7; CPU OS 12_1_0 like Mac OS X) AppleWebKit/602.1.32 (KHTML, like Gecko) Version/10.0 Mobile/14A5261v Safari/602.1",
        "Mozilla/5.0 (iPhone8; CPU OS 12_4_0 like Mac OS X) AppleWebKit/602.1.32 (KHTML, like Gecko) Version/10.0 Mobile/14A5261v Safari/602.1",
        "Mozilla/5.0 (iPhone9; CPU OS 12_3_0 like Mac OS X) AppleWebKit/602.1.32 (KHTML, like Gecko) Version/10.0 Mobile/14A5261v Safari/602.1",
        "Mozilla/5.0 (iPhone11; CPU OS 13_1_0 like Mac OS X) AppleWebKit/602.1.32 (KHTML, like Gecko) Version/10.0 Mobile/14A5261v Safari/602.1"
    )
}
