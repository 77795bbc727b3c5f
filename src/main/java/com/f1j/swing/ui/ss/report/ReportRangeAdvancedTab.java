/*
 * Tab that maps a report range's insert mode to three radio buttons: 1 selects insert cells, 2
 * insert rows, any other value overwrite. set writes the choice back as 1, 2 or 3, so mode 3
 * round-trips as overwrite.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.ss.report.ReportRange;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

public class ReportRangeAdvancedTab
    extends RRPropertiesTab {

    private JRadioButton m_rdbInsertCells;
    private JRadioButton m_rdbInsertRows;
    private JRadioButton m_rdbOverwrite;

    ReportRangeAdvancedTab(ReportRangePropertiesDialog dlgParent) {
        super(dlgParent, 1073742099);
    }

    protected void initLayout() {
        super.initLayout();
        m_rdbInsertCells = getJRadioButton(1073873158);
        m_rdbInsertRows = getJRadioButton(1073873159);
        m_rdbOverwrite = getJRadioButton(1073873160);
    }

    public void init()
        throws Throwable {
        super.init();
        ReportRange rrTemp = getReportRange();
        // With no range yet, insert cells is preselected.
        if (rrTemp == null) {
            m_rdbInsertCells.setSelected(true);
        } else {
            switch (rrTemp.getInsertMode()) {
            case 1:
                m_rdbInsertCells.setSelected(true);
                break;
            case 2:
                m_rdbInsertRows.setSelected(true);
                break;
            default:
                m_rdbOverwrite.setSelected(true);
            }
        }
    }

    public void set()
        throws Throwable {
        super.set();
        if (m_rdbOverwrite.isSelected()) {
            getReportRange().setInsertMode((short) 3);
        } else if (m_rdbInsertRows.isSelected()) {
            getReportRange().setInsertMode((short) 2);
        } else {
            getReportRange().setInsertMode((short) 1);
        }
    }

    /**
     * First activation initializes the tab and restores the apply button's enabled state. That
     * path also sets the active-inited flag, so the second block runs only on a later activation
     * after the flag is cleared. There it re-initializes but keeps the modified flag. A failed
     * initTab returns false.
     */
    protected boolean becomingActive() {
        if (!isInited()) {
            setInited(true);
            setActiveInited(true);

            JComponent button = getDialog().getApplyButton();
            final boolean enabled = button.isEnabled();

            if (!initTab()) {
                return false;
            }

            enableComponents();

            button.setEnabled(enabled); // Restore apply button state
        }

        if (!isActiveInited()) {
            setActiveInited(true);

            final boolean modified = isModified();

            if (!initTab()) {
                return false;
            }

            enableComponents();

            setModified(modified);
        }
        return true;
    }

}
