package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.StringParser;
import com.f1j.util.Value;

//
// PivotRangeImpl version of NameSource
//
public class PTNameSource extends NameSource {

  // //////////////////////////////////////////////////////////////////////////////////////
  // Member variables
  // //////////////////////////////////////////////////////////////////////////////////////
  private PivotRangeImpl m_pt; // the pivot table

  // variables used when parsing

  private PTNameSource m_next;

  private PivotField m_summary; // an existing summary

  private boolean m_considerSummary; // true -> allow parse to set m_summary
  private CharBuffer m_text;
  private PivotField.Array m_fields;
  private ItemImpl.Array m_items;


  PTNameSource( PivotRangeImpl pt ) {
    super( pt.getCache(), false );
    this.m_pt = pt;
    m_text = new CharBuffer();
  }


  PivotRangeImpl getPivotRange() {
    return m_pt;
  }

  PTNameSource getNext() {
    return m_next;
  }

  void setNext( PTNameSource next ) {
    this.m_next = next;
  }

  private boolean isConsiderSummary() {
    return m_considerSummary;
  }


  // //////////////////////////////////////////////////////////////////////////////////////
  // //////////////////////////////////////////////////////////////////////////////////////
  //
  // Parse
  //
  // //////////////////////////////////////////////////////////////////////////////////////
  // //////////////////////////////////////////////////////////////////////////////////////
  boolean parseItems( CharBuffer chars ) {

    // The arrays are created once and then cleared on each call. m_summary is reset so a summary
    // from an earlier parse does not carry over.
    if ( m_fields == null )
      m_fields = new PivotField.Array();

    if ( m_items == null )
      m_items = new ItemImpl.Array();

    m_fields.clearContents();
    m_items.clearContents();

    m_summary = null;

    assert m_fields.getSize() == 0;
    assert m_items.getSize() == 0;

    // The parser is returned to the group in the finally block, even on the early false returns.
    StringParser sp = getGroup().getStringParser( chars );

    // No need to re-initialize m_fields, m_items since their members are
    // allocated once and only require resetting count before reusing
    // in Parse.

    try {
      while ( true ) {
        m_text.clear();

        PTName n;
        boolean success = false;
        // Names are cleared on each pass, so getNameCount reflects only the token just read.
        clearNames();

        try {
          // Any exception counts as "no token", and the text is then tried as a plain item or
          // summary name.
          success = getNextToken( sp );
        } catch ( Throwable th ) {
          // silently ignore all errors
        }

        if ( !success ) { // Either not a legal column:row token or
          // not a column:row token at all.
          // if not legal token, exit.

          // Keep extending the text until it matches a summary or a unique item;
          // text that is not yet recognized is kept and extended.
          boolean checkAgain = true;
          m_text.clear();
          while ( checkAgain ) {
            // Each call appends one more word, with its leading whitespace, to m_text. For "North
            // East", m_text is first "North", then "North East", until a match is found.
            checkAgain = extractString( sp ) && m_text.length() > 0;

            if ( checkAgain ) {
              // A summary is matched at most once per parse, and only when setConsiderSummary
              // enabled it.
              if ( m_summary == null && setSummaryByName( m_text ) )
                break;
              // The count of fields holding this text as an item: 1 is a match, more than 1 is
              // ambiguous and fails, and 0 extends the text.
              int i = setUniqueItemAcrossFields( m_text );
              if ( i == 1 ) {
                n = getName( 0 );
                FieldImpl tmpField = getPivotRange().getField( n.getField().getLegacyNewIndex() );
                m_fields.add( tmpField );
                m_items.add( tmpField.getIndirectItem( n.getItem().getLegacyNewIndex() ) );
                break;
              } else if ( i > 1 ) {
                return false;
              }
            }
          }

          // The input is fully joined only when nothing is pending and the parser is at the end
          // (weight 0). Leftover unmatched text fails the parse.
          if ( !checkAgain ) {
            if ( m_text.length() == 0 ) {
              // Nothing left to parse -- join completed
              if ( sp.getWeightFromOffset( 0 ) == 0 )
                break;
            }

            return false;
          }
        } else {
          // it was a legal column:row token
          if ( getNameCount() != 0 ) {
            n = getName( getCurrentIndex() );
            // An item named by position makes the whole parse fail.
            if ( n.isItemIndex() )
              return false;

            FieldImpl tmpField = getPivotRange().getField( n.getField().getLegacyNewIndex() );
            m_fields.add( tmpField );
            m_items.add( tmpField.getIndirectItem( n.getItem().getLegacyNewIndex() ) );
          }
        }
      } // end while (true)
    } finally {
      getGroup().release( sp );
    }
    return true;
  }


  private boolean getNextToken( StringParser sp ) throws InvalidArgumentException {

    // The position is saved so that a failed token leaves the parser where it was, and the text
    // can be reread as a plain name.
    int saveNext = sp.m_nNext;
    short ch;
    sp.clipWhiteSpace();

    ch = sp.getNextWeightWithoutAdvance();

    if ( 35 == ch ) { // character '#'
      if ( isProcessNumberAsName() ) {
        if ( getNextPTFieldItem( sp ) ) {
          return true;
        }
        sp.m_nNext = saveNext;
        throw (new InvalidArgumentException( InvalidArgumentException.eBadFormula ));
      } else {
        return false;
      }
    }
    else if ( getNextIndexToken( sp ) ) {
      return true;
    } else {
      sp.m_nNext = saveNext;
      return false;
    }
  }


