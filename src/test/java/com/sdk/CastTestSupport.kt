package com.sdk

import android.app.Activity
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Shared by the tests that cast: the TV "Living Room" is found, then picked on this screen. */
fun connectLivingRoomTv(activity: Activity) {
    System.setProperty("connectsdk.devices", "Living Room:Roku")
    CastManager.getInstance().setDiscoveryManager()
    CastManager.getInstance().openConnection(activity)
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until the app's background work makes the condition true, 10 s at most. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
