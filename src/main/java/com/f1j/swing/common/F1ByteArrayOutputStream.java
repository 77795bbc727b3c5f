package com.f1j.swing.common;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream whose buffer can be read without a copy: the first getLength bytes
 * of getBuffer are those written.
 */
public class F1ByteArrayOutputStream extends ByteArrayOutputStream
{
	public F1ByteArrayOutputStream(int size)
	{
		super(size);
	}

	public byte[] getBuffer()
	{
		return buf;
	}

	public int getLength()
	{
		return count;
	}
}
