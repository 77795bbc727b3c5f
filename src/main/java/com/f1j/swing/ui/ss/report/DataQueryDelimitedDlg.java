package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.swing.engine.ss.JBook;

import java.awt.Component;

/**
 * DataQuery dialog for editing and running delimited reports.
 * @see com.f1j.swing.ui.ss.report.DataQueryDlg
 */
public class DataQueryDelimitedDlg extends DataQueryDlg{

	/**
	 * Create a new Query Dialog using the provided DataQuery for an initial query.
	 * @param aCtl Parent component.
	 * @param aBook JBook for which to modify query.
	 * @param aSource Data sources to use for building queries.
	 * @param aQuery DataQuery to edit.
	 */
	public DataQueryDelimitedDlg(Component aCtl, JBook aBook, Source aSource, DataQuery aQuery) {
		// The data handler type is forced to 2. Any failure is ignored so the dialog still opens.
		super(aCtl, aBook, aSource, aQuery, 1073741927);
        try{
        	if (getDataQuery().getDataHandlerType() != 2)
        		getDataQuery().setDataHandlerType(2);
        } catch (Exception ex) {
        }
		// The tabs are added in this order: rows, delimited, fields, properties.
		addTab(new DataQueryRowsTab(this));
		addTab(new DataQueryDelimitedTab(this));
		addTab(new DataQueryFieldsTab(this));
		addTab(new DataQueryPropertiesTab(this, true));
	}
}
