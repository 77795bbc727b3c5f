package com.obvivio.util;

/** Chunk with readers and writers defined.
 *
 */
public interface TargetChunk extends ChunkArray.Chunk {

	/**
	 * Accessors for reading and writing this chunk.
	 */
	public ChunkReader getReader();

	public ChunkWriter getWriter();
}
