/*
 * Runs the home screen. It sets up the database and the cast manager, lays out the drawer,
 * toolbar, ads and feature buttons, and sends each tap to mirroring, a browser tab, IPTV, a media
 * picker or another screen. CastListener callbacks set isChromecast, and onResume and onClick read
 * that flag to choose the mirroring icon and the mirroring path. onCreate must run
 * setupButtonAction before onResume, which dereferences screenButton. Listeners are registered
 * under the class's simple name in onCreate and removed under the same name in onDestroy.
 */
package com.dorroro

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.Toast

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.dorroro.bookmarks.IptvActivity
import com.dorroro.channels.youtube.YoutubeActivity
import com.dorroro.miracastwidget.MiracastActivity
import com.dorroro.tabs.TabInfo
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.sdk.CastControlsActivity
import com.sdk.CastManager
import com.sdk.interfaces.CastListener
import com.sdk.interfaces.PlayStatusListener

import droidninja.filepicker.FilePickerBuilder

import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.bookmarks.PremiumActivity
import roku.remote.controller.tv.cast.ui.BaseActivity
import roku.remote.controller.tv.cast.utils.AppUtils
import roku.remote.controller.tv.cast.utils.SharedPreferenceUtils

import screenmirroring.tv.cast.screencast.CastScreenService

