/*
 * Stores a column of string field values, keeping each distinct string once. put asks the
 * HandleFactory for a handle: its StringValueSet looks the value up, and a new string reaches
 * StringValueBuffer, which appends it to packed StringValueChunk storage and numbers it by its
 * index there. Every row's handle is then appended, as a long, to the records array, so get and
 * iterator map row positions back to handles and field values, while getUniqueElements walks the
 * set. commit, read and close go through the records array, then the buffer, then the set; onEnd
 * finishes the set and drops its temporary record.
 */
package com.f1j.data.query.cache;

import com.obvivio.io.DataInputStream;
import com.obvivio.io.DataOutputStream;
import com.obvivio.util.ChunkReader;
import com.obvivio.util.ChunkRecord;
import com.obvivio.util.ChunkWriter;
import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.obvivio.util.TargetChunk;
import com.f1j.data.query.FieldValue;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;
import com.f1j.util.QualifiedName;
import com.f1j.util.array.LongTargetChunk;

import java.io.IOException;

class StringValues extends Values {

	/**
	 * Passed as the residency argument to every ChunkRecord that createChunkRecord builds.
	 */
	private final static int kMaxResidency = Integer.MAX_VALUE;
	private final static int kTemporaryValueSetChunkSize = 128;
	private final static int kPermanentValueSetChunkSize = 128;
	private final static int kRecordsChunkSize = 8192;
	/**
	 * Most strings one StringValueChunk holds; its offsets table is one entry longer.
	 */
	private final static int kValueBufferChunkSize = 8192;
	/**
	 * Size handed to the CharBuffer that each StringValueChunk packs its characters into.
	 */
	private final static int kValueBufferCharBufferSize = 128 * 1024;

	/**
	 * Handle whose numbers index the factory's value buffer: its string is fetched from there, and
	 * a new field value gets its number by being put into the buffer.
	 */
	class StringBufferHandle extends StringHandle.StringBufferHandle {
		private FieldValue m_fieldValue;

		@Override
		protected StringValue createStringValue() {
			return m_factory.m_valueBuffer.get(m_lHandle);
		}

		@Override
		public FieldValue getFieldValue() {
			return (m_fieldValue != null) ? m_fieldValue : super
					.getFieldValue();
		}

		@Override
		long getHandle(FieldValue fieldValue) {
			// While the buffer put runs, getFieldValue answers with this pending value instead of
			// the inherited one; it is cleared afterwards so later calls fall back to the
			// superclass.
			m_fieldValue = fieldValue;
			long lHandle = m_factory.m_valueBuffer.put(new StringValue(m_group,
					fieldValue));
			m_fieldValue = null;
			return lHandle;
		}

	}

	/**
	 * Chunk that stores each StringHandle as its long number and rebuilds the handle on read
	 * through the factory's handle collection.
	 */
	private class StringHandleArray extends LongTargetChunk {
		StringHandleArray(int maxSize) {
			super(maxSize);
		}

		@Override
		public Object get(int index) {
			return getStringHandle(index);
		}

		@Override
		public void add(Object value) throws com.obvivio.util.ChunkArray.Chunk.OverflowException {
			add(((StringHandle) value).getHandle());
		}

		@Override
		public void put(int index, Object value) {
			assert (value == null || value instanceof StringHandle);

			StringHandle handle = (StringHandle) value;

			// A null handle is stored as 0.
			put(index, (handle == null) ? 0 : handle.getHandle());
		}

		@Override
		public com.obvivio.util.ChunkArray.Chunk replicate() {
			// New chunks come from the same factory method, so every chunk of the array stores
			// longs.
			return m_factory.createChunk(maxSize());
		}

		public StringHandle getStringHandle(int index) {
			return m_factory.getStringHandle(getLong(index));
		}
	}

	/**
	 * Holds each distinct string once, in insertion order, in persistent StringValueChunk storage;
	 * a string's handle number is its index there, and the value set decides which strings are
	 * new.
	 */
	class StringValueBuffer implements ValueBuffer {

		private final StringHandle m_handle = new StringBufferHandle();
		private final ValueSet m_valueSet;
		private final ChunkRecord m_record = createChunkRecord(
				new StringValueChunk(), getValuesFileName());
		private final com.obvivio.util.ChunkArray m_array = new com.obvivio.util.ChunkArray(m_record
				.makePersistent());

		/**
		 * Count of strings appended so far, which is also the number the next new string receives.
		 */
		private int m_size;

		public StringValueBuffer(ValueSet valueSet) {
			m_valueSet = valueSet;
		}

