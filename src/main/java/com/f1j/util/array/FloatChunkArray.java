package com.f1j.util.array;

import com.obvivio.util.ChunkArray;

/**
 * This class extends <code>com.obvivio.util.ChunkArray</code>.  It is a 
 * collection of float objects backed by one or more FloatChunk objects.
 * 
 * @see ChunkArray
 * @see FloatChunk
 * @see ChunkArray.Chunk
 */

public class FloatChunkArray extends ChunkArray {

  public FloatChunkArray () {
    // The first chunk holds 16384 floats, and later chunks are replicas of the current one, so
    // every chunk has that capacity.
    super (new FloatChunk (16384, true));
  }

  private FloatChunk getFloatChunkFromGlobalIndex (int globalIndex) {
    return (FloatChunk) getChunkFromGlobalIndex (globalIndex);
  }

  private FloatChunk getCurrentFloatChunk () {
    return (FloatChunk) getCurrentChunk();
  }
  
  /**
   * Returns the float at the specifed index 
   */
  public float getFloat (int globalIndex) {
    return getFloatChunkFromGlobalIndex (globalIndex).getFloat (getChunkIndex (globalIndex));
  }

  /**
   * Appends the float to the current chunk.  If the current chunk
   * is full a new chunk is created and attached to the list of chunks.
   */
  public void addFloat (float f) throws Chunk.OverflowException  {
    try {
      getCurrentFloatChunk().add(f);
    } catch (Chunk.OverflowException e) {
      // Restart and replicate chunk
      FloatChunk newFloatChunk = (FloatChunk) getCurrentFloatChunk().replicate();
      // If the fresh chunk also overflows, the exception escapes before the chunk is attached or
      // the size is counted.
      newFloatChunk.add(f);
      addChunk(newFloatChunk);
    }
    // Runs once per value, whichever chunk took it.
    incrementSize ();
  }
  
  public void putFloat (int globalIndex, float f) {
    getFloatChunkFromGlobalIndex (globalIndex).put (getChunkIndex (globalIndex), f);
  }

}
