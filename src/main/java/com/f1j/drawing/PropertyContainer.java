package com.f1j.drawing;

import com.obvivio.util.Debug;
import com.f1j.nio.DynamicByteBuffer;
import com.f1j.nio.Helpers;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.InvalidStateException;
import com.f1j.util.Mutable;
import com.f1j.util.SharedHintedObj;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A fast bare bones implementation of escher properties backed by nio byte
 * buffers and caching hashcodes.
 */
public class PropertyContainer extends SharedHintedObj implements PropertyConstants {
	/** Cached hashcodes, one per group of 64 pids */
	private int[] m_hashCodes = new int[32];
	/** A bit vector indicating which hashcodes are invalid */
	private int m_hashCodesInvalid = -1;
	/** The hash table for accessing properties */
	private byte[/* 4x */] m_hashTable;
	/** The property ids as seen in the atom */
	private short[] m_pids;
	/** The property values, either boolean, int or complex value length */
	private int[] m_pvals;
	/**
	 * The byte buffer values stored as part of complex properties. The buffers
	 * are reused when large enough.
	 */
	private ByteBuffer[/* length or null */] m_complexVals;
	/** The number of properties */
	private int m_nSize;

	/** Constructor */
	public PropertyContainer() {
	}

	/** Shared constructor */
	protected PropertyContainer(PropertyContainer src, CopyInfo copyInfo) {
		super(src, copyInfo);
	}

	/** Shared implementation */
	protected Mutable sharedNewInstance(CopyInfo copyInfo) {
		return new PropertyContainer(this, copyInfo);
	}

	public void clear() {
		super.clear();
		invalidateAllHashCodes();
		m_nSize = 0;
		if (m_pids != null)
			Arrays.fill(m_pids, (short) 0);
		if (m_pvals != null)
			Arrays.fill(m_pvals, 0);
		if (m_complexVals != null)
			Arrays.fill(m_complexVals, null);
		if (m_hashTable != null)
			Arrays.fill(m_hashTable, (byte) -1);
	}

	protected void sharedCopy(Const src, CopyInfo copyInfo) {
		invalidateAllHashCodes();
		PropertyContainer srcContainer = (PropertyContainer) src;
		final int n = srcContainer.getNumProperties();
		setSize(n);
		for (int i = 0; i < m_nSize; i++) {
			m_pids[i] = srcContainer.m_pids[i];
			m_pvals[i] = srcContainer.m_pvals[i];
			ByteBuffer srcBuffer = srcContainer.m_complexVals[i];
			if (srcBuffer != null) {
				// Dest buffer can be different in size and thus
				// backing array
				srcBuffer.rewind();
				ByteBuffer destBuffer = initByteBufferByIndex(i, srcBuffer
						.limit());
				if (destBuffer != srcBuffer)
					destBuffer.put(srcBuffer);
			} else
				m_complexVals[i] = null;
		}
		invalidateHashTable();
	}

	public void copy(PropertyContainer src) {
		copy(src, null);
	}

	/**
	 * Copy the part of a given set of properties from a given source, clearing
	 * out any properties in this first.
	 */
	public void copySet(PropertyContainer src, short set) {
		clear();
		addSet(src, set);
	}

	/**
	 * Add all properties from a given source. The new property value replaces
	 * any old value.
	 */
	public void add(PropertyContainer src) {
		invalidateAllHashCodes();
		for (int i = 0; i < src.m_nSize; i++) {
			int destIndex = makeFromGrbit(src.m_pids[i]);
			ByteBuffer srcBuffer = src.m_complexVals[i];
			if (srcBuffer == null) {
				m_pvals[destIndex] = src.m_pvals[i];
				m_complexVals[destIndex] = null;
			} else {
				srcBuffer.rewind();
				initByteBufferByIndex(destIndex, srcBuffer.limit()).put(
						srcBuffer);
			}
		}
	}

