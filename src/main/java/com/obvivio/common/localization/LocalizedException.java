package com.obvivio.common.localization;

import java.text.MessageFormat;

/**
 * An exception carrying a message, or a message key with the arguments that fill it in.
 */
public class LocalizedException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String[] m_args;

	public LocalizedException( String message )
	{
		super( message );
		m_args = null;
	}

	/**
	 * @param key the message, or the key of the message
	 * @param cause the exception that caused this one
	 * @param args the values of the message's {0}, {1} ... placeholders
	 */
	public LocalizedException( String key, Throwable cause, String[] args )
	{
		super( key, cause );
		m_args = args;
	}

	/**
	 * The message with its arguments filled in. Arguments the message has no placeholder for are
	 * appended, so none is lost.
	 */
	public String getLocalizedMessage( )
	{
		String message = getMessage( );
		if ( m_args == null || m_args.length == 0 || message == null )
			return message;
		if ( message.indexOf( '{' ) >= 0 )
			return MessageFormat.format( message, (Object[]) m_args );
		StringBuffer buf = new StringBuffer( message );
		for ( int i = 0; i < m_args.length; i++ )
			buf.append( i == 0 ? ": " : ", " ).append( m_args[i] );
		return buf.toString( );
	}
}
