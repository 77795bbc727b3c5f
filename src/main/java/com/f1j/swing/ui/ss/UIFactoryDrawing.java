package com.f1j.swing.ui.ss;

import com.f1j.swing.common.Panel;

/**
 * Provides the user interface for manipulating drawing objects.
 */
public class UIFactoryDrawing extends com.f1j.swing.ui.drawing.UIFactory
{
	/** Creates a new UIFactory implementation for managing drawing objects. */
	public UIFactoryDrawing( Panel jPanel )
	{
		super( jPanel );
	}


	/** Displays the Format Object dialog.*/
	public void formatObjectDlg()
	{
		// A new dialog is built for the current drawing client on every call.
		showDialog( new FormatObjectDlg( getDrawingClient() ) );
	}
}
