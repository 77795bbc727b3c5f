/*
 * Shows an editable table inside a scroll pane, with one row per sort key: a column, a sort
 * direction and, when grouping is on, a group flag, all kept in sync with a
 * SortingAndGroupingCollection. The constructor builds the model and table and sizes the columns
 * from font metrics. init must then load a collection before any other call that reads it. Each
 * field or sort edit goes through SortTableModel.setValueAt, which compacts rows, corrects sort
 * types through fixup, writes every row back to the collection with updateSorts and notifies the
 * listeners. SortTable refills its shared combo editors each time one is requested, so the choices
 * reflect the current rows.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.ESortType;
import com.f1j.data.wizard.SortingAndGroupingCollection;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.tools.Container;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.util.Group;
import com.f1j.util.StringArray;
import com.f1j.util.StringHelpers;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.table.TableCellEditor;

public class SortingAndGroupingPanel extends JScrollPane
{
   /**
    * These are column indexes in both the model and the table; GROUP_COLUMN exists only when
    * grouping is on, because getHeadings then drops the last heading.
    */
   private static final int FIELD_COLUMN = 0;
   private static final int SORT_COLUMN = 1;
   private static final int GROUP_COLUMN = 2;

   Container m_parent;

   /**
    * Assigned only by init; updateSorts, set, getSorts, fixupTypes and the editors all read it, so
    * init must run first.
    */
   private SortingAndGroupingCollection m_collSortAndGroups;

   private Resources m_rsc;
   private boolean m_bDoGroups = true;

   private SortTable m_tabSort = null;
   private SortTableModel m_datSort;

   /**
    * Display names of the sort types, indexed by ESortType.getValue(); getSortType maps a name
    * back to a type by its position.
    */
   private String[] m_strSortTypes;

   private SortingAndGroupingListeners m_listeners =
                                       new SortingAndGroupingListeners();
   /**
    * Cache filled by getAllColumns; init resets it to null so that a newly loaded collection
    * rebuilds it.
    */
   private String[] m_strAllColumns = null;
   /**
    * Scratch arrays filled by getFieldsAndTypes from the filled rows and handed to the
    * collection's fixupTypes and getNoneType.
    */
   private String[] m_strSortFields;
   private ESortType[] m_eSortTypes;

   public SortingAndGroupingPanel(Container parent, Group group1, boolean bDoGroups, boolean allowOrderSort)
   {
      m_parent = parent;
      m_rsc = Resources.lockAndGetResources(group1);
      m_bDoGroups = bDoGroups;
      m_strSortTypes = TabDialog.fixUpEmptyStrings(getRscStrings(1073742085), 3, 0);

      String[] strHeadings = getHeadings();
      m_datSort = new SortTableModel(strHeadings);
      m_tabSort = new SortTable(m_datSort, allowOrderSort);

      // Rows take a combo box's preferred height so that the combo editors fit inside a row.
      int nRowHeight = new JComboBox().getPreferredSize().height;
      m_tabSort.setRowHeight(nRowHeight);

      FontMetrics fm = m_tabSort.getFontMetrics(m_tabSort.getFont());

      m_tabSort.setMinWidth(FIELD_COLUMN, fm.stringWidth(strHeadings[FIELD_COLUMN]));
      m_tabSort.setPrefWidth(FIELD_COLUMN, fm.stringWidth("MMMMMMMMMMMMMMMMMMMMMMMMM"));

      int sortColumnWidth = fm.stringWidth(strHeadings[SORT_COLUMN]);
      m_tabSort.setMinWidth(SORT_COLUMN, sortColumnWidth);

      // The sort column must fit the widest sort-type name plus one row height of padding; e.g.
      // heading 40 px, names 50 and 70 px, row height 20 gives 90 px.
      for (int i = 0; i < m_strSortTypes.length; i++)
      {
         int nWidth = fm.stringWidth(m_strSortTypes[i]) + nRowHeight;
         if (nWidth > sortColumnWidth) {
            sortColumnWidth = nWidth;
         }
      }

      // Max and preferred are set to the same computed width, so the sort column cannot grow past
      // it.
      m_tabSort.setMaxWidth(SORT_COLUMN, sortColumnWidth);
      m_tabSort.setPrefWidth(SORT_COLUMN, sortColumnWidth);

      // The group column is pinned to its heading width, because min, max and preferred are all
      // set to it.
      if (m_bDoGroups) {
         int groupColumnWidth = fm.stringWidth(strHeadings[GROUP_COLUMN]);
         m_tabSort.setMinWidth(GROUP_COLUMN, groupColumnWidth);
         m_tabSort.setMaxWidth(GROUP_COLUMN, groupColumnWidth);
         m_tabSort.setPrefWidth(GROUP_COLUMN, groupColumnWidth);
      }

      setViewportView(m_tabSort);
      m_tabSort.setScrollPane(this);
      m_tabSort.setWidths();
   }

   public SortingAndGroupingPanel(Container parent, Group group2, boolean bDoGroups)
   {
      this(parent, group2, bDoGroups, true);
   }

   public void addSortingAndGroupingListener(SortingAndGroupingListener listener) {
      m_listeners.addListener(listener);
   }

   // Get the string resource and "tokenize" it to a string array.
   private String[] getRscStrings(int nCaptionId) {
     return DialogResourceManager.tokenize(m_rsc.getString(nCaptionId));
  }
   // Get the headings.
   private String[] getHeadings() {
     // With grouping off, the heading array is cut by one entry, so the model gets one column
     // fewer; e.g. three headings become two and GROUP_COLUMN never exists.
     String [] headings = getRscStrings(1073742086);
     if (!m_bDoGroups)
     {
        String[] f1jFourColumns = new String[headings.length - 1];
        System.arraycopy(headings, 0, f1jFourColumns, 0, f1jFourColumns.length);
        headings = f1jFourColumns;
     }
     return headings;
  }

   // Get all user defined and system defined column headers.
   private String[] getAllColumns() throws Exception {
      // Computed once per init: the collection's columns, followed by its current sort columns
      // added on top.
      if (m_strAllColumns == null)
      {
         StringArray sarrUserColumns = new StringArray(m_collSortAndGroups.getAllColumns(),
                true, false, false);
         String[] strGeneratedColumns = m_collSortAndGroups.getSortColumns();
         if (strGeneratedColumns != null)
            for (int i = 0; i < strGeneratedColumns.length; i++)
               sarrUserColumns.add(strGeneratedColumns[i]);
         m_strAllColumns = sarrUserColumns.getArray();
      }
      return m_strAllColumns;
   }

   /**
    * Rebuilds the table from the collection. It adds one filled row per selected sort column, then
    * blank ascending, ungrouped rows up to the total column count, and then tells the listeners.
    * E.g. with 5 columns, 2 of them sorted, it shows 2 filled rows and 3 blank ones.
    */
   public void init(SortingAndGroupingCollection collSortAndGroups) throws Throwable
   {
       m_collSortAndGroups = collSortAndGroups;
       m_datSort.removeAllRows();

       m_strAllColumns = null;
       getAllColumns();

       Object[] objData = new Object[m_datSort.getColumnCount()];
       // The sort types and group flags are indexed in step with the selected columns, so they
       // must be at least as long as that array.
       ESortType[] sortTypes = m_collSortAndGroups.getSortTypes();
       boolean[] bGroups = m_collSortAndGroups.getSortGroups();
       String[] strUserSelectedColumns = m_collSortAndGroups.getSortColumns();
       if (strUserSelectedColumns != null)
          for (int i = 0; i < strUserSelectedColumns.length; i++)
          {
             objData[FIELD_COLUMN] = new TableComboBoxModel(m_strAllColumns, strUserSelectedColumns[i]);
             objData[SORT_COLUMN] = new TableComboBoxModel(m_strSortTypes,
                  m_strSortTypes[sortTypes[i].getValue()]);
             if (m_bDoGroups) {
               objData[GROUP_COLUMN] = bGroups[i] ? Boolean.TRUE : Boolean.FALSE;
             }
             m_datSort.addRow(objData);
          }

       // Blank rows bring the row count to the number of available columns, so each column can be
       // chosen once.
       int nUnusedColumns = m_strAllColumns.length -
          (strUserSelectedColumns == null ? 0 : strUserSelectedColumns.length);

       // The remaining rows start out empty, sorted ascending and not grouped.

       for (int i = 0; i < nUnusedColumns; i++)
       {
          objData[FIELD_COLUMN] = new TableComboBoxModel(m_strAllColumns, "");
          objData[SORT_COLUMN] = new TableComboBoxModel(m_strSortTypes, m_strSortTypes[ESortType.Ascending.getValue()]);
          if (m_bDoGroups) {
             objData[GROUP_COLUMN] = Boolean.FALSE;
          }
          m_datSort.addRow(objData);
       }

       m_tabSort.setWidths();

       m_listeners.fireOnChanged();
   }

   /**
    * Opens the editor on the first field cell; meant to run after init has filled the rows.
    */
   public void afterInit() {
      m_tabSort.editCellAt(0, 0);
   }

   /**
    * Searches from index 1 and stops at the first match, so a name that matches nothing, or only
    * the entry at index 0, yields None.
    */
   private ESortType getSortType(String strType) {
      ESortType sortType = ESortType.None;
      for (int i = 1; sortType == ESortType.None && i < m_strSortTypes.length; i++)
         if (strType.equals(m_strSortTypes[i]))
            sortType = ESortType.getSortType(i);
      return sortType;
   }

   private String getColumnStr(int row) {
      return ((TableComboBoxModel) m_datSort.getValueAt(row, FIELD_COLUMN)).getSelectedItem();
   }

   private ESortType getType(int row) {
      String strType = ((TableComboBoxModel) m_datSort.getValueAt(row, SORT_COLUMN)).getSelectedItem();
      return getSortType(strType);
   }

   /**
    * Replaces the collection's sort list with the table contents in row order and skips rows with
    * an empty field. The group cell is read only when grouping is on; the && keeps the missing
    * column from being read.
    */
   public void updateSorts()
   {
      m_collSortAndGroups.clearSortColumns();

      int numRows = m_datSort.getRowCount();
      for (int i = 0; i < numRows; i++)
      {
        String strColumn = getColumnStr(i);
        if (!StringHelpers.isNullOrEmpty(strColumn))
        {
           m_collSortAndGroups.addSortColumn(strColumn, getType(i),
              m_bDoGroups && ((Boolean) m_datSort.getValueAt(i, GROUP_COLUMN)).booleanValue());
        }
      }
  }

  public SortingAndGroupingCollection.SortItem[] getSorts() {
     return m_collSortAndGroups.getSortItems();
  }

  /**
   * The old group columns are captured before updateSorts overwrites them. Returns true only when
   * grouping is on and the group columns changed.
   */
  public boolean set() throws Throwable
  {
     String[] strOldGroups = m_collSortAndGroups.getGroupColumns();
     updateSorts();
     return m_bDoGroups && m_collSortAndGroups.isGroupsDifferent(strOldGroups);
  }

  /**
   * Types are read by index 0..n-1, which relies on the filled rows sitting together from row 0.
   * isCellEditable and the row shift in setValueAt keep them that way.
   */
  private void getFieldsAndTypes() {
      StringArray sarrSortColumns = new StringArray(null, false, false, true);
      int numRows = m_datSort.getRowCount();
      for (int i = 0; i < numRows; i++)
      {
         String strColumn = getColumnStr(i);
         if (!StringHelpers.isNullOrEmpty(strColumn)) {
            sarrSortColumns.add(strColumn);
         }
      }
      m_strSortFields = sarrSortColumns.getArray();
      m_eSortTypes = new ESortType[m_strSortFields.length];
      for (int i = 0; i < m_eSortTypes.length; i++) {
         m_eSortTypes[i] = getType(i);
      }
}

  /**
   * Returns null when the collection has no query sorts; fixup then leaves the sort cells alone.
   */
  private ESortType[] fixupTypes() {
     ESortType[] retVal = null;
     if (m_collSortAndGroups.doesHaveQuerySorts()) {
        getFieldsAndTypes();
        retVal = m_collSortAndGroups.fixupTypes(m_strSortFields, m_eSortTypes);
     }
     return retVal;
 }

   /**
    * Table model that enforces the row rules: filled rows come first, and group flags can only be
    * set on a run of rows that starts at row 0.
    */
   private class SortTableModel extends DataTableModel
   {
      private SortTableModel(String[] a_strColumnTitles) {
         super(a_strColumnTitles);
      }

      private boolean isEmpty(int a_row) {
         String value = ((TableComboBoxModel) getValueAt(a_row, FIELD_COLUMN)).getSelectedItem();
         return StringHelpers.isNullOrEmpty(value);
      }

      private boolean isGroup(int a_row) {
         return ((Boolean) getValueAt(a_row, GROUP_COLUMN)).booleanValue();
      }

      /**
       * Grouping is only allowed right after a grouped row, so grouped rows always form a prefix;
       * e.g. rows 0 and 1 grouped lets row 2 be grouped, but not row 3.
       */
      private boolean isGroupedBefore(int a_row) {
        return a_row == 0 || isGroup(a_row - 1);  // row 0 or previous has a group indicator set
      }

      /**
       * E.g. with rows A, blank, blank: the field cells of rows 0 and 1 are editable but row 2's
       * is not, and the sort cell of row 1 stays locked until it gets a column.
       */
      public boolean isCellEditable(int a_row, int a_column)
      {
         switch (a_column)
         {
            case FIELD_COLUMN: // The first cell is always editable.  All others are editable if the
                               // previous cell has a column name.
               return a_row == 0 || !isEmpty(a_row - 1);  // row 0 or previous has a column name
            case SORT_COLUMN: // The second cell is editable if the first has column name.
               return !isEmpty(a_row);  // has a column name
            case GROUP_COLUMN: // The third cell is editable if the first both has a column name, and
                               // the previous row also has a group indicator set, or row 0.
               return !isEmpty(a_row) && isGroupedBefore(a_row);
            default:
               return super.isCellEditable(a_row, a_column);
         }
      }

      /**
       * Shared guard for fixup and fixupGroups, so the setValueAt calls they make cannot start
       * another fixup pass.
       */
      private boolean m_bInFixup = false;
      private void fixup()
      {
         if (m_bInFixup == false) // re-entrance...
         {
            m_bInFixup = true;
            // Writes the corrected type into the sort cell of each of the first eTypes.length
            // rows. Those writes still run the SORT_COLUMN branch, which fires updates,
            // updateSorts and the listeners, but the guard skips the nested fixup.
            ESortType[] eTypes = fixupTypes();
            if (eTypes != null) {
               for (int i = 0; i < eTypes.length; i++) {
                  setValueAt(m_strSortTypes[eTypes[i].getValue()],  i, SORT_COLUMN);
               }
            }
            m_bInFixup = false; // ...unset
         }
      }

      /**
       * Unchecking a row clears the flags of the grouped rows after it and stops at the first
       * ungrouped one; e.g. rows 0–3 grouped, unchecking row 1 also clears rows 2 and 3.
       */
      private void fixupGroups(int row) {
         if (m_bInFixup == false) // re-entrance...
         {
            m_bInFixup = true;
            if (!isGroup(row)) {  //If this row is not set to group, then the following rows can't
                                  //be able to set it as well
               int rows = m_datSort.getRowCount();
               for (int j = row + 1; j < rows; j++) {
                  if (isGroup(j)) {
                     setValueAt(Boolean.FALSE, j, GROUP_COLUMN);
                  } else {
                     break;
                  }
               }
            }
            m_bInFixup = false; // ...unset
         }
      }

      /**
       * Field and sort edits change the selection of the row's combo model rather than replacing
       * the cell value, then resynchronise everything.
       */
      public void setValueAt(Object obj, int a_row, int a_column)
      {
         switch (a_column)
         {
            case FIELD_COLUMN:
               ((TableComboBoxModel) getValueAt(a_row, FIELD_COLUMN)).setSelectedItem(obj);
               // If this cell is empty then all the following cells must be reset to "empty",
               // and the entire row must be "erased".
               if (StringHelpers.isNullOrEmpty((String)obj, true))
               {
                  // If row is previously set to group, and the user chooses to reset it (by the
                  // way of making it none), then the following groups should be reset as well.
                  if (m_bDoGroups && isGroup(a_row)) {
                     // Going through this override, not super, makes fixupGroups clear the grouped
                     // rows that follow.
                     setValueAt(Boolean.FALSE, a_row, GROUP_COLUMN);
                  }
                  // Each later row moves up one place over the cleared row, and the last row is
                  // reset to blank, ascending and ungrouped; e.g. A, B, C with A cleared becomes
                  // B, C, blank. super.setValueAt is used so that these moves don't run this
                  // method again.
                  int rows = m_datSort.getRowCount();
                  for (int j = a_row + 1; j < rows; j++)
                  {
                     int columns = m_datSort.getColumnCount();
                     for (int i = 0; i < columns; i++) {
                        super.setValueAt(getValueAt(j, i), j - 1, i);
                     }
                  }
                  super.setValueAt("", rows - 1, FIELD_COLUMN);
                  super.setValueAt(m_strSortTypes[ESortType.Ascending.getValue()], rows - 1, SORT_COLUMN);
                  if (m_bDoGroups) {
                     super.setValueAt(Boolean.FALSE, rows - 1, GROUP_COLUMN);
                  }
               }
               // Column changes can change which sort types are valid, so types are corrected
               // before syncing.
               fixup(); // since column names may have been changed.
               fireTableRowsUpdated(a_row, a_row);
               // Every field or sort edit rewrites the collection's whole sort list from the
               // table.
               updateSorts();
               m_listeners.fireOnChanged();
               break;
            case SORT_COLUMN:
               ((TableComboBoxModel) getValueAt(a_row, SORT_COLUMN)).setSelectedItem(obj);
               fixup(); // care about NoneType.
               fireTableRowsUpdated(a_row, a_row);
               updateSorts();
               m_listeners.fireOnChanged();
               break;
            // Group flags are stored directly and then cascade; this branch does not call
            // updateSorts, so the collection sees the flag on the next field or sort edit or on
            // set().
            default:
               super.setValueAt(obj, a_row, a_column);
               fixupGroups(a_row);
         }
      }
   }

   private class SortTable extends DataTable
   {
     private TableComboBox m_cmbColumns;
     private TableComboBox m_cmbTypes;
     private final boolean m_sourceOrderAllowed;
     private final String[] m_strCmbTypes;

      private SortTable(SortTableModel dat, boolean sourceOrderAllowed)
      {
         super(dat, true);
         m_sourceOrderAllowed = sourceOrderAllowed;
         // Create special editors for the field and sort columns.
         m_strCmbTypes = new String[sourceOrderAllowed ? 3 : 2];
         // One combo editor per column, reused for every row; getCellEditor refills its items
         // before each edit.
         m_cmbColumns = createTableComboBox(null, false, m_parent);
         addEditor(m_cmbColumns, FIELD_COLUMN);
         m_cmbTypes = createTableComboBox(null, false, m_parent);
         addEditor(m_cmbTypes, SORT_COLUMN);
      }

      // The combo box has the available columns and also the one selected in it.
      private String[] getColumns(int a_nRow)
      {
         StringArray str = new StringArray(m_strAllColumns, true, false, false);

         str.add(""); // allow empty selection

         int rows = m_datSort.getRowCount();
         for (int i = 0; i < rows; i++)
            if (i != a_nRow)
            {
               String strColumn = getColumnStr(i);

               if (StringHelpers.isNullOrEmpty(strColumn))
                  break; // no need to get the others.

               str.remove(strColumn);
            }
         return str.getArray();
      }

      /**
       * Refills and returns the same array on each call. With query sorts, the collection chooses
       * which type appears in the first slot for this row; otherwise that slot shows None's name.
       */
      private String[] getTypes(int a_nRow) {
         int sortIndex = 0;

         // "None" is only fixed if there are query sorts....
         if (m_sourceOrderAllowed)
         {
            if (m_collSortAndGroups.doesHaveQuerySorts()) {
               getFieldsAndTypes();
               m_strCmbTypes[sortIndex++] =
                  m_strSortTypes[m_collSortAndGroups.getNoneType(m_strSortFields,m_eSortTypes,a_nRow).getValue()];
            } else {
               m_strCmbTypes[sortIndex++] = m_strSortTypes[ESortType.None.getValue()];
            }
         }
         m_strCmbTypes[sortIndex++] = m_strSortTypes[ESortType.Ascending.getValue()];
         m_strCmbTypes[sortIndex++] = m_strSortTypes[ESortType.Descending.getValue()];
         return m_strCmbTypes;
      }

      /**
       * Only the field and sort editors are refilled; the group column falls straight through to
       * the base editor.
       */
      public TableCellEditor getCellEditor(int a_nRow, int a_nCol)
      {

         switch (a_nCol)
         {
            case FIELD_COLUMN:
            {
               m_cmbColumns.removeAllItems();
               String[] items = getColumns(a_nRow);
               if (items != null) {
                  for (int i = 0; i < items.length; i++) {
                     m_cmbColumns.addItem(items[i]);
                  }
               }
            }
            break;
            case SORT_COLUMN:
            {
               m_cmbTypes.removeAllItems();
               String[] items = getTypes(a_nRow);
               if (items != null) {
                  for (int i = 0; i < items.length; i++) {
                     m_cmbTypes.addItem(items[i]);
                  }
               }
           }
           break;
         }

         return super.getCellEditor(a_nRow, a_nCol);
      }
   }

   /**
    * Not serialized; getTestCaseAPI creates it on first use.
    */
   private transient TestCaseAPI m_apiTestCase;

   public TestCaseAPI getTestCaseAPI()
   {
      if (m_apiTestCase == null)
         m_apiTestCase = new TestCaseAPI();
      return m_apiTestCase;
   }

   public class TestCaseAPI
   {
      // Sets column and order type.
      public void setSortingAndGrouping(String a_strColumn, int a_nSortType, boolean a_bGroup)
      {
         int rows = m_datSort.getRowCount();
         for (int i = 0; i < rows; i++)
         {
            String strColumn = getColumnStr(i);
            if (StringHelpers.equals(strColumn, a_strColumn))
            {
               m_datSort.setValueAt(m_strSortTypes[a_nSortType],  i, SORT_COLUMN);
               // The group column is set only when groups are enabled.
               if (m_bDoGroups)
                  m_datSort.setValueAt(a_bGroup ? Boolean.TRUE : Boolean.FALSE, i, GROUP_COLUMN);
               return;
            }
         }
         // Not already there, add a new one.
         m_datSort.setValueAt(a_strColumn, rows - 1, FIELD_COLUMN);
         m_datSort.setValueAt(m_strSortTypes[a_nSortType], rows - 1, SORT_COLUMN);
         if (m_bDoGroups)
            m_datSort.setValueAt(a_bGroup ? Boolean.TRUE : Boolean.FALSE, rows - 1, GROUP_COLUMN);
      }

      // Sets row, column and order type.
      public void setSortingAndGrouping(int a_nRow, int a_nCol, int a_nSortType, boolean a_bGroup)
      {
         TableComboBoxModel combobox = (TableComboBoxModel) m_datSort.getValueAt(a_nRow, FIELD_COLUMN);
         String str = combobox.getItems()[a_nCol];
         m_datSort.setValueAt(str, a_nRow, FIELD_COLUMN);
         m_datSort.setValueAt(m_strSortTypes[a_nSortType], a_nRow, SORT_COLUMN);
         if (m_bDoGroups)
            m_datSort.setValueAt(a_bGroup ? Boolean.TRUE : Boolean.FALSE, a_nRow, GROUP_COLUMN);
      }
   }

   class SortingAndGroupingListeners
   {
      /**
       * Listeners are called in the order they were added; there is no way to remove one.
       */
      final List m_listeners = new ArrayList();
      void addListener(SortingAndGroupingListener listener)
      {
         m_listeners.add(listener);
      }
      void fireOnChanged()
      {
         for (Iterator i = m_listeners.iterator(); i.hasNext();)
            ((SortingAndGroupingListener) i.next()).onSortingAndGroupingChanged();
      }
   }

   public interface SortingAndGroupingListener
   {
      void onSortingAndGroupingChanged();
   }
}
