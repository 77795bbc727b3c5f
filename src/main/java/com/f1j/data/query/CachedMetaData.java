/*
 * Holds a detached copy of query metadata: init reads every field and group description from a
 * QueryMetaData through its per-index getters and stores them in arrays of inner QueryFieldImpl
 * and QueryGroupImpl objects, which the interface getters then answer from. Indexed getters check
 * the index against the array lengths and return null, -1 or -1L outside it. getQueryMetaData
 * wraps the arrays in a QueryMetaDataImpl. The SharedObj-style route, sharedNewInstance and
 * sharedCopy, clones the arrays with Helpers.clone, while the copy constructor builds new element
 * objects directly.
 */
package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

public class CachedMetaData extends QueryMetaDataBaseImpl
{
///////////////////////////////////
// ==/[ CachedMetaData( ... ) ]=----
//-------------------------------------------------------------------------
  public CachedMetaData(QueryMetaData src)
  {
    // A null src leaves both arrays null, so every count reads zero.
    init (src);
  }

///////////////////////////////
// == CachedMetaData.init(... ) =----
//-------------------------------------------------------------------------
  public void init (QueryMetaData src)
  {
    // Clearing first means a reused instance keeps nothing from an earlier source, even when src
    // is null and init returns early.
    m_fields = null;
    m_groups = null;

    if (src == null)
      return;

    // The qualified name comes from the field objects in getFields and every other value from the
    // per-index getters, so getFields must return at least fieldCount entries or the loop throws
    // ArrayIndexOutOfBoundsException.
    final int fieldCount = src.getFieldCount ();
    final QueryField[] fields = src.getFields ();
    // A source with no fields still yields a zero-length array rather than null.
    m_fields = new QueryFieldImpl[fieldCount];
    if (fieldCount > 0)
    {
      for (int i = 0; i < fieldCount; i++)
      {
        m_fields[i] = new QueryFieldImpl(
           fields[i].getQualifiedName (),
           src.getFieldName (i),
           src.getFieldGroup(i),
           src.getFieldType(i),
           src.getSQLFieldType(i),
           src.getSQLFieldSize(i),
           src.getSQLFieldPrecision(i),
           src.getSQLFieldScale(i));
      }
    }

    // Each group keeps its name and the value of getGroupIndex, which the group stores as its
    // field index.
    final int groupCount = src.getGroupCount ();
    m_groups = new QueryGroupImpl[groupCount];
    if (groupCount > 0)
    {
      for (int i = 0; i < groupCount; i++)
      {
        m_groups[i] = new QueryGroupImpl(src.getGroupName (i),
           src.getGroupIndex (i));
      }
    }
  }

////////////////////////////////////////
// =/[ getQueryMetaData ] QueryMetaData=----
//----------------------------------------------------------------------------
  public QueryMetaData getQueryMetaData ()
  {
    // Builds a new QueryMetaDataImpl on each call from the current arrays, which are both null
    // after init with a null source.
    return new QueryMetaDataImpl(m_fields, m_groups);
  }

///////////////////////////////////////
// ==/[ CachedMetaData( metadata ] =----
//----------------------------------------------------------------------------
  public CachedMetaData(CachedMetaData metadata)
  {
    // The argument's static type selects init(CachedMetaData), which builds new element objects
    // owned by this instance.
    init (metadata);
  }

////////////////////////////////
// == CachedMetaData.init(... =---
//-------------------------------------------------------------------------
  public void init(CachedMetaData metadata)
  {
    // Unlike init(QueryMetaData), this overload doesn't clear the arrays first: a null metadata,
    // or a null array inside it, leaves the matching array of this object as it was.
    if (metadata != null)
    {
      if (metadata.m_fields != null)
      {
        m_fields = new QueryFieldImpl[metadata.m_fields.length];
        for (int i=0; i < m_fields.length; i++)
        {
          // Each copy is created inside this instance, so its enclosing CachedMetaData is this
          // object rather than the source; the values are copied one by one.
          m_fields[i] = new QueryFieldImpl(metadata.m_fields[i]);
        }
      }

      if (metadata.m_groups != null)
      {
        m_groups = new QueryGroupImpl[metadata.m_groups.length];
        for (int i=0; i < m_groups.length; i++)
        {
          m_groups[i] = new QueryGroupImpl(metadata.m_groups[i]);
        }
      }
    }
  }

/////////////////////////////////////
// =/[ getFieldCount(...) ]= interface =----
//-------------------------------------------------------------------------
  public int getFieldCount ()
  {
    // A null array counts as zero fields, which lets every index getter below range-check without
    // a separate null test.
    return m_fields == null ? 0 : m_fields.length;
  }

///////////////////////////////////////
// =/[ getFields] QueryField[] interface=----
//-------------------------------------------------------------------------
  public QueryField[] getFields ()
  { return m_fields; }


/////////////////////////////////////
// ==/[ getFieldName ]= interface ---
//-------------------------------------------------------------------------
  public String getFieldName (final int i)
  {
    // Valid indices run from 0 to getFieldCount()-1; with three fields, both -1 and 3 return null
    // rather than throwing.
    return i >= 0 && i < getFieldCount() ? m_fields[i].getName () : null;
  }

/////////////////////////////////////////////
// ==/[ getQualifiedFieldName ] String interface ==----
//----------------------------------------------------------------------------
  public String getQualifiedFieldName (final int i)
  {
    return i >= 0 && i < getFieldCount() ? m_fields[i].getQualifiedName () : null;
  }

/////////////////////////
// =. getFieldType(i )=---------
//----------------------------------------------------------------------------
  public int getFieldType (final int i)
  {
    // Out-of-range indices give -1, the same sentinel the SQL type, precision, scale and group
    // getters use.
    return i >= 0 && i < getFieldCount() ? m_fields[i].getType () : -1;
  }

//////////////////////////
// =. getSQLFieldType(i)=----------
//----------------------------------------------------------------------------
  public int getSQLFieldType (final int i)
  {
    return i >= 0 && i < getFieldCount() ? m_fields[i].getSQLType () : -1;
  }

//////////////////////////
// =. getSQLFieldSize(i)=----------
//----------------------------------------------------------------------------
  public long getSQLFieldSize (final int i)
  {
    // The size is a long, so its out-of-range sentinel is -1L.
    return i >= 0 && i < getFieldCount() ? m_fields[i].getSQLSize () : -1L;
  }

//////////////////////////
// =. getSQLFieldPrecision(i)=----------
//----------------------------------------------------------------------------
  public int getSQLFieldPrecision (final int i)
  {
    return i >= 0 && i < getFieldCount() ? m_fields[i].getSQLPrecision () : -1;
  }

//////////////////////////
// =. getSQLFieldScale(i)=----------
//----------------------------------------------------------------------------
  public int getSQLFieldScale (final int i)
  {
    return i >= 0 && i < getFieldCount() ? m_fields[i].getSQLScale () : -1;
  }

/////////////////////////////////////
// ==/[ getFieldGroup ] int interface =-----
//----------------------------------------------------------------------------
  public int getFieldGroup (final int i)
  {
    // Returns the group number stored for the field by init, or -1 out of range.
    return i >= 0 && i < getFieldCount() ? m_fields[i].getGroup () : -1;
  }

////////////////////////////////
// == getGroupCount(...) interface =--
//----------------------------------------------------------------------------
  public int getGroupCount ()
  {
    // Groups follow the same null-as-empty rule as fields.
    return m_groups == null ? 0 : m_groups.length;
  }

//////////////////////////////////////////////
// ==/[ getGroupName ] String interface =---
//----------------------------------------------------------------------------
  public String getGroupName (final int i)
  {
    return i >= 0 && i < getGroupCount() ? m_groups[i].getName () : null;
  }

/////////////////////////////////////
// ==/[ getGroupIndex( ... ] int = interface ---
//----------------------------------------------------------------------------
  public int getGroupIndex (final int i)
  {
    // Returns the value held as the group's field index, which init took from the source's
    // getGroupIndex.
    return i >= 0 && i < getGroupCount() ? m_groups[i].getFieldIndex () : -1;
  }

///////////////////////////////////////
// =/[ getGroups] QueryGroup[] interface=-------
//----------------------------------------------------------------------------
  public QueryGroup[] getGroups ()
  { return m_groups; }

