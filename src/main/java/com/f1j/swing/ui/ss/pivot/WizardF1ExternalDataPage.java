/*
 * Lets the pivot range wizard take one query of the book's external data sources as its source.
 * initPage walks every source and each of its queries, and adds each query to m_queries and its
 * label to the combo box in step. It then preselects the query the data source info already names,
 * else the first. advance stores the chosen query back into the data source info. onNext then goes
 * to the destination page, and onBack goes to the source page.
 */
package com.f1j.swing.ui.ss.pivot;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.ss.pivot.DataSourceInfo;
import com.f1j.stdgui.ui.ss.pivot.Resources;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.WizardPage;
import com.f1j.util.F1Exception;

import java.util.Vector;

import javax.swing.JComboBox;

/**
 * Page of the pivot range wizard for external data: one of the data sets (queries) of the book's
 * data sources, shown as "source.query".
 */
class WizardF1ExternalDataPage extends WizardPage
{
    WizardF1ExternalDataPage(Wizard wizard)
    {
        super(wizard, Resources.lockAndGetResources(wizard.getGroup()), 1073741866);
    }

    protected void initLayout()
    {
        super.initLayout();
        m_cboQuery = getJComboBox(1073872901);
    }

    protected void initPage(com.f1j.swing.tools.WizardData wd) throws Throwable
    {
        super.initPage(wd);
        // Both lists are cleared on each visit so that showing the page again does not duplicate
        // entries.
        m_queries.removeAllElements();
        m_cboQuery.removeAllItems();
        Source[] asource = ((Wizard) getWizard()).getJBook().getDataSourceCollection().get();
        for (int i = 0; i < asource.length; i++)
        {
            DataQuery[] dataqueries = asource[i].getDataQueryCollection().get();
            // Sources with no query array are skipped.
            if (dataqueries != null)
            {
                for (int j = 0; j < dataqueries.length; j++)
                {
                    m_queries.addElement(dataqueries[j]);
                    // For a source named Sales with a query Q1, the label is "Sales.Q1". The label
                    // sits at the same index as its query in m_queries.
                    m_cboQuery.addItem(asource[i].getName() + "." + dataqueries[j].getName());
                }
            }
        }
        DataQuery current;
        try
        {
            current = getDataSourceInfo().getDataQuery();
        }
        catch (F1Exception e)
        {
            // A query that cannot be read is treated as null, which matches no entry.
            current = null;
        }
        // Vector.indexOf compares with equals. For example, with five queries, the current third
        // query gives 2, and an unmatched query falls back to 0; with no queries the index stays
        // -1, so nothing is selected and Next is disabled.
        int index = m_queries.indexOf(current);
        if (index < 0 && !m_queries.isEmpty())
            index = 0;
        m_cboQuery.setSelectedIndex(index);
        setNextButton(index >= 0);
    }

    protected boolean advance() throws Throwable
    {
        int index = m_cboQuery.getSelectedIndex();
        // Without an entry to choose there is nothing to go on with.
        if (index < 0)
            return false;
        try
        {
            // The cast holds because initPage adds only DataQuery objects to m_queries.
            getDataSourceInfo().setDataQuery((DataQuery) m_queries.elementAt(index));
        }
        catch (F1Exception e)
        {
            throw new DialogDataException(m_cboQuery, e);
        }
        return true;
    }

    public boolean onNext() throws Throwable
    {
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

    private JComboBox m_cboQuery;
    /**
     * This holds the queries in the combo box's order and is refilled by initPage.
     */
    private final Vector m_queries = new Vector();
}
