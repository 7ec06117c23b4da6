// Stand-in for org.cybergarage.upnp.event.Property (CyberLink UPnP): only its type is used.
package org.cybergarage.upnp.event;

public class Property {
}
