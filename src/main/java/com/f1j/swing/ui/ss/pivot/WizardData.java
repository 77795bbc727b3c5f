package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.pivot.DataSourceInfo;

/**
 * Pages of the pivot range wizard. The source page leads to the one page of its source type:
 * a list, external data or another pivot range; each of them leads to the destination page.
 */
class WizardData extends com.f1j.swing.tools.WizardData
{
    static final int kSourcePage            = 0;
    static final int kListPage              = 1;
    static final int kF1ExternalDataPage    = 2;
    static final int kAnotherPivotRangePage = 3;
    static final int kDestinationPage       = 4;

    WizardData(Wizard wizard)
    {
        super(wizard);
    }

    /**
     * Returns the page of the source type that the definition holds now.
     */
    int getSourceTypePage()
    {
        DataSourceInfo.EType type = ((Wizard) getWizard()).getPivotRangeDef().getDataSourceInfo().getType();
        if (type == DataSourceInfo.EType.eF1ExternalData)
            return kF1ExternalDataPage;
        if (type == DataSourceInfo.EType.ePivotRange)
            return kAnotherPivotRangePage;
        return kListPage;
    }

    /**
     * Goes to a page with the buttons it allows: no Back on the source page, no Next on the
     * destination page, and Finish once the source is given.
     */
    void goToPage(int index)
    {
        setCurrentIndex(index);
        setWizButtons(true, index != kSourcePage, index != kDestinationPage, index != kSourcePage);
    }
}
