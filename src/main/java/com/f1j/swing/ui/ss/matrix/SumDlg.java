/*
 * Sum-only variant of the subtotal dialog: it retitles itself, hides one panel of the shared
 * layout, and builds its command without reading the function combo box.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.swing.engine.ss.JBook;

import javax.swing.JPanel;

public class SumDlg extends SubtotalDlg
{
    public SumDlg(JBook jBook)
    {
        super(jBook);
    }

    protected void initLayout()
    {
        super.initLayout();

        setTitle(getResources().getString(1073741917));
        final JPanel jPanel = getJPanel(1073872925);
        jPanel.setVisible(false);
    }

    protected String generateCommand()
    {
        return m_model.generateSumCommand(m_rowSectionsRadioButton.isSelected(), m_sectionsListBox.getSelectedIndex());
    }
}
