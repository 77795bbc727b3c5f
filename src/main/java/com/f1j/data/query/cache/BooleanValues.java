/*
 * Stores one boolean column of a query cache as a persisted bit set, one bit per row, and hands
 * values back as handles. put first asks a most-recently-used cache for a handle, falls back to
 * the handle factory when the cache has none, then appends the handle's boolean to the bit set.
 * get and iteration turn stored bits back into handles through the factory's handle collection.
 * The outer field m_index is shared state: it is set to the row position just before a handle is
 * stored or looked up, and the null handle reports it as its index. The bits are written to and
 * read from a single-chunk record, followed by the null handle's sub-record.
 */
package com.f1j.data.query.cache;

import com.obvivio.io.DataInputStream;
import com.obvivio.io.DataOutputStream;
import com.obvivio.util.ChunkArray;
import com.obvivio.util.ChunkReader;
import com.obvivio.util.ChunkRecord;
import com.obvivio.util.ChunkWriter;
import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.obvivio.util.Extent;
import com.obvivio.util.TargetChunk;
import com.f1j.data.query.FieldValue;
import com.f1j.util.Group;
import com.f1j.util.QualifiedName;

import java.io.IOException;

class BooleanValues extends Values
{
  private final MRUCache m_mru;
  private final HandleFactory m_factory;
  private final BitArray m_handles;
  private final SubRecord m_subRecord = new SubRecord();
  /**
   * Largest int, passed as the chunk record's residency limit.
   */
  private static final int kMaxResidency = Integer.MAX_VALUE;
  /**
   * Row position shared with the null handle: put sets it to the row count before appending, and
   * get and the iterator set it to the index being read.
   */
  private int m_index;

  /**
   * Wraps the null handle's sub-record so it can be read and written right after the bit set's
   * bits.
   */
  private static class SubRecord
  {
    private final Values.SubRecord m_nullHandle = new Values.SubRecord( (short) 0 );

    private void read( DataInputStream stream )
      throws IOException
    {
      m_nullHandle.read( stream );
    }

    private void write( DataOutputStream stream )
      throws IOException
    {
      m_nullHandle.write( stream );
    }
  }

  /**
   * Builds and tracks the boolean handles; init must run before getHandle or getBooleanHandle,
   * since both read fields that init sets.
   */
  private class HandleFactory
  {
    private BooleanValueSet m_valueSet;
    private BooleanHandle.Collection m_handleCollection;

    /**
     * Reports the outer m_index rather than a stored index, so the single instance made in
     * createHandleCollection serves every null row.
     */
    protected class NullHandle extends BooleanHandle.NullHandle
    {
      @Override
      protected int getIndex() { return m_index; }
    }

    /**
     * One chunk holding one bit per row; m_length counts appended rows and is separate from the
     * bit capacity of the underlying set.
     */
    class BitSet implements TargetChunk, ChunkReader, ChunkWriter
    {
      private final com.f1j.util.array.BitSet m_bitset;
      private int m_length = 0;

      public BitSet()
      {
        // Starts with room for 8192 bits.
        this( 8192 );
      }

      public BitSet( int length )
      {
        m_bitset = new com.f1j.util.array.BitSet( length );
      }

      public void add( boolean value )
        throws ArrayIndexOutOfBoundsException
      {
        // Appends at the next free position and advances the count; put on its own never changes
        // m_length, so size counts appended rows only.
        put( m_length++, value );

      }

      public void put( int index, boolean value )
        throws ArrayIndexOutOfBoundsException
      {
        m_bitset.set( index, value );
      }

      public boolean getBoolean( int index )
      {
        return m_bitset.get( index );
      }

      public ChunkReader getReader()
      {
        return this;
      }

      public ChunkWriter getWriter()
      {
        return this;
      }

      public java.util.Iterator iterator()
      {
        return new Extent.Iterator()
        {
          protected int getCount()
          {
            return m_length;
          }

          protected Object getObject( int index )
          {
            // Sets m_index before fetching the handle so any handle that reads m_index sees this
            // row.
            return getBooleanHandle( m_bitset.get( m_index = index ) );
          }
        };
      }

      public Object get( int index )
      {
        return getBooleanHandle( getBoolean( m_index = index ) );
      }

