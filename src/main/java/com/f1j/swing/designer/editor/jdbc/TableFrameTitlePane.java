package com.f1j.swing.designer.editor.jdbc;

import javax.swing.JInternalFrame;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;

/**
 * Custom JInternalFrameTitlePane for the table frames in the JDBC query editor
 */
public class TableFrameTitlePane extends BasicInternalFrameTitlePane
{
	public TableFrameTitlePane(JInternalFrame f)
	{
		super(f);
	}

	/**
	 * Left empty so the title pane shows only the title, with no menu or buttons.
	 */
	@Override
	protected void addSubComponents()
	{
		// Add no sub components (no menubar or buttons)
	}
	
	@Override
	public void doLayout()
	{
		// The size is set after the default layout so it overrides whatever size that layout gave.
		super.doLayout();
		
		// Get rid of the default menubar
		menuBar.setSize(3, 0);
	}
}
