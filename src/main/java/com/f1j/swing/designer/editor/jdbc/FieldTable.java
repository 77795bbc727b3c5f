/*
 * Presents a query's fields as a grid where each column is one query field and each row is a
 * logical row type (field, table, total, sort, show, alias, criteria) reported by
 * FieldsDataTableModel. The renderer and editor for a cell are chosen by that row type. The
 * constructor builds renderers and editors from resource labels, initComponents sets the look and
 * makes the header a drop target, and init registers listeners, initialises the model and then
 * loads column widths; cleanup removes the listeners again. Header drags are recorded by
 * columnMoved and turned into model moves on mouse release, while FieldWidthTracker keeps widths
 * keyed by field and stores them in the editor by view position.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.Criterion;
import com.f1j.data.jdbc.querydef.EAggregateType;
import com.f1j.data.jdbc.querydef.ESortType;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.jdbc.querydef.QueryField;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.swing.designer.Colors;
import com.f1j.swing.designer.LafHelper;
import com.f1j.swing.tools.CheckBoxTableCellRenderer;
import com.f1j.swing.tools.ComboBoxCellEditor;
import com.f1j.swing.tools.MappedTextTableCellRenderer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * FieldTable is a table containing field attributes.
 *
 */
class FieldTable extends JTable
{
    /**
     * Text shown in place of a field whose value is a whole TableReference, and the label of the
     * table entry in the column combo.
     */
    private static final String WILDCARD = "*";

    /**
     * Each sort type is paired with the resource label at the same position, so this array and
     * sortLabels in the constructor must keep the same order and length.
     */
    private static final ESortType[] s_sortTypes = new ESortType[] {ESortType.ASCENDING, ESortType.DESCENDING, ESortType.NONE};

    /**
     * Eight aggregation types, paired by position with the eight aggregationLabels built in the
     * constructor.
     */
    private static final EAggregateType[] s_aggregationTypes =
        new EAggregateType[] {EAggregateType.NONE, EAggregateType.GROUP, EAggregateType.SUM, EAggregateType.AVG, EAggregateType.MIN, EAggregateType.MAX, EAggregateType.COUNT, EAggregateType.WHERE};

    private final FieldsDataTableModel m_model;

    private final TableCellRenderer m_checkBoxRenderer = new CheckBoxTableCellRenderer();

    /**
     * These renderers and editors are created in the constructor because their labels come from
     * the editor's resources.
     */
    private final TableCellEditor m_showEditor;
    private final TableCellRenderer m_sortRenderer;
    private final TableCellEditor m_sortEditor;
    private final TableCellRenderer m_aggregationRenderer;
    private final TableCellEditor m_aggregationEditor;

    private final TableCellRenderer m_criterionRenderer = new CriterionCellRenderer();
    /**
     * A single shared instance serves every criteria row; it commits text through the model's
     * validating setter like the alias editor.
     */
    private final CriterionCellEditor m_criterionEditor = new CriterionCellEditor();

    private final ValidatingStringCellEditor m_aliasEditor = new ValidatingStringCellEditor();

    private final FieldCellRenderer m_fieldRenderer = new FieldCellRenderer();

    private final SelectQueryEditor m_editor;

    /**
     * The listener instances are kept in fields so cleanup can remove exactly the ones init added.
     */
    private HeaderMouseListener m_headerMouseListener = new HeaderMouseListener();
    private TableMouseListener m_tableMouseListener = new TableMouseListener();
    private KeyListener m_keyListener = new KeyListener();
    private FocusListener m_focusListener = new FocusListener();

    /**
     * Value -1 means no move is pending. Swing reports a header drag one step at a time, so
     * columnMoved keeps the first source and the latest target: dragging column 1 to 3 fires 1→2
     * then 2→3, leaving from = 1 and to = 3.
     */
    private int m_columnMoveFrom = -1;
    private int m_columnMoveTo = -1;

    /**
     * Created in the constructor after super(model), so it is still null while the superclass
     * constructor builds the first columns.
     */
    private final FieldWidthTracker m_widthTracker;

