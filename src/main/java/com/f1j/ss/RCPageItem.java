package com.f1j.ss;

/**
 * The rows (or columns) printed on one page: m_nRC1 through m_nRC2.
 */
class RCPageItem
{
	int m_nRC1;
	int m_nRC2;

	RCPageItem(int nRC1, int nRC2)
	{
		m_nRC1 = nRC1;
		m_nRC2 = nRC2;
	}
}
