/*
 * A dialog that edits one pivot field's settings: its name, subtotal type and subtotal functions,
 * whether items without data are shown, and, for page fields only, which items are hidden. The
 * constructor captures the field's settings object, the subtotal display names and whether the
 * field is a page field. Each handler in actionPerformed writes its change straight into that
 * settings object. The layout, advanced and number sub-dialogs edit the same object. set then
 * renames the field, creates an undo edit, hides the field if Hide was pressed, applies the
 * settings and fires the edit.
 */
package com.f1j.swing.ui.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.UndoableEdit;
import com.f1j.ss.pivot.BaseFieldSettings;
import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.FieldSettings;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.stdgui.ui.ss.pivot.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.ScrollListCheckBox;
import com.f1j.util.F1Exception;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class FieldSettingsDlg extends Dialog {

    /**
     * Edited in place by every handler and by the sub-dialogs that receive it; it reaches the
     * field only when set calls setFieldSettings.
     */
    private final FieldSettings m_fieldSettings;
    private final Field         m_field;
    /**
     * Display names of the subtotal functions; row f of the subtotal list pairs with
     * FieldSettings.s_functions[f] through getFunction, and this array's length sets how many rows
     * are shown.
     */
    private final String[]      m_names;
    /**
     * Computed once here; true when any field of the active pivot range has a calculated item, not
     * only the field being edited.
     */
    private final boolean       m_hasCalcItems;

    /**
     * Set only by the Hide button and read in set to hide the field before the settings are
     * applied.
     */
    private boolean             m_needToHide;
    /**
     * Fixed at construction; decides whether init fills the hide-items list or hides it.
     */
    private boolean             m_isPageField;

    // controls
    private JTextField          m_txtFieldName;
    private JRadioButton        m_rdoBtnSubTypeAuto;
    private JRadioButton        m_rdoBtnSubTypeCustom;
    private JRadioButton        m_rdoBtnSubTypeNone;
    private ScrollListCheckBox  m_lstSubtotals;
    private JCheckBox           m_cbxShowItemsNoData;
    private JButton             m_btnHide;
    private JButton             m_btnAdvanced;
    private JButton             m_btnLayout;
    private JButton             m_btnNumber;
    private Label               m_lblHideItems;
    private ScrollListCheckBox  m_lstHideItems;

    public FieldSettingsDlg( JBook forBook, Field forField ) {
        super( forBook, true, 1073741873 );

        assert (forField != null);

        m_field = forField;
        m_fieldSettings = m_field.getFieldSettings();
        m_names = Resources.getResources( getGroup() ).getStringArray(
                1073741934 );

        // do not check for this on subsequent changes
        m_isPageField = (m_field.getOrientation() == PivotRange.EArea.page);

        // cannot set subtotals for calculated fields that are present
        m_hasCalcItems = hasCalcItems();
    }

    /**
     * Scans every field of the active pivot range and returns on the first one with a calculated
     * item; a range with zero fields gives false. Requires getActivePivotRange to return a range.
     */
    private boolean hasCalcItems() {
        PivotRange pivotRange = getJBook().getPivotRangeModel()
                .getActivePivotRange();
        int fieldCnt = pivotRange.getFieldCount();
        for (int field = 0; field < fieldCnt; ++field) {
            Field f = pivotRange.getField( field );
            if (f.hasCalculatedItem()) {
                return true;
            }
        }

        return false;
    }

    //--------------------------------------------------------------------------------
    //
    protected void initLayout() {
        super.initLayout();

        // get the controls
        m_txtFieldName = getJTextField( 1073872990 );
        m_rdoBtnSubTypeAuto = getJRadioButton( 1073872992 );
        m_rdoBtnSubTypeCustom = getJRadioButton( 1073872993 );
        m_rdoBtnSubTypeNone = getJRadioButton( 1073872994 );
        m_cbxShowItemsNoData = getJCheckBox( 1073872998 );
        m_btnHide = getJButton( 1073873000 );
        m_btnAdvanced = getJButton( 1073873001 );
        m_btnLayout = getJButton( 1073873002 );
        m_btnNumber = getJButton( 1073873003 );
        m_lblHideItems = getLabel( 1073872996 );
    }

    //--------------------------------------------------------------------------------
    //
    public JComponent createCustomControl( RscDialog rscDlg ) {
        // Only these two resource IDs get checkbox lists; every other custom control comes from
        // the base class.
        if (rscDlg.m_nID == 1073872995) {
            m_lstSubtotals = createScrollListCheckBox( 7 );
            return m_lstSubtotals;
        }

        if (rscDlg.m_nID == 1073872997) {
            m_lstHideItems = createScrollListCheckBox( 6 );
            return m_lstHideItems;
        }

        return super.createCustomControl( rscDlg );
    }

    //--------------------------------------------------------------------------------
    //
    public void init() {
        // Dereferences controls, so initLayout and createCustomControl must already have run.
        m_txtFieldName.setText( m_fieldSettings.getName() );
        m_cbxShowItemsNoData.setSelected( m_fieldSettings.isShowingAllItems() );

        try {
            // Row f is checked when function f is enabled; for example, if only function 2 is
            // enabled, only row 2 is checked. An exception stops the loop and is logged, leaving
            // later rows unadded.
            for (int f = 0; f < getNumSubtotals(); ++f) {
                m_lstSubtotals.addItem( m_names[ f ] );
                if (m_fieldSettings.isSubtotalEnabled( getFunction( f ) ))
                    m_lstSubtotals.setItemSelected( f, true );
            }
        } catch (F1Exception except) {
            assert (Debug.logExceptionAndAssert( except ));
        }

        // A checked row means a hidden item, the inverse of isVisible, and row n uses the same
        // index that setVisibility later receives.
        if (m_isPageField) {
            // extract names from table and populate hide item list
            String[] fields = m_fieldSettings.getItems();
            int itemCnt = fields.length;
            for (int n = 0; n < itemCnt; ++n) {
                m_lstHideItems.addItem( fields[ n ] );

                if (!m_fieldSettings.isVisible( n ))
                    m_lstHideItems.setItemSelected( n, true );
            }
        } else {
            // Hiding the label also tells updateButtons that the hide list is not in use.
            m_lblHideItems.setVisible( false );
            m_lstHideItems.setVisible( false );
        }

        // disable subtotal settings if field has child items that are
        // calculated
        m_rdoBtnSubTypeCustom.setEnabled( !m_hasCalcItems );
        m_lstSubtotals.setEnabled( !m_hasCalcItems );

        // updateSubtotals runs last; if the type is not custom, it unchecks the rows ticked above
        // and disables those functions in the settings.
        updateButtons();
        updateSubtotals();
    }

    //--------------------------------------------------------------------------------
    //
    private final int getNumSubtotals() {
        return m_names.length;
    }

    //--------------------------------------------------------------------------------
    //
    private void updateButtons() {

        // Layout is enabled only for a row field that is not inner: an outer row field enables it,
        // while an inner row field or a column field disables it.
        boolean enableIt = (m_field.getOrientation() == PivotRange.EArea.row);
        boolean isInner = m_field.isInner() && enableIt;

        m_btnLayout.setEnabled( enableIt && !(isInner) );

        m_btnNumber.setEnabled( m_field.isNumeric() );

        // if there is not at least one item to show then disable the Hide btn
        if (m_lblHideItems.isVisible()) {
            // # of selected items
            int selItemsCnt = m_lstHideItems.getSelectedCount();
            // disable button
            boolean canRowBeHid = (selItemsCnt != m_lstHideItems.getItemCount());
            // disable ok as well, since one will do invisible changes unless selection changes
            getOkButton().setEnabled( canRowBeHid );
            // With every item checked, for example 4 of 4, both OK and Hide are disabled;
            // unchecking one, leaving 3 of 4, enables them again.
            m_btnHide.setEnabled( canRowBeHid );
        }

    }

    //--------------------------------------------------------------------------------
    //
    private void updateSubtotals() {
        // The three radio buttons are re-derived from the stored type rather than from the click.
        FieldSettings.ESubtotalType type = m_fieldSettings.getSubtotalType();
        m_rdoBtnSubTypeAuto.setSelected( type == FieldSettings.ESubtotalType.eAutomatic );
        m_rdoBtnSubTypeCustom.setSelected( type == FieldSettings.ESubtotalType.eCustom );
        m_rdoBtnSubTypeNone.setSelected( type == FieldSettings.ESubtotalType.eNone );

        try {
            // Leaving custom mode unchecks every row and disables each function in the settings,
            // walking from the last index down, so returning to custom starts with nothing
            // checked.
            if (!m_rdoBtnSubTypeCustom.isSelected()) {
                for (int f = m_lstSubtotals.getItemCount(); --f >= 0;) {
                    m_lstSubtotals.setItemSelected( f, false );
                    m_fieldSettings.setSubtotalEnabled( getFunction( f ), false );
                }
            }
        } catch (F1Exception except) {
            assert (Debug.logExceptionAndAssert( except ));
        }
    }

    //--------------------------------------------------------------------------------
    //
    public void actionPerformed( ActionEvent ae ) {
        Object source = ae.getSource();

        // Each radio writes its type first, so updateSubtotals sees the new type.
        if (source == m_rdoBtnSubTypeAuto) {
            m_fieldSettings.setSubtotalType( FieldSettings.ESubtotalType.eAutomatic );
            updateSubtotals();
        } else if (source == m_rdoBtnSubTypeCustom) {
            m_fieldSettings.setSubtotalType( FieldSettings.ESubtotalType.eCustom );
            updateSubtotals();
        } else if (source == m_rdoBtnSubTypeNone) {
            m_fieldSettings.setSubtotalType( FieldSettings.ESubtotalType.eNone );
            updateSubtotals();
        } else if (source == m_cbxShowItemsNoData) {
            m_fieldSettings.setShowAllItems( m_cbxShowItemsNoData.isSelected() );
        } else if (source == m_btnHide) {
            // The flag must be set before the OK path runs so that set hides the field.
            m_needToHide = true;
            this.okClicked();
        } else if (source == m_btnLayout) {
            // The sub-dialogs change m_fieldSettings directly, so their edits take effect only
            // through this dialog's set.
            FieldLayoutDlg dlg = new FieldLayoutDlg( this, getJBook(), m_fieldSettings );
            dlg.show();
        } else if (source == m_btnAdvanced) {
            AdvancedFieldSettingsDlg dlg = new AdvancedFieldSettingsDlg( getJBook(),
                    m_fieldSettings, false );
            dlg.show();
        } else if (source == m_btnNumber) {
            NumberFormatDlg dlg = new NumberFormatDlg( getJBook(), m_fieldSettings );
            dlg.show();
        } else if (source instanceof JCheckBox) {
            try {
                // Checkbox events are looked up in the subtotal list first, then in the hide list;
                // any other checkbox is ignored.
                int i = m_lstSubtotals.findItem( source );

                if (i >= 0) {
                    m_fieldSettings.setSubtotalEnabled( getFunction( i ),
                            m_lstSubtotals.isItemSelected( i ) );

                    // In automatic or none mode this call clears the row just checked, so checked
                    // subtotals stay only in custom mode.
                    updateSubtotals();
                } else {
                    // not a subtotal list item, so try the hide items list
                    i = m_lstHideItems.findItem( source );
                    if (i >= 0) {
                        // A checked row means hidden, so visibility is the negation of the check
                        // state.
                        m_fieldSettings.setVisibility( i, !m_lstHideItems.isItemSelected( i ) );
                        // Rechecks whether at least one item remains visible, which enables or
                        // disables OK and Hide.
                        updateButtons();
                    }
                }
            } catch (F1Exception except) {
                assert (Debug.logExceptionAndAssert( except ));
            }
        } else
            super.actionPerformed( ae );
    }

    //--------------------------------------------------------------------------------
    //
    public void set() throws Throwable {

        // always set name
        m_fieldSettings.setName( m_txtFieldName.getText() );

        // The field is renamed before the undo edit is created, and hidden after it is created
        // and before the settings are applied.

        // create undo object
        UndoableEdit edit = createUndoablePivotRangeEdit( this.getTitle() );
        // perform actions
        if (m_needToHide) {
            m_field.hide();
        }
        // Applied after the hide and before the edit is fired, matching the order described above.
        m_field.setFieldSettings( m_fieldSettings );
        // post it
        fireUndoableEdit( edit );
    }

    //--------------------------------------------------------------------------------
    //
    private static BaseFieldSettings.EFunctionType getFunction( int num ) {
        // num is a subtotal row index and must lie within s_functions.
        return FieldSettings.s_functions[ num ];
    }
}