    FieldTable(SelectQueryEditor editor, FieldsDataTableModel model)
    {
        // The JTable constructor already calls createDefaultColumnsFromModel here, before m_model
        // and m_widthTracker are assigned; the null checks in that method exist for this call.
        super(model);
        m_model = model;
        m_editor = editor;

        m_widthTracker = new FieldWidthTracker();
        
        // Three labels, in the same order as s_sortTypes.
        final String[] sortLabels = {
                editor.getResources().getString(1073741864),
                editor.getResources().getString(1073741865),
                editor.getResources().getString(1073741866)
            };

        final String[] aggregationLabels = {
                editor.getResources().getString(1073741867),
                editor.getResources().getString(1073741868),
                editor.getResources().getString(1073741869),
                editor.getResources().getString(1073741870),
                editor.getResources().getString(1073741871),
                editor.getResources().getString(1073741872),
                editor.getResources().getString(1073741873),
                editor.getResources().getString(1073741874)
            };

        m_sortRenderer = new MappedTextTableCellRenderer(s_sortTypes, sortLabels);
        m_sortEditor = new ComboBoxCellEditor(s_sortTypes, sortLabels);

        m_aggregationRenderer = new MappedTextTableCellRenderer(s_aggregationTypes, aggregationLabels);
        m_aggregationEditor = new ComboBoxCellEditor(s_aggregationTypes, aggregationLabels);

        // Show cells are edited with a centered checkbox; they are drawn by the shared
        // CheckBoxTableCellRenderer.
        final JCheckBox showBox = new JCheckBox();
        showBox.setHorizontalAlignment(SwingConstants.CENTER);
        m_showEditor = new DefaultCellEditor(showBox);
    }

    /**
     * Row, column and cell selection all start disabled; only a press on the header turns column
     * selection on. Auto-resize is off so that widths restored by the tracker stay as set and the
     * table scrolls horizontally.
     */
    void initComponents()
    {
        setSurrendersFocusOnKeystroke(true);
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(false);
        setCellSelectionEnabled(false);

        setGridColor(Colors.columnTableGridColor());
        getTableHeader().setBackground(Colors.background());
        getTableHeader().setAutoscrolls(true);
        getTableHeader().setDefaultRenderer(new FieldHeaderRenderer());

        //make field table a target for column drops
        new DropTarget(getTableHeader(), new TableHeaderDropTargetListener());
    }

    /**
     * The model must be initialised before the width tracker, because the tracker maps stored
     * widths to fields through m_model.getFieldAt.
     */
    void init(JDBCQueryDef queryDef)
    {
        //register listeners
        getTableHeader().addMouseListener(m_headerMouseListener);
        // The header listener handles both presses and releases (selection, popup, column moves)
        // and drag motion (scrolling).
        getTableHeader().addMouseMotionListener(m_headerMouseListener);
        addMouseListener(m_tableMouseListener);
        addKeyListener(m_keyListener);
        addFocusListener(m_focusListener);

        //make sure we stop editing when focus leaves the table
        new TableEditorStopper();

        //now tell our model to init
        m_model.init(queryDef);
        //now we have model info, init column widths
        m_widthTracker.init();
    }

    /**
     * Removes the listeners in the order init added them, then lets the model release its own
     * resources.
     */
    void cleanup()
    {
        //remove listeners
        getTableHeader().removeMouseListener(m_headerMouseListener);
        getTableHeader().removeMouseMotionListener(m_headerMouseListener);
        removeMouseListener(m_tableMouseListener);
        removeKeyListener(m_keyListener);
        removeFocusListener(m_focusListener);
        m_model.cleanup();
    }

