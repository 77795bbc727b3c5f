/*
 * Shows the columns of one table as a filterable list in the query editor, optionally preceded by
 * an asterisk entry that stands for the whole table. init() installs the model, renderer, drag
 * handler and choice listener, and cleanup() removes them, so the two are meant to be called in
 * pairs. Choosing entries adds them as fields to the editor's query model. Dragging copies the
 * selected columns out, and dropping columns onto a selected row creates join conditions. The
 * model listens to the query model, so the asterisk entry and the column order follow aggregation
 * changes and table synchronization.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.BadJoinConditionException;
import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.JoinCondition;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.swing.designer.Colors;
import com.f1j.swing.tools.FilteredList;
import com.f1j.swing.tools.FilteredListEvent;
import com.f1j.swing.tools.FilteredListListener;

import java.awt.Component;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

/**
 * Table used in SQL Query Editor to select columns to display.
 */
class ColumnList extends FilteredList
{
    private final SelectQueryEditor m_editor;
    private final TableReference m_table;
    private final ColumnListModel m_columnListModel;
    private final ListListener m_listListener = new ListListener();


    ColumnList(SelectQueryEditor editor, TableReference table)
    {
        // The filter shares the editor's query model, so columns used in joins and the asterisk
        // entry stay visible whatever text is typed.
        super(Colors.borderColor(), editor.getGroup(), new ColumnListFilter(editor.getJDBCModel()), null, true);
        m_editor = editor;
        m_table = table;
        // The model is built here but is not registered with the query model until init() runs.
        m_columnListModel = new ColumnListModel();
    }

    /**
     * The model is initialised before it is set on the list, so the list's first size query
     * already sees a built sorted store.
     */
    void init()
    {
        m_columnListModel.init();
        getJList().setCellRenderer(new ColListRenderer());
        getJList().setDragEnabled(true);
        getJList().setTransferHandler(new ColumnTransferHandler());
        getJList().setModel(m_columnListModel);
        addFilteredListListener(m_listListener);
    }

    /**
     * Reverses init(): it detaches the model from the query model and removes the renderer, drag
     * support and choice listener, but leaves the list model installed.
     */
    void cleanup()
    {
        m_columnListModel.cleanup();
        getJList().setCellRenderer(null);
        getJList().setDragEnabled(false);
        getJList().setTransferHandler(null);
        removeFilteredListListener(m_listListener);
    }

    boolean isSorted()
    {
        return m_columnListModel.isSorted();
    }

    void setSorted(boolean aSorted)
    {
        m_columnListModel.setSorted(aSorted);
    }


    /**
     * Source of data for the rows in the columnList.
     */
    private final class ColumnListModel extends AbstractListModel
    {
        /**
         * Store of sorted columns (if sort property is true).
         */
        private ColumnReference m_sortedStore[];

        /**
         * True when columns should be sorted.
         */
        private boolean m_sorted = false;

        /**
         * Listens to changes in the query definition.
         */
        private TableListener m_tableListener = new TableListener();

        /**
         * If true the asterisk will show in the list.
         */
        private boolean m_showWildcard;

        /**
         * Resets the model based on the current query definition.
         */
        public void init()
        {
            // The asterisk entry is offered only when the query does not use aggregation.
            m_showWildcard = m_editor.getJDBCModel().isUsingAggregation() == false;
            // On a first init m_sorted is still false, so this call builds the sorted store and
            // notifies the list. On a later init it is already true and the call does nothing.
            setSorted(true);
            // Registered last, so change events only arrive once the wildcard flag and sorted
            // store are ready.
            m_editor.getJDBCModel().addChangeListener(m_tableListener);
        }

        public void cleanup()
        {
            m_editor.getJDBCModel().removeChangeListener(m_tableListener);
        }

        @Override
        public int getSize()
        {
            // The size is the column count, plus one when the asterisk is shown. In sorted mode
            // the sorted store is counted instead of the table's columns, so it must be non-null
            // whenever m_sorted is true.
            int res = m_showWildcard ? 1 : 0;
            return m_sorted ? res + m_sortedStore.length : res + m_table.getColumns()
                .size();
        }

        @Override
        public Object getElementAt(int index)
        {
            // Out-of-range indexes yield null. Example: with the asterisk shown and sorted columns
            // a, b, c, index 0 returns the table itself and index 2 returns sortedStore[1], which
            // is b.
            if (index >= 0 && index < getSize()) {
                if (index == 0 && m_showWildcard) {
                    return m_table;
                } else {
                    int i = m_showWildcard ? 1 : 0;
                    return m_sorted ? m_sortedStore[index - i] : m_table.getColumns().get(index - i);
                }
            } else {
                return null;
            }
        }

