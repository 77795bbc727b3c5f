package com.f1j.swing.ui.ss.report;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;

/**
 * 
 * DataTable extends JTable to allow for a simpler use JTable. A {@link DataTableModel} acts
 * as the data model for this JTable. Included in this class is functionality to prevent cell
 * editing, stopping cell editing, moving focus to the next field, resizing, setting the row and column
 * editors and setting the editing location used in the TabDialog.
 *
 */
public class DataTable extends JTable implements KeyListener {
   private DataTableModel m_dataTableModel;
   /**
    * All of these arrays are indexed by model column. setDataModel sizes them to the column count.
    */
   private Object[] m_objEditors; // will hold the editor component of each column
   private DefaultCellEditor[] m_deEditors; // will hold DefaultCellEditors for each column which contains a DefaultCelEditor
   private int[] m_iMinWidths;
   private int[] m_iMaxWidths;
   private int[] m_iPrefWidths;
   private int[] m_iHeights;
   private JScrollPane m_pne; // The scrollpane the table is in (if so)
   private boolean m_bIsValid = true; // set by editingStopped
   private EditingValidator[] m_validators = null; // used by editingStopped to validate input, must be set
   private boolean m_bMoveEditorOnStop = true;
   /**
    * This padding is added at several points. A header 50 px wide gives setColumnWidth w = 70, the
    * stored preferred width is 90, and sum() counts 90.
    */
   private static int s_iColumnExtra = 20; // magic number to add to column width

   /**
    * Create a DataTable
    */
   public DataTable() {
   }

   /**
    * Create a DataTable from a {@link DataTableModel}
    */
   public DataTable(DataTableModel dataModel, boolean bAddAsListener) {
      super(dataModel);
      setDataModel(dataModel, bAddAsListener);
   }

   /**
    * Method that returns the DataTableModel
    *
    */
   public DataTableModel getDataTableModel() {
      return m_dataTableModel;
   }

   /**
    * Set the table's DataTableModel and do some other setup work
    */
   public void setDataModel(DataTableModel dataModel, boolean bAddAsListener) {
      assert (dataModel != null) : "Cannot set a DataTable to a null DataTableModel";
      setModel(dataModel);
      m_dataTableModel = dataModel;
      // The arrays are reallocated on every model change, so editors and widths set for an earlier
      // model are dropped.
      m_objEditors = new Object[dataModel.getColumnCount()];
      m_deEditors = new DefaultCellEditor[dataModel.getColumnCount()];
      m_iMinWidths = new int[dataModel.getColumnCount()];
      m_iMaxWidths = new int[dataModel.getColumnCount()];
      m_iPrefWidths = new int[dataModel.getColumnCount()];
      m_iHeights = new int[dataModel.getColumnCount()];

      for (int i = 0; i < m_iHeights.length; i++) {
         // Rows start at 20 px high until an editor gives its own height. setColumnWidth(i, null)
         // sizes each column from its header text only.
         m_iHeights[i] = 20; // default row height
         setColumnWidth(i, null);
      }

      dataModel.setTable(this); // tell the DataTableModel about this
      if (bAddAsListener) {
         addKeyListener(this);
         // Only the child components present now get the key listener. Children added later do
         // not.
         for (int i = 0; i < getComponentCount(); i++) {
            getComponent(i).addKeyListener(this);
         }
      }
   }

   /* Set the scrollpane that contains this table */
   public void setScrollPane(JScrollPane pne) {
      m_pne = pne;
   }

   /* Set the minimum width of the specified column */
   public void setMinWidth(int col, int min) {
      // The stored width already includes s_iColumnExtra.
      m_iMinWidths[col] = min + s_iColumnExtra;
   }

   /* Set the maximum width of the specified column */
   public void setMaxWidth(int col, int max) {
      m_iMaxWidths[col] = max + s_iColumnExtra;
   }

   /* Set the preferred width of the specified column */
   public void setPrefWidth(int col, int pref) {
      m_iPrefWidths[col] = pref + s_iColumnExtra;
   }

