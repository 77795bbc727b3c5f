/*
 * Sorting and grouping page of the listing wizard. Its SortingAndGroupingPanel is created for one
 * resource control ID and loaded from the listing model's sort model on the first init. Leaving
 * the page in either direction applies the panel and calls updateFields, which re-initialises
 * pages 2 and 3.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.swing.tools.ContainerImpl;
import com.f1j.swing.tools.TestCaseAPI;
import com.f1j.swing.ui.ss.report.SortingAndGroupingPanel;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

public class WizardSortAndGroup extends WizardPage
{

    private SortingAndGroupingPanel m_pnlSorts;

    WizardSortAndGroup(ListingWizard wizard)
    {
        super(wizard, 1073741860);
    }

    public JComponent createCustomControl(RscDialog rscDialog)
    {
        switch (rscDialog.m_nID)
        {
            case 1073872908:
                m_pnlSorts = new SortingAndGroupingPanel(this, getGroup(), true);
                return m_pnlSorts;
            default:
                return super.createCustomControl(rscDialog);
        }
    }

    protected void initPage(com.f1j.swing.tools.WizardData wizardData) throws Throwable
    {
        super.initPage(wizardData);

        if (isFirstTimeInit())
        {
            m_pnlSorts.init(getMatrixRangeListingDef().getSortModel());
        }
    }

    /**
     * Runs the panel's own post-initialisation step once the page is set up.
     */
    protected void afterInitPage()
    {
        m_pnlSorts.afterInit();
    }

    protected boolean advance() throws Throwable
    {
        m_pnlSorts.set();
        updateFields();
        return super.advance();
    }

    /**
     * Calls advance to save the panel and update fields, but ignores its result. Going back
     * therefore continues even when the superclass advance returns false.
     */
    protected boolean retreat() throws Throwable
    {
        advance();
        return super.retreat();
    }

    protected TestCaseAPI createTestCaseAPI()
    {
        return new TestCaseAPIImpl();
    }

    /**
     * Test hook that forwards sort and group settings straight to the panel's test API.
     */
    class TestCaseAPIImpl extends ContainerImpl.TestCaseAPIImpl
    {
        public void setSortingAndGrouping(int column, int level, int mode, boolean ascending)
        {
            m_pnlSorts.getTestCaseAPI().setSortingAndGrouping(column, level, mode, ascending);
        }
    }

}
