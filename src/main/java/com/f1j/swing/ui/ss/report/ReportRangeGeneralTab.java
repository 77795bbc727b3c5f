/*
 * General tab of the report range properties dialog. It edits the range's name and location
 * through an RRDelegate and its query through a combo of every query in every data source of the
 * book model. It also holds the adjust-column-width flag. set creates the report range when the
 * dialog has none, otherwise modifies it, and stores it on the dialog. When a query was matched,
 * set also binds it to the range and marks the sorting and grouping tab for re-initialization.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.ss.report.ReportRange;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

class ReportRangeGeneralTab
    extends RRPropertiesTab {

    private final ReportRangePropertiesDialog m_dlgParent;
    private RRWNameModel m_mdlName;
    private RRDelegate m_delegate = new RRDelegate(this);

    private JComboBox m_cmbDataSource;
    private JCheckBox m_chkAdjustColWidth;

    ReportRangeGeneralTab(ReportRangePropertiesDialog dlgParent) {
        super(dlgParent, 1073742096);
        m_dlgParent = dlgParent;
    }

    protected void initLayout() {
        super.initLayout();
        m_delegate.initLayout();
        m_cmbDataSource =
            getJComboBox(1073873156);
        m_chkAdjustColWidth = getJCheckBox(1073873047);
    }

    public void init()
        throws Throwable {
        super.init();

        // Initialize data and models for Name panel
        m_mdlName =
                new RRWNameModel(getJBook(), getPropertiesDlg().getDataQuery(),
                                 getReportRange());
        // A new name model is made on each init, from the dialog's current query and range.
        RRWNameModel mdlName = m_mdlName;
        m_delegate.init(mdlName, true);
        populateDataSource(getPropertiesDlg().getDataQuery());

        // Unchecked when there is no range yet.
        m_chkAdjustColWidth.setSelected(getReportRange() !=
                                        null ? getReportRange().isAdjustColWidth() :
                                        false);
    }

    private void populateDataSource(DataQuery dataQuery) {
        m_cmbDataSource.removeAllItems();

        Source[] asource = m_mdlName.getBookModel().getDataSourceCollection().
            get();
        for (int i = 0; i < asource.length; i++) {
            DataQuery[] dataqueries = asource[i].getDataQueryCollection().get();
            if (dataqueries != null) {
                for (int j = 0; j < dataqueries.length; j++) {
                    m_cmbDataSource.addItem(getQueryName(dataqueries[j]));
                }
            }
        }

        // select query
        if (dataQuery != null) {
            m_cmbDataSource.setSelectedItem(getQueryName(dataQuery));
        }
    }

    /**
     * Entries are source name, dot, query name: source Sales with query Orders gives Sales.Orders.
     * findQuery matches against the same form.
     */
    private static String getQueryName(DataQuery queryXsl) {
        return queryXsl.getDataSource().getName() + "." + queryXsl.getName();
    }

    JTextField getLocationEditor() {
        return m_delegate.getLocationEditor();
    }

    /**
     * Returns the first query whose source.query name equals the selected entry, or null when none
     * matches.
     */
    private DataQuery findQuery() {
        String query = (String) m_cmbDataSource.getSelectedItem();

        Source[] asource =
            m_mdlName.getBookModel().getDataSourceCollection().get();
        for (int i = 0; i < asource.length; i++) {
            DataQuery[] dataqueries = asource[i].getDataQueryCollection().get();
            if (dataqueries != null) {
                for (int j = 0; j < dataqueries.length; j++) {
                    if (query.equals(getQueryName(dataqueries[j]))) {
                        return dataqueries[j];
                    }
                }
            }
        }
        return null;
    }

    public void set()
        throws Throwable {

        DataQuery dataQuery = findQuery();

        m_delegate.set(m_mdlName, dataQuery);

        // Generate the report range if it does not already exist,
        // otherwise modify the existing one.
        ReportRange newReportRange =  (ReportRange)((getReportRange() == null) ?
            m_mdlName.getDataRange(dataQuery) : m_mdlName.modifyDataRange());
        getPropertiesDlg().setDataRange(newReportRange);

        // With no matched query, the range's query is left as it was and the sorting tab is not
        // reset.
        if (dataQuery != null) {
            getPropertiesDlg().setDataQuery(dataQuery);
            newReportRange.getSheet().getDataRangeCollection().setDataQuery(newReportRange, dataQuery);
            m_dlgParent.initSortingAndGroupingTab();
        }
        newReportRange.setAdjustColWidth(m_chkAdjustColWidth.isSelected());
    }

}
