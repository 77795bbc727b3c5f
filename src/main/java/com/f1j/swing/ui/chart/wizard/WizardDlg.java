package com.f1j.swing.ui.chart.wizard;

import com.obvivio.util.Debug;
import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.swing.ui.chart.ChartOptionsDlg;
import com.f1j.util.F1Exception;
import com.f1j.util.Obj;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

/**
 * The Chart wizard.
 */
public class WizardDlg extends TabDialog
	{
	// individual tabs
	private TabStandard m_tabStandard;

	// dialog controls
	private JButton m_btnBack; // back button is disabled
	private JButton m_btnNext; // next button takes the user to ChartDataSourceDlg
	private JButton m_btnFinish;// finish button is enabled when sample shows valid chart

	// other members
	private WizardInfo m_wizardInfo; // responsible for finishing the chart and holding info related to the wizard
	private final boolean m_isDesign;

	/**
	 *  Creates a new dlg.
	 * @param panel The container host.
	 * @param chartModel The chart model.
	 * @param finisher knows how to finish the chart model
	 * @param isDesign - true if is for design use, false if for run time use
	 */
	public WizardDlg(Panel panel, ChartModel chartModel, WizardInfo.ChartFinisher finisher, boolean isDesign)
		{
		super(panel, chartModel, true, 1073741999, true);
		disableUndo();
		// The wizard edits a clone, with model source, as the sample. The real model changes only
		// when WizardInfo.finish runs.
		m_wizardInfo = new WizardInfo(getChartModel(),
			getChartModel().cloneWithModelSource(),
			finisher);
		m_isDesign = isDesign;
		// A new wizard starts at main type 0, sub type 0. The other constructor restores the
		// indexes saved in the info.
		addTab(m_tabStandard = new TabStandard(this, 0, 0));
		addTabs();
		}

	/**
	 * Creates a new dlg.
	 * @param panel The container host.
	 * @param info The wizard info object.
	 * @param isDesign - true if is for design use, false if for run time use
	 */
	public WizardDlg(Panel panel, WizardInfo info, boolean isDesign)
		{
		super(panel, info.getSampleChartModel(), true, 1073741999, true);
		disableUndo();
		m_wizardInfo = info;
		m_isDesign = isDesign;
		addTab(m_tabStandard = new TabStandard(this, info.getTypeIndex(), info.getSubTypeIndex()));
		addTabs();
		}

	// callback for button presses
	public void actionPerformed(ActionEvent event)
		{
		super.actionPerformed(event);

		Object obj = event.getSource();
		if (obj == m_btnNext)
			{
			// set dialog bounds info
			dispose();
			m_wizardInfo.setRelativeBounds(getBounds());
			m_wizardInfo.setTypeIndexes(m_tabStandard.getType(), m_tabStandard.getSubType());
			
			// show ChartDataSourceDlg
			getLock();
			try
				{
				// expect ChartDataSourceDlg class in other project
				Class cls = Class.forName("com.f1j.swing.ui.ss.ChartDataSourceDlg");
				com.f1j.swing.tools.TabDialog dlg = (com.f1j.swing.tools.TabDialog)
						Obj.getInstance(cls, new Object[] {getPanel(), m_wizardInfo, Boolean.valueOf(m_isDesign)});
				dlg.show();
				}
			catch (ClassNotFoundException exc)
				{
				Debug.logException(exc, "com.f1j.swing.ui.chart.wizard.WizardDlg creating ChartDataSourceDlg got exception: " + exc);

				// we could not create ChartDataSourceDlg, so create instance of options dialog
				ChartOptionsDlg dlg = new ChartOptionsDlg(getPanel(), m_wizardInfo, Boolean.valueOf(m_isDesign));
				dlg.show();
				}
			finally
				{
				releaseLock();
				}
			}
		else if (obj == m_btnFinish)
			{
			// Finish copies the sample into the real chart model, after this dialog is gone.
			dispose();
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

	public WizardInfo getInfo()
		{
		return m_wizardInfo;
		}

	// get dialog buttons & init next button state
	protected void initLayout()
		{
		super.initLayout();
		m_btnBack = getJButton(1073872975);
		m_btnNext = getJButton(1073872976);
		m_btnFinish = getJButton(1073872977);
		m_btnBack.setEnabled(false);
		}

	// return the default index
	protected int getDefaultIndex()
		{
		return m_iDefaultIndex;
		}

	// set default index
	protected void setDefaultIndex(int index)
		{
		m_iDefaultIndex = 0;
		}

	// set bounds of dialog 
	protected void setPosition()
		{
		// Recorded bounds exist only after an earlier wizard dialog; otherwise use the default
		// placement.
		if (m_wizardInfo.hasRelativeBounds())
			m_wizardInfo.setRelativePosition(this);
		else
			super.setPosition();
		}

	// return the sample chart model
	ChartModel getSampleChartModel()
		{
		return m_wizardInfo.getSampleChartModel();
		}

	/**
	 * Next and Finish are always enabled together. TabStandard clears both when the sample rejects
	 * the chosen type.
	 */
	void setValid(boolean isValid)
		{
		m_btnNext.setEnabled(isValid);
		m_btnFinish.setEnabled(isValid);
		}

	private void addTabs()
		{
		}

	// the default tab index of chart wizard
	private static int m_iDefaultIndex = 0;
	}