  private boolean extractString( StringParser sp ) {

    boolean result;
    CharBuffer cb = m_text;

    result = false;

    // Leading whitespace is dropped only at the start of the text; between words it is kept as
    // part of the name.
    if ( cb.length() == 0 )
      sp.clipWhiteSpace();

    while ( sp.isWhiteSpaceAtOffset( 0 ) ) {
      cb.append( sp.getNextChar() );
      result = true;
    }

    for ( ;; ) {
      if ( sp.isWhiteSpaceAtOffset( 0 ) )
        break;

      short wt = sp.getNextWeightWithoutAdvance();

      // A quote or '[' ends extraction as a failure, even if characters were already appended.
      if ( wt == 39 || // single quote
           wt == 91 ) { // beginning of a qualifier
        return false;
      }

      if ( wt == 0 ) { // no more string in parse
        break;
      }

      cb.append( sp.getNextChar() );
      result = true;
    }

    return result;
  }


  Value findBodyEntry() {
    return getPivotRange().findBodyEntry( (Summary) m_summary, m_fields, m_items );
  }


  @Override
  public void clear() {
    super.clear();
    m_summary = null; // an existing summary
    m_considerSummary = false; // true -> allow parse to set m_summary
  }


  // NEEDED FOR PARSING

  @Override
  void setConsiderSummary( boolean consider ) {
    this.m_considerSummary = consider;
  }


  // NEEDED FOR UNPARSING

  // Name Generation functions to get field, item names on demand

  @Override
  int getFieldCount() {
    assert super.getFieldCount() == m_pt.getFieldCount();
    return m_pt.getFieldCount();
  }


  @Override
  CharBuffer getField( int index ) {
    return m_pt.getField( index ).getName();
  }


  @Override
  CharBuffer getItem( CharBuffer field, int index ) {
    int fieldIndex;
    // The field must be a field of this pivot range.
    assert m_pt.findField( field ) != -1;
    fieldIndex = m_pt.findField( field );
    FieldImpl fieldRef = m_pt.getField( fieldIndex );
    ItemImpl item = fieldRef.getIndirectItem( index );
    return item.getName();
  }


  @Override
  boolean hasField( CharBuffer fieldName ) {
    return super.hasField( fieldName ) || (m_pt.findField( fieldName ) != -1);
  }


  @Override
  boolean hasItem( CharBuffer field, CharBuffer item ) {
    FieldImpl fld; // field as a pivot field
    // The field must be a field of this pivot range.
    assert m_pt.findField( field ) != -1;
    fld = m_pt.getField( m_pt.findField( field ) );
    int index = fld.findItem( item );

    return (index != -1);
  }


  @Override
  boolean wantsFullyQualifiedNames() {
    // Always false, so unparse qualifies an item with its field only to resolve ambiguity.
    return false;
  }


  @Override
  CacheField getCacheField( CharBuffer field ) {
    int fieldIndex = m_pt.findField( field );
    CacheField cf = m_pt.getField( fieldIndex ).getCacheField();
    return cf;
  }


  @Override
  CacheItem getCacheItem( CharBuffer field, CharBuffer item ) {

    assert hasField( field );

    // The base lookup comes first. Otherwise every item of the pivot field is searched, and the
    // result is null if none matches.
    CacheItem ci = super.getCacheItem( field, item );

    // if it is not found in the list, look at all items.
    if ( ci == null ) {
      int fieldIndex = m_pt.findField( field );
      FieldImpl f = m_pt.getField( fieldIndex );
      int itemIndex = f.findItem( item );
      ci = (itemIndex < 0 ? null : f.getItem( itemIndex ).getCacheItem());
    }
    return ci;
  }


  @Override
  void validateItemField( CharBuffer field ) throws InvalidArgumentException {

    // With no limit field, any field is accepted. Otherwise the field must map to that same cache
    // field, compared by reference.
    if ( getLimitField() != null ) {

      CacheField fShape;
      int fieldIndex = m_pt.findField( field );
      fShape = getPivotRange().getField( fieldIndex ).getCacheField();

      if ( getLimitField() != fShape )
        throw (new InvalidArgumentException( InvalidArgumentException.eBadFormula ));
    }

    return;
  }


  @Override
  AbstractField getField() {
    // When no names were parsed, the field is the parsed summary, which may be null.
    if ( getNameCount() == 0 ) {
      return m_summary;
    } else {
      return super.getField();
    }
  }


  @Override
  boolean setSummaryByName( CharBuffer name ) {
    if ( isConsiderSummary() ) {
      int index = getPivotRange().getDataArea().getSummary( name );

      if ( index != -1 ) {
        m_summary = getPivotRange().getDataArea().getSummary( index );
        return true;
      }
    }
    return false;
  }
}