	/**
	 * Add properties of a given set from a given source. The new property
	 * value replaces any old value.
	 */
	public void addSet(PropertyContainer src, short set) {
		assert (set & 63) == 0;
		invalidateHashCode(set);
		for (int i = 0; i < src.m_nSize; i++) {
			if ((short) (src.getActualPid(i) & ~63) != set)
				continue;
			int destIndex = makeFromGrbit(src.m_pids[i]);
			ByteBuffer srcBuffer = src.m_complexVals[i];
			if (srcBuffer == null) {
				m_pvals[destIndex] = src.m_pvals[i];
				m_complexVals[destIndex] = null;
			} else {
				srcBuffer.rewind();
				initByteBufferByIndex(destIndex, srcBuffer.limit()).put(
						srcBuffer);
			}
		}
	}

	/** Tests if two property sets are equal */
	public boolean equalsSet(PropertyContainer other, short set) {
		assert (set & 63) == 0;
		for (short pid = set; pid < (set + 64); pid++) {
			int index = find(pid);
			if (index >= 0) {
				int otherIndex = other.find(pid);
				if (otherIndex < 0)
					return false;
				if (m_pvals[index] != other.m_pvals[otherIndex])
					return false;
				ByteBuffer thisBuffer = m_complexVals[index];
				if (thisBuffer != null) {
					ByteBuffer otherBuffer = other.m_complexVals[otherIndex];
					if (otherBuffer == null)
						return false;
					assert thisBuffer.limit() == m_pvals[index];
					assert otherBuffer.limit() == m_pvals[index];
					thisBuffer.rewind();
					otherBuffer.rewind();
					while (thisBuffer.hasRemaining()) {
						if (thisBuffer.get() != otherBuffer.get())
							return false;
					}
				} else {
					if (other.m_complexVals[otherIndex] != null)
						return false;
				}
			} else {
				if (other.find(pid) >= 0)
					return false;
			}
		}
		return true;
	}

	/**
	 * Delete a property by pid
	 */
	public void deleteProperty(short pid) {
		invalidateHashCode(pid);
		int index = find(pid);
		if (index != -1)
			delete(index);
	}

	/**
	 * Gets the val as a boolean val
	 */
	public final boolean getBool(short pid) {
		assert isBool(pid);
		short storagePid = getBoolStoragePid(pid);
		int bitOffset = getBoolBitOffset(pid);
		int val;
		int index = find(storagePid);
		if (index == -1)
			val = getDefault(storagePid);
		else {
			val = m_pvals[index];
			if ((val & (1 << (bitOffset + 16))) == 0)
				// Not used, get the default
				val = getDefault(storagePid);
		}
		return (val & (1 << bitOffset)) != 0;
	}

	/** Gets a readonly buffer. Can return null */
	public final ByteBuffer getByteBufferDirect(short pid) {
		int index = find(pid);
		ByteBuffer buffer = index == -1 ? null : m_complexVals[index];
		if (buffer != null) {
			// Property could be edited so cached hashcode is invalidated
			invalidateHashCode(pid);
			buffer.rewind();
		}
		return buffer;
	}

	/** Returns the default if not found */
	public int getDefault(short pid) {
		return s_defaults[pid];
	}

	/** Gets the val as a fixed point val */
	public final double getDouble(short pid) {
		return int2FixedPoint(getInt(pid));
	}

	/** Gets the val as an integer val */
	public final int getInt(short pid) {
		int index = find(pid);
		return index == -1 ? getDefault(pid) : m_pvals[index];
	}

	/** Get the total number of properties */
	public final int getNumProperties() {
		return m_nSize;
	}

	/**
	 * Gets the string val, leaving out a trailing null char.
	 */
	public final String getString(short pid) {
		return getString(pid, new CharBuffer()).toString();
	}

