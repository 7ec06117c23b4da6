/*
 * A RelativeLayout that inflates the medium native ad template into itself when built, so code can
 * create it from a context alone.
 */
package com.dorroro.channels

import android.content.Context
import android.view.LayoutInflater
import android.widget.RelativeLayout
import roku.remote.controller.tv.cast.R

class NativeAdTemplate(context: Context) : RelativeLayout(context) {
    init {
        // Passing true adds the inflated layout as children of this view.
        LayoutInflater.from(context).inflate(R.layout.gnt_medium_template_view,this,true)
    }
}
