package com.f1j.swing.engine.ss;

import java.util.EventObject;

/**
 *  Sent when a JBook's book ends a recalculation. The source is the JBook.
 */
public class EndRecalcEvent extends EventObject
{
	public static final long serialVersionUID = 1L;

	private boolean m_bCanceled;

	public EndRecalcEvent( JBook source, boolean canceled )
	{
		super( source );
		m_bCanceled = canceled;
	}

	public JBook getJBook()
	{
		return (JBook)getSource();
	}

	public boolean isCanceled()
	{
		return m_bCanceled;
	}
}
