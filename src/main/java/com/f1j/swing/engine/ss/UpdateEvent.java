package com.f1j.swing.engine.ss;

import java.util.EventObject;

/**
 *  Sent when a JBook's view has painted, or is about to, and its state is current. The source is the JBook.
 */
public class UpdateEvent extends EventObject
{
	public static final long serialVersionUID = 1L;

	public UpdateEvent( JBook source )
	{
		super( source );
	}

	public JBook getJBook()
	{
		return (JBook)getSource();
	}
}