		/**
		 * Reuses one probe handle: it is numbered with the next free index and offered to the set.
		 * If the set returns the probe, the string was new, so it is appended and the count grows;
		 * otherwise the existing handle's number is returned and nothing is stored. With 3 strings
		 * stored, a new one gets 3 and lands at index 3, while a repeat of the first returns 0.
		 */
		public long put(StringValue stringValue) {
			m_handle.setHandle(m_size);
			m_handle.m_stringValue = stringValue;

			StringHandle handle = (StringHandle) m_valueSet.put(m_handle);

			if (handle == m_handle) {
				add(stringValue);

				m_size++;
			}

			return handle.getHandle();
		}

		private void add(StringValue stringValue) {
			try {
				m_array.add(stringValue);
			} catch (com.obvivio.util.ChunkArray.Chunk.OverflowException exception) {
				assert Debug.logException(exception);
			}
		}

		public StringValue get(long lHandle) {
			// Narrowed to int because handle numbers are array indexes assigned from m_size.
			return (StringValue) m_array.get((int) lHandle);
		}

		public java.util.Iterator iterator() {
			// Iterates the deduplicated set, not the buffer's own array.
			return m_valueSet.iterator();
		}

		private void close() throws IOException {
			m_record.close();
		}

		private void commit() throws IOException {
			m_record.commit();
		}

		private void read() throws IOException {
			m_array.init(m_record.read());
		}

	}

	/**
	 * Per-row list of handles, one appended for every put including duplicates, kept in insertion
	 * order and persisted to the records file; its chunks come from the factory, so each handle is
	 * stored as a long.
	 */
	private class ChunkArray implements HandleArray {

		private final ChunkRecord m_record = createChunkRecord(m_factory
				.createChunk(kRecordsChunkSize), getRecordsFileName());
		private final com.obvivio.util.ChunkArray m_array = new com.obvivio.util.ChunkArray(
				m_record.makePersistent());

		public void add(ValueHandle valueHandle) {
			try {
				m_array.add(valueHandle);
			} catch (com.obvivio.util.ChunkArray.Chunk.OverflowException e) {
				assert Debug.logException(e);
			}
		}

		public ValueHandle get(int index) {
			return (ValueHandle) m_array.get(index);
		}

		public java.util.Iterator iterator() {
			return m_array.iterator();
		}

		void commit() throws IOException {
			m_record.commit();
		}

		void read() throws IOException {
			m_array.init(m_record.read());
		}

		/**
		 * Forwards the ratio to the records file only; the value buffer and value set keep their
		 * settings.
		 */
		void setMaxOccupancy(int ratio) throws IOException {
			m_record.setMaxOccupancy(ratio);
		}

		private void close() throws IOException {
			m_record.close();
		}

	}

	/**
	 * Packs strings end to end in one CharBuffer and records where each starts: offsets[i] to
	 * offsets[i + 1] spans string i. After adding "ab" and "cde" the buffer holds "abcde" and
	 * offsets start 0, 2, 5, so get(1) reads 3 characters from offset 2.
	 */
	private class StringValueChunk implements TargetChunk, ChunkReader,
			ChunkWriter {

		final int m_maxSize = kValueBufferChunkSize;
		// accure space for one extra element - less conditional logic
		final int[] m_offsets = new int[kValueBufferChunkSize + 1];
		final CharBuffer m_buffer = new CharBuffer(
				kValueBufferCharBufferSize);
		int m_size = 0;

		private StringValueChunk() {
			m_offsets[0] = 0;
		}

		public ChunkReader getReader() {
			return this;
		}

		public ChunkWriter getWriter() {
			return this;
		}

		public java.util.Iterator iterator() {
			return new com.obvivio.util.ChunkArray.Chunk.Iterator(this);
		}

		/**
		 * Builds a new StringValue over the shared buffer on each call; nothing is cached.
		 */
		public Object get(int index) {
			return new StringValue(getGroup(), m_buffer,
					m_offsets[index], getLength(index));
		}

		private int getLength(int index) {
			return m_offsets[index + 1] - m_offsets[index];
		}

		@SuppressWarnings("synthetic-access")
		public void add(Object object) throws com.obvivio.util.ChunkArray.Chunk.OverflowException {
			assert object instanceof StringValue;
			// A full chunk calls shrink on its buffer and signals overflow instead of storing the
			// value.
			if (m_size == maxSize()) {
				m_buffer.shrink();
				throw new com.obvivio.util.ChunkArray.Chunk.OverflowException();
			}
			StringValue stringValue = (StringValue) object;

			stringValue.appendTo(m_buffer);
			// Pre-increment writes the new string's end offset into the slot after its start,
			// which is why offsets has one extra entry.
			m_offsets[++m_size] = m_buffer.length();
		}

		public com.obvivio.util.ChunkArray.Chunk replicate() {
			return new StringValueChunk();
		}

		public int size() {
			return m_size;
		}

		public int maxSize() {
			return m_maxSize;
		}

		/**
		 * Chunks only support appending; put and copyChunk always throw.
		 */
		public void put(int index, Object value) {
			throw new UnsupportedOperationException();
		}

		public void copyChunk(com.obvivio.util.ChunkArray.Chunk chunk, int srcPos, int dstPos,
				int length) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Reads the layout write produces: a count, then that many strings, each appended through
		 * add; an overflow ends the loop and is only logged.
		 */
		public void read(DataInputStream stream) throws IOException {
			try {
				int length = stream.getInt();

				for (int i = 0; i < length; ++i) {
					add(new StringValue(getGroup(), new CharBuffer(
							stream.getString())));
				}
			} catch (com.obvivio.util.ChunkArray.Chunk.OverflowException e) {
				assert Debug.logExceptionAndAssert(e);
			}
		}

		public void write(DataOutputStream stream) throws IOException {
			int size = size();

			stream.putInt(size);

			for (int i = 0; i < size; ++i) {
				stream.putString(((StringValue) get(i)).getString());
			}
		}
	}

