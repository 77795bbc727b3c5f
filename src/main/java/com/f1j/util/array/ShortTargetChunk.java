/*
 * Makes a ShortChunk readable from and writable to a data stream, acting as its own reader and
 * writer; only the used values are written, and a read restores both the values and the element
 * count.
 */
package com.f1j.util.array;

import com.obvivio.io.DataInputStream;
import com.obvivio.io.DataOutputStream;
import com.obvivio.util.ChunkArray;
import com.obvivio.util.ChunkReader;
import com.obvivio.util.ChunkWriter;
import com.obvivio.util.TargetChunk;

import java.io.IOException;

public class ShortTargetChunk extends ShortChunk implements TargetChunk, ChunkReader, ChunkWriter
{
	//-------------------
	public ShortTargetChunk(int maxSize)
	{
		super(maxSize);
	}
	//-------------------
	public ShortTargetChunk(int iSize, boolean bUsePrimSort)
	{
		super(iSize, bUsePrimSort);
	}
	//-------------------
	public ChunkReader getReader() { return this; }
	//-------------------
	public ChunkWriter getWriter() { return this; }
	//-------------------
	public ChunkArray.Chunk replicate()
	{
		int maxSize = m_values.length();
		return new ShortTargetChunk(maxSize, m_values.usePrimitiveSort());
	}

	/**
	 * A read of fewer values copies them into the existing backing array and sets the count
	 * directly, so capacity is kept; a read of exactly maxSize values goes through init. Any
	 * failure, including more values than the array holds, reaches the caller as an IOException.
	 */
	public void read(DataInputStream in) throws IOException
	{
		try {
			short[] data = Utilities.readShortArray(in);
			if (data.length != maxSize()) {
				short[] values = (short[])getShortArray()._get();
				System.arraycopy(data, 0, values, 0, data.length);
				m_values.setSizeDirect(data.length);
			} else {
				m_values.init(data);
			}
		} catch (Throwable t) {
			throwIOException(t);
		}
	}
	//-------------------
	public void write(DataOutputStream out) throws IOException
	{
		try {
			short[] data = (short[])getShortArray()._get();
			if (maxSize() != size()) {
				short[] tmp = new short[size()];
				System.arraycopy(data, 0, tmp, 0, size());
				data = tmp;
			}
			Utilities.writeRLE(out, data);
		} catch (Throwable t) {
			throwIOException(t);
		}
	}
	//-------------------
}
