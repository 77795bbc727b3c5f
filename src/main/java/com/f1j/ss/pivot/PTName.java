package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.IndexArray;
import com.f1j.util.Mutable;
import com.f1j.util.SharedIndexObj;
import com.f1j.util.Value;
import com.f1j.util.WeightTable;

/**
 * A name in a pivot formula: either a whole field, or an item of a field given by its item or by
 * its position. The item flags select which of the fields below hold meaning.
 */
public class PTName extends SharedIndexObj {
  private int m_fieldIndex; // index of the field in the cache

  // Used if this name is an item belonging to a field
  private int m_currentItemIndex; // Only used when m_isItemIndex == true
  private double m_value;
  private double m_errorValue;
  private boolean m_errName;
  private boolean m_isItem;
  private boolean m_isItemIndex;
  private int m_itemIndex; // index of the item within its field


  private boolean m_isIndexRelative;

  private CacheField m_field;

  private CacheItem m_item;


  public boolean isNameError() {
    return m_errName;
  }

  public void setNameError( boolean value ) {
    m_errName = value;
  }

  CacheField getField() {
    return m_field;
  }

  void setField( CacheField field ) {
    m_field = field;
  }

  int getFieldIndex() {
    return m_fieldIndex;
  }

  void setFieldIndex( int index ) {
    m_fieldIndex = index;
  }

  boolean isItem() {
    return m_isItem;
  }

  void setIsItem( boolean value ) {
    m_isItem = value;
  }

  boolean isItemIndex() {
    return m_isItemIndex;
  }

  void setIsItemIndex( boolean value ) {
    assert isItem();
    m_isItemIndex = value;
  }

  CacheItem getItem() {
    return m_item;
  }

  void setItem( CacheItem item ) {
    assert isItem();
    m_item = item;
  }

  int getItemIndex() {
    return m_itemIndex;
  }

  void setItemIndex( int index ) {
    assert isItem();
    m_itemIndex = index;
  }

  boolean isIndexRelative() {
    return m_isIndexRelative;
  }

  void setIsIndexRelative( boolean value ) {
    assert isItem();
    m_isIndexRelative = value;
  }

  int getCurrentItemIndex() {
    // Valid only for an item named by a relative position; the assert holds all three flags to
    // that.
    assert isItem() && isItemIndex() && isIndexRelative();
    return m_currentItemIndex;
  }

  void setCurrentItemIndex( int value ) {
    assert isItem() && isItemIndex() && isIndexRelative();
    m_currentItemIndex = value;
  }


  public double getValue() {
    return m_value;
  }

  void setValue( double value ) {
    // A new value clears any earlier error, so getValue(Value) reports the number and not a stale
    // error.
    m_value = value;
    m_errorValue = 0.0;
  }

  public double getErrorValue() {
    return m_errorValue;
  }

  void setErrorValue( double errorValue ) {
    m_errorValue = errorValue;
  }


  @Override
  public Mutable sharedNewInstance( CopyInfo copyInfo ) {
    return new PTName();
  }

  @Override
  public void sharedCopy( Const src, CopyInfo copyInfo ) {
    // Only the flags and the item index are copied here. Field and item refs are mapped to their
    // copies in the destination through getDstCopy, not shared with the source.
    PTName srcPTName = (PTName) src;

    m_errName = srcPTName.m_errName;
    m_isItem = srcPTName.m_isItem;
    m_isItemIndex = srcPTName.m_isItemIndex;
    m_itemIndex = srcPTName.m_itemIndex;
    m_isIndexRelative = srcPTName.m_isIndexRelative;
    super.sharedCopy( src, copyInfo );

    m_field = srcPTName.m_field == null ? null : (CacheField) srcPTName.m_field.getDstCopy( copyInfo );
    m_item = srcPTName.m_item == null ? null : (CacheItem) srcPTName.m_item.getDstCopy( copyInfo );
  }

  /**
   * The flags and refs are reset, but m_fieldIndex is kept, so finishRead can look the field up
   * again.
   */
  void clearReferences() {
    m_errName = false;
    m_field = null;
    m_isItem = false;
    m_isItemIndex = false;
    m_item = null;
    m_isIndexRelative = false;
  }

  /**
   * Needs m_fieldIndex to be valid in the cache. An item named by text is looked up by
   * m_itemIndex; one named by position keeps m_item unset.
   */
  void finishRead( CacheImpl cache ) {
    if ( m_field == null ) {
      m_field = cache.getField( m_fieldIndex );
    }

    if ( isItem() && !isItemIndex() ) {         // Item-type of entry.
      setItem( m_field.getItem( getItemIndex() ) );
    }
  }

  void getValue( Value value ) {
    // A name error takes precedence over a stored error value; an error value of 0.0 means no
    // error.
    if ( m_errName ) {
      value.setError( (short) 4 );
    } else if ( m_errorValue != 0.0 ) {
      value.setError( (int) m_errorValue );
    } else {
      value.setValue( m_value );
    }
  }