	/**
	 * Owns the shared handle machinery: the value set, the value buffer built on it and a local
	 * handle collection that turns long numbers back into StringHandle objects. init must run
	 * before use, once getGroup() is non-null.
	 */
	class HandleFactory {

		private StringValueSet m_valueSet;
		private StringValueBuffer m_valueBuffer;
		private StringHandle.Collection m_handleCollection;

		private HandleFactory() {
			super();
		}

		private TargetChunk createChunk(int maxCount) {
			return new StringHandleArray(maxCount);
		}

		private StringHandle.Collection createHandleCollection(boolean isLocal) {
			return new StringHandle.Collection(getGroup(),
					new StringHandle[] { new StringBufferHandle() }, isLocal);
		}

		/**
		 * Order matters: the buffer is given the set, so the set must exist first.
		 */
		private void init() {
			assert (getGroup() != null);

			m_handleCollection = createHandleCollection(true);
			m_valueSet = new StringValueSet();
			m_valueBuffer = new StringValueBuffer(m_valueSet);
		}

		ValueSet getValueSet() {
			return m_valueSet;
		}

		/**
		 * Deduplicated handle for a field value, obtained through the value set.
		 */
		public ValueHandle getHandle(FieldValue fieldValue) {
			return m_valueSet.putFieldValue(fieldValue);
		}

		public StringHandle getStringHandle(FieldValue fieldValue) {
			return m_handleCollection.getStringHandle(fieldValue);
		}

		public StringHandle getStringHandle(long lHandle) {
			return m_handleCollection.getStringHandle(lHandle);
		}

		private void close() throws IOException {
			m_valueBuffer.close();
			m_valueSet.close();
		}

		private void commit() throws IOException {
			m_valueBuffer.commit();
			m_valueSet.commit();
		}

		private void read() throws IOException {
			m_valueBuffer.read();
			m_valueSet.read();
		}

		/**
		 * Deduplicating set of handles. Entries first go into a temporary record with no file
		 * name; when compacting, CompactableValueSet is given the permanent record's chunk, and
		 * only the permanent record is committed and read.
		 */
		class StringValueSet implements ValueSet {

			private final ChunkRecord m_permanentRecord;
			private final StringHandle.Collection m_handles;
			private final CompactableValueSet m_set;
			/**
			 * Set by put so putFieldValue can tell whether looking up the handle already stored
			 * it.
			 */
			private boolean m_valueStored;

			private ChunkRecord m_temporaryRecord;

			public StringValueSet() {
				m_temporaryRecord = createChunkRecord(
						createChunk(kTemporaryValueSetChunkSize), null);

				m_permanentRecord = createChunkRecord(
						createChunk(kPermanentValueSetChunkSize),
						getValueSetFileName());

				m_set = new CompactableValueSet(m_temporaryRecord
						.makePersistent()) {
					@Override
					protected com.obvivio.util.ChunkArray.Chunk getCompactingChunk(int size) {
						return m_permanentRecord.makePersistent();
					}
				};

				// A second collection with its own StringBufferHandle, built with the local flag
				// false.
				m_handles = createHandleCollection(false);

			}

