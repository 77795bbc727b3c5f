package com.f1j.swing.ui.ss.matrix;

import com.f1j.data.wizard.SubtotalCollection;
import com.f1j.swing.tools.ContainerImpl;
import com.f1j.swing.tools.TestCaseAPI;
import com.f1j.swing.ui.ss.report.DataTable;
import com.f1j.swing.ui.ss.report.DataTableModel;
import com.f1j.swing.ui.ss.report.TableComboBoxModel;
import com.f1j.util.Group;
import com.f1j.util.RscDialog;
import com.f1j.util.StringHelpers;
import com.f1j.util.ValueFormat;

import java.awt.FontMetrics;

import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * Subtotals page of the listing wizard
 */
public class WizardSubtotals extends WizardPage {
    // data
    private String[] m_strFormats;                 // array of suggested value formats
    private String[] m_strFunctions;               // array of subtotal functions
    private JRadioButton m_rdbDetail;                // handle to Detail radio button
    private JRadioButton m_rdbSummary;               // handle to Summary radio button
    private int m_iCol0MinWidth;                // min width for first column of summary table
    private DataTable m_tabSummary = null;        // summary table
    private SummaryTableModel m_datSummary;                // summary table data
    private SubtotalCollection m_collSubtotals;               // subtotals definition

    WizardSubtotals(ListingWizard wizard) {
        // Pass this resource ID up unchanged; the base page uses it for its own layout.
        super(wizard, 1073741864);
    }

    /**
     * Initialize page control handles.
     */
    protected void initLayout() {
        super.initLayout();
        m_rdbDetail = getJRadioButton(1073872914);
        m_rdbSummary = getJRadioButton(1073872915);
    }

    /**
     * Initialize subtotals table model, set combo box contents for formats.
     *
     * @param dialog dialog control being created
     */
    public JComponent createCustomControl(RscDialog dialog) {
        // Only this control ID gets the custom subtotal table. Every other control is built by the
        // base page.
        switch (dialog.m_nID) {
            case 1073872913: {
                // get the supported formats for the current locale
                m_strFormats = getJBook().getBook().getValueFormats(0,
                        getJBook().getBook().getGroup().getBasicLocaleInfo());
                // split up the functions string into individual functions
                m_strFunctions = com.f1j.swing.ui.ss.report.TabDialog.fixUpEmptyStrings(tokenize(
                        getRscString(1073741866)), 11, 0);
                // set up the table
                String strHeader = getRscString(1073741865);
                // At least three header entries are required, because headers 0 to 2 are indexed
                // below.
                String[] strHeaders = tokenize(strHeader);
                // Element 0 of the function list serves as the "None" function. findFunction falls
                // back to index 0, and the model compares against this string.
                m_datSummary = new WizardSubtotals.SummaryTableModel(strHeaders, m_strFunctions[0]);
                m_tabSummary = new DataTable(m_datSummary, false);
                // add the functions list to the table
                m_tabSummary.addEditor(
                        createTableComboBox(m_strFunctions, false), 1);
                // add the formats list to the table
                m_tabSummary.addEditor(
                        createTableComboBox(m_strFormats, true, false), 2);
                // determine the table's row height
                int iHeight = getTableComboBoxHeight();
                // The row height is also the extra width added to each combo column below.
                m_tabSummary.setRowHeight(iHeight);
                // get the font info from the table
                FontMetrics fm = m_tabSummary.getFontMetrics(m_tabSummary.getFont());
                // set the first column's min & preferred width
                m_iCol0MinWidth = fm.stringWidth(strHeaders[0]);
                // This is only the header width. initPage widens column 0 to the widest field
                // heading once the rows are loaded.
                m_tabSummary.setMinWidth(0, m_iCol0MinWidth);
                m_tabSummary.setPrefWidth(0, m_iCol0MinWidth);
                // determine the second column's min & preferred width
                int iCol1MinWidth = fm.stringWidth(strHeaders[1]);
                m_tabSummary.setMinWidth(1, iCol1MinWidth);
                // iterate the list of functions & get the width of the longest
                for (int i = 0; i < m_strFunctions.length; i++) {
                    // The row height is added to the text width. For example, a 60 px name with a
                    // 20 px row height needs 80 px.
                    int iStringWidth = fm.stringWidth(m_strFunctions[i]) + iHeight;
                    if (iStringWidth > iCol1MinWidth)
                        iCol1MinWidth = iStringWidth;
                }
                // set the second column's max & preferred width
                m_tabSummary.setMaxWidth(1, iCol1MinWidth);
                // Column 1 gets a maximum width as well, so it never grows past its widest
                // function. Column 2 gets only a preferred width.
                m_tabSummary.setPrefWidth(1, iCol1MinWidth);
                // determine the third column's min & preferred width
                int iCol2MinWidth = fm.stringWidth(strHeaders[2]);
                m_tabSummary.setMinWidth(2, iCol2MinWidth);
                // iterate the formats list & get the width of the widest
                for (int i = 0; i < m_strFormats.length; i++) {
                    int iStringWidth = fm.stringWidth(m_strFormats[i]) + iHeight;
                    if (iStringWidth > iCol2MinWidth)
                        iCol2MinWidth = iStringWidth;
                }
                // set the third column's preferred width
                m_tabSummary.setPrefWidth(2, iCol2MinWidth);
                JScrollPane scrSubtotals = new JScrollPane(m_tabSummary);
                // Give the table its scroll pane before setWidths computes the column sizes.
                m_tabSummary.setScrollPane(scrSubtotals);
                // set the column widths based on the current table data
                m_tabSummary.setWidths();
                return scrSubtotals;
            }
            default:
                return super.createCustomControl(dialog);
        } // switch
    }

