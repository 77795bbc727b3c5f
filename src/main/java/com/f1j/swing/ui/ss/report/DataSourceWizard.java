/*
 * Builds the data source wizard as two pages, a type page followed by a property page, which share
 * one DataSourceWizardData. The constructor hands the book to that data through init, and set
 * turns the collected settings into a real data source.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Wizard;
import com.f1j.swing.tools.WizardData;

/**
 * This class represents a Data Source Wizard dialog
 */
public class DataSourceWizard extends Wizard {

    /**
     * Creates a new instance of the class
     * 
     * @param jBook The <code>JBook</code> object.
     */
    public DataSourceWizard(JBook jBook) {
        super(jBook, jBook.getAdapter(), true);
        ((DataSourceWizardData)getWizardData()).init(jBook);
    }

    @Override
    protected WizardData createWizardData() {
        DataSourceWizardData wizardData = new DataSourceWizardData();
        // At the start only Next and Cancel are enabled, so the user has to move on from the type
        // page before finishing.
        wizardData.setBack(false);
        wizardData.setNext(true);
        wizardData.setFinish(false);
        wizardData.setCancel(true);

        // Space for kNumberOfPages (2) pages is allocated before the pages go in at kTypePage (0)
        // and kPropPage (1).
        wizardData.initWizardPages(DataSourceWizardData.kNumberOfPages);

        wizardData.insertWizardPage(DataSourceWizardData.kTypePage, new DataSourceWizardTypePage(this));
        wizardData.insertWizardPage(DataSourceWizardData.kPropPage, new DataSourceWizardPropPage(this));

        return wizardData;
    }

    /* (non-Javadoc)
     * @see com.f1j.swing.tools.Wizard#set()
     */
    @Override
    public void set() throws Throwable {
        try {
            ((DataSourceWizardData)getWizardData()).createDataSource();
        } catch (Throwable t) {
            // When creation fails, the wizard switches page and the same Throwable is rethrown, so
            // the caller still sees the error.
            switchPage(true);
            throw t;
        }
    }
}
