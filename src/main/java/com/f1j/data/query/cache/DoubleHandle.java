/*
 * Represents a cached number as a double, with NaN reserved to mean null. A Collection holds two
 * prototypes, one for null and one for any other number. Each prototype's setHandle either claims
 * a value by returning itself or declines with null. Handles order with null first, then by value.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.data.query.CacheValue;
import com.f1j.data.query.FieldValue;

abstract class DoubleHandle implements FieldValueHandle, Cloneable {	
	/**
	 * Since NaN marks null, DoubleHandleImpl.setHandle rejects NaN by assertion.
	 */
	private static final double s_null = Double.NaN;	
	private static class DoubleHandleImpl extends DoubleHandle {
		
		protected double m_handle;
		
		public double getHandle() {
			return m_handle;
		}
		
		public DoubleHandle setHandle(double handle) {
			assert !isNullHandle(handle);
			m_handle = handle;
			return this;
		}
	}
	
	private static class NullHandle extends DoubleHandle {	
		public ValueHandle setValue(Object value) {
			assert value instanceof FieldValue;
			// Claims only null field values and declines any other with null.
			return ((FieldValue)value).isNull()? this : null;
		}

		public boolean isNullHandle() {
			return true;
		}
		public double getHandle() {
			return getNullHandle();
		}
				
		public DoubleHandle setHandle(double handle) {
			// For example, setHandle(2.5) returns null and setHandle(NaN) returns this.
			return isNullHandle(handle)? this : null; 
		}
		
		public FieldValue getFieldValue() {
			return CacheValue.createCacheValue();			
		}		

		public String toString() {
			final IndirectValue result = new IndirectValue(super.toString());
			
			assert new Debug.AssertBlock() {
				protected void run() {
					result.set((String)result.get() + "\n handle: (null)\n");
				}
			}.result();
			
			return (String)result.get();
		}
	}
	
	public static class Collection extends ValueHandle.Collection {
		public Collection(ValueHandle[] parent) {
			super(new DoubleHandle[] { new NullHandle(), new DoubleHandleImpl()}, parent);
		}
		
		public DoubleHandle getDoubleHandle(FieldValue fieldValue) {
			return (DoubleHandle)getValueHandle(fieldValue);
		}	
		
		/**
		 * Offers the double to each prototype through setHandle; only NullHandle accepts NaN.
		 */
		public DoubleHandle getDoubleHandle(final double handle) {
			return (DoubleHandle)visit(new Visitor() {
				public ValueHandle visit(ValueHandle valueHandle) {
					return ((DoubleHandle)valueHandle).setHandle(handle);
				}
			});
		}
	}

	/**
	 * Nulls sort first: null against 3.0 gives -1, 3.0 against null gives 1, 2.0 against 5.0 gives
	 * -1. Two nulls need the second test, since NaN == NaN is false.
	 */
	public int compareTo(DoubleHandle other) {
		if( this == other ||
			(isNullHandle() && other.isNullHandle()) ||
			getHandle() == other.getHandle() ) {
			return 0;
		} else if( other.isNullHandle() ) {
			return 1;
		} else if( isNullHandle() || getHandle() < other.getHandle() ) {
			return -1;
		} else {
			return 1;
		}
	}

	public static boolean isNullHandle(double handle) {
		return Double.isNaN(handle);
	}
	
	public static double getNullHandle() {
		return s_null;
	}
	
	public boolean isNullHandle() {
		return false;
	}

	public int compareTo(ValueHandle o) {
		assert o instanceof DoubleHandle;
		return compareTo((DoubleHandle)o);
	}

	public FieldValue getFieldValue() {
		return CacheValue.createCacheValue(getHandle());
	}
	
	public Object getValue() {
		return getFieldValue();
	}
	
	public ValueHandle setValue(Object value) {
		assert value instanceof FieldValue;
		FieldValue fieldValue = (FieldValue)value;
		assert fieldValue.isNumber();
		assert !fieldValue.isNull();
		return setHandle(fieldValue.getDouble());		
	}
	
	public abstract DoubleHandle setHandle(double handle);
	public abstract double getHandle();	
	
	/**
	 * Object.clone copies m_handle, so getValueHandle's copy keeps its value if this handle is
	 * later reset.
	 */
	protected Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			assert Debug.logException(e);
			return null;
		}
	}
	
	public void setHandle(ValueHandle handle) {
		assert handle instanceof DoubleHandle;
		setHandle(((DoubleHandle)handle).getHandle());
	}	
	
	public ValueHandle getValueHandle() {
		return (ValueHandle)clone();
	}
	
	public String toString() {
		final IndirectValue result = new IndirectValue(super.toString());
		
		// The handle line can only be appended when assertions are enabled, since the block is
		// evaluated inside an assert.
		assert new Debug.AssertBlock() {
			protected void run() {
				result.set((String)result.get() + "\n handle:" + getHandle() + " " + Double.toString(getHandle()) + "\n");
			}
		}.result();
		
		return (String)result.get();		
	}
}
