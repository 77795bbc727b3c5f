/*
 * Gives one abstract interface over primitive arrays of byte, short, int, long, float and double,
 * so callers can sort, copy, compare and serialize elements without knowing the element type. Each
 * nested subclass wraps one array. Its constructor stores the caller's array reference, so writes
 * through the wrapper and through the array are seen by both. Mixed-type operations cast the other
 * ArrayAccess to the same subclass, so both sides must wrap the same primitive type. Boxing in
 * getObject/read and narrowing in setObject/compare(Object) go through Number, which lets a value
 * of a wider type be silently truncated.
 */
package com.f1j.util.array;

import com.obvivio.util.Reader;
import com.obvivio.util.Writer;

public abstract class ArrayAccess {

	public abstract int length();

	/**
	 * Copy range of <code>len</code> elements from <code>offset</code> in
	 * source to position <code>idx</code> in target.
	 **/
	abstract public void copy(int idx, ArrayAccess source, int offset, int len);

	/**
	 * Return the datatype specific backing store behind this ArrayAccess.
	 **/
	abstract public Object _get();

	/**
	 * Creates a new, empty Datatype of the same type, with the specified
	 * backing buffer size.
	 **/
	abstract public ArrayAccess replicate(int bufsize);

	/**
	 * Return the value at index, wrapped in a Java object.
	 **/
	abstract public Object getObject(int idx);

	/**
	 * Compare the element at firstIndex against the given value.
	 * 
	 * @return -1 if <code>first</code> < <code>second</code><br>
	 *         0 if equal<br>
	 *         1 if first is greater
	 **/
	abstract public int compare(int firstIndex, Object second);

	/**
	 * Compare the element at firstIndex against the element at secondIndex.
	 * 
	 * @return -1 if <code>first</code> < <code>second</code><br>
	 *         0 if equal<br>
	 *         1 if first is greater
	 **/
	public int compare(int firstIndex, int secondIndex) {
		// Delegates to the three-argument form with this as source, so both indices address the
		// same backing array.
		return compare(firstIndex, this, secondIndex);
	}

	/**
	 * Compare the element at firstIndex against the element at secondIndex at
	 * the given source array.
	 * 
	 * @return -1 if <code>first</code> < <code>second</code><br>
	 *         0 if equal<br>
	 *         1 if first is greater
	 **/
	abstract public int compare(int firstIndex, ArrayAccess source,
			int secondIndex);

	/**
	 * Exchanges two elements in place; with setObject-free access it is the primitive step a sort
	 * would use.
	 */
	abstract public void swap(int idx1, int idx2);

	/**
	 * Set the value at idx to the given <code>Object</code>. The value must be
	 * of the appropriate type, otherwise an assertion will fail.
	 **/
	abstract public void setObject(int idx, Object obj);

	/**
	 * Max value of this data type.
	 **/
	abstract public double getMaxValue();	

	/**
	 * Write a value from the specified offset in this instance's backing store.
	 **/
	abstract public void write(Writer sout, int idx) throws Exception;
	
	/**
	 * Read and wrap a value and return it as a java Object.
	 **/
	abstract public Object read(Reader sin) throws Exception;

	/**
	 * Read a value into the backing store at the specified offset.
	 **/
	abstract public void read(Reader sin, int idx) throws Exception;

	
	//******************** byte **********************//
	public static class ByteAccess extends ArrayAccess {

		/**
		 * Stored by reference, not copied; _get hands back this same array.
		 */
		private final byte m_bytes[];

		public ByteAccess(byte bytes[]) {
			// The check only runs with assertions enabled; otherwise a null array surfaces later
			// as a NullPointerException on first access.
			assert bytes != null;
			m_bytes = bytes;
		}

		/**
		 * A new array is zero-filled, so every element starts as 0.
		 */
		public ByteAccess(int bufsize) {
			this(new byte[bufsize]);
		}

		public int length() {
			return m_bytes.length;
		}

		/**
		 * Compares as signed bytes, so (byte)0x80 = -128 sorts below 0.
		 */
		private static int getCompare(byte val1, byte val2) {
			return val1 < val2 ? -1 : (val1 > val2) ? +1 : 0;
		}

		/**
		 * The argument is narrowed with byteValue before comparing: an Integer 300 becomes 300 -
		 * 256 = 44, so element 44 compares equal to it.
		 */
		public int compare(int firstIndex, Object second) {
			assert second instanceof Number;
			return getCompare(m_bytes[firstIndex], ((Number) second)
					.byteValue());
		}

