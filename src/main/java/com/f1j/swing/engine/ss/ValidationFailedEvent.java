package com.f1j.swing.engine.ss;

import com.f1j.util.CharBuffer;

import java.util.EventObject;

/**
 *  Sent when an entry in a JBook fails a validation rule: the entry, its cell, the message of the
 *  rule and the action to take. The listener may change the entry and the action. The source is
 *  the JBook.
 */
public class ValidationFailedEvent extends EventObject
{
	public static final long serialVersionUID = 1L;

	private transient CharBuffer m_entry;

	private int m_sheet;

	private int m_row;

	private int m_col;

	private transient CharBuffer m_message;

	private short m_nAction;

	public ValidationFailedEvent( JBook source, CharBuffer entry, int sheet, int row, int col,
			CharBuffer message, short action )
	{
		super( source );
		m_entry = entry;
		m_sheet = sheet;
		m_row = row;
		m_col = col;
		m_message = message;
		m_nAction = action;
	}

	public JBook getJBook()
	{
		return (JBook)getSource();
	}

	public String getEntry()
	{
		return m_entry.toString();
	}

	public void setEntry( String entry )
	{
		m_entry.clear();
		m_entry.append( entry );
	}

	public int getSheet()
	{
		return m_sheet;
	}

	public int getRow()
	{
		return m_row;
	}

	public int getCol()
	{
		return m_col;
	}

	public String getMessage()
	{
		return m_message == null ? null : m_message.toString();
	}

	public short getAction()
	{
		return m_nAction;
	}

	public void setAction( short action )
	{
		m_nAction = action;
	}
}
