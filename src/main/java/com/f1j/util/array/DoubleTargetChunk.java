package com.f1j.util.array;

import com.obvivio.io.DataInputStream;
import com.obvivio.io.DataOutputStream;
import com.obvivio.util.ChunkArray;
import com.obvivio.util.ChunkReader;
import com.obvivio.util.ChunkWriter;
import com.obvivio.util.TargetChunk;

import java.io.IOException;

/**
 * This class extends <code>DoubleChunk</code> and implements the 
 * <code>TargetChunk</code> interface. It is a collection of double 
 * objects backed by a primitive array.  The array length is fixed.
 * 
 * @see ChunkArray.Chunk
 * @see DoubleChunk
 * @see ChunkArray
 */

public class DoubleTargetChunk
extends DoubleChunk
implements TargetChunk, ChunkReader, ChunkWriter {
  public DoubleTargetChunk (int maxSize) {
    super (maxSize);
  }
  
  public DoubleTargetChunk (int maxSize, boolean primitiveSort) {
    super (maxSize, primitiveSort);
  }
  
  //  TargetChunk
  public ChunkReader getReader() {
    return this;
  }

  public ChunkWriter getWriter() {
    return this;
  }
  
  public ChunkArray.Chunk replicate() {
    // Overrides DoubleChunk.replicate so that chunks added on overflow are target chunks too and can
    // still be read and written.
    return new DoubleTargetChunk (m_values.length (), m_values.usePrimitiveSort ());
  }

  // ChunkReader
  public void read (DataInputStream s) throws IOException {
    // A stored chunk shorter than capacity is copied into the existing array and only its size is
    // set. A full-length one goes through init. Any failure, including a cast or copy error, is
    // reported as IOException.
    try {
      double[] values = Utilities.readDoubleArray (s);
      if (values.length != maxSize ()) {
        System.arraycopy (values, 0, (double[]) getDoubleArray ()._get (), 0, values.length);
        m_values.setSizeDirect (values.length);
      } else {
        m_values.init (values);
      }
    } catch (Throwable t) {
      throwIOException (t);
    }
  }
  
  // ChunkWriter
  public void write (DataOutputStream s) throws IOException {
    try {
      double[] values = (double[]) getDoubleArray ()._get ();
      // Only the first size() values are written, so a partly filled chunk is read back at the
      // same size.
      if (maxSize () != size ()) {
        double[] newValues = new double[size ()];
        System.arraycopy (values, 0, newValues, 0, size ());
        values = newValues;
      }
      Utilities.writeRLE (s, values);     
    } catch (Throwable t) {
      throwIOException (t);
    }
  }

}
