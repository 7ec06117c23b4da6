/*
 * Remote control screen for the TV that CastManager holds. While alive it is registered as a play
 * status listener under its class name. Each state change redraws the title, the position and the
 * button label, and CastManager sends it a position each second while the TV plays. Both buttons
 * act directly on the connected device.
 */
package com.sdk

import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.connectsdk.device.ConnectableDevice
import com.sdk.interfaces.PlayStatusListener

import roku.remote.controller.tv.cast.R

/** Shows what the connected TV plays and its position, with play/pause and stop. */
class CastControlsActivity : AppCompatActivity(), PlayStatusListener {

    private lateinit var titleText: TextView
    private lateinit var positionText: TextView
    private lateinit var playPauseButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_controls)
        titleText = findViewById(R.id.cast_title)
        positionText = findViewById(R.id.cast_position)
        playPauseButton = findViewById(R.id.cast_play_pause)
        playPauseButton.setOnClickListener {
            val device = CastManager.getInstance().connectableDevice
            // Toggles by the device's current play state, not by the button's label.
            if (device.playState == ConnectableDevice.PLAYING) device.pause() else device.play()
        }
        findViewById<View>(R.id.cast_stop).setOnClickListener {
            CastManager.getInstance().connectableDevice.stop()
        }
        // Registered before the first draw below, so no change that falls between them is missed.
        CastManager.getInstance().setPlayStatusListener(this.javaClass.simpleName, this)
        // Draws the current state once at the start, since a listener hears only later changes.
        onPlayStatusChanged(CastManager.getInstance().connectableDevice.playState)
    }

    override fun onDestroy() {
        // Removed before super, so no later callback touches this screen.
        CastManager.getInstance().unsetPlayStatusListener(this.javaClass.simpleName)
        super.onDestroy()
    }

    override fun onPlayStatusChanged(playStatus: Int) {
        val device = CastManager.getInstance().connectableDevice
        titleText.text = device.mediaTitle
        onPositionChanged(device.position)
        playPauseButton.setText(if (playStatus == ConnectableDevice.PLAYING) R.string.cast_pause else R.string.cast_play)
    }

    override fun onPositionChanged(currentPosition: Long) {
        // Positions arrive in milliseconds: 125000 becomes 125 seconds and shows as 02:05.
        positionText.text = DateUtils.formatElapsedTime(currentPosition / 1000)
    }

    /**
     * The total duration and seek results are not shown on this screen.
     */
    override fun onTotalDurationObtained(totalDuration: Long) {
    }

    override fun onSuccessSeek() {
    }
}
