/*
 * Abstract handler for delimited or fixed text sources that keeps a line limit and a 1-based start
 * row, and maps per-column format choices (general, text, number, skip) and column names to and
 * from the query's metadata mapping. Reads consult the query's MetaDataMapper or metadata; writes
 * fetch the mapping info, change one column, store it back, and may fail with an F1Exception. The
 * line-limit and start-row setters notify the owning query through onHandlerChange. Row reading is
 * left to subclasses through the abstract getRowSource, which receives the current start row.
 */
package com.f1j.data.handler;

import com.obvivio.util.Debug;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.FileQuery;
import com.f1j.data.query.MetaDataMapper;
import com.f1j.data.query.MetaDataMappingInfo;
import com.f1j.data.query.QueryMetaData;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;

import java.io.InputStream;

public abstract class Text extends Handler {
   public static final int kGeneral = 0;
   public static final int kText    = 1;
   public static final int kNumber  = 2;
   public static final int kSkip    = 9;
   public static final int LINE_LIMIT_NONE = -1;

   /**
    * Defaults to LINE_LIMIT_NONE (-1); the value is stored as given, with no range check.
    */
   protected int                 m_lineLimit        = LINE_LIMIT_NONE;
   /**
    * 1-based first row to read; setStartRow keeps it at 1 or more.
    */
   protected int                 m_startRow         = 1;
   protected final DataQueryImpl m_query;

   /**
    * Subclasses build the row reader here; startRow tells them which 1-based row to begin at.
    */
   protected abstract com.f1j.data.query.RowSource getRowSource(Group group, QueryMetaData metaData, InputStream src,
                                             int startRow, FileQuery.BlankValuePolicy blankValuePolicy) throws Exception;

   
   protected Text( Group group, DataQueryImpl query ) {
      super( group );
      m_query = query;
   }

   protected Text( Text src, CopyInfo info ) {
      super( src, info );
      m_query = Helpers.getDstCopy( src.m_query, info );
   }

   /**
    * Returns kGeneral (0) when there is no mapper, the column lies at or beyond the type-map
    * count, the column is unmapped, or its type code is not one of the three recognised ones. For
    * example, col 3 with a type-map count of 2 gives 0.
    */
   public int getColumnDataFormat( int col ) {
      int result = 0; // kGeneral
      MetaDataMapper mapper = m_query.getMapper();
      if (mapper != null) {
         int mapCount = mapper.getTypeMapCount();
         if (col < mapCount) {
            if (mapper.isTypeMapped(col)) {
               // These codes are the same ones setColumnDataFormat writes, so a format that is set
               // reads back unchanged.
               switch (mapper.getFieldType(col)) {
                  case 255:
                     result  = kNumber;
                     break;
                  case 1024:
                     result  = kText;
                     break;
                  case 16777216:
                     result  = kSkip;
                     break;
               }
            }
         }
      }
      return result;
   }

   public int[] getColumnDataFormats() {
      int fieldCount = 0;
      MetaDataMapper mapper = m_query.getMapper();
      try {
         // The count comes from the mapper when there is one, otherwise from the metadata; if that
         // lookup throws, the count stays 0 and an empty array is returned.
         fieldCount = mapper != null ? mapper.getFieldCount() : m_query.getMetaData( true ).getFieldCount();
      } catch (Exception e) {
         assert Debug.logException( e );
      }

      int[] formats = new int[fieldCount];
      for (int i = 0; i < formats.length; i++) {
         formats[i] = getColumnDataFormat( i );
      }
      return formats;
   }

   public String getColumnName( int col ) {
      String result = "";
      try {
         // If the metadata lookup throws, the empty string set above is returned instead.
         result = m_query.getMetaData( true ).getFieldName( col );
      } catch (Exception e) {
         assert Debug.logException( e );
      }
      return result;
   }

   public String[] getColumnNames() {
      int fieldCount = 0;
      MetaDataMapper mapper = m_query.getMapper();
      // Without a mapper the count stays 0, so the result is an empty array even if metadata
      // exists.
      if (mapper != null) {
         fieldCount = mapper.getFieldCount();
      }
      String[] names = new String[fieldCount];
      for (int i = 0; i < names.length; i++) {
         names[i] = getColumnName( i );
      }
      return names;
   }

   public int getLineLimit() {
      return m_lineLimit;
   }

