package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.pivot.DataSourceInfo;
import com.f1j.stdgui.ui.ss.pivot.Resources;
import com.f1j.swing.tools.WizardPage;

import javax.swing.JRadioButton;

/**
 * First page of the pivot range wizard: where the data comes from, a list on a sheet, external
 * data or another pivot range.
 */
class WizardSourcePage extends WizardPage
{
    WizardSourcePage(Wizard wizard)
    {
        super(wizard, Resources.lockAndGetResources(wizard.getGroup()), 1073741864);
    }

    protected void initLayout()
    {
        super.initLayout();
        m_rdoList         = getJRadioButton(1073872897);
        m_rdoExternalData = getJRadioButton(1073872898);
        m_rdoPivotRange   = getJRadioButton(1073872899);
    }

    protected void initPage(com.f1j.swing.tools.WizardData wd) throws Throwable
    {
        super.initPage(wd);
        DataSourceInfo.EType type = getDataSourceInfo().getType();
        m_rdoExternalData.setSelected(type == DataSourceInfo.EType.eF1ExternalData);
        m_rdoPivotRange.setSelected(type == DataSourceInfo.EType.ePivotRange);
        m_rdoList.setSelected(!m_rdoExternalData.isSelected() && !m_rdoPivotRange.isSelected());
        // Another pivot range can be the source only when the book has one.
        m_rdoPivotRange.setEnabled(getDataSourceInfo().getPivotRangeCount() > 0);
    }

    /**
     * The source is named on a later page.
     */
    protected boolean canFinish()
    {
        return false;
    }

    protected boolean advance() throws Throwable
    {
        getDataSourceInfo().setType(m_rdoExternalData.isSelected() ? DataSourceInfo.EType.eF1ExternalData :
                                    m_rdoPivotRange.isSelected() ? DataSourceInfo.EType.ePivotRange :
                                    DataSourceInfo.EType.eList);
        return true;
    }

    /**
     * Goes on to the page of the chosen source type.
     */
    public boolean onNext() throws Throwable
    {
        if (!advance())
            return false;
        WizardData wd = ((Wizard) getWizard()).getPivotWizardData();
        wd.goToPage(wd.getSourceTypePage());
        return true;
    }

    private DataSourceInfo getDataSourceInfo()
    {
        return ((Wizard) getWizard()).getPivotRangeDef().getDataSourceInfo();
    }

    private JRadioButton m_rdoList;
    private JRadioButton m_rdoExternalData;
    private JRadioButton m_rdoPivotRange;
}
