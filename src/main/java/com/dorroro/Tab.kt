/*
 * A compound view that inflates the tab layout into itself, then wires its WebView to the hosting
 * activity and to the layout's progress bar.
 */
package com.dorroro

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout

import roku.remote.controller.tv.cast.R

class Tab @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_tab, this)
        // The context is cast to TabActivity, so creating this view from any other context throws
        // ClassCastException.
        findViewById<WebView>(R.id.web_view).activity = context as TabActivity
        findViewById<WebView>(R.id.web_view).progressBar = findViewById<ProgressBar>(R.id.progress_bar)
    }
}
