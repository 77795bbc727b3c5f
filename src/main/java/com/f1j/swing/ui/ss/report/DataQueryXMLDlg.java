/*
 * Builds a data-query dialog whose handler type is forced to 5, then adds the XSL tab and a
 * properties tab without RSML settings; if changing the type fails, the error is ignored.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.swing.engine.ss.JBook;

import java.awt.Component;

public class DataQueryXMLDlg extends DataQueryDlg
{
	public DataQueryXMLDlg(Component parent, JBook book, Source source, DataQuery dataQuery)
	{
		super(parent, book, source, dataQuery, 1073741929);
		try
		{
			if (getDataQuery().getDataHandlerType() != 5)
				getDataQuery().setDataHandlerType(5);
		}
		catch (Exception exc)
		{
		}
		addTab(new DataQueryXSLTab(this));
		addTab(new DataQueryPropertiesTab(this, false));
	}
}
