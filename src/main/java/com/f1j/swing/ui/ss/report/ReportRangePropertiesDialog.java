package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.DataQuery;
import com.f1j.ss.report.ReportRange;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;

import java.awt.Component;

/**
 * Report range properties. The general and advanced tabs are always present; the sort and group
 * tab appears only for user-specified XSL ranges.
 */
public class ReportRangePropertiesDialog
    extends DataRangeDialogBase {

    // Tabs in this dialog
    private ReportRangeGeneralTab m_tabGeneral;
    private ReportRangeAdvancedTab m_tabAdvanced;
    private SortingAndGroupingTab m_tabSortAndGroup;

    // Status members
    private boolean m_bIsCreating = false;

    public ReportRangePropertiesDialog(Component cParent, JBook jbook,
                                       DataQuery dataQuery,
                                       ReportRange report_range) {
        super(cParent, jbook, 1073742098);

        // If the dialog is being created there is no existing DataRange
        // object.
        m_bIsCreating = (report_range == null);
        // At least one of dataQuery and report_range must be non-null.
        setDataQuery((dataQuery == null) ?
                     report_range.getQuery() : dataQuery);
        setDataRange(report_range);

        m_tabGeneral = new ReportRangeGeneralTab(this);
        addTab(m_tabGeneral);

        m_tabAdvanced = new ReportRangeAdvancedTab(this);
        addTab(m_tabAdvanced);

        // Always created so that showSortingAndGroupingTab can add it later.
        m_tabSortAndGroup = new SortingAndGroupingTab(this);
        // Only user declared report range can have sort and group changes
        // allowed.
        if (report_range != null && report_range.isUserSpecifiedXsl()) {
            addTab(m_tabSortAndGroup);
        }
    }

    /// Get the DataRange associated with this dialog.
    public ReportRange getReportRange() {
        return (ReportRange)getDataRange();
    }

    /**
     * For a new range both tabs start modified and Apply is enabled, so the range can be created
     * without edits. For an existing range Apply starts disabled.
     */
    protected void markAllTabsForInit() {
        super.markAllTabsForInit();
        m_tabGeneral.setModified(getDataRange() == null);
        m_tabAdvanced.setModified(getDataRange() == null);
        getApplyButton().setEnabled(getDataRange() == null);
    }

    void invalidGeneration(java.lang.Throwable thr)
        throws com.f1j.swing.tools.DialogDataException {
        // Index 0 is the general tab, which is added first.
        setErrorTab(0);
        throw new DialogDataException(m_tabGeneral.getLocationEditor(), thr);
    }

    boolean isCreating() {
        return m_bIsCreating;
    }

    void showSortingAndGroupingTab(boolean bShow) {
        // Adds only when the tab is absent and removes only when it is present, so repeated calls
        // are harmless.
        int nIndex = findTab(m_tabSortAndGroup);
        // Only user declared report ranges can have sort and group changes
        // allowed.
        if (bShow) {
            if (nIndex < 0) {
                addTab(m_tabSortAndGroup);
            }
        } else if (nIndex >= 0) {
            removeTab(m_tabSortAndGroup);
        }
    }

    void initSortingAndGroupingTab() {
        // Called after the general tab sets a new query.
        m_tabSortAndGroup.setInited(false);
    }
}
