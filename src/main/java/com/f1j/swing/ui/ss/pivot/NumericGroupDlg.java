/*
 * Edits the increment of a numeric field grouping: initLayout finds the text box, init fills it
 * from the group definition, and set writes the text back, clears the controller's undoable edits,
 * then reapplies the definition to the field.
 */
package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.FieldGroupDef;
import com.f1j.swing.engine.ss.JBook;

import javax.swing.JTextField;

public class NumericGroupDlg extends GroupDlg
{
    private JTextField m_txtBy;


    public NumericGroupDlg(JBook book, Field field, FieldGroupDef groupDef)
    {
        super(book, 1073741897, field, groupDef);
    }


    protected void initLayout()
    {
        super.initLayout();
        m_txtBy = getJTextField(1073873036);
    }


    public void init()
    {
        super.init();
        m_txtBy.setText(getDefinition().getIncrementAsString());
    }


    public void set() throws Throwable
    {
        super.set();
        getDefinition().setIncrement(m_txtBy.getText());
        getJBook().getSSController().clearUndoableEdits();
        getField().applyFieldGroupDef(getDefinition());
    }
}
