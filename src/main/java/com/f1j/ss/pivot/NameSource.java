package com.f1j.ss.pivot;

import com.f1j.ss.BookImpl;
import com.f1j.ss.IndexExtension;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.WeightTable;

//
// The names of a pivot cache as seen by the calc engine. While a formula is parsed, every field
// or item name it reads becomes a PTName in the list, and the formula keeps the index of that
// name. Unparse and evaluation then look the names up by those indexes.
//
public class NameSource implements IndexExtension {

  // //////////////////////////////////////////////////////////////////////////////////////
  // Member variables
  // //////////////////////////////////////////////////////////////////////////////////////
  private CacheImpl m_cache;

  private boolean m_fullyQualified; // true -> unparse always writes field[item]

  private PTName.Array m_names; // the names read by a parse, or those of a formula
  private int m_currentIndex; // index of the name read last

  private CacheField m_limitField; // items must belong to this field, when set
  private boolean m_doingFields; // true -> a plain name is a field name
  private boolean m_processNumberAsName; // true -> '#' starts an item name

  private double m_resultValue;
  private double m_resultError;


  NameSource( CacheImpl cache, boolean fullyQualified ) {
    this.m_cache = cache;
    this.m_fullyQualified = fullyQualified;
  }


  Group getGroup() {
    return m_cache.getGroup();
  }

  BookImpl getBook() {
    return m_cache.getBook();
  }


  public void clear() {
    clearNames();
    m_limitField = null;
    m_doingFields = false;
    m_processNumberAsName = false;
    m_resultValue = 0.0;
    m_resultError = 0.0;
  }

  // The list is dropped rather than emptied, since it may be the list of a formula.
  void clearNames() {
    m_names = null;
    m_currentIndex = -1;
  }


  // //////////////////////////////////////////////////////////////////////////////////////
  // Names
  // //////////////////////////////////////////////////////////////////////////////////////
  int getNameCount() {
    return m_names == null ? 0 : m_names.getSize();
  }

  int getIndexCount() {
    return getNameCount();
  }

  PTName getName( int index ) {
    return m_names.get( index );
  }

  // Hands the names read by the last parse to a new formula, which then owns them.
  PTName.Array getCopyNames() {
    PTName.Array names = m_names;
    if ( names == null )
      names = new PTName.Array();
    m_names = null;
    return names;
  }

  // The names of a formula to be evaluated; their values are set in place.
  void setCopyNames( PTName.Array names ) {
    m_names = names;
  }

  // The names of a formula to be unparsed.
  void initNames( Formula formula ) {
    m_names = formula.getNames();
  }

  private int addName( PTName name ) {
    if ( m_names == null )
      m_names = new PTName.Array();

    // A name used twice in one formula keeps one entry.
    for ( int i = 0; i < m_names.getSize(); i++ ) {
      PTName other = m_names.get( i );
      if ( other.getField() == name.getField() && other.isItem() == name.isItem() &&
           (!name.isItem() ||
            (other.isItemIndex() == name.isItemIndex() &&
             other.isIndexRelative() == name.isIndexRelative() &&
             other.getItemIndex() == name.getItemIndex() && other.getItem() == name.getItem())) ) {
        m_currentIndex = i;
        return i;
      }
    }

    m_currentIndex = m_names.add( name );
    m_names.resetIndexes();
    return m_currentIndex;
  }


  // //////////////////////////////////////////////////////////////////////////////////////
  // Settings
  // //////////////////////////////////////////////////////////////////////////////////////
  CacheField getLimitField() {
    return m_limitField;
  }

  void setLimitField( CacheField field ) {
    m_limitField = field;
  }

  void setIsDoingFields( boolean doingFields ) {
    m_doingFields = doingFields;
  }

  boolean isProcessNumberAsName() {
    return m_processNumberAsName;
  }

  void setProcessNumberAsName( boolean process ) {
    m_processNumberAsName = process;
  }

  // Only a pivot range has summaries.
  void setConsiderSummary( boolean consider ) {
  }

  boolean setSummaryByName( CharBuffer name ) {
    return false;
  }