	/**
	 * Gets the string val, leaving out a trailing null char.
	 */
	public final CharBuffer getString(short pid, CharBuffer buffer) {
		ByteBuffer valBuffer = getByteBufferDirect(pid);
		if (valBuffer != null) {
			if (buffer == null)
				buffer = new CharBuffer(valBuffer.remaining() / 2);
			while (valBuffer.hasRemaining()) {
				char c = valBuffer.getChar();
				if (c == '\u0000' && !valBuffer.hasRemaining())
					continue;
				buffer.append(c);
			}
		} else {
			if (buffer == null)
				buffer = new CharBuffer();
		}
		return buffer;
	}

	/**
	 * Test if the property exists
	 */
	public final boolean hasProperty(short pid) {
		return find(pid) != -1;
	}

	/** Test if property is a blip id */
	public final boolean isBlipIDValue(short pid) {
		int index = find(pid);
		if (index == -1)
			return false;
		else
			return isBlipIDValueAtIndex(index);
	}

	/**
	 * Test if property exists and is complex
	 */
	public final boolean isComplexValue(short pid) {
		int index = find(pid);
		return index == -1 ? false : isComplexValueAtIndex(index);
	}

	/** Stub */
	public void invalidate() {
	}

	/**
	 * Sets reference counts from our blip ids
	 */
	public void setRefCounts(DrawingGroupImpl blipStoreImpl) {
		if (m_pids != null) {
			// images with pictures
			for (int i = 0; i < m_nSize; i++) {
				if (isBlipIDValueAtIndex(i)) {
					// Add a reference to the image
					blipStoreImpl.m_imageTable.getImage(m_pvals[i] - 1)
							.addRef();
				}
			}
		}
	}

	/**
	 * Set bit in bitfield using the PID's lowest 5 bits
	 */
	protected final static int setBoolPropertyBit(short pid, int val) {
		// Set the bit, even if default (since it may have been modified)
		val |= (1 << getBoolBitOffset(pid));
		return setBoolPropertyUsed(pid, val);
	}

	/**
	 * Clear bit in bitfield using the PID's lowest 5 bits
	 */
	protected final static int clearBoolPropertyBit(short pid, int val) {
		// Clear the bit, even if default (since it may have been modified)
		val &= ~(1 << getBoolBitOffset(pid));
		return setBoolPropertyUsed(pid, val);
	}

	/**
	 * Set field indicating whether bit is defined or using default in high word
	 * of int
	 */
	private final static int setBoolPropertyUsed(short pid, int val) {
		int offset = getBoolBitOffset(pid);
		return val | 1 << (offset + 16);
	}

	/**
	 * Puts a BLIP id
	 */
	public final PropertyContainer putBlipID(short pid, int ID) {
		invalidateHashCode(pid);
		int index = makeBlipID(pid);
		m_pvals[index] = ID;
		return this;
	}

	/**
	 * Sets the bool val
	 */
	public final PropertyContainer putBool(short pid, boolean val) {
		assert isBool(pid);
		boolean oldVal = getBool(pid);
		if (oldVal != val) {
			invalidateHashCode(pid);
			short storagePid = getBoolStoragePid(pid);
			int index = find(storagePid);
			int storedVal = index == -1 ? 0 : m_pvals[index];
			if (val)
				putInt(storagePid, setBoolPropertyBit(pid, storedVal));
			else
				putInt(storagePid, clearBoolPropertyBit(pid, storedVal));
		}
		return this;
	}

	/** Puts a complex val */
	public final PropertyContainer putByteBufferDirect(short pid,
			ByteBuffer buffer) {
		assert buffer != null && buffer.limit() > 0;
		invalidateHashCode(pid);
		int index = makeComplex(pid);
		setByteBuffer(index, buffer);
		return this;
	}

	/** Puts a double using fixed point representation */
	public final PropertyContainer putDouble(short pid, double val) {
		invalidateHashCode(pid);
		putInt(pid, fixedPoint2Int(val));
		return this;
	}

