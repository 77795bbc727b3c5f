/*
 * Supplies the cells of the query design grid: each column except the last maps to the query field
 * at the same index, and each row maps through getLogicalRowType to one property of that field,
 * such as its table, field, alias, sort, show flag, total or a criteria level. The last column has
 * no field behind it. A table chosen there is parked in m_dummyTable until a field value entered
 * in that column adds a new field to the query and clears it. init attaches a change listener that
 * refreshes the grid when the query changes, and cleanup detaches it, so init must run first.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.BadAliasException;
import com.f1j.data.jdbc.querydef.BadCriterionException;
import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.EAggregateType;
import com.f1j.data.jdbc.querydef.ESortType;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.jdbc.querydef.QueryField;
import com.f1j.data.jdbc.querydef.TableReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclass of {@link FieldsAbstractTableModel} that contains the data of the grid
 * representing fields in an SQL query and their properties.
 */
@SuppressWarnings(value = "serial")
class FieldsDataTableModel extends FieldsAbstractTableModel {
	/**
	 * Text shown in the FIELD row for a wildcard field.
	 */
	private final String WILDCARD = "*";
	/**
	 * Table picked in the trailing blank column before any field exists there; getValueAt shows it
	 * in the TABLE row, and adding a field clears it.
	 */
	private TableReference m_dummyTable;
	private JDBCQueryDefQueryListener m_changeListener;
	private ErrorListener m_errorListener;
	/**
	 * Becomes true only after init has stored the query, registered the listener and fired the
	 * structure change.
	 */
	private boolean m_isInited;
	
	FieldsDataTableModel() {
		m_isInited = false;
    	m_changeListener = new JDBCQueryDefQueryListener();
	}

    /**
     * {@inheritDoc}
     */
	void init(JDBCQueryDef queryDef) {
		super.init(queryDef);
		queryDef.addChangeListener(m_changeListener);

        // fireTableStructureChanged() is different from fireTableDataChanged() which
        // only redisplays existing cells and calls getValueAt(). We really want to 
        // get called to getColumnCount(), etc.
		fireTableStructureChanged();
		m_isInited = true;
	}
	
	boolean isInited() {
		return m_isInited;
	}
	
    /**
     * {@inheritDoc}
     */
	void cleanup() {
		// Needs a prior init, because the listener is removed through the query the superclass
		// still holds; super.cleanup() must come after this line, and the structure event then
		// shrinks the grid to the single blank column.
		getQueryDef().removeChangeListener(m_changeListener);
		super.cleanup();
    	fireTableStructureChanged();
	}