    /**
     * Start editor for the first model row and the function column.
     */
    protected void afterInitPage() {
        // Start editing the function cell of the first row when the page opens.
        m_tabSummary.editCellAt(0, 1);
    }

    /**
     * Prepare page data from the subtotals definition.
     *
     * @param data initialization data
     */
    protected void initPage(com.f1j.swing.tools.WizardData data) throws Throwable {
        // The subtotal model is fetched again on every visit, but the rows are rebuilt only on the
        // first visit. Later visits keep the table as the user left it.
        super.initPage(data);
        // get a shortcut to the "current" subtotals definition object
        m_collSubtotals = getMatrixRangeListingDef().getSubtotalModel();
        // load page data from definition
        if (isFirstTimeInit()) {
            // remove all data rows
            m_datSummary.removeAllRows();
            // get the array of available column headings
            String[] strHeadings = m_collSubtotals.getAvailableSubtotalColumns();
            // With no available columns the table stays empty, but the radio buttons are still set
            // from the definition.
            if (strHeadings != null) {
                // allocate a temporary value array
                Object[] oValues = new Object[m_datSummary.getColumnCount()];
                // get the table's font metric info
                FontMetrics fm = m_tabSummary.getFontMetrics(m_tabSummary.getFont());
                // get the minimum width for the first column
                int iCol0MinWidth = m_iCol0MinWidth;
                // iterate the list
                for (int j = 0; j < strHeadings.length; j++) {
                    // place the label in the first column
                    oValues[0] = strHeadings[j];
                    // get the field's subtotal function
                    int iFunc = m_collSubtotals.getSubTotalFunction(strHeadings[j]);
                    // create a combo box object w/ it's initial content
                    oValues[1] = new TableComboBoxModel(
                            m_strFunctions, (iFunc < 0 ? "" : m_strFunctions[iFunc]));
                    // get the field's format string
                    String strFmt = m_collSubtotals.getSubTotalFormat(strHeadings[j]);
                    // create a combobox for the format
                    oValues[2] = new TableComboBoxModel(
                            m_strFormats, (strFmt == null ? "" : strFmt));
                    // insert the row data
                    m_datSummary.addRow(oValues);
                    // determine the width of the heading
                    int iStringWidth = fm.stringWidth(strHeadings[j]);
                    // keep track of the width of the widest string
                    if (iStringWidth > iCol0MinWidth)
                        iCol0MinWidth = iStringWidth;
                }
                // set the first column's min & preferred width
                m_tabSummary.setMinWidth(0, iCol0MinWidth);
                // Column 0 is widened only, never narrowed below the header width.
                m_tabSummary.setPrefWidth(0, iCol0MinWidth);
                m_tabSummary.setWidths();
            }
            // Exactly one of the two buttons is selected, and it mirrors the detail flag.
            m_rdbDetail.setSelected(m_collSubtotals.isSubtotalDetail());
            m_rdbSummary.setSelected(!m_collSubtotals.isSubtotalDetail());
        }
    }

