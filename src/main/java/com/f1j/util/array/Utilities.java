/*
 * Static helpers for byte, short, int, long, float and double arrays. Each typed overload wraps
 * its array in the matching ArrayAccess adapter, passes it to one private generic routine that
 * works only through compare, copy, replicate, setObject and _get, and casts the returned object
 * back to the primitive array type. Whole-array sort, fill, equality and the two-argument binary
 * search go straight to java.util.Arrays instead. The file also defines a binary format: write
 * puts an int length and then every element; writeRLE puts the negated length and then
 * short-counted runs, positive for one repeated value and negative for that many literal values;
 * read chooses the layout from the sign of the length. The stream overloads wrap streams in the
 * nested OutputStreamWriter and InputStreamReader, which encode values through DataOutputStream
 * and DataInputStream.
 */
package com.f1j.util.array;

import com.obvivio.util.Reader;
import com.obvivio.util.Writer;
import com.f1j.util.array.ArrayAccess.ByteAccess;
import com.f1j.util.array.ArrayAccess.DoubleAccess;
import com.f1j.util.array.ArrayAccess.FloatAccess;
import com.f1j.util.array.ArrayAccess.IntegerAccess;
import com.f1j.util.array.ArrayAccess.LongAccess;
import com.f1j.util.array.ArrayAccess.ShortAccess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Utilities {

	// Byte
	public static byte[] addSorted(byte[] array, byte elem,
		boolean failOnDuplicate)
	{
		// Returns a new array one element longer with elem at its sorted position. If elem is
		// already present and failOnDuplicate is true, it returns the same array object instead.
		// The input must already be ascending, and that is checked only when assertions are
		// enabled. Example: {1,3,5} plus 4 gives {1,3,4,5}.
		return (byte[])addSorted(new ByteAccess(array), new Byte(elem), failOnDuplicate);
	}

	/**
	 * Searches only array[index .. index+length-1]. A hit is reported as an absolute index into
	 * the whole array, and a miss as -(insertion point + 1), also absolute.
	 */
	public static int binaryFind(byte[] array, byte elem, int index,
		int length)
	{
		return binaryFind(new ByteAccess(array), new Byte(elem), index, length);
	}

	/**
	 * Arrays.binarySearch uses the same negative encoding for a miss as the ranged overload. The
	 * sortedness scan costs a full pass, but only when assertions are enabled.
	 */
	public static int binaryFind(byte[] array, byte elem) {
		assert assertSorted(new ByteAccess(array), 0, array.length);
		return Arrays.binarySearch(array, elem);
	}

	/**
	 * A null array gives null rather than an exception; otherwise the result is a fresh array of
	 * the same length.
	 */
	public static byte[] clone(byte[] array) {
		return (byte[])(array == null ? null : clone(new ByteAccess(array), 0,
							     array.length));
	}

	public static boolean equals(byte[] array1, byte[] array2) {
		return Arrays.equals(array1, array2);
	}

	/**
	 * Compares length elements starting at index1 and index2 with the adapter's compare. It
	 * returns false when either range runs past its array's end, and true for length zero when
	 * both ranges fit.
	 */
	public static boolean equals(byte[] array1, int index1, byte[] array2,
		int index2, int length)
	{
		return equals(new ByteAccess(array1), index1, new ByteAccess(array2),
			      index2, length);
	}

	/**
	 * Linear scan of the range; returns the absolute index of the first element that compares
	 * equal, or -1.
	 */
	public static int find(byte[] array, byte elem, int index, int length) {
		return find(new ByteAccess(array), new Byte(elem), index, length);
	}

	public static int find(byte[] array, byte elem) {
		return find(array, elem, 0, array.length);
	}

	public static void fill(byte[] array, byte elem, int index, int length) {
		assert assertArguments(new ByteAccess(array), index, length);
		Arrays.fill(array, index, index + length, elem);
	}

	public static void fill(byte[] array, byte elem) {
		fill(array, elem, 0, array.length);
	}

	/**
	 * Returns the index of the smallest element in the range, not its value, and ties keep the
	 * earliest index. With length zero it returns index without reading any element.
	 */
	public static int min(byte[] array, int index, int length) {
		assert assertArguments(new ByteAccess(array), index, length);
		return min(new ByteAccess(array), index, length);
	}

	public static int min(byte[] array) {
		return min(array, 0, array.length);
	}

	public static int max(byte[] array, int index, int length) {
		assert assertArguments(new ByteAccess(array), index, length);
		return max(new ByteAccess(array), index, length);
	}

	public static int max(byte[] array) {
		return max(array, 0, array.length);
	}

	/**
	 * A null array becomes a new zero-filled array, and an equal length returns the same object.
	 * Otherwise elements are copied up to the shorter length and extra slots stay zero. Example:
	 * {1,2,3} to 5 gives {1,2,3,0,0}; to 2 it gives {1,2}.
	 */
	public static byte[] realloc(byte[] array, int newLength) {
		if (array == null) {
			array = new byte[newLength];
		} else if (newLength != array.length) {
			byte[] n = new byte[newLength];

			System.arraycopy(array, 0, n, 0, Math.min(array.length, n.length));
			array = n;
		}
		return array;
	}

	public static void reverse(byte[] array, int index, int length) {
		reverse(new ByteAccess(array), index, length);
	}

	public static void reverse(byte[] array) {
		reverse(array, 0, array.length);
	}

	/**
	 * With copy true, returns a new array shorter by length. With copy false, it shifts the tail
	 * down over the removed range inside the same array and returns that array with its length
	 * unchanged, so the caller must track the reduced count.
	 */
	public static byte[] remove(byte[] array, int index, int length,
		boolean copy)
	{
		return (byte[])remove(new ByteAccess(array), index, length, copy);
	}

	public static byte[] remove(byte[] array, int index, boolean copy) {
		return remove(array, index, 1, copy);
	}

	/**
	 * Drops later copies of any value in the range, keeping the first occurrence. Returns the same
	 * array when nothing was removed, otherwise a new array shorter by the number removed;
	 * elements after the range move down too.
	 */
	public static byte[] removeDuplicates(byte[] array, int index, int length)
	{
		return (byte[])removeDuplicates(new ByteAccess(array), index, length);
	}

	public static byte[] removeDuplicates(byte[] array) {
		return removeDuplicates(array, 0, array.length);
	}

	public static void sort(byte[] array, int index, int length) {
		assert assertArguments(new ByteAccess(array), index, length);
		Arrays.sort(array, index, index + length);
	}

	public static void sort(byte[] array) {
		sort(array, 0, array.length);
	}

	/**
	 * Copies length elements starting at index into a new array; unlike clone, a null array is not
	 * mapped to null.
	 */
	public static byte[] subarray(byte[] array, int index, int length) {
		return (byte[])clone(new ByteAccess(array), index, length);
	}

	/**
	 * The assertions check only that the indices are non-negative; an index past the end still
	 * fails at the array access below.
	 */
	public static void swap(byte[] array, int element1, int element2) {
		assert assertArguments(new ByteAccess(array), element1, 1);
		assert assertArguments(new ByteAccess(array), element2, 1);
		if (element1 == element2) {
			return;
		}
		byte tmp = array[element1];

		array[element1] = array[element2];
		array[element2] = tmp;
	}

	/**
	 * Writes an int length, then each element in the encoding the writer gives its type.
	 */
	public static void write(Writer writer, byte[] array) throws Exception {
		write(writer, new ByteAccess(array));
	}

	/**
	 * Output is smaller than write's when equal values sit next to each other; it is read back by
	 * the same readByteArray.
	 */
	public static void writeRLE(Writer writer, byte[] array) throws Exception
	{
		writeRLE(writer, new ByteAccess(array));
	}

	/**
	 * ByteAccess(0) serves only as a template that read replicates at the needed size. Both the
	 * plain and the run-length layout are accepted.
	 */
	public static byte[] readByteArray(Reader reader) throws Exception {
		return (byte[])read(reader, new ByteAccess(0));
	}

	/**
	 * Each call wraps the stream in a new OutputStreamWriter, and nothing on this path flushes the
	 * stream.
	 */
	public static void writeRLE(OutputStream os, byte[] a) throws Exception {
		writeRLE(new OutputStreamWriter(os), a);
	}

	public static void write(OutputStream os, byte[] a) throws Exception {
		write(new OutputStreamWriter(os), a);
	}

	public static byte[] readByteArray(InputStream is) throws Exception {
		return readByteArray(new InputStreamReader(is));
	}

	// Short
	public static short[] addSorted(short[] array, short elem,
		boolean failOnDuplicate)
	{
		// Boxes elem as Short so the generic code can store it through setObject. The caller must
		// replace its reference with the returned array.
		return (short[])addSorted(new ShortAccess(array), new Short(elem),
					  failOnDuplicate);
	}

	public static int binaryFind(short[] array, short elem, int index,
		int length)
	{
		return binaryFind(new ShortAccess(array), new Short(elem), index,
				  length);
	}

	/**
	 * When values repeat, Arrays.binarySearch may return any one of their indices. The ranged
	 * overload's halving also picks one without favouring the first.
	 */
	public static int binaryFind(short[] array, short elem) {
		assert assertSorted(new ShortAccess(array), 0, array.length);
		return Arrays.binarySearch(array, elem);
	}

	public static short[] clone(short[] array) {
		return (short[])(array == null ? null : clone(new ShortAccess(array),
							      0, array.length));
	}

	public static boolean equals(short[] array1, short[] array2) {
		return Arrays.equals(array1, array2);
	}

	public static boolean equals(short[] array1, int index1, short[] array2,
		int index2, int length)
	{
		return equals(new ShortAccess(array1), index1, new ShortAccess(array2),
			      index2, length);
	}

	public static int find(short[] array, short elem, int index, int length) {
		return find(new ShortAccess(array), new Short(elem), index, length);
	}

	public static int find(short[] array, short elem) {
		return find(array, elem, 0, array.length);
	}

	public static void fill(short[] array, short elem, int index, int length)
	{
		assert assertArguments(new ShortAccess(array), index, length);
		Arrays.fill(array, index, index + length, elem);
	}

	public static void fill(short[] array, short elem) {
		fill(array, elem, 0, array.length);
	}

	/**
	 * The generic min asserts the arguments itself, so this wrapper needs no separate check.
	 */
	public static int min(short[] array, int index, int length) {
		return min(new ShortAccess(array), index, length);
	}

	public static int min(short[] array) {
		return min(array, 0, array.length);
	}

	public static int max(short[] array, int index, int length) {
		return max(new ShortAccess(array), index, length);
	}

	public static int max(short[] array) {
		return max(array, 0, array.length);
	}

	public static short[] realloc(short[] array, int newLength) {
		if (array == null) {
			array = new short[newLength];
		} else if (newLength != array.length) {
			short[] n = new short[newLength];

			System.arraycopy(array, 0, n, 0, Math.min(array.length, n.length));
			array = n;
		}
		return array;
	}

	public static void reverse(short[] array, int index, int length) {
		reverse(new ShortAccess(array), index, length);
	}

	public static void reverse(short[] array) {
		reverse(array, 0, array.length);
	}

	public static short[] remove(short[] array, int index, int length,
		boolean copy)
	{
		return (short[])remove(new ShortAccess(array), index, length, copy);
	}

	/**
	 * Removes exactly one element; copy has the same meaning as in the ranged overload.
	 */
	public static short[] remove(short[] array, int index, boolean copy) {
		return remove(array, index, 1, copy);
	}

	public static short[] removeDuplicates(short[] array, int index, int length)
	{
		return (short[])removeDuplicates(new ShortAccess(array), index, length);
	}

	public static short[] removeDuplicates(short[] array) {
		return removeDuplicates(array, 0, array.length);
	}

	public static void sort(short[] array, int index, int length) {
		assert assertArguments(new ShortAccess(array), index, length);
		Arrays.sort(array, index, index + length);
	}

	public static void sort(short[] array) {
		sort(array, 0, array.length);
	}

	public static short[] subarray(short[] array, int index, int length) {
		return (short[])clone(new ShortAccess(array), index, length);
	}

	public static void swap(short[] array, int element1, int element2) {
		assert assertArguments(new ShortAccess(array), element1, 1);
		assert assertArguments(new ShortAccess(array), element2, 1);
		if (element1 == element2) {
			return;
		}
		short tmp = array[element1];

		array[element1] = array[element2];
		array[element2] = tmp;
	}

	public static void write(Writer writer, short[] array) throws Exception {
		write(writer, new ShortAccess(array));
	}

	public static void writeRLE(Writer writer, short[] array) throws Exception
	{
		writeRLE(writer, new ShortAccess(array));
	}

	/**
	 * A negative stored length selects the run-length layout.
	 */
	public static short[] readShortArray(Reader reader) throws Exception {
		return (short[])read(reader, new ShortAccess(0));
	}

	public static void write(OutputStream os, short[] a) throws Exception {
		write(new OutputStreamWriter(os), a);
	}

	public static void writeRLE(OutputStream os, short[] a) throws Exception {
		writeRLE(new OutputStreamWriter(os), a);
	}

	public static short[] readShortArray(InputStream is) throws Exception {
		return readShortArray(new InputStreamReader(is));
	}

	// Integer
	public static int[] addSorted(int[] array, int elem,
		boolean failOnDuplicate)
	{
		// Insertion shifts every element from the insertion point up by one, so building a sorted
		// array this way costs a full copy per element.
		return (int[])addSorted(new IntegerAccess(array), new Integer(elem),
					failOnDuplicate);
	}

	public static int binaryFind(int[] array, int elem, int index, int length)
	{
		return binaryFind(new IntegerAccess(array), new Integer(elem), index,
				  length);
	}

	public static int binaryFind(int[] array, int elem) {
		assert assertSorted(new IntegerAccess(array), 0, array.length);
		return Arrays.binarySearch(array, elem);
	}

	public static int[] clone(int[] array) {
		return (int[])(array == null ? null : clone(new IntegerAccess(array), 0,
							    array.length));
	}

	public static boolean equals(int[] array1, int[] array2) {
		return Arrays.equals(array1, array2);
	}

	public static boolean equals(int[] array1, int index1, int[] array2,
		int index2, int length)
	{
		return equals(new IntegerAccess(array1), index1, new IntegerAccess(array2),
			      index2, length);
	}

	public static int find(int[] array, int elem, int index, int length) {
		return find(new IntegerAccess(array), new Integer(elem), index, length);
	}

	public static int find(int[] array, int elem) {
		return find(array, elem, 0, array.length);
	}

	public static void fill(int[] array, int elem, int index, int length) {
		assert assertArguments(new IntegerAccess(array), index, length);
		Arrays.fill(array, index, index + length, elem);
	}

	public static void fill(int[] array, int elem) {
		fill(array, elem, 0, array.length);
	}

	/**
	 * Example: {5,2,2} gives 1, the first of the two smallest values.
	 */
	public static int min(int[] array, int index, int length) {
		return min(new IntegerAccess(array), index, length);
	}

	public static int min(int[] array) {
		return min(array, 0, array.length);
	}

	/**
	 * Example: {4,9,9} gives 1, because a later equal value never replaces the current maximum.
	 */
	public static int max(int[] array, int index, int length) {
		return max(new IntegerAccess(array), index, length);
	}

	public static int max(int[] array) {
		return max(array, 0, array.length);
	}

	/**
	 * The result may be the argument itself, so callers must use the return value rather than
	 * assume a copy was made.
	 */
	public static int[] realloc(int[] array, int newLength) {
		if (array == null) {
			array = new int[newLength];
		} else if (newLength != array.length) {
			int[] n = new int[newLength];

			System.arraycopy(array, 0, n, 0, Math.min(array.length, n.length));
			array = n;
		}
		return array;
	}

	public static void reverse(int[] array, int index, int length) {
		reverse(new IntegerAccess(array), index, length);
	}

	public static void reverse(int[] array) {
		reverse(array, 0, array.length);
	}

	public static int[] remove(int[] array, int index, int length,
		boolean copy)
	{
		return (int[])remove(new IntegerAccess(array), index, length, copy);
	}

	public static int[] remove(int[] array, int index, boolean copy) {
		return remove(array, index, 1, copy);
	}

	/**
	 * Example: {3,1,3}. The first pass finds 3 > 1, so the range is not ascending. The second pass
	 * then finds the later 3, removes it, and returns {3,1}.
	 */
	public static int[] removeDuplicates(int[] array, int index, int length) {
		return (int[])removeDuplicates(new IntegerAccess(array), index, length);
	}

	public static int[] removeDuplicates(int[] array) {
		return removeDuplicates(array, 0, array.length);
	}

	public static void sort(int[] array, int index, int length) {
		assert assertArguments(new IntegerAccess(array), index, length);
		Arrays.sort(array, index, index + length);
	}

	public static void sort(int[] array) {
		sort(array, 0, array.length);
	}

	public static int[] subarray(int[] array, int index, int length) {
		return (int[])clone(new IntegerAccess(array), index, length);
	}

	public static void swap(int[] array, int element1, int element2) {
		assert assertArguments(new IntegerAccess(array), element1, 1);
		assert assertArguments(new IntegerAccess(array), element2, 1);
		if (element1 == element2) {
			return;
		}
		int tmp = array[element1];

		array[element1] = array[element2];
		array[element2] = tmp;
	}

	public static void write(Writer writer, int[] array) throws Exception {
		write(writer, new IntegerAccess(array));
	}

	/**
	 * Runs longer than Short.MAX_VALUE are split into several runs by the generic writer.
	 */
	public static void writeRLE(Writer writer, int[] array) throws Exception {
		writeRLE(writer, new IntegerAccess(array));
	}

	/**
	 * The result holds exactly the stored number of elements, because the growth in ensureCapacity
	 * never exceeds that count.
	 */
	public static int[] readIntegerArray(Reader reader) throws Exception {
		return (int[])read(reader, new IntegerAccess(0));
	}

	public static void write(OutputStream os, int[] a) throws Exception {
		write(new OutputStreamWriter(os), a);
	}

	public static void writeRLE(OutputStream os, int[] a) throws Exception {
		writeRLE(new OutputStreamWriter(os), a);
	}

	public static int[] readIntegerArray(InputStream is) throws Exception {
		return readIntegerArray(new InputStreamReader(is));
	}

	// Long
	public static long[] addSorted(long[] array, long elem,
		boolean failOnDuplicate)
	{
		// elem is boxed as Long so it can pass through the generic Number-based code unchanged.
		return (long[])addSorted(new LongAccess(array), new Long(elem),
					 failOnDuplicate);
	}

	public static int binaryFind(long[] array, long elem, int index, int length)
	{
		return binaryFind(new LongAccess(array), new Long(elem), index, length);
	}

	public static int binaryFind(long[] array, long elem) {
		assert assertSorted(new LongAccess(array), 0, array.length);
		return Arrays.binarySearch(array, elem);
	}

	public static long[] clone(long[] array) {
		return (long[])(array == null ? null : clone(new LongAccess(array), 0,
							     array.length));
	}

	public static boolean equals(long[] array1, long[] array2) {
		return Arrays.equals(array1, array2);
	}

	public static boolean equals(long[] array1, int index1, long[] array2,
		int index2, int length)
	{
		return equals(new LongAccess(array1), index1, new LongAccess(array2),
			      index2, length);
	}

	public static int find(long[] array, long elem, int index, int length) {
		return find(new LongAccess(array), new Long(elem), index, length);
	}

	public static int find(long[] array, long elem) {
		return find(array, elem, 0, array.length);
	}

	public static void fill(long[] array, long elem, int index, int length) {
		assert assertArguments(new LongAccess(array), index, length);
		Arrays.fill(array, index, index + length, elem);
	}

	public static void fill(long[] array, long elem) {
		fill(array, elem, 0, array.length);
	}

	/**
	 * Returns an int index even for long values; the values themselves are never narrowed.
	 */
	public static int min(long[] array, int index, int length) {
		return min(new LongAccess(array), index, length);
	}

	public static int min(long[] array) {
		return min(array, 0, array.length);
	}

	public static int max(long[] array, int index, int length) {
		return max(new LongAccess(array), index, length);
	}

	public static int max(long[] array) {
		return max(array, 0, array.length);
	}

	public static long[] realloc(long[] array, int newLength) {
		if (array == null) {
			array = new long[newLength];
		} else if (newLength != array.length) {
			long[] n = new long[newLength];

			System.arraycopy(array, 0, n, 0, Math.min(array.length, n.length));
			array = n;
		}
		return array;
	}

	public static void reverse(long[] array, int index, int length) {
		reverse(new LongAccess(array), index, length);
	}

	public static void reverse(long[] array) {
		reverse(array, 0, array.length);
	}

	/**
	 * Example: {1,2,3,4} with index 1 and length 2 gives a new {1,4} when copy is true. When copy
	 * is false, the same four-slot array comes back starting {1,4}.
	 */
	public static long[] remove(long[] array, int index, int length,
		boolean copy)
	{
		return (long[])remove(new LongAccess(array), index, length, copy);
	}

	public static long[] remove(long[] array, int index, boolean copy) {
		return remove(array, index, 1, copy);
	}

	public static long[] removeDuplicates(long[] array, int index, int length)
	{
		return (long[])removeDuplicates(new LongAccess(array), index, length);
	}

	public static long[] removeDuplicates(long[] array) {
		return removeDuplicates(array, 0, array.length);
	}

	public static void sort(long[] array, int index, int length) {
		assert assertArguments(new LongAccess(array), index, length);
		Arrays.sort(array, index, index + length);
	}

	public static void sort(long[] array) {
		sort(array, 0, array.length);
	}

	public static long[] subarray(long[] array, int index, int length) {
		return (long[])clone(new LongAccess(array), index, length);
	}

	/**
	 * Equal indices return at once; otherwise the two slots are exchanged through a temporary.
	 */
	public static void swap(long[] array, int element1, int element2) {
		assert assertArguments(new LongAccess(array), element1, 1);
		assert assertArguments(new LongAccess(array), element2, 1);
		if (element1 == element2) {
			return;
		}
		long tmp = array[element1];

		array[element1] = array[element2];
		array[element2] = tmp;
	}

	public static void write(Writer writer, long[] array) throws Exception {
		write(writer, new LongAccess(array));
	}

	public static void writeRLE(Writer writer, long[] array) throws Exception {
		writeRLE(writer, new LongAccess(array));
	}

	/**
	 * Each element is read with the reader's long encoding after the length or run headers.
	 */
	public static long[] readLongArray(Reader reader) throws Exception {
		return (long[])read(reader, new LongAccess(0));
	}

	public static void write(OutputStream os, long[] a) throws Exception {
		write(new OutputStreamWriter(os), a);
	}

	public static void writeRLE(OutputStream os, long[] a) throws Exception {
		writeRLE(new OutputStreamWriter(os), a);
	}

	public static long[] readLongArray(InputStream is) throws Exception {
		return readLongArray(new InputStreamReader(is));
	}

	// Float
	public static float[] addSorted(float[] array, float elem,
		boolean failOnDuplicate)
	{
		// Insertion position depends on the adapter's compare for floats, not on Arrays, so its
		// ordering rules govern where NaN or -0.0f lands.
		return (float[])addSorted(new FloatAccess(array), new Float(elem),
					  failOnDuplicate);
	}

	public static int binaryFind(float[] array, float elem, int index,
		int length)
	{
		return binaryFind(new FloatAccess(array), new Float(elem), index, length);
	}

	/**
	 * Arrays.binarySearch orders floats as Float.compare does, so -0.0f sorts before 0.0f and NaN
	 * after every other value.
	 */
	public static int binaryFind(float[] array, float elem) {
		assert assertSorted(new FloatAccess(array), 0, array.length);
		return Arrays.binarySearch(array, elem);
	}

	public static float[] clone(float[] array) {
		return (float[])(array == null ? null : clone(new FloatAccess(array), 0,
							      array.length));
	}

	/**
	 * Arrays.equals compares floats by their bit patterns, so NaN equals NaN while 0.0f and -0.0f
	 * differ.
	 */
	public static boolean equals(float[] array1, float[] array2) {
		return Arrays.equals(array1, array2);
	}

	public static boolean equals(float[] array1, int index1, float[] array2,
		int index2, int length)
	{
		return equals(new FloatAccess(array1), index1, new FloatAccess(array2),
			      index2, length);
	}

	public static int find(float[] array, float elem, int index, int length) {
		return find(new FloatAccess(array), new Float(elem), index, length);
	}

	public static int find(float[] array, float elem) {
		return find(array, elem, 0, array.length);
	}

	public static void fill(float[] array, float elem, int index, int length) {
		assert assertArguments(new FloatAccess(array), index, length);
		Arrays.fill(array, index, index + length, elem);
	}

	public static void fill(float[] array, float elem) {
		fill(array, elem, 0, array.length);
	}

	public static int min(float[] array, int index, int length) {
		return min(new FloatAccess(array), index, length);
	}

	public static int min(float[] array) {
		return min(array, 0, array.length);
	}

	public static int max(float[] array, int index, int length) {
		return max(new FloatAccess(array), index, length);
	}

	public static int max(float[] array) {
		return max(array, 0, array.length);
	}

	public static float[] realloc(float[] array, int newLength) {
		if (array == null) {
			array = new float[newLength];
		} else if (newLength != array.length) {
			float[] n = new float[newLength];

			System.arraycopy(array, 0, n, 0, Math.min(array.length, n.length));
			array = n;
		}
		return array;
	}

	public static void reverse(float[] array, int index, int length) {
		reverse(new FloatAccess(array), index, length);
	}

	public static void reverse(float[] array) {
		reverse(array, 0, array.length);
	}

	public static float[] remove(float[] array, int index, int length,
		boolean copy)
	{
		return (float[])remove(new FloatAccess(array), index, length, copy);
	}

	public static float[] remove(float[] array, int index, boolean copy) {
		return remove(array, index, 1, copy);
	}

	public static float[] removeDuplicates(float[] array, int index, int length)
	{
		return (float[])removeDuplicates(new FloatAccess(array), index, length);
	}

	public static float[] removeDuplicates(float[] array) {
		return removeDuplicates(array, 0, array.length);
	}

	/**
	 * Arrays.sort uses the Float.compare total order, placing -0.0f before 0.0f and NaN values
	 * last.
	 */
	public static void sort(float[] array, int index, int length) {
		assert assertArguments(new FloatAccess(array), index, length);
		Arrays.sort(array, index, index + length);
	}

	public static void sort(float[] array) {
		sort(array, 0, array.length);
	}

	public static float[] subarray(float[] array, int index, int length) {
		return (float[])clone(new FloatAccess(array), index, length);
	}

	public static void swap(float[] array, int element1, int element2) {
		assert assertArguments(new FloatAccess(array), element1, 1);
		assert assertArguments(new FloatAccess(array), element2, 1);
		if (element1 == element2) {
			return;
		}
		float tmp = array[element1];

		array[element1] = array[element2];
		array[element2] = tmp;
	}

	public static void write(Writer writer, float[] array) throws Exception {
		write(writer, new FloatAccess(array));
	}

	public static void writeRLE(Writer writer, float[] array) throws Exception {
		writeRLE(writer, new FloatAccess(array));
	}

	/**
	 * Float values are read through the reader's float encoding, one per literal element or one
	 * per repeated run.
	 */
	public static float[] readFloatArray(Reader reader) throws Exception {
		return (float[])read(reader, new FloatAccess(0));
	}

	public static void write(OutputStream os, float[] a) throws Exception {
		write(new OutputStreamWriter(os), a);
	}

	public static void writeRLE(OutputStream os, float[] a) throws Exception {
		writeRLE(new OutputStreamWriter(os), a);
	}

	public static float[] readFloatArray(InputStream is) throws Exception {
		return readFloatArray(new InputStreamReader(is));
	}

	// Double
	public static double[] addSorted(double[] array, double elem,
		boolean failOnDuplicate)
	{
		// elem is boxed as Double for the generic insertion, which uses the adapter's compare to
		// place it.
		return (double[])addSorted(new DoubleAccess(array), new Double(elem),
					   failOnDuplicate);
	}

	public static int binaryFind(double[] array, double elem, int index,
		int length)
	{
		return binaryFind(new DoubleAccess(array), new Double(elem), index,
				  length);
	}

	/**
	 * Uses Double.compare ordering through Arrays.binarySearch, which matches what Arrays.sort
	 * produces for the same array.
	 */
	public static int binaryFind(double[] array, double elem) {
		assert assertSorted(new DoubleAccess(array), 0, array.length);
		return Arrays.binarySearch(array, elem);
	}

	public static double[] clone(double[] array) {
		return (double[])(array == null ? null : clone(new DoubleAccess(array),
							       0, array.length));
	}

	/**
	 * Arrays.equals compares doubles by their bit patterns, so NaN equals NaN and 0.0 differs from
	 * -0.0.
	 */
	public static boolean equals(double[] array1, double[] array2) {
		return Arrays.equals(array1, array2);
	}

	public static boolean equals(double[] array1, int index1, double[] array2,
		int index2, int length)
	{
		return equals(new DoubleAccess(array1), index1, new DoubleAccess(array2),
			      index2, length);
	}

	public static int find(double[] array, double elem, int index, int length) {
		return find(new DoubleAccess(array), new Double(elem), index, length);
	}

	public static int find(double[] array, double elem) {
		return find(array, elem, 0, array.length);
	}

	public static void fill(double[] array, double elem, int index, int length)
	{
		assert assertArguments(new DoubleAccess(array), index, length);
		Arrays.fill(array, index, index + length, elem);
	}

	public static void fill(double[] array, double elem) {
		fill(array, elem, 0, array.length);
	}

	public static int min(double[] array, int index, int length) {
		return min(new DoubleAccess(array), index, length);
	}

	public static int min(double[] array) {
		return min(array, 0, array.length);
	}

	public static int max(double[] array, int index, int length) {
		return max(new DoubleAccess(array), index, length);
	}

	public static int max(double[] array) {
		return max(array, 0, array.length);
	}

	/**
	 * Shrinking keeps the leading elements and drops the rest; growing pads with 0.0.
	 */
	public static double[] realloc(double[] array, int newLength) {
		if (array == null) {
			array = new double[newLength];
		} else if (newLength != array.length) {
			double[] n = new double[newLength];

			System.arraycopy(array, 0, n, 0, Math.min(array.length, n.length));
			array = n;
		}
		return array;
	}

	public static void reverse(double[] array, int index, int length) {
		reverse(new DoubleAccess(array), index, length);
	}

	public static void reverse(double[] array) {
		reverse(array, 0, array.length);
	}

	public static double[] remove(double[] array, int index, int length,
		boolean copy)
	{
		return (double[])remove(new DoubleAccess(array), index, length, copy);
	}

	public static double[] remove(double[] array, int index, boolean copy) {
		return remove(array, index, 1, copy);
	}

	public static double[] removeDuplicates(double[] array, int index,
		int length)
	{
		return (double[])removeDuplicates(new DoubleAccess(array), index, length);
	}

	public static double[] removeDuplicates(double[] array) {
		return removeDuplicates(array, 0, array.length);
	}

	public static void sort(double[] array, int index, int length) {
		assert assertArguments(new DoubleAccess(array), index, length);
		Arrays.sort(array, index, index + length);
	}

	public static void sort(double[] array) {
		sort(array, 0, array.length);
	}

	public static double[] subarray(double[] array, int index, int length) {
		return (double[])clone(new DoubleAccess(array), index, length);
	}

	public static void swap(double[] array, int element1, int element2) {
		assert assertArguments(new DoubleAccess(array), element1, 1);
		assert assertArguments(new DoubleAccess(array), element2, 1);
		if (element1 == element2) {
			return;
		}
		double tmp = array[element1];

		array[element1] = array[element2];
		array[element2] = tmp;
	}

	public static void write(Writer writer, double[] array) throws Exception {
		write(writer, new DoubleAccess(array));
	}

	public static void writeRLE(Writer writer, double[] array) throws Exception
	{
		writeRLE(writer, new DoubleAccess(array));
	}

	/**
	 * The same read path serves every element type; only the template adapter decides the element
	 * encoding.
	 */
	public static double[] readDoubleArray(Reader reader) throws Exception {
		return (double[])read(reader, new DoubleAccess(0));
	}

	public static void write(OutputStream os, double[] a) throws Exception {
		write(new OutputStreamWriter(os), a);
	}

	public static void writeRLE(OutputStream os, double[] a) throws Exception {
		writeRLE(new OutputStreamWriter(os), a);
	}

	/**
	 * Wraps the stream in a new InputStreamReader for each call.
	 */
	public static double[] readDoubleArray(InputStream is) throws Exception {
		return readDoubleArray(new InputStreamReader(is));
	}

	// Private implementation
	private static boolean assertArguments(ArrayAccess array, int startOfs,
		int count)
	{
		// Always returns true so the call can sit inside an assert and cost nothing when
		// assertions are off. It checks only for non-null arrays and non-negative offset and
		// count, not that the range fits.
		assert array != null;
		assert array._get() != null;
		assert startOfs >= 0;
		assert count >= 0;
		return true;
	}

	private static boolean assertSorted(ArrayAccess array, int startOfs,
		int count)
	{
		assert assertArguments(array, startOfs, count);
		// Checks each adjacent pair in the range for non-decreasing order; an empty or one-element
		// range passes.
		while (count-- > 1) {
			assert array.compare(startOfs, startOfs + 1) <= 0 : "Array not sorted.";
			startOfs++;
		}
		return true;
	}

	private static Object addSorted(ArrayAccess array, Number elem,
		boolean failOnDuplicate)
	{
		// Searches the whole array, so the result is the insertion slot for the entire array.
		int index = binaryFind(array, elem, 0, array.length());

		if (index >= 0) {
			// if fail on dup, just return original array
			if (failOnDuplicate) {
				return array._get();
			}
		} else {
			// A miss is encoded as -(insertion point + 1); undoing it gives the slot that keeps
			// ascending order. When elem is found and duplicates are allowed, it goes in at the
			// matched slot, ahead of the equal element.
			index = -index - 1;
		}
		// The elements before index are copied unchanged, elem fills the gap, and the rest land
		// one slot higher.
		ArrayAccess newArray = array.replicate(array.length() + 1);

		newArray.copy(0, array, 0, index);
		newArray.setObject(index, elem);
		newArray.copy(index + 1, array, index, array.length() - index);
		return newArray._get();
	}

	private static int binaryFind(ArrayAccess array, Number elem, int startOfs,
		int count)
	{
		assert assertSorted(array, startOfs, count);
		// max is an inclusive last index. With count zero the loop is skipped, and the result is
		// -(startOfs + 1).
		int min = startOfs, max = startOfs + count - 1;

		while (min <= max) {
			int half = (min + max) >> 1;
			// A negative result moves the search right, so its sign reads as array[half] relative
			// to elem.
			int cmp = array.compare(half, elem);

			if (cmp < 0) {
				min = half + 1;
			} else if (cmp > 0) {
				max = half - 1;
			} else {
				return half;
			}
		}
		// When the loop ends, min is the first slot whose element exceeds elem, which is where
		// elem would be inserted. Example: {1,3,5} and 4 end with min 2 and return -3.
		return -(min + 1);
	}

	private static Object clone(ArrayAccess array, int startOfs, int count) {
		assert assertArguments(array, startOfs, count);
		// replicate yields a new array of the same element type with count slots.
		ArrayAccess newArray = array.replicate(count);

		newArray.copy(0, array, startOfs, count);
		return newArray._get();
	}

	private static int find(ArrayAccess array, Number elem, int startOfs,
		int count)
	{
		assert assertArguments(array, startOfs, count);
		while (count-- > 0) {
			if (array.compare(startOfs, elem) == 0) {
				return startOfs;
			}
			startOfs++;
		}
		return -1;
	}

	private static boolean equals(ArrayAccess array1, int startOfs1,
		ArrayAccess array2, int startOfs2, int count)
	{
		// Only the far ends are checked here; negative offsets are not.
		if (startOfs1 + count > array1.length()) {
			return false;
		}

		if (startOfs2 + count > array2.length()) {
			return false;
		}

		while (count-- > 0) {
			if (array1.compare(startOfs1, array2, startOfs2) != 0) {
				return false;
			}
			startOfs1++;
			startOfs2++;
		}
		return true;
	}

	private static int min(ArrayAccess array, int startOfs, int count) {
		assert assertArguments(array, startOfs, count);
		// The first element becomes the initial candidate, and the offset moves to the second.
		int min = startOfs++;

		// The loop makes count-1 comparisons; a later element replaces the candidate only when
		// strictly smaller.
		while (count-- > 1) {
			if (array.compare(min, startOfs) > 0) {
				min = startOfs;
			}
			startOfs++;
		}
		return min;
	}

	private static int max(ArrayAccess array, int startOfs, int count) {
		assert assertArguments(array, startOfs, count);
		int max = startOfs++;

		while (count-- > 1) {
			if (array.compare(max, startOfs) < 0) {
				max = startOfs;
			}
			startOfs++;
		}
		return max;
	}

	private static Object remove(ArrayAccess array, int index, int length,
		boolean copy)
	{
		assert assertArguments(array, index, length);
		if (copy) {
			// The new array leaves out the length slots starting at index; the two copies take the
			// part before and the part after.
			ArrayAccess newArray = array.replicate(array.length() - length);

			newArray.copy(0, array, 0, index);
			newArray.copy(index, array, index + length, array.length() - index -
				      length);
			return newArray._get();
		}
		// The shift covers everything after the removed range up to the array's end, not just a
		// caller's logical range.
		array.copy(index, array, index + length, array.length() - index - length);
		return array._get();
	}

	private static Object removeDuplicates(ArrayAccess array, int index,
		int length)
	{
		assert assertArguments(array, index, length);
		// last is the inclusive end of the range. It shrinks as duplicates are shifted out, while
		// numDupes counts the total removed.
		int last = index + length - 1, numDupes = 0;
		// Stays true only while every neighbouring pair seen is strictly increasing. In that case
		// equal values can only be adjacent, and the quadratic second pass is skipped.
		boolean ascending = true;

		for (int i = index; i < last; i++) {
			int comp = array.compare(i, i + 1);

			if (comp == 0) {
				// Extends the run of equal neighbours starting at i. The comparison that ends the
				// run also feeds the ascending flag.
				int j = i + 1, dupes = 1;

				while (j < last) {
					comp = array.compare(j, j + 1);
					if (comp != 0) {
						ascending = ascending && comp < 0;
						break;
					}
					j++;
					dupes++;
				}

				// Shifts the rest of the array down over the run, so the element after the run now
				// sits at i + 1.
				remove(array, i + 1, dupes, false);
				numDupes += dupes;
				last -= dupes;
			} else {
				ascending = ascending && comp < 0;
			}
		}
		if (!ascending) {
			// Compares each remaining element with every later one in the range, removing later
			// equals in place. end shrinks with each removal so shifted-in elements beyond the
			// range are never compared.
			for (int i = index; i < last; i++) {
				for (int j = i + 1, end = last + 1; j < end;) {
					if (array.compare(i, j) == 0) {
						remove(array, j, 1, false);
						numDupes++;
						last--;
						end--;
					} else {
						j++;
					}
				}
			}
		}
		// Copies from the array's start, not from index, trimming only the numDupes slots left at
		// the end by the in-place shifts.
		return numDupes == 0 ? array._get() : clone(array, 0,
			       array.length() - numDupes);
	}

	private static void reverse(ArrayAccess array, int index, int length) {
		assert assertArguments(array, index, length);
		// Swaps matching pairs from both ends inward; a middle element in an odd-length range
		// stays where it is.
		int i = index, j = index + length - 1;

		while (i < j) {
			array.swap(i++, j--);
		}
	}

	private static int getNumEqual(ArrayAccess array, int index,
		final int lastIndex)
	{
		// Counts the run of equal values starting at index, always at least 1 and never past
		// lastIndex. Example: {4,4,4,7} from 0 gives 3.
		int count = 1;

		index++;
		while (index <= lastIndex && array.compare(index - 1, index) == 0) {
			index++;
			count++;
		}
		return count;
	}

	private static int getNumNotEqual(ArrayAccess array, int index,
		final int lastIndex)
	{
		// A single trailing element forms a non-repeating run of one.
		if (index == lastIndex) {
			return 1;
		}
		// Counts elements from index whose value differs from the next, so a literal run stops
		// before the first element of a following equal run. Example: {1,2,3,3} from 0 gives 2. At
		// the array's end the final element is not counted, so {1,2,3} gives 2, and the 3 later
		// becomes a run of one through the early return above.
		int count = 0;

		index++;
		while (index <= lastIndex && array.compare(index - 1, index) != 0) {
			index++;
			count++;
		}
		return count;
	}

	/**
	 * Run counts are written as shorts. Short.MAX_VALUE fits as a positive repeat count, and its
	 * negation fits as a literal count.
	 */
	private static final int MaxEqualCount = Short.MAX_VALUE;
	private static final int MaxNotEqualCount = Short.MAX_VALUE;
	/**
	 * Caps the first allocation when reading, so an oversized or corrupt length field cannot force
	 * a huge array before any elements arrive.
	 */
	private static final int InitialReadCapacity = 1024;

	private static ArrayAccess ensureCapacity(ArrayAccess array, int needed,
		int len)
	{
		// Growing when needed is already covered returns the same adapter, so most loop iterations
		// do no copying.
		if (needed <= array.length()) {
			return array;
		}
		// Doubles the current size, or jumps to needed if that is larger, but never exceeds len.
		// That cap makes the final array exactly len long. Example: 1024 slots, needed 1025, len
		// 5000 gives 2048. The long arithmetic keeps the doubling from overflowing.
		int cap = (int)Math.min((long)len,
			Math.max((long)needed, 2L * array.length()));
		ArrayAccess grown = array.replicate(cap);

		grown.copy(0, array, 0, array.length());
		return grown;
	}

	private static void write(Writer writer, ArrayAccess array)
		throws Exception
	{
		// A non-negative length here tells read to expect plain element data.
		int len = array.length();

		writer.putInt(len);
		for (int i = 0; i < len; i++) {
			array.write(writer, i);
		}
	}

	private static void writeRLE(Writer writer, ArrayAccess array)
		throws Exception
	{
		// Write length and raw data flag.  A negative length is actually the
		// absolute value of length whose data arrays are run-length encoded.
		int len = array.length();

		// An empty array writes 0, which read treats as a plain array of length zero, so the round
		// trip still works.
		writer.putInt(-len);
		// index by element
		int i = 0, lastIndex = len - 1;

		while (i <= lastIndex) {
			// Each pass writes one run and advances i past it. Example: {7,7,7,1,2} writes -5,
			// then 3 and 7, then -1 and 1, then -1 and 2.
			int numEqual = getNumEqual(array, i, lastIndex);

			if (numEqual > 1) {
				// Full-size chunks go out first; the remainder, possibly 1, is written as its own
				// positive run.
				while (numEqual > MaxEqualCount) {
					writer.putShort((short)MaxEqualCount);
					array.write(writer, i);
					i += MaxEqualCount;
					numEqual -= MaxEqualCount;
				}
				writer.putShort((short)numEqual);
				array.write(writer, i);
				i += numEqual;
			} else {
				// A literal run likewise splits into chunks of at most MaxNotEqualCount elements,
				// each with its own negative header.
				int numNotEqual = getNumNotEqual(array, i, lastIndex);

				while (numNotEqual > MaxNotEqualCount) {
					writer.putShort((short)-MaxNotEqualCount);
					for (int j = 0; j < MaxNotEqualCount; j++) {
						array.write(writer, i++);
					}
					numNotEqual -= MaxNotEqualCount;
				}
				writer.putShort((short)-numNotEqual);
				for (int j = 0; j < numNotEqual; j++) {
					array.write(writer, i++);
				}
			}
		}
	}

	private static Object read(Reader reader, ArrayAccess array)
		throws Exception
	{
		// The sign of this int selects the layout, and its absolute value is the element count.
		int len = reader.getInt();

		if (len < 0) {
			// Negating Integer.MIN_VALUE overflows back to itself, so that value cannot denote a
			// length and is rejected.
			if (len == Integer.MIN_VALUE) {
				throw new IOException("Invalid array length.");
			}
			return readRLE(reader, array, -len);
		}
		// Allocation starts small and grows only as elements are actually read.
		ArrayAccess newArray = array.replicate(Math.min(len, InitialReadCapacity));

		for (int i = 0; i < len; i++) {
			// Example: len 3000 starts at 1024 slots, grows to 2048 at element 1025, and grows to
			// 3000 at element 2049.
			newArray = ensureCapacity(newArray, i + 1, len);
			newArray.read(reader, i);
		}
		return newArray._get();
	}

	private static Object readRLE(Reader reader, ArrayAccess array, int len)
		throws Exception
	{
		// len is already positive here; lastIndex is the last slot the runs must fill.
		ArrayAccess newArray = array.replicate(Math.min(len, InitialReadCapacity));
		int index = 0, lastIndex = len - 1;

		while (index <= lastIndex) {
			short count = reader.getShort();
			// The count stays a short, so a literal header of Short.MIN_VALUE still negates
			// correctly into the int run.
			int run = count > 0 ? count : -count;

			// A zero run would never advance, and a run past len would overflow the declared size,
			// so both are rejected before any element is stored.
			if (run == 0 || run > len - index) {
				throw new IOException("Invalid run length.");
			}
			newArray = ensureCapacity(newArray, index + run, len);

			if (count > 0) {
				// One value is read and stored into every slot of the run.
				Number data = (Number)newArray.read(reader);

				for (; count-- > 0;) {
					newArray.setObject(index++, data);
				}
			} else {
				// A negative header is followed by that many values, each read straight into the
				// next slot.
				int ncount = -count;

				for (; ncount-- > 0;) {
					newArray.read(reader, index++);
				}
			}
		}
		return newArray._get();
	}

	/**
	 * Adapts an OutputStream to the Writer interface by writing each value in DataOutputStream's
	 * big-endian binary form. An existing DataOutputStream is used directly rather than wrapped
	 * again.
	 */
	public static class OutputStreamWriter implements Writer {
		public OutputStreamWriter(OutputStream os) {
			m_os = os;
			m_dos = os instanceof DataOutputStream ? (DataOutputStream)os :
				new DataOutputStream(os);
		}

		public void putByte(byte b) throws Exception {
			m_dos.writeByte(b);
		}

		public void putShort(short s) throws Exception {
			m_dos.writeShort(s);
		}

		public void putInt(int i) throws Exception {
			m_dos.writeInt(i);
		}

		public void putLong(long l) throws Exception {
			m_dos.writeLong(l);
		}

		public void putFloat(float f) throws Exception {
			m_dos.writeFloat(f);
		}

		public void putDouble(double d) throws Exception {
			m_dos.writeDouble(d);
		}

		public void putString(String s) throws Exception {
			// writeUTF stores a two-byte length and modified UTF-8, so a string over 65535 encoded
			// bytes throws.
			m_dos.writeUTF(s);
		}

		/**
		 * Returns the stream given to the constructor, not the DataOutputStream wrapper.
		 */
		public OutputStream getOutputStream() {
			return m_os;
		}

		private final OutputStream m_os;
		private final DataOutputStream m_dos;
		}

		/**
		 * Reads values in DataInputStream's big-endian form, the reverse of OutputStreamWriter. An
		 * existing DataInputStream is used as is.
		 */
		public static class InputStreamReader implements Reader {
			public InputStreamReader(InputStream is) {
				m_is = is;
				m_dis = is instanceof DataInputStream ? (DataInputStream)is :
					new DataInputStream(is);
			}

			public byte getByte() throws Exception {
				return m_dis.readByte();
			}

			public short getShort() throws Exception {
				// readShort throws EOFException when the stream ends mid-value, which ends a
				// truncated readRLE with an exception.
				return m_dis.readShort();
			}

			public int getInt() throws Exception {
				return m_dis.readInt();
			}

			public long getLong() throws Exception {
				return m_dis.readLong();
			}

			public float getFloat() throws Exception {
				return m_dis.readFloat();
			}

			public double getDouble() throws Exception {
				return m_dis.readDouble();
			}

			public String getString() throws Exception {
				return m_dis.readUTF();
			}

			/**
			 * Always throws; a plain InputStream gives this reader no remaining length to report.
			 */
			public int bytesLeft() {
				throw new UnsupportedOperationException();
			}

			/**
			 * Returns the stream given to the constructor, not the DataInputStream wrapper.
			 */
			public InputStream getInputStream() {
				return m_is;
			}

			private final InputStream m_is;
			private final DataInputStream m_dis;
		}
	}
