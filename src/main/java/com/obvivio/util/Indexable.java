/*
 * Int-keyed get and put access, used by IndirectIndex to translate indices.
 */
package com.obvivio.util;

public interface Indexable {
	Object get(int iIndex);
	void put(int iIndex, Object object);
}
