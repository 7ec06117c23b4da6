/*
 * Runs a tabbed in-app browser: the shared TabInfo holds the tabs and the current index, and this
 * activity shows the current tab in the frame layout and wires the address bar, bottom toolbar and
 * options menu to that tab's web view. It also opens the bookmark, history, media, tab-list and
 * settings screens. onCreate calls Database.initDb, Adblocker.init and sets TabInfo.activity
 * before any tab is built. onResume calls refreshTabs, which creates a first tab when the index is
 * -1 or re-attaches the current one. onPrepareOptionsMenu looks up the toolbar views through
 * setupButton before initListener attaches their click handlers.
 */
package com.dorroro

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.drawerlayout.widget.DrawerLayout

import butterknife.OnClick

import com.dorroro.adblock.Adblocker
import com.dorroro.bookmarks.Bookmark
import com.dorroro.bookmarks.BookmarkActivity
import com.dorroro.history.HistoryActivity
import com.dorroro.media.MediaActivity
import com.dorroro.tabs.TabInfo
import com.dorroro.tabs.TabListActivity
import com.google.android.gms.ads.AdView
import com.sdk.CastManager

import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.ui.BaseActivity

class TabActivity : BaseActivity() {

    private var mActivity: TabActivity? = null
    private var mToolbarBottom: View? = null
    private var addressBar: AutoCompleteTextView? = null
    private val mToolbarBottomIsShown = true
    private var mToolbarBottomClick: Boolean = false

    private var mMultiwindow: TextView? = null
    private var mBackBtn: View? = null
    private var mBackLayout: View? = null
    private var mForwardBtn: View? = null
    private var mForwardLayout: View? = null
    private var mHomeBtn: View? = null
    private var mMenuBtn: View? = null
    /**
     * Custom tab-switcher layout; once initListener has run, a click on it opens TabListActivity.
     */
    private var mTabSwitchBtn: LongClickAddRelativeLayout? = null
    private var mTabSwitchBorder: ImageView? = null
    private var mMenuDoneView: View? = null
    private var mMenuShownView: View? = null
    private var mMenuDoneLayout: View? = null
    private var mDot: View? = null
    private var mCloseWindowLayout: View? = null
    private var mCloseWindowBtn: View? = null
    private var mToolbarBottomDelegate: IToolbarBottom? = null
    private var mPressedBtn: View? = null

    private var mDrawerLayout: DrawerLayout? = null

    private var mTouchX: Float = 0f
    private var mTouchY: Float = 0f
    private var mSlideGuideView: RelativeLayout? = null
    /**
     * These menu items are set in onPrepareOptionsMenu, so they stay null until the menu is first
     * prepared.
     */
    var countButton: MenuItem? = null
    var forwardButton: MenuItem? = null
    var upgradeButton: MenuItem? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addressBar = findViewById(R.id.address_bar)
        Database.initDb(this)
        Adblocker.init(this)
        TabInfo.activity = this
        setContentView(R.layout.activity_tab)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayShowTitleEnabled(true)

