/*
 * A value handle that can rebuild the field value it encodes.
 */
package com.f1j.data.query.cache;

import com.f1j.data.query.FieldValue;

interface FieldValueHandle extends ValueHandle {
	FieldValue getFieldValue();
}
