package com.f1j.swing.ui.ss.report;

import com.f1j.swing.tools.Wizard;
import com.f1j.swing.tools.WizardPage;
import com.f1j.util.RscBase;

/**
 * Wizard page  
 */
class DataSourceWizardPage extends WizardPage
{
	/**
	 * Creates an instance of form
	 * @param wizard parent wizard
	 * @param res container resource
	 * @param nID    wizard page id
	 */
    public DataSourceWizardPage(Wizard wizard, RscBase res, int nID)
    {
        super(wizard, res, nID);
    }

    /**
     * Gets wizard data
     * 
     * @return the data of the data source wizard
     */
    public DataSourceWizardData getDSWizData()
    {
        // The cast holds because DataSourceWizard always creates a DataSourceWizardData.
        return (DataSourceWizardData)getWizard().getWizardData();
    }
}
