/*
 * Raw Vector of Property elements, read back by index with a cast.
 */
package org.cybergarage.upnp.event;

import java.util.Vector;

@SuppressWarnings({"unchecked", "rawtypes"})
public class PropertyList extends Vector
{
	public final static String ELEM_NAME = "PropertyList";

	public PropertyList()
	{
	}

	public Property getProperty(int n) 
	{
		// An out-of-range index throws; nothing is caught here.
		return (Property)get(n);
	}	
}
