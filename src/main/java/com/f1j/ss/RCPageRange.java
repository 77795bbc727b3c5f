package com.f1j.ss;

/**
 * The pages of one area of a print region: the column pages, the row pages, and the number of
 * pages they make together.
 */
class RCPageRange
{
	final RCPageList m_colPages = new RCPageList();
	final RCPageList m_rowPages = new RCPageList();
	int m_nPages;
}
