package com.f1j.util.array;

import com.obvivio.util.ChunkArray;

/**
 * This class extends <code>PrimitiveChunk</code>.  It is a collection of
 * double objects backed by a primitive array.  The array length is fixed.
 * 
 * @see ChunkArray.Chunk
 * @see PrimitiveChunk
 * @see ChunkArray
 */

public class DoubleChunk extends PrimitiveChunk {

  /**
   * Create a chunk with zero capacity
   */
  public DoubleChunk () {
    super (new DoubleArray (), false);
  }

  /**
   * Create a chunk with a given max capacity
   */
  public DoubleChunk (int nMaxSize) {
    super (new DoubleArray (nMaxSize, nMaxSize), false);
  }
  
  public DoubleChunk (int nMaxSize, boolean primitiveSort ) {
    super (new DoubleArray (nMaxSize, nMaxSize), primitiveSort);
  }
  
  public Object get (int index) {
    return new Double (getDouble (index));
  }

  protected DoubleArray getDoubleArray () {
    return (DoubleArray) m_values;
  }

  public double getDouble (int index) {
    return getDoubleArray ().get (index);
  }

  public void add (Object a) throws ChunkArray.Chunk.OverflowException {
    assert a instanceof Double;
    add (((Double) a).doubleValue ());
  }

  /**
   * The backing array has a fixed length, so an out-of-range index on add means the chunk is full.
   * It is rethrown as OverflowException, which DoubleChunkArray.addDouble takes as the signal to start
   * a new chunk.
   */
  public void add (double a) throws ChunkArray.Chunk.OverflowException {
    try {
      getDoubleArray ().add (a);
    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
      throw new ChunkArray.Chunk.OverflowException ();
    }
  }

  public ChunkArray.Chunk replicate() {
    // The new chunk gets the same capacity and sort mode but none of the values.
    return new DoubleChunk (m_values.length (), m_values.usePrimitiveSort ());
  }
  
  public void put (int nIndex, Object aObject) {
    assert aObject instanceof Double;
    put (nIndex, ((Double) aObject).doubleValue ());
  }
  
  public void put (int nIndex, double aValue) {
    getDoubleArray ().put (nIndex, aValue);
  }

}