   /* Sum the preferred widths - used to set the default/max table size */
   private int sum(int[] a) {
      int s = 0;
      for (int i = 0; i < a.length; i++) {
         // Zero or negative entries count as the default 96 px column.
         if (a[i] > 0) {
            s += a[i]; // The stored widths already include the column extra
         }
         else {
            s += 96; // default column width
         }
      }

      return s;
   }

   /* Return max value in an array */
   private int max(int[] a) {
      // This returns 0 for an empty array or one with no positive values.
      int m = 0;
      for (int i = 0; i < a.length; i++) {
         if (a[i] > m) {
            m = a[i];
         }
      }

      return m;
   }

   /* is this the windows look and feel? */
   private static boolean isWindowsLookAndFeel() {
      String lookAndFeelName = UIManager.getLookAndFeel().getName();
      return lookAndFeelName != null && lookAndFeelName.equalsIgnoreCase("windows");
   }

   /* take a look at the editor and determine the amount of "extra" pixels we need between cells */
   private int getExtra(Object editor) {
      // In the Windows look and feel, combo boxes need 2 px of extra height and other editors 1
      // px. Other look and feels add nothing.
      if (editor instanceof JComboBox) {
         return (isWindowsLookAndFeel()) ? 2 : 0;
      }
      else {
         return (isWindowsLookAndFeel()) ? 1 : 0;
      }
   }

   /* gets what the height (in pixels) we need the table to be for all the editors in the table
   * @param nRows if the caller desires editors spanning a fixed number of rows (a max?)
   * */
   private int getTableHeight(int nRows) {
      // The height is the tallest editor row times nRows. For example, a 22 px text field under
      // Windows gives 23 × 8 = 184.
      int maxHeight = 0;
      for (int i = 0; i < m_iHeights.length; i++) {
         int h = m_iHeights[i] + getExtra(m_objEditors[i]);
         if (h > maxHeight) {
            maxHeight = h;
         }
      }

      return maxHeight * nRows;
   }

   /*
   * Set the widths (and heights) of the columns held by the table
   */
   public void setWidths() {
      for (int i = 0; i < m_iMinWidths.length; i++) {
         // Only positive widths are applied. A zero leaves the JTable default for that column.
         if (m_iMinWidths[i] > 0) {
            getColumnModel().getColumn(i).setMinWidth(m_iMinWidths[i]);
         }
      }

      for (int i = 0; i < m_iMaxWidths.length; i++) {
         if (m_iMaxWidths[i] > 0) {
            getColumnModel().getColumn(i).setMaxWidth(m_iMaxWidths[i]);
         }
      }

      for (int i = 0; i < m_iPrefWidths.length; i++) {
         if (m_iPrefWidths[i] > 0) {
            getColumnModel().getColumn(i).setPreferredWidth(m_iPrefWidths[i]);
         }
      }

      // Don't allow dragging of column headers
      getTableHeader().setReorderingAllowed(false);

      // Assume all rows the same height
      setRowHeight(max(m_iHeights));

      // Set default/max preferredScrollableViewportSize
      int h = getTableHeight(m_iVisibleRowCount);
      // The viewport width is capped at 500 px. The scroll pane is made 7 px taller than the
      // viewport.
      int w = Math.min(500, sum(m_iPrefWidths));
      setPreferredScrollableViewportSize(new Dimension(w, h));
      if (m_pne != null) {
         m_pne.setPreferredSize(new Dimension(w, h + 7));
      }
   }

   private int m_iVisibleRowCount = 8; // default number of visible rows

   public void setVisibleRowCount(int rows) {
      m_iVisibleRowCount = rows;

      // Assume all rows the same height
      setRowHeight(max(m_iHeights));

      // Set default/max preferredScrollableViewportSize
      int h = getTableHeight(m_iVisibleRowCount);
      // Only the height is recomputed here; the current viewport width is kept.
      int w = getPreferredScrollableViewportSize().width;
      setPreferredScrollableViewportSize(new Dimension(w, h));
      if (m_pne != null) {
         m_pne.setPreferredSize(new Dimension(w, h + 7));
      }
   }

