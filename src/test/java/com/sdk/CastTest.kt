/*
 * Tests the cast flow from MainActivity under Robolectric, with the TVs around supplied through
 * the connectsdk.devices property as name:type strings. home() sets that property before building
 * the screen and then idles the main looper; connect() opens the picker from the screen-cast tile
 * and picks its first entry. The tests cover the toolbar cast item connecting and disconnecting,
 * the picker's no-TV message, playing media and driving it from CastControlsActivity, and the tile
 * starting CastScreenService or MiracastActivity depending on the TV's type. reset() runs before
 * and after every test and also clears purchases recorded on BillingClient.
 */
package com.sdk

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.connectsdk.device.ConnectableDevice
import com.dorroro.miracastwidget.MiracastActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.activity.MainActivity
import screenmirroring.tv.cast.screencast.CastScreenService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CastTest {

    @Before
    @After
    fun reset() {
        // Nulling the static instance field drops any connection a previous test made.
        CastManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        System.clearProperty("connectsdk.devices")
        BillingClient.reset()
    }

    /**
     * Runs everything queued on the main looper now, without moving the clock on.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The home screen with these TVs around (none when null). */
    private fun home(devices: String?): MainActivity {
        // The property is set before the activity is built, so it is already there when the screen
        // starts.
        devices?.let { System.setProperty("connectsdk.devices", it) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /** Opens the picker from the screen-cast tile and picks the first TV. */
    private fun connect(activity: MainActivity) {
        activity.findViewById<View>(R.id.btn_screencast).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
    }

    @Test
    fun castItemPicksConnectsAndDisconnectsTheTv() {
        val activity = home("Kitchen:Chromecast")
        val item = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.castmenu)
        // The cast item shows only when a TV is around; withNoTvThePickerSaysSo checks the hidden
        // case.
        assertTrue(item.isVisible)
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.castmenu, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
        assertEquals("Connected to TV", ShadowToast.getTextOfLatestToast())
        // The picked entry's type sets isChromecast, and the menu title switches to the connected
        // string.
        assertTrue(activity.isChromecast)
        assertEquals(activity.getString(R.string.cast_connected), item.title.toString())

        // Opening the connection while already connected shows a dialog whose negative button
        // disconnects.
        CastManager.getInstance().openConnection(activity)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast())
        assertFalse(CastManager.getInstance().isConnected)
    }

    @Test
    fun withNoTvThePickerSaysSo() {
        val activity = home(null)
        assertFalse(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.castmenu).isVisible)
        activity.findViewById<View>(R.id.btn_screencast).performClick()
        assertEquals(activity.getString(R.string.cast_no_tv), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun castMediaAndControlIt() {
        val activity = home("Living Room:Roku")
        connect(activity)
        assertFalse(activity.isChromecast)
        CastManager.getInstance().playMedia("http://127.0.0.1/clip.mp4", "video/mp4", "Clip", "", "")
        CastManager.getInstance().startControlsActivity(activity, CastControlsActivity::class.java)
        val tv = CastManager.getInstance().connectableDevice
        // The fake device keeps the address that playMedia sent, so it can be read back.
        assertEquals("http://127.0.0.1/clip.mp4", tv.mediaUrl)
        // The controls screen is built from the intent that startControlsActivity recorded.
        val controls = Robolectric.buildActivity(CastControlsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Clip", controls.findViewById<TextView>(R.id.cast_title).text)
        // Moving the main-looper clock forward 5500 ms makes the shown position 00:05, in whole
        // seconds only.
        shadowOf(Looper.getMainLooper()).idleFor(5500, TimeUnit.MILLISECONDS)
        assertEquals("00:05", controls.findViewById<TextView>(R.id.cast_position).text)

        // Pressing play/pause while playing pauses the device and relabels the button as play.
        controls.findViewById<Button>(R.id.cast_play_pause).performClick()
        idle()
        assertEquals(ConnectableDevice.PAUSED, tv.playState)
        assertEquals(controls.getString(R.string.cast_play), controls.findViewById<Button>(R.id.cast_play_pause).text)
        // Stop marks the device stopped and resets the shown position to 00:00.
        controls.findViewById<Button>(R.id.cast_stop).performClick()
        idle()
        assertEquals(ConnectableDevice.STOPPED, tv.playState)
        assertEquals("00:00", controls.findViewById<TextView>(R.id.cast_position).text)
    }

    @Test
    fun screenCastTileMirrorsToChromecastElseOpensMiracast() {
        // A purchased in-app item is recorded on BillingClient. reset() clears it halfway through,
        // so it is added again for the second half.
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, "roku.permanence", "token", Purchase.PurchaseState.PURCHASED)
        // The property is set directly rather than through home(), because this test needs the
        // controller to pause and resume the activity.
        System.setProperty("connectsdk.devices", "Kitchen:Chromecast")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get().also { idle() }
        connect(activity)
        activity.findViewById<View>(R.id.btn_screencast).performClick()
        // With this type of TV connected, the tile starts CastScreenService rather than an
        // activity.
        val started = shadowOf(activity).nextStartedService
        assertEquals(CastScreenService::class.java.name, started.component!!.className)
        // Robolectric does not run the service by itself, so it is built from the started intent
        // and created here.
        val service = Robolectric.buildService(CastScreenService::class.java, started).create()
        // After a pause and resume, the tile shows the mirroring icon while the service exists.
        controller.pause().resume()
        val icon = activity.findViewById<ImageView>(R.id.btn_screencast).drawable
        assertEquals(R.drawable.main_chromecast_mirroring, shadowOf(icon).createdFromResId)
        // Destroying the service clears its static sCastScreenService reference.
        service.destroy()
        assertEquals(null, CastScreenService.sCastScreenService)

        // Clears the connection, device list and purchases in the middle of the test, so the
        // second half starts from nothing.
        reset()
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, "roku.permanence", "token", Purchase.PurchaseState.PURCHASED)
        val other = home("Living Room:Roku")
        connect(other)
        other.findViewById<View>(R.id.btn_screencast).performClick()
        // With the other type of TV connected, the same tile opens MiracastActivity instead of
        // starting the service.
        assertEquals(MiracastActivity::class.java.name, shadowOf(other).nextStartedActivity.component!!.className)
    }
}
