package com.obvivio.util;

import com.obvivio.io.DataInputStream;

import java.io.IOException;

/**
 * For reading a set of chunks from a persistent stream (see
 * <code>Chunk</code>).
 *
 */
public interface ChunkReader {
	/**
	 * Reads what <code>ChunkWriter.write</code> wrote, from the stream's current position.
	 */
	public void read(DataInputStream ois) throws IOException;
}
