/*
 * Edits the layout of one pivot field: tabular or outline form, top subtotals, blank lines and
 * page breaks. The layout object is taken from the field settings when the dialog is built. Every
 * control click writes into it at once, and set stores it back into the same settings.
 */
package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.pivot.FieldLayout;
import com.f1j.ss.pivot.FieldSettings;
import com.f1j.swing.engine.ss.JBook;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public class FieldLayoutDlg extends Dialog
{
    public FieldLayoutDlg( Component parent,
                           JBook     jbook,
                           FieldSettings   fieldSettings )
    {
        super( parent, jbook, true, 1073741874 );
        assert fieldSettings != null;

        m_fieldSettings = fieldSettings;
        m_fieldLayout = m_fieldSettings.getFieldLayout();
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();

        m_rdoTabular     = getJRadioButton( 1073873005 );
        m_rdoOutline     = getJRadioButton( 1073873006 );
        m_cbxSubtotals   = getJCheckBox( 1073873007 );
        m_cbxBlankLines  = getJCheckBox( 1073873008 );
        m_cbxPageBreak   = getJCheckBox( 1073873010 );
    }

    @Override
    public void init()
    {
        // The page-break box is set here rather than in updateDisplayOptions because it does not
        // depend on the display form, which that method re-reads after every form change.
        updateDisplayOptions();
        m_cbxPageBreak.setSelected( m_fieldLayout.wantPageBreaks() );
    }

    private void updateDisplayOptions()
    {
        m_rdoTabular.setSelected( m_fieldLayout.getDisplayForm() == FieldLayout.EDisplayForm.eTabular );
        m_rdoOutline.setSelected( m_fieldLayout.getDisplayForm() == FieldLayout.EDisplayForm.eOutline );
        m_cbxSubtotals.setSelected( m_fieldLayout.wantTopSubtotals() );
        m_cbxBlankLines.setSelected( m_fieldLayout.wantBlankLines() );

        // Top subtotals can only be chosen in outline form, and not when the
        // field has two or more custom subtotals
        boolean customSubtotalEdit = (m_fieldSettings.getSubtotalType() == FieldSettings.ESubtotalType.eCustom);
        // In outline form with custom subtotals, the box is enabled for a count of 0 or 1 and
        // disabled for 2. In tabular form the Outline button is not selected, so the box is
        // disabled.
        m_cbxSubtotals.setEnabled( m_rdoOutline.isSelected()
                                 && (customSubtotalEdit == false || m_fieldSettings.getCustomSubtotalCount() < 2) );
    }

    @Override
    public void actionPerformed( ActionEvent actionEvent )
    {
        Object source = actionEvent.getSource();

        if( source == m_rdoTabular )
        {
            // The form is stored first so updateDisplayOptions re-reads it and re-evaluates
            // whether top subtotals may be chosen.
            m_fieldLayout.setDisplayForm( FieldLayout.EDisplayForm.eTabular );
            updateDisplayOptions();
        }
        else
        if( source == m_rdoOutline )
        {
            m_fieldLayout.setDisplayForm( FieldLayout.EDisplayForm.eOutline );
            updateDisplayOptions();
        }
        else
        if( source == m_cbxSubtotals )
            m_fieldLayout.setWantTopSubtotals( m_cbxSubtotals.isSelected() );
        else
        if( source == m_cbxBlankLines )
            m_fieldLayout.setWantBlankLines( m_cbxBlankLines.isSelected() );
        else
        if( source == m_cbxPageBreak )
            m_fieldLayout.setWantPageBreaks( m_cbxPageBreak.isSelected() );
        else
            super.actionPerformed( actionEvent );
    }

    @Override
    public void set() throws Throwable
    {
        m_fieldSettings.setFieldLayout( m_fieldLayout );
    }

    private final FieldSettings   m_fieldSettings;
    private final FieldLayout m_fieldLayout;
    
    private JRadioButton m_rdoTabular;
    private JRadioButton m_rdoOutline;
    private JCheckBox    m_cbxSubtotals;
    private JCheckBox    m_cbxBlankLines;
    private JCheckBox    m_cbxPageBreak;
}
