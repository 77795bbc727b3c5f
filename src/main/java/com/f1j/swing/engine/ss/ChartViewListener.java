package com.f1j.swing.engine.ss;

import java.util.EventListener;

/**
 *  Told when the selection or the view of a chart in a JBook changed. Register with
 *  JBook.addChartViewListener.
 */
public interface ChartViewListener extends EventListener
{
	public void selectionChanged( ChartViewEvent event );

	public void viewChanged( ChartViewEvent event );
}
