package com.f1j.data.handler;

import com.f1j.data.query.CacheValue;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.FileQuery;
import com.f1j.data.query.QueryField;
import com.f1j.data.query.QueryGroup;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.QueryMetaDataImpl;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowSource;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows a text handler split from the lines of a text, each row the row source's current row
 * in turn. Every field is text; the query's mapping gives the fields their types. Without
 * metadata, the fields are named Column1, Column2 ... up to the widest row.
 */
class TextRowSource extends SharedObj implements RowSource, Row {

   private final List<String[]> m_rows;
   private final QueryMetaData m_metaData;
   private final FileQuery.BlankValuePolicy m_blankValuePolicy;
   private int m_current = -1;

   TextRowSource( List<String[]> rows, QueryMetaData metaData, FileQuery.BlankValuePolicy blankValuePolicy ) {
      m_rows = rows;
      m_metaData = metaData != null ? metaData : createMetaData( rows );
      m_blankValuePolicy = blankValuePolicy;
   }

   private static QueryMetaData createMetaData( List<String[]> rows ) {
      int count = 0;
      for (String[] row : rows)
         count = Math.max( count, row.length );
      QueryField[] fields = new QueryField[count];
      for (int i = 0; i < count; i++)
         fields[i] = new DataQueryImpl.MetadataField( "Column" + (i + 1), "Column" + (i + 1), QueryMetaData.kTypeText,
               QueryMetaData.kNoGroup, Types.VARCHAR, 32672, 31, 10 );
      return new QueryMetaDataImpl( fields, new QueryGroup[0] );
   }

   /**
    * Reads the lines of src in the charset given (null for the platform's), from the 1-based
    * start row on, at most lineLimit of them (all for a negative limit).
    */
   static List<String> readLines( InputStream src, String charsetName, int startRow, int lineLimit ) throws IOException {
      BufferedReader reader = new BufferedReader( charsetName == null ? new InputStreamReader( src )
            : new InputStreamReader( src, charsetName ) );
      List<String> lines = new ArrayList<String>();
      String line;
      for (int row = 1; (line = reader.readLine()) != null; row++) {
         if (row < startRow)
            continue;
         if (lineLimit >= 0 && lines.size() >= lineLimit)
            break;
         lines.add( line );
      }
      return lines;
   }

   @Override
   protected void sharedCopy( Const src, CopyInfo info ) {
      throw new UnsupportedOperationException();
   }

   @Override
   protected Mutable sharedNewInstance( CopyInfo info ) {
      throw new UnsupportedOperationException();
   }

   public boolean next() {
      if (m_current < m_rows.size())
         m_current++;
      return m_current < m_rows.size();
   }

   public void close() {
      m_current = m_rows.size();
   }

   public QueryMetaData getMetaData() {
      return m_metaData;
   }

   public Row getRow() {
      return m_current >= 0 && m_current < m_rows.size() ? this : null;
   }

   /**
    * Returns the text of the field of the current row; a blank field, or one the row lacks, is
    * an empty string or no value, as the blank value policy says.
    */
   public FieldValue getFieldValue( int col ) {
      String[] row = m_rows.get( m_current );
      String value = col < row.length ? row[col] : null;
      if (value == null || value.length() == 0)
         return m_blankValuePolicy == FileQuery.BlankValuePolicy.EMPTY_CELL ? CacheValue.createCacheValue()
               : CacheValue.createCacheValue( "" );
      return CacheValue.createCacheValue( value );
   }
}
