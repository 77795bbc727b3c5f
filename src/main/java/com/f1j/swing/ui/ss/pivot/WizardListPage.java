/*
 * Lets the pivot range wizard take a list on a sheet as its source, edited as text in local form.
 * initPage shows the list the data source info holds, or sets and shows its default when there is
 * none. advance parses the text back into the data source info. onNext then goes to the
 * destination page, and onBack goes to the source page.
 */
package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.pivot.DataSourceInfo;
import com.f1j.stdgui.ui.ss.pivot.Resources;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.WizardPage;
import com.f1j.util.F1Exception;

import javax.swing.JTextField;

/**
 * Page of the pivot range wizard for a list on a sheet: the range of the list, its first row
 * holding the field names.
 */
class WizardListPage extends WizardPage
{
    WizardListPage(Wizard wizard)
    {
        super(wizard, Resources.lockAndGetResources(wizard.getGroup()), 1073741865);
    }

    protected void initLayout()
    {
        super.initLayout();
        m_edtList = getJTextField(1073872900);
    }

    protected void initPage(com.f1j.swing.tools.WizardData wd) throws Throwable
    {
        super.initPage(wd);
        DataSourceInfo info = getDataSourceInfo();
        String list;
        try
        {
            list = info.getListStringLocal();
        }
        catch (F1Exception e)
        {
            // A list that cannot be read is treated as having no list.
            list = null;
        }
        // Without a list yet, the region around the selection is offered.
        if (list == null || list.length() == 0)
        {
            // The default is written into the data source info itself, not only into the field, so
            // it remains there even if the user goes back without pressing Next.
            info.setList(info.getDefaultFormula());
            list = info.getListStringLocal();
        }
        m_edtList.setText(list);
    }

    protected boolean advance() throws Throwable
    {
        try
        {
            // The whole text is handed to setListLocal. If it is rejected, a DialogDataException
            // naming the field is thrown, so onNext does not change page.
            getDataSourceInfo().setListLocal(m_edtList.getText());
        }
        catch (F1Exception e)
        {
            throw new DialogDataException(m_edtList, e);
        }
        return true;
    }

    public boolean onNext() throws Throwable
    {
        // advance on this page either returns true or throws.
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

    private JTextField m_edtList;
}
