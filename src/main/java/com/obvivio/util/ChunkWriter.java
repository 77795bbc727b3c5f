package com.obvivio.util;

import com.obvivio.io.DataOutputStream;

import java.io.IOException;

/**
 * For writing a set of chunks to a persistent stream (see
 * <code>Chunk</code>).
 *
 */
public interface ChunkWriter {
	/**
	 * Writes a set of chunks.
	 */
	public void write(DataOutputStream oos) throws IOException;
}
