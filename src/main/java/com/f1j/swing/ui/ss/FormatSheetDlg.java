package com.f1j.swing.ui.ss;

import com.f1j.mvc.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

/**
 * Properties of the active sheet: its name, view, editing, selection, colors, code name and, in
 * design mode, its report script. Which pages appear is given by a mask of the page bits below;
 * the dialog opens on the page of the initial page bit.
 */
public class FormatSheetDlg extends TabDialog {
	public static final int kGeneralPage		= 0x00000001;
	public static final int kViewPage			= 0x00000002;
	public static final int kEditPage			= 0x00000004;
	public static final int kSelectionPage		= 0x00000008;
	public static final int kColorPage			= 0x00000010;
	public static final int kVBAPage			= 0x00000020;
	/** The report script page, for design mode only. */
	public static final int kMatrixScriptPage	= 0x00000040;
	public static final int kAllPages			= 0x0000007F;

	/**
	 * This is static, so the last tab index is shared by every instance and the next dialog
	 * reopens on that tab.
	 */
	private static int m_iDefaultIndex = 0;

	public FormatSheetDlg(JBook book) throws F1Exception {
		this(book, kAllPages);
	}

	public FormatSheetDlg(JBook book, int iPages) throws F1Exception {
		this(book, iPages, 0);
	}

	/**
	 * @param iPages the pages to show; bits above kAllPages have no page
	 * @param iInitialPage the page bit of the page to open on; the remembered page is used when
	 *                     it is 0 or that page is not shown
	 */
	public FormatSheetDlg(JBook book, int iPages, int iInitialPage) throws F1Exception {
		super(book, true, 1073741882);

		int iIndex = -1;
		iIndex = addPage(iPages, kGeneralPage, iInitialPage, iIndex);
		iIndex = addPage(iPages, kViewPage, iInitialPage, iIndex);
		iIndex = addPage(iPages, kEditPage, iInitialPage, iIndex);
		iIndex = addPage(iPages, kSelectionPage, iInitialPage, iIndex);
		iIndex = addPage(iPages, kColorPage, iInitialPage, iIndex);
		iIndex = addPage(iPages, kVBAPage, iInitialPage, iIndex);
		iIndex = addPage(iPages, kMatrixScriptPage, iInitialPage, iIndex);
		if (iIndex >= 0) {
			setDefaultTabIndex(iIndex);
		}
	}

	protected int getDefaultIndex() {
		return m_iDefaultIndex;
	}
	protected void setDefaultIndex( int iIndex ) {
		m_iDefaultIndex = iIndex;
	}

	protected UndoableEdit createUndoableEdit() throws F1Exception {
		return com.f1j.ss.UndoableEdit.getNonCellEdit(getJBook().getSSView(), getTitle(), false);
	}

	/**
	 * Adds the page of the bit when the mask holds it.
	 *
	 * @return the index of the page when it is the initial page, else iIndex
	 */
	private int addPage(int iPages, int iPage, int iInitialPage, int iIndex) {
		if ((iPages & iPage) == 0) {
			return iIndex;
		}
		if (iPage == iInitialPage) {
			iIndex = getTabCount();
		}
		addTab(createPage(iPage));
		return iIndex;
	}

	private Tab createPage(int iPage) {
		switch (iPage) {
		case kGeneralPage:
			return new TabSheetGeneral(this);
		case kViewPage:
			return new TabView(this);
		case kEditPage:
			return new TabEdit(this);
		case kSelectionPage:
			return new TabSelection(this);
		case kColorPage:
			return new TabColor(this);
		case kVBAPage:
			return new TabSheetVBA(this);
		default:
			return new TabSheetMatrixScript(this);
		}
	}
}