			private void close() throws IOException {
				// After onEnd the temporary record is already closed and null.
				if (m_temporaryRecord != null) {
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
				assert (fieldValue != null
						&& (fieldValue.isString() || fieldValue.isNull()));

				// Reset before the lookup: if getting the handle leads to the buffer's put, that
				// calls put here and sets the flag, so the handle is not put twice; otherwise the
				// returned handle is put now and the set's answer is returned.
				m_valueStored = false;

				ValueHandle handle = m_handles.getStringHandle(fieldValue);

				if (!m_valueStored) {
					handle = put(handle);
				}

				return handle;
			}

			/**
			 * Run only once, since the temporary record is closed and nulled here.
			 */
			private void onEnd() throws IOException {
				m_set.onEnd();
				m_temporaryRecord.close();
				m_temporaryRecord = null;
			}

			public ValueHandle put(ValueHandle valueAccessor) {
				assert valueAccessor instanceof StringHandle;

				m_valueStored = true;
				return m_set.put(valueAccessor);
			}

			public java.util.Iterator iterator() {
				return m_set.iterator();
			}
		}

	}

	/**
	 * Initialized in the constructor after super, since init asserts getGroup() is non-null.
	 */
	private final HandleFactory m_factory = new HandleFactory();
	private final ChunkArray m_handles;

	public StringValues(Group group, QualifiedName sourceName) {
		this(group, sourceName, EType.eString);
	}

	public StringValues(Group group, QualifiedName sourceName, EType type) {
		super(group, sourceName, type);
		m_factory.init();
		m_handles = new ChunkArray();
	}

	@Override
	public void put(FieldValue fieldValue) {
		// Every row gets a handle, duplicates included; only the string storage is shared.
		m_handles.add(m_factory.getHandle(fieldValue));
	}

	@Override
	public FieldValue get(int index) {
		// The index is a row position from put; the stored long is turned back into a handle by
		// the factory.
		StringHandle stringHandle = (StringHandle) m_handles.get(index);

		return stringHandle.getFieldValue();
	}

	@Override
	public java.util.Iterator iterator() {
		return new FieldValueIterator(m_handles.iterator());
	}

	@Override
	public java.util.Iterator getUniqueElements() {
		return new FieldValueIterator(m_factory.getValueSet().iterator());
	}

	@Override
	public int getSize() {
		// Row count including duplicates; getUniqueElements gives the distinct values.
		return m_handles.m_array.size();
	}

	@Override
	public void commit() throws IOException {
		super.commit();
		m_handles.commit();
		m_factory.commit();
	}

	@Override
	public void read() throws IOException {
		super.read();
		m_handles.read();
		m_factory.read();
	}

	@Override
	public void setMaxOccupancy(int ratio) throws IOException {
		m_handles.setMaxOccupancy(ratio);
	}

	@Override
	public void onEnd() throws IOException {
		// Only the value set is told; the row handles and value buffer are untouched.
		m_factory.m_valueSet.onEnd();
	}

	@Override
	public void close() throws IOException {
		m_handles.close();
		m_factory.close();
	}

	/**
	 * A null file name is used for the value set's temporary record.
	 */
	private ChunkRecord createChunkRecord(TargetChunk content,
			QualifiedName fileName) {
		return new ChunkRecord(getStreamContext(fileName), content, kMaxResidency);
	}

	/**
	 * Statistics are appended only when assertions are enabled, since they are computed inside an
	 * assert; otherwise the superclass text is returned unchanged.
	 */
	public String toString() {
		final IndirectValue result = new IndirectValue(super.toString());

		assert new Debug.AssertBlock() {

			@SuppressWarnings("synthetic-access")
			protected void run() {
				int allCount = m_handles.m_array.size();
				int uniqueCount = 0;
				java.util.Iterator it = getUniqueElements();
				while(it.hasNext()){
					it.next();
					uniqueCount++;
				}
				int specialCount = 0;
				int totalChars = 0;

				for (int i = 0; i < allCount; ++i) {
					// Negative handle numbers are counted as special.
					if (((StringHandle) m_handles.get(i)).getHandle() < 0) {
						++specialCount;
					}

					FieldValue fieldValue = StringValues.this.get(i);

					if (fieldValue != null && fieldValue.isString()) {
						String string = fieldValue.getString();

						if (string != null)
							totalChars += string.length();
					}
				}

				// Size is estimated at two bytes per char and rounded: 1536 chars give 3072 / 1024
				// = 3.0, plus 0.5, so 3k; the percentages round the same way.
				result.set((String) result.get() + "\n" + "   # of strings: "
						+ allCount + "\n" + "   # of characters: "
						+ totalChars + " (" + (int) (totalChars * 2 / 1024.0 + 0.5) + "k) "
						+ "Average per string: " + (allCount == 0 ? 0 : totalChars / allCount)
						+ "\n" + "   # of unique strings : " + uniqueCount + "("
						+ (int) (uniqueCount * 100.0 / allCount + 0.5)
						+ "%) \n"
						+ "   # of special strings : " + specialCount + "("
						+ (int) (specialCount * 100.0 / allCount + 0.5) + "%)");

			}
		}.result();

		return (String) result.get();
	}
}
