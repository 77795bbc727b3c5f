package com.f1j.util.array;

import com.obvivio.util.ChunkArray;

/**
 * This class extends <code>com.obvivio.util.ChunkArray</code>.  It is a 
 * collection of long objects backed by one or more LongChunk objects.
 * 
 * @see ChunkArray
 * @see LongChunk
 * @see ChunkArray.Chunk
 */

public class LongChunkArray extends ChunkArray {

  public LongChunkArray () {
    // 8192 longs take the same 64 KiB as 16384 ints or floats. Replicated chunks keep this
    // capacity.
    super (new LongChunk (8192, true));
  }

  private LongChunk getLongChunkFromGlobalIndex (int globalIndex) {
    return (LongChunk) getChunkFromGlobalIndex (globalIndex);
  }

  private LongChunk getCurrentLongChunk () {
    return (LongChunk) getCurrentChunk ();
  }
  
  /**
   * Returns the long at the specifed index 
   */
  public long getLong (int globalIndex) {
    return getLongChunkFromGlobalIndex (globalIndex).getLong (getChunkIndex (globalIndex));
  }

  /**
   * Appends the long to the current chunk.  If the current chunk
   * is full a new chunk is created and attached to the list of chunks.
   */
  public void addLong (long l) throws Chunk.OverflowException  {
    try {
      getCurrentLongChunk().add (l);
    } catch (Chunk.OverflowException e) {
      // Restart and replicate chunk
      LongChunk newLongChunk = (LongChunk) getCurrentLongChunk().replicate ();
      // If the fresh chunk also overflows, the exception escapes before the chunk is attached or
      // the size is counted.
      newLongChunk.add (l);
      addChunk (newLongChunk);
    }
    // Runs once per value, whichever chunk took it.
    incrementSize ();
  }
  
  public void putLong (int globalIndex, long l) {
    getLongChunkFromGlobalIndex (globalIndex).put (getChunkIndex (globalIndex), l);
  }

}
