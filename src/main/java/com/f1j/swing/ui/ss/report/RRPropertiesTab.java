package com.f1j.swing.ui.ss.report;

import com.f1j.ss.report.ReportRange;

/**
 * Base of the tabs of the report range properties dialog.
 */
abstract class RRPropertiesTab extends Tab
{
	private final ReportRangePropertiesDialog m_dlgProperties;

	RRPropertiesTab(ReportRangePropertiesDialog dlgParent, int iID)
	{
		super(dlgParent, iID);
		m_dlgProperties = dlgParent;
	}

	/**
	 * Gets the dialog containing this tab
	 * @return The report range properties dialog
	 */
	protected ReportRangePropertiesDialog getPropertiesDlg()
	{
		return m_dlgProperties;
	}

	/**
	 * Gets the report range of the dialog
	 * @return The report range, or null while a new one is being created
	 */
	protected ReportRange getReportRange()
	{
		return m_dlgProperties.getReportRange();
	}
}
