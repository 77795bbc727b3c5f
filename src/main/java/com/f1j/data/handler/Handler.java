package com.f1j.data.handler;

import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.DomSource;
import com.f1j.data.query.FileQuery;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.RowSource;
import com.f1j.data.query.TextSource;
import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.xml.dom.Document;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;

/**
 * Reads the data of a data query in one format. A query has one handler of each type and uses
 * the one its handler type names: 0 the rows of a JDBC query, 1 the rows of an ODA data set,
 * 2 delimited text, 3 XML, 4 positional text, 5 RSML. Each keeps the code page its text is read
 * in.
 */
public abstract class Handler extends Obj {

   /**
    * Is told when the settings of a handler change.
    */
   public interface HandlerListener extends EventListener {
      public void onHandlerChange();
   }

   /** the number of handler types */
   private static final int kTypeCount = 6;

   /**
    * The handler of a query that reads its rows itself, a JDBC query (0) or an ODA data set
    * (1).
    */
   private static final class Direct extends Handler {
      private final short m_type;

      Direct( Group group, short type ) {
         super( group );
         m_type = type;
      }

      Direct( Direct src, CopyInfo info ) {
         super( src, info );
         m_type = src.m_type;
      }

      @Override
      public short getType() {
         return m_type;
      }

      @Override
      public Mutable newInstance( CopyInfo info ) {
         return new Direct( this, info );
      }
   }

   protected final Group m_group;
   private int m_codePage;

   protected Handler( Group group ) {
      m_group = group;
   }

   protected Handler( Handler src, CopyInfo info ) {
      m_group = src.m_group;
      m_codePage = src.m_codePage;
   }

   /**
    * Returns the handlers of a query, one of each type, indexed by type.
    */
   public static Handler[] createHandlers( Group group, BookImpl book, DataQueryImpl query ) {
      Handler[] handlers = new Handler[kTypeCount];
      handlers[0] = new Direct( group, (short) 0 );
      handlers[1] = new Direct( group, (short) 1 );
      handlers[2] = new DelimitedText( group, query );
      handlers[3] = new XML( group );
      handlers[4] = new PositionalText( group, query );
      handlers[5] = new RSML( group );
      return handlers;
   }

   public static boolean isValidType( int type ) {
      return type >= 0 && type < kTypeCount;
   }

   public abstract short getType();

   /**
    * Returns the Windows code page the text is read in; 0 for the platform's own.
    */
   public int getCodePage() {
      return m_codePage;
   }

   public void setCodePage( int codePage ) {
      m_codePage = codePage;
   }

   public void copy( Handler src ) {
      m_codePage = src.m_codePage;
   }

   @Override
   public void copy( Const src, CopyInfo info ) {
      m_codePage = ((Handler) src).m_codePage;
   }

   /**
    * Returns the rows read from src; null for a handler that reads no rows of its own.
    */
   public RowSource getRowSource( QueryMetaData metaData, InputStream src,
         FileQuery.BlankValuePolicy blankValuePolicy ) throws Exception {
      return null;
   }

   /**
    * Returns the text read from src; null for a handler that reads no text.
    */
   public TextSource getTextSource( InputStream src, boolean buffered ) throws IOException, F1Exception {
      return null;
   }

   /**
    * Returns the document as a DOM source; null for a handler that reads no XML.
    */
   public DomSource getDomSource( Document doc ) throws IOException, F1Exception {
      return null;
   }

   /**
    * Returns the name of the charset of the code page, for reading text; null for the
    * platform's own.
    */
   protected String getCharsetName() {
      return m_codePage == 0 ? null : "Cp" + m_codePage;
   }

   protected void throwF1Exception( short error, Exception cause ) throws F1Exception {
      throw new F1Exception( error, cause );
   }

   /**
    * Throws e when it is an F1Exception, else a general F1Exception caused by it.
    */
   protected void throwF1General( Exception e ) throws F1Exception {
      if (e instanceof F1Exception)
         throw (F1Exception) e;
      throw new F1Exception( e );
   }
}
