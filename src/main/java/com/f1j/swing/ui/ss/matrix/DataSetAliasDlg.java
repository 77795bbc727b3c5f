/*
 * Edits one alias of a DataQuery. On set, a changed or new name is added to the query first, and
 * the previous alias is removed only once the add has succeeded. Name errors are reported as
 * dialog data errors on the name field.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.data.query.DataQuery;
import com.f1j.stdgui.ui.ss.matrix.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.DuplicateNameException;
import com.f1j.util.InvalidNameException;

import javax.swing.JTextField;

public class DataSetAliasDlg extends com.f1j.swing.tools.Dialog {

    private JTextField m_nameField;
    private String m_aliasName;
    private final DataQuery m_query;

    public DataSetAliasDlg(JBook book, DataQuery query, String initialAlias) {

        super(book, book.getAdapter(), Resources.lockAndGetResources(book.getAdapter().getGroup()), true,
                1073741852, 1073741852);
        m_aliasName = initialAlias;
        m_query = query;
    }

    protected void initLayout(){

        super.initLayout();

        m_nameField = getJTextField(1073872897);
    }

    public void init() throws Throwable {

        super.init();
        m_nameField.setText(m_aliasName);
    }

    public void set() throws Throwable {

        super.set();

        try {

            // Nothing changes when the text equals the existing alias; with no initial alias, any
            // text, even an empty one, is added.
            if (m_aliasName == null || !m_aliasName.equals(m_nameField.getText())) {

                m_query.addAlias(m_nameField.getText());

				// Removing after adding means a rejected name leaves the old alias in place.
				if (m_aliasName != null)
				    m_query.removeAlias(m_aliasName);
            }
        } catch (DuplicateNameException e) {
            // Both name errors are turned into dialog data errors tied to the name field, each
            // with its own message resource.
            throw new DialogDataException(m_nameField, Resources.class, 1073741854);
        } catch (InvalidNameException e) {
            throw new DialogDataException(m_nameField, Resources.class, 1073741853);
        }
    }

}
