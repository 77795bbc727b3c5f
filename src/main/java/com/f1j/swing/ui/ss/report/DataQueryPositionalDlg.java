package com.f1j.swing.ui.ss.report;

import com.f1j.data.handler.PositionalText;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.swing.engine.ss.JBook;

import java.awt.Component;

/**
 * The dialog used to edit a positional text data query.
 */
public class DataQueryPositionalDlg extends DataQueryDlg
{

	/**
	 * Initializes and inserts the Positional Dialog's Tabs ( ROWS Tab, POSITIONAL Tab, FIELDS Tab, PROPERTIES Tab )
	 * @param parent the parent JComponent to easily position this dialog.
	 * @param book the JBook instance this dialog should interact with.
	 * @param src the source that connects this data query operations.
	 * @param query the data query edited by this dialog.
	 */
	public DataQueryPositionalDlg(Component parent, JBook book, Source src, DataQuery query)
	{
		super(parent, book, src, query, 1073741928);

		// Any exception thrown while preparing the handler is ignored, and the tabs are added
		// regardless.
		try
		{
			// 4: positional text data handler
			if (getDataQuery().getDataHandlerType() != 4)
				getDataQuery().setDataHandlerType(4);

			// The cast relies on handler type 4 producing a PositionalText handler.
			PositionalText handler = (PositionalText)getDataQuery().getDataHandler();

			// A query with no positions gets a single boundary at 0, so the positional tab starts
			// with at least one column.
			if (handler.getDataPositions() == null)
				handler.setDataPositions(new int[]{0});
		}
		catch (Exception e)
		{}

		// The tabs appear in the order they are added here.
		addTab(new DataQueryRowsTab(this));
		addTab(new DataQueryPositionalTab(this));
		addTab(new DataQueryFieldsTab(this));
		addTab(new DataQueryPropertiesTab(this, true));
	}
}