    /**
     * overrides createDefaultColumnsFromModel to create a default identifiers from the model
     * this has to be set to the field at the column index title on the table column
     * @see javax.swing.JTable#createDefaultColumnsFromModel()
     */
    public void createDefaultColumnsFromModel()
    {
        // Rebuilds every view column whenever the model's structure changes, giving each column
        // its QueryField as identifier so that widths follow a field even when its position
        // changes.
        final TableModel tableModel = getModel();

        if (tableModel != null)
        {
            // Remove any current columns
            final TableColumnModel columnModel = getColumnModel();

            // Always removes index 0 until the model is empty, since removal shifts the remaining
            // columns down.
            while (columnModel.getColumnCount() > 0)
            {
                columnModel.removeColumn(columnModel.getColumn(0));
            }

            // Create new columns from the data model info
            for (int columnIndex = 0; columnIndex < tableModel.getColumnCount(); columnIndex++)
            {
                final TableColumn newColumn = new TableColumn(columnIndex);
                // m_model is null only during the call made from the JTable constructor; those
                // first columns get no identifier.
                if (m_model != null)
                {
                    newColumn.setIdentifier(m_model.getFieldAt(columnIndex));
                }
                addColumn(newColumn);
             }
        }

        if (m_model != null)
        {
            // Writes the tracked widths back to the editor under the new positions first, then
            // applies them to the rebuilt columns.
            m_widthTracker.resetWidths();
            m_widthTracker.setColumnWidths();
        }
    }

    /**
     * JTable calls this repeatedly while a header edge is dragged; getResizingColumn is non-null
     * only during such a user resize, so programmatic width changes are not recorded.
     */
    public void columnMarginChanged(ChangeEvent e)
    {
        super.columnMarginChanged(e);

        final TableColumn resized = getTableHeader().getResizingColumn();

        //test resized column not null; putWidth only saves the width once the model has been inited
        if (resized != null)
        {
            // The width is keyed by the column identifier, the QueryField, so it stays with the
            // field if columns are later reordered.
            m_widthTracker.putWidth(resized.getIdentifier(), resized.getWidth());
        }
    }

    public void columnMoved(TableColumnModelEvent e)
    {
        // A zero-distance event carries no move, so it leaves the pending move untouched.
        super.columnMoved(e);

        final int from = e.getFromIndex();
        final int to = e.getToIndex();

        if (from != to)
        {
            if (m_columnMoveFrom == -1)
            {
                m_columnMoveFrom = from;
            }
            m_columnMoveTo = to;
        }
    }

    public void columnRemoved(TableColumnModelEvent e)
    {
        super.columnRemoved(e);
    }

    /**
     * overriding this because swing drag logic not quite capable enough
     * so we implement a hack NOT to scroll rect if x = 0 and there's a dragged column
     */
    public void scrollRectToVisible(Rectangle aRect)
    {
        // HeaderMouseListener.mouseDragged passes the pointer's x as the rectangle's x, so a
        // header drag exactly at x = 0 is suppressed as well.
        if ((aRect.x == 0) && (getTableHeader().getDraggedColumn() != null))
        {
            m_editor.getLogger().finest("Field table suppressing a bogus drag from Swing");
            return;
        }

        super.scrollRectToVisible(aRect);
    }

    //cell editor/renderer code
    public TableCellRenderer getCellRenderer(int row, int column)
    {
        // Only the row decides the renderer; the column is used only when falling back to JTable's
        // class-based default.
        TableCellRenderer renderer;

        final FieldRowType type = m_model.getLogicalRowType(row);

        if (type == FieldRowType.FIELD)
        {
            renderer = m_fieldRenderer;
        }
        else if (type == FieldRowType.TOTAL)
        {
            renderer = m_aggregationRenderer;
        }
        else if (type == FieldRowType.SORT)
        {
            renderer = m_sortRenderer;
        }
        else if (type == FieldRowType.SHOW)
        {
            renderer = m_checkBoxRenderer;
        }
        else if (type == FieldRowType.CRITERIA_FIRST || type == FieldRowType.CRITERIA_OR || type == FieldRowType.CRITERIA_REST)
        {
            renderer = m_criterionRenderer;
        }
        else
        {
            renderer = super.getCellRenderer(row, column);
        }

        return renderer;
    }