		/**
		 * Throws ClassCastException unless source is also a ByteAccess.
		 */
		public int compare(int firstIndex, ArrayAccess source, int secondIndex) {
			return getCompare(m_bytes[firstIndex],
					((ByteAccess) source).m_bytes[secondIndex]);
		}

		public void swap(int idx1, int idx2) {
			byte tmp = m_bytes[idx1];
			m_bytes[idx1] = m_bytes[idx2];
			m_bytes[idx2] = tmp;
		}

		/**
		 * System.arraycopy behaves as if copying through a temporary buffer, so source may be this
		 * with overlapping ranges; out-of-range indices throw IndexOutOfBoundsException.
		 */
		public void copy(int idx, ArrayAccess source, int offset, int len) {
			System.arraycopy(((ByteAccess) source).m_bytes, offset, m_bytes,
					idx, len);
		}

		public Object _get() {
			return m_bytes;
		}

		/**
		 * Returns an independent zero-filled wrapper of the same element type; nothing is copied
		 * from this instance.
		 */
		public ArrayAccess replicate(int bufsize) {
			return new ByteAccess(bufsize);
		}

		public Object getObject(int idx) {
			return new Byte(m_bytes[idx]);
		}

		/**
		 * Narrowed like compare(Object): storing 300 leaves 44 in the array.
		 */
		public void setObject(int idx, Object obj) {
			assert obj instanceof Number;
			m_bytes[idx] = ((Number) obj).byteValue();
		}

		public double getMaxValue() {
			return Byte.MAX_VALUE;
		}	

		public void write(Writer sout, int idx) throws Exception {
			sout.putByte(m_bytes[idx]);
		}
		
		/**
		 * Reads and boxes one value without touching the backing array; the two-argument read
		 * stores into it instead.
		 */
		public Object read(Reader sin) throws Exception {
			return new Byte(sin.getByte());
		}
		
		public void read(Reader sin, int idx) throws Exception {
			m_bytes[idx] = sin.getByte();
		}
	}

    //******************** short ********************//
    public static class ShortAccess extends ArrayAccess {

		private final short m_shorts[];

		public ShortAccess(short shorts[]) {
			assert shorts != null;
			m_shorts = shorts;
		}

		public ShortAccess(int bufsize) {
			this(new short[bufsize]);
		}

		public int length() {
			return m_shorts.length;
		}

		private static int getCompare(short val1, short val2) {
			return val1 < val2 ? -1 : (val1 > val2) ? +1 : 0;
		}	
		public int compare(int firstIndex, Object second) {
			assert second instanceof Number;
			// shortValue narrows, so an Integer 70000 becomes 70000 - 65536 = 4464 before
			// comparison.
			return getCompare(m_shorts[firstIndex], ((Number) second).shortValue());
		}

		public int compare(int firstIndex, ArrayAccess source, int secondIndex) {
			// Throws ClassCastException unless source is also a ShortAccess.
			return getCompare(m_shorts[firstIndex], ((ShortAccess) source).m_shorts[secondIndex]);
		}

		public void swap(int idx1, int idx2) {
			short tmp = m_shorts[idx1];
			m_shorts[idx1] = m_shorts[idx2];
			m_shorts[idx2] = tmp;
		}

		/**
		 * Overlapping copies within this array are handled by System.arraycopy.
		 */
		public void copy(int idx, ArrayAccess source, int offset, int len) {
			System.arraycopy(((ShortAccess) source).m_shorts, offset, m_shorts, idx, len);
		}

		public Object _get() {
			return m_shorts;
		}

		public ArrayAccess replicate(int bufsize) {
			return new ShortAccess(bufsize);
		}

		public Object getObject(int idx) {
			return new Short(m_shorts[idx]);
		}

		public void setObject(int idx, Object obj) {
			assert obj instanceof Number;
			// Values outside the short range wrap the same way as in compare(Object).
			m_shorts[idx] = ((Number) obj).shortValue();
		}

		public double getMaxValue() {
			return Short.MAX_VALUE;
		}
		
		public void write(Writer sout, int idx) throws Exception {
			sout.putShort(m_shorts[idx]);
		}

		public Object read(Reader sin) throws Exception {
			return new Short(sin.getShort());
		}

		public void read(Reader sin, int idx) throws Exception {
			m_shorts[idx] = sin.getShort();
		}
    }

    //******************** integer **********************//
    public static class IntegerAccess extends ArrayAccess {

		private final int m_ints[];

		public IntegerAccess(int ints[]) {
			assert ints != null;
			m_ints = ints;
		}

		public IntegerAccess(int bufsize) {
			this(new int[bufsize]);
		}

		public int length() {
			return m_ints.length;
		}