   public void removeEditor(int col) {
      // The height is reset to 0 only when the column had an editor.
      if (m_objEditors[col] != null) {
         m_objEditors[col] = null;
         m_deEditors[col] = null;
         m_iHeights[col] = 0;
      }
   }

   /**
    * Set individual cell editors for this table
    */
   public void addEditor(Object editor, int col) {
      // Any old editor is cleared first, so every branch starts from an empty column.
      removeEditor(col);
      if (editor instanceof JLabel) {
         m_objEditors[col] = editor;
         m_deEditors[col] = null;
         m_iHeights[col] = ((JLabel)editor).getPreferredSize().height;
      }
      else if (editor instanceof JTextField) {
         JTextField tf = (JTextField)editor;
         m_objEditors[col] = editor;
         m_deEditors[col] = new DefaultCellEditor(tf);
         // A text field starts editing on a single click.
         m_deEditors[col].setClickCountToStart(1);
         m_iHeights[col] = tf.getPreferredSize().height;
      }
      else if (editor instanceof JCheckBox) {
         JCheckBox cb = (JCheckBox)editor;
         m_objEditors[col] = editor;
         m_deEditors[col] = new DefaultCellEditor(cb);
         m_iHeights[col] = cb.getPreferredSize().height;
      }
      else if (editor instanceof JComboBox) {
         JComboBox cb = (JComboBox)editor;
         m_objEditors[col] = editor;
         if (cb.isEditable()) {
            // Use a special EditableComboBoxEditor to get value
            m_deEditors[col] = new EditableComboBoxEditor(cb);
         }
         else {
            m_deEditors[col] = new DefaultCellEditor(cb);
         }
         m_iHeights[col] = cb.getPreferredSize().height;
      }
      else if (editor == null) {
         // A null editor leaves the height at its old value, or at 0 if an editor was just
         // removed.
         m_objEditors[col] = null;
         m_deEditors[col] = null;
      }
      else {
         // Other editor types only trip the assertion. With assertions off, the column is left
         // with no editor.
         assert (false) : "Invalid table cell editor type.";
      }
   }

   /**
    * Stop editing and prevent the editor from being moved to the next cell
    * 
    * @return true if editing was stopped
    */
   public boolean stopAllEditing() {
      // Nothing in this class sets the flag back to true, so afterEditingStopped never moves the
      // editor again after this call.
      m_bMoveEditorOnStop = false;
      return stopEditing();
   }

   /**
    * Stop referenced JButton/JTextField/JComboBox editing
    * 
    * @return true if there is no editor or editing was stopped
    */
   public boolean stopEditing() {
      TableCellEditor editor = getCellEditor();
      return (editor == null) ? true : editor.stopCellEditing();
   }

   /**
    * Cancel referenced JButton/JTextField/JComboBox editing
    */
   public void cancelEditing() {
      TableCellEditor editor = getCellEditor();
      if (editor == null) {
         return;
      }
      editor.cancelCellEditing();
   }

   /**
    * Set the column widths based on the passed string arguments
    *
    * @param col
    *           the column number
    * @param text
    *           the string to set the table width for this column to
    * @param allowResize
    *           allow the width of this column to be set to the prefered width
    */
   public void setColumnWidth(int col, String[] text, boolean allowResize) {
      FontMetrics fm = getFontMetrics(getFont());

      // The minimum width is always taken from the header text alone, plus padding.
      int w = fm.stringWidth(getModel().getColumnName(col)) + s_iColumnExtra;
      setMinWidth(col, w);
      if (text != null) {
         for (int i = 0; i < text.length; i++) {
            if (text[i] != null) {
               int w2 = fm.stringWidth(text[i]) + s_iColumnExtra;
               if (w2 > w) {
                  w = w2;
               }
            }
         }
         setPrefWidth(col, w);
         // When allowResize is true, the maximum width is set to the same value as the preferred
         // width.
         if (allowResize) {
            setMaxWidth(col, w);
         }
      }
      else {
         setPrefWidth(col, w);
      }
   }

   public void setColumnWidth(int col, String[] text) {
      setColumnWidth(col, text, true);
   }

