/*
 * Adapts a PrimitiveArray to the ChunkArray.Chunk interface, reporting the array's element count
 * as size and its capacity limit as maxSize; subclasses for each element type supply get, add, put
 * and replicate.
 */
package com.f1j.util.array;

import com.obvivio.util.ChunkArray;

import java.io.IOException;

public abstract class PrimitiveChunk implements ChunkArray.Chunk 
{
	protected final PrimitiveArray m_values;

	/**
	 * The primitive-sort flag is set on the wrapped array here, so it governs every later sort of
	 * that array.
	 */
	public PrimitiveChunk(PrimitiveArray vals, boolean bPrimSort)
	{
		m_values = vals;
		m_values.setUsePrimitiveSort(bPrimSort);
	}

	
	abstract public Object get(int index);

	public java.util.Iterator iterator()
	{
		return new ChunkArray.Chunk.Iterator(this);
	}

	public int size()
	{
		return m_values.getSize();
	}

	public int maxSize()
	{
		return m_values.getMaxSize();
	}


	abstract public void add(Object value) throws ChunkArray.Chunk.OverflowException;

	abstract public ChunkArray.Chunk replicate();

	abstract public void put(int index, Object value);

	public void copyChunk(ChunkArray.Chunk chunk, int srcIndex, int dstIndex, int length)
	{
		assert(chunk instanceof PrimitiveChunk);

		PrimitiveChunk s = (PrimitiveChunk)chunk;
		m_values.arraycopy(s.m_values, srcIndex, dstIndex, length);
	}

	/**
	 * Rethrows any failure as an IOException, wrapping errors of other types so that their message
	 * and cause are kept.
	 */
	protected static void throwIOException(Throwable t) throws IOException {
		if (!(t instanceof IOException)) {
			IOException n = new IOException(t.getMessage());
			n.initCause(t);
			t = n;
		}
		throw (IOException)t;
	}
}
