/*
 * Base activity that mirrors two remote Firebase Realtime Database nodes into public fields for
 * its subclasses to read. In onCreate, a listener on the settings node Android/Roku/6 copies each
 * known child key into the field of the same name. For some keys it also calls an open hook:
 * processPremiumStatus, processShowIAPAfterLaunch, processShowRatingAfterLaunch or
 * updatePremiumPlanSelected. iptvList then listens on Android/IptvList to choose chanelRadiosURL
 * for the device's country. Fields keep their defaults until the first callback arrives, so
 * subclasses must not expect remote values at creation; onDestroy removes both listeners.
 */
package roku.remote.controller.tv.cast.ui

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.sdk.CastManager
import roku.remote.controller.tv.cast.activity.ConnectivityActivity
import java.util.Locale

open class BaseFirebaseDBActivity : ConnectivityActivity() {

    /**
     * Hook called with the new value right after premiumFavorPlan is set from the settings node;
     * it does nothing here.
     */
    open fun updatePremiumPlanSelected(premiumFavorPlan:String){}

    open fun processShowRatingAfterLaunch() {

    }

    open fun processShowIAPAfterLaunch() {
    }

    /**
     * Called on each read of enablePremium and of allowAccessCast, so one snapshot holding both
     * keys calls it twice.
     */
    open fun processPremiumStatus() {
    }

    val database: FirebaseDatabase = Firebase.database
    var showRatingAfterLaunch = false
    var allowAdReward = false
    var allowAccessCast = true
    var requireConnectTVToCast = false
    var enableAllDevices = false
    var countCast = 0;
    var showIAPAfterLaunch = true
    var showSubGuide = false
    var showPremiumFavoritePlan = true
    /**
     * Settings node whose direct children are matched by exact key name in the listener set up in
     * onCreate.
     */
    val myRef: DatabaseReference = database.reference.child("Android").child("Roku").child("6")
    var hideOtherPlan = false
    var hidePremiumBackButton = false
    var showPremiumMonth = false
    var showPremiumPermanence = false
    var showRatingAfterTrial = false
    /**
     * IPTV node whose children are keyed by country code, by "all", or by "countryLaunch".
     */
    val ipList: DatabaseReference = database.reference.child("Android").child("IptvList")

    var totalTrialTimesForRating = 0
    var totalTrialTimesForPremium = 0
    val TAG = "BaseFirebaseDBActivity"
    var enablePremium = true
    /**
     * Default used until totalTrial arrives; a remote value that does not parse as an Int sets 10,
     * not 5.
     */
    var totalTrial = 5
    var totalTrialThenShowRating = 2
    var premiumFavorPlan = "yearly"
    var adsFullScreenCounter = 60
    var showAds = true


    /**
     * Each of these holds one %s placeholder; a remote key with the same name replaces the whole
     * string.
     */
    var weeklyPremiumFormatText = "3-days trial free, then %s/week"
    var monthlyPremiumFormatText = "Monthly       %s"
    var monthlyPremiumFormatTextExtra = "then %s per month"
    var yearlyPremiumFormatTextExtra = "then %s per year"
    var weeklyPremiumFormatTextExtra = "then %s per week"

    var quarterlyPremiumFormatText = "3-days trial free, then %s/3 months"
    var permananceFormatText = "Onetime payment  -   %s"

    /**
     * Stays empty until the IPTV listener fills it; while it is empty, the "all" entry may be used
     * as the fallback.
     */
    var chanelRadiosURL = ""

    // Both listeners are removed in onDestroy, so a closed screen no longer gets the updates.
    private var settingsListener: ValueEventListener? = null
    private var iptvListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myRef.database.reference


        // keepSynced keeps this node's local copy refreshed, so the listener can be served cached
        // data quickly.
        myRef.keepSynced(true)
        // Read from the database
        settingsListener = myRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                val value = dataSnapshot.value
                Log.d(TAG, "Value is: $value")

