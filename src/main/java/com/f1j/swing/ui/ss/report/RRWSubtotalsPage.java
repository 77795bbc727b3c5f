package com.f1j.swing.ui.ss.report;

import com.f1j.data.wizard.SubtotalCollection;
import com.f1j.swing.tools.ContainerImpl;
import com.f1j.swing.tools.TestCaseAPI;
import com.f1j.swing.tools.WizardData;
import com.f1j.util.Group;
import com.f1j.util.RscDialog;
import com.f1j.util.StringHelpers;
import com.f1j.util.ValueFormat;

import java.awt.FontMetrics;

import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * The <code>RRWSubtotalsPage</code> class provides the renderer for the wizard
 * page that is used to add subtotals to a generated report.
 */
class RRWSubtotalsPage extends RRWPage {
	RRWSubtotalsPage(RRWizard master) {
		super(master, 1073742088);
		this.setSameSize(true);
	}

	/*
	 * Initializes the subtotal radio buttons.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#initLayout()
	 */
	protected void initLayout() {
		super.initLayout();

		m_rdbDetail = this.getJRadioButton(1073873144);
		m_rdbSummary = this.getJRadioButton(1073873145);
	}

	/*
	 * Builds the column choice for the subtotals table. First, gets the standard
	 * number format strings and subtotal functions stored in the resources, then
	 * instantiates the DataTableModel with the column headers given as arguments
	 * and, finally, creates the DataTable and stores it in <m_tabSummary>.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#createCustomControl(com.f1j.util.RscDialog)
	 */
	public JComponent createCustomControl(RscDialog rdDlg) {

		switch (rdDlg.m_nID) {

		case 1073873143:

			m_strFormats = getJBook().getBook().getValueFormats(0,
					getJBook().getBook().getGroup().getBasicLocaleInfo());

			// Entry 0 of this list serves as the "none" function. The table model treats it as no
			// subtotal, and findFunction() falls back to it.
			m_strFunctions = TabDialog.fixUpEmptyStrings(tokenize(getRscString(1073742090)), 12,
					0); // allocate and fill in the blanks

			String[] summaryHeaders = tokenize(getRscString(1073742089));

			// Selecting this value makes the format cell read-only and clears it.
			m_datSummary = new SummaryTableModel(summaryHeaders, m_strFunctions[0]);

			m_tabSummary = new DataTable(m_datSummary, false);

			m_tabSummary.addEditor(createTableComboBox(m_strFunctions, false), 1);
			m_tabSummary.addEditor(createTableComboBox(m_strFormats, true, false), 2);

			// Rows take the combo box height so the function and format editors fit inside a cell.
			int iCellHeight = getTableComboBoxHeight();

			m_tabSummary.setRowHeight(iCellHeight);

			// *** Compute min./max./pref. column widths.
			//
			java.awt.FontMetrics fm = m_tabSummary.getFontMetrics(m_tabSummary.getFont());

			int iColWidth;

			//
			// Field names column
			//
			m_iCol0MinWidth = fm.stringWidth(summaryHeaders[0]);
			// This is only the header width; initPage() widens column 0 to the longest field name.
			m_tabSummary.setMinWidth(0, m_iCol0MinWidth);
			m_tabSummary.setPrefWidth(0, m_iCol0MinWidth);

			//
			// Functions column

			iColWidth = fm.stringWidth(summaryHeaders[1]);
			m_tabSummary.setMinWidth(1, iColWidth);

			// Get the max. width...
			for (int i = 0; i < m_strFunctions.length; ++i) {

				// The cell height is added to leave room for the combo box button. For example, a
				// 30 px name with an 18 px row height needs 48 px.
				int tmp = fm.stringWidth(m_strFunctions[i]) + iCellHeight; // add widget dimension!

				if (tmp > iColWidth)
					iColWidth = tmp;
			}

			// Only the functions column is capped at its widest entry. The formats column has no
			// maximum.
			m_tabSummary.setMaxWidth(1, iColWidth);
			m_tabSummary.setPrefWidth(1, iColWidth);

			//
			// Formats column

			iColWidth = fm.stringWidth(summaryHeaders[2]);
			m_tabSummary.setMinWidth(2, iColWidth);

			// Get the max. width...
			for (int i = 0; i < m_strFormats.length; ++i) {

				int tmp = fm.stringWidth(m_strFormats[i]) + iCellHeight; // add widget dimension!

				if (tmp > iColWidth)
					iColWidth = tmp;
			}

			m_tabSummary.setPrefWidth(2, iColWidth);
			//
			// ***

			JScrollPane scrl = new JScrollPane(m_tabSummary);

			m_tabSummary.setScrollPane(scrl);

			m_tabSummary.setWidths();

			return scrl;

		default:
			return super.createCustomControl(rdDlg);
		}
	}

