package com.f1j.ss.pivot;

import com.f1j.util.Array;
import com.f1j.util.CharBuffer;

/**
 * A Filter that selects by name: some items of one field, or the whole field when it lists no
 * items, on the line types set in its apply flags (bit n for line type n). When the header is
 * selected, the field's labels are selected as well as its data. Rules on the pivot range name
 * pivot fields and their items; rules of calculated items name cache fields and cache items.
 */
public class ItemFilter extends Filter {

	private final Rule m_rule;
	private final AbstractField m_field;
	private final boolean m_isHeaderSelected;
	private int m_applyFlags;
	private final Array<AbstractItem> m_items = new Array<>(AbstractItem.class);

	ItemFilter(Rule rule, AbstractField field, boolean isHeaderSelected) {
		m_rule = rule;
		m_field = field;
		m_isHeaderSelected = isHeaderSelected;
	}

	@Override
	boolean isItemFilter() {
		return true;
	}

	boolean isHeaderSelected() {
		return m_isHeaderSelected;
	}

	Rule getRule() {
		return m_rule;
	}

	int getApplyFlags() {
		return m_applyFlags;
	}

	void setApplyFlags(int applyFlags) {
		m_applyFlags = applyFlags;
	}

	void setAppliesTo(short lineType, boolean applies) {
		if (applies) {
			m_applyFlags |= 1 << lineType;
		}
		else {
			m_applyFlags &= ~(1 << lineType);
		}
	}

	void toggleAppliesTo(short lineType) {
		m_applyFlags ^= 1 << lineType;
	}

	int getItemCount() {
		return m_items.getSize();
	}

	AbstractItem getItem(int index) {
		return m_items.getObject(index);
	}

	/**
	 * An item is listed once; adding it again does nothing.
	 */
	void addItem(AbstractItem item) {
		if (m_items.find(item) < 0) {
			m_items.add(item);
		}
	}

	void removeItem(int index) {
		m_items.delete(index, 1);
	}

	void toggleItem(AbstractItem item) {
		int index = m_items.find(item);
		if (index < 0) {
			m_items.add(item);
		}
		else {
			m_items.delete(index, 1);
		}
	}

	@Override
	AbstractField getAbstractField() {
		return m_field;
	}

	/**
	 * The filter is unused once its field is deleted.
	 */
	@Override
	boolean isUnused() {
		return m_field.isDeleted();
	}

	/**
	 * Marks the field as hit for the filter's line types, and selected when the header is, and
	 * marks its listed items, or all of them when none is listed. Returns false when the field is
	 * in no area.
	 */
	@Override
	boolean hitItems(PivotRangeImpl pivot) {
		PivotField field = getPivotField(pivot);
		if (field == null || field.getArea() == null) {
			return false;
		}
		int hit = m_applyFlags;
		if (m_isHeaderSelected) {
			hit |= PivotField.kHitMaskSelected;
		}
		field.setHit(field.getHit() | hit);
		if (m_items.getSize() == 0) {
			field.setHitItems();
		}
		else {
			field.clearHitItems();
			for (int i = 0; i < m_items.getSize(); i++) {
				m_items.getObject(i).setHit();
			}
		}
		return true;
	}

	/**
	 * A rule of a calculated item applies where its items are: the line of the row or column
	 * element that holds the field must show one of them, on a line type the filter applies to. A
	 * field in neither area does not limit the rule.
	 */
	@Override
	boolean appliesToLineItems(PivotRangeImpl pivot, int rwElement, int colElement) {
		PivotField field = getPivotField(pivot);
		if (field == null) {
			return false;
		}
		AreaImpl area = field.getArea();
		int element;
		if (area == pivot.getRowArea()) {
			element = rwElement;
		}
		else if (area == pivot.getColumnArea()) {
			element = colElement;
		}
		else {
			return true;
		}
		if (element < 0) {
			return false;
		}
		LineItem lineItem = ((RCArea) area).getLineItem(element);
		if ((m_applyFlags & (1 << lineItem.getType())) == 0) {
			return false;
		}
		int index = area.getFieldIndex(field);
		return index >= 0 && index < lineItem.getNumElements() && contains(lineItem.getElement(index));
	}

	/**
	 * The record, filled for the fields of the area up to elem, meets the filter when the filter's
	 * field is not among them or its item there is one of the filter's.
	 */
	@Override
	boolean meetsCriteria(RCArea area, LineItem.Record record, int elem) {
		PivotField field = getPivotField(area.getPivotRange());
		int index = field == null || field.getArea() != area ? -1 : area.getFieldIndex(field);
		if (index < 0 || index > elem) {
			return true;
		}
		return contains(record.get(index));
	}

	@Override
	boolean matches(Filter that) {
		if (!that.isItemFilter()) {
			return false;
		}
		ItemFilter other = (ItemFilter) that;
		if (m_field != other.m_field || m_isHeaderSelected != other.m_isHeaderSelected
				|| m_applyFlags != other.m_applyFlags || getItemCount() != other.getItemCount()) {
			return false;
		}
		for (int i = 0; i < m_items.getSize(); i++) {
			if (other.m_items.find(m_items.getObject(i)) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the filter names the field or lists the item.
	 */
	@Override
	boolean anyMatch(AbstractField field, AbstractItem item) {
		return (field != null && m_field == field) || (item != null && m_items.find(item) >= 0);
	}

	@Override
	void setItemsUsed() {
		for (int i = 0; i < m_items.getSize(); i++) {
			m_items.getObject(i).setUsedIndexFlag();
		}
	}

	/**
	 * The field's name followed by the names of the listed items in brackets, separated by
	 * commas, as a formula names them.
	 */
	@Override
	CharBuffer getName(PivotRangeImpl pivot) {
		CharBuffer name = new CharBuffer();
		CharBuffer fieldName = m_field.getName();
		if (fieldName != null) {
			name.append(fieldName);
		}
		if (m_items.getSize() > 0) {
			name.append('[');
			for (int i = 0; i < m_items.getSize(); i++) {
				if (i > 0) {
					name.append(',');
				}
				CharBuffer itemName = m_items.getObject(i).getName();
				if (itemName != null) {
					name.append(itemName);
				}
			}
			name.append(']');
		}
		return name;
	}

	/**
	 * The field and items are held as objects from the start, so there is nothing to resolve.
	 */
	@Override
	void finishRead() {
	}

	/**
	 * The pivot field the filter names: the field itself, or the pivot range's field of a cache
	 * field.
	 */
	private PivotField getPivotField(PivotRangeImpl pivot) {
		if (m_field instanceof PivotField) {
			return (PivotField) m_field;
		}
		if (m_field instanceof CacheField) {
			return pivot.getField(((CacheField) m_field).getLegacyNewIndex());
		}
		return null;
	}

	/**
	 * Whether the item is listed, directly or, for a pivot field item, through its cache item.
	 */
	private boolean contains(AbstractItem item) {
		if (item == null) {
			return false;
		}
		if (m_items.find(item) >= 0) {
			return true;
		}
		return item instanceof ItemImpl && ((ItemImpl) item).getCacheItem() != null
				&& m_items.find(((ItemImpl) item).getCacheItem()) >= 0;
	}
}
