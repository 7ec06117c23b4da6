/*
 * Runs Google Play Billing for the activity hierarchy: it connects a BillingClient, loads
 * subscription and one-time product prices, launches purchase flows and turns owned purchases into
 * a premium flag. onCreate builds the client and starts the connection, and a successful setup
 * triggers both price queries. queryPerchased runs in onCreate and in every onResume, and
 * onPurchasesUpdated receives purchase results. Both feed handlePurchase, which calls
 * unLockFeatures and acknowledges the purchase. The premium state lives in both the isUserPremium
 * field and the "isUserPremium" preference, and only setUserPremium and setUserNormal change them;
 * subclasses react through the open hooks unLockFeatures, blockAllFeatures and the two
 * price-update methods.
 */
package roku.remote.controller.tv.cast.ui

import android.os.Bundle
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.firebase.analytics.FirebaseAnalytics
import roku.remote.controller.tv.cast.utils.SharedPreferenceUtils

open class BaseIAPActivity : BaseFirebaseDBActivity(), PurchasesUpdatedListener {
    /**
     * Built in onCreate, so every method here that touches it must run after onCreate or it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Assigned only inside queryPerchased, so firebaseLog works only after queryPerchased has run
     * at least once.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * In-memory copy of the premium state; isPremiumUser reads the persisted preference instead,
     * and the two agree only because setUserPremium and setUserNormal always write both.
     */
    var isUserPremium: Boolean = false
    /**
     * Every call ends in setUserPremium whatever the SKU, so any recognised purchase grants
     * premium; subclasses that override this must call super to keep the flag and preference in
     * sync.
     */
    open fun unLockFeatures(sku: String, purchaseToken: String) {
        if(sku == SKU_PERMANANT){

        }
        setUserPremium()
    }

    fun isPremiumUser(): Boolean {
        return SharedPreferenceUtils(this)!!.getBoolean("isUserPremium", false)
    }

    fun setUserPremium() {
        isUserPremium = true
        SharedPreferenceUtils(this)!!.putBoolean("isUserPremium", true)
    }

    /**
     * Clears both the field and the stored preference, then lets subclasses lock their features
     * through blockAllFeatures.
     */
    fun setUserNormal() {
        isUserPremium = false
        SharedPreferenceUtils(this)!!.putBoolean("isUserPremium", false)
        blockAllFeatures()
    }


    open fun blockAllFeatures() {

    }

    /**
     * Subscription SKU details from the last successful query; purChaseAProduct looks up the
     * weekly, monthly and yearly products here.
     */
    var skuDetailsList: List<SkuDetails>? = null

    /**
     * One-time product details, kept apart because the permanent SKU must be queried with the
     * INAPP type rather than SUBS.
     */
    var skuDetailsListOneTime: List<SkuDetails>? = null
    /**
     * The "..." placeholders stay until the price queries answer, so plan titles built earlier
     * show "..." where the price goes.
     */
    var weeklyPrice: String = "..."
    var monthlyPrice: String = "..."
    var yearlyPrice: String = "..."
    var quarterlyPrice: String = "..."
    var permanencePrice: String = "..."

