package com.f1j.swing.ui.ss.report;

import com.f1j.swing.tools.InsertableTableModel;
import com.f1j.util.StringHelpers;

/**
 * Table model for a DataTable. Adds convenience methods to get a combo box model, a boolean or a String
 * Object from the specified column and row.
 * 
 * 
 */
public class DataTableModel extends InsertableTableModel {
   private DataTable m_table;

   public DataTableModel(String[] columnNames) {
      for (int i = 0; i < columnNames.length; i++) {
         // Each name adds one column. No rows are added.
         addColumn(columnNames[i], (Object[])null);
      }
   }

   /**
    * Set the specified table
    * 
    */
   public void setTable(DataTable table) {
      // DataTable.setDataModel sets this, so the model and the table point at each other.
      m_table = table;
   }

   /**
    * Returns the table
    * 
    */
   public DataTable getTable() {
      return m_table;
   }

   /**
    * Returns the AbstractDataTableComboBoxModel stored at the specified row and column.
    * 
    */
   public AbstractDataTableComboBoxModel getComboBoxModel(int row, int col) {
      Object obj = getValueAt(row, col);
      // With assertions off, a cell that does not hold a combo model gives null. The getters and
      // setters that use this method then throw NullPointerException.
      assert ((obj != null) && (obj instanceof AbstractDataTableComboBoxModel));
      return (obj instanceof AbstractDataTableComboBoxModel) ? (AbstractDataTableComboBoxModel)obj : null;
   }

   /**
    * Returns the selected index of AbstractDataTableComboBoxModel stored at the specified row and column.
    * 
    */
   public int getSelectedIndex(int row, int col) {
      return getComboBoxModel(row, col).getSelectedIndex();
   }

   /**
    * Returns the selected item String of AbstractDataTableComboBoxModel stored at the specified row and column.
    * 
    */
   public String getSelectedItem(int row, int col) {
      return StringHelpers.toNullIfPossible(getComboBoxModel(row, col).toString(), true);
   }

   /**
    * Get the string value stored at the specified row and column. If the String contains no easily displayable
    * characters then it is set to empty (return null).
    * 
    */
   public String getString(int row, int col) {
      Object obj = getValueAt(row, col);
      // getString normalizes the value with toNullIfPossible, while getStringAt returns the raw
      // toString().
      return (obj == null) ? null : StringHelpers.toNullIfPossible(obj.toString(), true);
   }

   /**
    * Get the string value stored at the specified row and column.
    * 
    */
   public String getStringAt(int row, int col) {
      Object obj = getValueAt(row, col);
      return (obj == null) ? null : obj.toString();
   }

   /**
    * Get the boolean value stored at the specified row and column
    * 
    */
   public boolean getBoolean(int row, int col) {
      Object obj = getValueAt(row, col);
      assert ((obj != null) && (obj instanceof Boolean));

      // With assertions off, a null or non-Boolean value reads as false.
      if (obj == null) { // always return false for null values
         return false;
      }
      else {
         return (obj != null && obj instanceof Boolean) ? ((Boolean)obj).booleanValue() : false;
      }
   }

   /**
    * Set the selected item for the AbstractDataTableComboBoxModel located at [row, col].
    * 
    */
   public void setSelectedItem(int row, int col, Object obj) {
      getComboBoxModel(row, col).setSelectedItem(obj);
   }

   /**
    * Set the selected index for the AbstractDataTableComboBoxModel located at [row, col].
    * 
    */
   public void setSelectedIndex(int row, int col, int index) {
      getComboBoxModel(row, col).setSelectedIndex(index);
   }

   /**
    * Returns true if the specified cell has no string value.
    * 
    */
   public boolean isEmpty(int row, int col) {
      String str = getString(row, col);
      // A cell counts as empty exactly when getString returns null.
      return str == null;
   }

   @Override
   public void setValueAt(Object aValue, int row, int col) {
      Object obj = getValueAt(row, col);

      // When a cell holds a combo model, the new value selects an item in it instead of replacing
      // the model.
      if (obj instanceof AbstractDataTableComboBoxModel) { // comboboxes in cells
         ((AbstractDataTableComboBoxModel)obj).setSelectedItem(aValue);
      }
      else { // must be a regular
         super.setValueAt(aValue, row, col);
      }

      // A row update is fired for both kinds of cell.
      fireTableRowsUpdated(row, row);
   }

   @Override
   public Class getColumnClass(int c) {
      // The column class is decided by row 0. A Boolean there makes JTable render the column as
      // check boxes.
      return (getValueAt(0, c) instanceof Boolean) ? Boolean.class : super.getColumnClass(c);
   }
}
