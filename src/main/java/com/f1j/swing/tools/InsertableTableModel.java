/*
 * Keeps table cells as a list of rows, where each row is either its own List of values or the
 * shared EMPTY_ROW marker, which is replaced with a list of column defaults the first time the row
 * is written. Hidden rows are held as storage indices in m_hiddenRows, and getActualRow and
 * getVisibleRow translate between JTable view rows and storage rows. Column adds and inserts go
 * through addColumnData. After that, the model either fires a structure change or, once
 * setTableColumnModel has supplied a column model, adds or removes TableColumns itself.
 */
package com.f1j.swing.tools;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class InsertableTableModel extends AbstractTableModel
{
	// Special values for rows and cells
	public final static EmptyValue EMPTY_VALUE = new EmptyValue();
	/**
	 * Compared by identity only; getValueAt reports any cell of such a row as EMPTY_VALUE without
	 * building the row.
	 */
	private final static EmptyValue EMPTY_ROW = new EmptyValue();
	
	protected List m_dataList;
	protected List m_columnIdentifiers;
	protected List m_columnInfo;
	protected List m_defaultValues;
	protected int m_actualRowCount;
	private int m_colCount;
	/**
	 * Only the first m_numHiddenRows entries are used; they hold storage row indices, unordered,
	 * and hideRow keeps them free of duplicates.
	 */
	private int[] m_hiddenRows;
	private int m_rowMapCap = 100;
	private final static int ROW_MAP_BLOCK = 100;
	private int m_numHiddenRows = 0;
	private TableColumnModel m_colModel;
	/**
	 * Holds the cell value that the most recent setValueAt replaced.
	 */
	private Object m_lastObject = null;

	public InsertableTableModel(boolean hasColumnInfo)
	{
		m_dataList = new ArrayList();
		m_columnIdentifiers = new ArrayList();
		m_defaultValues = new ArrayList();
		// When false, m_columnInfo stays null, and the add and delete paths check for null before
		// touching it.
		if (hasColumnInfo){
			m_columnInfo = new ArrayList();
		} else {
			m_columnInfo = null;
		}
		m_colCount = 0;
		m_actualRowCount = 0;
		m_hiddenRows = new int[m_rowMapCap];
	}

	public InsertableTableModel() {
		this(false);
	}

	public int addColumn(Object headerValue, Object[] values){
		return addColumn(headerValue, convertToList(values), null, -1, null);
	}
	
	public int addColumn(Object headerValue, Object[] values, Object colInfo, int width){
		return addColumn(headerValue, convertToList(values), colInfo, width, null);
	}

	public void addRow(Object value) {
		List newRow = new ArrayList();
		for (int i = 0; i < m_colCount; i++) {
			newRow.add(value);
		}
		addRow(newRow);
	}

	/**
	 * The assertions run only when assertions are enabled; null cells are replaced with "" in the
	 * caller's own array.
	 */
	public void addRow(Object[] rowData){
		assert(rowData != null);
		assert(this.getColumnCount() == rowData.length);
		for (int index = 0; index < rowData.length; ++index){
			if (rowData[index] == null){
				rowData[index] = "";
			}
		}
		addRow(convertToList(rowData));
	}

	public void addEmptyRow(){
		m_dataList.add(EMPTY_ROW);
		m_actualRowCount ++;
		// Reports the new last storage row at its visible position, counting any hidden rows below
		// it.
		int i = getVisibleRow(m_dataList.size() - 1);
		fireTableRowsInserted(i, i);
	}

	public void addRow(List rowData) {
		assert(rowData != null);
		assert(this.getColumnCount() == rowData.size());
		m_dataList.add(rowData);
		m_actualRowCount ++;
		// A full structure change is fired rather than a row insert.
		fireTableStructureChanged();
	}

	public void removeAllRows(){
		m_dataList.clear();
		m_actualRowCount = 0;
		m_numHiddenRows = 0;
		fireTableStructureChanged();
	}

	/**
	 * Takes a storage index. Hidden entries above it shift down by one and an entry equal to it is
	 * dropped, so hidden {2,5} becomes {2,4} after removing 3, and {4} after removing 2.
	 */
	public void removeRow(int row){
		m_dataList.remove(row);
		m_actualRowCount --;
		int n = 0;
		for (int i = 0; i < m_numHiddenRows; i++){
			if (m_hiddenRows[i] > row){
				m_hiddenRows[n++] = m_hiddenRows[i] - 1;
			} else if (m_hiddenRows[i] < row){
				m_hiddenRows[n++] = m_hiddenRows[i];
			}
		}
		m_numHiddenRows = n;
		fireTableStructureChanged();
	}
	
	public int addColumn(Object newColIdentifier, List colData,
			Object colInfo, int width, Object defaultValue) {
		// Must run before m_colCount is incremented, because addColumnData sizes padding rows from
		// the old count.
		addColumnData(newColIdentifier, colData, colInfo, defaultValue);
		int col = m_colCount++;
		if (m_colModel == null){
			fireTableStructureChanged();
		} else {
			TableColumn newTableColumn = new TableColumn();
			if (width > 0){
				newTableColumn.setPreferredWidth(width);
			}
			newTableColumn.setHeaderValue(getColumnName(col));
			newTableColumn.setModelIndex(col);
			m_colModel.addColumn(newTableColumn);
		}
		return col;
	}
	
	public void deleteColumn(int column){
		// Out-of-range columns are ignored without any event.
		if (column > -1 && column < getColumnCount()){			
			m_columnIdentifiers.remove(column);
			m_defaultValues.remove(column);
			if (m_columnInfo != null){
				m_columnInfo.remove(column);
			}
			Object row = null;
			List list = null;
			for (int i = 0; i < m_actualRowCount; i++){
				row = m_dataList.get(i);
				// Marker rows have no list to shrink; they are later built from m_defaultValues,
				// which has already lost this column.
				if (row != EMPTY_ROW){
					list = (List)row;
					list.remove(column);
				}
			}
			m_colCount--;
			// Removing the last column also drops every row and all hidden-row state.
			if (m_colCount == 0){
				// Optimization for deleting the last column
				m_dataList = new ArrayList();
				m_actualRowCount = 0;
				m_numHiddenRows = 0;
			}
			if (m_colModel == null){
				fireTableStructureChanged();
			} else {
				int deletedTC = -1;
				int numCols = m_colModel.getColumnCount();
				int modelIndex;
				// Renumbers the model indexes above the deleted column and finds the view column
				// that showed it. With model indexes 0,1,2 and column 1 deleted, 2 becomes 1 and
				// the view column for 1 is removed.
				for (int i = 0; i < numCols; i++){
					modelIndex = m_colModel.getColumn(i).getModelIndex();
					if (modelIndex > column){
						m_colModel.getColumn(i).setModelIndex(modelIndex - 1);
					} else if (modelIndex == column){
						deletedTC = i;
					}
				}
				if (deletedTC != -1){
					m_colModel.removeColumn(m_colModel.getColumn(deletedTC));
				}
			}
		}
	}

	/**
	 * Takes a storage index; rows at or past the stored count may be hidden ahead of time, and no
	 * event fires for them.
	 */
	public void hideRow(int row) {
		int tableRow = -1;
		if (row < m_actualRowCount){
			// The visible index is taken before the row joins the hidden list, since afterwards
			// getVisibleRow would already subtract it.
			tableRow = getVisibleRow(row);
		}
		// Make sure the row does not already exist in the list
		for (int i = 0; i < m_numHiddenRows; i++) {
			if (m_hiddenRows[i] == row)
				return;
		}
		// Check if we need to expand row list capacity
		if (m_numHiddenRows >= m_rowMapCap) {
			// Grows capacity in blocks of ROW_MAP_BLOCK and copies only the used prefix.
			expandHiddenRows(m_numHiddenRows + 1);
		}
		m_hiddenRows[m_numHiddenRows] = row;
		m_numHiddenRows++;
		if (tableRow != -1){
            fireTableRowsDeleted(tableRow, tableRow);
		}
	}
	
	public boolean isCellEditable(int row, int column){
		return true;
	}
	
	public void setTableColumnModel(TableColumnModel colModel){
		m_colModel = colModel;
	}

	public void unhideRow(int row) {
		// Find row in list. It may not exist in list.
		int i = -1;
		for (i = 0; i < m_numHiddenRows; i++) {
			if (m_hiddenRows[i] == row)
				break;
		}
		// row not found - return
		if (i >= m_numHiddenRows) {
			return;
		}
		// Closes the gap by shifting later entries left, which keeps the used prefix packed.
		for (int j = i; j < m_numHiddenRows - 1; j++) {
			m_hiddenRows[j] = m_hiddenRows[j + 1];
		}
		m_numHiddenRows--;
		if (row < m_actualRowCount){
			// Computed after removal, so the event reports where the row now appears.
			int tableRow = getVisibleRow(row);
			fireTableChanged(new TableModelEvent(this, tableRow, tableRow, -1, TableModelEvent.INSERT));
		}
	}

	private void addColumnData(Object newColIdentifier, List colData,
			Object colInfo, Object initValue) {
		// Add column identifier to end of list
		m_columnIdentifiers.add(newColIdentifier);
		m_defaultValues.add(initValue);
		if (m_columnInfo != null){
			m_columnInfo.add(colInfo);
		}
		// colData may be bigger than the existing number of rows
		if (colData != null){
			int colDataSize = colData.size();
			// When colData is longer than the table, extra rows are appended as lists of
			// m_colCount nulls, one per existing column, and the new value is then appended below.
			if (colDataSize > m_actualRowCount) {
				Object[] emptyData = new Object[m_colCount];
				if (colDataSize > m_rowMapCap) {
				}
				for (int i = m_actualRowCount; i < colDataSize; i++) {
					m_dataList.add(convertToList(emptyData));
				}
				m_actualRowCount = colDataSize;
			}
		}
		// Copy any existing data to empty slots
		List row;
		// getRowList turns marker rows into default lists first, so every row gains exactly one
		// cell here.
		for (int i = 0; i < m_actualRowCount; i++) {
			row = getRowList(i);
			if ((colData != null) && (i < colData.size())) {
				row.add(colData.get(i));
			} else {
				row.add(initValue);
			}
		}
	}
	
	private List createRow(){
		return new ArrayList();
	}
	
	/**
	 * Fills getColumnCount defaults; during addColumnData that is the old count, and the caller
	 * appends the new column's cell.
	 */
	private List convertEmptyRow(int row){
		int colCount = getColumnCount();
		List rowData = createRow();
		for (int c = 0; c < colCount; c++){
			rowData.add(getDefaultValue(c));
		}
		m_dataList.set(row, rowData);
		return rowData;
	}

	private void expandHiddenRows(int numRows) {
		while (m_rowMapCap < numRows) {
			m_rowMapCap += ROW_MAP_BLOCK;
		}
		int[] temp = new int[m_rowMapCap];
		System.arraycopy(m_hiddenRows, 0, temp, 0, m_numHiddenRows);
		m_hiddenRows = temp;
	}

	public int insertColumn(int column, Object colIdentifier, Object[] data,
			Object columnInfo, int width){
		return insertColumn(column, colIdentifier, convertToList(data), columnInfo, width, null);
	}
	
	public int insertColumn(int column, Object colIdentifier, List colData, Object colInfo,
			int width, Object defaultValue) {
		// Data always goes to the end of the model; only the view column is moved to the requested
		// position. Without a column model, the position is ignored. With 3 columns,
		// insertColumn(0, …) gives model index 3 shown at view 0.
		addColumnData(colIdentifier, colData, colInfo, defaultValue);
		int col = 0;
		if (m_colModel == null) {
			col = m_colCount++;
			fireTableStructureChanged();
		} else {
			col = m_colCount++;
			TableColumn newColumn = new TableColumn();
			if (width > 0)
				newColumn.setPreferredWidth(width);
			newColumn.setHeaderValue(getColumnName(col));
			newColumn.setModelIndex(col);
			m_colModel.addColumn(newColumn);
			m_colModel.moveColumn(col, column);
		}
		return col;
	}

	/**
	 * Gets the value for a specific cell. 
	 * @param row visible row number of cell.
	 * @param column column number of cell.
	 * @return specific value of a cell.
	 */
	public Object getValueAt(int row, int column){
		return getValueAt(row, column, false);
	}

	public void setValueAt(Object value, int row, int column){
		setValueAt(value, row, column, false, true);
	}
	
	/**
	 * Sets the value for a specific cell.
	 * @param value value to write to cell.
	 * @param row table visible row number or actual row number.
	 * @param column column number.
	 * @param isActualRow whether row is an actual row number.
	 * @param fireEvent whether or not to fire an event notification.
	 */
	public void setValueAt(Object value, int row, int column, boolean isActualRow, boolean fireEvent) {
		int actualRow = 0;
		if (isActualRow){
			actualRow = row;
		} else {
			actualRow = getActualRow(row);
		}
		// Materialises a marker row before writing, so the cell written is real.
		List rowList = getRowList(actualRow);
		m_lastObject = rowList.get(column);
		rowList.set(column, value);
		int modelIndex = getVisibleRow(actualRow);
		if (fireEvent){
			fireTableChanged(new TableModelEvent(this, modelIndex, modelIndex, column));
		}
	}
	
	/**
	 * Retrieves the value at the specified cell.
	 */
	public Object getValueAt(int row, int column, boolean isActualRow){
		int actualRow = 0;
		if (isActualRow){
			actualRow = row;
		} else {
			actualRow = getActualRow(row);
		}
		Object value = m_dataList.get(actualRow);
		if (value == EMPTY_ROW){
			return EMPTY_VALUE;
		}
		else {
			return ((List)value).get(column);
		}
	}
	
	public int getActualRow(int row) {
		if (m_numHiddenRows == 0) {
			// With nothing hidden, view and storage indices coincide.
			return row; // Optimization for normal case
		}
		int actual = row;
		int prev;
		// Iterates to a fixed point: count hidden rows at or below the candidate, add that count
		// to the view row, and repeat. With hidden {1,2}, view row 1 gives 1→2→3→3, so storage row
		// 3.
		do {
			prev = actual;
			int hiddenRowsUsed = 0;
			for (int i = 0; i < m_numHiddenRows; i++) {
				if (m_hiddenRows[i] <= actual){
					hiddenRowsUsed++;
				}
			}
			actual = row + hiddenRowsUsed;
		} while (actual != prev);
		return actual;
	}
	
	public int getVisibleRow(int row){
		if (m_numHiddenRows == 0){ // Optimization for normal case 
			return row;
		}
		int hiddenRowsUsed = 0;
		for (int i = 0; i < m_numHiddenRows; i++){
			if (m_hiddenRows[i] <= row){
				hiddenRowsUsed++;
			}
		}
		// For a hidden row, this gives the index of the next visible row; with hidden {1,2}, rows
		// 1, 2 and 3 all map to 1.
		return row - hiddenRowsUsed;
	}
	
	private List getRowList(int actualRow){
		Object rowData = m_dataList.get(actualRow);
		List list;
		if (rowData == EMPTY_ROW){
			list = convertEmptyRow(actualRow);
		} else {
			list = (List)rowData;
		}
		return list;
	}

	public int getRowCount() {
		return m_actualRowCount - m_numHiddenRows;
	}
	
	public int getTotalRowCount(){
		return m_actualRowCount;
	}

	public int getColumnCount() {
		return m_colCount;
	}

	public String getColumnName(int column) {
		return m_columnIdentifiers.get(column).toString();
	}
	
	public Object getColumnInfo(int column){
		return m_columnInfo.get(column);
	}
	
	private Object getDefaultValue(int column){
		return m_defaultValues.get(column);
	}

	public void setColumnInfo(int col, Object colInfo){
		m_columnInfo.set(col, colInfo);
	}
	
	/**
	 * A null array stays null, which makes addColumnData fill every row with the default value.
	 */
	protected static List convertToList(Object[] values){
		if (values == null){
			return null;
		} else {
			List list = new ArrayList(values.length);
			for (int i = 0; i < values.length; i++){
				list.add(values[i]);
			}
			return list;
		}
	}
	/**
	 * Renders as an empty string wherever a renderer calls toString.
	 */
	private static class EmptyValue {
		public String toString(){
			return "";
		}
	}

}