      public void add( Object value )
        throws ChunkArray.Chunk.OverflowException
      {
        assert value instanceof BooleanHandle;
        // Keeps only the handle's boolean from getHandle, not the handle object.
        add( ( (BooleanHandle) value ).getHandle() );
      }

      public ChunkArray.Chunk replicate()
      {
        // New chunk with the same bit capacity as this one but no rows counted.
        return new BitSet( m_bitset.length() );
      }

      public int size()
      {
        return m_length;
      }

      public int maxSize()
      {
        throw new java.lang.UnsupportedOperationException();
      }

      public void put( int index, Object value )
        throws ArrayIndexOutOfBoundsException
      {
        assert value instanceof BooleanHandle;
        put( index, ( (BooleanHandle) value ).getHandle() );
      }

      public void copyChunk( ChunkArray.Chunk chunk, int srcPos, int dstPos, int length )
      {
        throw new java.lang.UnsupportedOperationException();
      }

      public void read( DataInputStream stream ) throws IOException
      {
        // Order must match write: bits first, then the null handle's sub-record.
        m_bitset.read( stream );
        m_subRecord.read( stream );
      }

      public void write( DataOutputStream stream ) throws IOException
      {
        m_bitset.write( stream );
        m_subRecord.write( stream );
      }
    }

    /**
     * Remembers the first handle seen for each of true, false and null in three fixed slots; a
     * slot stays null until a value of that kind is put.
     */
    class BooleanValueSet implements ValueSet
    {
      private static final int s_TrueHandle = 0;
      private static final int s_FalseHandle = 1;
      private static final int s_NullHandle = 2;
      private final BooleanHandle[] m_values = new BooleanHandle[3];

      public ValueHandle putFieldValue( FieldValue value )
      {
        assert value != null && value.isBoolean() || value.isNull();
        return put( getBooleanHandle( value ) );
      }

      public ValueHandle put( ValueHandle handle )
      {
        assert handle instanceof BooleanHandle;
        BooleanHandle booleanHandle = (BooleanHandle) handle;
        // Null is tested first, so getHandle is read only for non-null handles. A clone is stored
        // once per kind and later duplicates leave the slot alone; the caller gets back the handle
        // it passed in, not the clone.
        if( booleanHandle.isNullHandle() )
        {
          if( m_values[s_NullHandle] == null )
            m_values[s_NullHandle] = (BooleanHandle) booleanHandle.clone();
        }
        else if( booleanHandle.getHandle() )
        {
          if( m_values[s_TrueHandle] == null )
            m_values[s_TrueHandle] = (BooleanHandle) booleanHandle.clone();
        }
        else if( m_values[s_FalseHandle] == null )
          m_values[s_FalseHandle] = (BooleanHandle) booleanHandle.clone();
        return booleanHandle;
      }

      public java.util.Iterator iterator()
      {
        // Visits the three slots in true, false, null order; the collector returns each object
        // unchanged.
        return new Collections.CollectIterator<>( new Extent.Iterator()
          {
            protected int getCount()
            {
              return m_values.length;
            }

            protected Object getObject( int index )
            {
              return m_values[index];
            }
          }, new Collections.Collector()
          {
            public Object collect( Object object )
            {
              return object;
            }
          } );
      }
    }

    public HandleFactory()
    {
    }

    private BooleanHandle.Collection createHandleCollection()
    {
      final NullHandle nullHandle = new NullHandle();
      // The same null handle goes into the sub-record, so it is persisted with the bit set.
      m_subRecord.m_nullHandle.setContents( nullHandle );
      return new BooleanHandle.Collection( new BooleanHandle[]
        {
          nullHandle
        } );
    }

    private void init()
    {
      // Relies on the outer Values already having a group, supplied through the BooleanValues
      // constructor's super call.
      assert getGroup() != null;
      m_handleCollection = createHandleCollection();
      m_valueSet = new BooleanValueSet();
    }

    public ValueHandle getHandle( FieldValue value )
    {
      return m_valueSet.putFieldValue( value );
    }

    public BooleanHandle getBooleanHandle( FieldValue value )
    {
      return m_handleCollection.getBooleanHandle( value );
    }

