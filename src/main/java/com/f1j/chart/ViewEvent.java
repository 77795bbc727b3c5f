package com.f1j.chart;

/**
 * An event of a chart view: its selection or the view changed. The source is the view.
 */
public class ViewEvent extends java.util.EventObject {

    public ViewEvent(View view) {
        super(view);
    }

    /**
     * A chart model over the chart of the view.
     */
    public ChartModel getChartModel() {
        return new ChartModelImpl(((View) getSource()).getChart(), null);
    }
}
