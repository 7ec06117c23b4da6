/*
 * Shows a screen whose action-bar up arrow closes it, and requests a native ad that fills the
 * layout's template view when it arrives.
 */
package roku.remote.controller.tv.cast.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest

import roku.remote.controller.tv.cast.R

class ConfigureDeviceActivity() : ConnectivityActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The layout must be set before findViewById runs, or the ad view lookup would find nothing.
    setContentView(R.layout.activity_configure_device)
    // This layout view must be a TemplateView.
    loadNativeForView(findViewById(R.id.native_ad_layout_home))

    // The non-null assertion throws if the theme provides no action bar.
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_action_back)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      // This is the up arrow enabled in onCreate; returning true marks the tap handled.
      android.R.id.home -> {
        finish()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  fun loadNativeForView(view: TemplateView) {
    val builder = AdLoader.Builder(this, getString(R.string.admob_native_unit))
      .forUnifiedNativeAd { unifiedNativeAd ->
        // Show the ad container once an ad has arrived
        view.visibility = View.VISIBLE
        view.setNativeAd(unifiedNativeAd)
      }

    val adLoader = builder.build()

    // The request runs asynchronously; on failure no callback touches the view.
    adLoader.loadAd(AdRequest.Builder().build())
  }
}
