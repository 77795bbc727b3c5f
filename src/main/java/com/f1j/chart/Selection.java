package com.f1j.chart;

import com.f1j.util.F1Exception;

/**
 * A selection in a chart as the API sets and reads it: the type of the selected part (1 the chart,
 * 2 the title, 3 the plot, 4 the legend, 5 an axis, 9 a series, 11 a data point and so on) and up
 * to two indices that tell which one, -1 where unused.
 */
public class Selection
{
    private short m_sType;
    private int m_iIndex1;
    private int m_iIndex2;

    /**
     * Set while the painter puts back a selection it saved, so no change is reported.
     */
    private boolean m_bRestoring;

    public Selection()
    {
        init();
    }

    public short getType()
    {
        return m_sType;
    }

    /**
     * No selection.
     */
    void init()
    {
        m_sType = 0;
        m_iIndex1 = -1;
        m_iIndex2 = -1;
        m_bRestoring = false;
    }

    void setRestoring(boolean bRestoring)
    {
        m_bRestoring = bRestoring;
    }

    /**
     * Reads the current selection of the view.
     */
    void info2Selection(SelectionInfo selectionInfo)
    {
        m_sType = selectionInfo.getCurSelectedType();
        int[] params = selectionInfo.getCurSelectedParams();
        m_iIndex1 = params[0];
        m_iIndex2 = params[1];
    }

    /**
     * Makes this the view's selection.
     *
     * @throws F1Exception if no part of the chart matches
     */
    void selection2Info(SelectionInfo selectionInfo) throws F1Exception
    {
        selectionInfo.setCurSelectedType(m_sType, m_iIndex1, m_iIndex2, m_bRestoring);
    }
}
