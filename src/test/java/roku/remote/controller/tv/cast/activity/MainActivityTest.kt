/*
 * Tests MainActivity's home tiles, drawer, toolbar and launch prompts under Robolectric. Remote
 * settings are written into the in-memory FirebaseDatabase, and the device list goes into a system
 * property. These, along with BillingClient and the CastManager singleton, outlive any one
 * activity, so they are reset around every test. Each tap is followed by idling the main looper so
 * posted work runs, and the started intent is then read from the activity's shadow.
 */
package roku.remote.controller.tv.cast.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.billingclient.api.BillingClient
import com.codemybrainsout.ratingdialog.RatingDialog
import com.dorroro.HomeActivity
import com.dorroro.TabActivity
import com.dorroro.channels.ChannelActivity
import com.dorroro.channels.youtube.YoutubeActivity
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.FirebaseDatabase
import com.sdk.CastControlsActivity
import com.sdk.CastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.bookmarks.PremiumActivity
import roku.remote.controller.tv.cast.utils.SharedPreferenceUtils
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Static state is cleared first so that settings and purchases from an earlier test do not
     * leak in. The device list is set before any activity starts discovery.
     */
    @Before
    fun setUp() {
        FirebaseDatabase.reset()
        BillingClient.reset()
        System.setProperty("connectsdk.devices", "Living Room:Roku")
    }

    /**
     * Tears down the CastManager singleton so that a connection made in one test does not carry
     * into the next.
     */
    @After
    fun tearDown() {
        CastManager.getInstance().onDestroy()
        System.clearProperty("connectsdk.devices")
    }

    /**
     * Writes the pairs as the whole value of the settings node, so each call replaces the earlier
     * settings rather than adding to them.
     */
    private fun settings(vararg values: Pair<String, Any>) =
        FirebaseDatabase.getInstance().reference.child("Android/Roku/6").setValue(mapOf(*values))

    private fun <T : Activity> start(cls: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(cls).setup()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the next intent the activity started, or null when the tap only opened a dialog.
     * nextStartedActivity also removes what it returns, so each call sees only new starts.
     */
    private fun tap(activity: Activity, id: Int): Intent? {
        activity.findViewById<View>(id).performClick()
        idle()
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Opens the picker of TVs and chooses its first item, the only device in the property list.
     */
    private fun connectTv(activity: Activity) {
        CastManager.getInstance().openConnection(activity)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
    }

    @Test
    fun launcherOpensHomeScreenAndPremiumAfterLaunch() {
        // Written before the activity starts so that the launch reads it.
        settings("showIAPAfterLaunch" to true)
        val activity = start(MainActivity::class.java).get()
        for (id in listOf(R.id.toolbar, R.id.btn_screencast, R.id.image_2, R.id.btn_webtube, R.id.btn_webvimeo,
                R.id.btn_daily, R.id.btn_twin, R.id.image_main_iptv, R.id.image_main_photo, R.id.image_main_music)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
        // The premium screen is expected once 400 ms of looper time have passed. The
        // isLaunchingTimeIAP flag must be cleared by then, which keeps the prompt from repeating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(PremiumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(SharedPreferenceUtils(activity).getBoolean("isLaunchingTimeIAP", true))

        // HomeActivity on its own shows no launch prompt
        val home = start(HomeActivity::class.java).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun tilesGoWhereCastFragmentSendsThem() {
        val activity = start(MainActivity::class.java).get()
        // Without a TV, a browser tile opens the picker of TVs
        assertNull(tap(activity, R.id.btn_webtube))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        connectTv(activity)
        assertTrue(CastManager.getInstance().isConnected)

        // Each web tile passes its site in the url extra, while the image_2 tile opens TabActivity
        // with no url at all.
        assertEquals("https://youtube.com/", tap(activity, R.id.btn_webtube)!!.getStringExtra("url"))
        assertEquals("https://vimeo.com/", tap(activity, R.id.btn_webvimeo)!!.getStringExtra("url"))
        assertEquals("https://Dailymotion.com/", tap(activity, R.id.btn_daily)!!.getStringExtra("url"))
        assertEquals("https://Twitch.com/", tap(activity, R.id.btn_twin)!!.getStringExtra("url"))
        val browser = tap(activity, R.id.image_2)!!
        assertEquals(TabActivity::class.java.name, browser.component!!.className)
        assertNull(browser.getStringExtra("url"))
        assertEquals(ChannelActivity::class.java.name, tap(activity, R.id.image_main_iptv)!!.component!!.className)
        assertEquals(YoutubeActivity::class.java.name, tap(activity, R.id.image_main_music)!!.component!!.className)

        // The photo tile asks for a photo or video, and the picked one is cast
        val picker = tap(activity, R.id.image_main_photo)!!
        assertEquals(Intent.ACTION_CHOOSER, picker.action)
        val uri = Uri.parse("content://picker.test/media/7")
        // Feeds the chooser's result back as if a content URI had been picked. After idling, that
        // URI must be the TV's mediaUrl and the cast controls screen must have started.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        assertEquals(uri.toString(), CastManager.getInstance().connectableDevice.mediaUrl)
        assertEquals(CastControlsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The screen-cast tile of a user who is not premium opens the premium screen
        assertEquals(PremiumActivity::class.java.name, tap(activity, R.id.btn_screencast)!!.component!!.className)
    }

    @Test
    fun gatesOfTheTiles() {
        // With requireConnectTVToCast on and no TV connected, the photo tile starts nothing and
        // opens the picker of TVs instead.
        settings("requireConnectTVToCast" to true)
        val activity = start(MainActivity::class.java).get()
        assertNull(tap(activity, R.id.image_main_photo))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        // Written while the activity is open; the idle lets the listener deliver it. For a user
        // who is not premium, enablePremium on with allowAccessCast off sends the music tile to
        // the premium screen.
        settings("enablePremium" to true, "allowAccessCast" to false)
        idle()
        assertEquals(PremiumActivity::class.java.name, tap(activity, R.id.image_main_music)!!.component!!.className)

        // HomeActivity on its own keeps its own tile handling: no TV needed for a web tile
        settings()
        val home = start(HomeActivity::class.java).get()
        assertEquals("https://youtube.com/", tap(home, R.id.btn_webtube)!!.getStringExtra("url"))
        assertEquals(YoutubeActivity::class.java.name, tap(home, R.id.image_main_music)!!.component!!.className)
        val picker = tap(home, R.id.image_main_photo)!!
        assertEquals(Intent.ACTION_CHOOSER, picker.action)
        // No TV yet: the picked photo opens the picker of TVs
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picker.test/media/8")))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun drawerItemsFireTheirIntentsAndCloseTheDrawer() {
        val controller = start(MainActivity::class.java)
        val activity = controller.get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Each call opens the drawer without animation and selects the item straight through
        // onNavigationItemSelected. It then checks that the drawer has shut and returns the intent
        // started, if any.
        fun select(id: Int): Intent? {
            drawer.openDrawer(GravityCompat.START, false)
            idle()
            activity.onNavigationItemSelected(menu.findItem(id))
            // The drawer slides shut: let the time of the slide pass, then the last frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            drawer.computeScroll()
            idle()
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            return shadowOf(activity).nextStartedActivity
        }
        val share = select(R.id.nav_share_app)!!
        // Share and feedback go out as chooser intents, so the real action sits inside
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val mail = select(R.id.nav_feedback)!!
        assertEquals(Intent.ACTION_SENDTO, mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals(PremiumActivity::class.java.name, select(R.id.nav_update_premium)!!.component!!.className)
        // Rate starts no activity; the RatingDialog it shows is checked after the toolbar step.
        select(R.id.nav_rate_app)
        // The toolbar's upgrade item, tapped in the toolbar's own menu, opens the premium screen too
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_update_premium, 0)
        assertEquals(PremiumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(ShadowDialog.getLatestDialog() is RatingDialog)

        // onDestroy sets both launch flags again
        SharedPreferenceUtils(activity).putBoolean("isLaunchingTime", false)
        SharedPreferenceUtils(activity).putBoolean("isLaunchingTimeIAP", false)
        // Taking the controller through pause, stop and destroy runs the activity's real
        // onDestroy.
        controller.pause().stop().destroy()
        assertTrue(SharedPreferenceUtils(activity).getBoolean("isLaunchingTime", false))
        assertTrue(SharedPreferenceUtils(activity).getBoolean("isLaunchingTimeIAP", false))
    }
}
