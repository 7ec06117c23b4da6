/*
 * Registered under a key with CastManager.setPlayStatusListener. Positions are in milliseconds and
 * arrive once a second while the TV plays.
 */
package com.sdk.interfaces;

/** Hears the connected TV's play state (ConnectableDevice.PLAYING, PAUSED, STOPPED) and position. */
public interface PlayStatusListener {
    void onPlayStatusChanged(int playStatus);

    void onPositionChanged(long currentPosition);

    void onTotalDurationObtained(long totalDuration);

    void onSuccessSeek();
}
