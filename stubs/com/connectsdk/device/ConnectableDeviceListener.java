// Stands in for Connect SDK's ConnectableDeviceListener, with the TV's play state reported here too.
package com.connectsdk.device;

public interface ConnectableDeviceListener {
    void onDeviceReady(ConnectableDevice device);

    void onDeviceDisconnected(ConnectableDevice device);

    void onPlayStateChanged(ConnectableDevice device, int playState);
}