	/** Puts a simple integer val */
	public final PropertyContainer putInt(short pid, int val) {
		invalidateHashCode(pid);
		int index = make(pid);
		m_pvals[index] = val;
		return this;
	}

	/**
	 * Puts a string property in the byte buffer. A non-empty string gets a
	 * null terminating character, which is part of the length.
	 */
	public final PropertyContainer putString(short pid, String str) {
		return putString(pid, new CharBuffer(str));
	}

	/**
	 * Puts a string property in the byte buffer. A non-empty string gets a
	 * null terminating character, which is part of the length.
	 */
	public final PropertyContainer putString(short pid, CharBuffer str) {
		invalidateHashCode(pid);
		if (str.getLength() > 0) {
			// Append a null char terminator
			str.append('\u0000');
		}
		final int n = str.getLength();
		ByteBuffer buffer = initByteBuffer(pid, n * 2);
		for (int i = 0; i < n; i++)
			buffer.putChar(str.charAt(i));
		return this;
	}

	/**
	 * Reads the properties from the buffer, creating a texture for a blip
	 * fill image if needed
	 */
	void readProperties(ByteBuffer buffer, DrawingGroupImpl blipStoreImpl,
			int numProps) throws InvalidStateException {
		invalidateAllHashCodes();
		int valBlockBufOffset = buffer.position() + numProps * 6;
		for (int i = 0; i < numProps; i++) {
			short grbit = buffer.getShort();
			int val = buffer.getInt();
			boolean isComplexProperty = (grbit & 0x8000) != 0;
			int index = makeFromGrbit(grbit);
			if (isComplexProperty) {
				if (val < 0 || val > buffer.limit() - valBlockBufOffset)
					throw new BufferUnderflowException();
				buffer.mark();
				buffer.position(valBlockBufOffset);
				ByteBuffer complexBuffer = initByteBufferByIndex(index, val);
				buffer.get(complexBuffer.array(), complexBuffer.arrayOffset(),
						val);
				buffer.reset();
				valBlockBufOffset += val;
			} else {
				m_complexVals[index] = null;
			}
			m_pvals[index] = val;
		}
		buffer.position(valBlockBufOffset);
		// Create a texture
		if (isBlipIDValue((short) 390)) {
			assert blipStoreImpl != null;
			Image image = blipStoreImpl.m_imageTable
					.getImage(getInt((short) 390) - 1);
			// Only create a texture if the image has none yet
			if (!image.hasTexture()) {
				String urlStr = null;
				if (isComplexValue((short) 391))
					urlStr = getString((short) 391);
				Texture texture = new Texture(urlStr, image.getImageArray(),
						image.getPrimaryGUID(), 255);
				image.setTexture(texture);
				blipStoreImpl.m_cache.addTexture(texture);
			}
		}
	}

	/**
	 * Removes the properties whose value equals the default
	 */
	void compactProperties() {
		invalidateAllHashCodes();
		for (int i = m_nSize; i-- > 0;) {
			if (m_pvals[i] == getDefault(getActualPid(i)))
				delete(i);
		}
	}

	/**
	 * Gets the length of the property data as written to the stream, the
	 * fixed length entries plus the complex values.
	 */
	int getOptLen() {
		int sz = 0;
		for (int i = 0; i < m_nSize; i++) {
			// pid + val
			sz += 6;
			ByteBuffer buffer = m_complexVals[i];
			if (buffer != null) {
				sz += m_pvals[i];
			}
		}
		return sz;
	}

