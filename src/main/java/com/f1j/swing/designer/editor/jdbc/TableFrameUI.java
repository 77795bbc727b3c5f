/*
 * Supplies the Swing UI delegate that TableFrame registers under its UI class ID; UIManager calls
 * createUI for each table frame, and the delegate installs a title pane without buttons or menu.
 */
package com.f1j.swing.designer.editor.jdbc;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Custom InternalFrameUI for the table frames in the JDBC query editor
 */
public class TableFrameUI extends BasicInternalFrameUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new TableFrameUI((JInternalFrame) c);
	}

	public TableFrameUI(JInternalFrame f)
	{
		super(f);
	}
	
	@Override
	protected JComponent createNorthPane(JInternalFrame w)
	{
		// getNorthPane then returns this pane, so TableFrame hooks its listeners and borders onto
		// it.
		return new TableFrameTitlePane(w);
	}
}
