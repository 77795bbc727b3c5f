package com.obvivio.util;

import com.obvivio.io.DataInputStream;
import com.obvivio.io.DataOutputStream;
import com.obvivio.io.StreamContext;

import java.io.IOException;

/**
 * Reads and writes the target of a persistent chunk of a <code>ChunkRecord</code>. A chunk's
 * persistID is the position in the record's stream where its data starts.
 *
 */
class ChunkHandle {

	private final StreamContext m_streamContext;

	private ChunkHandle(StreamContext streamContext){
		m_streamContext = streamContext;
	}

	/**
	 * Writes the chunk's target at the end of the output stream, and never before the current
	 * position, which <code>ChunkRecord</code> moves past its header on the first write. That
	 * position becomes the chunk's persistID, so a chunk written again leaves its old data behind.
	 */
	void setChunk(ChunkRecord.Pool.PersistentChunk persistentChunk, StreamContext streamContext)throws IOException{
		final DataOutputStream out = streamContext.getOutputStream();
		long position = java.lang.Math.max(out.getPosition(), out.length());
		out.seek(position);
		persistentChunk.getTarget().getWriter().write(out);
		persistentChunk.setPersistID(position);
	}

	/**
	 * Fills the chunk's target, which must already be set, from the data at its persistID.
	 */
	void readTargetChunk(ChunkRecord.Pool.PersistentChunk persistentChunk)throws IOException{
		final DataInputStream in = m_streamContext.getInputStream();
		in.seek(persistentChunk.getPersistID());
		persistentChunk.getTarget().getReader().read(in);
	}

	/**
	 * The handles of one record's stream.
	 */
	static class Collection {

		private final ChunkHandle m_handle;

		Collection(StreamContext streamContext){
			m_handle = new ChunkHandle(streamContext);
		}

		/**
		 * Every chunk of a record stands in the record's one stream, so one handle serves them all.
		 */
		ChunkHandle getChunkHandle(long persistID){
			return m_handle;
		}
	}
}
