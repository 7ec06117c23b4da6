/*
 * A singleton, made on first use, ties the discovery library to the app's screens.
 * setDiscoveryManager starts the scan, and openConnection lists the compatible devices in a
 * dialog. connect makes the picked device current, with this object as its listener. The device's
 * callbacks then refresh the cast menu item of the activity last given to setActivity. They also
 * reach the CastListeners (ready, gone) and the PlayStatusListeners (state, position), each kept
 * under a key that a new registration replaces.
 */
package com.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.sdk.interfaces.CastListener;
import com.sdk.interfaces.PlayStatusListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import roku.remote.controller.tv.cast.R;

/**
 * Finds TVs, lets the user pick one, sends media to it and passes its connection and play state
 * on to the listeners, each kept under a key.
 */
public class CastManager implements ConnectableDeviceListener {
    /**
     * Created by the first getInstance and kept for the life of the process; onDestroy does not
     * clear it.
     */
    private static CastManager instance;

    private DiscoveryManager discoveryManager;
    private ConnectableDevice connectableDevice;
    private Activity activity;
    /**
     * Weak keys let a destroyed activity and its menu item be collected without an explicit
     * unregister.
     */
    private final Map<Activity, MenuItem> menuItems = new WeakHashMap<>();
    /**
     * Insertion-ordered, so listeners are called in the order in which their keys were first
     * registered.
     */
    private final Map<String, CastListener> castListeners = new LinkedHashMap<>();
    private final Map<String, PlayStatusListener> playStatusListeners = new LinkedHashMap<>();
    /**
     * Posts to the main thread, so listeners can update views directly from a tick.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Tells the play status listeners the position each second while the TV plays.
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Iterates over a copy, so a listener may unregister itself during the call without a
            // ConcurrentModificationException.
            for (PlayStatusListener listener : new ArrayList<>(playStatusListeners.values())) {
                listener.onPositionChanged(connectableDevice.getPosition());
            }
            // Reschedules only while playing; after a pause or stop the listeners get one last
            // position and the ticking ends.
            if (connectableDevice.getPlayState() == ConnectableDevice.PLAYING) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Makes the manager; finding and talking to the TVs needs no context. */
    public static void register(Context context) {
        getInstance();
    }

    public static CastManager getInstance() {
        if (instance == null) {
            instance = new CastManager();
        }
        return instance;
    }

    /** Starts a new discovery of the TVs around. */
    public void setDiscoveryManager() {
        discoveryManager = new DiscoveryManager();
        // Until this runs, discoveryManager is null, and both the picker and the menu item treat
        // that as no TV found.
        discoveryManager.start();
    }

    public DiscoveryManager getDiscoveryManager() {
        return discoveryManager;
    }

    public void setCastListener(String key, CastListener listener) {
        // put replaces any listener already kept under this key.
        castListeners.put(key, listener);
    }

    public void unsetCastListener(String key) {
        castListeners.remove(key);
    }

    public void setPlayStatusListener(String key, PlayStatusListener listener) {
        playStatusListeners.put(key, listener);
    }

    public void unsetPlayStatusListener(String key) {
        playStatusListeners.remove(key);
    }

    public Activity getActivity() {
        return activity;
    }

    /** The activity in front, whose cast item calculateMenuVisibility updates. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** The toolbar item with this id opens the picker. */
    public void registerForActivity(Activity activity, Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        // The click opens the picker for the activity that registered the item, not for the
        // current one.
        item.setOnMenuItemClickListener(clicked -> {
            openConnection(activity);
            return true;
        });
        // A later call for the same activity, for example after its menu is rebuilt, replaces the
        // stored item.
        menuItems.put(activity, item);
        showState(item);
    }

    public void calculateMenuVisibility() {
        // Null when no activity was set, when onDestroy cleared it, or when its item was never
        // registered; then nothing changes.
        MenuItem item = menuItems.get(activity);
        if (item != null) {
            showState(item);
        }
    }

