/*
 * Builds a subtotal command for the selected matrix range and writes it into the book. The user
 * picks row or column sections, one section and an aggregate function. Each change to those
 * controls regenerates the command into a label, and set() applies whatever text that label holds
 * as one undoable entry. Controls are bound in initLayout and filled in init, which depends on
 * those fields.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.ss.matrix.MatrixCommandBuilder;
import com.f1j.ss.matrix.MatrixRange;
import com.f1j.ss.matrix.SubtotalModel;
import com.f1j.stdgui.ui.ss.matrix.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.event.ListSelectionEvent;

public class SubtotalDlg extends Dialog
{

    private static final short kFunctionSum = 8;

    /**
     * Parallel to the localized names in m_functionNames: generateCommand indexes this array with
     * the combo box index, so both must list the functions in the same order.
     */
    private static final MatrixCommandBuilder.Subtotal[] s_functions = new MatrixCommandBuilder.Subtotal[]
            {
                MatrixCommandBuilder.Subtotal.AVERAGE,
                MatrixCommandBuilder.Subtotal.COUNT,
                MatrixCommandBuilder.Subtotal.COUNTNE,
                MatrixCommandBuilder.Subtotal.MAX,
                MatrixCommandBuilder.Subtotal.MIN,
                MatrixCommandBuilder.Subtotal.PRODUCT,
                MatrixCommandBuilder.Subtotal.STDEV,
                MatrixCommandBuilder.Subtotal.STDEVP,
                MatrixCommandBuilder.Subtotal.SUM,
                MatrixCommandBuilder.Subtotal.VAR,
                MatrixCommandBuilder.Subtotal.VARP
            };

    protected JComboBox m_comboFunctions;
    protected final SubtotalModel m_model;
    protected JRadioButton m_rowSectionsRadioButton;
    protected JRadioButton m_colSectionsRadioButton;
    protected ScrollList m_sectionsListBox;
    private final String[] m_functionNames;
    private Label m_command;
    /**
     * Selection remembered for the orientation not shown; -1 means none yet, so populateSections
     * picks the last section.
     */
    private int m_selectedIndex = -1;

    public SubtotalDlg(JBook jBook)
    {
        super(jBook, jBook, true, 1073741916);
        m_model = new SubtotalModel((MatrixRange) jBook.getSelectedDataRange());
        assert m_model.hasCols() || m_model.hasRows() : "If there are no sections to subtotal the UI shouldn't get able to get here";

        m_functionNames = Resources.getResources(getGroup()).getStringArray(1073741918);

        setSaveSize(true);
        setResizable(true);
    }

    protected void initLayout()
    {
        super.initLayout();

        m_rowSectionsRadioButton = getJRadioButton(1073872982);
        m_colSectionsRadioButton = getJRadioButton(1073872983);
        m_comboFunctions = getJComboBox(1073872980);
        m_sectionsListBox = getScrollList(String.class, 1073872985);
        m_command = getLabel(1073872987);
    }

    public void init() throws Throwable
    {
        super.init();

        // Orientation can change only when both row and column sections exist; otherwise the
        // single available kind is preselected below.
        m_rowSectionsRadioButton.setEnabled(m_model.hasRows() && m_model.hasCols());
        m_colSectionsRadioButton.setEnabled(m_model.hasRows() && m_model.hasCols());

        if (m_model.hasRows())
            m_rowSectionsRadioButton.setSelected(true);
        else
            m_colSectionsRadioButton.setSelected(true);

        for (int i = 0; i < m_functionNames.length; i++)
            m_comboFunctions.addItem(m_functionNames[i]);

        // kFunctionSum is 8, the position of SUM in s_functions, so SUM is the default.
        m_comboFunctions.setSelectedIndex(kFunctionSum);

        populateSections(m_rowSectionsRadioButton.isSelected());
    }

    private void populateSections(boolean rows)
    {
        Iterator sections = rows ? m_model.getRowSections() : m_model.getColSections();
        // Captured before clearing because it belongs to the orientation being left. Example: rows
        // show section 2 selected and the user switches to columns; 2 is captured, columns get
        // their last section since m_selectedIndex is still -1, and m_selectedIndex becomes 2, so
        // switching back restores section 2.
        final int selectedIndex = m_sectionsListBox.getSelectedIndex();
        m_sectionsListBox.removeAllItems();

        while (sections.hasNext())
            m_sectionsListBox.getModel().addElement(sections.next());

        // Restore the selection remembered for this orientation, otherwise select the last section.
        if (m_selectedIndex > -1)
            m_sectionsListBox.setSelectedIndex(m_selectedIndex);
        else
            m_sectionsListBox.setSelectedIndex(m_sectionsListBox.getItemCount() - 1);

        m_selectedIndex = selectedIndex;
    }

    private void setCommandsText(String command)
    {
        m_command.setText(command);
    }

    protected String generateCommand()
    {
        return m_model.generateSubtotalCommand(m_rowSectionsRadioButton.isSelected(), m_sectionsListBox.getSelectedIndex(), s_functions[m_comboFunctions.getSelectedIndex()]);
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        final Object source = actionEvent.getSource();
        if (source == m_comboFunctions)
        {
            setCommandsText(generateCommand());
        }
        else if (source == m_rowSectionsRadioButton || source == m_colSectionsRadioButton)
        {
            // Refill first: generateCommand reads the list's selected index, which must belong to
            // the new orientation.
            populateSections(m_rowSectionsRadioButton.isSelected());
            setCommandsText(generateCommand());
        }
        else
        {
            super.actionPerformed(actionEvent);
        }
    }

    public void valueChanged(ListSelectionEvent listSelectionEvent)
    {
        if (listSelectionEvent.getSource() == m_sectionsListBox.getList())
            setCommandsText(generateCommand());
        else
            super.valueChanged(listSelectionEvent);
    }

    public void set() throws Throwable
    {
        super.set();

        // Writes the label text, not a freshly generated command, so exactly the previewed command
        // is applied, undoable under the dialog title.
        new com.f1j.swing.tools.Dialog.UndoableEditWrapper(createUndoableMatrixRangeEdit(getTitle())) {
            protected void doUndoableEdit() throws F1Exception
            {
                getJBook().setEntry(m_command.getText());
            }
        }.invoke();
        // Repaint so the new entry shows.
        getJBook().getSSView().invalidate();
    }
}