   /**
    * Returns the cell editor of the specified column.
    * 
    * @param col
    *           the column number
    * 
    * @return the DefaultCellEditor of the column, or null
    */
   public Object getEditor(int col) {
      return m_deEditors[col];
   }

   /**
    * Get the cell editor for the corresponding row and column
    */
   @Override
   public TableCellEditor getCellEditor(int row, int column) {
      // Cells that cannot be edited get no editor at all.
      if (!getModel().isCellEditable(row, column)) {
         return null;
      }
      if (m_objEditors[column] != null) {
         // sync the combo box with the edited cell
         if (m_objEditors[column] instanceof TableComboBox) {
            // One TableComboBox serves every row of its column, so it is pointed at this cell and
            // given the cell's value before it is returned.
            TableComboBox tcb = (TableComboBox)m_objEditors[column];
            tcb.setEditLocation(row, column);
            tcb.setSelectedItem(((DataTableModel)getModel()).getString(row, column));
         }
         return m_deEditors[column];
      }
      // Columns without an editor added here fall back to JTable's default editor for that column.
      return super.getCellEditor(row, column);
   }

   /**
    * Get the String stored at the specified JTable location.
    */
   public String getStringAt(int row, int col) {
      if (m_dataTableModel != null) {
         // Only the column is converted from view to model index; the row is used as given.
         return m_dataTableModel.getString(row, convertColumnIndexToModel(col));
      }
      return "";
   }

   /**
    * Get the String stored at the specified JTable location. If <code>usePassedRow</code> is <code>true</code>
    * the value is returned as by {@link #getStringAt(int, int)}, otherwise the raw string of the model value
    * is returned.
    */
   public String getStringAt(int row, int col, boolean usePassedRow) {
      if (usePassedRow) {
         return getStringAt(row, col);
      }
      if (m_dataTableModel != null) {
         return m_dataTableModel.getStringAt(row, convertColumnIndexToModel(col));
      }
      return "";
   }

   // The cell being edited
   private int m_iRow = -1;
   private int m_iCol = -1;

   /** Set when editing has just started; used by keyReleased */
   private boolean m_bJustGotIt = false;

   /**
    * Start editing the specified cell and remember its location.
    */
   @Override
   public boolean editCellAt(int row, int column, EventObject e) {
      // The location is reset before super is called, so a failed start leaves it at -1.
      m_iRow = m_iCol = -1;
      m_bJustGotIt = false;
      boolean b = super.editCellAt(row, column, e);

      if (b) {
         // keyReleased uses this flag to treat only the first key release after editing starts.
         m_bJustGotIt = true;
         m_iRow = row;
         m_iCol = column;
      }
      return b;
   }

   public void removeEditor() {
      // JTable.editingStopped calls removeEditor() too; editingStopped keeps m_iRow and m_iCol
      // across it for afterEditingStopped.
      m_iRow = -1;
      m_iCol = -1;

      super.removeEditor();
   }

   @Override
   public void editingStopped(ChangeEvent e) { // from CellEditorListener
      // Validation runs before super. If a validator rejects the value, the method returns without
      // calling super, so the editor stays open and isLastEditValid() returns false.
      m_bIsValid = true;

      // ADDITION TO SUPERCLASS METHOD - VALIDATION.
      int row = getEditingRow();
      int col = getEditingColumn();

      if (m_validators != null && row >= 0 && col >= 0) {
         for (int i = 0; i < m_validators.length; i++) {
            // The first validator that rejects the value decides; the rest are not asked.
            if (!m_validators[i].isValidEdit(row, col, getCellEditor().getCellEditorValue())) {
               m_bIsValid = false;
               return;
            }
         }
      }

      int iRow = m_iRow, iCol = m_iCol;
      super.editingStopped(e);
      m_iRow = iRow;
      m_iCol = iCol;

      afterEditingStopped();
   }