    /**
     * Get the index of the subtotal function for the passed string.
     *
     * @param strFunc subtotal function as displayed in the dialog
     * @return index of the subtotal function
     */
    private int findFunction(String strFunc) {
        // search the list of subtotal functions
        if (strFunc != null) {
            // The match ignores case. Null or unknown text maps to index 0, which is "None".
            for (int i = 0; i < m_strFunctions.length; i++) {
                // is this the one we're looking for?
                if (strFunc.equalsIgnoreCase(m_strFunctions[i]))
                    return i;
            }
        }
        // return the first ("None") function value
        return 0;
    }

    /**
     * Get the canonical format string for the input format string.
     *
     * @param strInput the input format string
     * @return canonical format string
     */
    private String getFormatString(String strInput) throws Throwable {
        // is there an input string?
        if (strInput != null) {
            String strRet = null;
            // Hold the book lock while the group parses the format. The finally block releases it
            // even when parsing fails.
            getJBook().getLock();
            try {
                Group group = getJBook().getBook().getGroup();
                ValueFormat formatTmp = new ValueFormat();
                // parse the string
                if (formatTmp.parse(group,
                        group.getStringParser(strInput),
                        null, group.getBasicLocaleInfo())) {
                    // retrieve the format in canonical string form
                    strRet = formatTmp.unparse(group);
                } else
                    // invalid format string
                    throw new Throwable(getRscString(16));
            } finally {
                getJBook().releaseLock();
            }
            // Returns the canonical form produced by unparse, not the text as typed.
            return strRet;
        }
        // no format string given
        return null;
    }

    /**
     * Extract the subtotal definitions
     */
    protected boolean advance() throws Throwable {
        // If the base page refuses to advance, the subtotal definition is left untouched.
        if (!super.advance())
            return false;
        // get the row count
        int iRows = m_datSummary.getRowCount();
        // wipe the current subtotals definition
        m_collSubtotals.clearSubtotalColumns();
        for (int i = 0; i < iRows; i++) {
            // get the field name string
            String strTmp = m_datSummary.getString(i, 0);
            // add to list if non-empty
            if (!StringHelpers.isNullOrEmpty(strTmp, true)) {
                // get the function string
                String strFunc = m_datSummary.getString(i, 1);
                if (!StringHelpers.isNullOrEmpty(strFunc, true)) {
                    // determine the function
                    int iFunc = findFunction(strFunc);
                    // The "None" function (index 0) is stored with a null format. The format cell
                    // is ignored for it.
                    String strFmt = null;
                    // if function is not "None" then get the format string
                    if (iFunc > 0)
                        strFmt = getFormatString(m_datSummary.getString(i, 2));
                    // add subtotal column to collection
                    m_collSubtotals.addSubtotalColumn(strTmp, iFunc, strFmt);
                }
            }
        }
        // Grand totals are turned on in both branches. Only the detail flag follows the radio
        // buttons.
        if (m_rdbDetail.isSelected()) {
            // turn subtotals on
            m_collSubtotals.setSubtotalDetail(true);
            // turn grand totals on
            m_collSubtotals.setSubtotalGrand(true);
        } else {
            // turn off subtotals
            m_collSubtotals.setSubtotalDetail(false);
            // turn on grand totals
            m_collSubtotals.setSubtotalGrand(true);
        }
        return true;
    }

