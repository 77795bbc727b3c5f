package com.f1j.swing.ui.ss.report;

import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

/**
 *This class extends Data Source Properties Dialog. Same dialog is used for the first
 * screen of the JDBC wizard.
 */

public class JDBCWizardPropPanel extends DataSourceWizardPropPagePanel
{

    public JDBCWizardPropPanel(DataSourceWizardPropPage a_dataSourcePropPage, RscBase a_rscbase, JDBCPropertyController a_controller)
    {
        super(a_dataSourcePropPage, a_rscbase, 1073742147);
        m_controller = a_controller;
    }

    /**
     * Create custom controls for the data source properties panel.
     * @param a_dialog - The Rsc dialog object
     * @return JComponent - The custom control.
     */
    public JComponent createCustomControl(RscDialog a_dialog)
    {

        // The property panel exists only once this control has been requested; set and
        // testConnection depend on it.
        if ((a_dialog.m_nID == 1073872989))
        {
            m_propertyPanel = new JDBCPropertyPanel(m_wizData.getJBook(), this, getResources(), m_controller);
            return m_propertyPanel;
        }
        else
        {
            return super.createCustomControl(a_dialog);
        }
    }

    /**
     * This widens the inner panel's Exception to Throwable for the wizard page.
     */
    public void set() throws Throwable
    {
        m_propertyPanel.set();
    }

    void testConnection()
    {
        m_propertyPanel.test();
    }

    private final JDBCPropertyController m_controller;
    private JDBCPropertyPanel m_propertyPanel;
}
