package com.obvivio.common.xml.datatype;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of values, each held in an item element of the array's element.
 */
public abstract class XMLElementArray extends XMLDataType
{
	protected final List<XMLDataType> m_items = new ArrayList<XMLDataType>();

	/**
	 * @return Iterator of the items, in document order
	 */
	public Iterator iterator()
	{
		return m_items.iterator();
	}
}
