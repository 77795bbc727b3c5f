/*
 * Set of value handles, filled through put and walked by iterator.
 */
package com.f1j.data.query.cache;

import java.util.Iterator;

interface ValueSet {
	
	ValueHandle put(ValueHandle valueAccessor);
	
	Iterator iterator();

}
