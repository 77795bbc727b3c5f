/*
 * Adapts a plain java.io.OutputStream to the package's OutputStream type. It counts bytes written
 * to report a position, rejects seek and length with IOException, and flushes rather than closes
 * the wrapped stream when the last reference is released.
 */
package com.obvivio.io;

import java.io.IOException;

public class OSOutputStream implements OutputStream {
   public OSOutputStream(java.io.OutputStream os)
   {
      m_os = os;
   }

   public void flush() throws IOException
   {
      m_os.flush();
   }

   public long getPosition() throws IOException
   {
      return m_nPos;
   }

   public boolean isSeekable()
   {
      return false;
   }

   public long length() throws IOException
   {
      throw new IOException();
   }

   public void write(byte[] o, int off, int len) throws IOException
   {
      m_os.write(o, off, len);
      // The position is only this running count of bytes written, so bytes written to m_os outside
      // this class are not included.
      m_nPos += len;
   }

   public void seek(long offset) throws IOException
   {
      throw new IOException();
   }

   public int addRef()
   {
      return ++m_nRefs;
   }

   public int release() throws IOException
   {
      assert m_nRefs > 0;
      if (--m_nRefs == 0)
         flush();
      return m_nRefs;
   }

   private java.io.OutputStream m_os;

   private long m_nPos = 0;

   protected int m_nRefs = 1;
}
