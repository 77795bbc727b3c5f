package com.obvivio.server.idapi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteArrayDataSource 
	implements DataSource
{
	private final byte[] data;
	private final String mimeType;
	
	public ByteArrayDataSource(byte[] data, String mimeType)
	{
		this.data = data;
		this.mimeType = mimeType;
	}
	
	/**
	 * Return an <code>InputStream</code> for reading this data.
	 *
	 * @return		an <code>InputStream</code>
	 */
	public InputStream getInputStream() throws IOException
	{
		if (data == null)
			throw new IOException();
		
		return new ByteArrayInputStream(data);
	}

	/**
	 * Return an <code>OutputStream</code> for writing this data.
	 *
	 * @return		an <code>OutputStream</code>
	 */
	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException();
	}

	/**
	 * Return the MIME type of this data.
	 *
	 * @return		the MIME type as a <code>String</code>
	 */
	public String getContentType()
	{
		return mimeType;
	}

	/**
	 * Return the name of this data.
	 *
	 * @return		name of this data
	 */
	public String getName()
	{
		return "barray";
	}
}