  // //////////////////////////////////////////////////////////////////////////////////////
  // Result of an evaluation
  // //////////////////////////////////////////////////////////////////////////////////////
  double getResultValue() {
    return m_resultValue;
  }

  void setResultValue( double value ) {
    m_resultValue = value;
  }

  double getResultError() {
    return m_resultError;
  }

  void setResultError( double error ) {
    m_resultError = error;
  }


  // //////////////////////////////////////////////////////////////////////////////////////
  // Fields and items by name
  // //////////////////////////////////////////////////////////////////////////////////////
  int getFieldCount() {
    return m_cache.getFieldCount();
  }

  CharBuffer getField( int index ) {
    return m_cache.getField( index ).getName();
  }

  CharBuffer getItem( CharBuffer field, int index ) {
    return getCacheField( field ).getItem( index ).getName();
  }

  boolean hasField( CharBuffer fieldName ) {
    return m_cache.findFieldNamed( fieldName ) != null;
  }

  boolean hasItem( CharBuffer field, CharBuffer item ) {
    CacheField cf = m_cache.findFieldNamed( field );
    return cf != null && cf.findItem( item ) != -1;
  }

  boolean wantsFullyQualifiedNames() {
    return m_fullyQualified;
  }

  CacheField getCacheField( CharBuffer field ) {
    return m_cache.findFieldNamed( field );
  }

  CacheItem getCacheItem( CharBuffer field, CharBuffer item ) {
    CacheField cf = m_cache.findFieldNamed( field );
    if ( cf == null )
      return null;
    int index = cf.findItem( item );
    return index < 0 ? null : cf.getItem( index );
  }

  void validateItemField( CharBuffer field ) throws InvalidArgumentException {
    if ( m_limitField != null && getCacheField( field ) != m_limitField )
      throw (new InvalidArgumentException( InvalidArgumentException.eBadFormula ));
  }

  // The field of the name read last.
  AbstractField getField() {
    if ( getNameCount() == 0 || m_currentIndex < 0 )
      return null;
    return getName( m_currentIndex ).getField();
  }

  /**
   * Returns the number of fields that hold text as an item. When exactly one does, the item is
   * added as a name.
   */
  int setUniqueItemAcrossFields( CharBuffer text ) {
    int count = 0;
    CharBuffer found = null;

    for ( int i = 0; i < getFieldCount(); i++ ) {
      CharBuffer field = getField( i );
      if ( hasItem( field, text ) ) {
        found = field;
        count++;
      }
    }

    if ( count == 1 && !addItemName( found, text ) )
      return 0;
    return count;
  }


  // //////////////////////////////////////////////////////////////////////////////////////
  // Parse
  // //////////////////////////////////////////////////////////////////////////////////////

  // A name that starts with '#' is an item, even when it reads as a number.
  boolean getNextPTFieldItem( StringParser sp ) {
    int saveNext = sp.m_nNext;

    if ( sp.clipChar( (short) 35 ) && parseName( sp, true ) )
      return true;

    sp.m_nNext = saveNext;
    return false;
  }

  public boolean getNextIndexToken( StringParser infix ) {
    int saveNext = infix.m_nNext;

    if ( parseName( infix, false ) )
      return true;

    infix.m_nNext = saveNext;
    return false;
  }

  /**
   * Reads field, 'field', field[item], field['item'], field[n] (absolute, one-based), field[+n]
   * or field[-n] (relative), or an item alone.
   */
  private boolean parseName( StringParser sp, boolean itemOnly ) {
    CharBuffer text = new CharBuffer();

    sp.clipWhiteSpace();
    if ( !readText( sp, text, itemOnly ) )
      return false;

    if ( !itemOnly && sp.getNextWeightWithoutAdvance() == 91 ) { // '['
      if ( !hasField( text ) )
        return false;
      sp.advance();
      sp.clipWhiteSpace();

      short wt = sp.getNextWeightWithoutAdvance();
      boolean done;

      if ( wt == 43 || wt == 45 ) { // '+' or '-': relative position
        done = sp.clipInt() && addIndexName( text, sp.m_nInt, true );
      } else if ( sp.m_wt.isDigit( wt ) ) {
        done = sp.clipIntWithoutSign() && sp.m_nInt > 0 && addIndexName( text, sp.m_nInt - 1, false );
      } else {
        CharBuffer item = new CharBuffer();
        done = readText( sp, item, true ) && addItemName( text, item );
      }

      sp.clipWhiteSpace();
      return done && sp.clipChar( (short) 93 ); // ']'
    }

    if ( !itemOnly && m_doingFields )
      return hasField( text ) && addFieldName( text );

    // An item of the limit field comes first, then an item that only one field holds.
    if ( m_limitField != null && m_limitField.findItem( text ) != -1 )
      return addItemName( m_limitField.getName(), text );

    return setUniqueItemAcrossFields( text ) == 1;
  }

