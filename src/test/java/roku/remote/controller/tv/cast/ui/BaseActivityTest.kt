/*
 * Tests the behaviour BaseActivity shares, through PremiumActivity and MainActivity: remote
 * settings from the in-memory FirebaseDatabase, billing results from BillingClient, rating
 * prompts, dialogs, snackbars, permission lookups and network checks. write stores a value and
 * then idles the looper so database listeners deliver it before the assertions run.
 * FirebaseDatabase and BillingClient are reset before each test, and CastManager and the device
 * property after it, because all of them are process-wide.
 */
package roku.remote.controller.tv.cast.ui

import android.Manifest
import android.content.Context
import android.provider.Settings
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.play.core.review.testing.FakeReviewManager
import com.dorroro.channels.NativeAdTemplate
import com.dorroro.miracastwidget.MiracastActivity
import com.google.firebase.database.FirebaseDatabase
import com.sdk.CastManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.activity.ConfigureDeviceActivity
import roku.remote.controller.tv.cast.activity.MainActivity
import roku.remote.controller.tv.cast.activity.ManualConnectionActivity
import roku.remote.controller.tv.cast.bookmarks.PremiumActivity

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Before
    fun setUp() {
        FirebaseDatabase.reset()
        BillingClient.reset()
    }

    @After
    fun tearDown() {
        CastManager.getInstance().onDestroy()
        System.clearProperty("connectsdk.devices")
    }

    private fun write(path: String, value: Any?) {
        FirebaseDatabase.getInstance().reference.child(path).setValue(value)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun premium() = Robolectric.buildActivity(PremiumActivity::class.java).setup().get().also { idle() }

    @Test
    fun remoteSettingsReachTheFieldsAndHooks() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val activity = premium()
        // This screen is set up and then destroyed before the settings are written, so its
        // enablePremium must keep its default of true.
        val closed = Robolectric.buildActivity(PremiumActivity::class.java).setup().also { idle() }.pause().stop().destroy().get()
        // Set just before the write; afterwards the first compatible device is expected to carry
        // the name given here.
        System.setProperty("connectsdk.devices", "Kitchen:Chromecast")
        write("Android/Roku/6", mapOf("enablePremium" to false, "totalTrial" to "5.0", "premiumFavorPlan" to "monthly",
            "monthlyPremiumFormatText" to "Month %s", "showPremiumMonth" to true, "enableAllDevices" to true))
        for (it in listOf(home, activity)) {
            assertFalse(it.enablePremium)
            assertEquals(10, it.totalTrial)
            assertEquals("monthly", it.premiumFavorPlan)
            // totalTrial is written as the string "5.0" yet read back as the Int 10.
            // getMonthlyPlanTitle fills the %s of the format with "...", since billing has no
            // monthly product in this test.
            assertEquals("Month ...", it.getMonthlyPlanTitle())
        }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.monthly).visibility)
        // A closed screen no longer gets the settings
        assertTrue(closed.enablePremium)
        assertEquals("Kitchen", CastManager.getInstance().discoveryManager.compatibleDevices[0].friendlyName)

        // While a "us" entry exists, its URL is chosen over "all". The second write has only "all"
        // and "fr", so a newly built screen falls back to "all".
        write("Android/IptvList", mapOf("all" to "http://all.example/list.m3u", "us" to "http://us.example/list.m3u"))
        assertEquals("http://us.example/list.m3u", activity.chanelRadiosURL)
        write("Android/IptvList", mapOf("all" to "http://all.example/list.m3u", "fr" to "http://fr.example/list.m3u"))
        assertEquals("http://all.example/list.m3u", premium().chanelRadiosURL)
    }

    @Test
    fun billingDecidesPremiumAndPrices() {
        // Registers a monthly subscription with a price, so the screen built next writes that
        // price into its monthly row.
        BillingClient.addProduct("roku.monthly", BillingClient.SkuType.SUBS, "$1.99")
        val normal = premium()
        assertFalse(normal.isPremiumUser())
        assertEquals("Monthly       $1.99", (normal.findViewById<TextView>(R.id.monthly)).text.toString())

        // Tapping a plan launches that product's flow, which the stand-in answers unpaid
        normal.findViewById<View>(R.id.monthly).performClick()
        idle()
        // The launched flow is confirmed through the log line that the BaseIAPActivity tag writes
        // for the monthly product.
        assertTrue(ShadowLog.getLogsForTag("BaseIAPActivity").any { it.msg.startsWith("launchBillingFlow SKU_MONTHLY= 4") })
        assertFalse(normal.isPremiumUser())

        // A weekly subscription already recorded as purchased makes the next screen see a premium
        // user. That screen must also acknowledge the purchase and finish itself.
        val purchase = BillingClient.addPurchase(BillingClient.SkuType.SUBS, "roku.weekly", "token", Purchase.PurchaseState.PURCHASED)
        val controller = Robolectric.buildActivity(PremiumActivity::class.java).setup()
        idle()
        assertTrue(controller.get().isPremiumUser())
        assertTrue(purchase.isAcknowledged)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun premiumScreenRowsFollowTheFlags() {
        val activity = premium()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lifeTime).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.subGuide).visibility)
        // showPremiumPermanence shows the lifetime row, and showPremiumFavoritePlan set to false
        // hides the free-trial layout. showSubGuide only takes effect on resume.
        write("Android/Roku/6", mapOf("showPremiumPermanence" to true, "showPremiumFavoritePlan" to false, "showSubGuide" to true))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lifeTime).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutStartFreeTrial).visibility)
        // The guide shows when the screen resumes
        val controller = Robolectric.buildActivity(PremiumActivity::class.java).setup()
        idle()
        controller.pause().resume()
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.subGuide).visibility)
    }

    @Test
    fun ratingAfterCastsAndByConfig() {
        val activity = premium()
        activity.rateManager = FakeReviewManager(activity)
        activity.showIAPAfterLaunch = false
        activity.showRatingAfterTrial = true
        // With the launch prompt off and rating after trial on, the prompt must stay hidden at 2
        // casts and appear at 3.
        activity.countCast = 2
        activity.requestRate()
        idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        activity.countCast = 3
        activity.requestRate()
        idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        // With totalTrialThenShowRating at 3, seven calls in a row (0 through 6) show a dialog
        // only on the last. ShadowDialog is reset before each call so that every call is judged on
        // its own.
        activity.totalTrialThenShowRating = 3
        val shown = (0..6).filter {
            ShadowDialog.reset()
            activity.checkAndShowRatingByConfig()
            ShadowDialog.getLatestDialog() != null
        }
        assertEquals(listOf(6), shown)

        // rateApp's dialog shows each 7th time; a low rating's feedback goes by mail, and with no
        // mail app a toast says so
        repeat(7) { activity.rateApp() }
        val rating = ShadowDialog.getLatestDialog() as RatingDialog
        // A 1-star rating with text takes the feedback path. checkActivities(true) makes
        // startActivity throw when nothing resolves the mail intent, and that failure produces the
        // toast.
        rating.ratingBarView.rating = 1f
        rating.findViewById<EditText>(R.id.dialog_rating_feedback)!!.setText("Too slow")
        shadowOf(activity.application).checkActivities(true)
        rating.formSumbitTextView.performClick()
        assertEquals("No email clients installed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun baseHelpers() {
        val activity = premium()
        // progressDialog is kept after hiding, so the same object is checked in both states.
        activity.showLoadingProgress("Loading")
        assertTrue(activity.progressDialog!!.isShowing)
        activity.hideLoadingProgress()
        assertFalse(activity.progressDialog!!.isShowing)

        // Without a callback the message goes to a snackbar. With one, a MaterialDialog is shown,
        // and its positive button hands the message to the callback.
        activity.showNetworkErrorDetails("Offline")
        idle()
        assertEquals("Offline", activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text)
        var answered: String? = null
        activity.showNetworkErrorDetails("Server down") { answered = it }
        activity.materialDialog!!.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("Server down", answered)

        // The camera-and-gallery request code maps to storage plus camera, and code 0 is expected
        // to give camera alone.
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
            activity.getPermissionByRequestCodeType(BaseActivity.PermissionTypeCodeRequest.CAMERA_AND_GALARY.requestCode))
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), activity.getPermissionByRequestCodeType(0))
    }

    @Test
    fun checkNetworkAndHelpScreens() {
        val activity = premium()
        // Removing the active network makes checkNetwork return false and show a dialog.
        assertTrue(activity.checkNetwork())
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(activity.checkNetwork())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        for (cls in listOf(ConfigureDeviceActivity::class.java, ManualConnectionActivity::class.java)) {
            val help = Robolectric.buildActivity(cls).setup().get()
            // Each help screen must finish when its Up item, android.R.id.home, is clicked.
            shadowOf(help).clickMenuItem(android.R.id.home)
            assertTrue(help.isFinishing)
        }
        assertNotNull(NativeAdTemplate(activity).findViewById<View>(R.id.primary))

        val miracast = Robolectric.buildActivity(MiracastActivity::class.java).setup().get()
        // MiracastActivity only forwards to the system cast settings and then finishes at once.
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(miracast).nextStartedActivity.action)
        assertTrue(miracast.isFinishing)
    }
}