                // Only direct children are checked; a key that matches none of the names below is
                // only logged.
                for (snapshot in dataSnapshot.children) {
                    Log.v(TAG, "" + snapshot.key) //displays the key for the node
                    Log.v(TAG, "" + snapshot.value)   //gives the value for given keyname

                    if ("enablePremium" == (snapshot.key)) {
                        // Flags use a hard cast, so a value stored under a flag key as anything
                        // other than a boolean throws inside this callback.
                        enablePremium = snapshot.value as Boolean
                        processPremiumStatus()

                    }

                    if ("allowAccessCast" == (snapshot.key)) {
                        allowAccessCast = snapshot.value as Boolean
                        processPremiumStatus()

                    }

                    if ("showSubGuide" == (snapshot.key)) {
                        showSubGuide = snapshot.value as Boolean


                    }

                    if ("showIAPAfterLaunch" == (snapshot.key)) {
                        showIAPAfterLaunch = snapshot.value as Boolean
                        processShowIAPAfterLaunch()
                    }

                    if ("showPremiumFavoritePlan" == (snapshot.key)) {
                        showPremiumFavoritePlan = snapshot.value as Boolean

                    }

                    if ("showPremiumMonth" == (snapshot.key)) {
                        showPremiumMonth = snapshot.value as Boolean

                    }

                    if ("showPremiumPermanence" == (snapshot.key)) {
                        showPremiumPermanence = snapshot.value as Boolean


                    }

                    if ("showRatingAfterLaunch" == (snapshot.key)) {
                        showRatingAfterLaunch = snapshot.value as Boolean
                        processShowRatingAfterLaunch()
                    }

                    if ("showRatingAfterTrial" == (snapshot.key)) {
                        showRatingAfterTrial = snapshot.value as Boolean
                    }

                    if ("allowAdReward" == (snapshot.key)) {
                        allowAdReward = snapshot.value as Boolean
                    }

                    if ("totalTrial" == (snapshot.key)) {
                        // Numbers arrive as Long, so the value goes through toString first: 7
                        // gives "7" and then 7, while 3.5 gives "3.5", which fails to parse, so 10
                        // is used.
                        totalTrial = snapshot.value.toString().toIntOrNull() ?: 10
                    }

                    if ("totalTrialThenShowRating" == (snapshot.key)) {
                        totalTrialThenShowRating = snapshot.value.toString().toIntOrNull() ?: 2
                    }

                    if ("premiumFavorPlan" == (snapshot.key)) {
                        premiumFavorPlan = snapshot.value as String
                        updatePremiumPlanSelected(premiumFavorPlan);
                    }


                    if ("adsFullScreenCounter" == (snapshot.key)) {
                        adsFullScreenCounter = snapshot.value.toString().toIntOrNull() ?: 60
                    }

                    if ("weeklyPremiumFormatText" == (snapshot.key)) {
                        weeklyPremiumFormatText = (snapshot.value).toString()
                    }

                    if ("monthlyPremiumFormatText" == (snapshot.key)) {
                        monthlyPremiumFormatText = (snapshot.value).toString()
                    }

                    if ("quarterlyPremiumFormatText" == (snapshot.key)) {
                        quarterlyPremiumFormatText = (snapshot.value).toString()
                    }

                    if ("yearlyPremiumFormatText" == (snapshot.key)) {
                        permananceFormatText = (snapshot.value).toString()
                    }



                    if ("hideOtherPlan" == (snapshot.key)) {
                        hideOtherPlan = snapshot.value as Boolean
                    }

                    if ("hidePremiumBackButton" == (snapshot.key)) {
                        hidePremiumBackButton = snapshot.value as Boolean
                    }

                    if ("showAds" == (snapshot.key)) {
                        showAds = snapshot.value as Boolean
                    }

                    if (("enableAllDevices" == (snapshot.key))) {
                        enableAllDevices = snapshot.value as Boolean
                        // Only a true value starts device discovery; a later false does not stop
                        // discovery that is already running.
                        if (enableAllDevices) {
                            // discoveryManager can be null, and in that case the flag is stored
                            // but no discovery is started.
                            if (CastManager.getInstance().discoveryManager != null) {
                                CastManager.getInstance().discoveryManager.registerDefaultDeviceTypes();
                                CastManager.getInstance().discoveryManager.start();
                            }
                        }
                    }

                    if (("requireConnectTVToCast" == (snapshot.key))) {
                        requireConnectTVToCast = snapshot.value as Boolean
                    }

                    // This runs once for each child and passes the whole snapshot each time, so an
                    // override sees the same data several times per update.
                    updateDataSnapshot(dataSnapshot)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // Failed to read value
                Log.w(TAG, "Failed to read value.", error.toException())
            }
        })

        iptvList()

    }

    open fun updateDataSnapshot(dataSnapshot: DataSnapshot) {

    }


    open fun iptvList() {
        ipList.keepSynced(true)
        iptvListener = ipList.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                val value = dataSnapshot.value
                Log.d(TAG, "Value is: $value")

                for (snapshot in dataSnapshot.children) {
                    Log.v(TAG, "" + snapshot.key) //displays the key for the node
                    Log.v(TAG, "" + snapshot.value)   //gives the value for given keyname

                    // The country code is looked up again for each child and compared without
                    // regard to case.
                    val currentCountry = getCountrycode()

                    // countryLaunch is a comma-separated list; with "us,gb" and the device country
                    // "GB", the second entry matches and showIAPAfterLaunch becomes true. Entries
                    // are not trimmed, so " gb" would not match. A miss never sets the flag to
                    // false.
                    if ("countryLaunch".equals(snapshot.key, true)) {
                        val list = snapshot.value.toString().split(",")
                        for (country in list) {
                            if (country.lowercase(Locale.getDefault()) == currentCountry.lowercase(Locale.getDefault())) {
                                showIAPAfterLaunch = true

                            }
                        }
                    }

                    Log.v(TAG, "current country is " + currentCountry)

                    // "all" fills the URL only while it is empty. If the country key is read
                    // before "all", the country URL stays. A later update cannot replace a URL
                    // that is already set with a new "all" value.
                    if ("all".equals(snapshot.key, true)) {
                        if (chanelRadiosURL.isEmpty()) {
                            chanelRadiosURL = snapshot.value.toString()
                        }
                    }

                    // A child whose key equals the country code always overwrites the URL, so it
                    // wins over "all" whatever the order.
                    if (currentCountry.equals(snapshot.key, true)) {
                        chanelRadiosURL = snapshot.value.toString()
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // Failed to read value
                Log.w(TAG, "Failed to read value.", error.toException())
            }
        })
    }

    /**
     * Returns a country code used to match keys in the IPTV node, first from the mobile network
     * and otherwise from the configured locale.
     */
    open fun getCountrycode(): String {
        val telephonyManager = this
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        var iso = telephonyManager.networkCountryIso
        // networkCountryIso is empty when there is no network country, for example with no SIM or
        // in airplane mode, so the locale country is used instead; that may also be empty.
        if (iso == "") {
            // No network country available, fall back to the configured locale
            iso = resources.configuration.locale.country.toString()
        }

        return iso
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each listener is removed from the same reference it was added to; the null checks cover
        // a destroy before the listener was registered.
        settingsListener?.let { myRef.removeEventListener(it) }
        iptvListener?.let { ipList.removeEventListener(it) }
    }
}