    /**
     * Sort, alias and criteria cells of a field are editable unless the field is a wildcard
     */
    public boolean isCellEditable(int row, int column)
    {
        boolean editable;
        final FieldRowType type = m_model.getLogicalRowType(row);
        // The view index is converted because header drags can put view columns in a different
        // order from the model.
        final QueryField field = m_model.getFieldAt(convertColumnIndexToModel(column));

        // For every other row, and for columns without a field, the model decides through JTable's
        // default, which asks the model with the converted index.
        if ((field != null) && (type == FieldRowType.SORT || type == FieldRowType.ALIAS || type.isCriteriaRow()))
        {
            editable = !field.isWildcard();
        }
        else
        {
            editable = super.isCellEditable(row, column);
        }

        return editable;
    }

    /**
     * Called to get an editor for a row,column
     * @see javax.swing.JTable#getCellEditor(int, int)
     */
    public TableCellEditor getCellEditor(int row, int column)
    {
        // A new editor is built for field and table rows on each call so that the choices reflect
        // the current tables; the other row types reuse shared editors.
        TableCellEditor editor;

        final FieldRowType type = m_model.getLogicalRowType(row);

        if (type == FieldRowType.FIELD)
        {

            // The cell directly above a field cell holds the field's table. When it is set, the
            // user picks from that table's columns; otherwise a plain text field starts from the
            // current value.
            if (((TableReference)getValueAt(row - 1, column)) != null)
            {
                editor = createColumnComboEditor((TableReference)getValueAt(row - 1, column));
            }
            else
            {
                final Object value = getValueAt(row, column);
                final JTextField textField = new JTextField((value == null) ? "" : value.toString());
                textField.setBorder(new LineBorder(Colors.columnTableGridColor()));
                editor = new DefaultCellEditor(textField);
            }

        }
        else if (type == FieldRowType.TOTAL)
        {
            editor = m_aggregationEditor;
        }
        else if (type == FieldRowType.SORT)
        {
            editor = m_sortEditor;
        }
        else if (type == FieldRowType.SHOW)
        {
            editor = m_showEditor;
        }
        else if (type == FieldRowType.CRITERIA_FIRST || type == FieldRowType.CRITERIA_OR || type == FieldRowType.CRITERIA_REST)
        {
            editor = m_criterionEditor;
        }
        else if (type == FieldRowType.TABLE)
        {
            editor = createTableComboEditor();
        }
        else if (type == FieldRowType.ALIAS)
        {
            editor = m_aliasEditor;
        }
        else
        {
            editor = super.getCellEditor(row, column);
        }

        return editor;
    }

    /**
     * Returns null unless column selection is allowed, which only a header press turns on; a press
     * in the table body or a loss of focus turns it off again, so Delete acts only on a column
     * picked in the header.
     */
    public QueryField getSelectedField()
    {
        QueryField field = null;
        if (getColumnSelectionAllowed())
        {
            int col = getSelectedColumn();
            if (col != -1)
            {
                field = m_model.getFieldAt(convertColumnIndexToModel(col));
            }
        }

        return field;
    }

    /**
     * A leading null entry lets the user clear the table choice, followed by the model's tables in
     * their given order.
     */
    private TableCellEditor createTableComboEditor()
    {
        //This combo is used to drive a dropdown of tables, first entry is null
        final JComboBox combo = new JComboBox();
        combo.addItem(null);
        for (final TableReference table : m_model.getTables())
        {
            combo.addItem(table);
        }
        return new DefaultCellEditor(combo);
    }

    /**
     * Builds parallel value and label arrays for the column dropdown. The wildcard entry is
     * offered only when the query does not aggregate: a table with 3 columns gives size 4 (table
     * as "*", then 3 column names) without aggregation and size 3 with it. Each index++ advances
     * the shared position after both arrays are written.
     */
    private TableCellEditor createColumnComboEditor(TableReference table)
    {
        //This combo is used to drive a dropdown of columns for this row
        final List columnList = table.getColumns();
        final boolean wildcard = !m_model.isUsingAggregation();
        final int size = wildcard ? columnList.size() + 1 : columnList.size();
        final Object[] objects = new Object[size];
        final String[] strings = new String[size];
        int index = 0;

        //the table itself stands for the wildcard entry
        if (wildcard)
        {
            objects[index] = table;
            strings[index++] = WILDCARD;
        }

        for (final java.util.Iterator i = columnList.iterator(); i.hasNext();)
        {
            final ColumnReference nextColumn = (ColumnReference) i.next();
            objects[index] = nextColumn;
            strings[index++] = nextColumn.getName();
        }

        return new ComboBoxCellEditor(objects, strings);
    }