        /**
         * Sets the internal sorting status. Note: sorting of columns is used
         * only for the column list - the sorting of the columns in the column
         * table is based on the order of the fields in the query definition.
         */
        public void setSorted(boolean aSorted)
        {
            // Only a real change notifies the list. The store is built lazily when switching to
            // sorted order. Switching back to unsorted keeps the store, and tableSynchronized
            // discards it while unsorted, so a later switch rebuilds it from the current columns.
            if (aSorted != m_sorted) {
                if (aSorted && m_sortedStore == null) {
                    rebuildSortedStore();
                }
                m_sorted = aSorted;
                fireContentsChanged(this, 0, getSize() - 1);
            }
        }

        /**
         * Returns the sorting status.
         */
        public boolean isSorted()
        {
            return m_sorted;
        }


        /**
         * Rebuilds the sorted store. Needed when the contents of the list
         * change.
         */
        private void rebuildSortedStore()
        {
            // A TreeMap keyed by column name orders the store by natural string order. A later
            // column with the same name replaces an earlier one, so the store then holds fewer
            // entries than the table.
            TreeMap<String, ColumnReference> map = new TreeMap<String, ColumnReference>();
            for (ColumnReference col: m_table.getColumns()) {
                map.put(col.getName(), col);
            }
            m_sortedStore = map.values().
                toArray(new ColumnReference[map.size()]);
        }

        /**
         * Resets the sorted store. Needed when the contents of the list change.
         */
        private void resetSortedStore()
        {
            // Clearing the store makes the next setSorted(true) rebuild it from the table's
            // current columns.
            m_sortedStore = null;
        }


        /**
         * Listener on events from the table.
         */
        private class TableListener extends JDBCQueryDefChangeAdapter
        {
            @Override
            public void queryModified()
            {
                // The asterisk flag is re-evaluated after any query change, since turning
                // aggregation on or off adds or removes the first entry; the whole range is
                // reported as changed for that reason.
                m_showWildcard = m_editor.getJDBCModel().isUsingAggregation() == false;
                fireContentsChanged(this, 0, getSize() - 1);
            }

            @Override
            public void tableSynchronized(TableReference tableRef)
            {
                // A synchronized table may have gained or lost columns. A sorted store is
                // therefore rebuilt at once, while an unsorted one is dropped so that it is
                // rebuilt on demand.
                if (isSorted()) {
                    rebuildSortedStore();
                } else {
                    resetSortedStore();
                }
                fireContentsChanged(this, 0, getSize() - 1);
            }
        }

    }

    /**
     * Listens to selections made in the list.
     */
    private class ListListener implements FilteredListListener
    {
        @Override
        public void selectionChanged(FilteredListEvent evt)
        {
        }

        @Override
        public void choiceMade(FilteredListEvent evt)
        {
            // If the editor reports that pending edits could not be closed, nothing is added.
            if (!m_editor.closePendingEdits()) {
                return;
            }

            // Selected entries are added in list order. A column adds one field, and the asterisk
            // entry, being the table reference, adds a field for the whole table.
            for (Object obj : getSelectedValues()) {
                if (obj instanceof ColumnReference) {
                    ColumnReference col = (ColumnReference)obj;
                    m_editor.getJDBCModel().addField(col);
                } else if (obj instanceof TableReference) {
                    TableReference jdbcTable = (TableReference)obj;
                    m_editor.getJDBCModel().addField(jdbcTable);
                }
            }
        }

        /**
         * Cancelling only clears the selection; the query model is left unchanged.
         */
        @Override
        public void canceled(FilteredListEvent evt)
        {
            // deselect current value
            getJList().clearSelection();
        }

    }