	/**
	 * Writes the properties sorted by pid, with complex values after the
	 * fixed length property block
	 */
	void writeProperties(DynamicByteBuffer buffer)
			throws InvalidStateException {
		sort();
		// Complex values stored after fixed length property block
		int propValOffset = buffer.position() + m_nSize * 6;
		if (propValOffset > buffer.limit())
			buffer.limit(propValOffset);
		for (int i = 0; i < m_nSize; i++) {
			// PID with bits
			final short pid = m_pids[i];
			int val = m_pvals[i];
			buffer.putShort(pid);
			// For a complex value this is its length
			buffer.putInt(val);
			if ((pid & 0x8000) != 0) {
				// Complex value
				buffer.mark();
				// Go beyond fixed length property block
				buffer.position(propValOffset);
				ByteBuffer complexBuffer = m_complexVals[i];
				complexBuffer.rewind();
				buffer.put(complexBuffer);
				buffer.reset();
				propValOffset += complexBuffer.limit();
			}
		}
		buffer.position(propValOffset);
	}

	/**
	 * Add the pid to the hash table given its hash value
	 */
	private final void addHashValue(int index, short pid) {
		int hashVal = id2HashValue(pid);
		int size = m_hashTable.length;
		while (m_hashTable[hashVal] != -1) {
			// advance on collision
			hashVal++;
			hashVal %= size;
		}
		m_hashTable[hashVal] = (byte) index;
	}

	/**
	 * Delete the element and shift the following ones down
	 */
	private final void delete(int index) {
		for (int i = index; i < m_nSize - 1; i++) {
			m_pids[i] = m_pids[i + 1];
			m_pvals[i] = m_pvals[i + 1];
			m_complexVals[i] = m_complexVals[i + 1];
		}
		setSize(m_nSize - 1);
		invalidateHashTable();
	}

	/**
	 * Search for the pid in the hashtable. -1 is not found
	 */
	private final int find(short pid) {
		int index = -1;
		if (m_nSize > 0) {
			validateHashTable();
			int hashVal = id2HashValue(pid);
			for (;;) {
				index = m_hashTable[hashVal];
				if (index == -1)
					break;
				if (getActualPid(index) == pid)
					break;
				hashVal++;
				hashVal %= m_hashTable.length;
			}
		}
		return index;
	}

	/** Turn a pid into a hash value */
	private final int id2HashValue(short id) {
		return (id ^ (id >>> 6)) % m_hashTable.length;
	}

	private final void invalidateHashTable() {
		m_hashTable = null;
	}

	/** Validate the hash table */
	private final void validateHashTable() {
		if (m_hashTable == null) {
			// allowed for 1/4 loading
			m_hashTable = new byte[m_pids.length * 4];
			Arrays.fill(m_hashTable, (byte) -1);
			// rebuild
			for (int i = 0; i < m_nSize; i++)
				addHashValue(i, getActualPid(i));
		}
	}

	/**
	 * Get the index for a pid, making a new index if required storing link to
	 * val array and whether this is Blip id or a complex val type
	 */
	private final int make(short pid, boolean isBlipId, boolean isComplexVal) {
		int index = make(pid);
		short grbit = m_pids[index];
		if (isBlipId)
			grbit |= 0x4000;
		if (isComplexVal)
			grbit |= 0x8000;
		m_pids[index] = grbit;
		return index;
	}

	/**
	 * Get the index for a pid, making a new index if required, marked as a
	 * Blip id
	 */
	private final int makeBlipID(short pid) {
		return make(pid, true, false);
	}

	/**
	 * Get the index for a pid, making a new index if required, marked as a
	 * complex val
	 */
	private final int makeComplex(short pid) {
		return make(pid, false, true);
	}

	/**
	 * Get the index for a pid, making a new index if required
	 */
	private final int make(short pid) {
		int index = find(pid);
		if (index == -1) {
			// Used entry to assign index
			index = m_nSize;
			setSize(m_nSize + 1);
			m_pids[index] = pid;
			if (m_hashTable != null)
				addHashValue(index, pid);
		}
		return index;
	}

	/**
	 * Get the index for a grbit pid, making a new index if required and
	 * keeping its Blip id and complex bits.
	 */
	private final int makeFromGrbit(short grbit) {
		boolean isComplexVal = (grbit & 0x8000) != 0;
		boolean isBlipId = (grbit & 0x4000) != 0;
		return make(grbitToPid(grbit), isBlipId, isComplexVal);
	}