	protected void afterInitPage() {
		m_tabSummary.editCellAt(0, 1); // ensure active editing session
	}

	/*
	 * The first time the wizard page is initialized, fills the DataTable with
	 * the data stored in the corresponding SubtotalModel and selects the radio
	 * button matching the subtotal detail setting. If there aren't any available
	 * columns, the DataTable stays empty.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#initPage(com.f1j.swing.tools.WizardData)
	 */
	protected void initPage(WizardData oWizData) throws Throwable {

		super.initPage(oWizData);

		// The subtotal model is fetched on every visit, but the table is filled only on the first
		// one.
		m_collSubtotals = getRRData().getSubtotalModel();

		if (isFirstTimeInit()) {

			m_datSummary.removeAllRows();

			String[] availableColumns = m_collSubtotals.getAvailableSubtotalColumns();

			// With no available columns the table stays empty, and column 0 keeps its header
			// width.
			if (availableColumns != null) {

				Object[] newRow = new Object[m_datSummary.getColumnCount()];

				java.awt.FontMetrics fm = m_tabSummary.getFontMetrics(m_tabSummary.getFont());

				int iCol0MinWidth = m_iCol0MinWidth; // start with the former minimum width for the 1st column

				for (int i = 0; i < availableColumns.length; ++i) {
					newRow[0] = availableColumns[i];

					int idx = m_collSubtotals.getSubTotalFunction(availableColumns[i]);

					// A negative function index shows an empty selection instead of indexing the
					// array.
					newRow[1] = new TableComboBoxModel(m_strFunctions, (idx < 0) ? "" : m_strFunctions[idx]);

					String fmt = m_collSubtotals.getSubTotalFormat(availableColumns[i]);

					newRow[2] = new TableComboBoxModel(m_strFormats, (fmt == null) ? "" : fmt);

					m_datSummary.addRow(newRow);

					int iColWidth0 = fm.stringWidth(availableColumns[i]);

					if (iColWidth0 > iCol0MinWidth)
						iCol0MinWidth = iColWidth0;
				}

				m_tabSummary.setMinWidth(0, iCol0MinWidth);
				m_tabSummary.setPrefWidth(0, iCol0MinWidth);
				
				m_tabSummary.setWidths();
			}

			m_rdbDetail.setSelected(m_collSubtotals.isSubtotalDetail());
			m_rdbSummary.setSelected(!m_collSubtotals.isSubtotalDetail());
		}
	}

