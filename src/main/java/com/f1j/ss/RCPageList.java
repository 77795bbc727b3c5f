package com.f1j.ss;

import java.util.ArrayList;

/**
 * The pages a print area is split into along one direction, in print order.
 */
class RCPageList
{
	private final ArrayList<RCPageItem> m_items = new ArrayList<RCPageItem>();

	void addItem(int nRC1, int nRC2)
	{
		m_items.add(new RCPageItem(nRC1, nRC2));
	}

	int getSize()
	{
		return m_items.size();
	}

	RCPageItem getPageItem(int index)
	{
		return m_items.get(index);
	}
}
