package com.obvivio.util;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Growable sequence of objects held in a list of <code>Chunk</code>'s. Every chunk but the last
 * is full, and all have the capacity of the first, so a global index names a chunk and an index
 * in it. When the last chunk overflows, a replica of it is appended.
 *
 */
public class ChunkArray {

	/**
	 * A fixed-capacity run of objects.
	 */
	public interface Chunk {

		/**
		 * Thrown by add when the chunk is full.
		 */
		public static class OverflowException extends Exception {
			public OverflowException(){
			}
		}

		/**
		 * Iterates over a chunk's objects by index.
		 */
		public static class Iterator implements java.util.Iterator {
			private final Chunk m_chunk;
			private int m_index;

			public Iterator(Chunk chunk){
				m_chunk = chunk;
			}

			public boolean hasNext(){
				return m_index < m_chunk.size();
			}

			public Object next(){
				if(!hasNext())
					throw new NoSuchElementException();
				return m_chunk.get(m_index++);
			}

			public void remove(){
				throw new UnsupportedOperationException();
			}
		}

		public java.util.Iterator iterator();

		public Object get(int index);

		public void add(Object o) throws OverflowException;

		public int size();

		public int maxSize();

		public void put(int index, Object o);

		/**
		 * Copies length objects of chunk, from srcPos on, into this chunk from dstPos on.
		 */
		public void copyChunk(Chunk chunk, int srcPos, int dstPos, int length);

		/**
		 * An empty chunk of the same kind and capacity.
		 */
		public Chunk replicate();
	}

	private final ArrayList m_chunks = new ArrayList();
	private int m_size;

	/**
	 * Starts with the given chunk, which is empty.
	 */
	public ChunkArray(Chunk chunk){
		m_chunks.add(chunk);
	}

	/**
	 * Starts with the chunks of an iterator, as read back from a <code>ChunkRecord</code>.
	 */
	public ChunkArray(java.util.Iterator chunks){
		init(chunks);
	}

	/**
	 * Replaces the chunks with those of the iterator. The size is the sum of their sizes.
	 */
	public void init(java.util.Iterator chunks){
		m_chunks.clear();
		m_size = 0;
		while(chunks.hasNext())
			m_chunks.add(chunks.next());
		for(int i = 0; i < m_chunks.size(); i++)
			m_size += ((Chunk) m_chunks.get(i)).size();
	}

	/**
	 * Appends the object to the current chunk. If the current chunk is full a new chunk is
	 * created and attached to the list of chunks.
	 */
	public void add(Object o) throws Chunk.OverflowException {
		try {
			getCurrentChunk().add(o);
		} catch (Chunk.OverflowException e) {
			Chunk chunk = getCurrentChunk().replicate();
			chunk.add(o);
			addChunk(chunk);
		}
		incrementSize();
	}

	public Object get(int globalIndex){
		return getChunkFromGlobalIndex(globalIndex).get(getChunkIndex(globalIndex));
	}

	public void put(int globalIndex, Object o){
		getChunkFromGlobalIndex(globalIndex).put(getChunkIndex(globalIndex), o);
	}

	public int size(){
		return m_size;
	}

	/**
	 * Iterates over all objects, chunk by chunk.
	 */
	public java.util.Iterator iterator(){
		return new java.util.Iterator(){
			private int m_chunk;
			private java.util.Iterator m_inChunk;

			public boolean hasNext(){
				while(m_inChunk == null || !m_inChunk.hasNext()){
					if(m_chunk == m_chunks.size())
						return false;
					m_inChunk = ((Chunk) m_chunks.get(m_chunk++)).iterator();
				}
				return true;
			}

			public Object next(){
				if(!hasNext())
					throw new NoSuchElementException();
				return m_inChunk.next();
			}

			public void remove(){
				throw new UnsupportedOperationException();
			}
		};
	}

	protected Chunk getChunkFromGlobalIndex(int globalIndex){
		return (Chunk) m_chunks.get(globalIndex / getChunkSize());
	}

	protected int getChunkIndex(int globalIndex){
		return globalIndex % getChunkSize();
	}

	protected Chunk getCurrentChunk(){
		return (Chunk) m_chunks.get(m_chunks.size() - 1);
	}

	protected void addChunk(Chunk chunk){
		m_chunks.add(chunk);
	}

	protected void incrementSize(){
		m_size++;
	}

	private int getChunkSize(){
		return ((Chunk) m_chunks.get(0)).maxSize();
	}
}
