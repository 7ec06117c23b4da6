package com.dorroro

import android.content.Context
import android.util.AttributeSet

/**
 * Base of the browser's WebView.
 */
open class NestedWebView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    android.webkit.WebView(context, attrs, defStyleAttr)
