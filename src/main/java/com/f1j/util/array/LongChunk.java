package com.f1j.util.array;

import com.obvivio.util.ChunkArray;

/**
 * This class extends <code>PrimitiveChunk</code>.  It is a collection of
 * long objects backed by a primitive array.  The array length is fixed.
 * 
 * @see ChunkArray.Chunk
 * @see PrimitiveChunk
 * @see ChunkArray
 */

public class LongChunk extends PrimitiveChunk {

  /**
   * Create a chunk with zero capacity
   */
  public LongChunk () {
    super (new LongArray (), false);
  }

  /**
   * Create a chunk with a given max capacity
   */
  public LongChunk (int nMaxSize) {
    super (new LongArray (nMaxSize, nMaxSize), false);
  }
  
  public LongChunk (int nMaxSize, boolean primitiveSort ) {
    super (new LongArray (nMaxSize, nMaxSize), primitiveSort);
  }
  
  public Object get (int index) {
    return new Long (getLong (index));
  }

  protected LongArray getLongArray () {
    return (LongArray) m_values;
  }

  public long getLong (int index) {
    return getLongArray ().get (index);
  }

  public void add (Object a) throws ChunkArray.Chunk.OverflowException {
    assert a instanceof Long;
    add (((Long) a).longValue ());
  }

  /**
   * The backing array has a fixed length, so an out-of-range index on add means the chunk is full.
   * It is rethrown as OverflowException, which LongChunkArray.addLong takes as the signal to start
   * a new chunk.
   */
  public void add (long a) throws ChunkArray.Chunk.OverflowException {
    try {
      getLongArray ().add (a);
    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
      throw new ChunkArray.Chunk.OverflowException ();
    }
  }

  public ChunkArray.Chunk replicate() {
    // The new chunk gets the same capacity and sort mode but none of the values.
    return new LongChunk (m_values.length (), m_values.usePrimitiveSort ());
  }
  
  public void put (int nIndex, Object aObject) {
    assert aObject instanceof Long;
    put (nIndex, ((Long) aObject).longValue ());
  }
  
  public void put (int nIndex, long aValue) {
    getLongArray ().put (nIndex, aValue);
  }

}
