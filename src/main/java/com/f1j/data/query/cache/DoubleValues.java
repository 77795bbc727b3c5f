/*
 * Stores a column of numbers as double handles, one per row, and keeps each distinct number once
 * in a separate value set. On put, the MRU cache is checked first. On a miss the value set
 * supplies the canonical handle, which is cached and appended to the per-row chunk array. Reads
 * turn each stored double back into a DoubleHandle through the factory's collection. The value set
 * fills an unnamed temporary record, compacts into a permanent record named by
 * getValueSetFileName, and releases the temporary one in onEnd.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.ChunkRecord;
import com.obvivio.util.Debug;
import com.obvivio.util.TargetChunk;
import com.f1j.data.query.FieldValue;
import com.f1j.util.Group;
import com.f1j.util.QualifiedName;
import com.f1j.util.array.DoubleTargetChunk;

import java.io.IOException;
import java.util.Iterator;

class DoubleValues extends Values {
	/**
	 * Residency limit given to every ChunkRecord this class builds.
	 */
	private static final int kMaxResidency = Integer.MAX_VALUE;
	/**
	 * Chunk sizes for the temporary value set, the permanent value set and the per-row record,
	 * respectively.
	 */
	private static final int kTemporaryValueSetChunkSize = 8 * 1024;
	private static final int kPermanentValueSetChunkSize = 8 * 1024;
	private static final int kRecordsChunkSize = 8 * 1024;
	
	private final HandleFactory m_factory = new HandleFactory();
	private final ChunkArray m_handles;
	private final MRUCache m_mru;
	
	public DoubleValues(Group source, QualifiedName fileName) {
		super(source, fileName, EType.eNumber);
		// Must run in the constructor body, after super has set the group it asserts on; it
		// creates the collection and value set that put and reads use.
		m_factory.init();
		m_handles = new ChunkArray();
		m_mru = new MRUCache(source);
	}
	
	/**
	 * Every record holds DoubleHandleArray chunks; a null fileName gives the value set its
	 * temporary record.
	 */
	private ChunkRecord createChunkRecord(int maxSize, QualifiedName fileName) {
		return new ChunkRecord(
				getStreamContext(fileName),
				m_factory.createChunk(maxSize),
				kMaxResidency);
	}	
	
	/**
	 * Repeated numbers still in the MRU cache never reach the value set, yet each put still
	 * appends one row.
	 */
	public void put(FieldValue fieldValue) {
		ValueHandle handle = m_mru.getHandle(fieldValue);
		if( handle == null ) {
			handle = m_factory.getHandle(fieldValue);
			m_mru.putHandle(handle, fieldValue);
		}
		m_handles.add(handle);
	}
	
	public FieldValue get(int row) {
		// The row's stored double is rebuilt into a DoubleHandle by DoubleHandleArray.get, which
		// then yields the FieldValue.
		return ((FieldValueHandle)m_handles.get(row)).getFieldValue();
	}
	
	public Iterator iterator() {
		return new FieldValueIterator(m_handles.iterator());
	}
	
	public Iterator getUniqueElements() {
		// Iterates distinct handles from the value set rather than rows.
		return new FieldValueIterator(m_factory.m_valueSet.iterator());
	}
	
	/**
	 * Order is superclass, row record, then permanent value-set record; read follows the same
	 * order.
	 */
	public void commit() throws IOException {
		super.commit();
		m_handles.commit();
		m_factory.m_valueSet.commit();		
	}
	
	public void read() throws IOException {
		super.read();
		m_handles.read();
		m_factory.m_valueSet.read();
	}		

	public int getSize() {
		return m_handles.m_array.size();
	}
	
	public void setMaxOccupancy(int maxOccupancy) throws IOException {
		m_handles.setMaxOccupancy(maxOccupancy);
	}
	
	/**
	 * Finishes compaction and releases the temporary value-set record; close then skips it.
	 */
	public void onEnd() throws IOException {		
		m_factory.m_valueSet.onEnd();
	}	

	public void close() throws IOException {		
		m_handles.close();
		m_factory.m_valueSet.close();
	}	
	
	private class ChunkArray implements HandleArray {
		private final ChunkRecord m_record;
		private final com.obvivio.util.ChunkArray m_array; 
		
		public ChunkArray() {
			m_record = createChunkRecord(kRecordsChunkSize,	getRecordsFileName());
			// The persistent chunk starts the array; read replaces its contents from the stored
			// record.
			m_array = new com.obvivio.util.ChunkArray(m_record.makePersistent()); 
		}
		
		public void add(ValueHandle handle) {
			try {
				m_array.add(handle);
			} catch (com.obvivio.util.ChunkArray.Chunk.OverflowException overflow) {
				assert Debug.logException(overflow);
			}
		}

		public ValueHandle get(int row) {
			return (ValueHandle)m_array.get(row);
		}

		public Iterator iterator() {
			return m_array.iterator();
		}
		
		void commit() throws IOException {
			m_record.commit();
		}		

		void read() throws IOException {
			m_array.init(m_record.read());
		}
		
		void setMaxOccupancy(int maxOccupancy) throws IOException {
			m_record.setMaxOccupancy(maxOccupancy);
		}
		
		private void close() throws IOException {			
			m_record.close();
		}
	}
	
	/**
	 * Asserts that only numbers or nulls reach the shared MRU cache.
	 */
	private class MRUCache extends com.f1j.data.query.cache.MRUCache {

		public MRUCache(Group source) {
			super(source);
		}
		
		ValueHandle getHandle(FieldValue fieldValue) {
			assert isNumberOrNull(fieldValue);
			return super.getHandle(fieldValue);
		}
		
		void putHandle(ValueHandle handle, FieldValue fieldValue) {
			assert handle != null && fieldValue != null && fieldValue.isNumber() || fieldValue.isNull();
			super.putHandle(handle, fieldValue);
		}
		
		private boolean isNumberOrNull(FieldValue fieldValue) {
			return (fieldValue != null && fieldValue.isNumber()) || fieldValue.isNull();
		}		
	}
	
	private class HandleFactory {
		/**
		 * Turns stored doubles back into handles; the value set encodes incoming values with its
		 * own separate collection.
		 */
		private DoubleHandle.Collection m_handleCollection;
		private DoubleValueSet m_valueSet;
		
		public HandleFactory() {
			
		}
		
		private TargetChunk createChunk(int maxSize) {
			return new DoubleHandleArray(maxSize);
		}
		
		private DoubleHandle.Collection createHandleCollection() {
			return new DoubleHandle.Collection(null);
		}

		private void init() {
			assert getGroup() != null;			
			m_handleCollection = createHandleCollection();
			m_valueSet = new DoubleValueSet();
		}
		
		public ValueHandle getHandle(FieldValue fieldValue) {
			return m_valueSet.putFieldValue(fieldValue);
		}
		
		public DoubleHandle getDoubleHandle(FieldValue fieldValue) {
			return m_handleCollection.getDoubleHandle(fieldValue);
		}
		
		public DoubleHandle getDoubleHandle(double handle) {
			return m_handleCollection.getDoubleHandle(handle);
		}		
		
		class DoubleValueSet implements ValueSet {
			/**
			 * Cleared by onEnd after closing, so close checks it for null.
			 */
			private ChunkRecord m_temporaryRecord = createChunkRecord(kTemporaryValueSetChunkSize, null);
			private final ChunkRecord m_permanentRecord = createChunkRecord(kPermanentValueSetChunkSize, getValueSetFileName());
			/**
			 * Must follow both record fields, because its initialiser reads the temporary record
			 * and its override hands out chunks of the permanent one.
			 */
			private final CompactableValueSet m_set = new CompactableValueSet(m_temporaryRecord.makePersistent()) {
				protected com.obvivio.util.ChunkArray.Chunk getCompactingChunk(int chunkSize) {
					return m_permanentRecord.makePersistent();
				}
			};
			private final DoubleHandle.Collection m_handles = createHandleCollection();	
			
			private void close() throws IOException {
				if(m_temporaryRecord != null) {
					m_temporaryRecord.close();
				}				
				m_permanentRecord.close();				
			}

			private void commit() throws IOException {
				m_permanentRecord.commit();
			}
			
			private void read() throws IOException {				
				m_set.init(m_permanentRecord.read());
			}
			
			private ValueHandle putFieldValue(FieldValue fieldValue) {
				assert fieldValue != null && fieldValue.isNumber() || fieldValue.isNull();
				// The row keeps the handle returned by the set's put, not the one built here.
				return put(m_handles.getDoubleHandle(fieldValue));
			}
			
			private void onEnd() throws IOException {
				m_set.onEnd();
				m_temporaryRecord.close();
				m_temporaryRecord = null;
			}
			
			public ValueHandle put(ValueHandle handle) {
				assert handle instanceof DoubleHandle;
				return m_set.put(handle);
			}
			
			public Iterator iterator() {
				return m_set.iterator();
			}		
		}
		
		/**
		 * Keeps each DoubleHandle as its raw double, with NaN for null; get rebuilds a handle
		 * through the outer factory.
		 */
		private class DoubleHandleArray extends DoubleTargetChunk {
			DoubleHandleArray(int maxSize) {
				super(maxSize);
			}

			public Object get(int index) {
				return getDoubleHandle(index);
			}
			
			public void add(Object obj) throws com.obvivio.util.ChunkArray.Chunk.OverflowException {
				add(((DoubleHandle)obj).getHandle());
			}

			public com.obvivio.util.ChunkArray.Chunk replicate() {
				return new DoubleHandleArray(maxSize());
			}

			public DoubleHandle getDoubleHandle(int index) {
				return m_factory.getDoubleHandle(getDouble(index));
			}
			
			public void put(int index, Object value) {
				assert value instanceof DoubleHandle;
				put(index, ((DoubleHandle)value).getHandle());
			}
		}
	}
}