  /////////////
// Helpers //
/////////////

////////////////////////////////
// == sharedNewInstance( src ]=---
//----------------------------------------------------------------------------
  public Mutable sharedNewInstance (CopyInfo copyInfo)
  {
    // The protected constructor it calls sets no arrays; only sharedCopy fills m_fields and
    // m_groups for the new object.
    return new CachedMetaData (this, copyInfo);
  }

////////////////////////////////
// == CachedMetaData(...)   --------
//----------------------------------------------------------------------------
  protected CachedMetaData (CachedMetaData metadata, CopyInfo copyInfo)
  {
    // Only the base-class state is initialized from metadata and copyInfo here.
    super (metadata, copyInfo);
  }

/////////////////////////////
// ==/[ sharedCopy( ... ) ] -------
//-----------------------------------------------------------------------
  public void sharedCopy (final Const src, CopyInfo copyInfo)
  {
    // src must be a CachedMetaData or the cast throws; both arrays are replaced with Helpers.clone
    // results for copyInfo, then the base class copies its own state.
    final CachedMetaData mdSrc = (CachedMetaData)src;
    m_fields = 
       Helpers.clone (mdSrc.m_fields, copyInfo);

    m_groups = 
       Helpers.clone (mdSrc.m_groups, copyInfo);

    super.sharedCopy (src, copyInfo);
  }


