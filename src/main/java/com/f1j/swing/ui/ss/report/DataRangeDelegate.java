/*
 * Edits the name and anchor location of a worksheet data range for a dialog tab. initLayout binds
 * the widgets, and init fills them from an existing range or from the current selection.
 * actionPerformed keeps the location text in step with the new-sheet or existing-sheet radio
 * choice. set validates the input and then either creates a report range or renames and moves the
 * existing one. Calls must run in the order initLayout, init, set, because init stores the book
 * and the collection that set and the helpers read.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.data.query.DataQuery;
import com.f1j.ss.Helpers;
import com.f1j.ss.RangeRef;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class DataRangeDelegate
{
	DataRangeDelegate(Tab tab, boolean isNew)
	{
		m_tab = tab;
		// When true, choosing "new sheet" lets set delete the existing range and recreate it on
		// the inserted sheet, keeping its query.
		m_isNewDataRange = isNew;
	}
	void initLayout()
	{
		m_edtLocation    = m_tab.getJTextField(1073873137);
		m_rdbExistingSheet    = m_tab.getJRadioButton(1073873136);
		m_rdbNewSheet    = m_tab.getJRadioButton(1073873138);
		m_edtName        = m_tab.getJTextField(1073872902);
	}
	private String getRscString(int nID)
	{
		return(m_tab.getImplString(nID));
	}
	void init(DataRange dr, JBook jBook, DataRangeCollection drc, DataQuery dq, boolean selectName) throws Throwable { 
		m_dr = dr;
		m_jBook  = jBook;
		m_drc      = drc;
		int r1, c1, r2, c2;
		// An existing range supplies its own area, sheet and name. Without one, the book's single
		// selected range and current sheet are used, with a name generated by the collection for
		// the query.
		if (m_dr != null)
		{
			TArea range = m_dr.getRange();

			r1 = range.getRow1();
			c1 = range.getCol1();
			r2 = range.getRow2();
			c2 = range.getCol2();

			m_strSheet = m_dr.getSheet().getName();
			m_edtName.setText(m_dr.getName());
		}
		else
		{
			TArea range = m_jBook.getSingleSelectedRange();
			
			r1 = range.getRow1();
			c1 = range.getCol1();
			r2 = range.getRow2();
			c2 = range.getCol2();

			String name = m_drc.getNewRangeName(dq, getRscString(1073741907));
			m_strSheet = m_jBook.getSheetName(m_jBook.getSheet());
			m_edtName.setText(name);
		}

		// The radio choice always restarts on "existing sheet", matching the sheet-qualified
		// formula written next.
		m_rdbNewSheet.setSelected(false);
		m_rdbExistingSheet.setSelected(true);

		String formula = makeFormulaFromInfo(false, m_strSheet, r1, c1, r2, c2);
		m_edtLocation.setText(formula);

		if (selectName)
		{
			m_edtName.requestFocus();
			m_edtName.selectAll();
		}
	}
	JTextField getLocationEditor() { return(m_edtLocation); }
	private String makeFormulaFromInfo(boolean atInit, String sheetName, int r1, int c1, int r2, int c2)
	{
		CharBuffer buffer = new CharBuffer();
		// With atInit, the prefix is a resource string; otherwise the sheet name is quoted, so "My
		// Sheet" becomes 'My Sheet'!. A null name and no atInit give no prefix at all.
		if(atInit) {buffer.append(getRscString(1073741875));buffer.append('!');}
		else if(sheetName != null){buffer.append('\'');buffer.append(sheetName);buffer.append('\'');buffer.append('!');}
		// An area is written only when r2 and c2 are set (not -1) and the corners are ordered;
		// otherwise only the single cell r1,c1 is written.
		if((r2 != -1) && (c2 != -1) && ((r2 >= r1) && (c2 >= c1)))
			Helpers.formatArea(r1, c1, r2, c2, true, true, true, true, false, buffer);
		else
			Helpers.formatRCNr(r1, c1, true, true, buffer);
		return(buffer.toString());
	}

	private Sheet getCurrentSheet()
	{
		return(m_jBook.getBook().getSheet(m_jBook.getSheet()));
	}
	/**
	 * Builds "Sheet!name", taking the sheet from the location text or else the current sheet, and
	 * compares it case-insensitively with each defined name at indices 1 through count. Choosing a
	 * new sheet always returns false, and an F1Exception is logged and also gives false.
	 */
	private boolean isDefinedName(String name) {
		try{
			if(m_rdbNewSheet.isSelected())return(false);
			String s = getSheetFromFormula(m_edtLocation.getText());
			StringBuffer buffer = (s==null) ? (new StringBuffer(getCurrentSheet().getName())) : (new StringBuffer(s));
			buffer.append("!");buffer.append(name);
			int count = m_jBook.getDefinedNameCount();
			for(int i = 1; i <= count; i++)
				if(m_jBook.getBook().getGroup().equalsIgnoreCase(m_jBook.getDefinedName(i), buffer.toString()))
					return(true);
			return(false);
		}catch(F1Exception f1){assert(Debug.logExceptionAndAssert(f1));}
		return(false);
	}
	void setDataRange(DataRange dr) { m_dr = dr; }
	DataRange set() throws Throwable
	{
		String name = TabDialog.getText(m_edtName);
		// Both fields must give non-null text; each failure is reported on its own field.
		if(name == null)
			throw(new DialogDataException(m_edtName, Resources.class, 1073741908));

		String locationString = TabDialog.getText(m_edtLocation);
		if(locationString == null)
			throw(new DialogDataException(m_edtLocation, Resources.class, 1073741909));

		RangeRef ref = m_jBook.formulaToRangeRefLocal(locationString);

		DataQuery dq = null;

		Sheet dest = getCurrentSheet();
		if(m_rdbNewSheet.isSelected())
		{
			// The existing range's query is saved before the range is deleted, and m_dr is cleared
			// so the creation branch below rebuilds the range on the new sheet.
			if((m_dr != null) && m_isNewDataRange){
				dq = m_dr.getQuery();
				dest.getDataRangeCollection().delete(m_dr);
				m_dr = null;
			}
			m_jBook.insertSheets(0, 1);
			// The destination is read again from the book's current sheet after the insert.
			dest = getCurrentSheet();
		}
		else if(ref.getSheet1() != null) dest = ref.getSheet1();

		m_drc = dest.getDataRangeCollection();
		// Only the anchor cell (row1, col1) is tested for merged cells, not the whole area.
		if(((SheetImpl)dest).hasIntersectingMergedCells(ref.getRow1(), ref.getCol1(), ref.getRow1(), ref.getCol1()))
			throw(new DialogDataException(m_edtLocation, Resources.class, 1073741897));

		if(m_dr == null)
		{
			// A name already defined on the target sheet is rejected before any range is created.
			if(isDefinedName(name))
			{
				throw(new DialogDataException(m_edtName, Resources.class, 1073741884));
			}
			try{
				m_dr = m_drc.createReportRange(name,
																							 ref.getRow1(), ref.getCol1(),
																							 ref.getRow2(), ref.getCol2());
			}catch(F1Exception f1e){
				// Error 31 is reported against the name field; every other failure is reported
				// against the location.
				if(f1e.getError() == 31) 
					throw(new DialogDataException(m_edtName, Resources.class, 1073742026));
				else
				throw(new DialogDataException(m_edtLocation, f1e));
			}catch(Throwable t){
				throw(new DialogDataException(m_edtLocation, t));
			}
			if(dq != null){
				m_drc.setDataQuery(m_dr, dq);
			}
			// Every newly created range gets the same fixed defaults: no automatic column width,
			// formatting mode 5 and insert mode 1.
			m_dr.setAdjustColWidth(false);
			m_dr.setCellFormattingMode((short) 5);
			m_dr.setInsertMode((short) 1);
		}else{
			try{
				m_dr.setName(name);
			}catch(Throwable t){
				throw(new DialogDataException(m_edtName, Resources.class, 1073742026));
			}
			// Only the anchor is moved. move returns the range to keep from now on, which replaces
			// m_dr.
			try{
				((DataRangeCollectionImpl)m_drc).checkIfOverlappingAnchorExists(m_dr, ref.getRow1(), ref.getCol1(), ref.getRow1(), ref.getCol1());
				m_dr = m_dr.move(dest, ref.getRow1(), ref.getCol1());
			}catch(Throwable t){
				throw(new DialogDataException(m_edtLocation, t));
			}
		}
		// The radios and the location text are reset to the resolved sheet, so calling set again
		// targets the same sheet instead of inserting another one.
		m_rdbNewSheet.setSelected(false);
		m_rdbExistingSheet.setSelected(true);
		m_strSheet = dest.getName();

		String formula = makeFormulaFromInfo(false, m_strSheet,
																				 ref.getRow1(), ref.getCol1(),
																				 ref.getRow2(), ref.getCol2());
		m_edtLocation.setText(formula);

		return(m_dr);
	}

	void resetActiveCell()
	{
		if(m_dr != null)
		{
			try{
				// Failures are logged only inside assert, so they are silent when assertions are
				// disabled.
				m_jBook.setActiveCell(m_dr.getRowNumber(), m_dr.getColumnNumber());
			}catch(Exception e){assert(Debug.logException(e));}
		}
	}
	/**
	 * "'My Sheet'!A1" yields My Sheet: the '!' is found at index 10, and the text between the
	 * first quote and the last quote before it is returned. "Sheet1!B2" yields Sheet1, and text
	 * without '!' yields null.
	 */
	private static final String getSheetFromFormula(String formula)
	{
		int loc = formula.indexOf('!');
		if (loc < 0)
			return(null);
		String sheetName = formula.substring(0, loc);
		if(sheetName.startsWith("'"))
			sheetName = sheetName.substring(1, sheetName.lastIndexOf('\''));
		return(sheetName);
	}
	/**
	 * Returns everything after the first '!', for example "'My Sheet'!A1" gives A1, or returns the
	 * whole text when there is no '!'.
	 */
	private static final String getNoSheetFormula(String formula)
	{
		int loc = formula.indexOf('!');
		if (loc < 0)
			return(formula);
		String noSheet = formula.substring(loc + 1);
		return(noSheet);
	}
	private void updateFormula(){
		// Choosing "new sheet" remembers the sheet name and strips it from the text, because the
		// target sheet does not exist yet.
		if (m_rdbNewSheet.isSelected())
		{
			m_strSheet = getSheetFromFormula(m_edtLocation.getText());
			m_edtLocation.setText(getNoSheetFormula(m_edtLocation.getText()));
		}
		else
		{
			try
			{
				// Text that already carries a sheet is left as it is; otherwise the remembered
				// sheet or the book's current sheet is quoted and prepended, for example B2
				// becomes 'Sheet1'!B2.
				if (m_edtLocation.getText().indexOf('!') < 0)
				{
					String sheetName = null;
					if(m_edtLocation.getText() != null)
						sheetName = getSheetFromFormula(m_edtLocation.getText());

					if(sheetName == null)
						sheetName = m_strSheet;
					if (sheetName == null)
						sheetName = m_jBook.getSheetName(m_jBook.getSheet());

					CharBuffer buffer = new CharBuffer('\'');
					buffer.append(sheetName);
					buffer.append('\'');buffer.append('!');
					buffer.append(m_edtLocation.getText());

					m_edtLocation.setText(buffer.toString());
					m_strSheet = sheetName;
				}
			}
			catch (Exception e)
			{
				// On failure the remembered sheet is forgotten, so the next fallback uses the
				// book's current sheet.
				m_strSheet = null;
			}
		}
	}
	boolean actionPerformed(ActionEvent e) 
	{
		Object src = e.getSource();
		// Any radio-button source counts, not only the two bound here; returning true tells the
		// caller the event was handled.
		if (src instanceof JRadioButton)
		{
			updateFormula();
			return(true);
		}
		return(false);
	}
	private JTextField  m_edtName;
	private JTextField  m_edtLocation;
	private JRadioButton m_rdbExistingSheet;
	private JRadioButton m_rdbNewSheet;

	/**
	 * Last sheet name shown in or taken from the location text; it can become null after a failure
	 * in updateFormula.
	 */
	private String           m_strSheet;
	private JBook            m_jBook;
	private DataRangeCollection  m_drc;
	private DataRange            m_dr;
	private final boolean m_isNewDataRange;

	private Tab m_tab;
}