   public int getStartRow() {
      return m_startRow;
   }

   public void setColumnDataFormat( int col, int format ) throws F1Exception {
      // Values outside kGeneral..kSkip are rejected before the mapping info is touched.
      if (format < kGeneral || format > kSkip) {
         throw new F1Exception( (short) 2 );
      }
      try {
         MetaDataMappingInfo info = m_query.getMetaDataMappingInfo();
         switch (format) {
            case kNumber:
               info.setTypeMap( col, 255 );
               break;
            case kText:
               info.setTypeMap( col, 1024 );
               break;
            case kSkip:
               info.setTypeMap( col, 16777216 );
               break;
            case kGeneral:
               // kGeneral stores -1, which getColumnDataFormat does not recognise, so the column
               // reads back as kGeneral.
               info.setTypeMap( col, -1 );
               break;
         }
         // The changed info is handed back to the query; editing the fetched object alone is not
         // relied on to take effect.
         m_query.setMetaDataMappingInfo( info );
      } catch (IndexOutOfBoundsException e) {
         throwF1Exception( (short) 78, e );
      } catch (Exception e) {
         assert com.f1j.util.Debug.dumpDebugInfo( e, "" );
         throwF1General( e );
      }
   }

   public void setColumnName( int col, String name ) throws F1Exception {
      // The duplicate check runs before any change, so a clashing name leaves the mapping as it
      // was.
      checkIfNameExists( col, name );
      try {
         MetaDataMappingInfo info = m_query.getMetaDataMappingInfo();
         info.setNameMap( col, name );
         m_query.setMetaDataMappingInfo( info );
      } catch (IndexOutOfBoundsException e) {
         throwF1Exception( (short) 78, e );
      } catch (Exception e) {
         assert com.f1j.util.Debug.dumpDebugInfo( e, "" );
         throwF1General( e );
      }
   }

   public void setLineLimit( int limit ) {
      m_lineLimit = limit;
      // The value is stored before the listener is notified, so the query sees the new limit when
      // it reacts.
      getHandlerListener().onHandlerChange();
   }

   public void setStartRow( int row ) {
      assert row > 0 : "setStartRow was passed a value less than one.";
      // With assertions disabled, zero or negative input is clamped: setStartRow(0) stores 1.
      row = Math.max( 1, row );
      m_startRow = row;
      getHandlerListener().onHandlerChange();
   }

   private void checkIfNameExists( int col, String name ) throws F1Exception {
      try {
         int fieldCount = 0;
         QueryMetaData qmd = m_query.getMetaData( true ); // get fields based on existing mapping
         if (qmd != null) {
            fieldCount = qmd.getFieldCount();
         }

         // Check for duplicate (case insensitive - "abc" vs "ABC")
         for (int i = 0; i < fieldCount; i++) {
            // The column being renamed is skipped, so giving a column its own name again, even in
            // different case, is allowed.
            if (i != col && name.equalsIgnoreCase( getColumnName( i ) )) {
               throw new F1Exception( (short) 57 );
            }
         }

      } catch (Exception e) {
         assert Debug.logException( e );
         throwF1General( e );
      }
   }

   @Override
   public void copy( Handler src ) {
      // Copies with no CopyInfo.
      copy( src, null );
   }

   @Override
   public void copy( Const src, CopyInfo info ) {
      // The source must be a Text handler, or the cast fails.
      Text srcTxt = (Text) src;
      m_lineLimit = srcTxt.m_lineLimit;
      m_startRow = srcTxt.m_startRow;
      super.copy( src, info );
   }

   @Override
   public com.f1j.data.query.RowSource getRowSource( QueryMetaData metaData, InputStream src,
         FileQuery.BlankValuePolicy blankValuePolicy ) throws Exception {
      // Supplies the handler's group and current start row to the subclass.
      return getRowSource( m_group, metaData, src, m_startRow, blankValuePolicy );
   }

   public com.f1j.data.query.RowSource getRowSourceForMetaData( InputStream src,
         FileQuery.BlankValuePolicy blankValuePolicy ) throws Exception {
      // Field discovery always starts at row 1 and passes no metadata, ignoring m_startRow.
      return getRowSource( m_group, null, src, 1, blankValuePolicy );
   }

   protected Handler.HandlerListener getHandlerListener() {
      // The query is the listener, so setLineLimit and setStartRow notify it directly.
      return m_query;
   }

}
