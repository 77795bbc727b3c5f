package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.ss.BookModel;
import com.f1j.ss.Helpers;
import com.f1j.ss.RangeRef;
import com.f1j.ss.Sheet;
import com.f1j.ss.TArea;
import com.f1j.ss.report.ReportRange;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;

/**
 * Name and location of a report range, as the report range wizard and the general tab of the
 * report range properties edit them. The range itself is created (getDataRange) or renamed and
 * moved (modifyDataRange) only when the settings are applied.
 */
class RRWNameModel
{
	/**
	 * With no report range, the location is the single selected range of the book and a new
	 * range name is made from the query.
	 */
	RRWNameModel(JBook jBook, DataQuery dq, ReportRange rr)
	{
		m_jBook = jBook;
		m_rr = rr;
		try
		{
			TArea range;
			if (rr != null)
			{
				range = rr.getRange();
				m_strName = rr.getName();
				m_strSheet = rr.getSheet().getName();
			}
			else
			{
				range = jBook.getSingleSelectedRange();
				m_strSheet = jBook.getSheetName(jBook.getSheet());
				m_strName = getCurrentSheet().getDataRangeCollection().getNewRangeName(dq,
						Resources.lockAndGetResources(jBook.getBook().getGroup()).getString(1073741907));
			}
			m_strLocation = makeFormula(m_strSheet, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
		}
		catch (F1Exception e)
		{
			// The fields start empty, and applying them then asks for a name and location.
			assert Debug.logException(e);
		}
	}

	BookModel getBookModel() { return m_jBook; }
	ReportRange getReportRange() { return m_rr; }
	String getName() { return m_strName; }
	void setName(String name) { m_strName = name; }
	String getLocation() { return m_strLocation; }
	void setLocation(String location) { m_strLocation = location; }
	boolean isNewSheet() { return m_bNewSheet; }
	void setNewSheet(boolean bNewSheet) { m_bNewSheet = bNewSheet; }

	/**
	 * Creates the report range at the location, on a new sheet when one is asked for, and binds
	 * the query to it when there is one.
	 */
	DataRange getDataRange(DataQuery dq) throws F1Exception
	{
		RangeRef ref = m_jBook.formulaToRangeRefLocal(m_strLocation);
		Sheet dest = getDestination(ref);
		DataRangeCollection drc = dest.getDataRangeCollection();
		DataRange dr = drc.createReportRange(m_strName, ref.getRow1(), ref.getCol1(), ref.getRow2(), ref.getCol2());
		if (dq != null)
			drc.setDataQuery(dr, dq);
		// These defaults apply only to newly created ranges.
		dr.setAdjustColWidth(false);
		dr.setCellFormattingMode((short) 5);
		dr.setInsertMode((short) 1);
		m_rr = (ReportRange) dr;
		return dr;
	}

	/**
	 * Renames the report range and moves it to the location.
	 */
	DataRange modifyDataRange() throws F1Exception
	{
		RangeRef ref = m_jBook.formulaToRangeRefLocal(m_strLocation);
		Sheet dest = getDestination(ref);
		m_rr.setName(m_strName);
		DataRange dr = m_rr.move(dest, ref.getRow1(), ref.getCol1());
		m_rr = (ReportRange) dr;
		return dr;
	}

	/**
	 * The sheet of the location: a new sheet, the sheet the location names, or the current one.
	 * The location then names that sheet, so a second apply inserts no other sheet.
	 */
	private Sheet getDestination(RangeRef ref) throws F1Exception
	{
		Sheet dest;
		if (m_bNewSheet)
		{
			m_jBook.insertSheets(0, 1);
			dest = getCurrentSheet();
			m_bNewSheet = false;
		}
		else if (ref.getSheet1() != null)
			dest = ref.getSheet1();
		else
			dest = getCurrentSheet();
		m_strSheet = dest.getName();
		m_strLocation = makeFormula(m_strSheet, ref.getRow1(), ref.getCol1(), ref.getRow2(), ref.getCol2());
		return dest;
	}

	private Sheet getCurrentSheet()
	{
		return m_jBook.getBook().getSheet(m_jBook.getSheet());
	}

	/**
	 * A quoted sheet name, then the area, or the cell when the second corner is missing.
	 */
	private static String makeFormula(String sheetName, int r1, int c1, int r2, int c2)
	{
		CharBuffer buffer = new CharBuffer();
		if (sheetName != null) {buffer.append('\'');buffer.append(sheetName);buffer.append('\'');buffer.append('!');}
		if ((r2 != -1) && (c2 != -1) && ((r2 >= r1) && (c2 >= c1)))
			Helpers.formatArea(r1, c1, r2, c2, true, true, true, true, false, buffer);
		else
			Helpers.formatRCNr(r1, c1, true, true, buffer);
		return buffer.toString();
	}

	private final JBook m_jBook;
	private ReportRange m_rr;
	private String m_strName;
	private String m_strLocation;
	private String m_strSheet;
	private boolean m_bNewSheet;
}
