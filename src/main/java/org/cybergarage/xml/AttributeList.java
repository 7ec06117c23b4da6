/*
 * Raw Vector of Attribute elements, found by index or by exact name.
 */
package org.cybergarage.xml;

import java.util.Vector;

@SuppressWarnings({"unchecked", "rawtypes"})
public class AttributeList extends Vector
{
	public AttributeList()
	{
	}
	
	public Attribute getAttribute(int n)
	{
		return (Attribute)get(n);
	}	

	public Attribute getAttribute(String name) 
	{
		if (name == null)
			return null;

		int nAttrs = size();
		for (int n=0; n<nAttrs; n++) {
			Attribute attr = getAttribute(n);
			// The match is exact and case-sensitive, and among duplicate names the earliest is
			// returned.
			if (name.compareTo(attr.getName()) == 0)
				return attr;
		}
		return null;
	}
}
