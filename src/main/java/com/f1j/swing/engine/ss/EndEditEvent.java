package com.f1j.swing.engine.ss;

import com.f1j.util.CharBuffer;

import java.util.EventObject;

/**
 *  Sent when in-cell editing ends in a JBook. The listener may read and change the text being
 *  edited, and may cancel the edit. The source is the JBook.
 */
public class EndEditEvent extends EventObject
{
	public static final long serialVersionUID = 1L;

	private transient CharBuffer m_editString;

	private boolean m_bCanceled;

	public EndEditEvent( JBook source, CharBuffer editString )
	{
		super( source );
		m_editString = editString;
	}

	public JBook getJBook()
	{
		return (JBook)getSource();
	}

	public String getEditString()
	{
		return m_editString.toString();
	}

	public void setEditString( String editString )
	{
		m_editString.clear();
		m_editString.append( editString );
	}

	public void cancel()
	{
		m_bCanceled = true;
	}

	public boolean isCanceled()
	{
		return m_bCanceled;
	}
}
