package com.f1j.swing.ui.ss.report;

import com.f1j.data.DataRange;
import com.f1j.data.query.DataQuery;
import com.f1j.swing.engine.ss.JBook;

import java.awt.Component;

/**
 * A tabbed dialog on a data range of a book and the data query it is filled from. The range is
 * null while the dialog creates a new one.
 */
abstract class DataRangeDialogBase extends TabDialog
{
	private DataQuery m_dataQuery;
	private DataRange m_dataRange;

	DataRangeDialogBase(Component comp, JBook jbook, int iID)
	{
		super(comp, jbook, iID);
	}

	/**
	 * Gets the data query the range is filled from
	 * @return The data query
	 */
	DataQuery getDataQuery()
	{
		return m_dataQuery;
	}

	void setDataQuery(DataQuery dataQuery)
	{
		m_dataQuery = dataQuery;
	}

	/**
	 * Gets the data range of the dialog
	 * @return The data range, or null if none exists yet
	 */
	DataRange getDataRange()
	{
		return m_dataRange;
	}

	void setDataRange(DataRange dataRange)
	{
		m_dataRange = dataRange;
	}
}
