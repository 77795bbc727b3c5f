package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.common.Panel;
import com.f1j.swing.ui.chart.wizard.WizardDlg;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Chart type dialog box. </p>
	* <p> Description:
	* The standard and custom chart types of the chart wizard's first step, shown
	* on their own: the type is chosen on the wizard's sample chart and copied
	* into the chart when the dialog is confirmed. The wizard's navigation
	* buttons are hidden.
	 * </p>
	 */

public class ChartTypeDlg extends WizardDlg
{
	public ChartTypeDlg(Panel parent, ChartModel model)
	{
		super(parent, model, null, false);
		setTitle(Resources.lockAndGetResources(parent.getAdapter().getGroup()).getString(1073741857));
	}

	protected void initLayout()
	{
		super.initLayout();
		getJButton(1073872975).setVisible(false);
		getJButton(1073872976).setVisible(false);
		getJButton(1073872977).setVisible(false);
	}

	/**
	 * Copies the chosen type from the sample into the chart.
	 */
	protected void afterSetTabs()
	{
		super.afterSetTabs();
		try
		{
			getInfo().finish();
		}
		catch (F1Exception e)
		{
			handleException(e);
		}
	}
}
