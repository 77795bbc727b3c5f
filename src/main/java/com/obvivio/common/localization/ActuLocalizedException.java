package com.obvivio.common.localization;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * An exception identified by a numeric error code. Each subclass names the resource bundle of its
 * messages and maps its codes to message ids; the message is looked up in the user's locale and
 * filled in with the given message insets. Where the bundle or the id is missing, the given
 * message is used, or else the message id with the code.
 */
public abstract class ActuLocalizedException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Pairs an error code with the id of its message in the bundle. Subclasses find an item by its
	 * position; the stored code is not compared.
	 */
	protected static class ErrorItem
	{
		final int m_errorCode;
		private final String m_errorMsg;

		public ErrorItem( int errorCode, String errorMsg )
		{
			m_errorCode = errorCode;
			m_errorMsg = errorMsg;
		}

		public String getErrorMsg( )
		{
			return m_errorMsg;
		}
	}

	private final int m_errorCode;
	private final String m_msg;
	private final String m_detailMsg;
	private final List m_params;
	private final Locale m_locale;

	public ActuLocalizedException( int errorCode, Locale locale )
	{
		this( errorCode, null, null, null, locale );
	}

	public ActuLocalizedException( int errorCode, String msg, Locale locale )
	{
		this( errorCode, msg, null, null, locale );
	}

	public ActuLocalizedException( int errorCode, String msg1, String msg2, Locale locale )
	{
		this( errorCode, msg1, msg2, null, locale );
	}

	public ActuLocalizedException( int errorCode, Throwable t, Locale locale )
	{
		this( errorCode, null, null, t, locale );
	}

	public ActuLocalizedException( int errorCode, String msg, Throwable t, Locale locale )
	{
		this( errorCode, msg, null, t, locale );
	}

	/**
	 * @param msg the first message inset, also the message used when the bundle has none
	 * @param detailMsg the second message inset
	 * @param t the cause, may be null
	 * @param locale the user's locale; null means the default locale
	 */
	public ActuLocalizedException( int errorCode, String msg, String detailMsg, Throwable t, Locale locale )
	{
		super( msg );
		if ( t != null )
			initCause( t );
		m_errorCode = errorCode;
		m_msg = msg;
		m_detailMsg = detailMsg;
		m_params = null;
		m_locale = locale != null ? locale : Locale.getDefault( );
	}

	/**
	 * @param params the message insets, in the order the message numbers them
	 * @param locale the user's locale; null means the default locale
	 */
	public ActuLocalizedException( int errorCode, List params, Locale locale )
	{
		m_errorCode = errorCode;
		m_msg = null;
		m_detailMsg = null;
		m_params = params;
		m_locale = locale != null ? locale : Locale.getDefault( );
	}

	public int getErrorCode( )
	{
		return m_errorCode;
	}

	/**
	 * @return the base name of the resource bundle holding the messages
	 */
	protected abstract String getMsgResource( );

	/**
	 * @return the id of this exception's message in the bundle
	 */
	protected abstract String getMsgId( );

	public String getMessage( )
	{
		return getLocalizedMessage( );
	}

	public String getLocalizedMessage( )
	{
		String pattern = null;
		String msgId = null;
		try
		{
			msgId = getMsgId( );
			pattern = ResourceBundle.getBundle( getMsgResource( ), m_locale ).getString( msgId );
		}
		catch ( RuntimeException e )
		{
			// No bundle, no entry (MissingResourceException) or no message id for the code: the
			// fallback below is used.
		}
		if ( pattern != null )
			return MessageFormat.format( pattern, m_params != null ? m_params.toArray( ) : new Object[] { m_msg, m_detailMsg } );
		if ( m_msg != null )
			return m_detailMsg != null ? m_msg + ": " + m_detailMsg : m_msg;
		String msg = ( msgId != null ? msgId : getClass( ).getName( ) ) + " (" + m_errorCode + ")";
		return m_params != null ? msg + ": " + m_params : msg;
	}
}