        // Losing focus hides the soft keyboard; gaining focus selects the whole address so typing
        // replaces it.
        findViewById<AutoCompleteTextView>(R.id.address_bar).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!v.hasFocus()) hideKeyboard(v)
            else findViewById<AutoCompleteTextView>(R.id.address_bar).selectAll()
        }

        // Only the search IME action is consumed: it clears focus, which hides the keyboard
        // through the focus listener above, and passes the raw text to the current web view's
        // search; other actions return false so default handling runs.
        findViewById<AutoCompleteTextView>(R.id.address_bar).setOnEditorActionListener { v, actionId, event ->
            return@setOnEditorActionListener when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    v.clearFocus()
                    val text = v.text.toString()

                    TabInfo.currentWebView().search(text)
                    true
                }
                else -> false
            }
        }


        // Restores the index written by onSaveInstanceState under the same key.
        if (savedInstanceState != null) {
            TabInfo.currentIndex = savedInstanceState.getInt("current_index")
        }

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //Banner Ad

        val adView: AdView = findViewById(R.id.adView)
        setUpAdsBannerView(adView)


        // Empties the media table on a background thread each time the activity is created, so the
        // media count shown by refreshMediaButton starts from zero.
        AsyncTask.execute {
            Database.db?.mediaDao()?.nukeTable()
        }

        // A url extra opens an extra tab at that address, while a missing or empty url is ignored;
        // addTabUrl does not refresh the frame, so refreshTabs in onResume shows the tab.
        val bundle = intent.extras

        if (bundle != null) {
            val url = bundle.getString("url")

            if (!url.isNullOrEmpty()) {
                addTabUrl(url)
            }
        }

        firebaseLog("OpenWebCast",getCountrycode(),"")

    }

    override fun onResume() {
        super.onResume()

        // Any exception from refreshTabs is printed rather than thrown, so onResume carries on.
        try {
            refreshTabs()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun hideKeyboard(view: View) {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun reloadCurrentTab() {
        val tab = TabInfo.currentWebView()
        tab.reload()
    }

    /**
     * Creates a tab whose web view loads the home page, registers it with TabInfo and calls
     * refreshTabs so the frame shows the current tab.
     */
    fun addTab() {
        val tab = Tab(this)
        tab.findViewById<WebView>(R.id.web_view).loadHome()
        TabInfo.addTab(tab)
        refreshTabs()
    }

    /**
     * Unlike addTab it does not call refreshTabs, so the new tab only appears on the next refresh.
     */
    fun addTabUrl(url: String) {
        val tab = Tab(this)
        tab.findViewById<WebView>(R.id.web_view).loadUrl(url)
        TabInfo.addTab(tab)
    }

    /**
     * With index -1 a home tab is created. Otherwise the current tab is first detached from any
     * old parent, because a view can have only one parent and addView throws if it already has
     * one. It then becomes the only child of the frame layout. mMultiwindow is null until
     * setupButton has run.
     */
    private fun refreshTabs() {

        if (TabInfo.currentIndex == -1) {
            addTab()
        } else {
            val currentTab = TabInfo.currentTab()
            if (currentTab.parent != null) {
                val parent = currentTab.parent as ViewGroup
                parent.removeView(currentTab)
            }

            findViewById<FrameLayout>(R.id.frame_layout).removeAllViews()
            findViewById<FrameLayout>(R.id.frame_layout).addView(currentTab)

            if (mMultiwindow != null) {
                mMultiwindow!!.text = TabInfo.count().toString()
            }
            refreshForwardButton()
        }
    }

    /**
     * Counts stored media rows off the main thread, then on the UI thread shows the count as the
     * tab-list item's title, or hides the item when the count is zero or the database is missing.
     * For example, 3 rows give a visible item titled "3".
     */
    fun refreshMediaButton() {
        AsyncTask.execute {
            Database.db?.mediaDao()?.getAll()?.size.let { count ->
                if (count != null && count > 0) {
                    runOnUiThread {
                        countButton?.isVisible = true
                        countButton?.title = count.toString()
                    }
                } else {
                    runOnUiThread {
                        countButton?.title = ""
                        countButton?.isVisible = false
                    }
                }
            }
        }
    }

    /**
     * Matches the bottom forward and back buttons to the current web view's history; before
     * setupButton runs both fields are null and nothing changes.
     */
    fun refreshForwardButton() {

        if (TabInfo.currentWebView().canGoForward()) {
            if (mForwardBtn != null)
                mForwardBtn?.isEnabled = true
        } else {
            if (mForwardBtn != null)
                mForwardBtn?.isEnabled = false
        }

        if (TabInfo.currentWebView().canGoBack()) {
            if (mBackBtn != null)
                mBackBtn?.isEnabled = true
        } else {
            if (mBackBtn != null)
                mBackBtn?.isEnabled = false
        }
    }


    @OnClick(R.id.go_menu_home)
    fun goHomeTapped() {
        val tab = TabInfo.currentWebView()
        tab.loadHome()
    }

    /**
     * Steps back in the current tab's history first; only when the tab has no back history does
     * the default behaviour run and leave the activity.
     */
    @OnClick(R.id.go_menu_back)
    override fun onBackPressed() {
        val tab = TabInfo.currentWebView()

        if (tab.canGoBack()) {
            tab.goBack()
            refreshForwardButton()
        } else
            super.onBackPressed()
    }

    @OnClick(R.id.go_menu_forward)
    fun onForwardPressed() {
        val tab = TabInfo.currentWebView()

        if (tab.canGoForward()) {
            tab.goForward()
            refreshForwardButton()
        }
    }


    /**
     * Inflates the tab menu and passes the menu and the cast item id to CastManager for this
     * activity.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.tab_menu, menu)

        CastManager.getInstance().registerForActivity(this@TabActivity, menu, R.id.cast_menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs each time the menu is about to show, so item references are re-read, toolbar views
     * looked up and listeners re-attached. refreshForwardButton runs before setupButton, so on the
     * first pass the buttons are still null and it does nothing. setupButton must precede
     * initListener, whose !! lookups need the views.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        upgradeButton = menu?.findItem(R.id.nav_update_premium)
        refreshForwardButton()

        countButton = menu!!.findItem(R.id.tab_list_button)
        countButton?.setTitle("")

        // The title is cleared here and set again by refreshMediaButton.
        countButton?.actionView?.setBackgroundResource(R.drawable.tab_list_button)

        // Premium users never see the upgrade item; for others it keeps the visibility from the
        // menu resource.
        if (isPremiumUser()) {
            upgradeButton?.isVisible = false
        } 

        if (mMultiwindow != null) {
            mMultiwindow!!.text = TabInfo.count().toString()
        }
        setupButton()
        initListener()
        return super.onPrepareOptionsMenu(menu)
    }


    /**
     * Caches bottom toolbar views from the activity layout; findViewById gives null for ids
     * missing from that layout.
     */
    fun setupButton() {
        mMultiwindow = findViewById(R.id.multiwindow_size)
        mToolbarBottom = findViewById(R.id.toolbar_bottom)
        mBackBtn = findViewById(R.id.backward)
        mBackLayout = findViewById(R.id.rl_backward)
        mForwardBtn = findViewById(R.id.forward)
        mForwardLayout = findViewById(R.id.rl_forward)
        mHomeBtn = findViewById(R.id.rl_home)
        mMenuBtn = findViewById(R.id.rl_menu)
        mTabSwitchBtn = findViewById(R.id.rl_multiwindow)
        mTabSwitchBorder = findViewById(R.id.iv_multi)

        mMenuDoneView = findViewById(R.id.menu_done_view)
        mMenuShownView = findViewById(R.id.menu_shown)
        mMenuDoneLayout = findViewById(R.id.rl_menu_done)
        mDot = findViewById(R.id.toolbar_dot)
        mCloseWindowLayout = findViewById(R.id.rl_close_window)
        mCloseWindowBtn = findViewById(R.id.close_window)
    }


    /**
     * Back and forward step through the current tab's history and then refresh button states; the
     * menu button reloads, home loads the home page, and the switcher opens TabListActivity.
     */
    private fun initListener() {

        mBackLayout!!.setOnClickListener {
            val tab = TabInfo.currentWebView()

            if (tab.canGoBack()) {
                tab.goBack()
                refreshForwardButton()
            }
        }

        mForwardLayout!!.setOnClickListener {
            val tab = TabInfo.currentWebView()

            if (tab.canGoForward()) {
                tab.goForward()
                refreshForwardButton()
            }
        }

        mMenuBtn!!.setOnClickListener { TabInfo.currentWebView().reload() }

        mHomeBtn!!.setOnClickListener {
            val tab = TabInfo.currentWebView()
            tab.loadHome()
        }

        mTabSwitchBtn!!.setOnClickListener {

            val intent = Intent(this, TabListActivity::class.java)
            startActivity(intent)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The up arrow finishes the activity and still falls through to the when and the super
        // call.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        when (item.itemId) {
            R.id.show_bookmarks -> {
                startActivity(Intent(this@TabActivity, BookmarkActivity::class.java))
                return true
            }
            R.id.show_history -> {
                startActivity(Intent(this@TabActivity, HistoryActivity::class.java))
                return true
            }
            R.id.open_new_tab -> {
                addTab()
                return true
            }
            // Captures the current tab's title and url, inserts the bookmark off the main thread
            // and shows the toast without waiting for the insert; this branch then reaches the
            // super call.
            R.id.add_bookmark -> {
                val tab = TabInfo.currentWebView()
                val bookmark = Bookmark(tab.title, tab.url)
                AsyncTask.execute {
                    Database.db?.bookmarkDao()?.insert(bookmark)
                }

                Toast.makeText(this, "Bookmark Added", Toast.LENGTH_SHORT).show()
            }

            // Opens MediaActivity from the item whose title refreshMediaButton sets to the media
            // count.
            R.id.tab_list_button -> {
                startActivity(Intent(this@TabActivity, MediaActivity::class.java))
                return true
            }

            R.id.settings_item ->
                startActivity(Intent(this, SettingsActivity::class.java))
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * On each touch-down, if the address bar has focus and the touch lands outside its visible
     * on-screen rectangle, focus is cleared and the keyboard hides through its listener. For
     * example, a tap at (500, 1200) with the bar at (0, 100)-(1080, 200) clears focus. The event
     * is then dispatched normally.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus

            if (view is AutoCompleteTextView) {
                val rect = Rect()
                view.getGlobalVisibleRect(rect)

                if (!rect.contains(event.rawX.toInt(), event.rawY.toInt()))
                    view.clearFocus()
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Only the current tab index is saved; onCreate reads it back.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putInt("current_index", TabInfo.currentIndex)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        Log.v("Activity", "ondestroy")
        super.onDestroy()
    }

    /**
     * Only shows a short toast.
     */
    fun processingCastToTV() {
        Toast.makeText(this, "Clicked on cast", Toast.LENGTH_SHORT).show()
    }
}
