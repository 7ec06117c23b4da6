/*
 * Shows the premium purchase screen and an optional rewarded-video offer. onCreate and
 * updateDataSnapshot both set which plan sections are visible from flags inherited from
 * BaseActivity, and the price callbacks rewrite the button labels with titles built by the base
 * class. onResume wires each button to a purchase call with a SKU constant and logs an event. It
 * closes the screen at once for premium users, and it schedules the rewarded-ad load 800 ms later.
 * That load's callback reveals a watch-ads button, whose click shows the ad; earning the reward
 * closes the screen.
 */
package roku.remote.controller.tv.cast.bookmarks

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.database.DataSnapshot
import java.util.Arrays
import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.ui.BaseActivity

class PremiumActivity : BaseActivity() {
    /**
     * Assigned only in checkRewardAds when allowAdReward is true. The watch-ads click handler that
     * reads it is attached only after a load succeeds, so it is set by then.
     */
    lateinit var rewardedAd: RewardedAd

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar?.setTitle("")
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_action_back)
        // The same three visibility assignments are repeated in updateDataSnapshot, so the
        // sections follow flag changes that arrive after creation.
        findViewById<View>(R.id.lifeTime).visibility =
            if (showPremiumPermanence) View.VISIBLE else View.GONE
        findViewById<View>(R.id.monthly).visibility =
            if (showPremiumMonth) View.VISIBLE else View.GONE
        findViewById<View>(R.id.layoutStartFreeTrial).visibility =
            if (showPremiumFavoritePlan) View.VISIBLE else View.GONE
    }


    /**
     * The price argument is not used; the label text comes entirely from getPermanancePlanTitle().
     */
    override fun updatePermanancePrice(price: String) {
        (findViewById<View>(R.id.lifeTime) as TextView).text = getPermanancePlanTitle()
    }

    /**
     * A subscription price update also refreshes the lifetime label and the "then" text beneath
     * the trial button.
     */
    override fun updateSubscriptionPrice(price: String) {
        (findViewById<View>(R.id.monthly) as TextView).text = getMonthlyPlanTitle()
        (findViewById<View>(R.id.lifeTime) as TextView).text = getPermanancePlanTitle()
        (findViewById<View>(R.id.thenPriceText) as TextView).text = getMonthlyPlanTitleHidePrice()
    }

    /**
     * Left empty because the free-trial click reads premiumFavorPlan at tap time, so no view needs
     * redrawing when it changes.
     */
    override fun updatePremiumPlanSelected(premiumFavorPlan: String) {
    }

    override fun onResume() {
        super.onResume()
        // setOnClickListener replaces the previous listener, so re-registering on every resume
        // does not stack handlers. The plan is matched ignoring case, so "Yearly" buys SKU_YEARLY.
        // Any other value, including empty, buys nothing, but TrialTaped is still logged.
        findViewById<View>(R.id.startFreeTrial).setOnClickListener {
            if (premiumFavorPlan.equals("monthly", ignoreCase = true)) {
                purChaseAProduct(SKU_MONTHLY)
            } else if (premiumFavorPlan.equals("yearly", ignoreCase = true)) {
                purChaseAProduct(SKU_YEARLY)
            } else if (premiumFavorPlan.equals("weekly", ignoreCase = true)) {
                purChaseAProduct(SKU_WEEKLY)
            }
            firebaseLog("TrialTaped", getCountrycode(), premiumFavorPlan)
        }
        findViewById<View>(R.id.monthly).setOnClickListener {
            purChaseAProduct(SKU_MONTHLY)
            firebaseLog("SubNowTaped", getCountrycode(), SKU_MONTHLY)
        }
        findViewById<View>(R.id.lifeTime).setOnClickListener {
            purChaseAProduct(SKU_PERMANANT)
            firebaseLog("UnlockNowTaped", getCountrycode(), SKU_PERMANANT)
        }


        // Posted on every resume, so each return to the screen builds a new RewardedAd and
        // replaces the previous one.
        Handler(Looper.getMainLooper()).postDelayed({ checkRewardAds() }, 800)
        // finish() does not return from onResume, so the Upgrade-Opened event and the guide check
        // below still run for a premium user.
        if (isUserPremium) {
            firebaseLog("hasPurchased", getCountrycode(), getString(R.string.app_name))
            firebaseLog(
                getString(R.string.app_name) + "hasPurchased",
                getCountrycode(),
                getString(R.string.app_name)
            )
            finish()
        }
        firebaseLog("Upgrade-Opened", getCountrycode(), "premiumActivity")
        // The guide is only ever shown here, never hidden again.
        if (showSubGuide) {
            val subGuide = findViewById<TextView>(R.id.subGuide)
            subGuide.visibility = View.VISIBLE
        }
    }

    fun checkRewardAds() {
        if (allowAdReward) {
            // Kept so the nested callback objects can pass the activity to Toast and show();
            // inside them, `this` would mean the callback itself.
            val activity: Activity = this
            rewardedAd = RewardedAd(this, getString(R.string.admob_rewarded_unit))
            val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                    // Ad successfully loaded.
                    findViewById<View>(R.id.watchads).visibility = View.VISIBLE
                    findViewById<View>(R.id.watchads).setOnClickListener {
                        // A tap while the ad is not loaded only writes a debug log.
                        if (rewardedAd.isLoaded) {
                            val adCallback: RewardedAdCallback = object : RewardedAdCallback() {
                                override fun onRewardedAdOpened() {
                                    // Ad opened.
                                }

                                override fun onRewardedAdClosed() {
                                    // Ad closed.
                                }

                                override fun onUserEarnedReward(reward: RewardItem) {
                                    // countCast takes the reward amount briefly and is set back to
                                    // 0 before the screen finishes.
                                    countCast = reward.amount
                                    Toast.makeText(
                                        activity, "You got 5 free cast",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // User earned reward.
                                    firebaseLog(
                                        "WatchedAds",
                                        getCountrycode(),
                                        "user watched ads"
                                    )
                                    countCast = 0
                                    finish()
                                }

                                // The button stays visible after a show failure, so a later tap
                                // goes through the isLoaded check again.
                                override fun onRewardedAdFailedToShow(errorCode: Int) {
                                    Toast.makeText(
                                        activity,
                                        "Ads load Failed!",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                            rewardedAd.show(activity, adCallback)
                        } else {
                            Log.d("TAG", "The rewarded ad wasn't loaded yet.")
                        }
                    }
                    Log.d("TAG", "The rewarded ad loaded")
                }

                // A failed load only logs the error code; the watch-ads button is not revealed on
                // this path.
                override fun onRewardedAdFailedToLoad(errorCode: Int) {
                    // Ad failed to load.
                    Log.d("TAG", "The rewarded ad loaded failt." + errorCode)
                }
            }
            val testDeviceIds: MutableList<String> = ArrayList()
            testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB")
            val listt =
                Arrays.asList(getString(R.string.testDeviceID))
            // An empty configuration is applied through MobileAds before the load.
            val requestConfiguration =
                RequestConfiguration.Builder().build()
            MobileAds.setRequestConfiguration(requestConfiguration)
            // Completes through one of the two load callbacks defined above.
            rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
        }
    }

    /**
     * Called with new data from the base class; the snapshot itself is not read, only the flags it
     * may have updated.
     */
    override fun updateDataSnapshot(dataSnapshot: DataSnapshot) {
        findViewById<View>(R.id.lifeTime).visibility =
            if (showPremiumPermanence) View.VISIBLE else View.GONE
        findViewById<View>(R.id.monthly).visibility =
            if (showPremiumMonth) View.VISIBLE else View.GONE
        findViewById<View>(R.id.layoutStartFreeTrial).visibility =
            if (showPremiumFavoritePlan) View.VISIBLE else View.GONE
    }

    /**
     * Up arrow closes this screen; other items go to BaseActivity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
