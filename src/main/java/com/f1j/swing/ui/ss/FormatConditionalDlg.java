/*
 * Edits the list of conditional formats for the current selection in a tabbed dialog. It has a
 * conditions tab plus font, border and fill tabs, and the last three all work on the
 * ExtendedFormat of one selected ConditionalFormat at a time. The shared state is the array
 * m_conditionalFormats and the index m_iCurFormatIndex. initFormats repoints the three format tabs
 * whenever the index changes, and afterSetTabs copies the current ExtendedFormat back into its
 * ConditionalFormat before storing the whole array in the book.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.mvc.UndoableEdit;
import com.f1j.ss.ConditionalFormat;
import com.f1j.ss.styles.ExtendedFormat;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

public class FormatConditionalDlg extends TabDialog {
	public FormatConditionalDlg(JBook book) {
		super(book, true, 1073741881);

		ConditionalFormat cfDefaultFormat = createFormat();

		// The tabs start on a throwaway default format; init later points them at the book's
		// formats through initFormats.
		m_tabFont = new TabFont(this, cfDefaultFormat.getExtendedFormat().getFontFormat(), true);
		m_tabBorder = new TabBorder(this, null, cfDefaultFormat.getExtendedFormat());
		m_tabFill = new TabFill(this, null, cfDefaultFormat.getExtendedFormat());
		m_tabBorder.setUndefinedAlwaysAllowed(true);
		m_tabFill.setUndefinedAlwaysAllowed(true);

		// Tabs need to be added in the correct sequence.
		addTab(new TabConditions(this));
		addTab(m_tabFont);
		addTab(m_tabBorder);
		addTab(m_tabFill);
	}

	protected int getDefaultIndex() {
		return 0;
	}
	protected void setDefaultIndex( int i ) {
	}

	public void init() {
		try {
			m_conditionalFormats = getBookModel().getConditionalFormats();
			// Selects the first format when any exist, or -1 so the format tabs start disabled.
			initFormats(m_conditionalFormats.length > 0 ? 0 : -1, false, false);
		} catch(F1Exception e) {
			assert Debug.logExceptionAndAssert(e);
			showError(e);
			// On failure the dialog falls back to an empty list, so the array is never left null.
			m_conditionalFormats = new ConditionalFormat[0];
			initFormats(-1, false, false);
		}
	}

	protected UndoableEdit createUndoableEdit() throws F1Exception {
		return com.f1j.ss.UndoableEdit.getRegionEdit (
				getJBook().getSSView(),
				getResourceString(1073741836));
	}

	protected void afterSetTabs() {
		try {
			checkAllowedSelectionAction(4);
			setCellFormat();
			getBookModel().setConditionalFormats(m_conditionalFormats);
		} catch (Throwable e) {
			showError(e);
		}
	}

	/**
	 * Saves pending tab edits, then appends a new default format and selects it. For example, with
	 * 2 formats the array grows to 3 and index 2 becomes current.
	 */
	void addConditionalFormat() {
		int iCount = getConditionalFormatCount();
		ConditionalFormat[] rgConditionalFormats = new ConditionalFormat[iCount+1];
		System.arraycopy(m_conditionalFormats, 0, rgConditionalFormats, 0, iCount);
		rgConditionalFormats[iCount] = createFormat();
		m_conditionalFormats = rgConditionalFormats;
		initFormats(iCount, true, true);
	}

	/**
	 * Requires a current index of 0 or more. Nulls the current entry, copies the rest into an
	 * array one shorter, then selects the previous entry. Deleting index 0 of 3 gives -1, which
	 * becomes 0; deleting the only format leaves -1. Pending tab edits are not saved first.
	 */
	void deleteCurConditionalFormat() {
		int iCount = getConditionalFormatCount();
		m_conditionalFormats[m_iCurFormatIndex] = null;

		ConditionalFormat[] rgConditionalFormats = new ConditionalFormat[iCount-1];
		int iLastGoodFormat = 0;
		for (int iIndx=0; iIndx<iCount; iIndx++) {
			ConditionalFormat cfCur = m_conditionalFormats[iIndx];
			if (cfCur != null) {
				rgConditionalFormats[iLastGoodFormat++] = cfCur;
			}
		}
		m_conditionalFormats = rgConditionalFormats;
		int iIndxToUse = m_iCurFormatIndex - 1;
		if (iIndxToUse == -1 && getConditionalFormatCount() > 0) {
			iIndxToUse = 0;
		}
		initFormats(iIndxToUse, false, true);
	}

	/**
	 * With no current index, a fresh default format is returned that is not stored in the array.
	 */
	ConditionalFormat getCurConditionalFormat() {
		if (m_iCurFormatIndex >= 0) {
			return m_conditionalFormats[m_iCurFormatIndex];
		} else {
			return createFormat();
		}
	}

	int getConditionalFormatCount() {
		return m_conditionalFormats.length;
	}

	int getCurConditionalFormatIndex() {
		return m_iCurFormatIndex;
	}

	void initFormats(int iCurFormatIndex, boolean fUpdateCellFormats, boolean fReinitTabs) {
		if (fUpdateCellFormats) {
			// Before changing to new format we need to save off any
			// edits
			updateCellFormats();
		}
		m_iCurFormatIndex = iCurFormatIndex;

		// Get the new CellFormat

		m_curFormat = getCurConditionalFormat().getExtendedFormat();
		m_tabFont.setFormat(m_curFormat.getFontFormat());
		m_tabBorder.setFormat(m_curFormat);
		m_tabFill.setFormat(m_curFormat);

		// If the formats changed, we need to tell each tab
		// they are out of date
		if (fReinitTabs)
		{
			markAllTabsForInit();
		}

		// If there are formats, enable the tabs.
		int iCount = getTabCount();
		// Starts at 1 so the conditions tab stays enabled; the other tabs can be used only while a
		// format is selected.
		for (int iIndx=1; iIndx<iCount; iIndx++) {
			enableTab((Tab)getTab(iIndx), iCurFormatIndex != -1);
		}

		assert Debug.actrace("Current ConditionalFormat Index = " + m_iCurFormatIndex);
	}

	private void setCellFormat() {
		try {
			ConditionalFormat cfCurFormat = getCurConditionalFormat();
			cfCurFormat.setExtendedFormat(m_curFormat);
		} catch (F1Exception e) {
			assert Debug.logExceptionAndAssert(e);
			showError(e);
		}
	}

	private void updateCellFormats() {

		int iCount = getTabCount();
		// If a tab's set throws, the error is shown and the loop goes on with the remaining tabs.
		for (int iIndx=0; iIndx<iCount; iIndx++) {
			Tab tab = (Tab)getTab(iIndx);
			// Check to see if the tab has been modified
			if (tab.isModified()) {
				try {
					// Set the format value
					tab.set();
				} catch (Throwable e) {
					assert Debug.logException(e, "FormatConditionalDlg.updateCellFormats() got exception: " + e);
					showError(e);
				}
			}
		}
		// Make sure we save off the format
		setCellFormat();
	}


	private ConditionalFormat createFormat() {
		return new ConditionalFormat(getBookModel().getBook().getSheet(getBookModel().getSheet()));
	}

	private TabFont m_tabFont;
	private TabBorder m_tabBorder;
	private TabFill m_tabFill;

	private ConditionalFormat[] m_conditionalFormats;
	/**
	 * ExtendedFormat of the current entry, shared with the font, border and fill tabs through
	 * setFormat.
	 */
	private ExtendedFormat m_curFormat;
	private int		m_iCurFormatIndex;
}
