/*
 * Passes each load progress value (0 to 100) to the progress bar of the app's own WebView
 * subclass, when it has one.
 */
package com.dorroro

/**
 * Shows a tab's loading progress on its progress bar.
 */
class WebChromeClient : android.webkit.WebChromeClient() {
    override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        (view as WebView).progressBar?.progress = newProgress
    }
}
