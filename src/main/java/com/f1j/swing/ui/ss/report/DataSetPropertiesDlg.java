package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.DataQuery;
import com.f1j.swing.engine.ss.JBook;

/**
 * Properties of a data set: its name, file origin, intermediate XML options and blank value
 * policy, without the tabs that edit its query.
 * @see com.f1j.swing.ui.ss.report.DataQueryDlg
 */
public class DataSetPropertiesDlg extends DataQueryDlg {

	/**
	 * @param aBook JBook that holds the data set.
	 * @param aQuery The data set.
	 */
	public DataSetPropertiesDlg(JBook aBook, DataQuery aQuery) {
		super(aBook, aBook, aQuery.getDataSource(), aQuery, 1073741992);
		addTab(new DataQueryPropertiesTab(this, true));
	}
}