		private static int getCompare(int val1, int val2) {
			return val1 < val2 ? -1 : (val1 > val2) ? +1 : 0;
		}	
		public int compare(int firstIndex, Object second) {
			assert second instanceof Number;
			// intValue truncates a Long or rounds toward zero a Double, so 2.9 compares equal to
			// 2.
			return getCompare(m_ints[firstIndex], ((Number) second).intValue());
		}

		public int compare(int firstIndex, ArrayAccess source, int secondIndex) {
			return getCompare(m_ints[firstIndex], ((IntegerAccess) source).m_ints[secondIndex]);
		}

		public void swap(int idx1, int idx2) {
			int tmp = m_ints[idx1];
			m_ints[idx1] = m_ints[idx2];
			m_ints[idx2] = tmp;
		}

		public void copy(int idx, ArrayAccess source, int offset, int len) {
			// Throws ClassCastException unless source is also an IntegerAccess.
			System.arraycopy(((IntegerAccess) source).m_ints, offset, m_ints, idx, len);
		}

		public Object _get() {
			return m_ints;
		}

		public ArrayAccess replicate(int bufsize) {
			return new IntegerAccess(bufsize);
		}

		public Object getObject(int idx) {
			return new Integer(m_ints[idx]);
		}

		public void setObject(int idx, Object obj) {
			assert obj instanceof Number;
			// A Double 2.9 is stored as 2, by the same truncation as in compare(Object).
			m_ints[idx] = ((Number) obj).intValue();
		}

		public double getMaxValue() {
			return Integer.MAX_VALUE;
		}
		
		public void write(Writer sout, int idx) throws Exception {
			sout.putInt(m_ints[idx]);
		}

		public Object read(Reader sin) throws Exception {
			return new Integer(sin.getInt());
		}

		public void read(Reader sin, int idx) throws Exception {
			m_ints[idx] = sin.getInt();
		}
    }

	//******************** long **********************//
	public static class LongAccess extends ArrayAccess {

		private final long m_longs[];

		public LongAccess(long longs[]) {
			assert longs != null;
			m_longs = longs;
		}

		public LongAccess(int bufsize) {
			this(new long[bufsize]);
		}

		public int length() {
			return m_longs.length;
		}

		private static int getCompare(long val1, long val2) {
			return val1 < val2 ? -1 : (val1 > val2) ? +1 : 0;
		}	
		public int compare(int firstIndex, Object second) {
			assert second instanceof Number;
			// longValue narrows; a Double beyond the long range is clamped to Long.MIN_VALUE or
			// Long.MAX_VALUE.
			return getCompare(m_longs[firstIndex], ((Number) second).longValue());
		}

		public int compare(int firstIndex, ArrayAccess source, int secondIndex) {
			return getCompare(m_longs[firstIndex], ((LongAccess) source).m_longs[secondIndex]);
		}

		public void swap(int idx1, int idx2) {
			long tmp = m_longs[idx1];
			m_longs[idx1] = m_longs[idx2];
			m_longs[idx2] = tmp;
		}

		public void copy(int idx, ArrayAccess source, int offset, int len) {
			// Throws ClassCastException unless source is also a LongAccess.
			System.arraycopy(((LongAccess) source).m_longs, offset, m_longs,
					idx, len);
		}

		public Object _get() {
			return m_longs;
		}

		public ArrayAccess replicate(int bufsize) {
			return new LongAccess(bufsize);
		}

		public Object getObject(int idx) {
			return new Long(m_longs[idx]);
		}

		public void setObject(int idx, Object obj) {
			assert obj instanceof Number;
			m_longs[idx] = ((Number) obj).longValue();
		}

		public double getMaxValue() {
			// Long.MAX_VALUE (2^63 - 1) has no exact double form and is returned rounded to 2^63.
			return Long.MAX_VALUE;
		}	

		public void write(Writer sout, int idx) throws Exception {
			sout.putLong(m_longs[idx]);
		}

		public Object read(Reader sin) throws Exception {
			return new Long(sin.getLong());
		}

		public void read(Reader sin, int idx) throws Exception {
			m_longs[idx] = sin.getLong();
		}
	}

    //******************** float **********************//
    public static class FloatAccess extends ArrayAccess {

		private final float m_floats[];

		public FloatAccess(float floats[]) {
			assert floats != null;
			m_floats = floats;
		}

		public FloatAccess(int bufsize) {
			this(new float[bufsize]);
		}

		public int length() {
			return m_floats.length;
		}