open class HomeActivity : BaseActivity(), CastListener, PlayStatusListener,
    NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    private var mActivity: HomeActivity? = null

    private var mDrawerLayout: DrawerLayout? = null

    private var screenButton: ImageView? = null

    private var mirrorButton: View? = null

    private var iptvButton: View? = null

    private var webYoutube: View? = null
    private var webVimeo: View? = null
    private var webDailymotion: View? = null
    private var webTwitch: View? = null
    private var videoButton: View? = null


    private var photoButton: View? = null
    private var musicButton: View? = null
    /**
     * isConnected sets this from the connected service names and isDisconnected clears it. It
     * stays false until the first connection.
     */
    var isChromecast: Boolean = false

    /**
     * Captured in onPrepareOptionsMenu, so it is null until the menu has been prepared.
     */
    var upgradeButton: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initDb runs synchronously here, so Database.db is already set when the background task
        // below reads it.
        Database.initDb(this)
        // register receives the application context rather than the activity, and it runs before
        // any getInstance call in this method.
        CastManager.register(this.applicationContext)
        CastManager.getInstance().setDiscoveryManager()
        CastManager.getInstance().setPlayStatusListener(this.javaClass.simpleName, this)
        CastManager.getInstance().setCastListener(
            this.javaClass.simpleName, this
        )


        setContentView(R.layout.activity_home)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(true)
        this.mDrawerLayout = findViewById(R.id.drawer_layout)
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu)
        val adView: AdView = findViewById(R.id.adView)
        setUpAdsBannerView(adView)
        // Clear the media table off the main thread
        AsyncTask.execute() {
            // The media table is emptied every time this screen is created. The ?. chain skips the
            // call if the database is still null.
            Database.db?.mediaDao()?.nukeTable()
        }

        // Must come after setContentView, because it looks up the buttons in the inflated layout
        // and asserts that each one is non-null.
        setupButtonAction()
        loadNative()
        Log.e(TAG, "native_ad_layout_home")
        this.loadNative2()

    }

    /**
     * After the base class blocks features, the premium state is applied again through
     * processPremiumStatus.
     */
    override fun blockAllFeatures() {
        super.blockAllFeatures()
        processPremiumStatus()
    }

    override fun processPremiumStatus() {
        super.processPremiumStatus()


    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only once, so the manager's activity and menu visibility are
        // refreshed after returning from any screen.
        CastManager.getInstance().activity = this
        CastManager.getInstance().calculateMenuVisibility()
        // The icon depends on four conditions. A running screen service, isChromecast true, a live
        // connection and API 21 or newer give main_chromecast_mirroring. If any one is missing,
        // for example after a disconnect, the plain main_mirroring icon is used.
        if (CastScreenService.sCastScreenService != null && isChromecast) {

            if (CastManager.getInstance().isConnected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                screenButton!!.setImageResource(R.drawable.main_chromecast_mirroring);
            } else {
                screenButton!!.setImageResource(R.drawable.main_mirroring)
            }

        } else {
            screenButton!!.setImageResource(R.drawable.main_mirroring)
        }
        processPremiumStatus()

    }

    private fun hideKeyboard(view: View) {
        val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.cast_menu, menu)
        // Hands the inflated menu and the castmenu item id to the cast manager.
        CastManager.getInstance().registerForActivity(this, menu, R.id.castmenu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The upgrade item is looked up on every prepare. It is hidden for premium users and
        // otherwise left visible as inflated.
        upgradeButton = menu?.findItem(R.id.nav_update_premium)
        if (isPremiumUser()) {
            upgradeButton?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button shows the ic_menu indicator set in onCreate, so it opens the drawer
        // instead of navigating up.
        if (item.itemId == android.R.id.home) {
            mDrawerLayout?.openDrawer(GravityCompat.START)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only touch-down events are checked; move and up events pass straight through.
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is AutoCompleteTextView) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // Drop focus when tapping outside the focused text field
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the shared TabInfo.currentIndex under "current_index". Nothing in this class reads
        // it back.
        outState.putInt("current_index", TabInfo.currentIndex)

        super.onSaveInstanceState(outState)
    }

    override fun isDisconnected() {
        Toast.makeText(this, "Disconnected", Toast.LENGTH_SHORT).show()
        // Once the flag is cleared, later screencast taps take the MiracastActivity path, and the
        // next resume shows the plain icon.
        isChromecast = false
    }

    override fun isConnected() {
        CastManager.getInstance().calculateMenuVisibility()
        Toast.makeText(this@HomeActivity, "Connected to TV", Toast.LENGTH_SHORT).show()
        // A Chromecast is recognised by its name appearing in the device's connected service
        // names. Any device without that name leaves the flag false.
        if (CastManager.getInstance().connectableDevice.connectedServiceNames.contains("Chromecast")) {
            isChromecast = true
            Log.i("MAIN", "hello chromecast connect")

        } else {

            Log.i("MAIN", "this is not chromecast connect")

            isChromecast = false
        }

        // Logged twice: once under a fixed event name and once with the service names appended.
        // Both calls pass the service names and the device's friendly name.
        firebaseLog(
            "Connected",
            CastManager.getInstance().connectableDevice.connectedServiceNames,
            CastManager.getInstance().connectableDevice.friendlyName
        )
        firebaseLog(
            "Connected" + CastManager.getInstance().connectableDevice.connectedServiceNames,
            CastManager.getInstance().connectableDevice.connectedServiceNames,
            CastManager.getInstance().connectableDevice.friendlyName
        )
    }

    override fun onPositionChanged(currentPosition: Long) {

    }

    override fun onSuccessSeek() {

    }

    override fun onTotalDurationObtained(totalDuration: Long) {

    }


    override fun onPlayStatusChanged(playStatus: Int) {
        // Only codes 0, 2, 3 and 4 are logged, and any other code is ignored. No case starts an
        // activity.
        when (playStatus) {
            0 -> {
                Log.i("MAIN", "Start cast controls activity")
            }

            2 -> {
                Log.i("MAIN", "Tiếp tục video")
            }

            3, 4 -> {
                Log.i("MAIN", "Phát lại video")
            }
        }
    }

    protected override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        Log.v("Activity","ondestroy");
        CastManager.getInstance().unsetCastListener(this.javaClass.simpleName)
        CastManager.getInstance().unsetPlayStatusListener(this.javaClass.simpleName)
        CastManager.getInstance().onDestroy()
        // Both flags are set to true on every destroy of this activity.
        SharedPreferenceUtils(this).putBoolean("isLaunchingTime", true)
        SharedPreferenceUtils(this).putBoolean("isLaunchingTimeIAP", true)
        super.onDestroy()

    }

    /**
     * Binds each feature button to this activity's onClick. Each !! fails if the layout lacks that
     * id, and onResume and onClick depend on the fields assigned here.
     */
    fun setupButtonAction() {
        screenButton = findViewById(R.id.btn_screencast)
        screenButton!!.setOnClickListener(this)

        mirrorButton = findViewById(R.id.image_2)
        mirrorButton!!.setOnClickListener(this)


        webYoutube = findViewById(R.id.btn_webtube)
        webYoutube!!.setOnClickListener(this)

        webVimeo = findViewById(R.id.btn_webvimeo)
        webVimeo!!.setOnClickListener(this)

        webDailymotion = findViewById(R.id.btn_daily)
        webDailymotion!!.setOnClickListener(this)

        webTwitch = findViewById(R.id.btn_twin)
        webTwitch!!.setOnClickListener(this)

        iptvButton = findViewById(R.id.image_main_iptv)
        iptvButton!!.setOnClickListener(this)

        photoButton = findViewById(R.id.image_main_photo)
        photoButton!!.setOnClickListener(this)

        musicButton = findViewById(R.id.image_main_music)
        musicButton!!.setOnClickListener(this)
    }


    override fun onClick(view: View) {
        // A full-screen ad is requested on every tap, before the connection check. It is therefore
        // requested even when the tap only opens the TV picker.
        showAdsFullScreen()
        val id = view.id
        // When requireConnectTVToCast is on and no TV is connected, every button just opens the
        // connection picker. For example, with no connection and the flag off, tapping btn_webtube
        // skips this branch and opens a tab with its url.
        val mustConnectFirst = CastManager.getInstance().isConnected == false && (requireConnectTVToCast)
        if (mustConnectFirst) {
            CastManager.getInstance().openConnection(this)
        } else {
            if (id == R.id.btn_screencast) {
                // This point is reached without a connection only when requireConnectTVToCast is
                // off, so the screencast button still checks the connection itself.
                if (CastManager.getInstance().isConnected == false) {
                    CastManager.getInstance().openConnection(this)
                } else {
                    // In this method, the premium gate applies only to the screencast button.
                    if (enablePremium && !isUserPremium) {
                        showPremium()
                    } else {
                        // Native casting starts only when no CastScreenService is running yet, the
                        // device is a Chromecast and the API level is 21 or newer. In every other
                        // case, including a service that is already running, MiracastActivity
                        // opens.
                        if (CastScreenService.sCastScreenService == null && isChromecast && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            firebaseLog(
                                "MirrorChromecast",
                                CastManager.getInstance().connectableDevice.connectedServiceNames,
                                CastManager.getInstance().connectableDevice.friendlyName
                            )
                            startChromeCast()

                            Log.i("mirror", "start mirror for chromecast")


                        } else {
                            firebaseLog(
                                "MirrorUnknow",
                                CastManager.getInstance().connectableDevice.connectedServiceNames,
                                CastManager.getInstance().connectableDevice.friendlyName
                            )
                            startActivity(
                                Intent(
                                    this,
                                    MiracastActivity::class.java
                                )
                            )
                        }
                    }
                }
            } else if (id == R.id.image_2) {
                // Opens a browser tab with no url extra, unlike the site buttons below.
                startActivity(Intent(this, TabActivity::class.java))
                overridePendingTransition(R.anim.enter, R.anim.exit);

            } else if (id == R.id.btn_webtube) {
                // Each site button passes its start page to TabActivity under the "url" extra.
                val intent = Intent(this, TabActivity::class.java)
                intent.putExtra("url", "https://youtube.com/")
                startActivity(intent)
                overridePendingTransition(R.anim.enter, R.anim.exit);

            } else if (id == R.id.btn_webvimeo) {
                val intent = Intent(this, TabActivity::class.java)
                intent.putExtra("url", "https://vimeo.com/")
                startActivity(intent)
                overridePendingTransition(R.anim.enter, R.anim.exit);

            } else if (id == R.id.btn_daily) {
                val intent = Intent(this, TabActivity::class.java)
                intent.putExtra("url", "https://Dailymotion.com/")
                startActivity(intent)
                overridePendingTransition(R.anim.enter, R.anim.exit);

            } else if (id == R.id.btn_twin) {
                val intent = Intent(this, TabActivity::class.java)
                intent.putExtra("url", "https://Twitch.com/")
                startActivity(intent)
                overridePendingTransition(R.anim.enter, R.anim.exit);

            } else {
                if (id == R.id.image_main_iptv) {
                    startActivity(Intent(this, IptvActivity::class.java))
                    overridePendingTransition(R.anim.enter, R.anim.exit);

                } else if (id == R.id.image_main_photo) {
                    // The picked one comes back to onActivityResult with request code 532.
                    FilePickerBuilder.getInstance().setMaxCount(1).enableVideoPicker(true).enableImagePicker(true).pickPhoto(this, 532)
                } else if (id == R.id.image_main_music) {
                    startActivity(Intent(this, YoutubeActivity::class.java))
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                }
            }
        }
    }

    /**
     * super runs first. Then every result, whatever its request code, goes to castPickedMedia,
     * which filters for its own code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        castPickedMedia(requestCode, resultCode, data)
    }

    /**
     * The photo or video picked for request code 532 is cast like a detected media, or the picker
     * of TVs opens when none is connected.
     */
    fun castPickedMedia(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Results with another request code, cancelled picks and results without a uri all return
        // here with no effect.
        if (requestCode != 532 || resultCode != Activity.RESULT_OK || uri == null) {
            return
        }
        if (CastManager.getInstance().isConnected) {
            // If the resolver reports no type, image/jpeg is used; for example, a content uri with
            // no registered type is sent as image/jpeg. The title is the uri's last path segment,
            // or empty if it has none.
            val mimeType = contentResolver.getType(uri) ?: "image/jpeg"
            CastManager.getInstance().playMedia(uri.toString(), mimeType, uri.lastPathSegment ?: "", "", "")
            // The controls screen opens immediately after playMedia is called.
            CastManager.getInstance().startControlsActivity(this, CastControlsActivity::class.java)
        } else {
            CastManager.getInstance().openConnection(this)
        }
    }

    /**
     * Every item, including ones not listed, ends by closing the drawer and returning true, so the
     * selection is always consumed.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_rate_app -> {
                rateAppNow()
            }


            R.id.nav_share_app -> {
                AppUtils.shareAppAction(this)
            }

            R.id.nav_feedback -> {
                AppUtils.emailUs(this)
            }

            R.id.nav_terms -> {
                AppUtils.openWebPage(this, "https://app-legal.example/privacy-policy.html")
            }

            R.id.nav_update_premium -> startActivity(Intent(this, PremiumActivity::class.java))
            R.id.nav_privacy -> {
                AppUtils.openWebPage(this, "https://app-legal.example/privacy-policy.html")

            }
        }

        // The drawer is looked up again by id here instead of using mDrawerLayout.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer!!.closeDrawer(GravityCompat.START)
        return true
    }
}
