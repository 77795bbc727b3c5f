/*
 * Generic array resizing that keeps the runtime element type of the source array.
 */
package com.f1j.util;

import java.lang.reflect.Array;

public class HelpersEx
{
	public static <T> T[] makeNewArray(T[] oldArray, int newSize)
	{
		@SuppressWarnings("unchecked")
		T[] newArray = (T[]) Array.newInstance(
				oldArray.getClass().getComponentType(), newSize);
		// Copies only the overlap, so shrinking truncates and growing leaves trailing nulls.
		System.arraycopy(oldArray, 0, newArray, 0, Math.min(oldArray.length, newSize));
		return newArray;
	}
}
