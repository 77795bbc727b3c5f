/*
 * Loads the book's report parameters into a three-tab panel: report and view tables whose names
 * and types can be edited, and a system table where only values and export flags can change. Edits
 * are then written back to the book's parameter collection. init() must run before set(), because
 * it sets m_book and m_rpc, fills the rows and appends a blank entry row to the report and view
 * tables. set() ends pending edits and checks names across all three tables. It then writes system
 * values, creates or updates the other parameters, clears query caches for changed defaults and
 * deletes dropped parameters.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.Source;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.DefinedName;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.report.ReportParameterCollectionImpl;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.DlgUnits;
import com.f1j.swing.tools.JTextField;
import com.f1j.util.F1Exception;
import com.f1j.util.RscBase;
import com.f1j.util.StringArray;
import com.f1j.util.StringHelpers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class ParameterPanel extends JPanel
{
    /**
     * Column indexes shared by every table model and every row array built here; each row holds
     * exactly four cells in this order.
     */
    private final static int NAME_COL = 0, TYPE_COL = 1, VALUE_COL = 2,
                             XLS_COL = 3;

    private final Dialog m_parent;
    private final BookModel m_bookModel;
    /**
     * Type labels taken from the report table; they seed every type combo box, and index 0 is the
     * type given to each blank row.
     */
    private final String[] m_strTypes;
    private final String[] m_strHeadings;
    private final SystemParamsDataTable m_tabSystemParams;
    private final ReportParamsDataTable m_tabReportParams;
    private final ViewParamsDataTable m_tabViewParams;
    /**
     * Assigned by init(); isChangeable, set() and the table models all dereference it, so none of
     * them may run before init().
     */
    private ReportParameterCollection m_rpc;
    /**
     * Assigned by init() from the book model; findQuery reads its data sources and setTable reads
     * its group when checking new names.
     */
    private BookImpl m_book;

    public ParameterPanel(Dialog parent, BookModel bookModel)
    {
        m_parent = parent;
        m_bookModel = bookModel;
        // Headings come from one tokenized resource string; adjustTableWidths reads tokens 0 to 3,
        // so the string must yield at least four.
        m_strHeadings = DialogResourceManager.tokenize
                (parent.getImplString(1073741889));

        m_tabSystemParams = new SystemParamsDataTable
                (new SystemParamsTableModel(m_strHeadings));

        m_tabReportParams = new ReportParamsDataTable
                (new ReportParamsTableModel(m_strHeadings));

        m_tabViewParams = new ViewParamsDataTable
                (new ViewParamsTableModel(m_strHeadings));

        // Read before the width pass because adjustTableWidths sizes the type column from these
        // labels.
        m_strTypes = m_tabReportParams.getParamStrings();
        adjustTableWidths(m_tabReportParams);
        adjustTableWidths(m_tabViewParams);
        adjustTableWidths(m_tabSystemParams);
        // Called again at the end of init() once the tables hold rows.
        setWidths();

        ParameterTabPanel tabParameters = new ParameterTabPanel
                (m_tabReportParams.getScrollPanel(),
                 1073742119);
        // Passing -1 makes ParameterTabPanel add no label under the view table.
        ParameterTabPanel tabViewParameters = new ParameterTabPanel
                (m_tabViewParams.getScrollPanel(), -1);
        ParameterTabPanel tabSystemParameters = new ParameterTabPanel
                (m_tabSystemParams.getScrollPanel(),
                 1073742120);

        JTabbedPane tpParams = new JTabbedPane();

        // The first three tokens title the report, view and system tabs, in the order the tabs are
        // added below.
        String[] strTabs = DialogResourceManager.tokenize
                (parent.getImplString(1073741890));
        tpParams.add(strTabs[0], tabParameters);
        tpParams.add(strTabs[1], tabViewParameters);
        tpParams.add(strTabs[2], tabSystemParameters);
        add(tpParams);

    }

    /**
     * Names of the non-system parameters loaded by init(); set() deletes those that no longer
     * appear in either editable table.
     */
    private StringArray m_saParamNames = new StringArray();

    void init()
            throws Throwable
    {
        m_book = (BookImpl) m_bookModel.getBook();
        String value;
        boolean isInternal;
        // The same array is passed to every addRow call below, and each row gets a freshly built
        // TableComboBoxModel for its type cell.
        Object[] rowData = new Object[4];
        m_rpc = m_book.getReportParameterCollection();
        // The collection is updated from the book's data sources before get(), so the rows below
        // are built from the updated parameter list.
        m_rpc.updateParameters(m_book.getDataSourceCollection());
        ReportParameter[] rp = m_rpc.get();
        int rpSize = rp.length;
        StringArray rpArr = new StringArray();
        StringArray vpArr = new StringArray();
        for (int i = 0; i < rpSize; i++)
        {
            ReportParameter deo = rp[i];
            // ODA and output parameters get no row and are not recorded in m_saParamNames, so
            // set() can neither edit nor delete them.
            isInternal = deo.isODA() || deo.isOutput();
            value = deo.getName();

            if (!isInternal)
            {
                // Fixed parameters are shown with a trailing " *"; for example "Region" is shown
                // as "Region *", and the models' getString returns "Region" again.
                if (value != null && !isChangeable(value))
                    value += " *";
                rowData[NAME_COL] = value;
                // The combo model preselects the table's label for this parameter's short type.
                rowData[TYPE_COL] = new TableComboBoxModel
                        (m_strTypes,
                         m_tabReportParams.getActuateParamType
                                 (deo.getType().getShortType()));
                value = deo.getFormattedDefaultValueLocal();
                rowData[VALUE_COL] = ((value == null) ? "" : value);
                // The export column shows the inverse of the stripped flag, so a stripped
                // parameter appears unchecked.
                rowData[XLS_COL] = Boolean.valueOf(!deo.isStripped());

                // System parameters are kept out of m_saParamNames, so the deletion pass in set()
                // never removes them.
                if (deo.isSystem())
                    m_tabSystemParams.getDataTableModel().addRow(rowData);
                else
                {
                    m_saParamNames.add(deo.getName());

                    if (deo.isView())
                    {
                        vpArr.add(deo.getName());
                        m_tabViewParams.getDataTableModel().addRow(rowData);
                    }
                    else
                    {
                        rpArr.add(deo.getName());
                        m_tabReportParams.getDataTableModel().addRow(rowData);
                    }
                }
            }
        }

        // Each editable table is handed the names it was loaded with, kept separately for report
        // and view rows.
        m_tabReportParams.setOriginalNames(rpArr);
        m_tabViewParams.setOriginalNames(vpArr);

        // A blank trailing row is added for entering a new parameter;
        // ReportParamsTableModel.setValueAt appends another whenever this one gets a name.
        rowData[NAME_COL] = "";
        rowData[TYPE_COL] = new TableComboBoxModel
                (m_strTypes, m_strTypes[0]);
        rowData[VALUE_COL] = "";
        rowData[XLS_COL] = Boolean.FALSE;
        m_tabReportParams.getDataTableModel().addRow(rowData);
        // A separate combo model is built so the view table's blank row does not share the report
        // row's model.
        rowData[TYPE_COL] = new TableComboBoxModel
                (m_strTypes, m_strTypes[0]);
        m_tabViewParams.getDataTableModel().addRow(rowData);
        setWidths();
    }

    /**
     * Null names and names the collection does not know count as changeable, so new rows are
     * always editable; otherwise the parameter's own isNameAndTypeChangeable decides.
     */
    private boolean isChangeable(String paramName)
    {
        boolean bChangeable = true;
        if (paramName != null)
        {
            ReportParameter rp = m_rpc.findParameter(paramName);
            if (rp != null)
                bChangeable = rp.isNameAndTypeChangeable();
        }

        return bChangeable;
    }

    /**
     * All checks run before any write. System names fill names first, then setTable appends report
     * and view names, so a name used twice in any table or across tables is rejected before
     * anything changes.
     */
    void set()
            throws Throwable
    {
        // Pending cell edits are committed first; an invalid last edit makes closeTable throw a
        // silent exception, ending set() before any table is read.
        closeTable(m_tabReportParams);
        closeTable(m_tabViewParams);
        closeTable(m_tabSystemParams);
        StringArray names = new StringArray();

        String name = null;
        int iSize = m_tabSystemParams.getDataTableModel().getRowCount();
        try
        {
            for (int iRow = 0; iRow < iSize; iRow++)
            {
                name = m_tabSystemParams.getDataTableModel().
                        getString(iRow, NAME_COL);
                if (name != null)
                {
                    // A name repeated among the system rows raises a DialogDataException on the
                    // system table, with a resource message formatted with the name.
                    if (names.find(name) >= 0)
                        throw new DialogDataException
                                (m_tabSystemParams, new Throwable
                                        (RscBase.formatString
                                                (m_parent.getImplString
                                                        (1073742030),
                                                 name)));

                    // The system table has no type lookup of its own, so its type label is
                    // converted through the report table's getReportParamTypeFromName.
                    ReportParameter.Value.validate(
                            (BookImpl) m_bookModel.getBook(),
                            m_tabReportParams.getReportParamTypeFromName
                                    (m_tabSystemParams.getDataTableModel().
                                            getString(iRow, TYPE_COL)),
                            m_tabSystemParams.getDataTableModel().
                                    getString(iRow, VALUE_COL),
                            name, name);
                    names.add(name);
                }
            }
            m_tabReportParams.setTable(names);
            m_tabViewParams.setTable(names);
        } catch (F1Exception e)
        {
            // The logging call runs only when assertions are enabled.
            assert Debug.logException(e);

            // Errors 31 and 73 get their own formatted messages built from the value last held in
            // name; any other F1Exception is wrapped as it is.
            if (e.getError() == 31)
            {
                throw new DialogDataException(m_tabReportParams,
                                              new Throwable(RscBase.formatString
                                                      (m_parent.getImplString(
                                                              1073741891),
                                                       name)));
            } else if (e.getError() == 73)
            {
                throw new DialogDataException(m_tabReportParams,
                                              new Throwable(RscBase.formatString
                                                      (m_parent.getImplString(
                                                              1073741894),
                                                       name)));
            } else
            {
                throw new DialogDataException(m_tabReportParams, e);
            }
        }

        // Second pass over the system rows changes only default value, current value and stripped
        // flag; names and types are never written.
        iSize = m_tabSystemParams.getDataTableModel().getRowCount();
        for (int iRow = 0; iRow < iSize; iRow++)
        {
            name = m_tabSystemParams.getDataTableModel().
                    getString(iRow, NAME_COL);

            String dval = m_tabSystemParams.getDataTableModel().
                    getString(iRow, VALUE_COL);

            try
            {
                ReportParameter rp = m_rpc.findParameter(name);
                if (rp != null)
                {
                    rp.setDefaultValueLocalEx(dval);

                    // The default is set from the cell in every case, while the current value is
                    // set only when the cell is non-null.
                    if (dval != null)
                        rp.setValueLocalEx(dval);

                    rp.setStripped(!
                            m_tabSystemParams.getDataTableModel().
                                    getBoolean(iRow, XLS_COL));
                }
            } catch (F1Exception e)
            {
                // Failures here are thrown as plain Throwable rather than DialogDataException, so
                // no table is attached to them.
                if (e.getError() == 31)
                {
                    throw new Throwable(RscBase.formatString
                            (m_parent.getImplString(1073741891),
                             name));
                } else
                {
                    throw new Throwable(name);
                }
            }
        }

        // names is emptied and reused to collect every name that setParameters processes in the
        // report and view tables.
        names.clear();
        StringArray changedNames = new StringArray();
        m_tabReportParams.setParameters(changedNames, names);
        m_tabViewParams.setParameters(changedNames, names);

        // A loaded name missing from both tables is deleted from the collection only if it still
        // exists and is changeable.
        for (int i = m_saParamNames.getSize() - 1; i >= 0; --i)
        {
            String deleteName = m_saParamNames.getString(i);
            if (names.find(deleteName) < 0)
            {
                if (isChangeable(deleteName))
                {
                    ReportParameter rp = m_rpc.findParameter(deleteName);
                    if (rp != null)
                        m_rpc.delete(deleteName);
                }
            }
        }
    }

    /**
     * Only a table that is still editing is touched; an invalid last edit is reported through
     * m_parent.throwSilentException.
     */
    private void closeTable(DataTable dataTable)
            throws com.f1j.swing.tools.Dialog.SilentException
    {
        if (dataTable.isEditing())
        {
            dataTable.stopAllEditing();

            if (!dataTable.isLastEditValid())
                m_parent.throwSilentException();
        }
    }

    /**
     * Scans queries of type-0 sources and returns the first whose parameter list holds a name
     * matching by StringHelpers.equals, or null. With onlyIfCacheFilled, queries whose cache is
     * empty are skipped, which the clearing loop in setParameters depends on.
     */
    private JdbcQuery findQuery(String name, boolean onlyIfCacheFilled)
            throws Exception
    {
        JdbcQuery query = null;

        DataSourceCollection ds = m_book.getDataSourceCollection();
        if (ds == null)
            return query;

        Source[] aSource = ds.get();
        if (aSource == null)
            return query;

        for (int i = 0; i < aSource.length; ++i)
        {
            Source source = aSource[i];

            // type 0: JDBC data source
            if (source.getType() == 0)
            {
                DataQuery[] adq = source.getDataQueryCollection().get();

                if (adq == null)
                    continue;

                for (int j = 0; j < adq.length; ++j)
                {
                    if (onlyIfCacheFilled)
                    {
                        if (!adq[j].isCacheFilled())
                            continue;
                    }

                    // Each query of a type-0 source is cast to JdbcQuery.
                    JdbcQuery jdbcQuery = (JdbcQuery) adq[j];
                    DatabaseQueryParamCollection qparams =
                            jdbcQuery.getParameterCollection();
                    if (qparams != null)
                    {
                        DatabaseQueryParameter[] adqp =
                                null;

                        // A failure reading a query's parameters is swallowed, leaving adqp null
                        // so that query is skipped.
                        try
                        {
                            adqp = qparams.get();
                        } catch (Throwable t)
                        {
                            // parameters unavailable, skip this query
                        }

                        if (adqp != null)
                        {
                            for (int k = 0; k < adqp.length; ++k)
                            {
                                DatabaseQueryParameter dqp = adqp[k];
                                if (StringHelpers.equals(dqp.getName(), name,
                                                         true, false, true))
                                {
                                    // got one!
                                    query = jdbcQuery;
                                    return query;
                                }
                            }
                        }
                    }
                }
            }
        }

        return query;
    }

    /**
     * Sizes columns from font metrics. Name and value get the widest of the name heading and all
     * system parameter names. The type column is capped at the widest type label plus a combo-box
     * height; e.g. a 60-pixel label and 20-pixel combo height give 80 pixels unless the heading is
     * wider. The export column is fixed to its heading.
     */
    private void adjustTableWidths(DataTable dataTable)
    {
        FontMetrics fm = dataTable.getFontMetrics(dataTable.getFont());

        // The value column's minimum is set before iWidth is reused for the name column.
        dataTable.setMinWidth(2, fm.stringWidth(m_strHeadings[2]));

        int iWidth = fm.stringWidth(m_strHeadings[0]);
        int nameLen;

        dataTable.setMinWidth(0, iWidth);

        String[] strs = ReportParameterCollectionImpl.m_systemParamNames;

        if (strs != null)
        {
            for (int i = 0; i < strs.length; ++i)
            {
                nameLen = fm.stringWidth(strs[i]);
                if (nameLen > iWidth)
                    iWidth = nameLen;
            }
        }
        dataTable.setPrefWidth(0, iWidth);
        // The value column takes the same preferred width as the name column.
        dataTable.setPrefWidth(2, iWidth);

        iWidth = fm.stringWidth(m_strHeadings[1]);
        dataTable.setMinWidth(1, iWidth);
        // nameLen is reused here to hold the combo box's preferred height, added to each label
        // width below.
        nameLen = new JComboBox().getPreferredSize().height;

        for (int i = 0; i < m_strTypes.length; i++)
        {
            int itemLen = fm.stringWidth(m_strTypes[i]) + nameLen;
            if (itemLen > iWidth)
                iWidth = itemLen;
        }
        dataTable.setPrefWidth(1, iWidth);
        dataTable.setMaxWidth(1, iWidth);

        // Minimum, preferred and maximum are all the heading width, so the export column cannot be
        // resized.
        iWidth = fm.stringWidth(m_strHeadings[3]);
        dataTable.setMinWidth(3, iWidth);
        dataTable.setPrefWidth(3, iWidth);
        dataTable.setMaxWidth(3, iWidth);
    }

    /**
     * Forwards to each table whose field has been assigned.
     */
    private void setWidths()
    {
        if (m_tabSystemParams != null)
            m_tabSystemParams.setWidths();

        if (m_tabReportParams != null)
            m_tabReportParams.setWidths();

        if (m_tabViewParams != null)
            m_tabViewParams.setWidths();
    }

    /**
     * Holds one system parameter's name, default, type code and two flags, all fixed at
     * construction.
     */
    public static class SystemParamItem
    {
        private String m_strName;
        private String m_strDefault;
        private int m_iType;
        private boolean m_bExport;
        private boolean m_bShow;

        public SystemParamItem
                (String strName, String strDefault, int iType, boolean bExport, boolean bShow)
        {
            m_strName = strName;
            m_strDefault = strDefault;
            m_iType = iType;
            m_bExport = bExport;
            m_bShow = bShow;
        }

        public String getName()
        {
            return m_strName;
        }

        public String getDefault()
        {
            return m_strDefault;
        }

        public int getType()
        {
            return m_iType;
        }

        public boolean isExport()
        {
            return m_bExport;
        }

        public boolean isShow()
        {
            return m_bShow;
        }
    }

    /**
     * Model for the system table: name and type cells are read-only, value and export cells are
     * editable.
     */
    public class SystemParamsTableModel extends DataTableModel
    {
        public SystemParamsTableModel(String[] strNames)
        {
            super(strNames);
        }

        public boolean isCellEditable(int row, int col)
        {
            switch (col)
            {
                case NAME_COL:
                    return false;
                case TYPE_COL:
                    return false;
                case VALUE_COL:
                    return true;
                case XLS_COL:
                    return true;
                default:
                    return super.isCellEditable(row, col);
            }
        }

        public void setValueAt(Object val, int row, int col)
        {
            // A name written here gets " *" when its parameter is fixed and it is not already
            // marked, matching the rows built by init().
            if (col == NAME_COL)
            {
                String s = (String) val;
                if (!s.endsWith(" *") && !ParameterPanel.this.isChangeable(s))
                    s += " *";

                val = s;
            }
            super.setValueAt(val, row, col);
            fireTableRowsUpdated(row, row);
        }

        public String getString(int row, int col)
        {
            String s = super.getString(row, col);
            // Only the last " *" is removed; for example "A * *" becomes "A *".
            if (col == NAME_COL && s != null && s.endsWith(" *"))
                s = s.substring(0, s.lastIndexOf(" *"));

            return s;
        }
    }

    /**
     * Every view row counts as changeable, so view parameter names and types stay editable
     * regardless of the collection.
     */
    public class ViewParamsTableModel extends ReportParamsTableModel
    {
        public ViewParamsTableModel(String[] strNames)
        {
            super(strNames);
        }

        protected boolean isChangeable(int row)
        {
            return true;
        }
    }

    public class ReportParamsTableModel extends DataTableModel
    {
        public ReportParamsTableModel(String[] strNames)
        {
            super(strNames);
        }

        /**
         * Looks up the row's unmarked name; blank or unknown names count as changeable.
         */
        protected boolean isChangeable(int row)
        {
            String name = getString(row, NAME_COL);
            return ParameterPanel.this.isChangeable(name);
        }

        public String getString(int row, int col)
        {
            String s = super.getString(row, col);
            if (col == NAME_COL && s != null && s.endsWith(" *"))
                s = s.substring(0, s.lastIndexOf(" *"));

            return s;
        }

        /**
         * A row whose name and value are both null has editable name only, when changeable; type
         * also needs changeability, while value and export need just a name or value.
         */
        public boolean isCellEditable(int row, int col)
        {
            switch (col)
            {
                case NAME_COL:
                    return isChangeable(row);
                case TYPE_COL:
                    return (getString(row, NAME_COL) != null ||
                            getString(row, VALUE_COL) != null) &&
                            isChangeable(row);
                case VALUE_COL:
                    return (getString(row, NAME_COL) != null ||
                            getString(row, VALUE_COL) != null);
                case XLS_COL:
                    return (getString(row, NAME_COL) != null ||
                            getString(row, VALUE_COL) != null);
                default:
                    return super.isCellEditable(row, col);
            }
        }

        public void setValueAt(Object val, int row, int col)
        {
            if (col == NAME_COL)
            {
                String s = (String) val;
                if (!s.endsWith(" *") && !ParameterPanel.this.isChangeable(s))
                    s += " *";

                val = s;
            }
            super.setValueAt(val, row, col);

            // When a valid name or value edit leaves a non-last row without a name, that row is
            // removed by copying every later row up one and dropping the last; e.g. rows A,
            // cleared, C, blank become A, C, blank.
            if (getTable().isLastEditValid() &&
                    (col == NAME_COL || col == VALUE_COL) &&
                    row != getRowCount() - 1 && getString(row, NAME_COL) == null)
            {
                // The nested setValueAt on the export column cannot re-enter this branch, which is
                // taken only for name and value edits.
                setSelectedIndex(row, TYPE_COL, 0);
                setValueAt(Boolean.FALSE, row, XLS_COL);
                for (int i = row + 1; i < getRowCount(); i++)
                {
                    // super.setValueAt copies raw cells, so names are not re-marked and no
                    // recursion occurs.
                    super.setValueAt(getValueAt(i, NAME_COL), i - 1, NAME_COL);
                    super.setValueAt(getValueAt(i, TYPE_COL), i - 1, TYPE_COL);
                    super.setValueAt(getValueAt(i, VALUE_COL), i - 1, VALUE_COL);
                    super.setValueAt(getValueAt(i, XLS_COL), i - 1, XLS_COL);
                    fireTableRowsUpdated(i, i);
                }
                fireTableRowsUpdated(row, getRowCount() - 1);
                removeRow(getRowCount() - 1);
                ParameterPanel.this.setWidths();
            }
            else
            {
                fireTableRowsUpdated(row, row);
            }

            // Naming the last row appends a fresh blank row, keeping one entry row at the end, and
            // scrolls the new row into view.
            if (row == getRowCount() - 1 && getString(row, NAME_COL) != null)
            {
                Object[] obj = new Object[4];
                obj[NAME_COL] = "";
                obj[TYPE_COL] = new TableComboBoxModel
                        (m_strTypes, m_strTypes[0]);
                obj[VALUE_COL] = "";
                obj[XLS_COL] = Boolean.FALSE;
                addRow(obj);
                ParameterPanel.this.setWidths();
                Rectangle rect = getTable().getCellRect(getRowCount() - 1, col,
                                                        false);
                if (rect != null)
                    getTable().scrollRectToVisible(rect);
            }
        }
    }

    /**
     * Wraps a table in a scroll pane with a fixed 540 by 200 preferred and minimum size, and
     * reports fixed insets.
     */
    private class ScrollPanel extends JPanel
    {
        private JScrollPane m_pne;
        private Insets m_insets;

        ScrollPanel(Component c)
        {
            Dimension dim = new Dimension(540, 200);
            setPreferredSize(dim);
            setMinimumSize(dim);

            m_pne = new JScrollPane(c);
            m_pne.setPreferredSize(dim);
            m_pne.setMinimumSize(dim);

            setLayout(new BorderLayout());
            add(m_pne, BorderLayout.CENTER);
            // Insets are converted from dialog units to pixels once and returned unchanged by
            // getInsets.
            m_insets = DlgUnits.dlusToPixels
                    (this, new Insets(6, 6, 7, 7));
        }

        public Insets getInsets()
        {
            return m_insets;
        }

        JScrollPane getScrollPane()
        {
            return m_pne;
        }
    }

    /**
     * Each call returns a new helper that drives the report and view table models directly.
     */
    TestCaseAPI getTestCaseAPI()
    {
        return new TestCaseAPI();
    }

    /**
     * Places the scroll panel in the center and, unless i is -1, a label from resource string i
     * beneath it.
     */
    private class ParameterTabPanel extends JPanel
    {
        ParameterTabPanel(ScrollPanel scrollPanel, int i)
        {
            setLayout(new BorderLayout());
            add(scrollPanel, BorderLayout.CENTER);

            if (i != -1)
                add(new JLabel(m_parent.getImplString(i)), BorderLayout.SOUTH);
        }
    }

    /**
     * Shared base for the report and view tables: text editors for name and value, a combo of type
     * labels for type; subclasses only state whether rows create view parameters.
     */
    private abstract class ParamsDataTable extends ParamDataTable
    {
        private final ScrollPanel m_scrollPanel;

        private ParamsDataTable(DataTableModel dataTableModel)
        {
            super(dataTableModel, true, VALUE_COL, NAME_COL, ParameterPanel.this.m_parent,
                  ParameterPanel.this.m_bookModel, false);
            m_scrollPanel = new ScrollPanel(this);
            setScrollPane(m_scrollPanel.getScrollPane());
            addEditor(new JTextField(), VALUE_COL);
            addEditor(new JTextField(), NAME_COL);
            addEditor(new TableComboBox(getParamStrings(), false), TYPE_COL);
        }

        protected abstract boolean isView();

        /**
         * For each named row, creates a parameter when none exists, else updates it. Every
         * processed name goes to names, and updated ones whose default text changed go to
         * changedNames. Cached results of queries using a changed name are then cleared.
         */
        void setParameters(StringArray changedNames, StringArray names)
                throws Throwable
        {
            DataTableModel dataTableModel =
                    getDataTableModel();
            int iSize = dataTableModel.getRowCount();

            for (int iRow = 0; iRow < iSize; iRow++)
            {
                String name = dataTableModel.getString(iRow, NAME_COL);

                if (name != null)
                {
                    ReportParameter rp = m_rpc.findParameter(name);
                    String regularType = dataTableModel.getString(iRow, TYPE_COL);
                    String defaultValue = dataTableModel.getString(iRow, VALUE_COL);
                    boolean bStripped = !dataTableModel.getBoolean(iRow, XLS_COL);

                    try
                    {
                        if (rp == null)
                        {
                            // New parameters take the row's type, default, stripped flag and
                            // isView(); the default is then applied again through
                            // setDefaultValueLocalEx.
                            ReportParameter deo =
                                    m_rpc.factory(name, name,
                                                  getReportParamTypeFromName(regularType),
                                                  defaultValue, true, false, isView(), false,
                                                  bStripped, true);
                            deo.setDefaultValueLocalEx(defaultValue);
                        }
                        else
                        {
                            // The type of a fixed parameter is left alone; only changeable ones
                            // get setTypeAndValue with a null value.
                            if (ParameterPanel.this.isChangeable(name))
                            {
                                rp.setTypeAndValue
                                        (getReportParamTypeFromName(regularType),
                                         null);
                            }

                            // Compared as formatted text before overwriting; e.g. "10" kept as
                            // "10" is not recorded, while "10" changed to "20" is.
                            String holdval = rp.getFormattedDefaultValueLocal();

                            if (!StringHelpers.equals(defaultValue, holdval, true, false, true))
                                changedNames.add(name);

                            rp.setDefaultValueLocalEx(defaultValue);

                            if (defaultValue != null)
                                rp.setValueLocalEx(defaultValue);

                            rp.setStripped(bStripped);
                        }
                    }
                    catch (F1Exception e)
                    {
                        if (e.getError() == 31)
                        {
                            throw new Throwable(RscBase.formatString
                                    (ParameterPanel.this.m_parent.getImplString(1073741891),
                                     name));
                        }
                        else if (e.getError() == 73)
                        {
                            throw new Throwable(RscBase.formatString
                                    (ParameterPanel.this.m_parent.getImplString(1073741894),
                                     name));
                        }
                        else
                        {
                            throw e;
                        }
                    }

                    // Reached only when no exception was thrown, so names lists just the rows
                    // written without error.
                    names.add(name);
                }
            }

            // find all query caches that use the parameters we have changed,
            // and clear the cache.
            for (int i = changedNames.getSize() - 1; i >= 0; --i)
            {
                String name = changedNames.getString(i);
                // Each pass returns some query with a filled cache that uses the name; the loop
                // ends once findQuery finds none left.
                JdbcQuery query = findQuery(name, true);
                while (query != null)
                {
                    query.clearCache();
                    query = findQuery(name, true);
                }
            }
        }

        /**
         * Checks each named row and appends its name to stringArray, which already holds names
         * from earlier tables. It throws on a duplicate, on a new name that is not a valid defined
         * name in the book's group, or on a value failing validation.
         */
        void setTable(StringArray stringArray)
                throws DialogDataException
        {
            for (int i = 0; i < getRowCount(); ++i)
            {
                String name = getStringAt(i, NAME_COL);
                if (name != null)
                {
                    if (stringArray.find(name) >= 0)
                    {
                        // duplicates are not allowed
                        throw new DialogDataException(this,
                                                      new Throwable(RscBase.formatString
                                                              (ParameterPanel.this.m_parent.getImplString(1073742030),
                                                               name)));
                    }
                    else if (m_rpc.findParameter(name) == null &&
                            !DefinedName.isValidName(ParameterPanel.this.m_book.getGroup(), name))
                    {
                        // new names must be valid defined names
                        throw new DialogDataException
                                (m_tabReportParams, new Throwable
                                        (RscBase.formatString
                                                (ParameterPanel.this.m_parent.getImplString
                                                        (1073741891),
                                                 name)));
                    }
                    else
                    {
                        try
                        {
                            // The value cell passes through StringHelpers.toNullIfPossible before
                            // validation, so a value that call turns to null is validated as null.
                            ReportParameter.Value.validate
                                    ((BookImpl) ParameterPanel.this.m_bookModel.getBook(),
                                     getReportParamTypeFromName(getStringAt(i, TYPE_COL)),
                                     StringHelpers.toNullIfPossible(getStringAt(i, VALUE_COL), true),
                                     name, name);
                        }
                        catch (F1Exception e)
                        {
                            if (e.getError() == 73)
                            {
                                throw new DialogDataException(m_tabReportParams,
                                                              new Throwable(RscBase.formatString
                                                                      (ParameterPanel.this.m_parent.getImplString(1073741894),
                                                                       name)));
                            }
                            throw new DialogDataException(m_tabReportParams, e);
                        }
                    }

                    stringArray.add(name);
                }
            }
        }

        protected ScrollPanel getScrollPanel()
        {
            return m_scrollPanel;
        }
    }

    private class ReportParamsDataTable extends ParamsDataTable
    {
        private ReportParamsDataTable(DataTableModel dataTableModel)
        {
            super(dataTableModel);
        }

        protected boolean isView()
        {
            return false;
        }
    }

    private class ViewParamsDataTable extends ParamsDataTable
    {
        private ViewParamsDataTable(DataTableModel dataTableModel)
        {
            super(dataTableModel);
        }

        protected boolean isView()
        {
            return true;
        }
    }

    /**
     * Built with false as its second argument; only the value column gets a text editor, matching
     * the model, where only value and export cells can be edited.
     */
    private class SystemParamsDataTable extends DataTable
    {
        private final ScrollPanel m_scrollPanel;

        private SystemParamsDataTable(DataTableModel dataTableModel)
        {
            super(dataTableModel, false);
            m_scrollPanel = new ScrollPanel(this);
            setScrollPane(m_scrollPanel.getScrollPane());
            addEditor(new JTextField(), VALUE_COL);
        }

        private ScrollPanel getScrollPanel()
        {
            return m_scrollPanel;
        }
    }

    class TestCaseAPI
    {
        /**
         * Scans from the end for the last row with a non-null name and returns its index plus one;
         * e.g. rows A, B, blank give 2, and only a blank row gives 0.
         */
        int getReportParametersCount(boolean view)
        {
            DataTableModel dtm;

            if (view)
                dtm = m_tabViewParams.getDataTableModel();
            else
                dtm = m_tabReportParams.getDataTableModel();

            int i;
            for (i = dtm.getRowCount(); i > 0; --i)
            {
                if (dtm.getString(i - 1, NAME_COL) != null)
                    break;
            }

            return i;
        }

        /**
         * Goes through the model's setValueAt, so the blank-row handling runs as for user edits;
         * type indexes m_strTypes, and true checks the export cell.
         */
        void setReportParameter
                (boolean isView, int row, String name, int type, String dval,
                 boolean bExcldue)
        {
            DataTableModel dtm;

            if (isView)
                dtm = m_tabViewParams.getDataTableModel();
            else
                dtm = m_tabReportParams.getDataTableModel();

            dtm.setValueAt(name, row, NAME_COL);
            dtm.setValueAt(m_strTypes[type], row, TYPE_COL);
            dtm.setValueAt(dval, row, VALUE_COL);
            dtm.setValueAt((bExcldue) ? Boolean.TRUE : Boolean.FALSE,
                           row, XLS_COL);
        }

        /**
         * Updates the first row whose unmarked name equals name exactly; otherwise writes into the
         * last row, the blank entry row.
         */
        void setReportParameter
                (boolean isView, String name, int type, String dval,
                 boolean bExcldue)
        {
            DataTableModel dtm;

            if (isView)
                dtm = m_tabViewParams.getDataTableModel();
            else
                dtm = m_tabReportParams.getDataTableModel();

            int nRows = dtm.getRowCount();
            for (int row = 0; row < nRows; ++row)
            {
                String n = dtm.getString(row, NAME_COL);
                if ((n != null) && (n.equals(name)))
                {
                    setReportParameter(isView, row, name, type, dval, bExcldue);
                    return;
                }
            }

            // name not found, use a blank row
            nRows -= 1; // last row is blank
            setReportParameter(isView, nRows, name, type, dval, bExcldue);
        }
    }
}
