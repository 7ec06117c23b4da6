// Stand-in for Google's native ad templates (com.google.android.ads.nativetemplates, not served):
// a FrameLayout for XML layouts that inflates gnt_medium_template_view into itself and shows the
// headline and body of the native ad it is given.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import roku.remote.controller.tv.cast.R

class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.gnt_medium_template_view, this, true)
    }

    /**
     * Text only; the real template also fills icon, media and button and binds the ad view.
     */
    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        (findViewById<View>(R.id.primary) as TextView).text = nativeAd.headline
        (findViewById<View>(R.id.body) as TextView).text = nativeAd.body
    }
}
