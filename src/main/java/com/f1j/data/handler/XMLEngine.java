/*
 * Wraps the standard JAXP parsers and XSLT for the XML handler, and its constructor fails with
 * F1Exception 58 when any of the listed API classes cannot be loaded. parseXML streams a document
 * through SAX into an XMLReader, and parseToDoc builds a DOM, validating against drml.xsd when
 * requested and available. After a validating parseToDoc, haveErrors and reportErrors read the
 * error handler it kept, and each parseToDoc call resets that handler. The transform overloads
 * apply an XSL stylesheet, either into a fresh DOM document or into an in-memory stream.
 */
package com.f1j.data.handler;

import com.f1j.data.XMLOptions;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.LoggingObj;
import com.f1j.util.Message;
import com.f1j.util.ObjConst;
import com.f1j.xml.Helper;
import com.f1j.xml.XMLReader;
import com.f1j.xml.dom.DocumentImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLEngine {

   /**
    * Set only when parseToDoc attempts validation; while null, haveErrors returns false and
    * reportErrors does nothing.
    */
   XMLErrorHandler m_xmlErrorHandler;

   public XMLEngine() throws F1Exception {
      // Verify that the xml engine has been found
      try {
         // These classes must be present
         Class.forName( "org.xml.sax.InputSource" );
         Class.forName( "org.w3c.dom.Document" );
         Class.forName( "javax.xml.parsers.DocumentBuilder" );
         Class.forName( "javax.xml.parsers.SAXParser" );
         Class.forName( "javax.xml.parsers.SAXParserFactory" );
         Class.forName( "javax.xml.parsers.DocumentBuilderFactory" );
         Class.forName( "javax.xml.parsers.FactoryConfigurationError" );
         Class.forName( "javax.xml.parsers.ParserConfigurationException" );
         Class.forName( "javax.xml.transform.TransformerFactory" );
         Class.forName( "javax.xml.parsers.DocumentBuilderFactory" );

      }
      catch (Exception e) {
         // Any class that fails to load, such as a ClassNotFoundException, ends up here, and the
         // cause is dropped.
         throw new F1Exception( (short) 58 );
      }
   }
   
   public boolean haveErrors(){
      boolean have = false;
      if (m_xmlErrorHandler != null){
         have = m_xmlErrorHandler.haveErrors();         
      }
      return have;
   }

   public void reportErrors(InputStream srcStream, Reader srcReader){      
      if (m_xmlErrorHandler != null){
         // The stream is used when present, otherwise the reader; XMLErrorHandler counts lines
         // from the source's current position, so it should start at the document's first line for
         // the line numbers to match.
         if (srcStream==null){
            m_xmlErrorHandler.reportErrors(srcReader);
         } else {
            m_xmlErrorHandler.reportErrors(srcStream);
         }
      }
   }
   
   public void parseXML(XMLReader reader, InputStream srcStream ) throws Exception {
      SAXParserFactory fact = SAXParserFactory.newInstance();
      // Do not resolve external entities from the parsed data
      fact.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      fact.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      SAXParser parser = fact.newSAXParser();
      XMLContentHandler handler = new XMLContentHandler( reader );
      // The caller's stream is closed once parse returns, so it cannot be reused afterwards.
      parser.parse( srcStream, handler );
      srcStream.close();
   }

   public Document parseToDoc( LoggingObj lo, XMLOptions options, InputStream srcStream, Reader srcReader, boolean isFile ) throws Exception {
      Document doc = null;
      try {
         // The stream takes precedence when both are given; with neither, in stays null and the
         // parse below receives null.
         InputSource in = null;
         m_xmlErrorHandler = null; // No stale errors, if we just got called with file
         // See if we have an inputstream to parse the xml from
         if (srcStream != null){
            in = new org.xml.sax.InputSource( srcStream );
         } else if (srcReader != null){
            in = new org.xml.sax.InputSource( srcReader );
         }
         
         // Find the drml.xsd schema
         boolean tryValidating = false;     
         DocumentBuilderFactory dbf = Helper.getDocumentBuilderFactory();
         // Do not resolve external entities from the parsed data
         dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
         dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
         dbf.setExpandEntityReferences( false );
         // This looks up the system class loader only, and yields null when the schema is not
         // found there.
         URL schemaURL = ClassLoader.getSystemResource("drml.xsd"); // drml specific
         // Verify if we can even validate the document
         if (options.isValidating() == true && isFile && schemaURL != null){
            // Try to validate the document
            dbf.setValidating( true );
            try
            {
               tryValidating = true;
               String schema = schemaURL.toString();
               // Encode blanks in the schema URL as %20.
               StringBuffer urlSchema = new StringBuffer();
               // Only spaces are encoded; for example "file:/C:/My Files/drml.xsd" becomes
               // "file:/C:/My%20Files/drml.xsd".
               for (int x = 0; x < schema.length(); x++){
                  char nextC = schema.charAt( x );
                  // If we have a ' ', replace it with a %20.
                  if (nextC==' '){
                     urlSchema.append( "%20" );
                  } else {
                     urlSchema.append( nextC );
                  }
               }
               schema = urlSchema.toString();
               
               // Set the schema to use to validate
               dbf.setAttribute ("http://apache.org/xml/properties/schema/external-schemaLocation", "http://www.obvivio.com/drml " + schema);
               // Indicate the document should be validated from a schema
               dbf.setAttribute ("http://apache.org/xml/features/validation/schema", Boolean.TRUE);
               // Validate against namespaces
               dbf.setAttribute ("http://xml.org/sax/features/namespaces", Boolean.TRUE);
               // Do not load external DTDs
               dbf.setAttribute ("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
               // Turn off full schema checking
               dbf.setAttribute ("http://apache.org/xml/features/validation/schema-full-checking", Boolean.FALSE);               
            }
            catch (IllegalArgumentException x)
            {
               // JAXP throws IllegalArgumentException for attributes the factory does not
               // recognise, so the parse falls back to non-validating and logs message 9.
               tryValidating = false;
               // The parser may not support these properties
               dbf.setValidating( false );
               lo.logMessage( new Message( (short) 9, "" ) );
               assert Debug.dumpDebugInfo( x, "Ignore these errors in case the parser doesn't support the property and disable validation." );
            }
         } else{
            // Message 10 is logged only when validation was asked for on a file but the schema was
            // missing; non-file sources fall back silently.
            dbf.setValidating( false );
            if (options.isValidating()==true && isFile){
               //Cant validate b/c no drml.xsd found
               lo.logMessage( new Message( (short) 10, "" ) );
            }
         }
         DocumentBuilder db = dbf.newDocumentBuilder();
         // Set up the error handler, if we want to validate the document
         if (tryValidating){
            // Installed only when validating, so validation problems are collected for
            // reportErrors instead of handled by the parser's default.
            m_xmlErrorHandler = new XMLErrorHandler( lo );
            db.setErrorHandler( m_xmlErrorHandler );
         }
         doc = db.parse( in );
      } catch (SAXException e) {
         // The parse error is logged as message 4 and still rethrown to the caller.
         lo.logMessage(new Message((short) 4,e.getMessage()));   
         throw e;
      }
      catch (FactoryConfigurationError e) {
         // Factory and configuration failures are converted to F1Exceptions through
         // throwF1General.
         ObjConst.throwF1General( e );
      }
      catch (ParserConfigurationException e) {
         ObjConst.throwF1General( e );
      }
      return doc;
   }

   public Document transform( Document doc, InputStream xslStream ) throws F1Exception {
      Document tranDoc = null;
      try {
         // A new Transformer is compiled from the stylesheet on every call.
         Transformer xsl = Helper.getTransformerFactory().newTransformer( new StreamSource( xslStream ) );
         DOMSource domSource = new DOMSource( doc );
         DocumentBuilder db = Helper.getDocumentBuilderFactory().newDocumentBuilder();
         
         // Create an output doc
         Document doc2 = db.newDocument();
         
         // Start the transformation, placing the results in the output doc
         DOMResult dest = new DOMResult( doc2 );
         xsl.transform( domSource, dest );
         // Since doc2 was passed to the DOMResult, this returns that same new document holding the
         // output.
         tranDoc = (Document) dest.getNode();
      } catch (TransformerConfigurationException e) {
         // Stylesheet, transform and builder failures all map to F1Exception 61, and the cause is
         // dropped.
         throw new F1Exception((short) 61);         
      } catch (TransformerException e) {
         throw new F1Exception((short) 61);            
      }  catch (ParserConfigurationException e){
         throw new F1Exception((short) 61);            
      } 
      return tranDoc;
   }

   public InputStream transform( InputStream srcStream, InputStream xslStream ) throws F1Exception {
      Source     srcXMLSource = new StreamSource( srcStream );
      return transform( srcXMLSource, xslStream );
   }

   public InputStream transform( Reader srcReader, InputStream xslStream ) throws F1Exception {
      Source     srcXMLSource = new StreamSource( srcReader );
      return transform( srcXMLSource, xslStream );
   }

   public InputStream transform( com.f1j.xml.dom.Document doc, InputStream xslStream ) throws F1Exception {
      // The wrapper must be a DocumentImpl; its underlying DOM is what gets transformed.
      Source srcXMLSource = new DOMSource( ((DocumentImpl) doc ).getDocument() );
      return transform( srcXMLSource, xslStream );
   }

   
   private InputStream transform( Source srcXMLSource, InputStream xslStream ) throws F1Exception {
      ByteArrayInputStream resultInput = null;
      try {
         Transformer xsl = Helper.getTransformerFactory().newTransformer( new StreamSource( xslStream ) );
         
         // Start the transformation, placing the results in the output stream
         ByteArrayOutputStream resultOutput = new ByteArrayOutputStream();
         StreamResult dest = new StreamResult( resultOutput );
         xsl.transform( srcXMLSource, dest );
         // Returns an independent stream over the finished bytes, so the caller reads it after the
         // transform completes.
         resultInput = new ByteArrayInputStream( resultOutput.toByteArray() );
      } catch (TransformerConfigurationException e) {
         throw new F1Exception((short) 61);         
      } catch (TransformerException e) {
         throw new F1Exception((short) 61);            
      }
      return resultInput;
   }

}
