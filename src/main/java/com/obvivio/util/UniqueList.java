package com.obvivio.util;

import java.util.ArrayList;

/**
 * A list in the order of adding that holds each element once: adding an element equal to one
 * already held changes nothing.
 */
public class UniqueList extends ArrayList
{
	public boolean add( Object o )
	{
		return !contains( o ) && super.add( o );
	}
}
