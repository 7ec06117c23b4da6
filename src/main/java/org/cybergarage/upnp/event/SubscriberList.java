/*
 * Raw Vector of Subscriber elements, read by index.
 */
package org.cybergarage.upnp.event;

import java.util.Vector;

@SuppressWarnings({"unchecked", "rawtypes"})
public class SubscriberList extends Vector
{
	public SubscriberList()
	{
	}
	
	public Subscriber getSubscriber(int n)
	{
		Object subscriber = null;
		// Any failure in get, such as an out-of-range n, leaves null to return.
		try {
			subscriber = get(n);
		}
		catch (Exception e) {};
		return (Subscriber)subscriber;
	}
}
