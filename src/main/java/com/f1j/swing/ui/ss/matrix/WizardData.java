/*
 * Wizard state for the listing wizard. It keeps the owning ListingWizard and forwards the book,
 * model and definition lookups to it.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.ss.datarange.DataRangeDef;
import com.f1j.ss.datarange.DataRangeModel;
import com.f1j.swing.engine.ss.JBook;

class WizardData extends com.f1j.swing.tools.WizardData
{
	/**
	 * WizardPage.gotoStep1 and gotoStep2 use these as the page index to switch to.
	 */
	static final int STEP1_PAGE = 0;
	static final int STEP2_PAGE = 1;

    private final ListingWizard m_wizard;

    WizardData(ListingWizard wizard)
    {
        m_wizard = wizard;
    }

    ListingWizard getListingWizard()
    {
    	return m_wizard;
    }

    JBook getJBook()
    {
        return m_wizard.getJBook();
    }

    DataRangeModel getMatrixModel()
    {
        return m_wizard.getMatrixModel();
    }

    DataRangeDef getMatrixRangeDef()
    {
        return m_wizard.getMatrixRangeDef();
    }

	/**
	 * A range counts as new whenever the book has no selected data range.
	 */
	protected boolean isNewMatrixRange()
	{
		return getJBook().getSelectedDataRange() == null;
	}
	
}
