/*
 * Base class for the property page's sub-panels. Each panel caches the parent page's wizard data
 * and wizard at construction. testConnection stores the panel's values with set, then has the
 * wizard data create, validate and delete a temporary source. Success shows a message, and any
 * Throwable is shown as an error instead of propagating.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.swing.tools.MultiPanel;
import com.f1j.swing.tools.Wizard;
import com.f1j.util.RscBase;

import javax.swing.JComponent;

/**
 * This panel represents panels owned by DataSourceWizardPage
 * 
 */
abstract class DataSourceWizardPropPagePanel extends MultiPanel
{
	/**
	 * Represents data for data source wizard
	 */
	protected DataSourceWizardData m_wizData;
	
	/*
	 * Reference to DataSourceWizard
	 */
	protected Wizard m_wizard;
	
    public DataSourceWizardPropPagePanel( DataSourceWizardPropPage parent, RscBase res, int nID)
    {
        super(parent, res, nID);
        
        m_wizData = parent.getDSWizData();
        m_wizard = parent.getWizard();    
    }
    
    void testConnection(){
        try {
            set();
            m_wizData.testConnection();
            showMessage(getResources().getString(1073742136));
        } catch (Throwable t) {
            showError(t);
        }
    }
    
    JComponent getControl(int nID) {
        return getCtrl(nID);
    }
}