	private final void setSize(int newN) {
		final int currentN = m_pids == null ? 0 : m_pids.length;
		int calcN = newN == 0 ? 0 : (newN + (4 - (newN % 4)));
		if (calcN != currentN) {
			if (calcN > 0) {
				short[] newPids = new short[calcN];
				int[] newVals = new int[calcN];
				ByteBuffer[] newBuffers = new ByteBuffer[calcN];
				int n;
				if (m_pids != null) {
					n = Math.min(newN, m_nSize);
					System.arraycopy(m_pids, 0, newPids, 0, n);
					System.arraycopy(m_pvals, 0, newVals, 0, n);
					System.arraycopy(m_complexVals, 0, newBuffers, 0, n);
				}
				m_pids = newPids;
				m_pvals = newVals;
				m_complexVals = newBuffers;
			} else {
				m_pids = null;
				m_pvals = null;
				m_complexVals = null;
			}
			invalidateHashTable();
		}
		m_nSize = newN;
	}

	/**
	 * Sort the the fixed length property data so that the property IDs are in
	 * the required order, using shell sort. Sorts on pids' actual values
	 * (i.e. not taking into account bits 14 and 15).
	 */
	private void sort() {
		final int n = m_nSize;
		if (n > 1) {
			int intspan = n;
			do {
				intspan /= 2;
				for (int j = intspan; j < n; j++) {
					short currentPid, savePid;
					int currentVal, saveVal;
					ByteBuffer currentComplexVal, saveComplexVal;
					currentPid = savePid = m_pids[j];
					currentVal = saveVal = m_pvals[j];
					currentComplexVal = saveComplexVal = m_complexVals[j];
					int k = j;
					while (grbitToPid(currentPid) < grbitToPid(savePid = m_pids[k
							- intspan])) {
						m_pids[k] = savePid;
						m_pvals[k] = saveVal = m_pvals[k - intspan];
						m_complexVals[k] = saveComplexVal = m_complexVals[k
								- intspan];
						if ((k -= intspan) < intspan)
							break;
					}
					m_pids[k] = currentPid;
					m_pvals[k] = currentVal;
					m_complexVals[k] = currentComplexVal;
				}
			} while (intspan > 1);
			invalidateHashTable();
		}
	}

	/**
	 * Initialize a complex val
	 */
	public final ByteBuffer initByteBuffer(short pid, int n) {
		int index = makeComplex(pid);
		return initByteBufferByIndex(index, n);
	}

	/**
	 * Prepares the buffer of a complex val at an index for the given length,
	 * reusing the existing buffer if it is large enough.
	 */
	private final ByteBuffer initByteBufferByIndex(int index, int n) {
		ByteBuffer buffer = m_complexVals[index];
		if (buffer == null || buffer.capacity() < n) {
			buffer = m_complexVals[index] = Helpers.allocate(n);
		} else {
			buffer.limit(n);
			buffer.rewind();
		}
		m_pvals[index] = n;
		return buffer;
	}

	/**
	 * Sets the given buffer as the complex val at an index.
	 */
	private final void setByteBuffer(int index, ByteBuffer buffer) {
		m_pvals[index] = buffer.limit();
		m_complexVals[index] = buffer;
	}

	/** Convert a fixed val to an int */
	private final static int fixedPoint2Int(double fixedVal) {
		return (int) (fixedVal * 65536);
	}

	/** Convert an int val to fixed point */
	private final static double int2FixedPoint(int intVal) {
		return intVal / 65536.0;
	}

	/**
	 * Get the bit offset of a bool for a given pid
	 */
	private static final int getBoolBitOffset(short pid) {
		return 0x1f - (pid & 0x1f);
	}

