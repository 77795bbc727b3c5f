package com.f1j.swing.engine.ss;

import java.util.EventObject;

/**
 *  Sent when a hyperlink is clicked in a JBook: its link text and the id of the action. The
 *  source is the JBook.
 */
public class HyperlinkEvent extends EventObject
{
	public static final long serialVersionUID = 1L;

	private String m_link;

	private int m_nID;

	public HyperlinkEvent( JBook source, String link, int nID )
	{
		super( source );
		m_link = link;
		m_nID = nID;
	}

	public JBook getJBook()
	{
		return (JBook)getSource();
	}

	public String getLink()
	{
		return m_link;
	}

	public int getID()
	{
		return m_nID;
	}
}
