package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;

/**
 * A Filter that selects by layout rather than by name: the fields of the row (1) or column (2)
 * area that stand at the given positions, the items of those fields at the given positions, and
 * the given line types. Positions are the Rule.kPosition* bits (first of many, odd, even, last of
 * many, only one) and line types the Filter.k*Lines bits. The auto-formats build their rules with
 * it.
 */
public class PositionalFilter extends Filter {

	private final short m_area;
	private final int m_fieldPositions;
	private final int m_itemPositions;
	private final int m_lineTypes;

	/**
	 * @param area 1 for the row area, 2 for the column area
	 * @param fieldPositions the Rule.kPosition* bits of the fields selected in the area
	 * @param itemPositions the Rule.kPosition* bits of the items selected in each such field
	 * @param lineTypes the Filter line type bits the selection applies to
	 */
	public PositionalFilter(short area, int fieldPositions, int itemPositions, int lineTypes) {
		m_area = area;
		m_fieldPositions = fieldPositions;
		m_itemPositions = itemPositions;
		m_lineTypes = lineTypes;
	}

	@Override
	boolean isPositional() {
		return true;
	}

	/**
	 * It names no field or item, so nothing it refers to can go away.
	 */
	@Override
	boolean isUnused() {
		return false;
	}

	/**
	 * Marks the fields at the filter's positions as hit and selected for its line types, and
	 * their items at the filter's item positions. Returns false when no field was hit.
	 */
	@Override
	boolean hitItems(PivotRangeImpl pivot) {
		RCArea area = m_area == 1 ? pivot.getRowArea() : pivot.getColumnArea();
		int count = area.getFieldCount();
		boolean hit = false;
		for (int i = 0; i < count; i++) {
			if ((m_fieldPositions & getPosition(i, count)) != 0) {
				PivotField field = area.getField(i);
				if (field.setHitItems(m_itemPositions)) {
					field.setHit(m_lineTypes | PivotField.kHitMaskSelected);
					hit = true;
				}
			}
		}
		return hit;
	}

	/**
	 * Formula rules select line items by field and item, so a positional filter never applies to
	 * them.
	 */
	@Override
	boolean appliesToLineItems(PivotRangeImpl pivot, int lineType, int lineFlags) {
		return false;
	}

	@Override
	boolean matches(Filter that) {
		if (!that.isPositional() || !(that instanceof PositionalFilter)) {
			return false;
		}
		PositionalFilter other = (PositionalFilter) that;
		return m_area == other.m_area
				&& m_fieldPositions == other.m_fieldPositions
				&& m_itemPositions == other.m_itemPositions
				&& m_lineTypes == other.m_lineTypes;
	}

	@Override
	AbstractField getAbstractField() {
		return null;
	}

	@Override
	boolean anyMatch(AbstractField field, AbstractItem item) {
		return false;
	}

	@Override
	void setItemsUsed() {
	}

	/**
	 * A position has no name in a formula, so the name is empty.
	 */
	@Override
	CharBuffer getName(PivotRangeImpl pivot) {
		return new CharBuffer();
	}

	@Override
	boolean meetsCriteria(RCArea area, LineItem.Record record, int elem) {
		return false;
	}

	@Override
	void finishRead() {
	}

	/**
	 * The position bit of field index of count fields: one field is kPositionOnly1; of several the
	 * first is kPositionFirstOfMany, the last kPositionLastOfMany, and those between alternate
	 * kPositionOdd and kPositionEven, as the items do in FieldImpl.setHitItems.
	 */
	private static int getPosition(int index, int count) {
		if (count == 1) {
			return Rule.kPositionOnly1;
		}
		if (index == 0) {
			return Rule.kPositionFirstOfMany;
		}
		if (index == count - 1) {
			return Rule.kPositionLastOfMany;
		}
		return (index % 2) != 0 ? Rule.kPositionOdd : Rule.kPositionEven;
	}
}
