package com.f1j.swing.engine.ss;

import com.obvivio.util.Debug;

import java.io.File;

/**
 *  Hands a JBook's calls for the Designer on to it. The Designer is loaded by name the first time
 *  it is needed; where it is not on the class path, nothing is launched or read and no directory
 *  is named.
 */
class DesignerLauncher
{
	private static final String DESIGNER_CLASS = "com.f1j.swing.designer.DesignerImpl";

	private static Designer s_designer;

	private static boolean s_bLoaded;

	private static synchronized Designer getDesigner()
	{
		if ( !s_bLoaded )
		{
			s_bLoaded = true;
			try
			{
				s_designer = (Designer)Class.forName( DESIGNER_CLASS ).newInstance();
			}
			catch ( Throwable e )
			{
				assert Debug.logException( e );
			}
		}
		return s_designer;
	}

	/**
	 *  Shows the book in a designer window of its own: a new JBook on the same book, so the
	 *  component stays where it is. launchVTS is the F3 key without Ctrl; both launch the same
	 *  window.
	 */
	static void launch( JBook book, boolean launchVTS )
	{
		Designer designer = getDesigner();
		if ( designer != null )
		{
			designer.newDesignerChildWindow( new JBook( book ) );
		}
	}

	static JBook readBook( JBook book, String fileName )
	{
		Designer designer = getDesigner();
		return designer == null ? null : designer.readBook( book, fileName );
	}

	static File getCurrentDirectory()
	{
		Designer designer = getDesigner();
		return designer == null ? null : designer.getCurrentDirectory();
	}
}
