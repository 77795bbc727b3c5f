/*
 * Stores a column of dates as long handles, one per row, and keeps each distinct date once in a
 * separate value set. On put, the value is looked up in a most-recently-used cache. On a miss it
 * goes into the value set, and the handle that comes back is cached and appended to the per-row
 * chunk array. A row is read back by turning its stored long into a DateHandle through the
 * factory's collection. The value set fills an unnamed temporary record and compacts into a
 * permanent one, and onEnd then drops the temporary record.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.ChunkRecord;
import com.obvivio.util.Debug;
import com.obvivio.util.TargetChunk;
import com.f1j.data.query.FieldValue;
import com.f1j.util.Group;
import com.f1j.util.QualifiedName;
import com.f1j.util.array.LongTargetChunk;

import java.io.IOException;
import java.util.Iterator;

class DateValues extends Values {
	/**
	 * Passed as the residency limit to every ChunkRecord that createChunkRecord builds.
	 */
	private static final int kMaxResidency = Integer.MAX_VALUE;
	/**
	 * Maximum chunk sizes for the temporary value-set record, the permanent value-set record and
	 * the per-row record, in that order.
	 */
	private static final int kTemporaryValueSetChunkSize = 8 * 1024;
	private static final int kPermanentValueSetChunkSize = 8 * 1024;
	private static final int kRecordsChunkSize = 8 * 1024;

	private final HandleFactory m_factory = new HandleFactory();
	private final ChunkArray m_handles;
	private final MRUCache m_mru;
	
	public DateValues(Group source, QualifiedName fileName) {
		super(source, fileName, EType.eDate);
		// Runs after the superclass constructor has set the group that init asserts on, and builds
		// the collection and value set that put, get and getUniqueElements rely on.
		m_factory.init();
		m_handles = new ChunkArray();
		m_mru = new MRUCache(source);
	}
	
	/**
	 * Every record in this class stores DateHandleArray chunks of longs; the value set passes a
	 * null fileName for its temporary record.
	 */
	private ChunkRecord createChunkRecord(int maxSize, QualifiedName fileName) {		
		return new ChunkRecord(
				getStreamContext(fileName),
				m_factory.createChunk(maxSize),
				kMaxResidency);
	}	
	
	/**
	 * If a date is still in the MRU cache, the value set is skipped; three rows with one cached
	 * date all store the same handle while the set sees it once.
	 */
	public void put(FieldValue fieldValue) {
		ValueHandle handle = m_mru.getHandle(fieldValue);
		if( handle == null ) {
			handle = m_factory.getHandle(fieldValue);
			m_mru.putHandle(handle, fieldValue);
		}
		// Each put adds exactly one row, nulls included, so getSize equals the number of puts.
		m_handles.add(handle);
	}
	
	/**
	 * DateHandleArray.get rebuilds a DateHandle from the row's stored long, and that handle
	 * supplies the FieldValue.
	 */
	public FieldValue get(int row) {
		return ((FieldValueHandle)m_handles.get(row)).getFieldValue();
	}
	
	public Iterator iterator() {
		return new FieldValueIterator(m_handles.iterator());
	}
	
	/**
	 * Walks the distinct handles in the value set, not the rows.
	 */
	public Iterator getUniqueElements() {
		return new FieldValueIterator(m_factory.m_valueSet.iterator());
	}	
	
	public int getSize() {
		return m_handles.size();
	}
	
	/**
	 * Superclass state first, then the row record, then the permanent value-set record; read
	 * restores them in the same order.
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

	/**
	 * Compacting finishes and the temporary record is released here, so close afterwards skips it.
	 */
	public void onEnd() throws IOException {		
		m_factory.m_valueSet.onEnd();
	}
	
	/**
	 * Limits only the per-row record, not the value-set records.
	 */
	public void setMaxOccupancy(int maxOccupancy) throws IOException {
		m_handles.setMaxOccupancy(maxOccupancy);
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
			// The record's persistent chunk is the array's first chunk; read later reloads the
			// array from the stored record through init.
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
		
		public int size() {
			return m_array.size();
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
	 * Checks by assertion that only date or null values reach the shared MRU cache.
	 */
	private class MRUCache extends com.f1j.data.query.cache.MRUCache {
		public MRUCache(Group source) {
			super(source);
		}
		
		ValueHandle getHandle(FieldValue fieldValue) {
			assert isDateOrNull(fieldValue);
			return super.getHandle(fieldValue);
		}
		
		void putHandle(ValueHandle handle, FieldValue fieldValue) {
			assert handle != null && fieldValue != null && fieldValue.isDate() || fieldValue.isNull();
			super.putHandle(handle, fieldValue);
		}
		
		private boolean isDateOrNull(FieldValue fieldValue) {
			return (fieldValue != null && fieldValue.isDate()) || fieldValue.isNull();
		}
	}
	
	private class HandleFactory {
		/**
		 * Decodes stored longs for DateHandleArray; the value set keeps its own collection for
		 * encoding incoming values.
		 */
		private DateHandle.Collection m_handleCollection;
		private DateValueSet m_valueSet;
		
		public HandleFactory() {	
		}
		
		private TargetChunk createChunk(int maxSize) {
			return new DateHandleArray(maxSize);
		}
		
		private DateHandle.Collection createHandleCollection() {
			return new DateHandle.Collection(null, getGroup());
		}

		private void init() {
			assert getGroup() != null;			
			m_handleCollection = createHandleCollection();
			m_valueSet = new DateValueSet();
		}
		
		public ValueHandle getHandle(FieldValue fieldValue) {
			return m_valueSet.putFieldValue(fieldValue);
		}
		
		public DateHandle getDateHandle(FieldValue fieldValue) {
			return m_handleCollection.getDateHandle(fieldValue);
		}
		
		public DateHandle getDateHandle(long handle) {
			return m_handleCollection.getDateHandle(handle);
		}
				
		class DateValueSet implements ValueSet {
			/**
			 * Not final because onEnd closes and clears it, which is why close tests for null.
			 */
			private ChunkRecord m_temporaryRecord = createChunkRecord(kTemporaryValueSetChunkSize, null);
			private final ChunkRecord m_permanentRecord = createChunkRecord(kPermanentValueSetChunkSize, getValueSetFileName()); 
			private final DateHandle.Collection m_handles = createHandleCollection();		
			/**
			 * Declared after both records because its initialiser and its compaction override read
			 * them; compacted chunks come from the permanent record.
			 */
			private final CompactableValueSet m_set = new CompactableValueSet(m_temporaryRecord.makePersistent()) {
				protected com.obvivio.util.ChunkArray.Chunk getCompactingChunk(int chunkSize) {
					return m_permanentRecord.makePersistent();
				}
			};
			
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
			
			public ValueHandle putFieldValue(FieldValue fieldValue) {
				assert fieldValue != null && fieldValue.isDate() || fieldValue.isNull();
				// The handle that the set's put returns, not the freshly built one, is what the
				// row stores.
				return put(m_handles.getDateHandle(fieldValue));
			}
			
			private void onEnd() throws IOException {
				m_set.onEnd();
				m_temporaryRecord.close();
				m_temporaryRecord = null;
			}
			
			public ValueHandle put(ValueHandle handle) {
				assert handle instanceof DateHandle;
				return m_set.put(handle);
			}
			
			public Iterator iterator() {
				return m_set.iterator();
			}	
		}
		
		/**
		 * Stores each DateHandle as its long; get turns the long back into a handle through the
		 * outer factory.
		 */
		private class DateHandleArray extends LongTargetChunk {
			DateHandleArray(int maxSize) {
				super(maxSize);
			}

			public Object get(int index) {
				return getDateHandle(index);
			}
			
			public void add(Object obj) throws com.obvivio.util.ChunkArray.Chunk.OverflowException {
				add(((DateHandle)obj).getHandle());
			}

			public com.obvivio.util.ChunkArray.Chunk replicate() {
				return new DateHandleArray(maxSize());
			}

			public DateHandle getDateHandle(int index) {
				return m_factory.getDateHandle(getLong(index));
			}
			
			public void put(int index, Object value) {
				assert value instanceof DateHandle;
				put(index, ((DateHandle)value).getHandle());
			}
		}
	}
}
