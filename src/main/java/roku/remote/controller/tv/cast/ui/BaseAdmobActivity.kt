/*
 * Base activity that holds the ad and premium features every screen uses. onCreate prepares one
 * full-screen ad per activity and reloads it after each close, so showAdsFullScreen usually finds
 * one ready. Subclasses load banners and native templates on demand. showAds and isPremiumUser
 * decide whether any ad is shown, and adsFullScreenCounter spaces out the full-screen ads.
 */
package roku.remote.controller.tv.cast.ui

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.bookmarks.PremiumActivity
import screenmirroring.tv.cast.screencast.CastScreenService

/**
 * Ads (banner, native, full screen) for users who are not premium, and the premium and mirroring
 * entry points every screen shares.
 */
open class BaseAdmobActivity : BaseIAPActivity() {

    var interstitialAd: InterstitialAd? = null
    /**
     * Wall-clock time of the last full-screen ad. 0 means none has been shown yet, so the first
     * request passes the interval check.
     */
    private var lastAdsFullScreenTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        interstitialAd = InterstitialAd(this)
        interstitialAd!!.adUnitId = getString(R.string.admob_interstitial_unit)
        interstitialAd!!.adListener = object : AdListener() {
            override fun onAdClosed() {
                // Preloads the next ad as soon as one closes.
                interstitialAd!!.loadAd(AdRequest.Builder().build())
            }
        }
        interstitialAd!!.loadAd(AdRequest.Builder().build())
    }

    fun setUpAdsBannerView(adView: AdView) {
        // GONE rather than INVISIBLE, so a hidden banner frees its space in the layout.
        if (showAds && !isPremiumUser()) {
            adView.visibility = View.VISIBLE
            adView.loadAd(AdRequest.Builder().build())
        } else {
            adView.visibility = View.GONE
        }
    }

    fun loadNative() {
        // The current layout must contain this template, since a missing view fails the non-null
        // parameter.
        loadNativeForView(findViewById(R.id.native_ad_layout_home))
    }

    fun loadNative2() {
        loadNativeForView(findViewById(R.id.native_ad_layout_home2))
    }

    private fun loadNativeForView(templateView: TemplateView) {
        AdLoader.Builder(this, getString(R.string.admob_native_unit))
            .forUnifiedNativeAd { unifiedNativeAd ->
                templateView.visibility = View.VISIBLE
                templateView.setNativeAd(unifiedNativeAd)
            }.build()
            .loadAd(AdRequest.Builder().build())
    }

    /**
     * Shows the loaded full-screen ad at most once each adsFullScreenCounter seconds.
     */
    fun showAdsFullScreen() {
        val now = System.currentTimeMillis()
        if (showAds && !isPremiumUser() && interstitialAd?.isLoaded == true &&
            now - lastAdsFullScreenTime >= adsFullScreenCounter * 1000L
        ) {
            // The time is taken when the ad is shown, not when it is closed.
            lastAdsFullScreenTime = now
            interstitialAd!!.show()
        }
    }

    /** The toolbar's upgrade item of every screen that shows one. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled here, so a subclass only needs the item in its menu; any other item goes on to
        // the superclass.
        if (item.itemId == R.id.nav_update_premium) {
            showPremium()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun showPremium() {
        startActivity(Intent(this, PremiumActivity::class.java))
    }

    fun startChromeCast() {
        // Starting the service while it already runs creates no second instance.
        startService(Intent(this, CastScreenService::class.java))
    }
}
