// Stand-in for org.cybergarage.upnp.event.Subscriber (CyberLink UPnP): only its type is used.
package org.cybergarage.upnp.event;

public class Subscriber {
}
