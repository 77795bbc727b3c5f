package com.f1j.util.array;

import com.obvivio.util.ChunkArray;

/**
 * This class extends <code>PrimitiveChunk</code>.  It is a collection of
 * float objects backed by a primitive array.  The array length is fixed.
 * 
 * @see ChunkArray.Chunk
 * @see PrimitiveChunk
 * @see ChunkArray
 */

public class FloatChunk extends PrimitiveChunk {

  /**
   * Create a chunk with zero capacity
   */
  public FloatChunk () {
    super (new FloatArray (), false);
  }

  /**
   * Create a chunk with a given max capacity
   */
  public FloatChunk (int nMaxSize) {
    super (new FloatArray (nMaxSize, nMaxSize), false);
  }
  
  public FloatChunk (int nMaxSize, boolean primitiveSort) {
    super (new FloatArray (nMaxSize, nMaxSize), primitiveSort);
  }

  public Object get (int index) {
    return new Float (getFloat (index));
  }

  protected FloatArray getFloatArray () {
    return (FloatArray) m_values;
  }

  public float getFloat (int index) {
    return getFloatArray ().get (index);
  }

  public void add (Object a) throws ChunkArray.Chunk.OverflowException {
    assert a instanceof Float;
    add (((Float) a).floatValue ());
  }

  /**
   * The backing array has a fixed length, so an out-of-range index on add means the chunk is full.
   * It is rethrown as OverflowException, which FloatChunkArray.addFloat takes as the signal to
   * start a new chunk.
   */
  public void add (float a) throws ChunkArray.Chunk.OverflowException {
    try {
      getFloatArray ().add (a);
    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
      throw new ChunkArray.Chunk.OverflowException ();
    }
  }

  /**
   * The new chunk gets the same capacity and sort mode but none of the values.
   */
  public ChunkArray.Chunk replicate () {
    return new FloatChunk (m_values.length(), m_values.usePrimitiveSort ());
  }
  
  public void put (int nIndex, Object aObject) {
    assert aObject instanceof Float;
    put (nIndex, ((Float) aObject).floatValue ());
  }
  
  public void put (int nIndex, float aValue) {
    getFloatArray ().put (nIndex, aValue);
  }

}
