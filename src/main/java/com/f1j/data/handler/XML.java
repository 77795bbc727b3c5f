/*
 * Handler for XML data that supplies stream-based text sources and cached DOM sources, reports
 * type code 3, and loads XMLEngine by name through reflection when constructed. If that load
 * fails, m_xmlEngine is left null instead of the constructor failing.
 */
package com.f1j.data.handler;

import com.f1j.data.query.CachedDomSource;
import com.f1j.data.query.DomSource;
import com.f1j.data.query.StreamTextSource;
import com.f1j.data.query.TextSource;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.xml.dom.Document;
import com.f1j.xml.dom.DocumentImpl;

import java.io.IOException;
import java.io.InputStream;

public class XML extends Handler {

   protected XMLEngine m_xmlEngine;

   /**
    * Creates a XML handler.
    */
   protected XML( Group group ) {
      super( group );
      try {
         // Catching Throwable covers both a class that cannot be loaded and the F1Exception that
         // XMLEngine's constructor throws when the XML APIs are absent.
         Class xe = Class.forName( "com.f1j.data.handler.XMLEngine" );
         m_xmlEngine = (XMLEngine) xe.newInstance();
      } catch (Throwable ex) {
         assert Debug.dumpDebugInfo( ex, "XML()" );
         m_xmlEngine = null;
      }
   }

   protected XML( XML src, CopyInfo info ) {
      super( src, info );
   }

   @Override
   public short getType() {
      return 3;
   }

   @Override
   public TextSource getTextSource( InputStream src, boolean buffered ) throws IOException, F1Exception {
      return new StreamTextSource( src, buffered );
   }

   @Override
   public DomSource getDomSource( Document doc ) throws IOException, F1Exception {
      // The document must be a DocumentImpl; the wrapped DOM it holds is what gets cached.
      return new CachedDomSource( ((DocumentImpl) doc).getDocument() );
   }

   @Override
   public Mutable newInstance( CopyInfo info ) {
      // Clones go through the copy constructor.
      return new XML( this, info );
   }

   @Override
   public void copy( Const src, CopyInfo info ) {
      super.copy( src, info );
   }

}
