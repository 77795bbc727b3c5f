package com.f1j.chart;

import com.f1j.util.Array;

/**
 * The plot values of a series. Each data point keeps its own PlotValue; this fills them in on
 * demand and hands out the plottable ones in plotting order.
 * <p>
 * X is the data point's X value (its category number on a category axis). Y is the point's value,
 * on a stacked plot group added to the values of the series before it at the same point, and in
 * percent of the point's total on a percent group. The extra value is the base the point is
 * stacked on, 0 when it is not stacked; on a chart without axes it is the point's share of the
 * series total in percent.
 */
public class SeriesPlotValues extends PlotValues
{
    SeriesImpl m_series;

    private boolean m_bValid;
    private boolean m_bExtraValid;

    SeriesPlotValues(SeriesImpl series)
    {
        super(3);
        m_series = series;
    }

    /**
     * The X, Y and extra values must all be worked out again.
     */
    void invalidate()
    {
        m_bValid = false;
        m_bExtraValid = false;
    }

    /**
     * Only the values that depend on the other series (stacking and percent) must be worked out
     * again.
     */
    void invalidateExtra()
    {
        m_bExtraValid = false;
    }

    void validate()
    {
        if (!m_bValid || !m_bExtraValid)
        {
            final int count = m_series.getDataPointCount();
            for (int i = 0; i < count; i++)
            {
                DataPointImpl dataPoint = m_series.getDataPointImpl(i);
                PlotValue value = dataPoint.checkCreatePlotValue();
                value.setXValue(dataPoint.getXValue());
                value.setYValue(dataPoint.getYValue());
                value.setExtraValue(0);
            }
            if (!m_series.getChart().usesAxes())
                validatePercentOfTotal();
            else if (m_series.hasPlotGroup() && m_series.getPlotGroupImpl().doStack())
                validateStacked();
            m_bValid = true;
            m_bExtraValid = true;
        }
    }

    /**
     * @param primary true for the points plotted on the primary values, false for the secondary
     *        ones (the second pie of a pie of pie)
     */
    PlotValues getPlotValues(boolean primary)
    {
        validate();
        Array points = m_series.getPlottableDataPoints(primary);
        final int count = points.getSize();
        assureSize(0, true, false);
        for (int i = 0; i < count; i++)
            add(((DataPointImpl) points.getObject(i)).getPlotValue());
        return this;
    }

    /**
     * The sum of the absolute Y values of the plottable points.
     */
    double getTotalY(boolean primary)
    {
        Array points = m_series.getPlottableDataPoints(primary);
        double total = 0;
        for (int i = points.getSize(); i-- > 0;)
            total += ((DataPointImpl) points.getObject(i)).getYValueAbsolute();
        return total;
    }

    double getMinX(boolean checkVisible)
    {
        return getLimit(true, true, checkVisible);
    }

    double getMaxX(boolean checkVisible)
    {
        return getLimit(false, true, checkVisible);
    }

    double getMinY(boolean checkVisible)
    {
        return getLimit(true, false, checkVisible);
    }

    double getMaxY(boolean checkVisible)
    {
        return getLimit(false, false, checkVisible);
    }

    /**
     * A hidden series counts only when checkVisible is false. The base of a stacked point counts
     * as a Y value too, so the scale takes in the whole stack.
     */
    private double getLimit(boolean min, boolean x, boolean checkVisible)
    {
        double limit = Helpers.initLimit(min);
        if (checkVisible && !m_series.m_bVisible)
            return limit;
        PlotValues values = getPlotValues(true);
        boolean stacked = !x && m_series.getChart().usesAxes() && m_series.hasPlotGroup()
            && m_series.getPlotGroupImpl().doStack();
        for (int i = values.getValueCount(); i-- > 0;)
        {
            PlotValue value = values.getValue(i);
            double v = x ? value.getXValue() : value.getYValue();
            limit = min ? Math.min(limit, v) : Math.max(limit, v);
            if (stacked)
            {
                v = value.getExtraValue();
                limit = min ? Math.min(limit, v) : Math.max(limit, v);
            }
        }
        return limit;
    }

    private void validatePercentOfTotal()
    {
        double total = getTotalY(true);
        final int count = m_series.getDataPointCount();
        for (int i = 0; i < count; i++)
        {
            DataPointImpl dataPoint = m_series.getDataPointImpl(i);
            dataPoint.getPlotValue().setExtraValue(total == 0 ? 0 : dataPoint.getYValueAbsolute() * 100 / total);
        }
    }

    /**
     * Positive and negative values stack apart, each on the sum of the series before this one in
     * the plot group; a group that takes absolute values stacks them all upwards.
     */
    private void validateStacked()
    {
        PlotGroupImpl group = m_series.getPlotGroupImpl();
        final boolean percent = group.doPercent();
        final boolean absolute = group.doAbsoluteYValue();
        final int seriesIndex = group.getSeriesArray().find(m_series);
        final int seriesCount = group.getSeriesCount();
        final int count = m_series.getDataPointCount();
        for (int i = 0; i < count; i++)
        {
            DataPointImpl dataPoint = m_series.getDataPointImpl(i);
            double y = absolute ? dataPoint.getYValueAbsolute() : dataPoint.getYValue();
            double positive = 0;
            double negative = 0;
            double total = 0;
            for (int s = 0; s < seriesCount; s++)
            {
                SeriesImpl other = group.getSeriesImpl(s);
                if (!other.m_bVisible || i >= other.getDataPointCount())
                    continue;
                DataPointImpl otherPoint = other.getDataPointImpl(i);
                double v = absolute ? otherPoint.getYValueAbsolute() : otherPoint.getYValue();
                total += Math.abs(v);
                if (s < seriesIndex)
                {
                    if (v < 0)
                        negative += v;
                    else
                        positive += v;
                }
            }
            double base = y < 0 ? negative : positive;
            if (percent)
            {
                base = total == 0 ? 0 : base * 100 / total;
                y = total == 0 ? 0 : y * 100 / total;
            }
            PlotValue value = dataPoint.getPlotValue();
            value.setYValue(base + y);
            value.setExtraValue(base);
        }
    }
}
