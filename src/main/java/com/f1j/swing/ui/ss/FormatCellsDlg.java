/*
 * Shows a tabbed dialog for formatting spreadsheet cells and writes the result back to the book
 * when the tabs are committed. One constructor takes a Model, which supplies and receives a
 * CellFormat, and adds a tab for each part of that format marked as used. The other constructor
 * reads either a SelectionFormat or the ExtendedFormat of the active cell, and picks tabs from a
 * bit mask of page flags. Which of m_cellFormat, m_selectionFormat and m_extendedFormat is
 * non-null decides, in each later helper, which format object the tabs edit and how afterSetTabs
 * writes it back.
 */
package com.f1j.swing.ui.ss;

import com.f1j.drawing.paint.FontFormat;
import com.f1j.mvc.UndoableEdit;
import com.f1j.ss.BookModel;
import com.f1j.ss.BookModelImpl;
import com.f1j.ss.CellFormat;
import com.f1j.ss.Compatibility;
import com.f1j.ss.ProtectionFormat;
import com.f1j.ss.Range;
import com.f1j.ss.SelectionFormat;
import com.f1j.ss.ValidationFormat;
import com.f1j.ss.styles.AlignmentFormat;
import com.f1j.ss.styles.ExtendedFormat;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;
import com.f1j.util.NumberFormat;

public class FormatCellsDlg extends TabDialog {
	public static final int kNumberPage			= 0x00000001;
	public static final int kAlignmentPage		= 0x00000002;
	public static final int kFontPage			= 0x00000004;
	public static final int kBorderPage			= 0x00000008;
	public static final int kFillPage			= 0x00000010;
	public static final int kProtectionPage		= 0x00000020;
	public static final int kValidationPage		= 0x00000040;
	/**
	 * Bitwise OR of the seven page flags above (0x01 through 0x40), so passing it asks for every
	 * tab.
	 */
	public static final int kAllPages			= 0x0000007F;

	public static interface Model {
		public CellFormat getCellFormat() throws F1Exception;
		public String getTitle() throws F1Exception;
		public void setCellFormat(CellFormat fmt) throws F1Exception;
	}

	private Model m_model;
	private ExtendedFormat m_extendedFormat;
	private CellFormat m_cellFormat;
	private SelectionFormat m_selectionFormat;

	/**
	 * Static, so the remembered tab index is shared by every FormatCellsDlg instance and carries
	 * over from one dialog to the next.
	 */
	private static int m_iDefaultIndex = 0;

	public FormatCellsDlg(JBook book) throws F1Exception {
		this(book, kAllPages );
	}

	public FormatCellsDlg(JBook book, int iInitialPage ) throws F1Exception {
		this( book, iInitialPage, true );
	}


	public FormatCellsDlg(JBook book, Model model) throws F1Exception {
		this(book, model, true);
	}

	/**
	 * Tabs come straight from the model's CellFormat. The protection and validation tabs are left
	 * out while the sheet is protected, and the validation tab also needs the book's compatibility
	 * mode to allow it.
	 */
	public FormatCellsDlg(JBook book, Model model, boolean bModal ) throws F1Exception {
		super( book, bModal, 1073741880 );

		m_model = model;
		// Only this constructor sets m_cellFormat, and m_extendedFormat is kept null, so every
		// helper below uses the model's CellFormat.
		m_cellFormat = m_model.getCellFormat();
		m_extendedFormat = null;

		// set title with given text
		String strTitle = m_model.getTitle();
		if (strTitle != null) {
			setTitle(strTitle);
		}

		final boolean fSheetProtected = book.getSelectedRange().isSheetProtected();

		// Add only modeled tabs based on the cell format.
		if (m_cellFormat.number().isUsed()) {
			addTab(new TabNumber(this, m_cellFormat.number()));
		}
		if (m_cellFormat.align().isUsed()) {
			addTab(new TabAlignment(this, m_cellFormat.align()));
		}
		if (m_cellFormat.font().isUsed()) {
			addTab(new TabFont(this, getFontFormat(), false));
		}
		if (m_cellFormat.border().isUsed()) {
			addTab(new TabBorder(this, m_cellFormat, false));
		}
		if (m_cellFormat.fill().isUsed()) {
			addTab(new TabFill(this, m_cellFormat));
		}
		if (m_cellFormat.protection().isUsed() && !fSheetProtected) {
			addTab(new TabProtection(this, m_cellFormat.protection()));
		}
		if (m_cellFormat.validation().isUsed()
			&& !fSheetProtected
			&& Compatibility.canFormatF1ValidationRules(book.getCompatibilityMode())) {
			addTab(new TabValidation(this, m_cellFormat.validation()));
		}
	}

