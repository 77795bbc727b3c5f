/*
 * Lets the pivot range wizard take another pivot range of the book as its source. initPage fills
 * the combo box and m_pivotRanges in the same order from the data source info and preselects the
 * range it already names, else the first. advance stores the chosen range back into the data
 * source info. onNext then moves to the destination page, and onBack moves to the source page.
 * Next is enabled only when there is at least one range to pick.
 */
package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.pivot.DataSourceInfo;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.stdgui.ui.ss.pivot.Resources;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.WizardPage;
import com.f1j.util.F1Exception;

import javax.swing.JComboBox;

/**
 * Page of the pivot range wizard for another pivot range of the book as the source.
 */
class WizardAnotherPivotRangePage extends WizardPage
{
    WizardAnotherPivotRangePage(Wizard wizard)
    {
        super(wizard, Resources.lockAndGetResources(wizard.getGroup()), 1073741867);
    }

    protected void initLayout()
    {
        super.initLayout();
        m_cboPivotRange = getJComboBox(1073872902);
    }

    protected void initPage(com.f1j.swing.tools.WizardData wd) throws Throwable
    {
        super.initPage(wd);
        DataSourceInfo info = getDataSourceInfo();
        // The combo box items are added in this array's order, so a combo index is also an index
        // into m_pivotRanges; advance relies on that.
        m_pivotRanges = info.getPivotRanges();
        m_cboPivotRange.removeAllItems();
        for (int i = 0; i < m_pivotRanges.length; i++)
            m_cboPivotRange.addItem(info.getPivotRangeDisplayName(m_pivotRanges[i]));
        PivotRange current;
        try
        {
            current = info.getSourcePivotRange();
        }
        catch (F1Exception e)
        {
            // When the current source cannot be read, nothing matches and the first entry is
            // chosen.
            current = null;
        }
        // Ranges are matched by identity. For example, with three ranges and the current one
        // second, index ends at 1; with no ranges it stays -1, so the combo box is left without a
        // selection and Next is disabled.
        int index = m_pivotRanges.length > 0 ? 0 : -1;
        for (int i = 0; i < m_pivotRanges.length; i++)
            if (m_pivotRanges[i] == current)
                index = i;
        m_cboPivotRange.setSelectedIndex(index);
        setNextButton(index >= 0);
    }

    protected boolean advance() throws Throwable
    {
        int index = m_cboPivotRange.getSelectedIndex();
        // Without an entry to choose there is nothing to go on with.
        if (index < 0)
            return false;
        try
        {
            // If the data source info rejects the range, the error is wrapped in a
            // DialogDataException naming the combo box.
            getDataSourceInfo().setSourcePivotRange(m_pivotRanges[index]);
        }
        catch (F1Exception e)
        {
            throw new DialogDataException(m_cboPivotRange, e);
        }
        return true;
    }

    public boolean onNext() throws Throwable
    {
        // The page changes only after advance succeeds; on false the wizard stays here.
        if (!advance())
            return false;
        ((Wizard) getWizard()).getPivotWizardData().goToPage(WizardData.kDestinationPage);
        return true;
    }

    public boolean onBack() throws Throwable
    {
        if (!retreat())
            return false;
        ((Wizard) getWizard()).getPivotWizardData().goToPage(WizardData.kSourcePage);
        return true;
    }

    private DataSourceInfo getDataSourceInfo()
    {
        return ((Wizard) getWizard()).getPivotRangeDef().getDataSourceInfo();
    }

    private JComboBox m_cboPivotRange;
    private PivotRange[] m_pivotRanges = new PivotRange[0];
}
