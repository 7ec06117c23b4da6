/*
 * Has no UI of its own: it starts the system cast settings screen and finishes at once, so going
 * back skips it.
 */
package com.dorroro.miracastwidget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings

/** Opens the system's cast settings, where the phone mirrors its screen to a Miracast TV. */
class MiracastActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(Settings.ACTION_CAST_SETTINGS))
        finish()
    }
}