    /**
     * Append the subtotal definitions before leaving this page
     */
    protected boolean retreat() throws Throwable {
        // Saves the edits before going back, and the result of advance is ignored. A format error
        // thrown here prevents the retreat.
        advance();
        return super.retreat();
    }

    /**
     * Summary table model. Displays selected fields and the functions
     * & format strings assigned.
     */
    public class SummaryTableModel extends DataTableModel {
        /**
         * This is the function text that disables the format column and clears the format cell.
         */
        private String m_strNone;

        public SummaryTableModel(String[] columnHeaders) {
            super(columnHeaders);
        }

        public SummaryTableModel(String[] columnHeaders, String strNone) {
            this(columnHeaders);
            m_strNone = strNone;
        }

        /**
         * Column 0 is never editable. Column 2 is editable only while a function other than "None"
         * is selected.
         */
        public boolean isCellEditable(int rowIndex, int colIndex) {
            // assume can't edit
            boolean bReturn = false;
            // determine column editability
            switch (colIndex) {
                case 1:
                    // function entity is editable
                    bReturn = true;
                    break;
                case 2: {
                    // get the function at this row
                    TableComboBoxModel comboModel = (TableComboBoxModel) getValueAt(rowIndex, 1);
                    String strFunc = comboModel.getSelectedItem();
                    // can't edit if no function or the "None" function is selected
                    bReturn = !(StringHelpers.isNullOrEmpty(strFunc)) &&
                            (!strFunc.equalsIgnoreCase(m_strNone));
                }
                break;
            } // switch
            return bReturn;
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 1:
                case 2:
                    // Columns 1 and 2 change the combo box selection rather than replacing the
                    // cell object.
                    setSelectedItem(rowIndex, columnIndex, aValue);
                    fireTableRowsUpdated(rowIndex, rowIndex);
                    break;
                default:
                    super.setValueAt(aValue, rowIndex, columnIndex);
            } // switch
            // Choosing "None" also blanks the format. The recursive call targets column 2, so it
            // goes only one level deep.
            if (columnIndex == 1) {
                // handle special condition
                if (m_strNone.equalsIgnoreCase((String) aValue))
                    // clear format spec for current entity
                    setValueAt("", rowIndex, 2);
            }
        }
    }

    @Override
    protected TestCaseAPI createTestCaseAPI() {
        return new TestCaseAPIImpl();
    }

    class TestCaseAPIImpl extends ContainerImpl.TestCaseAPIImpl {
        TestCaseAPIImpl() {
            super();
        }

        /**
         * The indexes refer to each combo box's item list. A negative formatIndex leaves the
         * format unchanged.
         */
        public void setSubTotal(int rowIndex, int functionIndex, int formatIndex) {
            TableComboBoxModel funcModel = (TableComboBoxModel) m_datSummary.getValueAt(rowIndex, 1);
            // This goes through setValueAt, so choosing "None" also clears the format, as in the
            // dialog.
            m_datSummary.setValueAt(funcModel.getItems()[functionIndex], rowIndex, 1);

            if (formatIndex >= 0) {
                TableComboBoxModel formatModel = (TableComboBoxModel) m_datSummary.getValueAt(rowIndex, 2);
                m_datSummary.setValueAt(formatModel.getItems()[formatIndex], rowIndex, 2);
            }
        }

        public void setShowSubtotals(boolean show) {
            // Only the Detail button is set, and advance reads only that button.
            m_rdbDetail.setSelected(show);
        }
    }

}