    public BooleanHandle getBooleanHandle( boolean value )
    {
      return m_handleCollection.getBooleanHandle( value );
    }
  }

  /**
   * Only adds assertions that boolean or null values reach the cache; lookup and storage come from
   * the superclass.
   */
  private class MRUCache extends com.f1j.data.query.cache.MRUCache
  {
    public MRUCache( Group group )
    {
      super( group );
    }

    ValueHandle getHandle( FieldValue value )
    {
      assert value != null && value.isBoolean() || value.isNull();
      return super.getHandle( value );
    }

    void putHandle( ValueHandle handle, FieldValue value )
    {
      assert handle != null && value != null && value.isBoolean() || value.isNull();
      super.putHandle( handle, value );
    }
  }

  private class BitArray implements HandleArray
  {
    private final ChunkRecord m_record;
    /**
     * Built from m_factory in a field initializer, so m_factory must be assigned before any
     * BitArray is constructed.
     */
    private HandleFactory.BitSet m_bitset = m_factory.new BitSet();

    private BitArray()
    {
      // The bit set becomes the record's chunk, and the record is made persistent straight away.
      m_record = new ChunkRecord( getStreamContext( getRecordsFileName() ), m_bitset, kMaxResidency );
      m_record.makePersistent();
    }

    public void add( ValueHandle handle )
    {
      try
      {
        m_bitset.add( handle );
      }
      catch( ChunkArray.Chunk.OverflowException e )
      {
        assert Debug.logException( e );
      }
    }

    public ValueHandle get( int index )
    {
      return (ValueHandle) m_bitset.get( index );
    }

    public java.util.Iterator iterator()
    {
      return m_bitset.iterator();
    }

    public int size()
    {
      return m_bitset.size();
    }

    void commit() throws IOException
    {
      m_record.commit();
    }

    void read() throws IOException
    {
      // Replaces the in-memory bit set with the single chunk read back; if no chunk comes back the
      // old bit set is kept.
      java.util.Iterator iterator = m_record.readChunks();
      if( iterator.hasNext() )
      {
        m_bitset = (HandleFactory.BitSet) iterator.next();
        assert !iterator.hasNext();
      }
      else
      {
        assert false : "we were only expecting a single chunk";
      }
    }

    void close() throws IOException
    {
      m_record.close();
    }

  }

  public BooleanValues( Group group, QualifiedName fieldName )
  {
    super( group, fieldName, EType.eBoolean );
    // Order matters: the factory must exist and be initialised before BitArray, whose field
    // initializer asks m_factory for a BitSet.
    m_factory = new HandleFactory();
    m_factory.init();
    m_handles = new BitArray();
    m_mru = new MRUCache( group );
  }

  public void put( FieldValue fieldValue )
  {
    ValueHandle valueHandle = m_mru.getHandle( fieldValue );
    // The new row's index is the current count, set before lookup and append; after three puts,
    // the fourth runs with m_index 3.
    m_index = m_handles.size();
    if( valueHandle == null )
    {
      valueHandle = m_factory.getHandle( fieldValue );
      m_mru.putHandle( valueHandle, fieldValue );
    }
    m_handles.add( valueHandle );
  }

  public FieldValue get( int index )
  {
    // BitSet.get sets m_index to this index before building the handle, so a null handle reports
    // this row.
    FieldValueHandle handle = (FieldValueHandle) m_handles.get( index );
    return handle.getFieldValue();
  }

  public java.util.Iterator iterator()
  {
    return new FieldValueIterator( m_handles.iterator() );
  }

  public java.util.Iterator getUniqueElements()
  {
    // Yields the value set's three slots, at most one handle per kind.
    return new FieldValueIterator( m_factory.m_valueSet.iterator() );
  }

  public int getSize()
  {
    // Reads the bit set's row count directly, the same value m_handles.size() returns.
    return m_handles.m_bitset.size();
  }

  public void commit() throws IOException
  {
    // Base data is committed before the bit-set record; read keeps the same order.
    super.commit();
    m_handles.commit();
  }

  public void read() throws IOException
  {
    super.read();
    m_handles.read();
  }

  public void onEnd()
    throws IOException
  {
    //do nothing
  }

  public void close() throws IOException
  {
    // Closes the chunk record that holds the bits.
    m_handles.close();
  }
}
