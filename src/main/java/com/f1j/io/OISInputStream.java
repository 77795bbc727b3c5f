package com.f1j.io;

import com.obvivio.io.ISInputStream;

import java.io.ObjectInputStream;

/**
 * Reads the raw data that follows in an object stream, up to its next object. The object stream
 * stays open for its owner.
 */
public class OISInputStream extends ISInputStream
{
	public OISInputStream(ObjectInputStream ois)
	{
		super(ois, false);
	}
}
