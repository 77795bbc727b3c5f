package com.f1j.swing.engine.ss;

import java.util.EventObject;

/**
 *  Sent when the book shown in a JBook was modified. The source is the JBook.
 */
public class ModifiedEvent extends EventObject
{
	public static final long serialVersionUID = 1L;

	public ModifiedEvent( JBook source )
	{
		super( source );
	}

	public JBook getJBook()
	{
		return (JBook)getSource();
	}
}
