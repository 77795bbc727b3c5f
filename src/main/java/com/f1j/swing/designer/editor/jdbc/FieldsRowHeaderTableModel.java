package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.JDBCQueryDef;

/**
 * Subclass of {@link FieldsAbstractTableModel} that contains the data for panel that 
 * displays the row labels on the left side of the grid.
 */
@SuppressWarnings(value = "serial")
class FieldsRowHeaderTableModel extends FieldsAbstractTableModel {
	/**
	 * Row labels do not depend on the number of fields, so only queryModified is handled.
	 */
	private JDBCQueryDefQueryListener m_queryListener;
	
	FieldsRowHeaderTableModel() {
		super();
    	m_queryListener = new JDBCQueryDefQueryListener();
	}

	/**
	 * {@inheritDoc}
	 */
	void init(JDBCQueryDef queryDef) {
		super.init(queryDef);
		queryDef.addChangeListener(m_queryListener);
	}

    /**
     * {@inheritDoc}
     */
	void cleanup() {
		// Precondition: init has been called; the query must still be set when the listener is
		// removed.
		getQueryDef().removeChangeListener(m_queryListener);
		super.cleanup();
	}

    /**
     * {@inheritDoc}
     * The row header panel only has one column.
     */
	@Override
    public int getColumnCount() {
        return 1;
    }

    /**
     * {@inheritDoc}
     * Returns null for any column other than the first one.
     * <br>Also note: when aggregation is not used in the query, there is no row for 
     * TOTAL. This affects all row indexes after the TOTAL row and needs to be compensated.
     * That's why {@link #getLogicalRowType(int)} is being called here.
     */
    @Override
    public Object getValueAt(int rowIndex, int colIndex) {
    	if (colIndex != 0) {
    		return null;
    	}
		// The row type itself is the header value. Rows past the enum all report CRITERIA_REST.
		return getLogicalRowType(rowIndex);
    }
    
	private class JDBCQueryDefQueryListener extends JDBCQueryDefChangeAdapter {
		public void queryModified() {
            fireTableDataChanged();
		}
	}
}
