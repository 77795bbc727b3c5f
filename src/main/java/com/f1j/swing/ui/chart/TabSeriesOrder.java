/*
 * Lets the user reorder the chart group's series. initValidated takes the group's display order as
 * an array of series ids. fillOrder lists their names in that order and selects the model's
 * current series. The move buttons swap neighbouring ids in m_seriesIDs and rebuild the list.
 * Nothing reaches the model until setValidated writes the array back as the display order.
 */
package com.f1j.swing.ui.chart;

import com.obvivio.util.Debug;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;

class TabSeriesOrder extends TabSeries
{
    private JButton     m_btnMoveUp;
    private JButton     m_btnMoveDown;
    private ScrollList  m_lstSeries;

    /**
     * Series ids in display order; list row i shows series m_seriesIDs[i].
     */
    private int[]       m_seriesIDs;
    private String      m_strBlankName;

    TabSeriesOrder(TabDialog dialog)
    {
        super(dialog, 1073741917);
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            Object  source = e.getSource();
            int     index = m_lstSeries.getSelectedIndex();

            if (source == m_btnMoveUp)
            {
                // Swaps with the row above; ids [4,7,9] with row 1 selected become [7,4,9].
                // fillOrder then selects the row of the model's current series, which need not be
                // the moved one.
                int i = m_seriesIDs[index];
                m_seriesIDs[index]      = m_seriesIDs[index-1];
                m_seriesIDs[index-1]    = i;
                fillOrder();
            }
            else if (source == m_btnMoveDown)
            {
                int i = m_seriesIDs[index];
                m_seriesIDs[index]      = m_seriesIDs[index+1];
                m_seriesIDs[index+1]    = i;
                fillOrder();
            }
        }
        catch (Throwable t)
        {
            // The exception is logged inside an assert, so logging happens only when assertions
            // are enabled. The event still reaches the base handler.
            assert Debug.logExceptionAndAssert(t, "com.f1j.swing.ui.chart.TabSeriesOrder.actionPerformed() got exception");
        }
        super.actionPerformed(e);
    }

    /**
     * Last selection seen; the buttons are recomputed only when the selected index actually
     * changes.
     */
    private int m_iListIndex = -1;
    public void valueChanged(ListSelectionEvent e)
    {
        int iIndex = m_lstSeries.getSelectedIndex();
        if (m_iListIndex != iIndex)
        {
            m_iListIndex = iIndex;
            enableButtons();
        }
    }


    protected void initLayout()
    {
        super.initLayout();
        m_btnMoveUp     = getJButton(       1073873090);
        m_btnMoveDown   = getJButton(       1073873091);
        m_lstSeries     = getScrollList(String.class, 1073873088);

        // Text shown in place of a series whose name is empty.
        m_strBlankName = getImplString(     1073741842);
    }

    protected void enableComponents()
    {
        enableButtons();
    }

    protected JComponent getFocusControl()
    {
        return m_lstSeries;
    }

    protected void initValidated() throws Throwable
    {
        m_seriesIDs = getChartModel().getChartGroup().getDisplayOrder();

        fillOrder();
        enableButtons();
    }

    protected void setValidated() throws Throwable
    {
        getChartModel().getChartGroup().setDisplayOrder(m_seriesIDs);
    }

    private void enableButtons()
    {
        int index   = m_lstSeries.getSelectedIndex();

        // Down is disabled when the last row is selected, and up is disabled when the first row is
        // selected.
        m_btnMoveDown.setEnabled(index < m_lstSeries.getItemCount()-1);
        m_btnMoveUp.setEnabled(index > 0);
    }

    private void fillOrder() throws F1Exception
    {
        // Stays at the first row when the current series id is not in the array.
        int select  = 0;
        int current = getChartModel().getSeriesIndex();

        int     totalSeries   = m_seriesIDs.length;
        Vector<String> seriesList = new Vector<String>(totalSeries);

        for (int series=0; series < totalSeries; series++)
        {
            int id = m_seriesIDs[series];
            if (id == current)
                select = series;

            String title = getChartModel().getSeriesName(id);
            if (title.length() == 0)
                title = m_strBlankName;

            seriesList.addElement(title);
        }
        m_lstSeries.setItems(seriesList);
        m_lstSeries.setSelectedIndex(select);
    }
}
