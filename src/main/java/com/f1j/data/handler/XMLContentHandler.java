/*
 * SAX adapter that forwards parse events to an XMLReader. Document start and end become start and
 * close calls. Each element sends its name, then each attribute as a name and value pair, then
 * endElement, and character data, including ignorable whitespace, goes to elementText. Any
 * F1Exception from the reader is wrapped in a SAXException so that it leaves the parser's parse
 * call. Locator, prefix mappings, processing instructions and skipped entities are ignored.
 */
package com.f1j.data.handler;

import com.f1j.util.F1Exception;
import com.f1j.xml.XMLReader;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLContentHandler extends DefaultHandler {
   private XMLReader m_reader;

   /**
    * XMLEngine.parseXML creates one per parse, bound to that parse's reader.
    */
   XMLContentHandler( XMLReader r ) {
      m_reader = r;
   }

   // methods for implementing the ContentHandler interface:

   @Override public void setDocumentLocator( Locator locator ) {
   }

   //===============================================
   // SAX API methods
   //===============================================

   @Override public void startDocument() throws SAXException {
      try {
         m_reader.start();
      } catch (F1Exception f1E) {
         throw new SAXException( f1E );
      }
   }

   @Override public void endDocument() throws SAXException {
      try {
         m_reader.close();
      } catch (F1Exception f1E) {
         throw new SAXException( f1E );
      }
   }

   @Override public void startPrefixMapping( String prefix, String uri ) throws SAXException {
   }

   @Override public void endPrefixMapping( String prefix ) throws SAXException {
   }

   @Override public void startElement( String namespaceURI, String localName, String qName, Attributes atts )
         throws SAXException {
      try {
         // The name is sent before the attributes, so the reader can attach each attribute to the
         // element just opened.
         m_reader.element( qName );
         int n = atts.getLength();
         for (int i = 0; i < n; i++) {
            m_reader.elementAttribute( atts.getQName( i ), atts.getValue( i ) );
         }
      } catch (F1Exception f1E) {
         throw new SAXException( f1E );
      }
   }

   @Override public void endElement( String namespaceURI, String localName, String qName ) throws SAXException {
      try {
         m_reader.endElement();
      } catch (F1Exception f1E) {
         throw new SAXException( f1E );
      }
   }

   @Override public void characters( char[] ch, int start, int length ) throws SAXException {
      try {
         // SAX may split one element's text across several calls, so the reader can get several
         // text pieces per element.
         m_reader.elementText( new String( ch, start, length ) );
      } catch (F1Exception f1E) {
         throw new SAXException( f1E );
      }
   }

   @Override public void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException {
      try {
         // Whitespace is passed on as ordinary text, just like characters.
         m_reader.elementText( new String( ch, start, length ) );
      } catch (F1Exception f1E) {
         throw new SAXException( f1E );
      }
   }

   @Override public void processingInstruction( String target, String data ) throws SAXException {
   }

   @Override public void skippedEntity( String name ) throws SAXException {
   }

}
