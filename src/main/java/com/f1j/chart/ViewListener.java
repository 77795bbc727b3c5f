package com.f1j.chart;

/**
 * Listens to a chart view: to a change of its selection and of the view itself.
 */
public interface ViewListener {

    void selectionChanged(ViewEvent e);

    void viewChanged(ViewEvent e);
}
