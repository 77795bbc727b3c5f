/*
 * Holds a filter as three parallel lists indexed by row: left parenthesis, condition column and
 * right parenthesis. Even rows hold ConditionModel objects and odd rows hold the AND/OR operator
 * between them, for example C, AND, C, OR, C; the edit methods keep that alternation. populate
 * turns a flat command sequence into rows, and getSelectCommandObjects flattens them back.
 * updateParenthesis recomputes the validity flags that the renderer shows and isValidParenthesis
 * reads.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.ss.matrix.ConditionModel;
import com.f1j.ss.matrix.MatrixCommandBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class FilterTableModel extends AbstractTableModel
 {
   static final int LEFT_PARENTHESIS_COL = 0;
   static final int CONDITION_COL = 1;
   static final int RIGHT_PARENTHESIS_COL = 2;
   static final int NUMBER_OF_COLUMNS = 3;

   /**
    * The three lists have the same length, one entry per row; operator rows carry NONE
    * parentheses.
    */
   private final List m_leftList = new ArrayList();
   private final List m_conditionList = new ArrayList();
   private final List m_rightList = new ArrayList();

   public int getRowCount() {
      return m_conditionList.size();
   }

   public int getColumnCount() {
      return NUMBER_OF_COLUMNS;
   }

   @Override
   public String getColumnName(final int columnIndex) {
      return ""; //$NON-NLS-1$
   }

   @Override
   public Class getColumnClass(final int columnIndex) {
      // Every column reports String, so cells without a custom renderer show their value's
      // toString.
      return String.class;
   }

   @Override
   public boolean isCellEditable(final int row, final int column) {
      assert (row >= 0) && (row < m_conditionList.size()) : "Asked for invalid row in FilterTableModel"; //$NON-NLS-1$
      assert (column >= 0) && (column < FilterTableModel.NUMBER_OF_COLUMNS) : "Asked for invalid col in FilterTableModel"; //$NON-NLS-1$

      // Only AND/OR cells are editable in place; condition cells are replaced through setValueAt
      // by the tab's modify action.
      return column == CONDITION_COL && isOperatorRow(row);
   }

   public Object getValueAt(final int row, final int column) {
      assert (row >= 0) && (row < m_conditionList.size()) : "Asked for invalid row in FilterTableModel"; //$NON-NLS-1$
      assert (column >= 0) && (column < FilterTableModel.NUMBER_OF_COLUMNS) : "Asked for invalid col in FilterTableModel"; //$NON-NLS-1$

      Object rc = null;
      switch (column) {
      case LEFT_PARENTHESIS_COL:
         rc = m_leftList.get(row);
         break;
      case CONDITION_COL:
         rc = m_conditionList.get(row);
         break;
      case RIGHT_PARENTHESIS_COL:
         rc = m_rightList.get(row);
         break;
      default:
         break;
      }

      return rc;

   }

   @Override
   public void setValueAt(final Object value, final int row, final int column) {
      assert (row >= 0) && (row < m_conditionList.size()) : "Tried to set invalid row in FilterTableModel"; //$NON-NLS-1$
      assert (column >= 0) && (column < FilterTableModel.NUMBER_OF_COLUMNS) : "Tried to set invalid col in FilterTableModel"; //$NON-NLS-1$
      assert value != null : "Tried to set cell to null in FilterTableModel"; //$NON-NLS-1$

      switch (column) {
      case LEFT_PARENTHESIS_COL:
      case RIGHT_PARENTHESIS_COL:
         assert value instanceof Parenthesis : "Tried to set an invalid object into a Parenthesis Column of the FilterTableModel"; //$NON-NLS-1$

         if (column == LEFT_PARENTHESIS_COL) {
            m_leftList.set(row, value);
         } else {
            m_rightList.set(row, value);
         }
         // A parenthesis change can alter the validity of other rows, so the flags are recomputed
         // over the whole table.
         updateParenthesis();
         break;
      case CONDITION_COL:
         assert (value instanceof ConditionModel) || (value instanceof MatrixCommandBuilder.OperatorType) : "Tried to set an invalid object into the Condition Column of the FilterTableModel"; //$NON-NLS-1$
         m_conditionList.set(row, value);
         break;
      default:
         break;
      }

      // A single-cell update, which FilterTable turns into a sync of the group model's commands.
      fireTableChanged(new TableModelEvent(this, row, row, column));
   }

   public void clear() {
      m_conditionList.clear();
      m_leftList.clear();
      m_rightList.clear();
      // The structure change makes JTable rebuild its columns and clear its selection.
      fireTableStructureChanged();
   }

   public void populate(final MatrixCommandBuilder.SelectCommandObject[] selectCommands) {
      // row is the last row created and last is the last row whose condition cell was filled. An
      // OPEN creates a row but leaves it unfilled, so the next condition reuses that row. For
      // example, from an empty table, OPEN, C1, OR, C2, CLOSE gives row 0 "(" C1, row 1 OR, and
      // row 2 C2 ")". Rows are appended after any already present.
      for (int i = 0, last = m_conditionList.size() - 1, row = last; i < selectCommands.length; i++) {
         final MatrixCommandBuilder.SelectCommandObject scObj = selectCommands[i];
         if (scObj == MatrixCommandBuilder.ParenthesisType.OPEN) {
            addRow();
            row++;
            m_leftList.set(row, new Parenthesis(MatrixCommandBuilder.ParenthesisType.OPEN));
         } else if (scObj instanceof MatrixCommandBuilder.OperatorType) {
            addRow();
            row++;
            last++;
            m_conditionList.set(row, scObj);
         } else if (scObj == MatrixCommandBuilder.ParenthesisType.CLOSE) {
            // A CLOSE belongs to the row just filled and adds no row.
            m_rightList.set(row, new Parenthesis(MatrixCommandBuilder.ParenthesisType.CLOSE));
         } else { // it's a ConditionModel; add a new row unless an open parenthesis already created it
            if (last == row) {
               addRow();
               row++;
            }
            last = row;
            m_conditionList.set(row, scObj);
         }
      }
      // The parenthesis flags are computed here so loaded parentheses render with current validity.
      updateParenthesis();
      fireTableStructureChanged();
   }

   private void addRow() {
      m_leftList.add(new Parenthesis(MatrixCommandBuilder.ParenthesisType.NONE));
      m_conditionList.add(null);
      m_rightList.add(new Parenthesis(MatrixCommandBuilder.ParenthesisType.NONE));
   }

   /**
    * Reverses populate: each row adds its OPEN if present, then its condition or operator, then
    * its CLOSE if present. The example above flattens back to OPEN, C1, OR, C2, CLOSE.
    */
   public MatrixCommandBuilder.SelectCommandObject[] getSelectCommandObjects() {
      final int numberOfRows = m_conditionList.size();
      final List list = new ArrayList();
      for (int row = 0; row < numberOfRows; row++) {
         final Parenthesis left = (Parenthesis) m_leftList.get(row);
         if (left.getType() == MatrixCommandBuilder.ParenthesisType.OPEN) {
            list.add(left.getType());
         }
         list.add(m_conditionList.get(row));
         final Parenthesis right = (Parenthesis) m_rightList.get(row);
         if (right.getType() == MatrixCommandBuilder.ParenthesisType.CLOSE) {
            list.add(right.getType());
         }
      }

      return (MatrixCommandBuilder.SelectCommandObject[]) list.toArray(new MatrixCommandBuilder.SelectCommandObject[list.size()]);
   }

   /**
    * No selection (-1) and operator rows both give false.
    */
   public boolean areManipulationButtonsValid(final int row) {
      return (row >= 0) && isConditionRow(row);
   }

   /**
    * A condition added after existing ones is joined by an AND row, so one condition becomes C,
    * AND, C.
    */
   public void addCondition(final ConditionModel conditionModel) {
      if (m_conditionList.size() > 0) {
         m_conditionList.add(MatrixCommandBuilder.OperatorType.AND);
         m_leftList.add(new Parenthesis(MatrixCommandBuilder.ParenthesisType.NONE));
         m_rightList.add(new Parenthesis(MatrixCommandBuilder.ParenthesisType.NONE));
      }
      m_conditionList.add(conditionModel);
      m_leftList.add(new Parenthesis(MatrixCommandBuilder.ParenthesisType.NONE));
      m_rightList.add(new Parenthesis(MatrixCommandBuilder.ParenthesisType.NONE));

      fireTableStructureChanged();
   }

   /**
    * Appends when nothing is selected or the last row is selected. Otherwise the AND row and the
    * new condition go in after a selected condition, or just before a selected operator. For
    * example, with C0, OP, C2 and row 0 or row 1 selected, both cases give C0, AND, new, OP, C2.
    */
   public void insertCondition(int afterRow, final ConditionModel conditionModel) {
      if ((afterRow == -1) || (afterRow == m_conditionList.size() - 1)) {
         addCondition(conditionModel);
      } else {
         if (isConditionRow(afterRow)) {
            afterRow++;
         }
         m_conditionList.add(afterRow, MatrixCommandBuilder.OperatorType.AND);
         m_conditionList.add(afterRow + 1, conditionModel);
         m_leftList.add(afterRow, new Parenthesis(MatrixCommandBuilder.ParenthesisType.NONE));
         m_rightList.add(afterRow, new Parenthesis(MatrixCommandBuilder.ParenthesisType.NONE));
         m_leftList.add(afterRow + 1, new Parenthesis(MatrixCommandBuilder.ParenthesisType.NONE));
         m_rightList.add(afterRow + 1, new Parenthesis(MatrixCommandBuilder.ParenthesisType.NONE));

         fireTableStructureChanged();
      }
   }

   /**
    * Not's the state of the selected condition model
    * param row row of the condition model to not
    */
   public void toggleNot(final int row) {
      // Flips the flag on the ConditionModel object itself, then signals a full data change.
      assert isConditionRow(row) : "Cannot toggle Not on Operator Row"; //$NON-NLS-1$
      final ConditionModel conditionModel = (ConditionModel) this.getValueAt(row, FilterTableModel.CONDITION_COL);
      conditionModel.setNot(!conditionModel.isNot());
      fireTableDataChanged();
   }

   /**
    * Replaces the left entry with a new Parenthesis of the other kind: OPEN for NONE, NONE for
    * OPEN. setValueAt then recomputes the flags.
    */
   public void toggleLeftParenthesis(final int row) {
      assert isConditionRow(row) : "Cannot toggle Parenthesis on Operator Row"; //$NON-NLS-1$

      // if a parenthesis is there...NONE
      setValueAt(((Parenthesis) m_leftList.get(row)).getType() == MatrixCommandBuilder.ParenthesisType.NONE ? new Parenthesis(MatrixCommandBuilder.ParenthesisType.OPEN)
            : new Parenthesis(MatrixCommandBuilder.ParenthesisType.NONE), row, FilterTableModel.LEFT_PARENTHESIS_COL);

      updateParenthesis();
   }

   /**
    * Works like the left toggle, with CLOSE in place of OPEN.
    */
   public void toggleRightParenthesis(final int row) {
      assert isConditionRow(row) : "Cannot toggle Parenthesis on Operator Row"; //$NON-NLS-1$

      // if a parenthesis is there...NONE
      setValueAt(((Parenthesis) m_rightList.get(row)).getType() == MatrixCommandBuilder.ParenthesisType.NONE ? new Parenthesis(MatrixCommandBuilder.ParenthesisType.CLOSE)
            : new Parenthesis(MatrixCommandBuilder.ParenthesisType.NONE), row, FilterTableModel.RIGHT_PARENTHESIS_COL);

      updateParenthesis();
   }

   /**
    * Conditions are two rows apart, so a move swaps only the condition cells, while operators and
    * parentheses stay on their rows. For example, C0, AND, C2 with moveConditionDown(0) becomes
    * C2, AND, C0. A move past either end does nothing.
    */
   void moveConditionUp(final int row) {
      final int rowTo = row - 2;
      if (rowTo >= 0) {
         swapConditions(row, rowTo);
      }
   }

   void moveConditionDown(final int row) {
      final int rowTo = row + 2;
      if (rowTo < m_conditionList.size()) {
         swapConditions(row, rowTo);
      }
   }

   /**
    * True when no condition follows the row; for example, with 5 rows, row 4 gives 6 >= 5 and row
    * 2 gives 4 < 5.
    */
   boolean isLastCondition(final int row) {
      return row + 2 >= m_conditionList.size();
   }

   /**
    * Each setValueAt fires its own row update, so the group model is synced twice per swap.
    */
   private void swapConditions(final int rowFrom, final int rowTo) {
      final Object objectFrom = getValueAt(rowFrom, FilterTableModel.CONDITION_COL);
      setValueAt(getValueAt(rowTo, FilterTableModel.CONDITION_COL), rowFrom, FilterTableModel.CONDITION_COL);
      setValueAt(objectFrom, rowTo, FilterTableModel.CONDITION_COL);
   }

   void removeCondition(final int row) {
      assert (row >= 0) && (row < m_conditionList.size()) && isConditionRow(row) : "Invalid row for removal of a condition"; //$NON-NLS-1$

      // remove the condition
      m_conditionList.remove(row);
      m_leftList.remove(row);
      m_rightList.remove(row);

      // and delete the adjacent And/Or operator
      if (!m_conditionList.isEmpty()) {
         // The operator before the removed condition goes with it, or the operator after it when
         // row 0 is removed. For example, C0, AND, C2, OR, C4 minus row 2 leaves C0, OR, C4, and
         // minus row 0 leaves C2, OR, C4. A lone condition leaves an empty table.
         final int opRow = row > 0 ? row - 1 : 0;
            
         m_conditionList.remove(opRow);
         m_leftList.remove(opRow);
         m_rightList.remove(opRow);
      }
      
      updateParenthesis();
      fireTableStructureChanged();
   }

   /**
    * Updates the isValid and isOpen flags so the table's data are appropriate for rendering
    */
   private void updateParenthesis() {
      // lastOpen is the OPEN still waiting for a CLOSE, and only condition rows are scanned.
      // Parentheses do not nest: a second OPEN before a CLOSE marks the earlier one invalid. A
      // CLOSE is valid only while an OPEN is pending, and an OPEN still pending at the end is
      // invalid. For example, "(" on row 0, "(" on row 2 and ")" on row 4 leave only row 0
      // invalid.
      Parenthesis lastOpen = null;
      final int numberOfRows = m_leftList.size();
      for (int row = 0; row < numberOfRows; row++) {
         final Parenthesis left = (Parenthesis) m_leftList.get(row);
         final Parenthesis right = (Parenthesis) m_rightList.get(row);

         if (isConditionRow(row)) {
            if (left.getType() == MatrixCommandBuilder.ParenthesisType.OPEN) {
               if (lastOpen != null) {
                  lastOpen.setValid(false);
               }
               lastOpen = left;
            }
            right.setOpen(lastOpen != null);
            left.setOpen(lastOpen != null);

            right.setValid((right.getType() == MatrixCommandBuilder.ParenthesisType.NONE) || (lastOpen != null));
            left.setValid(true);

            if ((lastOpen != null) && (right.getType() == MatrixCommandBuilder.ParenthesisType.CLOSE)) {
               lastOpen = null;
            }
         }

      }
      if (lastOpen != null) {
         lastOpen.setValid(false);
      }
   }

   /**
    * Reads the flags left by the last updateParenthesis call without recomputing them. Returns
    * false at the first condition row whose left or right is marked invalid.
    */
   boolean isValidParenthesis() {
      final int rows = m_leftList.size();
      boolean rc = true;
      for (int i = 0; i < rows; i++) {
         if (isConditionRow(i) && (!((Parenthesis) m_leftList.get(i)).isValid() || !((Parenthesis) m_rightList.get(i)).isValid())) {
            rc = false;
            break;
         }
      }
      return rc;
   }

   boolean isOperatorRow(final int row) {
      // Java keeps the sign in %, so -1 (no selection) counts as neither an operator row nor a
      // condition row.
      return (row % 2) == 1;
   }

   boolean isConditionRow(final int row) {
      return (row % 2) == 0;
   }

   /**
    * One cell of a parenthesis column. Its type is fixed, while the valid and open flags start
    * false and are set by updateParenthesis.
    */
   static class Parenthesis {
      private final MatrixCommandBuilder.ParenthesisType m_parenthesisType;
      private boolean m_isValid = false;
      private boolean m_isOpen = false;

      Parenthesis(final MatrixCommandBuilder.ParenthesisType parenthesisType) {
         m_parenthesisType = parenthesisType;
      }

      MatrixCommandBuilder.ParenthesisType getType() {
         return m_parenthesisType;
      }

      boolean isValid() {
         return m_isValid;
      }

      void setValid(final boolean isValid) {
         m_isValid = isValid;
      }

      boolean isOpen() {
         return m_isOpen;
      }

      void setOpen(final boolean isOpen) {
         m_isOpen = isOpen;
      }

      @Override
      public String toString() {
         // The text shown in the cell; NONE shows nothing.
         return m_parenthesisType == MatrixCommandBuilder.ParenthesisType.OPEN ? "(" : // NOPMD
               m_parenthesisType == MatrixCommandBuilder.ParenthesisType.CLOSE ? ")" : "";
      }
   }
}
