package com.f1j.io;

import com.obvivio.io.OSOutputStream;

import java.io.ObjectOutputStream;

/**
 * Writes raw data into an object stream, which stays open for its owner.
 */
public class OOSOutputStream extends OSOutputStream
{
	public OOSOutputStream(ObjectOutputStream oos)
	{
		super(oos);
	}
}
