/*
 * Provides an editable three-column table for entering a list of static selection values: a
 * default marker, the value, and optional display text. The nested model keeps filled rows at the
 * top, followed by empty rows. The first empty row is the prompt row, where the next value is
 * typed, and on every table change one more empty row is added while fewer than 20 lie from the
 * prompt row down. Renderers show the prompt text and a default icon, rendering a focused editable
 * cell opens its editor, and Tab, Shift-Tab and Enter skip cells that cannot be edited.
 * editingStopped rejects empty values, set() runs the same check under a flag, and values go in
 * and out as SelectionValue arrays through the model.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.ss.report.ParameterDefinition.SelectionValue;
import com.f1j.util.RscBase;
import com.f1j.util.StringHelpers;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

class StaticValueTable extends DataTable implements TableModelListener {

    private final StaticValueTableModel m_dtm;
    private final StaticValueDisplayRenderer m_displayRenderer;
    private final StaticValueDefaultRenderer m_defaultRenderer;
    private final StaticValueCellEditor m_staticValueCellEditor;
    private final ReportParameterDlg.StaticDisplay m_panel;
    /**
     * True only while set() is stopping edits; editingStopped reads it to decide how an empty
     * entry is handled.
     */
    private boolean m_setting = false;

    StaticValueTable(String promptText, String[] headings, ReportParameterDlg.StaticDisplay panel) {
        super(new StaticValueTableModel(headings), true);
        m_dtm = ((StaticValueTableModel) getModel());
        m_panel = panel;
        // Each column is made at least as wide as its text in the table font: the default column
        // fits its heading and the value column fits the prompt shown in the prompt row.
        adjustDefaultColumnWidth(StaticValueTableModel.DEFAULT_COL, headings[StaticValueTableModel.DEFAULT_COL]);
        adjustDefaultColumnWidth(StaticValueTableModel.VALUE_COL, promptText);

        setWidths();
        m_staticValueCellEditor = new StaticValueCellEditor();
        m_displayRenderer = new StaticValueDisplayRenderer(m_dtm, promptText);
        m_defaultRenderer = new StaticValueDefaultRenderer(m_panel.getResources());
        Dimension size = getPreferredSize();
        // Keeps the full preferred width but limits the visible height to 80 pixels, so the table
        // scrolls through its rows.
        setPreferredScrollableViewportSize(new Dimension(size.width, 80));
        // Seeds the first empty row so the table opens with a prompt row.
        m_dtm.addFakeRow();
        KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0); // mimic tab

        KeyStroke sharedtab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK); // mimick shift tab
        InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Enter is bound to the same action key as Tab, so it also goes through the TabAction
        // installed next.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), inputMap.get(tab));
        // The original Tab and Shift-Tab actions are wrapped, so the built-in move runs first and
        // TabAction then walks on to an editable cell.
        getActionMap().put(inputMap.get(tab), new TabAction(getActionMap().get(inputMap.get(tab)), true));
        getActionMap().put(inputMap.get(sharedtab), new TabAction(getActionMap().get(inputMap.get(sharedtab)), false));
    }
 
    /**
     * Sets the minimum width to the pixel width of the text in the table font and the preferred
     * width to 2 pixels more.
     */
    private void adjustDefaultColumnWidth(int col, String promptText) {
        FontMetrics fm = getFontMetrics(getFont());
        setMinWidth(col, fm.stringWidth(promptText));
        setPrefWidth(col, fm.stringWidth(promptText) + 2);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int col) {
        if (col == StaticValueTableModel.DEFAULT_COL) {
            return m_defaultRenderer;
        } else {
            return m_displayRenderer;
        }
    }

    @Override
    public TableCellEditor getCellEditor(int row, int col) {
        return m_staticValueCellEditor;
    }

    /**
     * Commits any open edits with m_setting raised, so an empty value in a filled row makes
     * editingStopped throw. The finally clears the flag even when that exception leaves.
     */
    public void set() throws Throwable {
        m_setting = true;
        try {
            stopAllEditing();
        } finally {
            m_setting = false;
        }
    }


    @Override
    public void editingStopped(ChangeEvent ce) { //all user edits come through here.
        int row = getEditingRow();
        int moveToRow = row;
        int col = getEditingColumn();
        // With no row being edited there is nothing to commit or check.
        if (row < 0) {

        } else if (col != StaticValueTableModel.DISPLAY_COL && (getCellEditor() == null || !StringHelpers.isNotNullOrEmpty((String) getCellEditor().getCellEditorValue()))) {
            // an empty value was entered
            super.editingCanceled(ce);
            if (m_setting) {
                 // Under set(), an empty prompt row is accepted silently, but a filled row that
                 // was cleared gets its editor reopened before the exception is raised.
                 if (!m_dtm.isPromptRow(row)) {
                     editCellAt(row, col);
//                     only throw an exception when comming from the panels method
                    throw new RuntimeException(m_panel.getResources().getString(1073741843));
                }
              } else {
                    // Outside set(), leaving the prompt row empty is not an error. For example, an
                    // empty edit on prompt row 3 moves the selection to row 2, column 2; on row 0
                    // the selection stays put.
                    if (m_dtm.isPromptRow(row)) {
                        if (row > 0) { //back up one row
                            moveToRow--;
                            changeSelection(moveToRow, StaticValueTableModel.DISPLAY_COL, false, false);
                         }
                     } else {
                         // Clearing a filled row's value is refused. The exception travels back
                         // through fireEditingStopped to StaticValueCellEditor.stopCellEditing,
                         // which shows it and keeps the editor open.
                         throw new RuntimeException(m_panel.getResources().getString(1073741843));
                     }
            }
        } else {
            super.editingStopped(ce);

        }

    }

    protected void afterEditingStopped() {
    }


    public void deleteSelectedRow() {
        int sel = getSelectedRow();
        // The prompt row cannot be deleted; the model shifts the default-row index when an earlier
        // row goes.
        if (sel >= 0 && !m_dtm.isPromptRow(sel)) {
            m_dtm.removeRow(sel);
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        // tableChanged can run while the superclass constructor is still installing the model,
        // before the final m_dtm field is assigned.
        if (m_dtm != null) {
            m_dtm.addFakeRow();
        }
    }

    public void makeRowDefault() {
        int sel = getSelectedRow();
        // Only a row with a value can become the default.
        if (sel >= 0 && m_dtm.isRowHasContent(sel)) {
            m_dtm.setDefaultRow(sel);
        }
    }

    public boolean isDefaultSet() {
        return m_dtm.isDefaultSet();
    }

    public void setSelectionValues(SelectionValue[] values) {
        m_dtm.setSelectionValues(values);

    }
    public SelectionValue[] getSelectionValues() {
        return m_dtm.getSelectionValues();
    }
    
    /**
     * The model keeps m_defaultRow as the index of the row marked default, or -1 when none is.
     */
    static class StaticValueTableModel extends DataTableModel {

        int m_defaultRow = -1;
        static final int DEFAULT_COL = 0;
        static final int VALUE_COL = 1;
        static final int DISPLAY_COL = 2;

        public StaticValueTableModel(String[] headings) {
            super(headings);
        }

        /**
         * The default column is never editable. For rows = [a, b, empty, empty], rows 0 and 1 are
         * editable in both the value and display columns, row 2 only in the value column, and row
         * 3 not at all.
         */
        public boolean isCellEditable(int row, int col) {
            //this code assumes that the static value column will never have
            //data beneath an empty line
            boolean rc = false;
            if (col == VALUE_COL || col == DISPLAY_COL) {
                Object me = getValueAt(row, VALUE_COL);
                if (me == EMPTY_VALUE) {
                    rc = (col == VALUE_COL && isPromptRow(row));//the static value is not editable
                } else {
                    rc = true;
                }
            }
            return rc;
        }

        /**
         * Finds the first prompt row by scanning down, or uses the row count if there is none, and
         * adds one empty row when fewer than 20 rows lie from there to the end. For example, 5
         * filled rows and 21 in total gives 16, so a row is added.
         */
        public void addFakeRow() {
            int rc = getRowCount();
            int firstFakePosition = 0;
            for (; firstFakePosition < rc && !isPromptRow(firstFakePosition); firstFakePosition++) {
            }

            if (rc - firstFakePosition < 20) { //there are not 20 fake rows available
                addEmptyRow();
            }
        }

        /**
         * Keeps m_defaultRow on the same data row. For example, with the default at 3, removing
         * row 1 moves it to 2, while removing row 3 clears it to -1.
         */
        public void removeRow(int sel) {
            if (sel == m_defaultRow) {
                m_defaultRow = -1;
            } else if (sel < m_defaultRow) {
                m_defaultRow--;
            }
            super.removeRow(sel);
        }

        boolean isPromptRow(int row) {
            // A row is the prompt row when its value is empty and it is row 0 or the row above has
            // a value, so only the first empty row qualifies.
            if (getValueAt(row, StaticValueTableModel.VALUE_COL) == EMPTY_VALUE && (row == 0 || getValueAt(row - 1, StaticValueTableModel.VALUE_COL) != EMPTY_VALUE)) {
                    return true;
            }
            return false;
        }

        /**
         * The previous default cell is cleared to EMPTY_VALUE, so at most one row carries
         * Boolean.TRUE.
         */
        public void setDefaultRow(int row) {
            if (m_defaultRow > -1) {
                setValueAt(EMPTY_VALUE, m_defaultRow, DEFAULT_COL);
            }
            m_defaultRow = row;
            setValueAt(Boolean.TRUE, row, DEFAULT_COL);

        }

        public boolean isDefaultSet() {
            return (m_defaultRow > -1);
        }

        /**
         * Reads rows from the top until the first empty value, so rows below the prompt row are
         * never returned. A row is default only if its cell holds the Boolean.TRUE instance, and
         * an empty display cell becomes null.
         */
        public SelectionValue[] getSelectionValues() {
            ArrayList<SelectionValue> v = new ArrayList<SelectionValue>();
            int rc = getRowCount();
            if (rc > 0) {
                for (int i = 0; i < rc && getValueAt(i, VALUE_COL) != EMPTY_VALUE; i++) {
                    SelectionValue sv = new SelectionValue((getValueAt(i, DEFAULT_COL) == Boolean.TRUE),
                            getValueAt(i, DISPLAY_COL) == EMPTY_VALUE ? null : getStringAt(i, DISPLAY_COL),
                            getStringAt(i, VALUE_COL));
                    v.add(sv);
                }
            }
            return v.toArray(new SelectionValue[v.size()]);
        }

        public boolean isRowHasContent(int row) {
            return getValueAt(row, StaticValueTableModel.VALUE_COL) != EMPTY_VALUE;
           
        }

        /**
         * Rebuilds the row list directly from the array; a null array leaves the table with no
         * data rows. If several values are marked default, m_defaultRow ends on the last of them.
         */
        public void setSelectionValues(SelectionValue[] values) {
            m_dataList.clear();
            m_actualRowCount = 0;
            m_defaultRow = -1;
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                final boolean def = values[i].isDefault();
                if (def) {
                    m_defaultRow = i;
                }
                        
                m_dataList.add(convertToList(new Object[] { (def ? Boolean.TRUE : Boolean.FALSE) , values[i].getValue(), values[i].getDisplayText()}));
            m_actualRowCount ++;
            }

            }
            // The structure-change event reaches tableChanged, which adds the empty prompt row
            // below the loaded values.
            fireTableStructureChanged();
        }
    }
        
    static class StaticValueDefaultRenderer extends DefaultTableCellRenderer {

        private final Icon m_icon;
        private final String m_str;

        StaticValueDefaultRenderer(RscBase rsc) {
            super();
            m_str = rsc.getString(1073741847);
            m_icon = new ImageIcon(rsc.getImageData(1073741848));
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Renders with empty text so only default rows show anything: the icon and the
            // resource string when the value is Boolean.TRUE.
            JLabel rc = (JLabel) super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
            if (value == Boolean.TRUE) {
                rc.setIcon(m_icon);
                rc.setText(m_str);
            } else {
                rc.setIcon(null);
            }
            return rc;
        }
    }
    //    suppress prompt in display column

    static class StaticValueDisplayRenderer extends DefaultTableCellRenderer {


        private final StaticValueTableModel m_dtm;
        private final String m_promptText;

        StaticValueDisplayRenderer(StaticValueTableModel model, String promptText) {
            super();
            m_dtm = model;
            m_promptText = promptText;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // In the prompt row, the value column shows the prompt text in place of its empty
            // content.
            value = column == StaticValueTableModel.VALUE_COL && m_dtm.isPromptRow(row) ? m_promptText : value;
            Component rc = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Painting a focused, selected, editable cell opens its editor and moves keyboard
            // focus into the text field, so typing goes straight into the cell.
            if (hasFocus && isSelected && m_dtm.isCellEditable(row, column)) {
                // start editing as soon as an editable cell has the focus
                table.editCellAt(row, column);
                table.getEditorComponent().requestFocus();
            }
            return rc;
        }
    }
    
    class StaticValueCellEditor extends AbstractCellEditor implements TableCellEditor {

        private final JTextField m_component;

        public StaticValueCellEditor() {
            m_component = new JTextField();
        }

        public boolean isCellEditable(EventObject anEvent) {
            if (anEvent instanceof MouseEvent) {
                // A single mouse click is enough to start editing.
                return ((MouseEvent) anEvent).getClickCount() > 0;
            }
            return super.isCellEditable(anEvent);
        }

        public Object getCellEditorValue() {
            return m_component.getText();
        }

        @Override
        public boolean stopCellEditing() {
            try {
                return super.stopCellEditing();
            } catch (Exception ex) {
                m_panel.showError(ex);
                return false;
            }
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // A null cell value opens as an empty field.
            m_component.setText(value == null ? "" : value.toString());
            return m_component;
        }
    }

    /**
     * Runs the replaced Tab or Shift-Tab action, then steps one cell at a time in the same
     * direction until it reaches an editable cell or hits a limit, and selects the result.
     */
    private class TabAction extends AbstractAction {

        private final Action m_defaultAction;
        private final boolean m_isForward;

        TabAction(Action defaultAction, boolean direction) {
            m_defaultAction = defaultAction;
            m_isForward = direction;
        }

        public void actionPerformed(ActionEvent e) {
            try {
                m_defaultAction.actionPerformed(e);
                JTable table = (JTable) e.getSource();
                int rowCt = table.getRowCount(), colCt = table.getColumnCount();
                int row = table.getSelectedRow(), col = table.getSelectedColumn();

                // For example, if Tab lands on row 0, column 0, the default column is not
                // editable, so the walk moves to column 1 and stops there when row 0 has a value.
                while (!table.isCellEditable(row, col)) {
                    if (m_isForward) {
                        if (++col == colCt) {
                            col = 0;
                            ++row;
                        }
                        // Forward movement ends when it runs past the last row or past the prompt
                        // row, landing in the value column of the row reached, capped at the last
                        // row.
                        if (row == rowCt || (row > 0 && m_dtm.isPromptRow(row - 1))) {
                            row = Math.min(row, rowCt - 1);
                            col = 1;
                            break;
                        }
                    } else {
                        if (--col < 0) {
                            col = colCt - 1;
                            --row;
                        }
                        // Backward movement that passes row 0 ends at the top-left cell.
                        if (row < 0) {
                            row = 0;
                            col = 0;
                            break;
                        }
                    }
                    // Returning to the cell where the walk started ends the loop, so a table with
                    // no editable cell cannot spin forever.
                    if (row == table.getSelectedRow() && col == table.getSelectedColumn()) {
                        break;
                    }
                }
                table.changeSelection(row, col, false, false);
            } catch (Exception ex) {
                m_panel.showError(ex);
            }
        }
    }

}
