package org.cybergarage.util;

import java.util.Vector;

/**
 * Listener registry in which add keeps at most one entry per listener, compared with equals().
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ListenerList extends Vector
{
	public ListenerList()
	{
	}

        ////////////////////////////////////////////////
	//	add
	////////////////////////////////////////////////

	// Only add(Object) checks for duplicates. Vector's addElement, add(int, Object) and addAll
	// insert without checking.
	@Override
	public boolean add(Object o) {
		// A listener already in the list is not added again
		int index = indexOf(o);
		// indexOf matches by equals(), so a listener equal to one already present is refused. A
		// null listener is stored once, because Vector.indexOf finds null entries.
		if (index < 0)
			return super.add(o);
		// Returning false reports that the list was left unchanged.
		return false;
	}
}
