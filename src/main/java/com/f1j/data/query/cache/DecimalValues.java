/*
 * Stores decimals through the string store: each BigDecimal is written as its toString text and
 * parsed back with new BigDecimal in get, iterator and getUniqueElements. Null values pass through
 * unchanged both ways.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.Collections;
import com.f1j.data.query.CacheValue;
import com.f1j.data.query.FieldValue;
import com.f1j.util.Group;
import com.f1j.util.QualifiedName;

import java.math.BigDecimal;
import java.util.Iterator;

class DecimalValues extends StringValues {
	public DecimalValues(Group source, QualifiedName fileName) {
		super(source, fileName, EType.eDecimal);
	}

	private static FieldValue fromBigDecimal(FieldValue fieldValue) {
		return fieldValue.isNull()? fieldValue : CacheValue.createCacheValue(fieldValue.getDecimal().toString());
	}
	
	/**
	 * For example, 1.50 is stored as "1.50" and comes back with the same scale of 2.
	 */
	private static FieldValue toBigDecimal(FieldValue fieldValue) {
		return fieldValue.isNull()? fieldValue: CacheValue.createCacheValue(new BigDecimal(fieldValue.getString()));
	}	
	
	public void put(FieldValue fieldValue) {
		super.put(fromBigDecimal(fieldValue));
	}
	
	public FieldValue get(int row) {
		return toBigDecimal(super.get(row));
	}
	
	public Iterator iterator() {
		return Collections.collect(super.iterator(), new Collections.Collector() {
			public Object collect(Object obj) {
				return toBigDecimal((FieldValue)obj);
			}
		});
	}
	
	public Iterator getUniqueElements() {
		return Collections.collect(super.getUniqueElements(), new Collections.Collector() {
			public Object collect(Object obj) {
				return toBigDecimal((FieldValue)obj);
			} });
	}
}
