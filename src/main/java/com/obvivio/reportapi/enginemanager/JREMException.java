package com.obvivio.reportapi.enginemanager;

import com.obvivio.common.localization.ActuLocalizedException;

import java.util.Locale;

/**
 * Report engine manager error with a code in the 17000 range. The code itself is the message id,
 * looked up in the bundle named by getMsgResource.
 */
public class JREMException extends ActuLocalizedException
{
	private static final long serialVersionUID = 1L;

	private static final String msgResource = "com.obvivio.reportapi.enginemanager.resources.Messages";

	public JREMException( int errorCode, String msg, Locale locale )
	{
		super( errorCode, msg, locale );
	}

	public JREMException( int errorCode, String msg1, String msg2, Locale locale )
	{
		super( errorCode, msg1, msg2, locale );
	}

	public JREMException( int errorCode, Throwable t, Locale locale )
	{
		super( errorCode, t, locale );
	}

	public JREMException( int errorCode, String msg, Throwable t, Locale locale )
	{
		super( errorCode, msg, t, locale );
	}

	protected String getMsgResource( )
	{
		return msgResource;
	}

	protected String getMsgId( )
	{
		return String.valueOf( getErrorCode( ) );
	}
}
