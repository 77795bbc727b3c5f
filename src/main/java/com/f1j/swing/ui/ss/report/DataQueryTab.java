/*
 * Base class for the data-query dialog tabs: it gives typed access to the owning DataQueryDlg and
 * its query, and on activation it marks the tab modified whenever the dialog reports the query was
 * created.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.DataQuery;

public class DataQueryTab extends Tab
{

	public DataQueryTab(DataQueryDlg dlg, int nID)
	{
		super(dlg, nID);
	}

	public DataQueryTab(DataQueryDlg dlg, int nID, int nID2)
	{
		super(dlg, nID, nID2);
	}

	protected DataQueryDlg getDataQueryDlg()
	{
		return (DataQueryDlg)getTabDlg();
	}

	protected DataQuery getDataQuery()
	{
		return(getDataQueryDlg().getDataQuery());
	}
	protected boolean becomingActive()
	{
		if (!super.becomingActive())
			return(false);
		if (getDataQueryDlg().isDataQueryCreated())
			setModified(true);
		return(true);
	}
}
