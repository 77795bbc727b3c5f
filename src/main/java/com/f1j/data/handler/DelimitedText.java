/*
 * Splits each line of a text into fields at delimiter characters, honoring a text qualifier, and
 * hands the rows to a TextRowSource. The settings are the delimiter set, the qualifier and whether
 * a run of delimiters counts as one. Each setter tells the handler listener of the change. The
 * copy constructor and copy carry all three settings over, copy doing so before the base class
 * copies its own state.
 */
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
 * Reads text whose fields are separated by delimiter characters, such as commas or tabs. A
 * field may stand between text qualifiers (such as double quotes), which lets it hold
 * delimiters; two qualifiers in a row in it stand for one.
 */
public class DelimitedText extends Text {

   private String m_delimiters = ",";
   private char m_textQualifier = '"';
   /**
    * False by default, so every delimiter ends a field, and two in a row give an empty field
    * between them.
    */
   private boolean m_treatConsecutiveDelimitersAsOne;

   protected DelimitedText( Group group, DataQueryImpl query ) {
      super( group, query );
   }

   protected DelimitedText( DelimitedText src, CopyInfo info ) {
      super( src, info );
      m_delimiters = src.m_delimiters;
      m_textQualifier = src.m_textQualifier;
      m_treatConsecutiveDelimitersAsOne = src.m_treatConsecutiveDelimitersAsOne;
   }

   @Override
   public short getType() {
      return 2;
   }

   @Override
   public Mutable newInstance( CopyInfo info ) {
      return new DelimitedText( this, info );
   }

   @Override
   public void copy( Const src, CopyInfo info ) {
      DelimitedText other = (DelimitedText) src;
      m_delimiters = other.m_delimiters;
      m_textQualifier = other.m_textQualifier;
      m_treatConsecutiveDelimitersAsOne = other.m_treatConsecutiveDelimitersAsOne;
      super.copy( src, info );
   }

   /**
    * Returns the delimiter characters; each of them ends a field.
    */
   public String getDelimiters() {
      return m_delimiters;
   }

   public void setDelimiters( String delimiters ) {
      m_delimiters = delimiters;
      getHandlerListener().onHandlerChange();
   }

   /**
    * Makes the character the only delimiter.
    */
   public void setDelimiter( char delimiter ) {
      setDelimiters( String.valueOf( delimiter ) );
   }

   /**
    * Returns the text qualifier; 0 for none.
    */
   public char getTextQualifier() {
      return m_textQualifier;
   }

   public void setTextQualifier( char textQualifier ) {
      m_textQualifier = textQualifier;
      getHandlerListener().onHandlerChange();
   }

   public boolean isTreatConsecutiveDelimitersAsOne() {
      return m_treatConsecutiveDelimitersAsOne;
   }

   public void setTreatConsecutiveDelimitersAsOne( boolean treatAsOne ) {
      m_treatConsecutiveDelimitersAsOne = treatAsOne;
      getHandlerListener().onHandlerChange();
   }

   /**
    * Reads the lines from startRow on, at most m_lineLimit of them, in the code page's charset,
    * then splits each one, so rows may differ in their number of fields.
    */
   @Override
   protected RowSource getRowSource( Group group, QueryMetaData metaData, InputStream src, int startRow,
         FileQuery.BlankValuePolicy blankValuePolicy ) throws Exception {
      List<String[]> rows = new ArrayList<String[]>();
      for (String line : TextRowSource.readLines( src, getCharsetName(), startRow, m_lineLimit ))
         rows.add( split( line ) );
      return new TextRowSource( rows, metaData, blankValuePolicy );
   }

   /**
    * With null delimiters no character ends a field, so each line is one field.
    */
   private boolean isDelimiter( char c ) {
      return m_delimiters != null && m_delimiters.indexOf( c ) >= 0;
   }

   /**
    * Splits a line into its fields.
    */
   String[] split( String line ) {
      List<String> fields = new ArrayList<String>();
      StringBuilder field = new StringBuilder();
      // While quoted, every character, delimiters included, goes into the field.
      boolean quoted = false;
      boolean lastWasDelimiter = false;
      for (int i = 0; i < line.length(); i++) {
         char c = line.charAt( i );
         if (quoted) {
            if (c == m_textQualifier) {
               // A doubled qualifier inside quotes adds one qualifier and skips the second, while
               // a lone one only ends the quoted part, and text after it still joins the same
               // field. Example with comma and double quote: "a""b",c gives a"b and c.
               if (i + 1 < line.length() && line.charAt( i + 1 ) == m_textQualifier) {
                  field.append( c );
                  i++;
               } else
                  quoted = false;
            } else
               field.append( c );
         } else if (m_textQualifier != 0 && c == m_textQualifier) {
            quoted = true;
            lastWasDelimiter = false;
         } else if (isDelimiter( c )) {
            // With treat-as-one on, a delimiter right after another adds no field, so a,,b gives a
            // and b rather than a, empty and b. A leading delimiter still adds an empty field,
            // since lastWasDelimiter starts false.
            if (!(m_treatConsecutiveDelimitersAsOne && lastWasDelimiter)) {
               fields.add( field.toString() );
               field.setLength( 0 );
            }
            lastWasDelimiter = true;
         } else {
            field.append( c );
            lastWasDelimiter = false;
         }
      }
      // The last field is always added, so an empty line gives one empty field and a trailing
      // delimiter gives a trailing empty field.
      fields.add( field.toString() );
      return fields.toArray( new String[fields.size()] );
   }
}
