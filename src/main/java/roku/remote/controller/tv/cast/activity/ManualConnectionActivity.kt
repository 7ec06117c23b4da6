/*
 * Shows the manual-connection layout with a native ad slot and a toolbar up arrow that closes the
 * screen. onCreate sets the layout first, then starts the ad load for the template view that
 * layout holds.
 */
package roku.remote.controller.tv.cast.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import roku.remote.controller.tv.cast.R

class ManualConnectionActivity : ConnectivityActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_manual_connection)
        // The template is looked up in the layout set on the line above, so setContentView must
        // come first or the lookup finds no view.
        loadNativeForView(findViewById(R.id.native_ad_layout_home))

        // The non-null assertion throws if the activity's theme gives it no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_action_back)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // The toolbar up arrow arrives as android.R.id.home; returning true marks the tap as
            // handled after finishing.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds a loader for one native ad with the unit id from resources. The template is only made
     * visible and filled once an ad arrives, and with no failure listener a failed load leaves it
     * unchanged.
     */
    fun loadNativeForView(templateView: TemplateView) {
        var adLoader = AdLoader.Builder(this, getString(R.string.admob_native_unit))
            .forUnifiedNativeAd { unifiedNativeAd ->
                templateView.visibility = View.VISIBLE
                templateView.setNativeAd(unifiedNativeAd)
            }.build()
        adLoader.loadAd(AdRequest.Builder().build())
    }
}
