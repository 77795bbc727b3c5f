package com.f1j.swing.ui.chart;

import com.obvivio.util.Debug;
import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.swing.ui.chart.wizard.WizardDlg;
import com.f1j.swing.ui.chart.wizard.WizardInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Obj;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

/**
	* <p> Title: Chart options dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the axes, legend and data labels of the whole chart, each
	* tab with a preview of the chart, and for the chart's own options. In the chart wizard it is the step after
	* the data source and before the location, and works on the sample chart.
	 * </p>
	 */

public class ChartOptionsDlg extends TabDialog
{
	/**
	 * Chart options of a chart.
	 *
	 * @param isDesign	whether the dialog is used in design mode
	 */
	public ChartOptionsDlg(Panel parent, ChartModel model, boolean isDesign)
	{
		super(parent, model, true, 1073741856, true);
		m_wizardInfo = null;
		m_isDesign = isDesign;
		addTabs();
	}

	/**
	 * Chart options as a step of the chart wizard.
	 *
	 * @param wizardInfo	the wizard information
	 * @param isDesign	whether the dialog is used in design mode
	 */
	public ChartOptionsDlg(Panel parent, WizardInfo wizardInfo, Boolean isDesign)
	{
		super(parent, wizardInfo.getSampleChartModel(), true, 1073741856, true);
		disableUndo();
		m_wizardInfo = wizardInfo;
		m_isDesign = isDesign.booleanValue();
		addTabs();
	}

	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);
		Object source = e.getSource();
		// The wizard buttons are only set in wizard mode, so these branches never match otherwise.
		if (source == m_btnBack)
		{
			if (okClicked())
			{
				m_wizardInfo.setRelativeBounds(getBounds());
				showStep("com.f1j.swing.ui.ss.ChartDataSourceDlg", true);
			}
		}
		else if (source == m_btnNext)
		{
			if (okClicked())
			{
				m_wizardInfo.setRelativeBounds(getBounds());
				showStep("com.f1j.swing.ui.ss.ChartLocationDlg", false);
			}
		}
		else if (source == m_btnFinish)
		{
			if (okClicked())
			{
				try
				{
					m_wizardInfo.finish();
				}
				catch (F1Exception exc)
				{
					handleException(exc);
				}
			}
		}
	}

	protected void initLayout()
	{
		super.initLayout();
		if (isWizard())
		{
			m_btnBack = getJButton(1073872975);
			m_btnNext = getJButton(1073872976);
			m_btnFinish = getJButton(1073872977);
		}
	}

	protected int getDefaultIndex()
	{
		return m_iDefaultIndex;
	}
	protected void setDefaultIndex(int index)
	{
		m_iDefaultIndex = index;
	}

	/**
	 * In the wizard the dialog takes the place of the previous step.
	 */
	protected void setPosition()
	{
		if (isWizard() && m_wizardInfo.hasRelativeBounds())
			m_wizardInfo.setRelativePosition(this);
		else
			super.setPosition();
	}

	private void addTabs()
	{
		addTab(new TabAxes(this));
		addTabLegend(true);
		addTabLabels(true);
		addTab(new TabChart(this));
	}

	/**
	 * Shows the dialog of another wizard step. The data source and location steps live with the
	 * spreadsheet dialogs, so they are looked up by name; without them the wizard goes back to
	 * its first step, or ends on this one.
	 */
	private void showStep(String className, boolean bBack)
	{
		getLock();
		try
		{
			Class cls = Class.forName(className);
			com.f1j.swing.tools.Dialog dlg = (com.f1j.swing.tools.Dialog)
					Obj.getInstance(cls, new Object[] {getPanel(), m_wizardInfo, Boolean.valueOf(m_isDesign)});
			dlg.show();
		}
		catch (ClassNotFoundException exc)
		{
			Debug.logException(exc, "com.f1j.swing.ui.chart.ChartOptionsDlg creating " + className + " got exception: " + exc);
			if (bBack)
				new WizardDlg(getPanel(), m_wizardInfo, m_isDesign).show();
		}
		finally
		{
			releaseLock();
		}
	}

	private boolean isWizard()
	{
		return m_wizardInfo != null;
	}

	private final WizardInfo m_wizardInfo;
	private final boolean m_isDesign;

	private JButton m_btnBack;
	private JButton m_btnNext;
	private JButton m_btnFinish;

	/**
	 * Static, so the default tab index is shared by every ChartOptionsDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