  void unparse( NameSource nameSource, WeightTable wt, CharBuffer formula ) {
    formula.clear();

    if ( m_errName ) {
      formula.append( Value.getValueErrorToken( (short) 5, nameSource.getGroup(), nameSource.getGroup().getBasicLocaleInfo().m_lcidUI ) );
    } else {
      CharBuffer buf = nameSource.getField( m_field.getLegacyNewIndex() );

      if ( !isItem() ) {
        // Column and row field names are displayed as just the field name.
        // But if the name begins with a non-letter or needs quoting as part of a data
        // ("3D") range, then the name is surrounded with quotes.

        boolean needsSingle =
          (wt.needsQuotes( buf ) ||
           !wt.isLetter( wt.getParseWeight( buf.charAt( 0 ) ) ));

        if ( needsSingle )
          formula.append( '\'' );

        formula.concat3dPart( wt, buf, needsSingle );

        if ( needsSingle )
          formula.append( '\'' );

      } else {
        // This PTName is an item

        CharBuffer itemBuffer = null;
        // A position-form item has no item text to show alone, so it is always written as
        // field[index].
        boolean fullyQualify = isItemIndex();

        if ( fullyQualify == false ) {
          // Determine if the whole pivot field:item name should be output, which
          // includes the corresponding field name, or if just the item name is
          // output. The whole name is output when (1) it is required to avoid
          // ambiguity with names of other pivot fields, or (2) the caller needs
          // fully qualified names.

          // Get the item name
          itemBuffer = nameSource.getItem( buf, getItem().getLegacyNewIndex() );
          assert itemBuffer != null;

          if ( nameSource.wantsFullyQualifiedNames() ) {
            fullyQualify = true;
          } else {
            // Look for this pivot item name in all the other fields.
            for ( int i = 0; i < nameSource.getFieldCount(); i++ ) {
              CharBuffer otherFieldBuf = nameSource.getField( i );

              // This compares buffers by reference, so the own field is skipped only when getField
              // returns the same object as buf.
              if ( otherFieldBuf != buf && nameSource.hasItem( otherFieldBuf, itemBuffer ) ) {
                fullyQualify = true;
                break;
              }
            } // end for (checking item name ambiguity)
          }
        }

        if ( fullyQualify == false ) {
          // An unqualified item name is always quoted, whatever its characters.
          formula.append( '\'' );

          formula.concat3dPart( wt, itemBuffer, true );

          formula.append( '\'' );
        } else {

          boolean needsSingle =
            (wt.needsQuotes( buf ) ||
             !wt.isLetter( wt.getParseWeight( buf.charAt( 0 ) ) ));

          if ( needsSingle )
            formula.append( '\'' );

          formula.concat3dPart( wt, buf, needsSingle );

          if ( needsSingle )
            formula.append( '\'' );

          formula.append( '[' );

          if ( !isItemIndex() ) {
            //
            // Ambiguity case -- item name fully qualified
            //

            boolean singleQuote = (wt.needsQuotes( itemBuffer ) || !wt.isLetter( wt.getParseWeight( itemBuffer.charAt( 0 ) ) ));

            if ( singleQuote )
              formula.append( '\'' );

            formula.concat3dPart( wt, itemBuffer, singleQuote );

            if ( singleQuote )
              formula.append( '\'' );
          } else {
            // A positive or zero relative offset gets an explicit '+'; a negative one prints its
            // own minus sign. For example, 2 gives "[+2]" and -1 gives "[-1]".
            if ( isIndexRelative() && m_itemIndex >= 0 )
              formula.append( '+' );

            // An absolute index is stored zero-based and shown one-based, so m_itemIndex 0 gives
            // "[1]".
            nameSource.getGroup().append( isIndexRelative() ? (double) m_itemIndex : (double) (m_itemIndex + 1), formula, nameSource.getGroup().getBasicLocaleInfo().m_ctDecimalSeparator );
          }

          formula.append( ']' );

        }
      }
    }

    return;
  }


  // /////////////////////////////////////////////////////////////////////////////////////////
  // /////////////////////////////////////////////////////////////////////////////////////////
  // Nested Classes
  // /////////////////////////////////////////////////////////////////////////////////////////
  public static class Array extends IndexArray {

    private PTName[] m_names;


    public Array() {
      super( PTName.class );
    }


    @Override
    protected Mutable sharedNewInstance( CopyInfo copyInfo ) {
      return new Array();
    }

    void resetIndexes() {
      setNewIndexToIdentity();
    }


    @Override
    protected void setObjects( Object[] objects ) {
      super.setObjects( objects );
      // The cast needs the array passed in to be a PTName[]; m_names is then a typed view of the
      // same storage.
      m_names = (PTName[]) objects;
    }


    PTName get( int index ) {
      return m_names[index];
    }


  }
}
