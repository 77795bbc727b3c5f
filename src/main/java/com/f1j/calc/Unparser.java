/*
 * Turns a formula's token chain back into text. unparse sets the locale, flags and separators,
 * then walks the tokens starting from m_token. Each token writes into the stack of CharBuffers in
 * m_bufs by moving m_iBuf, and the buffer at m_iBuf after the last token is the result. Nested
 * formulas are rendered by an unparser obtained from the calc engine, and the text is appended one
 * level above iBuf.
 */
package com.f1j.calc;

import com.f1j.ss.CalcIdentifier;
import com.f1j.ss.IndexExtension;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Locale;

public class Unparser extends Iterator {
	public CharBuffer[] m_bufs;
	public CalcEngine m_calcEngine;
	public int m_iBuf;
	public BasicLocaleInfo m_bli;
	public int m_flags;
	public Resources m_rsc;
	public char m_chListSep;
	public char[] m_listSepAsArray = new char[1];
	public char m_chArrayRowSep;
	public char m_chArrayColSep;
	public CalcIdentifier m_defaultGrouping;
	public IndexExtension m_indexExtension;
	BookLocator m_bookLocator;
	public com.f1j.util.Value m_val;
	Unparser m_next;

	public void setIndexExtension(IndexExtension indexExtension) {
		m_indexExtension = indexExtension;
	}

	public CharBuffer unparse(int iBuf, BasicLocaleInfo bli, int flags) {
		return unparse(iBuf, bli, flags, null, null);
	}

	public CharBuffer unparse(int iBuf, BasicLocaleInfo bli, int flags,
							  CalcIdentifier defaultGrouping,
							  BookLocator bookLocator) {
		m_bli = bli;
		m_flags = flags;
		m_defaultGrouping = defaultGrouping;
		m_bookLocator = bookLocator;

		// Internal UI locales get no resources (null); other locales load resources for the group
		// and the UI locale.
		m_rsc = (Locale.isAnyInternalLocale(m_bli.m_lcidUI)) ? null
				: Resources.getResources(m_calcEngine.m_group, m_bli.m_lcidUI);

		// Separators come from the format locale unless it is internal. In that case commas
		// separate list items and array columns, and a semicolon separates array rows.
		if (!Locale.isAnyInternalLocale(m_bli.m_lcidFormat)) {
			m_chListSep = m_listSepAsArray[0] = m_bli.m_ctListSeparator.m_ch;
			m_chArrayColSep = m_bli.m_ctArrayColSeparator.m_ch;
			m_chArrayRowSep = m_bli.m_ctArrayRowSeparator.m_ch;
		} else {
			m_chListSep = m_listSepAsArray[0] = ',';
			m_chArrayColSep = ',';
			m_chArrayRowSep = ';';
		}

		m_iBuf = iBuf;
		Token tok0 = m_token;
		do {
			// The slot above the current top is cleared before each token, because a token that
			// pushes text increments m_iBuf and appends to that slot.
			m_bufs[m_iBuf + 1].clear();
			tok0.unparse(this);

			// The token's required parentheses wrap the current top buffer; for example, two
			// levels turn a+b into ((a+b)).
			for (int i = tok0.getUnparseParens(); i > 0; --i) {
				m_bufs[m_iBuf].insert('(', 0);
				m_bufs[m_iBuf].append(')');
			}
		} while ((tok0 = tok0.m_next) != null);

		return m_bufs[m_iBuf];
	}

	Unparser(CalcEngine calcEngine) {
		m_calcEngine = calcEngine;
		// The buffer count limits how deep the stack can grow during one unparse.
		m_bufs = new CharBuffer[51];
		for (int i = 0; i < m_bufs.length; i++)
			m_bufs[i] = new CharBuffer();
		m_val = new com.f1j.util.Value();
		// Tokens such as TokenValue reuse m_val as scratch space while they render.
		m_val.makeEmptyText(0);
	}

	void unparse(Formula formula, int iBuf, BasicLocaleInfo bli, int flags) {
		unparse(formula, iBuf, bli, flags, null);
	}

	private void unparse(Formula formula, int iBuf, BasicLocaleInfo bli,
						 int flags, CalcIdentifier defaultGrouping) {
		Unparser unparser;
		unparser = m_calcEngine.getUnparser(m_book, m_sheet, formula, getRow(),
				getCol());
		// Starting one level up leaves the result at iBuf + 2 of the nested unparser, which is then appended to iBuf + 1.
		CharBuffer nested = unparser.unparse(iBuf + 1, bli, flags, defaultGrouping, null);
		m_bufs[iBuf + 1].append(nested);
	}
}
