package com.f1j.swing.tools;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A table of the dialogs and editors, showing a table model.
 */
public class Table extends JTable
{
	public static final long serialVersionUID = 1L;

	public Table(TableModel model)
	{
		super(model);
	}
}