    /**
     * Draws header cells without text and colours each by the model's validity of that column.
     */
    private class FieldHeaderRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                       final boolean isSelected, final boolean hasFocus,
                                                       final int row, final int column)
        {
            final Component result = super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);

            setBackground(m_model.isValid(column)
                          ? Colors.columnTableHeaderColor()
                          : Colors.invalidColor());

           
            setBorder(LafHelper.getInstance().createLightBorder(true, false, true, true));
            // The preferred height of 10 keeps the header a thin strip used for selecting,
            // dragging and dropping columns.
            setPreferredSize(new Dimension(0, 10));

            return result;
        }
    }

    private class CriterionCellRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                       final boolean isSelected, final boolean hasFocus,
                                                       final int row, final int column)
        {
            // The superclass call sets colours and border first; setValue afterwards only replaces
            // the shown text.
            final Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (value instanceof Criterion)
            {
                setValue(((Criterion) value).getCriterionString());
            }
            else
            {
                assert value == null: "CriterionCellRenderer used with non QueryFilter value";
                setValue("");
            }

            return result;
        }
    }

    /**
     * Returns true when nothing is being edited; otherwise returns the editor's stop result, which
     * is false when the value was rejected and editing goes on.
     */
    protected boolean closePendingEdits()
    {
        return !isEditing() || getCellEditor().stopCellEditing();
    }

    /**
     * Text editor that commits through m_model._setValueAt, which returns an error message or
     * null. A rejected value is reported to the editor and editing stays open. m_suppress makes
     * further stop requests return false without validating and reporting again until the queued
     * runnable clears it on a later event-dispatch turn and returns focus to the text field.
     */
    private class ValidatingStringCellEditor extends DefaultCellEditor
    {
        private JTextField m_component;

        private boolean m_suppress;

        public ValidatingStringCellEditor()
        {
            super(new JTextField());
            assert (getComponent() instanceof JTextField);
            m_component = (JTextField) getComponent();
            m_component.setBorder(new LineBorder(Colors.columnTableGridColor()));
        }

        public Component getTableCellEditorComponent(final JTable table, final Object value,
                                                     final boolean isSelected, final int row, final int column)
        {
            super.getTableCellEditorComponent(table, value, isSelected, row, column);
            // The text is set after the superclass call so that subclasses can map the value to
            // text through getValueString.
            m_component.setText(getValueString(value));
            return m_component;
        }

        public Component getTreeCellEditorComponent(final JTree tree, final Object value,
                                                    final boolean selected, final boolean expanded,
                                                    final boolean leaf, final int row)
        {
            assert false: "We don't edit trees here";
            throw new UnsupportedOperationException();
        }

        public boolean stopCellEditing()
        {
            boolean result;

            if (m_suppress)
            {
                result = false;
            }
            else
            {
                // The editing row and column come from the enclosing table, so the model validates
                // against the cell currently being edited.
                final String error = m_model._setValueAt(m_component.getText(), getEditingRow(), getEditingColumn());
                if (error != null)
                {
                    m_suppress = true;
                    m_editor.handleError(error);
                    //post a callback to disable the suppression flag so we don't lock up edit mode
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            m_suppress = false;
                            m_component.requestFocusInWindow();

                        }
                    });
                    result = false;
                }
                else
                {
                    result = super.stopCellEditing();
                }
            }

            return result;
        }

        protected String getValueString(final Object value)
        {
            return (value == null) ? "" : value.toString();
        }
    }

    /**
     * Edits criteria as their criterion string; anything other than a Criterion starts as empty
     * text. Committing follows the same validating path as the alias editor.
     */
    private class CriterionCellEditor extends ValidatingStringCellEditor
    {
        protected String getValueString(final Object value)
        {
            String result;
            if (value instanceof Criterion)
            {
                result = ((Criterion) value).getCriterionString();
            }
            else
            {
                result = "";
            }

            return result;
        }
    }

    /**
     * Field cells show a ColumnReference by name and a TableReference as the wildcard; any other
     * value keeps the default toString text.
     */
    private class FieldCellRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
        {
            final Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (value instanceof ColumnReference)
            {
                setValue(((ColumnReference) value).getName());
            }
            else if (value instanceof TableReference)
            {
                setValue(WILDCARD);
            }

            return result;
        }
    }

    private class HeaderMouseListener extends MouseInputAdapter
    {
        /**
         * Keeping the viewport's current y leaves vertical scrolling alone, so only horizontal
         * scrolling follows the pointer: dragging to x = 500 in a viewport showing 0 to 400
         * scrolls just far enough to show x = 500.
         */
        public void mouseDragged(final MouseEvent event)
        {
            //scroll only a 1x1 rect at the drag position into view, not the whole column
            final Container parent = getParent();
            if (parent instanceof JViewport)
            {
                final Point position = ((JViewport) parent).getViewPosition();
                final Rectangle rect = new Rectangle(event.getX(), position.y, 1, 1);
                scrollRectToVisible(rect);
            }
        }

        public void mousePressed(final MouseEvent e)
        {
            //when the mouse is pressed on the header we want to know which column it was pressed
            //over and then acquire focus (if we don't have it) and selected the column under the
            //mouse.

            final int column = columnAtPoint(e.getPoint());

            if (column > -1)
            {
                if (hasFocus() || requestFocusInWindow())
                {
                    setColumnSelectionAllowed(true);
                    setColumnSelectionInterval(column, column);
                }
            }

            doPopup(e);

            //reset move-tracking information
            m_columnMoveFrom = -1;
            m_columnMoveTo = -1;
        }

        /**
         * The popup is checked only when no column was moved, so finishing a drag never opens the
         * context menu.
         */
        public void mouseReleased(final MouseEvent e)
        {
            //check to see if we moved a column about
            if ((m_columnMoveFrom != -1) && (m_columnMoveTo != -1) && (m_columnMoveFrom != m_columnMoveTo))
            {
                //the last column is the aggregation column: moving it is undone in the view only,
                //moving a field onto its spot moves the field one back in the view
                //and otherwise the model is told to move the field
                if (m_columnMoveFrom == (m_model.getColumnCount() - 1))
                {
                    //case: moving aggregation, move back
                    moveColumn(m_columnMoveTo, m_columnMoveFrom);
                }
                else if (m_columnMoveTo == (m_model.getColumnCount() - 1))
                {
                    //case: moving any field to second last spot (before aggregation always)
                    //first, only move the view
                    moveColumn(m_columnMoveTo, m_columnMoveTo - 1);
                    //then move the model and let it notify us
                    m_model.moveField(m_columnMoveFrom, m_columnMoveTo);
                    m_editor.getLogger().finer("Moving column " + m_columnMoveFrom + " to " + m_columnMoveTo);
                }
                else
                {
                    //case: and move a field from a (prev)->(next) spot
                    //leave the view untouched, let the model move and notify us about the move
                    m_model.moveField(m_columnMoveFrom, m_columnMoveTo);
                    m_editor.getLogger().finer("Moving column " + m_columnMoveFrom + " to " + m_columnMoveTo);
                }
            }
            else
            {
                doPopup(e);
            }

            //reset move-tracking information
            m_columnMoveFrom = -1;
            m_columnMoveTo = -1;

        }

        //the popup trigger may come on press or release, so doPopup is called from both
        private boolean doPopup(final MouseEvent event)
        {
            boolean popup = false;
            if (event.isPopupTrigger())
            {
                m_editor.showContextMenu(FieldTable.this, event.getX(), event.getY());
                popup = true;
            }
            return popup;
        }
    }

    /**
     * Turning column selection off makes getSelectedField return null, so Delete does nothing
     * after a press in the body.
     */
    private class TableMouseListener extends MouseAdapter
    {
        public void mousePressed(final MouseEvent e)
        {
            //a press in the table body ends any column selection made from the header
            setColumnSelectionAllowed(false);
        }
    }

    private class FocusListener extends FocusAdapter
    {
        /**
         * Editing stops when focus leaves the table itself, unless focus went to a direct child of
         * the table such as the editor component. A null opposite component, for example when
         * focus leaves the window, keeps the edit open.
         */
        public void focusLost(final FocusEvent event)
        {
            setColumnSelectionAllowed(false);            
            if (isEditing())
            {
                final Component oppositeComponent = event.getOppositeComponent();

                final CellEditor editor = getCellEditor();
                if ((editor != null ) && (oppositeComponent != null) && (oppositeComponent.getParent() != FieldTable.this))
                {
                    editor.stopCellEditing();
                }
            }
        }
    }

    /**
     * Follows focus from the current editor component through any component inside the table,
     * stopping the edit once focus lands outside it. The constructor registers the instance for
     * the "tableCellEditor" property, which JTable fires whenever its cell editor changes, so init
     * needs no reference to it.
     */
    private class TableEditorStopper extends FocusAdapter implements PropertyChangeListener
    {
        private Component m_focused;

        private TableEditorStopper()
        {
            addPropertyChangeListener("tableCellEditor", this);
        }

        /**
         * On every editor change the listener detaches from the old component and attaches to
         * whatever getEditorComponent now returns.
         */
        public void propertyChange(final PropertyChangeEvent e)
        {
            if (m_focused != null)
            {
                m_focused.removeFocusListener(this);
            }

            m_focused = getEditorComponent();

            if (m_focused != null)
            {
                m_focused.addFocusListener(this);
            }
        }

        /**
         * If focus goes to the table or one of its descendants, the listener moves onto that
         * component and keeps following. Otherwise, including a null opposite component, it stops
         * following and ends the edit; a rejected value then leaves the edit open through the
         * validating editors.
         */
        public void focusLost(final FocusEvent e)
        {
            if (m_focused != null)
            {
                m_focused.removeFocusListener(this);

                m_focused = e.getOppositeComponent();

                if ((FieldTable.this == m_focused) || isAncestorOf(m_focused))
                {
                    m_focused.addFocusListener(this);
                }
                else
                {
                    m_focused = null;

                    final TableCellEditor editor = getCellEditor();

                    if (editor != null)
                    {
                        editor.stopCellEditing();
                    }
                }
            }
        }
    }

    private class KeyListener extends KeyAdapter
    {
        /**
         * Deletion goes through the editor's JDBC model rather than the table model, and only for
         * a field selected from the header.
         */
        public void keyPressed(final KeyEvent e)
        {
            if (e.getKeyCode() == KeyEvent.VK_DELETE)
            {
                final QueryField field = getSelectedField();
                if (field != null)
                {
                    m_editor.getJDBCModel().removeField(field);
                }
            }
        }
    }

    //the table header accepts dropped columns
    private class TableHeaderDropTargetListener extends DropTargetAdapter
    {
        /**
         * Only drags carrying ColumnsFlavor data are accepted, with whatever drop action the
         * source proposes.
         */
        public void dragOver(final DropTargetDragEvent e)
        {
            if (e.isDataFlavorSupported(ColumnsFlavor.getInstance()))
            {
                e.acceptDrag(e.getDropAction());
            }
            else
            {
                e.rejectDrag();
            }
        }

        /**
         * Each dropped column is added as a new field. When the drop lands on a column, the new
         * fields are moved to consecutive positions starting there, keeping their dropped order:
         * two columns dropped on column 3 end up at 3 and 4. A drop past the last column leaves
         * them where addField placed them.
         */
        public void drop(final DropTargetDropEvent e)
        {
            if (e.isDataFlavorSupported(ColumnsFlavor.getInstance()))
            {
                try
                {
                    e.acceptDrop(e.getDropAction());
                    final ColumnReference[] columns = (ColumnReference[]) e.getTransferable().getTransferData(ColumnsFlavor.getInstance());
                    int column = columnAtPoint(e.getLocation());
                    for (int i = 0; i < columns.length; ++i)
                    {
                        final QueryField field = m_editor.getJDBCModel().addField(columns[i]);
                        if (column > -1)
                        {
                            m_editor.getJDBCModel().moveField(field, column++);
                        }
                    }
                    e.dropComplete(true);
                }
                catch (final Exception ex)
                {
                    assert false: "Something unexpected went wrong dropping onto the query field table header";
                    e.dropComplete(false);
                }
            }
            else
            {
                e.rejectDrop();
            }
        }
    }

    /**
     * Keeps widths in memory by column identifier (the QueryField) while the editor stores them by
     * view index. m_widthMap stays null until init, and both setColumnWidths and resetWidths do
     * nothing before then.
     */
    private class FieldWidthTracker
    {
        private Map<Object, Integer> m_widthMap = null;

        /**
         * Turns the editor's index-to-width entries into field-to-width entries using the model's
         * current order, then applies them. Stored widths {0: 120, 5: 80} with 3 model columns
         * give only field 0 a width of 120.
         */
        private void init()
        {
            m_widthMap = new HashMap<Object, Integer>();

            final Map fieldWidths = m_editor.getFieldWidths();

            // The editor's map is treated as having Integer keys and Integer values.
            for (final Integer index : (Set<Integer>) fieldWidths.keySet())
            {
                //skip stored widths for columns the model doesn't have
                if (index < m_model.getColumnCount())
                {
                    ((Map) m_widthMap).put(m_model.getFieldAt(index), fieldWidths.get(index));
                }
            }

            setColumnWidths();
        }

        /**
         * Only widths above zero are applied. Setting both the preferred and the current width
         * makes the width take effect now and survive later layout, since auto-resize is off.
         */
        private void setColumnWidths()
        {
            //set all the column widths
            final TableColumnModel cm = getColumnModel();
            final int columnCount = cm.getColumnCount();

            //width tracking not installed for 1 or  less columns
            if ((columnCount > 1) && (m_widthMap != null))
            {
                for (int i = 0; i < columnCount; i++)
                {
                    final TableColumn column = cm.getColumn(i);
                    final Object identifier = column.getIdentifier();
                    if (m_widthMap.containsKey(identifier) && (m_widthMap.get(identifier).intValue() > 0))
                    {
                        column.setPreferredWidth(m_widthMap.get(identifier).intValue());
                        column.setWidth(m_widthMap.get(identifier).intValue());
                    }
                }
            }
        }

        /**
         * Clears the editor's stored widths and writes each tracked width again under the column's
         * current view index, so the stored positions match the new column order.
         */
        private void resetWidths()
        {
            //width tracking not installed for 1 or  less columns
            final TableColumnModel cm = getColumnModel();
            final int columnCount = cm.getColumnCount();

            if ((columnCount > 1) && (m_widthMap != null))
            {
                m_editor.clearFieldWidths();
                for (int i = 0; i < columnCount; i++)
                {
                    final Object identifier = cm.getColumn(i).getIdentifier();
                    if (m_widthMap.containsKey(identifier))
                    {
                        m_editor.setFieldWidth(i, m_widthMap.get(identifier).intValue());
                    }
                    else
                    {
                        //otherwise clear any old values we had hanging around
                        m_widthMap.remove(identifier);
                    }
                }
            }
        }

        /**
         * The in-memory map is always updated. The editor store, which needs the column's view
         * index found by identifier, is written only once the model reports it has been
         * initialised.
         */
        private void putWidth(final Object identifier, final int width)
        {
            m_widthMap.put(identifier, width);
            if (m_model.isInited())
            {
                m_editor.setFieldWidth(getColumnModel().getColumnIndex(identifier), width);
            }
        }
    }
}
