// Stands in for Connect SDK's ConnectableDevice and the TV behind it: it connects when asked and
// reports ready, keeps what it was told to play and its play state and position, and tells its
// listener of each change on the main thread.
package com.connectsdk.device;

import android.os.SystemClock;

import com.connectsdk.core.Util;

public class ConnectableDevice {
    public static final int PLAYING = 2;
    public static final int PAUSED = 3;
    public static final int STOPPED = 4;

    private final String friendlyName;
    private final String serviceName;
    private ConnectableDeviceListener listener;
    private boolean connected;
    private String mediaUrl;
    private String mediaTitle;
    private int playState = STOPPED;
    private long position;
    private long positionSince;

    public ConnectableDevice(String friendlyName, String serviceName) {
        this.friendlyName = friendlyName;
        this.serviceName = serviceName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /** The service the phone talks to the TV through, e.g. "Roku"; empty while not connected. */
    public String getConnectedServiceNames() {
        return connected ? serviceName : "";
    }

    public void setListener(ConnectableDeviceListener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        // Always succeeds at once, where Connect SDK's connect can fail or ask for pairing.
        connected = true;
        Util.runOnUI(() -> listener.onDeviceReady(this));
    }

    public void disconnect() {
        connected = false;
        Util.runOnUI(() -> listener.onDeviceDisconnected(this));
    }

    public void playMedia(String url, String title) {
        mediaUrl = url;
        mediaTitle = title;
        setPlayState(PLAYING, 0);
    }

    public void play() {
        if (mediaUrl != null && playState != PLAYING) {
            setPlayState(PLAYING, position);
        }
    }

    public void pause() {
        if (playState == PLAYING) {
            setPlayState(PAUSED, getPosition());
        }
    }

    public void stop() {
        setPlayState(STOPPED, 0);
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public int getPlayState() {
        return playState;
    }

    /** Milliseconds into the media; it runs on while playing. */
    public long getPosition() {
        // Answers at once from the local clock, where Connect SDK asks the TV through MediaControl
        // with a listener; playing from 5000 for 2000 ms gives 7000.
        return playState == PLAYING ? position + SystemClock.uptimeMillis() - positionSince : position;
    }

    private void setPlayState(int state, long from) {
        playState = state;
        position = from;
        positionSince = SystemClock.uptimeMillis();
        Util.runOnUI(() -> listener.onPlayStateChanged(this, state));
    }
}
