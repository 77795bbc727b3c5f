package com.f1j.chart;

/**
 * The source of a pivot chart, the pivot table: it fills the chart's pivot graph with a field
 * button for each field of the table's areas, unless the buttons are hidden.
 */
public interface PivotGraphSource {

    boolean isHideFieldButtons();

    void updateFields(PivotGraphImpl pivotGraph);
}
