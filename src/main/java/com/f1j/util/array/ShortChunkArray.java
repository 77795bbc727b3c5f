/*
 * Stores shorts across fixed-capacity chunks, with ChunkArray mapping a global index to a chunk
 * and to an index inside it.
 */
package com.f1j.util.array;

import com.obvivio.util.ChunkArray;

public class ShortChunkArray extends ChunkArray
{
	//-------------------
	public ShortChunkArray()
	{
		// The first chunk holds 32768 values, and primitive sort is enabled for it and for every
		// chunk replicated from it.
		super(new ShortChunk(32*1024, true));
	}
	//-------------------
	private ShortChunk getShortChunkFromGlobalIndex(int gIndex)
	{
		return (ShortChunk)getChunkFromGlobalIndex(gIndex);
	}
	private ShortChunk getCurrentShortChunk()
	{
		return (ShortChunk)getCurrentChunk();
	}
	//-------------------
	public short getShort(int gIndex)
	{
		return getShortChunkFromGlobalIndex(gIndex).getShort(getChunkIndex(gIndex));
	}
	/**
	 * When the current chunk is full, a chunk of the same size is created, the value is added to
	 * it and the chunk is appended; the total size grows by one in either case.
	 */
	public void addShort(short value) throws Chunk.OverflowException
	{
		try {
			getCurrentShortChunk().add(value);
		} catch (Chunk.OverflowException e) {
			ShortChunk chunk = (ShortChunk)getCurrentShortChunk().replicate();
			chunk.add(value);
			addChunk(chunk);
		}
		incrementSize();
	}
	public void putShort(int gIndex, short value)
	{
		getShortChunkFromGlobalIndex(gIndex).put(getChunkIndex(gIndex), value);
	}
	//-------------------
}