   protected void afterEditingStopped() {
      // take the last edited row, col and reset them
      int row = m_iRow, col = m_iCol;
      // The location is cleared first, so the editCellAt call below records a fresh one.
      m_iRow = m_iCol = -1;

      if (row >= 0 && col >= 0 && m_bMoveEditorOnStop) {
         DataTableModel model = (DataTableModel)getModel();

         // if there's a stringvalue for this cell, advance
         if (model.getString(row, col) != null) {
            col++;
         }

         int row_count = getRowCount(), col_count = getColumnCount();
         // The search scans to the end of the row, then wraps to column 0 of the next row. It
         // stops at the last row without wrapping back to the top.
         for (; row < row_count; col = 0, row++) {
            for (; col < col_count; col++) {
               if (isCellEditable(row, col)) {
                  editCellAt(row, col);
                  return;
               }
            }
         }
      }
   }

   /**
    * Set the validators to use for checking cell editing.
    */
   public void setValidators(EditingValidator[] validators) {
      m_validators = validators;
   }

   /**
    * Handle keystrokes
    */
   public void keyTyped(KeyEvent e) {
   }

   public void keyPressed(KeyEvent e) {
   }

   public void keyReleased(KeyEvent e) {
      // Delete released just after editing starts removes the selected row, except the last row.
      // The widths are then recomputed.
      if (m_bJustGotIt && (e.getKeyCode() == KeyEvent.VK_DELETE)) {
         if (getSelectedRow() != getRowCount() - 1) {
            ((DataTableModel)getModel()).removeRow(getSelectedRow());
            setWidths();
         }
      }
      // Any key release clears the flag, so only the first one counts.
      m_bJustGotIt = false;
   }

   /**
    * Return true if the last edit was valid (set by editingStopped as that's called first).
    */
   public boolean isLastEditValid() {
      return m_bIsValid;
   }

   /**
    * Add appropriate listeners to the specified comboBox.
    *
    * @param cb
    *           the comboBox to add the listeners to.
    * @param listener
    *           the listener to add.
    */
   public static void addComboBoxListeners(JComboBox cb, Object listener) {
      // The listener must implement ActionListener. For editable combos it must also implement
      // FocusListener and DocumentListener, or the casts below throw ClassCastException.
      cb.addActionListener((ActionListener)listener);

      if (cb.isEditable()) {
         // jtf for editable combo
         JTextField jtf = com.f1j.swing.tools.Dialog.getJTextField(cb);
         if (jtf != null) {
            // change cursor to text cursor
            jtf.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            jtf.addFocusListener((FocusListener)listener);
            jtf.getDocument().addDocumentListener((DocumentListener)listener);
         }
      }
   }

   /**
    * Create a TableComboBox with the passed items and editable state and add the listener to it.
    *
    * @param items
    *           an array of items for the box.
    * @param bEdit
    *           whether the box should be editable or not.
    * @param listener
    *           the listener to add.
    */
   public static TableComboBox createTableComboBox(String[] items, boolean bEdit, Object listener) {
      TableComboBox tcb = new TableComboBox(items, bEdit);
      addComboBoxListeners(tcb, listener);
      return tcb;
   }

   /**
    * Create a JTextField and add the listener to it.
    *
    * @param listener
    *           the listener to add.
    */
   public static JTextField createTableTextField(Object listener) {
      // The listener must implement both FocusListener and DocumentListener.
      JTextField jtf = new com.f1j.swing.tools.JTextField();
      jtf.addFocusListener((FocusListener)listener);
      jtf.getDocument().addDocumentListener((DocumentListener)listener);
      return jtf;
   }

   /**
    * This class is used for checking an edited value at a given row and column.
    */
   public class EditingValidator {
      /**
       * The base validator accepts every value; subclasses override this method to reject edits.
       */
      boolean isValidEdit(int row, int col, Object value) {
         return true;
      }
   }

   /**
    * An extention to DefaultCellEditor which overrides getCellEditorValue for editable JComboBox editor.
    */
   public class EditableComboBoxEditor extends DefaultCellEditor {
      private JComboBox m_cmb;

      public EditableComboBoxEditor(JComboBox txt) {
         super(txt);
         this.m_cmb = txt;
      }

      @Override
      public Object getCellEditorValue() {
         // An editable combo returns the typed text, and an empty string instead of null.
         String str = TabDialog.getText(m_cmb);
         if (str == null) {
            str = "";
         }
         return str;
      }
   } // end editor class
}
