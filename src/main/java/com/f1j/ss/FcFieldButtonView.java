/*
 * Form control view for field buttons: createView builds an FcFieldButton.View, and the getters
 * cast the shape to FcFieldButton to reach its chart.
 */
package com.f1j.ss;

import com.f1j.chart.ChartImpl;
import com.f1j.mvc.Adapter;

public class FcFieldButtonView extends FcComboBoxView
{
	public FcFieldButtonView(View ssView, Adapter adapter)
	{
		super(ssView, adapter);
	}

	public ChartImpl getChart()
	{
		return getFcFieldButton().getChart();
	}

	public FcFieldButton getFcFieldButton()
	{
		return (FcFieldButton)getShape();
	}

	@Override
	protected com.f1j.mvc.View createView(FormControlImpl fc)
	{
		return new FcFieldButton.View(this);
	}
}
