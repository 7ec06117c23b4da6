/*
 * Holds the browser's open tabs in order and the index of the current one, as process-wide state
 * that outlives each activity. addTab(Tab) makes the new tab current, while addTab(String) only
 * asks the activity to build one.
 */
package com.dorroro.tabs

import com.dorroro.Tab
import com.dorroro.TabActivity
import com.dorroro.WebView
import roku.remote.controller.tv.cast.R

/**
 * The open tabs and the current one, shared by the browser and its list screens.
 */
object TabInfo {
    /**
     * Must be set by TabActivity before addTab(String) is called.
     */
    lateinit var activity: TabActivity
    var currentIndex = -1
    private val tabs = ArrayList<Tab>()

    fun addTab(tab: Tab) {
        tabs.add(tab)
        currentIndex = tabs.size - 1
    }

    fun addTab(url: String) {
        activity.addTabUrl(url)
    }

    /**
     * The current tab stays current; when it is the one removed, its neighbour takes over, and -1
     * once no tab is left (the browser then opens a home tab).
     */
    fun removeTab(index: Int) {
        tabs.removeAt(index)
        // Examples with tabs [a,b,c]. With current 1, removing 0 gives current 0 (still b), and
        // removing 1 keeps 1 (now c). With current 2, removing 2 gives 1.
        if (index < currentIndex || currentIndex >= tabs.size) currentIndex--
    }

    fun removeAllTabs() {
        tabs.clear()
        currentIndex = -1
    }

    fun count() = tabs.size

    /**
     * Throws when no tab is open, because the index is then -1.
     */
    fun currentTab(): Tab = tabs[currentIndex]

    fun currentWebView(): WebView = webView(currentIndex)

    fun webView(position: Int): WebView = tabs[position].findViewById(R.id.web_view)
}
