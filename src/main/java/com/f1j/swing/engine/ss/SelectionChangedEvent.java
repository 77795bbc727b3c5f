package com.f1j.swing.engine.ss;

import java.util.EventObject;

/**
 *  Sent when the selection of a JBook changed. The source is the JBook.
 */
public class SelectionChangedEvent extends EventObject
{
	public static final long serialVersionUID = 1L;

	public SelectionChangedEvent( JBook source )
	{
		super( source );
	}

	public JBook getJBook()
	{
		return (JBook)getSource();
	}
}
