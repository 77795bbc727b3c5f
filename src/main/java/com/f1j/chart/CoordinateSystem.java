package com.f1j.chart;

/**
 * The coordinate system of a chart, which a chart model hands to applications.
 */
public class CoordinateSystem {

    private Chart m_chart;

    public CoordinateSystem(Chart chart) {
        m_chart = chart;
    }
}
