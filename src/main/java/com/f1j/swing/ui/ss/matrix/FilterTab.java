/*
 * Edits a filter as a table of conditions joined by AND/OR operators, with a left and a right
 * parenthesis column, inside a tab of SelectAndGroupDlg. Button clicks in actionPerformed call
 * FilterTableModel edits. Each event the model fires reaches FilterTable.tableChanged, which
 * writes the flattened command list back into the FilterAndGroupModel and asks the dialog to
 * refresh its command text. Selection changes drive onFilterTableSelectionChanged, which enables
 * the editing buttons only on condition rows. initLayout must assign the buttons before init or
 * any selection change runs, because both read them; set rejects the tab while the parentheses are
 * unbalanced.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.ss.matrix.ConditionModel;
import com.f1j.ss.matrix.ConditionModelImpl;
import com.f1j.ss.matrix.FilterAndGroupModel;
import com.f1j.ss.matrix.MatrixCommandBuilder;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.RscDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class FilterTab extends Tab implements SelectAndGroupDlg.DataSetChangeListener {
   private final SelectAndGroupDlg m_selectAndGroupDlg; // NOPMD called by inner class
   private final FilterAndGroupModel m_groupModel; // NOPMD called by inner class
   private final FilterTable m_filterTable; // NOPMD called by inner class
   /**
    * Shared by the table, the parenthesis renderer and the button handlers; FilterTable keeps its
    * own reference to this same instance.
    */
   private final FilterTableModel m_filterTableModel = new FilterTableModel(); // NOPMD called by inner class
   /**
    * The combo box behind OperatorEditor. Its items are the same AND and OR constants stored in
    * operator rows, so a pick is written straight into the model.
    */
   private final JComboBox m_operatorComboBox; // NOPMD called by inner class
   private final ParenthesisRenderer m_parenthesisRenderer = new ParenthesisRenderer(); // NOPMD called by inner class

   /**
    * These buttons are looked up from dialog resources in initLayout and are null until then.
    */
   private JButton m_addButton;
   private JButton m_modifyButton;
   private JButton m_deleteButton;
   private JButton m_upButton;
   private JButton m_downButton;
   private JButton m_openButton;
   private JButton m_closeButton;
   private JButton m_notButton;

   FilterTab(final SelectAndGroupDlg selectAndGroupDlg, final FilterAndGroupModel groupModel) {
      super(selectAndGroupDlg, 1073741903);
      // Gives the shared AND and OR constants their display text from resources before any combo
      // box lists them.
      MatrixCommandBuilder.OperatorType.AND.setDisplayString(getResources().getString(1073741907));
      MatrixCommandBuilder.OperatorType.OR.setDisplayString(getResources().getString(1073741908));
      m_operatorComboBox = new JComboBox(new Object[] {
            MatrixCommandBuilder.OperatorType.AND, 
            MatrixCommandBuilder.OperatorType.OR
      });
      
      m_groupModel = groupModel;
      m_selectAndGroupDlg = selectAndGroupDlg;
      m_filterTable = new FilterTable(m_filterTableModel);
      // Keeps the enabled state of the buttons in step with the selected row.
      m_filterTable.getSelectionModel().addListSelectionListener(new SelectionListener());
   }

   @Override
   public JComponent createCustomControl(final RscDialog rscDialog) {
      switch (rscDialog.m_nID) {
      // Only this resource id gets the filter table, wrapped in a scroll pane; every other id
      // falls back to the default control.
      case 1073872967:
         return new JScrollPane(m_filterTable);
      default:
         return super.createCustomControl(rscDialog);
      }
   }

   @Override
   protected void initLayout() {
      super.initLayout();
      m_addButton = getJButton(1073872969);
      m_modifyButton = getJButton(1073872970);
      m_deleteButton = getJButton(1073872971);
      m_upButton = getJButton(1073872973);
      m_downButton = getJButton(1073872974);
      m_openButton = getJButton(1073872977);
      m_closeButton = getJButton(1073872978);
      m_notButton = getJButton(1073872976);
   }

   @Override
   public void init() throws Throwable {
      // A null command list leaves the table as it is; populate appends rows after any already
      // present.
      if (m_groupModel.getSelectCommands() != null) {
         m_filterTableModel.populate(m_groupModel.getSelectCommands());
      }

      // Sets the initial button states. With no row selected, getSelectedRow is -1, so every
      // editing button starts disabled.
      onFilterTableSelectionChanged();
   }

   @Override
   public void actionPerformed(final ActionEvent actionEvent) {
      final Object source = actionEvent.getSource();
      if (source == m_addButton) {
         addAction();
      } else if (source == m_openButton) {
         // Open and close toggle a parenthesis on the selected row. The buttons are enabled only
         // on condition rows, which the model asserts.
         m_filterTableModel.toggleLeftParenthesis(m_filterTable.getSelectedRow());
         m_filterTable.repaint();
      } else if (source == m_closeButton) {
         m_filterTableModel.toggleRightParenthesis(m_filterTable.getSelectedRow());
         m_filterTable.repaint();
      } else if (source == m_modifyButton) {
         modifyAction();
      } else if (source == m_deleteButton) {
         // Removal fires a structure change, which clears the table selection, so the button
         // states are recomputed afterwards.
         m_filterTableModel.removeCondition(m_filterTable.getSelectedRow());
         onFilterTableSelectionChanged();

         m_filterTable.repaint();
      } else if (source == m_upButton) {
         // Conditions sit on even rows with an operator between them, so a move shifts by two rows
         // and the selection follows. For example, selected row 4 swaps with row 2, and row 2 is
         // then selected; clamping at 0 keeps the index in range.
         final int row = m_filterTable.getSelectedRow();
         m_filterTableModel.moveConditionUp(row);
         final int newRow = Math.max(0, row - 2);
         m_filterTable.getSelectionModel().setSelectionInterval(newRow, newRow);
      } else if (source == m_downButton) {
         final int row = m_filterTable.getSelectedRow();
         m_filterTableModel.moveConditionDown(row);
         // The selection is clamped to the last row; for example, with 5 rows, moving row 2 down
         // selects row 4.
         final int newRow = Math.min(m_filterTableModel.getRowCount() - 1, row + 2);
         m_filterTable.getSelectionModel().setSelectionInterval(newRow, newRow);
      } else if (source == m_notButton) {
         final int row = m_filterTable.getSelectedRow();
         m_filterTableModel.toggleNot(row);
         m_filterTable.repaint();
         // toggleNot fires a full data change, which makes JTable drop its selection, so the same
         // row is selected again.
         m_filterTable.getSelectionModel().setSelectionInterval(row, row);
      } else {
         super.actionPerformed(actionEvent);
      }
   }

   @Override
   public void onDataSetChanged(final boolean dataSetPresent) {
      // Losing the data set empties the table, and the resulting event also stores an empty
      // command list in the group model.
      if (!dataSetPresent) {
         m_filterTableModel.clear();
      }
   }

   /**
    * @throws DialogDataException -- when parenthesis are invalid
    */
   @Override
   public void set() throws Throwable {
      super.set();

      // Reads the validity flags from the model's last parenthesis update. For example, an open
      // parenthesis that is never closed leaves a flag false, and the tab refuses to apply.
      if (!m_filterTableModel.isValidParenthesis()) {
         throw new DialogDataException(this, getResources().getString(1073741877));
      }
   }

   /**
    * Edits a copy of the selected condition, so cancelling the dialog leaves the stored condition
    * untouched. On OK the copy replaces it through setValueAt, whose event syncs the group model.
    * A condition row must be selected; the modify button is enabled only then.
    */
   private void modifyAction() {
      final int MODIFY_COLUMN_IDX = 1;

      // get the condition the user selected to modify
      final ConditionModel selectedConditionModel = (ConditionModel) m_filterTableModel.getValueAt(m_filterTable.getSelectedRow(), MODIFY_COLUMN_IDX);
      final ConditionModelImpl tmpConditionModel = new ConditionModelImpl(selectedConditionModel);
      final ConditionDlg conditionDlg = new ConditionDlg(getJBook(), tmpConditionModel, m_groupModel);
      conditionDlg.show();

      if (!conditionDlg.wasCanceled()) {
         m_filterTableModel.setValueAt(tmpConditionModel, m_filterTable.getSelectedRow(), MODIFY_COLUMN_IDX);
      }
      onFilterTableSelectionChanged();
   }

   /**
    * The group model creates the new condition. After OK it goes in after the selected row, or at
    * the end when nothing is selected, joined to its neighbour by an AND operator row.
    */
   private void addAction() {
      final ConditionModel conditionModel = m_groupModel.createConditionModel();
      final ConditionDlg conditionDlg = new ConditionDlg(getJBook(), conditionModel, m_groupModel);
      conditionDlg.show();
      
      if ( !conditionDlg.wasCanceled()) {
         m_filterTableModel.insertCondition(m_filterTable.getSelectedRow(), conditionModel); 
      }      
      onFilterTableSelectionChanged();
   }

   /**
    * Every editing button needs a selected condition (even) row. Up also needs row 2 or later.
    * Down needs another condition two rows below; for example, with 5 rows, row 2 can move down
    * but row 4 cannot.
    */
   private void onFilterTableSelectionChanged() {
      final int row = m_filterTable.getSelectedRow();
      final boolean enabled = m_filterTableModel.areManipulationButtonsValid(row);
      m_modifyButton.setEnabled(enabled);
      m_deleteButton.setEnabled(enabled);
      m_openButton.setEnabled(enabled);
      m_closeButton.setEnabled(enabled);
      m_notButton.setEnabled(enabled);

      m_upButton.setEnabled(enabled && row > 1);
      m_downButton.setEnabled(enabled && !m_filterTableModel.isLastCondition(row));
   }

   /**
    * Headerless table over the filter model. It picks renderers and editors by row kind and pushes
    * every model change back to the group model.
    */
   class FilterTable extends JTable {
      private final TableCellEditor m_operatorEditor = new OperatorEditor(m_operatorComboBox);

      private final TableCellRenderer m_operatorRenderer = new OperatorRenderer();
      private final FilterTableModel m_filterTableModel;

      FilterTable(final FilterTableModel filterTableModel) {
         super(filterTableModel);
         m_filterTableModel = filterTableModel;
         setTableHeader(null);
         showVerticalLines = false;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public TableCellRenderer getCellRenderer(final int row, final int column) {

         // The parenthesis columns use the bold parenthesis renderer. On odd operator rows the
         // condition column shows a combo box; even rows show the ConditionModel as default text.
         if (column == FilterTableModel.LEFT_PARENTHESIS_COL || column == FilterTableModel.RIGHT_PARENTHESIS_COL) {
            return m_parenthesisRenderer;
         } else if (column == FilterTableModel.CONDITION_COL && m_filterTableModel.isOperatorRow(row)) {
            return m_operatorRenderer;
         } else {
            return super.getCellRenderer(row, column);
         }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void tableChanged(final TableModelEvent event) {
         // On a structure change the parent call rebuilds the columns from the model and loses
         // earlier widths, which is why the 20-pixel limits below are set again on every event.
         super.tableChanged(event);

         // don't allow the parenthesis columns to grow too large
         getColumnModel().getColumn(FilterTableModel.LEFT_PARENTHESIS_COL).setMinWidth(20);
         getColumnModel().getColumn(FilterTableModel.LEFT_PARENTHESIS_COL).setMaxWidth(20);
         getColumnModel().getColumn(FilterTableModel.LEFT_PARENTHESIS_COL).setPreferredWidth(20);

         getColumnModel().getColumn(FilterTableModel.RIGHT_PARENTHESIS_COL).setMinWidth(20);
         getColumnModel().getColumn(FilterTableModel.RIGHT_PARENTHESIS_COL).setMaxWidth(20);
         getColumnModel().getColumn(FilterTableModel.RIGHT_PARENTHESIS_COL).setPreferredWidth(20);

         if (m_filterTableModel != null) { // so we don't fire this event during startup
            // The JTable constructor already calls tableChanged while installing the model, before
            // this class's field is assigned; the field is null only then.
            m_groupModel.setSelectCommands(m_filterTableModel.getSelectCommandObjects());
            m_selectAndGroupDlg.setCommandsText();
         }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public TableCellEditor getCellEditor(final int row, final int column) {
         // Only operator cells get an editor, so AND/OR can be switched in place; every other cell
         // returns null.
         return m_filterTableModel.isCellEditable(row, column) ? m_operatorEditor : null;
      }

   }

   /**
    * Draws "(" right-aligned and ")" left-aligned so they sit against the condition text, in bold,
    * and in red when the model has flagged them invalid.
    */
   private class ParenthesisRenderer extends DefaultTableCellRenderer {
      /**
       * {@inheritDoc}
       */
      @Override
      public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
            final int column) {
         // Selection is passed on only for condition rows, so parenthesis cells on operator rows
         // never show the highlight background.
         super.getTableCellRendererComponent(table, value, isSelected && m_filterTableModel.isConditionRow(row), hasFocus, row, column);
         assert value instanceof FilterTableModel.Parenthesis : "This Renderer should only be used in Parenthesis column " + value; //$NON-NLS-1$

         setFont(table.getFont().deriveFont(Font.BOLD));
         final FilterTableModel.Parenthesis parenthesis = (FilterTableModel.Parenthesis) value;

         if (parenthesis.isValid()) {
            setForeground(isSelected ? Color.white : Color.black);
         } else {
            setForeground(Color.red);
         }

         // adjust the alignment based on whether it's open or closed parenthesis
         if (parenthesis.getType() == MatrixCommandBuilder.ParenthesisType.OPEN) {
            setHorizontalAlignment(SwingConstants.RIGHT);
         } else {
            setHorizontalAlignment(SwingConstants.LEFT);
         }

         return this;
      }
   }

   private class SelectionListener implements ListSelectionListener {
      public void valueChanged(final ListSelectionEvent listSelectionEvent) {
         onFilterTableSelectionChanged();
      }
   }

   /**
    * Panel that places an operator combo box after a 15-pixel gap, followed by glue and an
    * 80-pixel strut, so the box stays at the left instead of filling the cell. Both the renderer
    * and the editor use it.
    */
   static class OperatorControl extends JPanel {
      private final JComboBox m_comboBox;

      OperatorControl(final JComboBox comboBox) {
         m_comboBox = comboBox;
         setBackground(SystemColor.window);
         setOpaque(true);
         setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

         add(Box.createRigidArea(new Dimension(15, 0)));
         add(m_comboBox);
         add(Box.createGlue());
         add(Box.createRigidArea(new Dimension(80, 0)));
      }

      JComboBox getComboBox() {
         return m_comboBox;
      }
   }

   /**
    * Has its own combo box, separate from the editor's. It returns the same panel for every
    * operator cell after loading that cell's AND/OR value and colours.
    */
   private static class OperatorRenderer implements TableCellRenderer {
      private final OperatorControl m_operatorControl;

      OperatorRenderer() {
         m_operatorControl = new OperatorControl(new JComboBox(new Object[] {
               MatrixCommandBuilder.OperatorType.AND, 
               MatrixCommandBuilder.OperatorType.OR
         }));
      }

      /**
       * {@inheritDoc}
       */
      public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
            final int column) {
         // The cell value is one of the operator constants, and the items are those same
         // constants, so JComboBox finds it with equals.
         m_operatorControl.getComboBox().setSelectedItem(value);

         if (isSelected) {
            m_operatorControl.getComboBox().setBackground(SystemColor.textHighlight);
            m_operatorControl.getComboBox().setForeground(SystemColor.textHighlightText);
         } else {
            m_operatorControl.getComboBox().setBackground(SystemColor.window);
            m_operatorControl.getComboBox().setForeground(SystemColor.windowText);
         }

         if (hasFocus) {
            m_operatorControl.getComboBox().grabFocus();
         }

         return m_operatorControl;
      }
   }

   /**
    * DefaultCellEditor reads its value from the combo box and stops editing when an item is
    * picked. Swapping editorComponent for the panel changes only what is shown, so the chosen
    * constant still reaches setValueAt on the condition column.
    */
   private static class OperatorEditor extends DefaultCellEditor {
      /**
       * Creates a new OperatorEditor object.
       */
      OperatorEditor(final JComboBox comboBox) {
         super(comboBox);
         final OperatorControl operatorControl = new OperatorControl(comboBox);
         // The editor is shown only on the cell being edited, so it always uses the highlight
         // colours.
         operatorControl.getComboBox().setBackground(SystemColor.textHighlight);
         operatorControl.getComboBox().setForeground(SystemColor.textHighlightText);

         editorComponent = operatorControl;
      }
   }
}
