package com.f1j.chart;

/**
 * The data point info of a bar, which also remembers whether the bar runs from its base against
 * the usual direction, down or to the left.
 */
public class BarDataPointInfo extends DataPointInfo
{
    /**
     * Set by the bar layout; drawing flips the start of an image fill for a reversed bar.
     */
    public boolean m_bReverseLayout;

    public BarDataPointInfo(final SeriesInfo seriesInfo)
    {
        super(seriesInfo);
    }
}
