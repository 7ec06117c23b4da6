/*
 * Drives a cast connection for Robolectric tests through the shared CastManager singleton. A
 * one-device list goes in through the connectsdk.devices system property, then the picker dialog's
 * first item is chosen, and castFirstRow then taps the screen's first list row. waitFor pumps the
 * main looper while polling, since posted work only runs when the looper is idled.
 */
package com.sdk

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.connectsdk.device.ConnectableDevice
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import roku.remote.controller.tv.cast.R

/** Shared by the tests that cast: the TV "Living Room" is found, then picked on this screen. */
fun connectLivingRoomTv(activity: Activity) {
    System.setProperty("connectsdk.devices", "Living Room:Roku")
    CastManager.getInstance().setDiscoveryManager()
    CastManager.getInstance().openConnection(activity)
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Connects the "Living Room" TV, then taps the first row of the screen's list: the TV it was cast to. */
fun castFirstRow(activity: Activity): ConnectableDevice {
    connectLivingRoomTv(activity)
    assertTrue(CastManager.getInstance().isConnected)
    val recyclerView = activity.findViewById<RecyclerView>(R.id.recycler_view)
    // The list is laid out at 480 by 800 pixels so that it binds rows and getChildAt(0) has a
    // child to click.
    recyclerView.layout(0, 0, 480, 800)
    recyclerView.getChildAt(0).performClick()
    return CastManager.getInstance().connectableDevice
}

/** Runs the main looper until the app's background work makes the condition true, 10 s at most. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The condition is tested after each idle, so one that is already true returns at once.
        // Otherwise check throws IllegalStateException with "timed out" once 10 000 ms have
        // passed.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
