package com.f1j.swing.engine.ss;

import java.util.EventObject;

/**
 *  Sent when a JBook's book starts to recalculate. The source is the JBook.
 */
public class StartRecalcEvent extends EventObject
{
	public static final long serialVersionUID = 1L;

	public StartRecalcEvent( JBook source )
	{
		super( source );
	}

	public JBook getJBook()
	{
		return (JBook)getSource();
	}
}
