package com.f1j.chart;

/**
 * The collate info of chart sorts: it tells the compare methods of series and data points which
 * order is asked for. By default series sort by plot order and data points by X value.
 */
public class CollateInfo extends com.f1j.util.CollateInfo {

    private boolean m_bSortSeriesByIndex;
    private boolean m_bSortDataPointByPercentValue;

    /**
     * Returns true if data points sort by percent value, largest first.
     */
    public boolean isSortDataPointByPercentValue() {
        return m_bSortDataPointByPercentValue;
    }

    /**
     * Returns true if series sort by their index.
     */
    public boolean isSortSeriesByIndex() {
        return m_bSortSeriesByIndex;
    }

    /**
     * Makes series sort by their index.
     */
    public void setSortSeriesByIndex() {
        m_bSortSeriesByIndex = true;
    }
}
