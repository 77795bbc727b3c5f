package com.f1j.swing.engine.ss;

import java.util.EventObject;

/**
 *  Sent when the in-cell editing of a JBook is cancelled. The source is the JBook.
 */
public class CancelEditEvent extends EventObject
{
	public static final long serialVersionUID = 1L;

	public CancelEditEvent( JBook source )
	{
		super( source );
	}

	public JBook getJBook()
	{
		return (JBook)getSource();
	}
}
