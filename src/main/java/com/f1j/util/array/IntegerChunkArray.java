package com.f1j.util.array;

import com.obvivio.util.ChunkArray;

/**
 * This class extends <code>com.obvivio.util.ChunkArray</code>.  It is a 
 * collection of int objects backed by one or more IntegerChunk objects.
 * 
 * @see ChunkArray
 * @see IntegerChunk
 * @see ChunkArray.Chunk
 */

public class IntegerChunkArray extends ChunkArray {

  public IntegerChunkArray () {
    // The first chunk holds 16384 ints, and later chunks are replicas of the current one, so every
    // chunk has that capacity.
    super (new IntegerChunk (16384, true));
  }

  private IntegerChunk getIntegerChunkFromGlobalIndex (int globalIndex) {
    return (IntegerChunk) getChunkFromGlobalIndex (globalIndex);
  }

  private IntegerChunk getCurrentIntegerChunk () {
    return (IntegerChunk) getCurrentChunk ();
  }
  
  /**
   * Returns the int at the specifed index 
   */
  public int getInteger (int globalIndex) {
    return getIntegerChunkFromGlobalIndex (globalIndex).getInteger (getChunkIndex (globalIndex));
  }

  /**
   * Appends the integer to the current chunk.  If the current chunk
   * is full a new chunk is created and attached to the list of chunks.
   */
  public void addInteger (int i) throws Chunk.OverflowException  {
    try {
      getCurrentIntegerChunk ().add (i);
    } catch (Chunk.OverflowException e) {
      // Restart and replicate chunk
      IntegerChunk newIntegerChunk = (IntegerChunk) getCurrentIntegerChunk ().replicate ();
      // If the fresh chunk also overflows, the exception escapes before the chunk is attached or
      // the size is counted.
      newIntegerChunk.add (i);
      addChunk (newIntegerChunk);
    }
    // Runs once per value, whichever chunk took it.
    incrementSize ();
  }
  
  public void putInteger (int globalIndex, int i) {
    getIntegerChunkFromGlobalIndex (globalIndex).put (getChunkIndex (globalIndex), i);
  }

}
