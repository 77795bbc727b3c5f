package com.f1j.data.handler;

import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.FileQuery;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.RowSource;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Mutable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads text whose fields stand at fixed places in each line. The data positions are the
 * 0-based character positions where the fields after the first begin; the first begins at the
 * start of the line, and the last runs to its end. The blanks around a field are dropped.
 */
public class PositionalText extends Text {

   /** the data positions of a new handler: none, so each line is one field */
   public static final int[] DEFAULT_POSITIONS_ARRAY = new int[0];

   private int[] m_dataPositions = DEFAULT_POSITIONS_ARRAY;

   protected PositionalText( Group group, DataQueryImpl query ) {
      super( group, query );
   }

   protected PositionalText( PositionalText src, CopyInfo info ) {
      super( src, info );
      m_dataPositions = src.m_dataPositions.clone();
   }

   @Override
   public short getType() {
      return 4;
   }

   @Override
   public Mutable newInstance( CopyInfo info ) {
      return new PositionalText( this, info );
   }

   @Override
   public void copy( Const src, CopyInfo info ) {
      m_dataPositions = ((PositionalText) src).m_dataPositions.clone();
      super.copy( src, info );
   }

   /**
    * Returns a copy of the data positions.
    */
   public int[] getDataPositions() {
      return m_dataPositions.clone();
   }

   /**
    * Sets the data positions; null counts as none, which makes each line one field.
    */
   public void setDataPositions( int[] dataPositions ) {
      m_dataPositions = dataPositions == null ? DEFAULT_POSITIONS_ARRAY : dataPositions.clone();
      getHandlerListener().onHandlerChange();
   }

   @Override
   protected RowSource getRowSource( Group group, QueryMetaData metaData, InputStream src, int startRow,
         FileQuery.BlankValuePolicy blankValuePolicy ) throws Exception {
      List<String[]> rows = new ArrayList<String[]>();
      for (String line : TextRowSource.readLines( src, getCharsetName(), startRow, m_lineLimit ))
         rows.add( split( line ) );
      return new TextRowSource( rows, metaData, blankValuePolicy );
   }

   /**
    * Cuts a line into its fields.
    */
   String[] split( String line ) {
      String[] fields = new String[m_dataPositions.length + 1];
      int begin = 0;
      for (int i = 0; i < fields.length; i++) {
         int end = i < m_dataPositions.length ? m_dataPositions[i] : line.length();
         int from = Math.min( Math.max( begin, 0 ), line.length() );
         int to = Math.min( Math.max( end, from ), line.length() );
         fields[i] = line.substring( from, to ).trim();
         begin = end;
      }
      return fields;
   }
}
