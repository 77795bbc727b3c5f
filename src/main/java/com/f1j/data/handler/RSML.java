/*
 * Handles type 5, reading XML as its base class does while also keeping a file path. The copy
 * constructor and copy both carry the path over, and copy does so before the base class copies its
 * own state.
 */
package com.f1j.data.handler;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Mutable;

/**
 * Reads data in the row set markup language, an XML format, from the file its path names.
 */
public class RSML extends XML {

   /**
    * Null until set.
    */
   private String m_filePath;

   protected RSML( Group group ) {
      super( group );
   }

   protected RSML( RSML src, CopyInfo info ) {
      super( src, info );
      m_filePath = src.m_filePath;
   }

   @Override
   public short getType() {
      return 5;
   }

   public String getFilePath() {
      return m_filePath;
   }

   public void setFilePath( String filePath ) {
      m_filePath = filePath;
   }

   @Override
   public Mutable newInstance( CopyInfo info ) {
      return new RSML( this, info );
   }

   @Override
   public void copy( Const src, CopyInfo info ) {
      m_filePath = ((RSML) src).m_filePath;
      super.copy( src, info );
   }
}