    // The item shows while a TV is found or connected; its title tells which.
    private void showState(MenuItem item) {
        // A scan that has not been started counts as no TV found.
        boolean found = discoveryManager != null && !discoveryManager.getCompatibleDevices().isEmpty();
        item.setVisible(found || isConnected());
        // The title is set even while the item is hidden, so it is already right when the item
        // appears.
        item.setTitle(isConnected() ? R.string.cast_connected : R.string.cast_found);
    }

    /** Shows the TVs found; picking one connects it (and drops the one connected before). */
    public void openConnection(Activity activity) {
        // With no scan started the list is empty, and the dialog shows the no-TV message instead
        // of items.
        List<ConnectableDevice> devices = discoveryManager == null ? new ArrayList<>() : discoveryManager.getCompatibleDevices();
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getFriendlyName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.cast_pick_tv);
        if (devices.isEmpty()) {
            builder.setMessage(R.string.cast_no_tv);
        } else {
            builder.setItems(names, (dialog, which) -> connect(devices.get(which)));
        }
        if (isConnected()) {
            // Offered only while a device is connected.
            builder.setNegativeButton(R.string.cast_disconnect, (dialog, which) -> connectableDevice.disconnect());
        }
        builder.show();
    }

    private void connect(ConnectableDevice device) {
        // Choosing the device already held does not disconnect it; it is connected again with the
        // same listener.
        if (connectableDevice != null && connectableDevice != device) {
            connectableDevice.disconnect();
        }
        connectableDevice = device;
        // The listener is set before connect, so the ready callback cannot be missed.
        device.setListener(this);
        device.connect();
    }

    public boolean isConnected() {
        // False before any pick, and again once onDeviceDisconnected has cleared the device.
        return connectableDevice != null && connectableDevice.isConnected();
    }

    public ConnectableDevice getConnectableDevice() {
        return connectableDevice;
    }

    /** Sends the media to the connected TV, which plays it by its address and shows its title. */
    public void playMedia(String url, String mimeType, String title, String description, String icon) {
        // Callers check isConnected first, as ChannelActivity and YoutubeActivity do, because
        // connectableDevice is null before a pick.
        connectableDevice.playMedia(url, title);
    }

    public void startControlsActivity(Activity activity, Class<? extends Activity> cls) {
        activity.startActivity(new Intent(activity, cls));
    }

    /** The home screen is going: the TV is let go and the activity forgotten. */
    public void onDestroy() {
        if (connectableDevice != null) {
            connectableDevice.disconnect();
        }
        activity = null;
    }

    @Override
    public void onDeviceReady(ConnectableDevice device) {
        // Callbacks from a device that is no longer current, for example one replaced by a newer
        // pick, are ignored.
        if (device == connectableDevice) {
            calculateMenuVisibility();
            for (CastListener listener : new ArrayList<>(castListeners.values())) {
                // This is the listener's callback, not the manager's isConnected query.
                listener.isConnected();
            }
        }
    }

    @Override
    public void onDeviceDisconnected(ConnectableDevice device) {
        if (device == connectableDevice) {
            // Cleared first, so the menu item and the listeners below already see isConnected() as
            // false.
            connectableDevice = null;
            // Stops the ticking, because the ticker reads connectableDevice.
            handler.removeCallbacks(positionTicker);
            calculateMenuVisibility();
            for (CastListener listener : new ArrayList<>(castListeners.values())) {
                listener.isDisconnected();
            }
        }
    }

    @Override
    public void onPlayStateChanged(ConnectableDevice device, int playState) {
        if (device == connectableDevice) {
            for (PlayStatusListener listener : new ArrayList<>(playStatusListeners.values())) {
                listener.onPlayStatusChanged(playState);
            }
            // Removing any pending tick before running one keeps a single chain of ticks, however
            // many state changes arrive. For example, after PLAYING and then PAUSED, the pause run
            // reports the position once and posts nothing more.
            handler.removeCallbacks(positionTicker);
            positionTicker.run();
        }
    }
}