  /**
   * QueryFieldImpl( QueryField ) - Basic data for a column.
   *
   */
  class QueryFieldImpl
  	extends SharedObj
  	implements QueryField
  {
///////////////////////////////
// =/[ QueryFieldImpl.sharedNewInstance( ) ]=----
//-------------------------------------------------------------------------
    public Mutable sharedNewInstance (CopyInfo copyInfo)
    {
      // Creates the copy with the object that getDstCopy(copyInfo) returns for the enclosing
      // CachedMetaData as its outer instance, so the new field is tied to that object rather than
      // to this one.
      return ((CachedMetaData)CachedMetaData.this.getDstCopy (copyInfo))
         .new QueryFieldImpl(this, copyInfo);
    }

///////////////////////////////
// =/[ QueryFieldImpl.sharedCopy( ) ]=----
//-------------------------------------------------------------------------
    public void sharedCopy (final Const src, CopyInfo copyInfo)
    {
      // Every value field is final and already set by the copying constructor, so only base-class
      // state remains to copy here.
      super.sharedCopy (src, copyInfo);
    }

//////////////////////////////
// =/[ QueryFieldImpl(...)] constructor=------
//-------------------------------------------------------------------------
    protected QueryFieldImpl ( QueryFieldImpl src, CopyInfo copyInfo )
    {
      // Copies each value field from src after the base part is built from src and copyInfo.
      super (src, copyInfo);

      m_strQualifiedName = src.m_strQualifiedName;
      m_name = src.m_name;
      m_group = src.m_group;
      m_type = src.m_type;
      //SQL stuff
      m_sqlType      = src.m_sqlType     ;
      m_sqlSize      = src.m_sqlSize     ;
      m_sqlPrecision = src.m_sqlPrecision;
      m_sqlScale     = src.m_sqlScale    ;
    }

//////////////////////////////
// =/[ QueryFieldImpl( fieldName, ] QueryField()=-----
//-------------------------------------------------------------------------
    QueryFieldImpl(String strQualifiedName, String name, int group,
       int type,
      int sqlType, long sqlSize, int sqlPrecision, int sqlScale
    )
    {
      // Stores the values exactly as passed; init supplies them from the source metadata's getters
      // for index i.
      m_strQualifiedName = strQualifiedName;
      m_name = name;
      m_group = group;
  	  m_type = type;
      //SQL stuff
      m_sqlType      = sqlType     ;
      m_sqlSize      = sqlSize     ;
      m_sqlPrecision = sqlPrecision;
      m_sqlScale     = sqlScale    ;
    }

    /////////////////////////
    //  QueryFieldImpl(src)   Copy constructor.
    //////////////////////////////////////////////////////////////////////
    QueryFieldImpl(QueryFieldImpl src)
    {
      // Used by init(CachedMetaData); the base SharedObj part is default-constructed here, unlike
      // in the copyInfo constructor.
      m_strQualifiedName = src.m_strQualifiedName;
      m_name = src.m_name;
      m_group = src.m_group;
      m_type = src.m_type;
      //SQL stuff
      m_sqlType      = src.m_sqlType     ;
      m_sqlSize      = src.m_sqlSize     ;
      m_sqlPrecision = src.m_sqlPrecision;
      m_sqlScale     = src.m_sqlScale    ;
    }

//////////////////////////
// =/[ QueryFieldImpl.getGroup() ]= int interface =---
//-------------------------------------------------------------------------
    public int getGroup()
    {
       return m_group;
    }

/////////////////////////////////////
// ==/[ QueryFieldImpl.getName() ] interface =------
//------------------------------------------------------------------------
    public String getName()
    {
       return m_name;
    }

////////////////////////////////////////
// ==/[ QueryFieldImpl.getQualifiedName( ... ) ]=--
//-------------------------------------------------------------------------
    public String getQualifiedName()
    {
      return m_strQualifiedName;
    }

    /////////////////////////
    //  QueryFieldImpl.getType()
    //////////////////////////////////////////////////////////////////////
    public int getType()
    {
      return m_type;
    }

    /////////////////////////
    //  QueryFieldImpl.getSQLType()
    //////////////////////////////////////////////////////////////////////
    public int getSQLType()
    {
      return m_sqlType;
    }

    /////////////////////////
    //  QueryFieldImpl.getSQLSize()
    //////////////////////////////////////////////////////////////////////
    public long getSQLSize()
    {
      return m_sqlSize;
    }

    /////////////////////////
    //  QueryFieldImpl.getSQLPrecision()
    //////////////////////////////////////////////////////////////////////
    public int getSQLPrecision()
    {
      return m_sqlPrecision;
    }

    /////////////////////////
    //  QueryFieldImpl.getSQLScale()
    //////////////////////////////////////////////////////////////////////
    public int getSQLScale()
    {
      return m_sqlScale;
    }

    /**
     * Full name from the source field object, while m_name holds the plain name from getFieldName.
     */
    private final String m_strQualifiedName;
    private final String m_name;
    /**
     * Value from the source's getFieldType, separate from the SQL type held below.
     */
    private final int m_type;
    private final int m_group;
    //SQL stuff
    private final int m_sqlType     ;
    /**
     * Kept as long, matching getSQLFieldSize.
     */
    private final long m_sqlSize     ;
    private final int m_sqlPrecision;
    private final int m_sqlScale    ;
  }

