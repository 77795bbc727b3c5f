package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.jdbc.querydef.QueryField;

import java.util.List;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings(value = "serial")
abstract class FieldsAbstractTableModel extends AbstractTableModel {
	/**
	 * The grid always has this many fixed rows before any total or criteria rows.
	 */
	protected final int BASE_ROW_COUNT = 5;
	/**
	 * The grid always shows at least this many criteria rows, even when fewer criteria are
	 * defined.
	 */
	protected final int MIN_CRITERIA_ROWS = 6;

	private JDBCQueryDef m_queryDef = null;
	
    /**
     *  @return int 		    current minimum row count
     */
    @Override
    public int getRowCount() {
    	if (m_queryDef == null) {
    		return 0;
    	} else {
    		// aggregation function row only used if aggregation used in at least one field
    		int aggRowsCount = m_queryDef.isUsingAggregation() ? 1 : 0;
    		// with minimum number of criteriarows
    		int crRowsCount = Math.max(MIN_CRITERIA_ROWS, 
									   (m_queryDef.getMaxCriterionLevel()+1)); 
        	// For example, with no aggregation and a highest criterion level of 2, this gives 5 +
        	// 0 + max(6, 3) = 11. With aggregation and level 7, it gives 5 + 1 + 8 = 14.
        	return (BASE_ROW_COUNT + aggRowsCount + crRowsCount);
    	}
    }
    
	/**
	 * Return true if the query is using aggregation.
	 */
	boolean isUsingAggregation() {
		return ((m_queryDef != null) && m_queryDef.isUsingAggregation());
	}
	
	/**
	 * Returns the JDBCQueryDef associated with the model. For subclasses to use.
	 */
	protected JDBCQueryDef getQueryDef() {
		return m_queryDef;
	}
	
	/**
	 * Convert the row index from the one used by the table to the one used by the
	 * model. Will be needed in situations where subclasses want different behavior
	 * depending on the query.
	 * <br>When the query is not using aggregation, the index needs to be
	 * incremented if it's at or past the total row.
	 */
	protected int getLogicalRowIndex(int rowIndex) {
		// Without aggregation the TOTAL row is not shown. Every table row from that position
		// onward therefore maps to the next enum constant.
		if (!isUsingAggregation() && rowIndex >= FieldRowType.TOTAL.ordinal()) {
			return rowIndex + 1;
		} else {
			return rowIndex;
		}
	}
	
	/**
	 * Returns the FieldRowType at the given row index.
	 */
	protected FieldRowType getLogicalRowType(int rowIndex) {
		FieldRowType[] values = FieldRowType.values();
		int logicalIndex = getLogicalRowIndex(rowIndex);
		if (logicalIndex >= 0 && logicalIndex < values.length) {
			return values[logicalIndex];
		} else {
			// Indexes past the last enum constant all report CRITERIA_REST, so the extra criteria
			// rows share one type. A negative index does too.
			return FieldRowType.CRITERIA_REST;
		}
	}
	
	/**
	 * Calculates the criteria level at the specified row.
	 * @param rowIndex
	 * @return the criteria level (0-based)
	 */
	protected int getCriteriaLevel(int rowIndex) {
		// Level 0 is the CRITERIA_FIRST row, and each later criteria row adds one.
		return getLogicalRowIndex(rowIndex) - FieldRowType.CRITERIA_FIRST.ordinal();
	}

	/**
	 * Retrieves the query field at the specified index from the JDBCQueryDef object.
	 * <br>If the index is not valid, null will be returned.
	 * @param index
	 */
	protected QueryField getFieldAt(int index) {
		if (m_queryDef == null) {
			return null;
		}
		List<QueryField> fields = m_queryDef.getFields();
		return ((index >= 0) && (index < fields.size())) ? fields.get(index) : null;
	}

	/**
	 * A field is considered valid unless it refers to a column that is not valid.
	 * @param i the index of the field to be checked
	 * @return true if the field is valid, false otherwise
	 */
	protected boolean isValid(int i) {
		QueryField field = getFieldAt(i);
		if (field != null) {
			ColumnReference columnRef = field.getColumn();
			// Literal and wildcard fields have no column, so they always count as valid.
			return (columnRef != null) ? columnRef.isValid() : true;
		} else {
			return true;
		}
	}

	/**
	 * Override to perform model-specific initialization.
	 * @param queryDef a non-null JDBCQueryDef object
	 */
	void init(JDBCQueryDef queryDef) {
		m_queryDef = queryDef;
	}

	/**
	 * Override to free resources allocated earlier. Subclasses should be sure to
	 * call super.cleanup() in overridden methods.
	 */
	void cleanup() {
		// After this, getRowCount returns 0 and getFieldAt returns null until init is called
		// again.
		m_queryDef = null;
	}
}