	/**
	 * Get the storage pid of a bool for a given pid
	 */
	private static final short getBoolStoragePid(short pid) {
		return (short) ((pid & ~0x1f) | 0x1f);
	}

	/**
	 * Test if a pid is a bool type
	 */
	private final static boolean isBool(short pid) {
		return (pid & 0x20) != 0;
	}

	/**
	 * Get the pid from a grbit pid, that has bits 15 and 14 set
	 */
	private final static short grbitToPid(short grbit) {
		return (short) (grbit & 0x3fff);
	}

	/**
	 * Get the pid for an index
	 */
	private final short getActualPid(int index) {
		return grbitToPid(m_pids[index]);
	}

	private final boolean isBlipIDValueAtIndex(int index) {
		return (m_pids[index] & 0x4000) != 0 && !isComplexValueAtIndex(index);
	}

	private final boolean isComplexValueAtIndex(int index) {
		return (m_pids[index] & 0x8000) != 0;
	}

	/** Invalidates all hashcodes */
	private final void invalidateAllHashCodes() {
		m_hashCodesInvalid = -1;
	}

	/**
	 * Invalidates the hashcode for a pid
	 */
	private final void invalidateHashCode(short pid) {
		m_hashCodesInvalid |= (1 << (pid >>> 6));
	}

	/** Gives the hashcode for the group of 64 pids this pid is in */
	public final int getHashCode(short pid) {
		final short base = (short) (pid & ~63);
		final int indexNibble = base >>> 6;
		if ((m_hashCodesInvalid & (1 << indexNibble)) != 0) {
			int h = 0;
			for (short currentPid = base; currentPid < base + 64; currentPid++) {
				int index = find(currentPid);
				if (index >= 0) {
					h = ((h << 8) | (h >>> (32 - 8)));
					h ^= currentPid & 0xffff; // mask to avoid sign extension
					h = ((h << 8) | (h >>> (32 - 8)));
					h ^= m_pvals[index];
					ByteBuffer buffer = m_complexVals[index];
					if (buffer != null) {
						buffer.rewind();
						while (buffer.hasRemaining()) {
							h = ((h << 4) | (h >>> (32 - 4)));
							h ^= (buffer.get() & 0xFF); // mask to avoid sign
										// extension
						}
					}
				}
			}
			m_hashCodesInvalid &= ~(1 << indexNibble);
			m_hashCodes[indexNibble] = h;
		}
		return m_hashCodes[indexNibble];
	}

	/* For debugging only, check properties trace if tracing */
	public boolean traceProperties() {
		class AssertTracePropertiesBlock extends Debug.AssertBlock {
			protected void run() {
				Debug.actraceSimple("TESTING SHAPE PROPERTY VALUES");
				for (int i = 0; i < m_nSize; i++) {
					final short grbit = m_pids[i];
					final short pid = grbitToPid(grbit);
					Debug.actraceSimpleIndent("pid=" + pid + " bBlipID="
							+ ((grbit & 0x4000) != 0) + " bComplex="
							+ ((grbit & 0x8000) != 0) + " val=" + m_pvals[i]
							+ " complexVal=" + m_complexVals[i]);
				}
			}
		}
		;
		assert new AssertTracePropertiesBlock().result();
		return true;
	}

