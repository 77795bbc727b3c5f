/*
 * Builds the Swing panel for designing a stored-procedure query on a JDBCQueryDef. It shows the
 * procedure's qualified name and a Browse button that opens a procedure chooser. It offers a
 * result-set selector, which is a combo of named result sets or a 1-based spinner depending on
 * what the driver reports. Below these sits a table of the procedure's non-result-set arguments,
 * where input arguments are bound to external parameters or literal values and output arguments to
 * defined names. The expected call order is constructor, initComponents, init(model), and later
 * cleanup; m_initializing keeps control events raised during setup from writing back to the model.
 * The m_editing flag is shared by the key listener, the table's closePendingEdits and the combo
 * editors' model, so that pending edits are committed only when the user actually typed.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.obvivio.util.DataType;
import com.obvivio.util.Debug;
import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.jdbc.querydef.ParameterReference;
import com.f1j.data.jdbc.querydef.ProcedureReference;
import com.f1j.impl.data.ParameterRef;
import com.f1j.impl.data.jdbc.querydef.StoredProcParser;
import com.f1j.swing.designer.Colors;
import com.f1j.swing.tools.Dialog;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.tools.data.DataParamComboBox;
import com.f1j.swing.tools.data.EditableComboBoxEditor;
import com.f1j.swing.tools.layout.BoxHelper;
import com.f1j.swing.tools.layout.JComponentSizeHelper;
import com.f1j.util.Group;
import com.f1j.util.StringHelpers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

class StoredProcDesignPanel
    extends DesignPanel
    implements ActionListener, FocusListener, ChangeListener
{
    // editor
    private final ProcQueryEditor m_editor;

    // model
    private JDBCQueryDef m_model;

    // string to use if no procedure assigned
    private String m_noStoredProcString;

    // procedure label
    private JLabel m_StoredProcLabel;

    // button to browse stored procedures
    private JButton m_browseButton;

    // combo box for result set parameters
    private JComboBox m_resultSetCombo;

    // spinner used for selecting the result set when the driver doesn't support naming result sets
    private JSpinner m_resultSetToUseSpinner;

    // argument table
    private ArgumentPane m_argumentsPane;

    // listener to handle procedure synchronization changes
    private final ProcedureSynchronizedListener m_listener = new ProcedureSynchronizedListener();

    // suppresses model updates from the result set controls while initializing
    private boolean m_initializing;

    // determines whether we can set the current result set to use by name from a list or whether
    // we need to show a spinner and set it by index
    private boolean m_supportsNamedResultsSets;

    // Indicates that the user is actively editing (typing into) one of the name/value fields.
    private boolean m_editing = false;

    /**
     * Decides once, from the editor's current model, whether result sets can be chosen by name;
     * initComponents relies on this flag to build either the combo or the spinner, and init does
     * not recompute it when a different model is passed in.
     */
    StoredProcDesignPanel(ProcQueryEditor editor)
    {
        m_editor = editor;
        m_model = editor.getQueryModel();
        try
        {
            // A driver error is treated like no support, so the panel falls back to the index
            // spinner.
            m_supportsNamedResultsSets = m_model.getJDBCInfo().supportsNamedResultSets();
        }
        catch (SQLException e)
        {
            m_supportsNamedResultsSets = false;
        }

    }

    /**
     * Must run before init, because init fills m_resultSetCombo and m_argumentsPane, which are
     * created here.
     */
    protected void initComponents()
    {
        // The previous flag value is restored in finally rather than set to false, so a call made
        // while already initializing does not end the outer suppression early.
        boolean oldInitializing = m_initializing;
        m_initializing = true;
        try
        {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBackground(Colors.background());
            setBorder(BorderFactory.createEmptyBorder());
            add(Box.createVerticalStrut(8));

            JLabel storedProcLabel = new JLabel("<html><b>" +
                m_editor.getResources().getString(1073741922) + "</b></html>");
            JComponentSizeHelper.fixWidthToPreferred(storedProcLabel);

            m_noStoredProcString = m_editor.getResources().getString(1073741923);
            m_StoredProcLabel = new JLabel(m_noStoredProcString);
            m_browseButton = JComponentSizeHelper.createButtonFixedToPreferredSize(m_editor.getResources().getString(
                1073741925));
            m_browseButton.addActionListener(this);

            JComponent label = BoxHelper.collectHorizontal(new Component[] {storedProcLabel, m_StoredProcLabel, null,
                m_browseButton});
            JComponentSizeHelper.fixHeightToPreferred(label);
            add(label);
            add(Box.createVerticalStrut(4));
            label = new JLabel("<html><b>" + m_editor.getResources().getString(1073741926)
                + "</b></html>");

            JComponentSizeHelper.fixWidthToPreferred(label);

            JComponent resultSetContainer;

            // Only one of m_resultSetCombo and m_resultSetToUseSpinner is ever created, so every
            // later use of either one is guarded by m_supportsNamedResultsSets or by a source
            // comparison.
            if (m_supportsNamedResultsSets)
            {
                m_resultSetCombo = new JComboBox();
                Dimension d = m_resultSetCombo.getPreferredSize();
                // Only the width is overridden; the combo keeps its look-and-feel height, and the
                // fixed width stops it from resizing as result-set names change.
                d.width = 240;
                m_resultSetCombo.setPreferredSize(d);
                m_resultSetCombo.addActionListener(this);
                resultSetContainer = m_resultSetCombo;
            }
            else
            {
                // The spinner is seeded from the model that was current at construction time,
                // because init does not touch the spinner.
                int initialValue = getSavedResultSetToDisplay();
                // The range 1 to 9999 matches the clamping in getSavedResultSetToDisplay, so the
                // initial value is always a legal spinner value.
                m_resultSetToUseSpinner = new JSpinner(new SpinnerNumberModel(initialValue, 1, 9999, 1));
                m_resultSetToUseSpinner.addChangeListener(this);
                resultSetContainer = m_resultSetToUseSpinner;
            }

            JComponentSizeHelper.fixWidthToPreferred(resultSetContainer);

            label = BoxHelper.collectHorizontal(new Component[] {label, resultSetContainer, null});
            JComponentSizeHelper.fixHeightToPreferred(label);
            add(label);
            add(Box.createVerticalStrut(8));

            m_argumentsPane = new ArgumentPane();
            m_argumentsPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.borderColor()));
            add(m_argumentsPane);
        }
        finally
        {
            m_initializing = oldInitializing;
        }
    }

    /**
     * Attaches the procedure-synchronized listener, refreshes the label, the result-set combo and
     * the argument table from the model's procedure, and leaves m_initializing set meanwhile so
     * that filling the combo does not call setResultSet.
     */
    protected void init(JDBCQueryDef model)
    {
        boolean oldInitializing = m_initializing;
        m_initializing = true;
        try
        {
            m_model = model;
            m_model.addChangeListener(m_listener);

            initProcedureLabel();

            ProcedureReference proc = m_model.getStoredProcedure();

            if (m_supportsNamedResultsSets)
            {
                updateResultSetCombo(proc);
                // The saved index is applied only when there are at least two entries; an index
                // past the end falls back to the first entry, so a count of 3 with a saved index
                // of 5 selects index 0.
                if (m_resultSetCombo.getItemCount() > 1)
                {
                    int resultSet = m_model.getResultSet();
                    m_resultSetCombo.setSelectedIndex((resultSet < m_resultSetCombo.getItemCount()) ? resultSet : 0);
                }
            }
            m_argumentsPane.init(proc);
        }
        finally
        {
            m_initializing = oldInitializing;
        }

    }

    /**
     * Detaches the listener and drops the model; init must be called again before the panel works
     * with a model.
     */
    protected void cleanup()
    {
        if (m_model != null)
        {
            m_model.removeChangeListener(m_listener);
            m_model = null;
        }
    }

    /**
     * Delegates to the argument table, which commits an open cell edit only when the user has
     * typed into it.
     */
    protected boolean closePendingEdits()
    {
        return m_argumentsPane.closePendingEdits();
    }

    /**
     * The model stores a 0-based index. A stored 2 shows as 3, a stored -1 becomes 0 and is raised
     * to 1, and a stored 10000 becomes 10001 and is lowered to 9999.
     */
    private int getSavedResultSetToDisplay()
    {
        //Adding 1 because the user sees a 1-based index for the result set to use.
        //So if we are below 1 lets make it 1 or if we are above 9999 we will make it 9999
        return Math.min(Math.max(m_model.getResultSet() + 1, 1), 9999);
    }

    /**
     * Writes the procedure's qualified name into the label, despite the buffer's name, and
     * restyles the label by validity. With no catalog or package, schema "dbo" and name
     * "getOrders" give "dbo.getOrders". Each part is followed by a dot only when present, so empty
     * parts leave no double dots. With no procedure the placeholder string is shown and the font
     * and color are left as they were.
     */
    private void initProcedureLabel()
    {
        StringBuffer toolTip = new StringBuffer();

        ProcedureReference proc = m_model.getStoredProcedure();
        if (proc == null)
        {
            toolTip.append(m_noStoredProcString);
        }
        else
        {
            if (StringHelpers.isNotNullOrEmpty(proc.getCatalog()))
            {
                toolTip.append(proc.getCatalog()).append(".");
            }
            if (StringHelpers.isNotNullOrEmpty(proc.getSchema()))
            {
                toolTip.append(proc.getSchema()).append(".");
            }
            if (StringHelpers.isNotNullOrEmpty(proc.getPackage()))
            {
                toolTip.append(proc.getPackage()).append(".");
            }
            if (StringHelpers.isNotNullOrEmpty(proc.getName()))
            {
                toolTip.append(proc.getName());
            }
            // An invalid procedure is drawn bold in the invalid color; a valid one is reset to
            // plain text color, so the style never lingers after the procedure becomes valid
            // again.
            if (!proc.isValid())
            {
                m_StoredProcLabel.setForeground(Colors.invalidColor());
                Font font = m_StoredProcLabel.getFont();
                m_StoredProcLabel.setFont(font.deriveFont(Font.BOLD));
            }
            else
            {
                m_StoredProcLabel.setForeground(SystemColor.textText);
                Font font = m_StoredProcLabel.getFont();
                m_StoredProcLabel.setFont(font.deriveFont(Font.PLAIN));
            }
        }
        m_StoredProcLabel.setText(toolTip.toString());
    }

    /**
     * Lists only result-set parameters, numbered from 1 in parameter order, for example "1 -
     * first" and "2 - second". A combo index therefore equals the position among result sets,
     * which is the index passed to setResultSet. A null procedure leaves the combo as it was.
     */
    private void updateResultSetCombo(ProcedureReference proc)
    {
        if (proc != null)
        {
            m_resultSetCombo.removeAllItems();
            int rsCount = 0;
            for (int i = 0; i < proc.getParameterCount(); i++)
            {
                ParameterReference rs = proc.getParameter(i);
                if (rs.isResultSet())
                {
                    m_resultSetCombo.addItem(++rsCount + " - " + rs.getDisplayName());
                }
            }
            m_resultSetCombo.setEnabled(true);
        }
    }

    // we are interested in Browse button and result set combo callbacks
    public void actionPerformed(final ActionEvent e)
    {
        if (e.getSource() == m_browseButton)
        {
            // The dialog model is built on this panel's m_model, so the chosen procedure is read
            // back from m_model once the dialog returns.
            ShowStoredProceduresDlgModelImpl model = new ShowStoredProceduresDlgModelImpl(m_model);
            ShowStoredProceduresDlgController controller = new ShowStoredProceduresDlgController(model);
            ShowStoredProceduresDlg dlg = new ShowStoredProceduresDlg(this, m_editor.getGroup(), controller, model
                .supportsCatalogs(), model.supportsPackages());

            dlg.show();

            // On cancel nothing is refreshed; otherwise the label, argument rows and result-set
            // list are rebuilt from the model's new procedure.
            if (!dlg.wasCanceled())
            {
                initProcedureLabel();

                ProcedureReference proc = m_model.getStoredProcedure();

                m_argumentsPane.init(proc);
                if (m_supportsNamedResultsSets)
                {
                    updateResultSetCombo(proc);
                }
            }
        }
        // test for re-entrant calls when in init - just the combo for now
        else if (e.getSource() == m_resultSetCombo)
        {
            // Events fired while init fills or selects the combo are ignored, so only user choices
            // reach the model.
            if (!m_initializing)
            {
                m_model.setResultSet(m_resultSetCombo.getSelectedIndex());
            }
        }
    }

    // we are interested in text components getting focus
    public void focusGained(final FocusEvent e)
    {
        Object source = e.getSource();
        if (source instanceof JTextComponent)
        {
            JTextComponent text = (JTextComponent) source;
            // Selecting all text on focus lets the first keystroke replace the whole combo text
            // instead of appending to it.
            text.selectAll();
        }
    }

    public void focusLost(final FocusEvent e)
    {
    }

    // we are interested in Spin button callbacks
    public void stateChanged(final ChangeEvent e)
    {
        if (e.getSource() == m_resultSetToUseSpinner && !m_initializing)
        {
            // The spinner shows a 1-based number while the model stores a 0-based index, so a
            // spinner value of 3 stores 2.
            m_model.setResultSet(Integer.parseInt(m_resultSetToUseSpinner.getValue().toString()) - 1);
        }
    }

    /**
     * Scroll pane that owns the argument table; the table installs itself as this pane's viewport
     * view in its constructor.
     */
    private class ArgumentPane
        extends JScrollPane
    {
        private final ArgumentDataTable m_table = new ArgumentDataTable(this);

        private void init(ProcedureReference proc)
        {
            m_table.init(proc);
            // re-size columns etc.
            revalidate();
            // Repaints after revalidation so rows removed by the new procedure do not remain on
            // screen.
            repaint();
        }

        private boolean closePendingEdits()
        {
            return m_table.closePendingEdits();
        }

        /**
         * Table of the procedure's non-result-set arguments. Columns 4 and 5 are edited through
         * combo editors chosen per row in getCellEditor. The row being edited is recorded in
         * m_curRowPos for the shared combo model, and the table paints alternating stripes that
         * continue below the last row.
         */
        private class ArgumentDataTable
            extends JTable
        {
            /**
             * Both combos and both editors share one DataTableComboBoxModel, so they read the same
             * current row and the same editing flag.
             */
            private final DataParamComboBox m_reportParamCombo;
            private final DataParamComboBox m_definedNameCombo;

            /**
             * These indexes must match the column order of getValueAt and of the six headings in
             * the table model.
             */
            private final static int REPORT_PARAM_COL = 4;
            private final static int DEFINED_NAME_COL = 5;

            private String []m_argumentTypes;
            private String m_createParamString;
            /**
             * Set in getCellEditor and read through DataTableComboBoxModel.getCurrentRow.
             */
            private int m_curRowPos = -1; // row currently being edited, -1 if none

            private final ArgumentTableModel m_argTableModel;
            private final EditableComboBoxEditor m_reportParamEditor;
            private final EditableComboBoxEditor m_definedNameEditor;

            private ArgumentDataTable(JScrollPane scrollPane)
            {
                // A header is created and tied to the column model explicitly;
                // configureEnclosingScrollPane later takes its default renderer to fill the scroll
                // pane corner.
                setTableHeader(new JTableHeader());
                getTableHeader().setColumnModel(getColumnModel());
                m_argTableModel = new ArgumentTableModel();

                setModel(m_argTableModel);

                // report parameter and defined name editor
                DataParamComboBox.DataParamModel model = new DataTableComboBoxModel();
                m_reportParamCombo = new DataParamComboBox(model);
                addComboBoxListeners(m_reportParamCombo, StoredProcDesignPanel.this);
                m_reportParamEditor = new EditableComboBoxEditor(m_editor.getGroup(), StoredProcDesignPanel.this, model,
                    m_reportParamCombo, false);

                m_definedNameCombo = new DataParamComboBox(model);
                addComboBoxListeners(m_definedNameCombo, StoredProcDesignPanel.this);
                m_definedNameEditor = new EditableComboBoxEditor(m_editor.getGroup(), StoredProcDesignPanel.this, model,
                    m_definedNameCombo, true);

                // With this set, a keystroke on a cell moves focus into the combo editor, so the
                // typed character reaches its text field and the key listener.
                setSurrendersFocusOnKeystroke(true);
                scrollPane.setViewportView(this);
                // Rows are as tall as the combo, so an editor fits inside a row without being
                // clipped.
                setRowHeight((int)m_reportParamCombo.getPreferredSize().getHeight());
                setShowHorizontalLines(false);
                setShowVerticalLines(true);
                getTableHeader().setReorderingAllowed(false);

                setGridColor(UIManager.getDefaults().getColor("inactiveCaptionBorder"));
            }

            private ArgumentTableModel getArgumentModel()
            {
                return (ArgumentTableModel)getModel();
            }

            protected boolean closePendingEdits()
            {
                // Returns true when nothing needs committing, either because the user has not
                // typed or because no cell is being edited. Otherwise it returns whether
                // stopCellEditing accepted the value; an editor that is open but untouched is left
                // open and counts as success.
                return !(m_editing && isEditing()) || getCellEditor().stopCellEditing();
            }

            /**
             * The resource string is tokenized once and cached; getArgumentType indexes up to 5,
             * so it must yield at least six tokens.
             */
            private String[] getArgumentTypes()
            {
                if (m_argumentTypes == null)
                {
                    m_argumentTypes = DialogResourceManager
                        .tokenize(m_editor.getResources().getString(1073741930));
                }
                return m_argumentTypes;
            }

            /**
             * Maps a parameter type code to a token index: 1 to 1, 2 to 3, 3 to 5, 4 to 2 and 5 to
             * 4. Any other code, including 0 or a negative value, uses token 0.
             */
            private String getArgumentType(int i)
            {
                switch (i)
                {
                    case 1:
                        return getArgumentTypes()[1];
                    case 2:
                        return getArgumentTypes()[3];
                    case 3:
                        return getArgumentTypes()[5];
                    case 4:
                        return getArgumentTypes()[2];
                    case 5:
                        return getArgumentTypes()[4];
                    default:
                        return getArgumentTypes()[0];
                }
            }

            private void init(ProcedureReference proc)
            {
                // An edit still open on an old row would be written to the new rows.
                removeEditor();
                getArgumentModel().init(proc);
            }

            /**
             * Cached on first use; the same string is appended as the last combo entry and handed
             * to the combo model as the create-parameter label.
             */
            private String getCreateString()
            {
                if (m_createParamString == null)
                {
                    m_createParamString = m_editor.getResources().getString(1073741928);
                }
                return m_createParamString;
            }

            /**
             * The listener must implement both ActionListener and FocusListener, since it is cast
             * to each. Focus and key listeners are attached only when the combo is already
             * editable at this point and its text field can be found.
             */
            private void addComboBoxListeners(JComboBox combo, Object listener)
            {
                combo.addActionListener((ActionListener)listener);
                if (combo.isEditable())
                {
                    JTextField tf = Dialog.getJTextField(combo);
                    if (tf != null)
                    {
                        tf.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                        tf.addFocusListener((FocusListener)listener);
                        tf.addKeyListener(new ComboBoxKeyListener());
                    }
                }
            }

            /**
             * Paints the rows first, then fills the area below them so the empty part of the
             * viewport keeps the striped look.
             */
            public void paint(Graphics g)
            {
                super.paint(g);
                paintEmptyRows(g);
            }

            /**
             * For n = 3, a row height of 20 and a clip bottom of 100, rows 3 to 5 are filled at y
             * 60, 80 and 100; the last one starts at the clip edge and is clipped. Nothing is
             * drawn when the rows already reach the clip bottom.
             */
            private void paintEmptyRows(Graphics g)
            {
                final int n = getRowCount();
                Rectangle clip = g.getClipBounds();
                final int bottom = clip.y + clip.height;
                if (n * rowHeight < bottom)
                {
                    for (int row = n; row <= bottom / rowHeight; row++)
                    {
                        g.setColor(getRowBackgroundColor(row));
                        g.fillRect(clip.x, row * rowHeight, clip.width, rowHeight);
                    }
                    // show insinuated column grid lines, if required. The horizontal lines are never shown.
                    if (getShowVerticalLines())
                    {
                        g.setColor(getGridColor());
                        TableColumnModel columnModel = getColumnModel();
                        int x = 0;
                        // Each vertical line sits one pixel left of the running sum of column
                        // widths, so widths 100 and 50 give lines at x 99 and 149, drawn from the
                        // end of the last row down to the clip bottom.
                        for (int i = 0; i < columnModel.getColumnCount(); i++)
                        {
                            x += columnModel.getColumn(i).getWidth();
                            g.drawLine(x - 1, n * rowHeight, x - 1, bottom);
                        }
                    }
                }
            }

            /**
             * Stretches the table to the viewport's height when the rows are shorter, so the table
             * receives paint calls for the empty area that paintEmptyRows fills.
             */
            public boolean getScrollableTracksViewportHeight()
            {
                if (getParent() instanceof JViewport)
                {
                    return ((JViewport)getParent()).getHeight() > getPreferredSize().height;
                }
                return false;
            }

            private Color getRowBackgroundColor(final int row)
            {
                // Row 0 and every even row use the alternating color and odd rows the table
                // background; the same rule is used for real and empty rows, so the stripes
                // continue without a break.
                return (row % 2 == 0) ? Colors.alternatingTableRowColor() : getBackground();
            }

            /**
             * A selected cell gets a gray outline that closes on the left only in column 0 and on
             * the right only in the last column, so a selected row reads as one box. Every cell
             * then gets 4 pixels of left padding outside that outline.
             */
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int columnIndex)
            {
                final JComponent c = (JComponent)super.prepareRenderer(renderer, rowIndex, columnIndex);

                if (isCellSelected(rowIndex, columnIndex))
                {
                    if (columnIndex == 0)
                    {
                        c.setBorder(new CompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, Color.GRAY), c
                            .getBorder()));
                    }
                    else if (columnIndex == getModel().getColumnCount() - 1)
                    {
                        c.setBorder(new CompoundBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, Color.GRAY), c
                            .getBorder()));
                    }
                    else
                    {
                        c.setBorder(new CompoundBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.GRAY), c
                            .getBorder()));
                    }

                    c.setBackground(UIManager.getColor("Table.selectionBackground"));
                    c.setForeground(UIManager.getColor("Table.selectionForeground"));
                }
                else
                {
                    c.setBackground(getRowBackgroundColor(rowIndex));
                    c.setForeground(UIManager.getColor("Table.foreground"));
                }

                c.setBorder(new CompoundBorder(c.getBorder(), BorderFactory.createEmptyBorder(0, 4, 0, 0)));

                initToolTip(c, rowIndex, columnIndex);
                return c;
            }

            /**
             * A tooltip with the full cell value is set only when the renderer's preferred width
             * exceeds the cell width, that is when the text is cut off. Null is set otherwise, so
             * a shared renderer does not carry a tooltip over to the next cell.
             */
            private void initToolTip(final JComponent cellRendererComponent, final int rowIndex, final int columnIndex)
            {
                String toolTipText = null;
                final int preferredWidth = cellRendererComponent.getPreferredSize().width;
                final int columnWidth = getCellRect(rowIndex, columnIndex, false).width;
                if (preferredWidth > columnWidth)
                {
                    final Object value = getValueAt(rowIndex, columnIndex);
                    toolTipText = value.toString();
                }
                cellRendererComponent.setToolTipText(toolTipText);
            }

            /**
             * Puts the tooltip at the cell's top-left corner so it lies over the truncated text.
             * Null keeps Swing's default placement when there is no tooltip or the point is
             * outside every cell.
             */
            public Point getToolTipLocation(MouseEvent event)
            {
                if (getToolTipText(event) == null)
                {
                    return null;
                }
                final int rowAtPoint = rowAtPoint(event.getPoint());
                final int colAtPoint = columnAtPoint(event.getPoint());
                if (rowAtPoint != -1 && colAtPoint != -1)
                {
                    return getCellRect(rowAtPoint, colAtPoint, false).getLocation();
                }
                return null;
            }

            /**
             * After the standard setup, it puts a header-styled component into the upper-right
             * corner so the strip above the vertical scrollbar matches the header. Nothing is
             * changed unless this table is the view of the enclosing scroll pane's viewport.
             */
            protected void configureEnclosingScrollPane()
            {
                super.configureEnclosingScrollPane();
                final Container viewportContainer = getParent();
                if (viewportContainer instanceof JViewport)
                {
                    final Container scrollPaneContainer = viewportContainer.getParent();
                    if (scrollPaneContainer instanceof JScrollPane)
                    {
                        final JScrollPane scrollPane = (JScrollPane)scrollPaneContainer;
                        final JViewport viewport = scrollPane.getViewport();
                        if (viewport == null || viewport.getView() != this)
                        {
                            return;
                        }
                        final TableCellRenderer cellRenderer = getTableHeader().getDefaultRenderer();
                        final Component component = cellRenderer.getTableCellRendererComponent(null, "", false, false,
                            -1, 0);
                        final JPanel panel = new JPanel(new BorderLayout());
                        panel.add(component, BorderLayout.CENTER);
                        scrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, panel);
                    }
                }
            }

            /**
             * Returns a combo editor only for an input parameter in column 4 or an output
             * parameter in column 5; other rows in those columns get null. m_curRowPos is reset to
             * -1 first, so it names a row only while an editor was actually handed out for it.
             */
            public TableCellEditor getCellEditor(int row, int column)
            {
                assert getModel().isCellEditable(row, column) : "Can not edit the cell at row " + row + " and column " + column;
                assert column == REPORT_PARAM_COL || column == DEFINED_NAME_COL : "Only the input value or output value column is editable.";

                m_curRowPos = -1;
                JComboBox combo = null;
                List values = new ArrayList();
                EditableComboBoxEditor editor = null;

                if (column == REPORT_PARAM_COL && getArgumentModel().getParameterReferenceFromRow(row).isInput())
                {
                    combo = m_reportParamCombo;
                    values = m_model.getExternalParameters();
                    editor = m_reportParamEditor;
                }
                else if (column == DEFINED_NAME_COL && getArgumentModel().getParameterReferenceFromRow(row).isOutput())
                {
                    combo = m_definedNameCombo;
                    values = m_model.getDefinedNames();
                    editor = m_definedNameEditor;
                }

                if (combo != null && editor != null)
                {
                    combo.removeAllItems();
                    for (Object obj : values)
                    {
                        combo.addItem(obj);
                    }
                    // In column 4 the combo lists the external parameters followed by the create
                    // entry, and typing is allowed unless the parameter is also an output. Column
                    // 5 lists the defined names and is always typeable.
                    if (column == REPORT_PARAM_COL)
                    {
                        combo.setEditable(!getArgumentModel().getParameterReferenceFromRow(row).isOutput());
                        combo.addItem(getCreateString());
                    }
                    else
                    {
                        combo.setEditable(true);
                    }
                    // getString turns the cell value into the selected item, so an unbound cell
                    // may give null.
                    combo.setSelectedItem(m_argTableModel.getString(row, column));

                    m_curRowPos = row;
                    return editor;
                }
                return null;
            }

            /**
             * Bridge that lets the combo editors reach the edited row's parameter, the query model
             * and the shared m_editing flag.
             */
            private class DataTableComboBoxModel
                implements DataParamComboBox.DataParamModel
            {
                public Group getGroup()
                {
                    return m_editor.getGroup();
                }

                public int getCurrentRow()
                {
                    return m_curRowPos;
                }

                public ParameterRef getParameterReference(int row)
                {
                    return getArgumentModel().getParameterReferenceFromRow(row);
                }

                public List<ExternalParameter> getExternalParameters()
                {
                    return m_model.getExternalParameters();
                }

                public void setExternalParameter(
                    ParameterRef parameterRef, DataType dataType, String paramName,
                    boolean defaultSet, String defaultVal, boolean allowNull,
                    boolean allowBlank)
                {
                    m_model.setExternalParameter((ParameterReference)parameterRef, dataType, paramName,
                                                              defaultSet, defaultVal, allowNull, allowBlank);
                }

                public boolean isEditing()
                {
                    return m_editing;
                }

                public void resetEditing()
                {
                    // Clears the flag that ComboBoxKeyListener sets, so a later closePendingEdits
                    // treats any open editor as untouched again.
                    m_editing = false;
                }

                public String getCreateParameterString()
                {
                    return getCreateString();
                }

                /**
                 * A driver error here is logged, and the method reports no literal support.
                 */
                public boolean supportsLiteralInputs()
                {
                    try
                    {
                        return m_model.getJDBCInfo().supportsLiteralsForStoredProcedureArguments();
                    }
                    catch (SQLException e)
                    {
                        Debug.logException(e);
                        assert false : "This should not be possible, literal parameter support doesn't require a JDBC call to determine";
                        return false;
                    }
                }
            }

            /**
             * Holds the procedure's parameters minus result sets, one row each. Until init
             * receives a procedure, m_parameters is null and the table has no rows.
             */
            private class ArgumentTableModel
                extends AbstractTableModel
            {
                private final String[] m_columnHeadings;
                private ParameterReference [] m_parameters = null;

                private ArgumentTableModel()
                {
                    // translation heading for argument table
                    m_columnHeadings = tokenize(m_editor.getResources().getString(1073741929), 6);
                }

                public int getColumnCount()
                {
                    return m_columnHeadings.length;
                }

                public int getRowCount()
                {
                    if (m_parameters != null)
                    {
                        return m_parameters.length;
                    }
                    return 0;
                }

                public boolean isCellEditable(int row, int col)
                {
                    // only the report parameter and defined name columns are editable
                    return col == REPORT_PARAM_COL || col == DEFINED_NAME_COL;
                }

                /**
                 * @return string value or null
                 */
                private String getString(int row, int column)
                {
                    final Object value = getValueAt(row, column);
                    return value == null ? null : StringHelpers.toNullIfPossible(value.toString(), true);
                }

                /**
                 * Column 4 accepts an ExternalParameter, which is bound unless it is already the
                 * bound one, or a non-empty string. A string that StoredProcParser reads as an
                 * input-parameter reference binds the external parameter of that name, creating
                 * one with the argument's SQL type when none exists. Any other non-empty string is
                 * stored as a literal value. A null or empty value removes an existing external
                 * binding; a literal already on the row is left unchanged. Column 5 takes a string
                 * as the defined name.
                 */
                public void setValueAt(Object aValue, int rowIndex, int columnIndex)
                {
                    assert columnIndex == REPORT_PARAM_COL || columnIndex == DEFINED_NAME_COL :
                          "Can not set values in any column except the report parameter and defined name columns";

                    if (columnIndex == REPORT_PARAM_COL)
                    {
                        ParameterReference pref = m_parameters[rowIndex];
                        ExternalParameter eparam = pref.getExternalParameter();

                        if (aValue instanceof ExternalParameter)
                        {
                            ExternalParameter newEParam = (ExternalParameter)aValue;
                            if (newEParam != eparam)
                                m_model.setExternalParameter(pref, newEParam);
                        }
                        else if (aValue != null && aValue instanceof String &&
                                 !StringHelpers.isNullOrEmpty((String)aValue))
                        {
                            String paramName = (String)aValue;

                            if (StoredProcParser.isInputParameter(paramName))
                            {
                                boolean found = false;
                                String parameterName = StoredProcParser.getInputNameFromParameter(paramName);

                                // need to find the external parameter that corresponds to this
                                for (ExternalParameter ep : m_model.getExternalParameters())
                                {
                                    String eName = ep.getName();
                                    if (parameterName.equals(eName))
                                    {
                                        m_model.setExternalParameter(pref, ep);
                                        found = true;
                                        break;
                                    }
                                }
                                // if we don't have an ExternalParameter with this name, we'll
                                // create a new one.
                                if (!found)
                                    m_model.setExternalParameter(
                                        pref, pref.getSQLType(), pref.getSQLTypeName(), parameterName);
                            }
                            else
                            {
                                m_model.setLiteralValue(pref, paramName);
                            }
                        }
                        else if (eparam != null)
                        {
                            m_model.setExternalParameter(pref, null);
                        }
                    }
                    else
                    {
                        String aString = (String)aValue;
                        ParameterReference pref = m_parameters[rowIndex];
                        m_model.setDefinedName(pref, aString);
                    }

                    // Repainting just the changed row shows the new binding or name without
                    // rebuilding the table.
                    fireTableRowsUpdated(rowIndex, rowIndex);
                }

                public String getColumnName(int column)
                {
                    assert (column < m_columnHeadings.length) : "getColumnName called with invalid column: " + column;
                    return m_columnHeadings[column];
                }

                /**
                 * Column 4 returns the bound ExternalParameter object itself when there is one,
                 * otherwise the literal or an empty string; getCellEditor relies on this to
                 * preselect the combo entry.
                 */
                public Object getValueAt(int rowIndex, int columnIndex)
                {
                    assert (columnIndex < m_columnHeadings.length && rowIndex < m_parameters.length) :
                        "getValueAt called with invalid columnIndex: " + columnIndex + " or rowIndex: " + rowIndex;

                    switch (columnIndex)
                    {
                        case 0:
                            return m_parameters[rowIndex].getDisplayName();
                        case 1:
                            return getArgumentType(m_parameters[rowIndex].getType());
                        case 2:
                            return m_parameters[rowIndex].getSQLTypeName();
                        case 3:
                            String sqlRemarks = m_parameters[rowIndex].getSQLRemarks();
                            return (sqlRemarks != null ? sqlRemarks : "");
                        case 4:
                            ExternalParameter eparam = m_parameters[rowIndex].getExternalParameter();
                            if (eparam != null)
                                return eparam;
                            String value = m_parameters[rowIndex].getLiteralValue();
                            return (value != null ? value : "");
                        case 5:
                            return m_parameters[rowIndex].getDefinedName();
                        default:
                            return null;
                    }
                }

                /**
                 * A null procedure leaves the existing rows and fires no event, so the table keeps
                 * showing the previous procedure's arguments.
                 */
                private void init(ProcedureReference proc)
                {
                    if (proc != null)
                    {
                        ArrayList<ParameterReference> params = new ArrayList<ParameterReference>();

                        for (int i = 0; i < proc.getParameterCount(); i++)
                        {
                            ParameterReference pref = proc.getParameter(i);
                            if (!pref.isResultSet())
                            {
                                params.add(pref);
                            }
                        }
                        m_parameters = params.toArray(new ParameterReference[params.size()]);
                        // The table drops its selection for the old rows.
                        fireTableDataChanged();
                    }
                }

                /**
                 * Returns null only before any procedure has been loaded; otherwise the row must
                 * be in range.
                 */
                private ParameterReference getParameterReferenceFromRow(int rowIndex)
                {
                    if (m_parameters != null)
                    {
                        return m_parameters[rowIndex];
                    }
                    return null;
                }
            }
        }
    }

    /**
     * Registered on the model in init and removed in cleanup. When the model reports that the
     * procedure was synchronized, it refreshes only the label, then shows one of two warning
     * messages depending on whether the procedure is still valid.
     */
    private class ProcedureSynchronizedListener
        extends JDBCQueryDefChangeAdapter
    {
        public void procedureSynchronized(ProcedureReference ref)
        {
            initProcedureLabel();

            if (!ref.isValid())
            {
                OptionPane.showMessageDialog(StoredProcDesignPanel.this,
                    m_editor.getResources().getString(1073741933),
                    m_editor.getResources().getString(1073741932),
                    JOptionPane.WARNING_MESSAGE);
            }
            else
            {
                OptionPane.showMessageDialog(StoredProcDesignPanel.this,
                    m_editor.getResources().getString(1073741935),
                    m_editor.getResources().getString(1073741934),
                    JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Any typed key in a combo's text field marks the panel as being edited, which makes
     * closePendingEdits commit the open cell editor.
     */
    private class ComboBoxKeyListener
        extends KeyAdapter
    {
        public void keyTyped(KeyEvent e)
        {
            m_editing = true;
            super.keyTyped(e);
        }
    }

    // Tokenizes the given transString; if nToks is > 0 and differs from the number of tokens found,
    // asserts and returns an array of nToks entries, padded with empty strings
    private static String[] tokenize(String transString, int nToks)
    {
        // When nToks is positive and the count differs, the asserted case returns exactly nToks
        // entries. Four tokens for six slots give the four tokens followed by two empty strings.
        // Eight tokens give the first six. With assertions off, the same padded or cut array is
        // returned.
        final String[] tok = DialogResourceManager.tokenize(transString);
        if ((nToks > 0) && (tok.length != nToks))
        {
            assert false : "Translation error : " + transString + " contains " + tok.length + " instead of " + nToks;
            final String[] ret = new String[nToks];
            for (int i = tok.length; i < nToks; i++)
            {
                ret[i] = "";
            }
            System.arraycopy(tok, 0, ret, 0, Math.min(nToks, tok.length));
            return ret;
        }
        return tok;
    }
}
