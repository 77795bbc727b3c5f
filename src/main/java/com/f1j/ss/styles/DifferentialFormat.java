/*
 * Stores a sparse set of formatting properties keyed by DifferentialProperty, where a key is
 * present only once a setter has stored it. The bitmask m_applied mirrors which keys are present,
 * and the setters keep the two in step. Some setters skip the store when the value equals a
 * default or when the default is overridden. An inner RW implementation exposes the same object to
 * client code, converting number formats between the RW form and the internal ValueFormat on the
 * way in and out. Copying, equality and hashing walk the map and treat borrowed, copyable and
 * plain values differently.
 */
package com.f1j.ss.styles;

import com.f1j.util.AbstractIndexable;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableConst;
import com.f1j.util.Helpers;
import com.f1j.util.RWBase;
import com.f1j.util.RWValueFormat;
import com.f1j.util.ShareableConst;
import com.f1j.util.ShareableSetElement;
import com.f1j.util.ValueFormat;

import java.util.EnumMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DifferentialFormat extends ShareableSetElement<DifferentialFormat> {

	/**
	 * EnumMap iterates in enum declaration order; a stored null still counts as a set property.
	 */
	private final Map<DifferentialProperty, Object> m_properties;
	/**
	 * Invariant, checked by asserts throughout: a property's bit is set exactly when its key is in
	 * m_properties.
	 */
	private long m_applied;

	// this is the interface that binds the object into client code space
	private class RWDifferentialFormatImpl extends RWBase implements RWDifferentialFormat {

		protected RWDifferentialFormatImpl(RWBase parent) {
			super(parent);
		}

		DifferentialFormat getDifferentialFormat() {
			return DifferentialFormat.this;
		}

		public int getIndex() {
			return DifferentialFormat.this.getIndexerIndex();
		}

		/**
		 * NUMBER_FORMAT arrives as an RWValueFormat and is stored as a ValueFormat; every other
		 * property is stored as passed in.
		 */
		private Object convertInboundValue(DifferentialProperty property, Object value) {
			switch (property) {
				case NUMBER_FORMAT:
					return ValueFormat.fromRWValueFormat((RWValueFormat) value);
				default:
					return value;
			}
		}

		/**
		 * Returns true so the whole check can sit inside an assert and costs nothing when
		 * assertions are off.
		 */
		private boolean assertInboundClass(DifferentialProperty property, Class clazz) {
			switch (property) {
				case NUMBER_FORMAT:
					assert clazz == RWValueFormat.class;
					break;
				default:
					assert clazz == property.getValueClass();
					break;
			}
			return true;
		}

		@SuppressWarnings("unchecked")
		private <T> T convertOutboundValue(DifferentialProperty property, Class<T> clazz, Object value) {
			assert assertInboundClass(property, clazz);
			switch (property) {
				case NUMBER_FORMAT:
					// Wraps the stored ValueFormat in a new RW object each call. A missing entry
					// gives null, which is returned as null.
					return value == null ? null : (T) ((ValueFormat) value).getRWValueFormat(this);
				default:
					return (T) value;
			}
		}

		public void setProperty(DifferentialProperty property, Object value) {
			DifferentialFormat.this.setProperty(property, convertInboundValue(property, value));
		}

		public <T> void setProperty(DifferentialProperty property, T value, T dfltValue) {
			// Both the value and the default are converted first, so the default comparison
			// happens between internal forms.
			DifferentialFormat.this.setProperty(property, convertInboundValue(property, value), convertInboundValue(property, dfltValue));
		}

		public <T> T getProperty(DifferentialProperty property, Class<T> clazz) {
			// Reads the map directly rather than through the outer getProperty, whose assert would
			// reject RWValueFormat.class for NUMBER_FORMAT.
			return convertOutboundValue(property, clazz, m_properties.get(property));
		}

		public boolean appliesProperty(DifferentialProperty property) {
			return DifferentialFormat.this.appliesProperty(property);
		}

		public boolean appliesAnyProperty() {
			return DifferentialFormat.this.appliesAnyProperty();
		}

	}

	// conversion: internal to public interface for get
	public RWDifferentialFormat getRWDifferentialFormat(RWBase parent) {
		return new RWDifferentialFormatImpl(parent);
	}

	// conversion: public interface to internal for set
	public static DifferentialFormat fromRWDifferentialFormat(RWDifferentialFormat diffObj) {
		// Accepts only objects made by getRWDifferentialFormat; any other implementation raises
		// ClassCastException on the cast.
		return diffObj == null ? null : ((RWDifferentialFormatImpl) diffObj).getDifferentialFormat();
	}

	public DifferentialFormat() {
		m_properties = new EnumMap<DifferentialProperty, Object>(DifferentialProperty.class);
		m_applied = 0;
	}

	/**
	 * Starts with an empty map and mask; sharedCopy fills both afterwards.
	 */
	protected DifferentialFormat(DifferentialFormat source, CopyInfo copyInfo) {
		super(source, copyInfo);
		m_properties = new EnumMap<DifferentialProperty, Object>(DifferentialProperty.class);
		m_applied = 0;
	}

	protected DifferentialFormat sharedNewInstance(CopyInfo copyInfo) {
		return new DifferentialFormat(this, copyInfo);
	}

	@SuppressWarnings("unchecked")
	protected void sharedCopy(DifferentialFormat source, CopyInfo copyInfo) {
		super.sharedCopy(source, copyInfo);

		// Clearing first keeps entries that the source lacks from surviving the copy.
		m_properties.clear();
		for ( Entry<DifferentialProperty, Object> e : source.m_properties.entrySet() ) {
			DifferentialProperty property = e.getKey();
			// Borrowed values resolve to the destination's shared copy, copyable values are
			// cloned, and any other value is stored as the same reference.
			if ( property.isBorrowedValue() ) {
				assert property.isCopyableValueClass();
				m_properties.put(property, ((ShareableConst) e.getValue()).getDstCopy(copyInfo));
			} else if ( property.isCopyableValueClass() ) {
				m_properties.put(property, ((CopyableConst) e.getValue()).clone(copyInfo));
			} else {
					m_properties.put(property, e.getValue());
			}
		}

		// Copying the mask as is keeps the invariant, because the map now has exactly the source's
		// keys.
		m_applied = source.m_applied;
	}

	public boolean equals(DifferentialFormat other, CopyInfo copyInfo) {
		// Different sizes or masks reject early, before any value is compared.
		if ( m_properties.size() != other.m_properties.size() || m_applied != other.m_applied ) return false;

		for ( Entry<DifferentialProperty, Object> e : m_properties.entrySet() ) {
			DifferentialProperty property = e.getKey();
			if ( ! other.m_properties.containsKey(property) ) return false;
			if ( property.isCopyableValueClass() ) {
				if ( ! ((CopyableConst) e.getValue()).equals((CopyableConst) other.m_properties.get(property), copyInfo) ) return false;
			} else {
				if ( ! Helpers.equals(e.getValue(), other.m_properties.get(property)) ) return false;
			}
		}

		return true;
	}

	public int hashCode() {
		int hashCode = 0;
		for ( Entry<DifferentialProperty, Object> e : m_properties.entrySet() ) {
			// XOR makes the result independent of iteration order; for example, two formats with
			// the same entries give the same hash.
			hashCode = hashCode ^ Helpers.hashCode(e.getKey()) ^ Helpers.hashCode(e.getValue());
		}
		return hashCode;
	}

	public Set<DifferentialProperty> propertySet() {
		// The returned set is a view backed by the map, not a copy.
		return m_properties.keySet();
	}

	public void setProperty(DifferentialProperty property, Object value) {
		assert value == null || property.getValueClass().isAssignableFrom(value.getClass());
		m_properties.put(property, value);
		// No method clears a bit, so once set, a property stays applied.
		m_applied |= property.getBitMask();
		assert ((m_applied & property.getBitMask()) != 0) == m_properties.containsKey(property);
	}

	public <T> void setProperty(DifferentialProperty property, T value, T dfltValue) {
		assert value == null || property.getValueClass().isAssignableFrom(value.getClass());
		// Example: value 10 with default 10 stores nothing, leaving the property unapplied or
		// keeping its earlier value.
		if ( ! Helpers.equals(value, dfltValue) ) {
			m_properties.put(property, value);
			m_applied |= property.getBitMask();
		}
		assert ((m_applied & property.getBitMask()) != 0) == m_properties.containsKey(property);
	}

	public void setProperty(boolean isDefaultOverridden, DifferentialProperty property, Object value) {
		assert value == null || property.getValueClass().isAssignableFrom(value.getClass());
		// When the default is overridden, nothing is stored and the property's state is unchanged.
		if ( ! isDefaultOverridden ) {
			m_properties.put(property, value);
			m_applied |= property.getBitMask();
		}
		assert ((m_applied & property.getBitMask()) != 0) == m_properties.containsKey(property);
	}

	public <T> void setProperty(boolean isDefaultOverridden, DifferentialProperty property, T value, T dfltValue) {
		assert value == null || property.getValueClass().isAssignableFrom(value.getClass());
		// Stores only if the default is not overridden and the value differs from the default.
		if ( ! isDefaultOverridden && ! Helpers.equals(value, dfltValue) ) {
			m_properties.put(property, value);
			m_applied |= property.getBitMask();
		}
		assert ((m_applied & property.getBitMask()) != 0) == m_properties.containsKey(property);
	}

	@SuppressWarnings("unchecked")
	public <E> E getProperty(DifferentialProperty property, Class<E> clazz) {
		assert property.getValueClass() == clazz;
		assert  ((m_applied & property.getBitMask()) != 0) == m_properties.containsKey(property);
		// Gives null both for an absent property and for a stored null; appliesProperty tells them
		// apart.
		return (E) m_properties.get(property);
	}

	private boolean appliesAnyProperty() {
		// Tests map emptiness, which matches a zero mask under the invariant.
		return ! m_properties.isEmpty();
	}

	public boolean appliesProperty(DifferentialProperty property) {
		assert  ((m_applied & property.getBitMask()) != 0) == m_properties.containsKey(property);
		return (m_applied & property.getBitMask()) != 0;
	}

	public boolean appliesFamily(DifferentialPropertyFamily family) {
		// Linear scan over the set keys; it is true if any one of them belongs to the family.
		for ( DifferentialProperty property : m_properties.keySet() ) if ( property.getFamily() == family ) return true;
		return false;
	}

	public boolean hitIndexer() {
		// Stops if the base class reports a hit; otherwise it hits every indexable value and
		// returns false.
		if ( super.hitIndexer() ) return true;
		for ( Entry<DifferentialProperty, Object> e : m_properties.entrySet() ) {
			if ( e.getKey().isIndexableValueClass() ) Helpers.hitIndexer((AbstractIndexable) e.getValue());
		}
		return false;
	}

}