    /**
     * {@inheritDoc}
     */
    public int getColumnCount() {
    	JDBCQueryDef queryDef = getQueryDef();
		if (queryDef != null) {
			// One column per field plus the trailing blank column used to add a field. For
			// example, 3 fields give 4 columns, and column 3 has no field because getFieldAt
			// rejects index 3.
			return queryDef.getFields().size() + 1;
		} else {
			return 1;
		}
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isCellEditable(int rowIndex, int colIndex) {
		// The TABLE row is editable only in the blank column, where it picks the table for the
		// next field. The FIELD row is always editable, which is how a new field is entered. Every
		// other row needs an existing field.
		FieldRowType rowType = getLogicalRowType(rowIndex);
		if (rowType == FieldRowType.TABLE) {
			return ((getFieldAt(colIndex) == null));
    	} else if (rowType == FieldRowType.FIELD) {
    		return true;
    	} else if (rowType == FieldRowType.SHOW) {
			QueryField field = getFieldAt(colIndex);
    		// While aggregation is in use, a field whose aggregate type is WHERE cannot have its
    		// show flag changed.
    		return (	(field != null) &&
    					(!getQueryDef().isUsingAggregation() || 
    					(field.getAggregateType() != EAggregateType.WHERE)));
    	} else {
    		return (getFieldAt(colIndex) != null);
    	}
    }
    
    /**
     * {@inheritDoc}
     */
    public Object getValueAt(int rowIndex, int colIndex) {
    	QueryField field = getFieldAt(colIndex);
		FieldRowType rowType = getLogicalRowType(rowIndex);
		// In the blank column only the TABLE row shows anything: the table picked for the field
		// still to be added.
		if (field == null) {
			return (rowType == FieldRowType.TABLE ? m_dummyTable : null);
		} else {
			Object value = null;
			switch (rowType) {
				case SHOW:
					value = field.isShown();
					break;
				case SORT:
					value = field.getSortType();
					break;
				case TOTAL:
					value = field.getAggregateType();
					break;
				case FIELD:
					// A field is a literal, a column or a wildcard, checked in that order.
					if (field.isLiteral()) {
						value = field.getLiteral();
					} else if (field.isColumn()) {
						value = field.getColumn();
					} else {
						assert field.isWildcard();
						value = WILDCARD;
					}
					break;
				case TABLE:
					// A literal has no table, so its TABLE cell stays null.
					if (field.isColumn()) {
						value = field.getColumn().getTable();
					} else if (field.isWildcard()) {
						value = field.getTable();
					}
					break;
				case ALIAS:
					value = field.getAlias();
					break;
				case CRITERIA_FIRST:
				case CRITERIA_OR:
				case CRITERIA_REST:
					// All criteria rows share one case. The level is the row's offset from
					// CRITERIA_FIRST after the TOTAL adjustment, so rows past the end of the enum
					// still get increasing levels.
					value = field.getCriterion(getCriteriaLevel(rowIndex));
					break;
				default:
					break;
			}
			return value;
		}
    }
    
    /**
     * {@inheritDoc}
     */
    public void setValueAt(Object value, int rowIndex, int colIndex) {
        // The message returned by _setValueAt is discarded here.
        _setValueAt(value, rowIndex, colIndex);
    }

    /**
     * Writes an edited value into the query. Returns null on success, or the exception message
     * when an alias or criterion is rejected, in which case no cell-updated event is fired. The
     * casts assume each row's editor supplies the matching type: Boolean, ESortType,
     * EAggregateType or String.
     */
    String _setValueAt(Object value, int rowIndex, int colIndex) {
    	JDBCQueryDef queryDef = getQueryDef();
    	if (queryDef == null) {
    		return null;
    	}
    	QueryField field = getFieldAt(colIndex);
		FieldRowType rowType = getLogicalRowType(rowIndex);
		switch (rowType) {
			case SHOW:
				if (field != null) {
					field.setShown((Boolean)value);
				}
				break;
			case SORT:
				if (field != null) {
					field.setSortType((ESortType)value);
				}
				break;
			case TOTAL:
				if (field != null) {
					field.setAggregateType((EAggregateType)value);
				}
				break;
			case FIELD:
				// In an existing field's column, the value replaces that field's column, table or
				// literal. In the blank column it adds a new field and releases the pending table.
				// An empty string is ignored in both cases.
				if (field != null) {
					if (value instanceof ColumnReference) {
						field.setColumn((ColumnReference)value);
					} else if (value instanceof TableReference) {
						field.setTable((TableReference)value);
					} else if (value instanceof String) {
						if (((String)value).length() > 0) {
							field.setLiteral((String)value);
						}
					}
					
				} else {
					if (value instanceof ColumnReference) {
						queryDef.addField((ColumnReference)value);
						m_dummyTable = null;
					} else if (value instanceof TableReference) {
						queryDef.addField((TableReference)value);
						m_dummyTable = null;
					} else if (value instanceof String) {
						if (((String)value).length() > 0) {
							queryDef.addField((String)value);
							m_dummyTable = null;
						}
					}
				}
				break;
			case TABLE:
				// Only the blank column keeps a table choice. Since the TABLE cell of an existing
				// field is not editable, a value for it is dropped.
				if (field == null) {
					m_dummyTable = (TableReference)value;
				}
				break;
			case ALIAS:
				try {
					if (field != null) {
						field.setAlias((String)value);
					}
				} catch (BadAliasException bae) {
					// Returning here skips fireTableCellUpdated below, so the cell keeps showing
					// the old alias.
					return bae.getMessage();
				}
				break;
			case CRITERIA_FIRST:
			case CRITERIA_OR:
			case CRITERIA_REST:
				try {
					if (field != null) {
						field.setCriterion(getCriteriaLevel(rowIndex), (String)value);
					}
				} catch (BadCriterionException bce) {
					return bce.getMessage();
				}
				break;
			default:
				break;
		}
		fireTableCellUpdated(rowIndex, colIndex);
		return null;
    }

	/**
	 * Moves the field from the {@code oldIndex} to the {@code newIndex}.
	 * Does nothing if there is no field at {@code oldIndex}.
	 * @param oldIndex the index of the field to move
	 * @param newIndex the new index of the field
	 */
	void moveField(int oldIndex, int newIndex) {
		QueryField field = getFieldAt(oldIndex);
		if (field != null) {
			// The field is found by its current position and handed to the query with newIndex
			// unchanged.
			getQueryDef().moveField(field, newIndex);
		}
	}

	/**
	 * Returns the list of tables in the associated query, which might be empty.
	 * @return the list of tables
	 */
	List<TableReference> getTables() {
		JDBCQueryDef queryDef = getQueryDef();
		// Without a query, a new empty list is returned instead of null.
		return (queryDef != null) ? queryDef.getTables() : new ArrayList<TableReference>();
	}

	// -------------------------------------------------------------  
	// Inner classes for listeners
	// -------------------------------------------------------------  
	
	/**
	* Listener that causes the table to be refreshed in response
	* to query model changes.
	*/
	private class JDBCQueryDefQueryListener extends JDBCQueryDefChangeAdapter {
		/**
		 * Adding, removing or moving a field, or synchronizing a table, can change the set of
		 * columns, so these fire a structure change. A field update or a query modification only
		 * changes cell values, so a data change is enough.
		 */
		public void fieldAdded(QueryField field) {
        	fireTableStructureChanged();
		}
		
		public void fieldRemoved(QueryField field) {
        	fireTableStructureChanged();
		}

        public void fieldUpdated(QueryField field) {
            fireTableDataChanged();
        }
        
        public void fieldMoved(QueryField field) {
            fireTableStructureChanged();
        }
        
        public void queryModified() {
            fireTableDataChanged();
        }

        public void tableSynchronized(TableReference table) {
            fireTableStructureChanged();
        }
	}
}