	private static int find(String[] oaItems, String str) {
		for (int i = 0; i < oaItems.length; i++) {
			if (StringHelpers.equals(str, oaItems[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Names match ignoring case. Null or unknown names give 0, the "none" entry, so they are
	 * stored as no subtotal.
	 */
	private int findFunction(String strFun) {
		if (strFun != null) {
			for (int i = 0; i < m_strFunctions.length; i++) {
				if (strFun.equalsIgnoreCase(m_strFunctions[i])) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * A null format gives null. Otherwise the text is parsed with the book's locale under the book
	 * lock, which the finally block always releases. Unparseable text throws with a resource
	 * message, and that aborts advance().
	 */
	private String getFormatString(String str) throws Throwable {

		if (str != null) {

			getJBook().getLock();

			try {

				Group grp = getJBook().getBook().getGroup();

				ValueFormat vf = new ValueFormat();

				if (!vf.parse(grp, grp.getStringParser(str), null, grp.getBasicLocaleInfo()))
					throw new Throwable(getRscString(16));

				return vf.unparse(grp);
			}
			finally {
				getJBook().releaseLock();
			}
		}
		return null;
	}

	/*
	 * Iterates through the model of the subtotals table and rebuilds the
	 * subtotal columns of the current SubtotalCollection. The index of the
	 * function is stored directly, while the format is parsed and normalized,
	 * and only kept when a real subtotal function has been selected.
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#advance()
	 */
	protected boolean advance() throws Throwable {

		// When the base page refuses to advance, the stored subtotals are left untouched.
		if (!super.advance())
			return false;

		int nRows = m_datSummary.getRowCount();

		// The collection is rebuilt from scratch. Rows with a blank field or function are dropped,
		// not kept from an earlier pass.
		m_collSubtotals.clearSubtotalColumns();

		for (int i = 0; i < nRows; i++) {

			String field = m_datSummary.getString(i, 0); // field name

			if (!StringHelpers.isNullOrEmpty(field, true)) {

				String fn = m_datSummary.getString(i, 1); // subtotal function

				if (!StringHelpers.isNullOrEmpty(fn, true)) {

					int nFnCode = findFunction(fn);

					String strStyle = null;

					// Pick up the format only when a real subtotal function has been selected
					//
					if (nFnCode > 0) {
						// Code 0 is the "none" entry, so any format left in such a row is
						// discarded.
						strStyle = m_datSummary.getString(i, 2);
						strStyle = getFormatString(strStyle);
					}

					m_collSubtotals.addSubtotalColumn(field, nFnCode, strStyle);
				}
			}
		}

		// The grand total is turned on in both branches; only the detail flag follows the radio
		// buttons.
		if (m_rdbDetail.isSelected()) { // generate detail
			m_collSubtotals.setSubtotalDetail(true);
			m_collSubtotals.setSubtotalGrand(true);
		}
		else { // summary ?
			m_collSubtotals.setSubtotalDetail(false);
			m_collSubtotals.setSubtotalGrand(true);
		}
		return true;
	}

	/*
	 * Reuses code from advance()
	 * 
	 * @see com.f1j.swing.ui.ss.report.RRWPage#retreat()
	 */
	protected boolean retreat() throws Throwable {
		// Going back commits the table too. A bad format makes advance() throw, which also blocks
		// the retreat; its boolean result is ignored.
		advance();
		return super.retreat();
	}

	/*
	 * The <code>SummaryTableModel</code> class wraps rows of selectable
	 * subtotal functions and value formats.
	 */
	public class SummaryTableModel extends DataTableModel {
		public SummaryTableModel(String[] as) {
			super(as);
		}

		public SummaryTableModel(String[] as, String none) {
			this(as);

			m_strNone = none;
		}

		public boolean isCellEditable(int row, int col) {

			boolean result = false;

			switch (col) {

			case 1:
				result = true;
				break;

			case 2:
				// The format cell is editable only when the row has a function other than the
				// "none" entry, compared ignoring case.
				String strFn = ((TableComboBoxModel) getValueAt(row, 1)).getSelectedItem();
				result = !StringHelpers.isNullOrEmpty(strFn) && !strFn.equalsIgnoreCase(m_strNone);
				break;
			}

			return result;
		}

		public void setValueAt(Object val, int row, int col) {

			switch (col) {
			case 1: // Subtotal function combo box
			case 2: // Subtotal value format combo box
				setSelectedItem(row, col, val);
				// The whole row is refreshed because changing the function also changes whether
				// the format cell can be edited.
				fireTableRowsUpdated(row, row);
				break;

			default:
				super.setValueAt(val, row, col);
			}

			// The recursive call clears column 2 and stops there, since that call has col == 2.
			if (col == 1 && m_strNone.equalsIgnoreCase((String) val))
				setValueAt("", row, 2); // reset the format of this row
		}

		private String m_strNone;
	}

	protected TestCaseAPI createTestCaseAPI() {
		return new TestCaseAPIImpl();
	}

	private String[] m_strFormats;
	private String[] m_strFunctions;
	private JRadioButton m_rdbDetail;
	private JRadioButton m_rdbSummary;

	private DataTable m_tabSummary = null;

	private SummaryTableModel m_datSummary;

	private SubtotalCollection m_collSubtotals;

	private int m_iCol0MinWidth;

	class TestCaseAPIImpl extends ContainerImpl.TestCaseAPIImpl {
		public void setSubTotal(int iRow, int iFunIdx0, int iFunIdx1) {
			// Both selections go to column 1. The second one, when not negative, overrides the
			// first.
			m_datSummary.setValueAt(((TableComboBoxModel)m_datSummary.getValueAt(iRow, 1)).getItems()[iFunIdx0], iRow, 1);
			if(iFunIdx1 >= 0) {
				m_datSummary.setValueAt(((TableComboBoxModel)m_datSummary.getValueAt(iRow, 1)).getItems()[iFunIdx1], iRow, 1);
			}
		}

	}
}
