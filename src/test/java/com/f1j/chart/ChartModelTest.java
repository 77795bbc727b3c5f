/*
 * Checks a chart built over a three-series data source: how a manual logarithmic value scale turns
 * division counts into units, how an anchor given in points maps to pixels, and that the data
 * source keeps axis title and scale values. The model's lock is taken in setUp and released in
 * tearDown, so every test runs while holding it.
 */
package com.f1j.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.f1j.impl.paint.LRect;
import com.f1j.swing.engine.chart.JChart;
import com.f1j.util.Array;
import com.f1j.util.TrialSwitch;
import com.f1j.util.Value;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ChartModelTest {

    private ChartModel m_model;
    private ChartImpl m_chart;

    @Before
    public void setUp() throws Exception {
        TrialSwitch.off();
        m_model = JChart.create(null, 400, 300).getChartModel();
        m_model.getLock();
        DataSource data = m_model.getDataSource();
        data.setSeriesCount(3);
        for (int s = 0; s < 3; s++) {
            data.setDataPointCount(s, 4);
            // Each value is 10*s+p+1, so series 0 holds 1 to 4, series 1 holds 11 to 14 and series
            // 2 holds 21 to 24.
            for (int p = 0; p < 4; p++)
                data.setDataPointValue(s, p, 0, number(10 * s + p + 1));
        }
        m_chart = (ChartImpl) m_model.getChart();
        // This runs once all values are set, before any test reads the chart.
        m_chart.validateData();
    }

    @After
    public void tearDown() {
        m_model.releaseLock();
        // This comes after the lock is released and undoes setUp's call, so later tests find the
        // switch as it was.
        TrialSwitch.on();
    }

    private static Value number(double d) {
        Value v = new Value();
        v.setValue(d);
        return v;
    }

    @Test
    public void manualLogarithmicAxisTakesDivisionsInDecades() throws Exception {
        ValueScaleImpl scale = m_chart.m_plot.getYAxisImpl(0).getValueScaleImpl();
        scale.setLogarithmic(true);
        scale.setAutomatic(false);
        // The range 1 to 10000 spans four decades, so two major divisions give two decades each,
        // which is a unit of 100.
        scale.setMinAndMax(1, 10000);
        scale.setMajorDivisions(2);
        assertEquals(100, scale.getMajorUnit(), 1e-9);
        // Two minor divisions are also expected to give a unit of 100.
        scale.setMinorDivisions(2);
        assertEquals(100, scale.getMinorUnit(), 1e-9);
    }

    @Test
    public void shapeAnchorInPointsGivesPixelsAtNinetySixDpi() {
        LRect pixels = new LRect();
        // At 96 pixels per 72 points each coordinate scales by 4/3: 72 becomes 96, 36 becomes 48,
        // 144 becomes 192 and 108 becomes 144, within a tolerance of 2.
        m_chart.getRectPixels(m_chart.getClientAnchor(72, 36, 144, 108), pixels);
        assertEquals(96, pixels.left, 2);
        assertEquals(48, pixels.top, 2);
        assertEquals(192, pixels.right, 2);
        assertEquals(144, pixels.bottom, 2);
    }

    @Test
    public void dataSourceKeepsZAxisTitleAndValuesOfEveryYAxis() {
        DataSource data = m_model.getDataSource();
        Value title = number(7);
        data.setAxisTitleValue((short) 2, 0, title);
        assertSame(title, data.getAxisTitleValue((short) 2, 0));

        Value second = number(2), first = number(1);
        // Position 2 is set before position 0, and reading position 0 back must still give the
        // first value.
        data.setAxisScaleValue((short) 1, 2, 0, 0, second);
        data.setAxisScaleValue((short) 1, 0, 0, 0, first);
        Array values = data.getAxisScaleValues((short) 1, 0, new Array<>(Array.class));
        assertSame(first, ((Array) values.getObject(0)).getObject(0));
    }
}