  // A quoted text, where two quotes stand for one, or a run of letters, digits, '_' and '.'.
  private boolean readText( StringParser sp, CharBuffer text, boolean allowDigitFirst ) {
    if ( sp.getNextWeightWithoutAdvance() == 39 ) { // single quote
      sp.advance();
      for ( ;; ) {
        short wt = sp.getNextWeightWithoutAdvance();
        if ( wt == 0 )
          return false;
        char ch = sp.getNextChar();
        if ( wt == 39 ) {
          if ( sp.getNextWeightWithoutAdvance() != 39 )
            break;
          sp.advance();
        }
        text.append( ch );
      }
      return text.length() > 0;
    }

    short wt = sp.getNextWeightWithoutAdvance();
    if ( !sp.m_wt.isLetter( wt ) && !(allowDigitFirst && sp.m_wt.isDigit( wt )) && wt != 95 )
      return false;

    while ( sp.m_wt.isLetterOrDigit( wt ) || wt == 95 || wt == 46 ) {
      text.append( sp.getNextChar() );
      wt = sp.getNextWeightWithoutAdvance();
    }
    return text.length() > 0;
  }

  private boolean addFieldName( CharBuffer field ) {
    CacheField cf = getCacheField( field );
    if ( cf == null )
      return false;

    PTName name = new PTName();
    name.setField( cf );
    name.setFieldIndex( cf.getLegacyNewIndex() );
    addName( name );
    return true;
  }

  private boolean addItemName( CharBuffer field, CharBuffer item ) {
    CacheField cf = getCacheField( field );
    CacheItem ci = cf == null ? null : getCacheItem( field, item );
    if ( ci == null )
      return false;

    try {
      validateItemField( field );
    } catch ( InvalidArgumentException e ) {
      return false;
    }

    PTName name = new PTName();
    name.setField( cf );
    name.setFieldIndex( cf.getLegacyNewIndex() );
    name.setIsItem( true );
    name.setItem( ci );
    name.setItemIndex( ci.getLegacyNewIndex() );
    addName( name );
    return true;
  }

  private boolean addIndexName( CharBuffer field, int index, boolean relative ) {
    CacheField cf = getCacheField( field );
    if ( cf == null )
      return false;

    try {
      validateItemField( field );
    } catch ( InvalidArgumentException e ) {
      return false;
    }

    PTName name = new PTName();
    name.setField( cf );
    name.setFieldIndex( cf.getLegacyNewIndex() );
    name.setIsItem( true );
    name.setIsItemIndex( true );
    name.setIsIndexRelative( relative );
    name.setItemIndex( index );
    addName( name );
    return true;
  }


  // //////////////////////////////////////////////////////////////////////////////////////
  // IndexExtension
  // //////////////////////////////////////////////////////////////////////////////////////
  public short getCurrentTokenID() {
    return 2176;
  }

  public int getCurrentIndex() {
    return m_currentIndex;
  }

  public void getValue( int index, Value value ) {
    getName( index ).getValue( value );
  }

  public void getUnparseText( int index, WeightTable wt, CharBuffer buf ) {
    CharBuffer text = new CharBuffer();
    getName( index ).unparse( this, wt, text );
    buf.append( text );
  }

  public void setValue( Value value ) {
    if ( value.isError() ) {
      m_resultValue = 0.0;
      m_resultError = value.getError();
    } else {
      m_resultValue = value.isEmpty() ? 0.0 : value.getNumber( getGroup() );
      m_resultError = 0.0;
    }
  }
}