    /**
     * Renderer for the columns in the column list.
     */
    private class ColListRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
        {
            // The superclass call resets colours and font and sets text from toString(). That text
            // is then replaced by the column name or an asterisk.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Style flags combine: a referenced entry is italic, a primary key is bold, and a
            // column that is both gets ITALIC and BOLD together.
            int style = 0;
            if (value instanceof ColumnReference) {
                ColumnReference colRef = (ColumnReference)value;
                setText(colRef.getName());
                // An invalid column gets a background that overrides the selection background set
                // by the superclass.
                if (!colRef.isValid()) {
                    setBackground(Colors.invalidColor());
                }
                if (colRef.getReferenceCount() > 0) {
                    style |= Font.ITALIC;
                }
                if (colRef.isPrimaryKey()) {
                    style |= Font.BOLD;
                }
            } else if (value instanceof TableReference) {
                TableReference tableRef = (TableReference)value;
                setText("*");
                if (tableRef.getReferenceCount() > 0) {
                    style |= Font.ITALIC;
                }
            }
            // The superclass already reset the font to the list font, so a plain entry needs no
            // change.
            if (style != 0) {
                setFont(list.getFont().deriveFont(style));
            }
            // The first row gets one extra pixel of top inset.
            setBorder(BorderFactory.createEmptyBorder(index == 0 ? 2 : 1, 5, 1, 1));
            return this;
        }

    }

    /**
     * Handles drag and drop for columns to and from the column list.
     */
    private class ColumnTransferHandler extends TransferHandler
    {
        @Override
        public int getSourceActions(JComponent comp)
        {
            // Only copying is offered, so the source list never loses dragged columns.
            return TransferHandler.COPY;
        }

        @Override
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors)
        {
            for (DataFlavor flavor : transferFlavors) {
                if (flavor.equals(ColumnsFlavor.getInstance())) {
                    // Columns dragged by this same handler are refused. The editor's drag object
                    // records which handler started the current drag.
                    return m_editor.getDragObject() != this;
                }
            }
            return false;
        }

        @Override
        protected Transferable createTransferable(JComponent comp)
        {
            // A drag cannot start while pending edits stay open. The drag marker is also cleared
            // so that a stale source does not block later drops.
            if (!m_editor.closePendingEdits()) {
                m_editor.setDragObject(null);
                return null;
            }

            // An empty selection starts no drag.
            if (getSelectedValue() == null) {
                return null;
            }
            // Only column entries are dragged and the asterisk entry is skipped, so a selection
            // holding only the asterisk starts no drag.
            Object selectedValues[] = getSelectedValues();
            ArrayList<ColumnReference> colList = new ArrayList<ColumnReference>();
            for (Object value : selectedValues) {
                if (value instanceof ColumnReference) {
                    colList.add((ColumnReference)value);
                }
            }
            if (colList.isEmpty()) {
                return null;
            }
            ColumnReference cols[] = colList.toArray(new ColumnReference[colList.size()]);
            // The drag source is recorded so that canImport can recognise drops back onto this
            // list.
            m_editor.setDragObject(this);
            return new ColumnTransferable(cols);
        }

        @Override
        public boolean importData(JComponent comp, Transferable t)
        {
            if (!t.isDataFlavorSupported(ColumnsFlavor.getInstance())) {
                return false;
            }

            ColumnReference cols[];
            try {
                // Any failure while reading the transfer data rejects the drop.
                cols = (ColumnReference[])t.getTransferData(ColumnsFlavor.getInstance());

            } catch (Exception ex) {
                return false;
            }

            // The list's selected row, not the drop point, marks where the target columns start.
            // With nothing selected, the drop is refused.
            int index = getJList().getSelectedIndex();
            if (index > -1) {
                // The asterisk entry cannot be a join target.
                if (!(getJList().getModel().getElementAt(index) instanceof ColumnReference)) {
                    return false;
                }
                // check the join types for all highlighted cols first ...
                for (int i = 0; i < cols.length && index + i < getJList().getModel().getSize(); i++) {
                    // Dragged columns pair with consecutive rows starting at the selected one.
                    // Dropping columns x and y on row 3 checks x against row 3 and y against row
                    // 4, and dragged columns past the end of the list are ignored.
                    ColumnReference rightCol = (ColumnReference)getJList().getModel().getElementAt(index + i);
                    if (!m_editor.checkJoinType(cols[i], rightCol)) {
                        return false;
                    }
                }
                // now attempt to make the joins, rolling back if there's an
                // exception from the addJoinCondition ()
                ArrayList<JoinCondition> joinList = new ArrayList<JoinCondition>();
                // Joins are only attempted after every pair has passed checkJoinType, so a refusal
                // in that check leaves the model untouched.
                try {
                    for (int i = 0; i < cols.length && index + i < getJList().getModel().getSize(); i++) {
                        ColumnReference rightCol = (ColumnReference)getJList().getModel().getElementAt(index + i);
                        joinList.add(m_editor.getJDBCModel().addJoinCondition(cols[i], rightCol));
                    }
                    return true;
                } catch (BadJoinConditionException bjc) {
                    // When a join fails, its message is shown and every join already added by this
                    // drop is removed, so the drop is all or nothing.
                    JOptionPane.showMessageDialog(m_editor, bjc.getMessage());
                    // roll back the joins made so far
                    for (JoinCondition join: joinList) {
                        m_editor.getJDBCModel().removeJoinCondition(join);
                    }
                    return false;
                }
            }
            return false;
        }
    }
}