    /**
     * These IDs are sent to Play as-is in queries and purchase flows, and incoming Purchase.sku
     * values are compared against them.
     */
    val SKU_WEEKLY = "roku.weekly"
    val SKU_MONTHLY = "roku.monthly"
    val SKU_YEARLY = "roku.yearly"
    val SKU_PERMANANT = "roku.permanence"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
            .setListener(this).build()
        // The connection is asynchronous, so prices load only once setup reports OK; a failed
        // setup or a disconnect leaves the prices at "..." and is only logged.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    getSkusInfo()
                    getSkusInfoOneTime()
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("BaseIAPActivity", "onBillingServiceDisconnected");
            }
        })
        // Runs right after startConnection, without waiting for onBillingSetupFinished.
        queryPerchased()
    }

    fun queryPerchased() {
        // Subscriptions are queried first and one-time products second, and each owned purchase
        // goes through handlePurchase.
        var results = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        if (results.billingResult != null && results.billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && results.purchasesList != null) {
            for (purchase in results.purchasesList) {
                handlePurchase(purchase)
            }
        }
        var results1 = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (results1.billingResult != null && results1.billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && results1.purchasesList != null) {
            for (purchase in results1.purchasesList) {
                handlePurchase(purchase)
            }
        }

        // Both results are checked again here so the user is demoted only when both queries
        // succeeded and both lists are empty; if either query failed, the previous premium state
        // is kept.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        if (results.billingResult != null && results.billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && results.purchasesList != null && results.purchasesList.isEmpty()) {
            if (results1.billingResult != null && results1.billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && results1.purchasesList != null && results1.purchasesList.isEmpty()) {
                setUserNormal()
            }
        }
    }

    /**
     * Re-reading owned purchases on every resume lets the premium flag follow purchases, refunds
     * or expiries that happened while the activity was in the background; on first launch the
     * check runs twice, once from onCreate and once here.
     */
    override fun onResume() {
        super.onResume()
        queryPerchased()
    }
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // A successful result carries the new purchases, and each is granted and acknowledged
        // through handlePurchase.
        if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d("BaseIAPActivity", "Purchase cancelled")
            setUserNormal()
        } else {
            // Demotion comes first; for ITEM_ALREADY_OWNED, any purchases passed in are handled
            // afterwards, so they can set premium again through unLockFeatures.
            setUserNormal()
            if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Log.d(
                    "BaseIAPActivity",
                    "Purchase cancelled, user already own the item before"
                )
                if (purchases != null) {
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                }
            }
            Log.d(
                "BaseIAPActivity",
                "Purchase cancelled Handle any other error codes " + billingResult?.responseCode
            )
        }
    }

    /**
     * Asks Play for the three subscription SKUs; the answer arrives later on a listener, so the
     * price fields are filled only after this method has returned.
     */
    fun getSkusInfo() {
        var skuList: ArrayList<String?> = ArrayList()
        skuList.add(SKU_WEEKLY)
        skuList.add(SKU_MONTHLY)
        skuList.add(SKU_YEARLY)

        var params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billingClient?.querySkuDetailsAsync(params.build(),
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?
                ) {
                    // Process the result.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        for (skuDetails in skuDetailsList) {
                            var sku = skuDetails!!.getSku()
                            var price = skuDetails!!.getPrice()
                            // The whole returned list is stored on each pass of the loop, so the
                            // stored value ends as the full list even though it is assigned
                            // repeatedly.
                            this@BaseIAPActivity.skuDetailsList = skuDetailsList
                            if (SKU_WEEKLY == sku) {
                                Log.d("BaseIAPActivity", "SKU_WEEKLY = " + sku + " " + price)
                                weeklyPrice = price
                            } else if (SKU_MONTHLY == sku) {
                                Log.d("BaseIAPActivity", "SKU_MONTHLY = " + sku + " " + price)
                                monthlyPrice = price
                            } else if (SKU_YEARLY == sku) {
                                Log.d("BaseIAPActivity", "SKU_YEARLY = " + sku + " " + price)
                                yearlyPrice = price
                            }
                            // Called once for every returned SKU with that SKU's own price,
                            // including one that matched none of the three branches; if three SKUs
                            // come back, the hook runs three times and the last call's price
                            // depends on the order of the list.
                            updateSubscriptionPrice(price)
                        }
                    }
                }
            })
    }

    open fun updatePermanancePrice(price: String) {

    }

    open fun updateSubscriptionPrice(price: String) {

    }

    /**
     * Queries only the permanent SKU with the INAPP type and passes its price to
     * updatePermanancePrice as soon as it is found.
     */
    fun getSkusInfoOneTime() {
        var skuList: ArrayList<String?> = ArrayList()
        skuList.add(SKU_PERMANANT)
        var params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient?.querySkuDetailsAsync(params.build(),
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?
                ) {
                    // Process the result.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        for (skuDetails in skuDetailsList) {
                            var sku = skuDetails!!.getSku()
                            var price = skuDetails!!.getPrice()
                            this@BaseIAPActivity.skuDetailsListOneTime = skuDetailsList
                            if (SKU_PERMANANT == sku) {
                                Log.d("BaseIAPActivity", "SKU_PERMANANT = " + sku + " " + price)
                                permanencePrice = price
                                updatePermanancePrice(permanencePrice)
                            }
                        }
                    }
                }
            })
    }

    /**
     * Case-insensitive choice of plan title: "monthly_hide_price" gives the monthly title,
     * "monthly" the quarterly title, "permanance" the permanent title, and any other value, null
     * included, the weekly title.
     */
    fun getFavoritePlanTitleSelected(): String? {
        if (premiumFavorPlan.equals("monthly_hide_price", true)) {
            return getMonthlyPlanTitle()
        } else if (premiumFavorPlan.equals("monthly", true)) {
            return getQuaterlyPlanTitle()
        } else if (premiumFavorPlan.equals("permanance", true)) {
            return getPermanancePlanTitle()
        } else {
            return getWeeklyPlanTitle()
        }
    }

    /**
     * The format text gets the price only when it contains "%s"; for example "Weekly %s" with
     * weeklyPrice "$2.99" gives "Weekly $2.99", while text without "%s" is returned unchanged.
     */
    fun getWeeklyPlanTitle(): String? {
        var weekName = ""
        if (weeklyPremiumFormatText.contains("%s")) {
            weekName = java.lang.String.format(weeklyPremiumFormatText,weeklyPrice)
        } else {
            weekName = weeklyPremiumFormatText
        }

        return weekName
    }
    /**
     * Same rule as the weekly title, using permananceFormatText and permanencePrice.
     */
    fun getPermanancePlanTitle(): String? {
        var weekName = ""
        if (permananceFormatText.contains("%s")) {
            weekName = java.lang.String.format(permananceFormatText,permanencePrice)
        } else {
            weekName = permananceFormatText
        }

        return weekName
    }

    /**
     * Same rule, using quarterlyPremiumFormatText and quarterlyPrice.
     */
    fun getQuaterlyPlanTitle(): String? {
        var weekName = ""
        if (quarterlyPremiumFormatText.contains("%s")) {
            weekName = java.lang.String.format(quarterlyPremiumFormatText,quarterlyPrice)
        } else {
            weekName = quarterlyPremiumFormatText
        }

        return weekName
    }

    /**
     * Same rule, using monthlyPremiumFormatText and monthlyPrice.
     */
    fun getMonthlyPlanTitle(): String? {
        var weekName = ""
        if (monthlyPremiumFormatText.contains("%s")) {
            weekName = java.lang.String.format(monthlyPremiumFormatText,monthlyPrice)
        } else {
            weekName = monthlyPremiumFormatText
        }

        return weekName
    }

    /**
     * Chooses among the "Extra" format texts; unlike getFavoritePlanTitleSelected these
     * comparisons are case-sensitive, so "Monthly" falls through to the weekly text.
     */
    fun getMonthlyPlanTitleHidePrice(): String? {
        var weekName = ""
        if (premiumFavorPlan.equals("monthly")) {
            if (monthlyPremiumFormatTextExtra.contains("%s")) {
                weekName = java.lang.String.format(monthlyPremiumFormatTextExtra,monthlyPrice)
            } else {
                weekName = monthlyPremiumFormatTextExtra
            }
        } else if (premiumFavorPlan.equals("yearly")) {
            if (yearlyPremiumFormatTextExtra.contains("%s")) {
                weekName = java.lang.String.format(yearlyPremiumFormatTextExtra,yearlyPrice)
            } else {
                weekName = yearlyPremiumFormatTextExtra
            }
        } else {
            if (weeklyPremiumFormatTextExtra.contains("%s")) {
                weekName = java.lang.String.format(weeklyPremiumFormatTextExtra,weeklyPrice)
            } else {
                weekName = weeklyPremiumFormatTextExtra
            }
        }

        return weekName
    }

    // The favored plan name maps to a different SKU for "quarterly" and "yearly"
    fun buyPremiumFavoritePlan(){
        // Matching ignores case, and any unrecognised value, null included, buys the weekly
        // subscription.
        if (premiumFavorPlan.equals("monthly", true)) {
            purChaseAProduct(SKU_MONTHLY)
        } else if (premiumFavorPlan.equals("quarterly", true)) {
            purChaseAProduct(SKU_YEARLY)
        }  else if (premiumFavorPlan.equals("yearly", true)) {
            purChaseAProduct(SKU_PERMANANT)
        } else {
            purChaseAProduct(SKU_WEEKLY)
        }
    }

    /**
     * Subscription SKUs are resolved against skuDetailsList and the permanent SKU against
     * skuDetailsListOneTime; any other string does nothing. Only the launch result is logged here,
     * and the outcome of the purchase itself arrives later in onPurchasesUpdated.
     */
    open fun purChaseAProduct(skuProduct: String) {

        if (skuProduct == SKU_WEEKLY) {
            var flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(getSkuDetailsBaseOnSkuID(skuProduct))
                .build()
            // Passes this activity as the host for the Play purchase screen.
            val responseCode = billingClient.launchBillingFlow(this, flowParams)

            Log.d(
                "BaseIAPActivity",
                "launchBillingFlow SKU_WEEKLY= " + responseCode.responseCode + " " + responseCode.debugMessage
            )
        } else if (skuProduct == SKU_MONTHLY) {
            var flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(getSkuDetailsBaseOnSkuID(skuProduct))
                .build()
            val responseCode = billingClient.launchBillingFlow(this, flowParams)
            Log.d(
                "BaseIAPActivity",
                "launchBillingFlow SKU_MONTHLY= " + responseCode.responseCode + " " + responseCode.debugMessage
            )
        } else if (skuProduct == SKU_YEARLY) {
            var flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(
                    getSkuDetailsBaseOnSkuID(skuProduct)
                )
                .build()

            //yearly, but now quarterly
            val responseCode = billingClient.launchBillingFlow(this, flowParams)
            Log.d(
                "BaseIAPActivity",
                "launchBillingFlow SKU_QUARTERLY= " + responseCode.responseCode + " " + responseCode.debugMessage
            )
        } else if (skuProduct == SKU_PERMANANT) {
            var flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(
                    getSkuDetailsBaseOnSkuIDPermanance(skuProduct)
                )
                .build()

            val responseCode = billingClient.launchBillingFlow(this, flowParams)
            Log.d(
                "BaseIAPActivity",
                "launchBillingFlow SKU_YEARLY= " + responseCode.responseCode + " " + responseCode.debugMessage
            )
        }
    }

    /**
     * Linear search that returns null when the subscription details have not loaded yet or the SKU
     * was not returned by Play.
     */
    fun getSkuDetailsBaseOnSkuID(skuId: String): SkuDetails? {
        if (skuDetailsList != null) {
            for (skuD in skuDetailsList!!) {
                if (skuId == skuD.sku) {
                    return skuD
                }
            }
        }
        return null
    }

    /**
     * Same search over the one-time list, so it finds only the permanent SKU once
     * getSkusInfoOneTime has succeeded.
     */
    fun getSkuDetailsBaseOnSkuIDPermanance(skuId: String): SkuDetails? {
        if (skuDetailsListOneTime != null) {
            for (skuD in skuDetailsListOneTime!!) {
                if (skuId == skuD.sku) {
                    return skuD
                }
            }
        }
        return null
    }

    /**
     * Only PURCHASED purchases grant premium; PENDING ones and any other state change nothing, so
     * a pending payment unlocks nothing until a later query or update reports it as purchased.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            if (purchase.sku == SKU_WEEKLY) {
                unLockFeatures(purchase.sku, purchase.purchaseToken)
            } else if (purchase.sku == SKU_MONTHLY) {
                unLockFeatures(purchase.sku, purchase.purchaseToken)
            } else if (purchase.sku == SKU_YEARLY) {
                unLockFeatures(purchase.sku, purchase.purchaseToken)
            } else if (purchase.sku == SKU_PERMANANT) {
                unLockFeatures(purchase.sku, purchase.purchaseToken)
            }

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    acknowledgePurchaseResponseListener
                )
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // Here you can confirm to the user that they've started the pending
            // purchase, and to complete it, they should follow instructions that
            // are given to them. You can also choose to remind the user in the
            // future to complete the purchase if you detect that it is still
            // pending.
        }
    }


    /**
     * The acknowledgement result is only logged; a failure is not retried here, and the next
     * queryPerchased sends the acknowledgement again because the purchase is still unacknowledged.
     */
    val acknowledgePurchaseResponseListener =
        AcknowledgePurchaseResponseListener { billingResult ->
            Log.d(
                "BaseIAPActivity",
                "responseCode = " + billingResult.responseCode
            )
            Log.d(
                "BaseIAPActivity",
                "debugMessage" + billingResult.debugMessage
            )
        }


    /**
     * Grants premium from a history record without checking purchase state or acknowledging it,
     * and logs an event named after the plan for the four known SKUs.
     */
    fun handlePurchased(purchase: PurchaseHistoryRecord) {
        // Grant entitlement to the user.
        if (purchase.sku == SKU_WEEKLY) {
            unLockFeatures(purchase.sku, purchase.purchaseToken)
            firebaseLog("Purchased-weekly", getCountrycode(), purchase.sku)
        } else if (purchase.sku == SKU_MONTHLY) {
            unLockFeatures(purchase.sku, purchase.purchaseToken)
            firebaseLog("Purchased-Monthly", getCountrycode(), purchase.sku)
        } else if (purchase.sku == SKU_YEARLY) {
            unLockFeatures(purchase.sku, purchase.purchaseToken)
            firebaseLog("Purchased-Yearly-Trial", getCountrycode(), purchase.sku)
        } else if (purchase.sku == SKU_PERMANANT) {
            unLockFeatures(purchase.sku, purchase.purchaseToken)
            firebaseLog("Purchased-Pro", getCountrycode(), purchase.sku)
        }

        // These two events are sent for every record, known SKU or not; the first uses the SKU as
        // the event name and the country code as the bundle key.
        firebaseLog(purchase.sku, getCountrycode(), "log")
        firebaseLog("Purchased", purchase.sku, getCountrycode())
    }


    /**
     * Only the subscription history is queried, so a one-time permanent purchase cannot be
     * restored through this path; every returned record goes to handlePurchased.
     */
    fun recallPerchageFlowFromHistory() {
        billingClient.queryPurchaseHistoryAsync(
            BillingClient.SkuType.SUBS, object : PurchaseHistoryResponseListener{
                override fun onPurchaseHistoryResponse(
                    billingResult: BillingResult?,
                    purchases: MutableList<PurchaseHistoryRecord>?
                ) {
                    if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (purchase in purchases) {
                            handlePurchased(purchase)
                        }
                    }
                }
            })
    }



    /**
     * The second argument becomes the bundle key and the third its value, so
     * firebaseLog("Purchased", sku, country) sends the event "Purchased" with a parameter named
     * after the SKU.
     */
    fun firebaseLog(logName: String, details: String, details2: String) {
        val bundle = Bundle()
        bundle.putString(details, details2)
        firebaseAnalytics.logEvent(logName, bundle)
    }
}