	/**
	 * Default values indexed by pid. Boolean defaults are set in the storage
	 * pid of their group.
	 */
	private final static int[/* 1024 */] s_defaults = new int[1024];
	static {
		s_defaults[129] = 91440;
		s_defaults[130] = 45720;
		s_defaults[131] = 91440;
		s_defaults[132] = 45720;
		s_defaults[133] = 0;
		s_defaults[135] = 0;
		s_defaults[136] = 0;
		s_defaults[137] = 0;
		s_defaults[139] = 0;
		setDefaultBool((short) 187);
		s_defaults[194] = 1;
		s_defaults[195] = 2359296;
		s_defaults[196] = 65536;
		s_defaults[262] = 0;
		s_defaults[264] = 65536;
		s_defaults[268] = 268435700;
		s_defaults[273] = 0;
		s_defaults[322] = 21600;
		s_defaults[323] = 21600;
		s_defaults[324] = 1;
		setDefaultBool((short) 378);
		setDefaultBool((short) 379);
		setDefaultBool((short) 380);
		setDefaultBool((short) 383);
		s_defaults[384] = 0;
		s_defaults[385] = 16777215;
		s_defaults[386] = 65536;
		s_defaults[387] = 16777215;
		s_defaults[388] = 65536;
		s_defaults[392] = 0;
		s_defaults[405] = 0;
		s_defaults[412] = 1073741827;
		setDefaultBool((short) 443);
		setDefaultBool((short) 444);
		setDefaultBool((short) 445);
		s_defaults[448] = 0;
		s_defaults[449] = 65536;
		s_defaults[450] = 16777215;
		s_defaults[455] = 0;
		s_defaults[458] = 0;
		s_defaults[459] = 9525;
		s_defaults[460] = 524288;
		s_defaults[461] = 0;
		s_defaults[462] = 0;
		s_defaults[464] = 0;
		s_defaults[465] = 0;
		s_defaults[466] = 1;
		s_defaults[467] = 1;
		s_defaults[468] = 1;
		s_defaults[469] = 1;
		s_defaults[470] = 1;
		s_defaults[471] = 2;
		setDefaultBool((short) 508);
		setDefaultBool((short) 509);
		setDefaultBool((short) 510);
		s_defaults[512] = 0;
		s_defaults[513] = 8421504;
		s_defaults[514] = 13355979;
		s_defaults[516] = 65536;
		s_defaults[517] = 25400;
		s_defaults[518] = 25400;
		s_defaults[521] = 65536;
		s_defaults[524] = 65536;
		s_defaults[527] = 256;
		s_defaults[576] = 1;
		s_defaults[579] = 65536;
		s_defaults[582] = 65536;
		s_defaults[585] = 256;
		s_defaults[586] = 32768;
		s_defaults[587] = 32768;
		s_defaults[641] = 65536;
		s_defaults[642] = 5;
		s_defaults[643] = 12700;
		s_defaults[645] = 457200;
		s_defaults[647] = 268435703;
		setDefaultBool((short) 703);
		s_defaults[706] = 100;
		s_defaults[713] = 0;
		s_defaults[714] = 30000;
		s_defaults[715] = 1250000;
		s_defaults[716] = -1250000;
		s_defaults[717] = 9000000;
		s_defaults[718] = 32768;
		s_defaults[719] = -32768;
		s_defaults[720] = -8847360;
		s_defaults[721] = 50;
		s_defaults[722] = 20000;
		s_defaults[723] = 50000;
		s_defaults[725] = 10000;
		s_defaults[726] = 38000;
		s_defaults[727] = -50000;
		s_defaults[729] = 10000;
		s_defaults[730] = 38000;
		setDefaultBool((short) 763);
		setDefaultBool((short) 765);
		setDefaultBool((short) 766);
		s_defaults[771] = 3;
		s_defaults[772] = 1;
		s_defaults[773] = 1;
		s_defaults[774] = 1;
		s_defaults[832] = 3;
		s_defaults[833] = 76200;
		s_defaults[834] = 0;
		s_defaults[835] = 3;
		s_defaults[836] = 114300;
		setDefaultBool((short) 891);
		s_defaults[900] = 114300;
		s_defaults[902] = 114300;
		setDefaultBool((short) 959);
	}

	/**
	 * Sets a default bool
	 */
	private final static void setDefaultBool(short pid) {
		assert isBool(pid);
		short storagePid = getBoolStoragePid(pid);
		s_defaults[storagePid] = setBoolPropertyBit(pid,
				s_defaults[storagePid]);
	}

}
