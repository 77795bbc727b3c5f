/*
 * Draws the fixed label column beside the field grid. Each row's value is a row type, and the
 * renderer turns it into a label string looked up in the editor's resources. The table allows no
 * selection and its header renders blank, so it serves only as a visual header. initComponents()
 * sets it up once, and init() and cleanup() bind and release the model.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.swing.designer.Colors;
import com.f1j.swing.designer.LafHelper;
import com.f1j.swing.tools.Table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Row header table used in SQL Query editor.
 */
class FieldRowHeaderTable extends Table
{
    private final SelectQueryEditor m_editor;
    private final FieldsRowHeaderTableModel m_model;

    FieldRowHeaderTable(SelectQueryEditor editor, FieldsRowHeaderTableModel model)
    {
        super(model);
        m_editor = editor;
        m_model = model;
    }

    void initComponents()
    {
        getTableHeader().setDefaultRenderer(new TableHeaderRenderer());
        DefaultTableCellRenderer renderer = new RowHeaderRenderer();
        // Labels are right-aligned so they sit against the grid.
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        setDefaultRenderer(Object.class, renderer);

        setBackground(Colors.background());
        // All selection is turned off, so clicks never highlight a label cell.
        setRowSelectionAllowed(false);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(false);
        setShowHorizontalLines(false);
        setGridColor(Colors.columnTableGridColor());
        getTableHeader().setReorderingAllowed(false);
        getTableHeader().setResizingAllowed(false);

        // This runs last, after the renderers and flags are set, so the visible area is exactly
        // the table's preferred size.
        setPreferredScrollableViewportSize(getPreferredSize());
    }

    void init(JDBCQueryDef queryDef)
    {
        m_model.init(queryDef);
    }

    void cleanup()
    {
        m_model.cleanup();
    }

    /**
     * Renderer for the row header component.
     */
    private class RowHeaderRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column)
        {
            // Values are compared by identity with the enum constants. CRITERIA_REST and any other
            // value get empty text, so only the first two criteria rows are labelled.
            if (value == FieldRowType.TABLE) {
                setText(m_editor.getResources().getString(1073741876));
            } else if (value == FieldRowType.FIELD) {
                setText(m_editor.getResources().getString(1073741875));
            } else if (value == FieldRowType.TOTAL) {
                setText(m_editor.getResources().getString(1073741883));
            } else if (value == FieldRowType.SORT) {
                setText(m_editor.getResources().getString(1073741877));
            } else if (value == FieldRowType.SHOW) {
                setText(m_editor.getResources().getString(1073741878));
            } else if (value == FieldRowType.ALIAS) {
                setText(m_editor.getResources().getString(1073741879));
            } else if (value == FieldRowType.CRITERIA_FIRST) {
                setText(m_editor.getResources().getString(1073741881));
            } else if (value == FieldRowType.CRITERIA_OR) {
                setText(m_editor.getResources().getString(1073741882));
            } else {
                setText("");
            }
            return this;
        }
    }

    private class TableHeaderRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column)
        {
            // Empty text is rendered whatever the header value, with a light border from the
            // look-and-feel helper.
            super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
            setBorder(LafHelper.getInstance().createLightBorder(false, false, false, true));
            return this;
        }
    }
}
