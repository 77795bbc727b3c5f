/*
 * Asks for a row section name, a column section name, or both. Only the fields whose default name
 * is not null are shown, along with one of three labels chosen by which of the two are shown. Each
 * getter returns the edited text for a section that was asked for and null otherwise.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.stdgui.ui.ss.matrix.Resources;
import com.f1j.swing.engine.ss.JBook;

import javax.swing.JTextField;

class CreateSectionDlg extends com.f1j.swing.tools.Dialog {

    private          JTextField     m_rowSectionNameField;
    private          JTextField     m_colSectionNameField;
    private final    String         m_initialRowSection, m_initialColSection;

    protected CreateSectionDlg(JBook book, String defaultRowSection, String defaultColSection) {

        super(book, book.getAdapter(), Resources.lockAndGetResources(book.getAdapter().getGroup()), true,
                1073741922, 1073741922);
        // At least one default must be non-null, otherwise the dialog would show no field at all.
        assert defaultRowSection != null || defaultColSection != null;

        m_initialRowSection = defaultRowSection;
        m_initialColSection = defaultColSection;
    }

    protected void initLayout(){

        super.initLayout();

        boolean isColumnSection = m_initialColSection != null;
        boolean isRowSection = m_initialRowSection != null;

        m_colSectionNameField = getJTextField(1073873006);
        m_rowSectionNameField = getJTextField(1073873004);

        if (isRowSection)
            m_rowSectionNameField.setText(m_initialRowSection);
        if (isColumnSection)
            m_colSectionNameField.setText(m_initialColSection);

        getLabel(1073873005).setVisible(isColumnSection);
        m_colSectionNameField.setVisible(isColumnSection);

        getLabel(1073873003).setVisible(isRowSection);
        m_rowSectionNameField.setVisible(isRowSection);

        // The three labels match the three cases: only a row section, only a column section, or
        // both.
        getLabel(1073872999).setVisible(isRowSection && !isColumnSection);
        getLabel(1073873000).setVisible(!isRowSection && isColumnSection);
        getLabel(1073873001).setVisible(isRowSection && isColumnSection);

    }

    String getColumnSectionName(){

        // A null result tells the caller that no column section was requested.
        return m_initialColSection != null ? m_colSectionNameField.getText() : null;
    }

    String getRowSectionName(){

        return m_initialRowSection != null ? m_rowSectionNameField.getText() : null;
    }

}
