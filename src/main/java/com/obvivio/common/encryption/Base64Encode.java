package com.obvivio.common.encryption;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 as the signed XML files carry it. Line breaks inside the encoded text are allowed.
 */
public class Base64Encode
{
	/**
	 * @param encoded the Base64 text
	 * @return the decoded bytes
	 * @throws IOException if the text is null or not valid Base64
	 */
	public static byte[] decode( String encoded ) throws IOException
	{
		if ( encoded == null )
			throw new IOException( "No Base64 value" );
		try
		{
			return Base64.getMimeDecoder().decode( encoded );
		}
		catch ( IllegalArgumentException e )
		{
			throw new IOException( e.getMessage() );
		}
	}
}