  /**
   * QueryGroup
   *
   */
  class QueryGroupImpl
  	extends SharedObj
  	implements QueryGroup
  {
///////////////////////////////
// =/[ QueryGroupImpl.sharedNewInstance( ) ]=----
//-------------------------------------------------------------------------
    public Mutable sharedNewInstance (CopyInfo copyInfo)
    {
      // Same outer-instance rule as QueryFieldImpl: the copy is created inside the object
      // getDstCopy(copyInfo) returns.
      return ((CachedMetaData)CachedMetaData.this.getDstCopy (copyInfo))
         .new QueryGroupImpl(this, copyInfo);
    }

//////////////////////////////
// =/[ QueryGroupImpl(...)] constructor=------
//-------------------------------------------------------------------------
    protected QueryGroupImpl ( QueryGroupImpl src, CopyInfo copyInfo )
    {
      // Sets only the base part, leaving m_name null and m_fieldIndex 0 until sharedCopy assigns
      // them from the source.
      super (src, copyInfo);
    }

    ////////////////////////////////////////////////////////////////////////
    //  QueryGroupImpl()  Constructor
    ////////////////////////////////////////////////////////////////////////
    QueryGroupImpl(String strName,
      int fieldIndex)
    {
      // fieldIndex is the value init took from getGroupIndex.
      m_fieldIndex = fieldIndex;
      m_name = strName;
    }

    ////////////////////////////////////////////////////////////////////////
    //  QueryGroupImpl( src ) Copy constructor.
    ////////////////////////////////////////////////////////////////////////
    QueryGroupImpl(QueryGroupImpl src)
    {
      // Used by init(CachedMetaData) to copy both values into a group owned by the new instance.
      m_fieldIndex = src.m_fieldIndex;
      m_name = src.m_name;
    }

    ///////////////////////////////////////////////////////////////////////
    //  QueryGroupImpl.getFieldIndex()
    ///////////////////////////////////////////////////////////////////////
    public int getFieldIndex()
    {
      return m_fieldIndex;
    }

    /////////////////////////
    //  QueryGroupImpl.getName()
    //////////////////////////////////////////////////////////////////////
    public String getName()
    {
      return m_name;
    }

    ///////////////////////////////////////////////////////////////////////
    //  QueryGroupImpl.sharedCopy()
    ///////////////////////////////////////////////////////////////////////
    public void sharedCopy (final Const src, CopyInfo copyInfo)
    {
      // src must be a QueryGroupImpl; its index and name are taken before the base class copies
      // its state.
      final QueryGroupImpl mdSrc = (QueryGroupImpl)src;
      m_fieldIndex = mdSrc.m_fieldIndex;
      m_name = mdSrc.m_name;

      super.sharedCopy (src, copyInfo);
    }

    //members
    private int m_fieldIndex;
    /**
     * Not final, unlike QueryFieldImpl's members, because sharedCopy assigns it after the object
     * is constructed.
     */
    private String m_name;
  }

  /**
   * Null until an init call sets it; init(QueryMetaData) gives one entry per source field,
   * possibly zero.
   */
  private QueryFieldImpl[] m_fields;
  /**
   * Null or one entry per source group, on the same terms as m_fields.
   */
  private QueryGroupImpl[] m_groups;
}