	/**
	 * iInitialPage is a mask of the k*Page flags; for example, kFontPage | kFillPage (0x14) can
	 * add only the font and fill tabs. m_cellFormat is never set here, so either m_selectionFormat
	 * or m_extendedFormat drives the tabs, depending on whether the view reports edit info.
	 */
	public FormatCellsDlg(JBook book, int iInitialPage, boolean bModal ) throws F1Exception {
		super( book, bModal, 1073741880 );

		iInitialPage = checkPages(kNumberPage, iInitialPage, kAllPages);
		BookModel bookModel = getBookModel();

		// With edit info present, only the selection's format is edited, which limits the tabs
		// below to the font tab. Otherwise the format is taken from the selected range at the
		// active cell's first row and column.
		if (bookModel.getSSView().getEditInfo() != null) {
			m_selectionFormat = bookModel.getSelectionFormat();
		} else {
			Range rgTextRange = bookModel.getActiveCellEx();
			Range rgSelected = bookModel.getSelectedRange();
			m_extendedFormat = rgSelected.getExtendedFormat(rgTextRange.getRow1(), rgTextRange.getCol1());
		}
		final boolean fSheetProtected = book.getSelectedRange().isSheetProtected();
		// The number, protection and validation tabs are skipped when any row, column or top-left
		// header is selected.
		final boolean fNoHeadersSelected = !isAnyHeaderSelected();
		final boolean fCellFormat = isCellFormat();
		final boolean fSelectionFormat = isSelectionFormat();

		if (((iInitialPage & kNumberPage) != 0) && !fSelectionFormat && fNoHeadersSelected) {
			addTab(new TabNumber(this, getNumberFormat()));
		}
		if (((iInitialPage & kAlignmentPage) != 0) && !fSelectionFormat) {
			addTab(fCellFormat ?
					new TabAlignment(this, m_cellFormat.align()) :
					new TabAlignment(this, m_extendedFormat.getAlignmentFormat()));
		}
		if ((iInitialPage & kFontPage) != 0) {
			addTab(new TabFont(this, getFontFormat(), false));
		}
		if (((iInitialPage & kBorderPage) != 0) && !fSelectionFormat) {
			addTab(new TabBorder(this, m_cellFormat, m_extendedFormat));
		}
		if (((iInitialPage & kFillPage) != 0) && !fSelectionFormat) {
			addTab(new TabFill(this, m_cellFormat, m_extendedFormat));
		}
		if (((iInitialPage & kProtectionPage) != 0) && fNoHeadersSelected && !fSelectionFormat && !fSheetProtected) {
			addTab(new TabProtection(this, getProtectionFormat()));
		}
		if (((iInitialPage & kValidationPage) != 0) && fNoHeadersSelected && !fSelectionFormat && !fSheetProtected
				&& Compatibility.canFormatF1ValidationRules(book.getCompatibilityMode())) {
			addTab(new TabValidation(this, getValidationFormat()));
		}
	}

	protected int getDefaultIndex() {
		return m_iDefaultIndex;
	}
	protected void setDefaultIndex( int iIndex ) {
		m_iDefaultIndex = iIndex;
	}

	/**
	 * Writes the edited format back in one of three ways. It goes to the model when one was given,
	 * or is set as a selection format when a selection is being edited. Otherwise it goes to the
	 * cells, after checking whether the new alignment or merge setting would discard the contents
	 * of merged cells.
	 */
	protected void afterSetTabs() {
		try
		{
			BookModel bookModel = getBookModel();
			if (m_model != null) {
				m_model.setCellFormat(m_cellFormat);
			} else if (isSelectionFormat()) {
				bookModel.setSelectionFormat(m_selectionFormat);
			} else {
				checkAllowedSelectionAction(4);
				boolean fHAlignOrHMergeChanged = isCellFormat() ?
						m_cellFormat.wouldMergedCellsLoseData(((BookModelImpl)getBookModel().getBookModelImpl()).action()) :
						m_extendedFormat.getAlignmentFormat().wouldMergedCellsLoseData(bookModel.getSelectedRange());

				if (fHAlignOrHMergeChanged) {
					// The confirmation result picks the path: 1 clears the merge setting and
					// applies the rest, 2 returns without applying anything, and any other value
					// applies the format unchanged.
					switch (showConfirm(Resources.getResources(getJBook().getBook().getGroup()).getString(1073741824), 1)) {
						case 1:
							// drop the merge setting so no data is lost
							if (isCellFormat()) {
								m_cellFormat.setUndefined((short) 34, true);
							} else {
								m_extendedFormat.getAlignmentFormat().setUndefined(AlignmentFormat.eMergeCells);
							}
							break;
						case 2:
							return;
						default:
							break;
					}
				}
				if (isCellFormat()) {
					bookModel.setCellFormat(m_cellFormat);
				} else {
					bookModel.getSelectedRange().setExtendedFormat( m_extendedFormat );
				}
			}
		} catch (Throwable e) {
			// Any failure, including one thrown by the model, is shown to the user instead of
			// propagating.
			showError(e);
			}
	}

	/**
	 * Selection-format edits get no undoable edit (null); other edits are recorded as a region
	 * edit over the sheet view.
	 */
	protected UndoableEdit createUndoableEdit() throws F1Exception {
		return isSelectionFormat() ?
				null :
				com.f1j.ss.UndoableEdit.getRegionEdit (
					getJBook().getSSView(),
					getResourceString(1073741836));
	}

	private NumberFormat getNumberFormat() {
		return isCellFormat() ? m_cellFormat.number() : m_extendedFormat.getNumberFormat();
	}

	/**
	 * Checks the selection format first, then the cell format, and falls back to the extended
	 * format, which must then be non-null.
	 */
	private FontFormat getFontFormat() {
		return isSelectionFormat() ? m_selectionFormat.font() : isCellFormat() ? m_cellFormat.font() :
			m_extendedFormat.getFontFormat();
	}

	private ProtectionFormat getProtectionFormat() {
		return isCellFormat() ? m_cellFormat.protection() : m_extendedFormat.getProtectionFormat();
	}

	private ValidationFormat getValidationFormat() {
		return isCellFormat() ? m_cellFormat.validation() : m_extendedFormat.getValidationFormat();
	}

	private boolean isCellFormat() {
		return m_cellFormat != null;
	}

	private boolean isSelectionFormat() {
		return m_selectionFormat != null;
	}

	/**
	 * True if the row header, the column header or the top-left corner header is selected.
	 */
	private boolean isAnyHeaderSelected() {
		BookModel bookModel = getBookModel();
		return bookModel.isRowHeaderSelected() || bookModel.isColHeaderSelected() || bookModel.isTopLeftHeaderSelected();
	}
}