		/**
		 * NaN is ordered above every number and equal to another NaN, so sorts place NaNs last and
		 * stay consistent; -0.0f and 0.0f compare equal because neither < nor > holds.
		 */
		private static int getCompare(float val1, float val2) {
			if (Float.isNaN(val1)) {
				return Float.isNaN(val2) ? 0 : 1;
			}
			else if (Float.isNaN(val2)) {
				return -1;
			}
			else {
				return val1 < val2 ? -1 : (val1 > val2) ? +1 : 0;
			}
		}

		public int compare(int firstIndex, Object second) {
			assert second instanceof Number;
			// floatValue may round: an Integer 16777217 (2^24 + 1) becomes 16777216f.
			return getCompare(m_floats[firstIndex], ((Number) second)
					.floatValue());
		}

		public int compare(int firstIndex, ArrayAccess source, int secondIndex) {
			// Throws ClassCastException unless source is also a FloatAccess.
			return getCompare(m_floats[firstIndex],
					((FloatAccess) source).m_floats[secondIndex]);
		}

		public void swap(int idx1, int idx2) {
			float tmp = m_floats[idx1];
			m_floats[idx1] = m_floats[idx2];
			m_floats[idx2] = tmp;
		}

		public void copy(int idx, ArrayAccess source, int offset, int len) {
			System.arraycopy(((FloatAccess) source).m_floats, offset,
					m_floats, idx, len);
		}

		public Object _get() {
			return m_floats;
		}

		public ArrayAccess replicate(int bufsize) {
			return new FloatAccess(bufsize);
		}

		public Object getObject(int idx) {
			return new Float(m_floats[idx]);
		}

		public void setObject(int idx, Object obj) {
			assert obj instanceof Number;
			m_floats[idx] = ((Number) obj).floatValue();
		}

		public double getMaxValue() {
			// Float.MAX_VALUE widens to double exactly.
			return Float.MAX_VALUE;
		}
		
		public void write(Writer sout, int idx) throws Exception {
			sout.putFloat(m_floats[idx]);
		}

		public Object read(Reader sin) throws Exception {
			return new Float(sin.getFloat());
		}

		public void read(Reader sin, int idx) throws Exception {
			m_floats[idx] = sin.getFloat();
		}
    }

   //******************** double **********************//
    public static class DoubleAccess extends ArrayAccess {

		private final double m_doubles[];

		public DoubleAccess(double doubles[]) {
			assert doubles != null;
			m_doubles = doubles;
		}

		public DoubleAccess(int bufsize) {
			this(new double[bufsize]);
		}

		public int length() {
			return m_doubles.length;
		}

		/**
		 * Same ordering as FloatAccess: NaN above all numbers, equal to NaN, and signed zeros
		 * equal.
		 */
		private static int getCompare(double val1, double val2) {
			if (Double.isNaN(val1)) {
				return Double.isNaN(val2) ? 0 : 1;
			}
			else if (Double.isNaN(val2)) {
				return -1;
			}
			else {
				return val1 < val2 ? -1 : (val1 > val2) ? +1 : 0;
			}
		}

		public int compare(int firstIndex, Object second) {
			assert second instanceof Number;
			// doubleValue of a Long above 2^53 can round, so 2^53 + 1 compares equal to 2^53.
			return getCompare(m_doubles[firstIndex], ((Number) second).doubleValue());
		}

		public int compare(int firstIndex, ArrayAccess source, int secondIndex) {
			// Throws ClassCastException unless source is also a DoubleAccess.
			return getCompare(m_doubles[firstIndex], ((DoubleAccess) source).m_doubles[secondIndex]);
		}

		public void swap(int idx1, int idx2) {
			double tmp = m_doubles[idx1];
			m_doubles[idx1] = m_doubles[idx2];
			m_doubles[idx2] = tmp;
		}

		public void copy(int idx, ArrayAccess source, int offset, int len) {
			// Overlapping copies within this array are handled by System.arraycopy.
			System.arraycopy(((DoubleAccess) source).m_doubles, offset, m_doubles, idx, len);
		}

		public Object _get() {
			return m_doubles;
		}

		public ArrayAccess replicate(int bufsize) {
			return new DoubleAccess(bufsize);
		}

		public Object getObject(int idx) {
			return new Double(m_doubles[idx]);
		}

		public void setObject(int idx, Object obj) {
			assert obj instanceof Number;
			m_doubles[idx] = ((Number) obj).doubleValue();
		}

		public double getMaxValue() {
			return Double.MAX_VALUE;
		}
		
		public void write(Writer sout, int idx) throws Exception {
			sout.putDouble(m_doubles[idx]);
		}

		public Object read(Reader sin) throws Exception {
			return new Double(sin.getDouble());
		}

		public void read(Reader sin, int idx) throws Exception {
			m_doubles[idx] = sin.getDouble();
		}
    }

}
