package com.f1j.swing.engine.ss;

import java.util.EventObject;

/**
 *  Sent when the layout of a JBook's view changed: scrolling, panes, sizes or the active sheet. The source is the JBook.
 */
public class ViewChangedEvent extends EventObject
{
	public static final long serialVersionUID = 1L;

	public ViewChangedEvent( JBook source )
	{
		super( source );
	}

	public JBook getJBook()
	{
		return (JBook)getSource();
	}
}
