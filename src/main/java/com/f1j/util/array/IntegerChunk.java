package com.f1j.util.array;

import com.obvivio.util.ChunkArray;

/**
 * This class extends <code>PrimitiveChunk</code>.  It is a collection of
 * int objects backed by a primitive array.  The array length is fixed.
 * 
 * @see ChunkArray.Chunk
 * @see PrimitiveChunk
 * @see ChunkArray
 */

public class IntegerChunk extends PrimitiveChunk {

  /**
   * Create a chunk with zero capacity
   */
  public IntegerChunk () {
    super (new IntegerArray (), false);
  }

  /**
   * Create a chunk with a given max capacity
   */
  public IntegerChunk (int nMaxSize) {
    super (new IntegerArray (nMaxSize, nMaxSize), false);
  }
  
  public IntegerChunk (int nMaxSize, boolean primitiveSort ) {
    super (new IntegerArray (nMaxSize, nMaxSize), primitiveSort);
  }
  
  public Object get (int index) {
    return new Integer (getInteger (index));
  }

  protected IntegerArray getIntegerArray () {
    return (IntegerArray) m_values;
  }

  public int getInteger (int index) {
    return getIntegerArray ().get (index);
  }

  public void add (Object a) throws ChunkArray.Chunk.OverflowException {
    assert a instanceof Integer;
    add (((Integer) a).intValue ());
  }

  /**
   * The backing array has a fixed length, so an out-of-range index on add means the chunk is full.
   * It is rethrown as OverflowException, which IntegerChunkArray.addInteger takes as the signal to
   * start a new chunk.
   */
  public void add (int a) throws ChunkArray.Chunk.OverflowException {
    try {
      getIntegerArray ().add(a);
    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
      throw new ChunkArray.Chunk.OverflowException ();
    }
  }

  public ChunkArray.Chunk replicate() {
    // The new chunk gets the same capacity and sort mode but none of the values.
    return new IntegerChunk (m_values.length (), m_values.usePrimitiveSort ());
  }
  
  public void put (int nIndex, Object aObject) {
    assert aObject instanceof Integer;
    put (nIndex, ((Integer) aObject).intValue ());
  }
  
  public void put (int nIndex, int aValue) {
    getIntegerArray ().put (nIndex, aValue);
  }

}
