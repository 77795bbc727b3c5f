/*
 * Wraps a ShortArray as a chunk for ChunkArray, boxing values as Short on the Object-based
 * interface and turning a capacity overflow into the chunk overflow exception.
 */
package com.f1j.util.array;

import com.obvivio.util.ChunkArray;

public class ShortChunk extends PrimitiveChunk
{
	public ShortChunk()
	{
		super(new ShortArray(), false);
	}

	/**
	 * Capacity and maximum are both iSize, so the chunk never grows past its initial allocation.
	 */
	public ShortChunk(int iSize)
	{
		super(new ShortArray(iSize, iSize), false);
	}

	public ShortChunk(int iSize, boolean bPrimSorted)
	{
		super(new ShortArray(iSize, iSize), bPrimSorted);
	}


	public Object get(int index)
	{
		return new Short(getShort(index));
	}

	protected ShortArray getShortArray()
	{
		return (ShortArray)m_values;
	}

	public short getShort(int index)
	{
		return getShortArray().get(index);
	}


	public void add(Object value) throws ChunkArray.Chunk.OverflowException
	{
		assert(value instanceof Short);
		short s = ((Short)value).shortValue();
		add(s);
	}

	/**
	 * The ArrayIndexOutOfBoundsException thrown when the limit is exceeded becomes an
	 * OverflowException, which ShortChunkArray uses to start a new chunk.
	 */
	public void add(short value) throws ChunkArray.Chunk.OverflowException
	{
		try
		{
			getShortArray().add(value);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw new ChunkArray.Chunk.OverflowException();
		}
	}

	/**
	 * The new chunk gets the same capacity as the current backing array and keeps its
	 * primitive-sort setting.
	 */
	public ChunkArray.Chunk replicate()
	{
		int maxSize = m_values.length();
		return new ShortChunk(maxSize, m_values.usePrimitiveSort());
	}

	public void put(int index, Object value)
	{
		assert(value instanceof Short);
		short s = ((Short)value).shortValue();
		put(index, s);
	}

	public void put(int index, short value)
	{
		getShortArray().put(index, value);
	}
}
