package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.common.Panel;

import java.awt.event.WindowEvent;

/**
 * Base for chart dialogs without tabs. It holds the parent panel and the chart model from
 * construction until the window closes.
 */
public abstract class Dialog extends com.f1j.swing.tools.Dialog
{
	/**
	 * The ID is both the dialog's resource ID and its help ID.
	 */
	public Dialog(Panel parent, ChartModel chartModel, boolean bModal, int nID)
	{
		super(parent, parent.getAdapter(), Resources.lockAndGetResources(parent.getAdapter().getGroup()),
				bModal, nID, nID);

		m_jPanel = parent;
		m_chartModel = chartModel;

		// The panel is told this child is active at once, and again on each activation.
		childIsActive();
	}

	public void windowActivated(WindowEvent e)
	{
		childIsActive();
	}

	public void windowClosed(WindowEvent e)
	{
		super.windowClosed(e);

		m_jPanel = null;
		m_chartModel = null;
	}

	private void childIsActive()
	{
		if (m_jPanel != null)
			m_jPanel.childIsActive();
	}

	protected Panel m_jPanel;
	protected ChartModel m_chartModel;
}
