/*
 * Edits how a file query reads rows from its text handler: whether the first row holds metadata,
 * which row to start at, and an optional line limit. The line limit is stored as -1 when no limit
 * is set. init copies these values into the check boxes and number wheels, set writes them back,
 * and becomingInActive pushes the same values onto the dialog's sample query. enableComponents
 * keeps the limit wheel enabled only while its box is ticked.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.handler.Text;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.FileQuery;
import com.f1j.swing.tools.NumberWheel;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

public class DataQueryRowsTab extends DataQueryTab
{

	public DataQueryRowsTab(DataQueryDlg queryDlg)
	{
		super(queryDlg, 1073741935);
		// The cast requires the dialog's query to be a FileQuery; any other query type fails here
		// with a ClassCastException.
		m_fileQuery = (FileQuery) getDataQuery();
		m_queryDlg = queryDlg;
	}

	protected void initLayout()
	{
		super.initLayout();

		m_chkFirstRow = getJCheckBox(1073873033);
		m_chkLimitLines = getJCheckBox(1073873038);

		m_startWheel = getNumberWheel(1073873036);
		m_limitWheel = getNumberWheel(1073873039);

	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == m_chkFirstRow)
		{
			try {
				// Ticking the first-row box raises a start row below 2 to 2, for example from 1 to
				// 2. A start row of 2 or more is kept as it is.
				if (m_chkFirstRow.isSelected() && ((int)m_startWheel.getValue()) < 2)
					m_startWheel.setValue(2);
			}
			catch (Throwable t) { Debug.logException(t); }
			enableComponents();
		}
		else if (src == m_chkLimitLines || src == m_startWheel || src == m_limitWheel)
			enableComponents();
		
		super.actionPerformed(e);
	}
	
	public void init() throws Throwable
	{
		super.init();
		Text textHandler = getTextHandler(getDataQuery());

		m_chkFirstRow.setSelected(m_fileQuery.isFirstRowMetaData());

		int iSet = textHandler.getStartRow();
		m_startWheel.setValue(iSet);

		iSet = textHandler.getLineLimit();
		// -1 means there is no limit. Any value from 0 up ticks the box, and the wheel never shows
		// less than 1; for example, a limit of 0 is shown as ticked with 1.
		m_chkLimitLines.setSelected(iSet > -1);

		m_limitWheel.setValue((iSet < 1) ? 1 : iSet);
		
		enableComponents();
	}

	public void set() throws Throwable
	{
		super.set();
		setRows(getDataQuery());
	}

	protected void enableComponents()
	{
		m_limitWheel.setEnabled(m_chkLimitLines.isSelected());
		super.enableComponents();
	}

	/**
	 * Shared by set and becomingInActive so that the real query and the sample query receive
	 * identical row settings.
	 */
	private void setRows(DataQuery query) throws Throwable
	{
		((FileQuery)query).setFirstRowMetaData(m_chkFirstRow.isSelected());

		Text textHandler = getTextHandler(query);

		textHandler.setStartRow((int)m_startWheel.getValue());

		textHandler.setLineLimit(m_chkLimitLines.isSelected() ? (int)m_limitWheel.getValue() : -1);
	}

	private Text getTextHandler(DataQuery query)
	{
		return ((Text)query.getDataHandler());
	}

	protected boolean becomingInActive()
	{
		try {
			// Applies the current row settings to the sample query when the tab is left; any
			// failure is only logged inside assert, so it is reported only when assertions are
			// enabled, and the tab still deactivates.
			DataQuery sampleDataQuery = m_queryDlg.getSample().getSampleDataQuery();
			if (sampleDataQuery != null)
				setRows(sampleDataQuery);
		}
		catch (Throwable t) { assert(Debug.logException(t)); }
		return super.becomingInActive();
	}
	
	private JCheckBox m_chkFirstRow;
	private JCheckBox m_chkLimitLines;
	private NumberWheel m_startWheel;
	private NumberWheel m_limitWheel;
	
	private FileQuery m_fileQuery;
	private DataQueryDlg m_queryDlg;
}
