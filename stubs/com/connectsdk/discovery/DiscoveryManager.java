// Stands in for Connect SDK's DiscoveryManager: start() finds the TVs named by the system property
// connectsdk.devices ("Name:Service" pairs, comma separated, e.g. "Living Room:Roku,Kitchen:Chromecast").
package com.connectsdk.discovery;

import com.connectsdk.device.ConnectableDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryManager {
    private final Map<String, ConnectableDevice> devices = new LinkedHashMap<>();

    /** Every service is known to the stand-in, so there is nothing to register. */
    public void registerDefaultDeviceTypes() {
    }

    /** Adds the named TVs not found before; a TV found before stays the same device. */
    public void start() {
        // Finds the devices at once and tells no DiscoveryManagerListener, where Connect SDK
        // searches the network in the background.
        for (String pair : System.getProperty("connectsdk.devices", "").split(",")) {
            int colon = pair.lastIndexOf(':');
            if (colon > 0) {
                String name = pair.substring(0, colon).trim();
                devices.putIfAbsent(name, new ConnectableDevice(name, pair.substring(colon + 1).trim()));
            }
        }
    }

    public List<ConnectableDevice> getCompatibleDevices() {
        return new ArrayList<>(devices.values());
    }
}
