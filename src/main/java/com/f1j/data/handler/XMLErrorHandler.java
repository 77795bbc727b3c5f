package com.f1j.data.handler;

import com.f1j.util.Debug;
import com.f1j.util.LoggingObj;
import com.f1j.util.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects XML parsing errors and reports them to a log.
 *
 */
public class XMLErrorHandler implements ErrorHandler {
   LoggingObj m_lo; // Where to report errors
   Vector m_msgs = new Vector(); // Stores error messages 
   Vector m_lines = new Vector(); // Stores line number of errors
   int m_lineArray[] = null;
   
   public XMLErrorHandler(LoggingObj lo ){
      m_lo = lo;
   }
   
   /**
    * None of the three callbacks rethrows, so this handler only records; whether parsing continues
    * after a fatal error is up to the parser.
    */
   public void error( SAXParseException e ){   
      m_msgs.addElement(new Message((short) 3,getLocationString(e) + ": " + e.getMessage()));
      // Must be added alongside the message so index x in both vectors refers to the same problem.
      m_lines.addElement(new Integer(e.getLineNumber()));
   }
   public void fatalError( SAXParseException e ){    
      m_msgs.addElement(new Message((short) 4,getLocationString(e) + ": " + e.getMessage()));
      m_lines.addElement(new Integer(e.getLineNumber()));
   }
   public void warning( SAXParseException e ){    
      m_msgs.addElement(new Message((short) 5,getLocationString(e) + ": " + e.getMessage()));
      m_lines.addElement(new Integer(e.getLineNumber()));
   }
   
   public boolean haveErrors(){
      return m_msgs.size()>0;
   }
   /**
    * @param reader - the parsed document, or null to log the messages without source lines.
    */
   private void outputErrors(BufferedReader reader){
      // With no messages, nothing is read or logged.
      if (m_msgs.size()>0){
         if (reader!=null){
            try {
               int lineNum = 1;
               //Get just the lines we need to report to the log
               m_lineArray = new int[m_lines.size()];
               for (int i=0;i < m_lines.size();i++){
                  m_lineArray[i] = ((Integer)m_lines.elementAt( i )).intValue();
               }
               
               // Fill in the messages with the actual line info needed
               String line;
               // Source lines are counted from 1 at the reader's current position and compared
               // with every recorded line number.
               while (null != (line = reader.readLine())) {
                  for (int x = 0; x < m_lineArray.length; x++){
                     if (m_lineArray[x]==lineNum){
                        // Append the source line to the message
                        Message msg = (Message) m_msgs.elementAt( x );
                        StringBuffer str = new StringBuffer(msg.getString());
                        str.append( "\n   -- ");
                        str.append(line.trim());   
                        str.append( '\n');
                        msg.setString( str.toString() );
                        // Stopping at the first match means that when two messages share a line,
                        // only the earlier one gets the source text.
                        break;
                     }
                  }
                  lineNum++;
               }

               // Clean up
               reader.close(); 
            } catch (Exception e) {
               // A read failure still lets the messages be logged, without any source lines not
               // yet added.
               assert( Debug.dumpDebugInfo( e, "outputErrors("+reader+")" ));
            } 
         }
   
         // Output the messages to the log
         for (int i = 0; i < m_msgs.size(); i++){
            Message msg = (Message)m_msgs.elementAt( i );
            m_lo.logMessage( msg );
         }         
      }
   }
   
   public void reportErrors(Reader reader){
      BufferedReader br = null;
      if( reader != null ) {
         try {
            br = new BufferedReader(reader);
         } catch (Exception e) {
            assert( Debug.dumpDebugInfo( e, "reportErrors("+reader+")" ));
         }
      }
      // A null reader makes outputErrors log the messages without source lines.
      outputErrors(br);
   }
   
   public void reportErrors(InputStream stream){
      BufferedReader br = null;
      if( stream != null ) {
         try {
            br = new BufferedReader(new InputStreamReader(stream));
         } catch (Exception e) {
            assert( Debug.dumpDebugInfo( e, "reportErrors("+stream+")" ));
         }
      }
      outputErrors(br);
   }
   
   private String getLocationString(SAXParseException e) {
      StringBuffer sb = new StringBuffer();

      String systemId = e.getSystemId();
      if (systemId != null) {
         int index = systemId.lastIndexOf('/');
         // Only the part after the last '/' is kept, so the location shows just the file name.
         if (index != -1)
            systemId = systemId.substring(index + 1);
         sb.append(systemId);
         sb.append(':');
      }
      
      sb.append(e.getLineNumber());
      sb.append(':');
      sb.append(e.getColumnNumber());
      
      return sb.toString();
   }

}
