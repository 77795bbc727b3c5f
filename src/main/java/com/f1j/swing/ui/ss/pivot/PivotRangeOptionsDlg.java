/*
 * Shows and edits the options of a pivot range, either as a step inside a wizard or on its own for
 * the book's current pivot range. initLayout binds each control by id, init copies every option
 * into its control, actionPerformed keeps dependent controls in step with their checkboxes, and
 * set copies the controls back into the same options object. Only when opened on its own does set
 * also apply the pivot range definition, wrapped in an undoable edit. Several controls are bound
 * but hidden, and set never reads them.
 */
package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.pivot.PivotRangeOptions;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.NumberWheel;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

//******************************************************************************
//                          PivotRangeOptionsDlg
//******************************************************************************
public class PivotRangeOptionsDlg extends Dialog
{

    private JTextField m_edtName;
    private JCheckBox m_cbxGrandTotalsColumn;
    private JCheckBox m_cbxGrandTotalsRow;
    private JCheckBox m_cbxAutoFormat;
    private JCheckBox m_cbxSubtotalHidden;
    private JCheckBox m_cbxMergeLabels;
    private JCheckBox m_cbxPreserveFormatting;
    private JCheckBox m_cbxRepeatLabels;
    private JCheckBox m_cbxMarkTotals;
    private JComboBox m_cmbPageLayout;
    private Label m_lblFieldsPerRowOrColumn;
    private NumberWheel m_nmwFieldsPerRowOrColumn;
    private JCheckBox m_cbxError;
    private JTextField m_edtError;
    private JCheckBox m_cbxEmpty;
    private JTextField m_edtEmpty;
    private JCheckBox m_cbxPrintTitles;
    private JCheckBox m_cbxSaveDataAndLayout;
    private JCheckBox m_cbxEnableDrilldown;
    private JCheckBox m_cbxRefreshOnOpen;
    private JCheckBox m_cbxRefreshEvery;
    private NumberWheel m_nmwRefreshEvery;
    private Label m_lblMinutes;
    private Label m_lblExternalDataOptions;
    private JCheckBox m_cbxSavePassword;
    private JCheckBox m_cbxBackgroundQuery;
    private JCheckBox m_cbxOptimizeMemory;

    /**
     * Shared by init and set: init reads from it and set writes to it, so both work on the options
     * owned by the wizard's or the range's definition.
     */
    private PivotRangeOptions m_pivotOptions;
    /**
     * Chooses whether set applies the changes itself; true only when built from a wizard.
     */
    private boolean m_bFromWizard = false;
    /**
     * Label texts for the two page layouts, loaded in init and swapped into the label by
     * actionPerformed when the layout combo changes.
     */
    private String m_strFieldsPerColumn;
    private String m_strFieldsPerRow;

    //**************************************************************************
    //                 constructor
    //**************************************************************************
    public PivotRangeOptionsDlg(Wizard wizard)
    {
        super(wizard, wizard.getJBook(), true, 1073741859);

        // Takes the options from the wizard's definition, so edits made here stay with that
        // definition.
        m_pivotOptions = wizard.getPivotRangeDef().getOptions();

        m_bFromWizard = true;
    }

    public PivotRangeOptionsDlg(JBook jbook)
    {
        super(jbook, jbook, true, 1073741859);

        // Takes the options from the definition the dialog itself looks up for the book.
        m_pivotOptions = getPivotRangeDef().getOptions();

        m_bFromWizard = false;
    }


    //**************************************************************************
    //
    //**************************************************************************
    protected void initLayout()
    {
        // The superclass layout runs first so the controls exist before they are looked up by id
        // below.
        super.initLayout();

        m_edtName                   = getJTextField(1073872898);
        m_cbxGrandTotalsColumn      = getJCheckBox(1073872901);
        m_cbxGrandTotalsRow         = getJCheckBox(1073872902);
        m_cbxAutoFormat             = getJCheckBox(1073872903);
        m_cbxSubtotalHidden         = getJCheckBox(1073872904);
        m_cbxMergeLabels            = getJCheckBox(1073872905);
        m_cbxPreserveFormatting     = getJCheckBox(1073872906);
        m_cbxRepeatLabels           = getJCheckBox(1073872907);
        m_cbxMarkTotals             = getJCheckBox(1073872908);
        m_cmbPageLayout             = getJComboBox(1073872911);
        m_lblFieldsPerRowOrColumn   = getLabel(1073872912);
        m_nmwFieldsPerRowOrColumn   = getNumberWheel(1073872913);
        m_cbxError                  = getJCheckBox(1073872914);
        m_edtError                  = getJTextField(1073872915);
        m_cbxEmpty                  = getJCheckBox(1073872916);
        m_edtEmpty                  = getJTextField(1073872917);
        m_cbxPrintTitles            = getJCheckBox(1073872918);
        m_cbxSaveDataAndLayout      = getJCheckBox(1073872922);
        m_cbxEnableDrilldown        = getJCheckBox(1073872923);
        m_cbxRefreshOnOpen          = getJCheckBox(1073872924);
        m_cbxRefreshEvery           = getJCheckBox(1073872926);
        m_nmwRefreshEvery           = getNumberWheel(1073872927);
        m_lblMinutes                = getLabel(1073872928);
        m_cbxSavePassword           = getJCheckBox(1073872931);
        m_cbxBackgroundQuery        = getJCheckBox(1073872932);
        m_cbxOptimizeMemory         = getJCheckBox(1073872933);
        m_lblExternalDataOptions    = getLabel(1073872930);
    }


    //**************************************************************************
    //                       init()
    //**************************************************************************
    public void init() throws Throwable
    {
        super.init();

        m_edtName.setText(m_pivotOptions.getName());
        m_cbxGrandTotalsColumn.setSelected(m_pivotOptions.wantColumnGrandTotal());
        m_cbxGrandTotalsRow.setSelected(m_pivotOptions.wantRowGrandTotal());
        m_cbxAutoFormat.setSelected(m_pivotOptions.useAutoFormat());
        m_cbxSubtotalHidden.setSelected(m_pivotOptions.subtotalHiddenPageItems());
        m_cbxMergeLabels.setSelected(m_pivotOptions.wantMergedLabels());
        m_cbxPreserveFormatting.setSelected(m_pivotOptions.preserveFormatting());
        m_cbxRepeatLabels.setSelected(m_pivotOptions.repeatLabelsWhenPrinting());

        m_strFieldsPerRow = getImplString(1073741861);
        m_strFieldsPerColumn = getImplString(1073741862);
        // Combo index 1 means the across layout and pairs with the per-row label; index 0 pairs
        // with the per-column label, matching the mapping used in actionPerformed and set.
        if (m_pivotOptions.useAcrossPageLayout())
        {
            m_cmbPageLayout.setSelectedIndex(1);
            m_lblFieldsPerRowOrColumn.setText(m_strFieldsPerRow);
        }
        else
        {
            m_cmbPageLayout.setSelectedIndex(0);
            m_lblFieldsPerRowOrColumn.setText(m_strFieldsPerColumn);
        }

        // The wrap count goes into the wheel whichever layout is chosen; only the label text
        // differs.
        m_nmwFieldsPerRowOrColumn.setValue(m_pivotOptions.getPageWrapCount());
        
        if (m_pivotOptions.displayErrorString())
        {
            m_cbxError.setSelected(true);
            m_edtError.setText(m_pivotOptions.getErrorString());
        }
        else
        {
            // When the error string is not shown, its text box is emptied and disabled until the
            // checkbox is ticked, which actionPerformed handles.
            m_cbxError.setSelected(false);
            m_edtError.setText("");
            m_edtError.setEnabled(false);
        }

        if (m_pivotOptions.displayNullString())
        {
            m_cbxEmpty.setSelected(true);
            m_edtEmpty.setText(m_pivotOptions.getNullString());
        }
        else
        {
            // Same handling as the error string: an unused null string gets an empty, disabled
            // text box.
            m_cbxEmpty.setSelected(false);
            m_edtEmpty.setText("");
            m_edtEmpty.setEnabled(false);
        }

        m_cbxPrintTitles.setSelected(m_pivotOptions.wantPrintedTitles());
        m_cbxEnableDrilldown.setSelected(m_pivotOptions.isDrillDownEnabled());

        // hide the unused controls
        m_cbxMarkTotals.setVisible(false);
        // These controls are bound in initLayout but never read by set, so hiding them keeps
        // options that are not saved out of view.
        m_cbxSaveDataAndLayout.setVisible(false);
        m_cbxRefreshOnOpen.setVisible(false);
        m_cbxRefreshEvery.setVisible(false);
        m_nmwRefreshEvery.setVisible(false);
        m_lblMinutes.setVisible(false);
        m_cbxSavePassword.setVisible(false);
        m_cbxBackgroundQuery.setVisible(false);
        m_cbxOptimizeMemory.setVisible(false);
        m_lblExternalDataOptions.setVisible(false);
    }
    
    
    //**************************************************************************
    //
    //**************************************************************************
    public void actionPerformed(ActionEvent event)
    {
        // The superclass handles the event first; the branches below only update which controls
        // are enabled and what the label says.
        super.actionPerformed(event);

        final Object oSource = event.getSource();

        if (oSource == m_cbxError)
        {
            // The error text box is enabled exactly when its checkbox is ticked, so the state init
            // set up follows later clicks.
            m_edtError.setEnabled(m_cbxError.isSelected());
        }
        else if (oSource == m_cbxEmpty)
        {
            m_edtEmpty.setEnabled(m_cbxEmpty.isSelected());
        }
        else if (oSource == m_cbxRefreshEvery)
        {
            // The refresh wheel and its minutes label follow the refresh checkbox, though both are
            // hidden by init.
            final boolean bEnabled = m_cbxRefreshEvery.isSelected();
            m_nmwRefreshEvery.setEnabled(bEnabled);
            m_lblMinutes.setEnabled(bEnabled);
        }
        else if (oSource == m_cmbPageLayout)
        {
            // Repeats the label choice made in init: index 0 shows the per-column text, any other
            // index the per-row text.
            m_lblFieldsPerRowOrColumn.setText((m_cmbPageLayout.getSelectedIndex() == 0) ? m_strFieldsPerColumn : m_strFieldsPerRow);
        }
    }



    //**************************************************************************
    //                       set()
    //**************************************************************************
    public void set() throws Throwable
    {
        // The superclass set runs before the options are overwritten from the controls.
        super.set();

        // set the name
        m_pivotOptions.setName(m_edtName.getText());

        // set other options
        m_pivotOptions.setWantColumnGrandTotal(m_cbxGrandTotalsColumn.isSelected());
        m_pivotOptions.setWantRowGrandTotal(m_cbxGrandTotalsRow.isSelected());
        m_pivotOptions.setUseAutoFormat(m_cbxAutoFormat.isSelected());
        m_pivotOptions.setSubtotalHiddenPageItems(m_cbxSubtotalHidden.isSelected());
        m_pivotOptions.setWantMergedLabels(m_cbxMergeLabels.isSelected());
        m_pivotOptions.setPreserveFormatting(m_cbxPreserveFormatting.isSelected());
        m_pivotOptions.setRepeatLabelsWhenPrinting(m_cbxRepeatLabels.isSelected());
        // Only index 1 turns the across layout on; index 0 turns it off, matching init.
        m_pivotOptions.setUseAcrossPageLayout(m_cmbPageLayout.getSelectedIndex() == 1);
        // The cast drops any fraction of the wheel value, so for example 3.9 would be stored as 3.
        m_pivotOptions.setPageWrapCount((int) m_nmwFieldsPerRowOrColumn.getValue());

        if (m_cbxError.isSelected())
        {
            m_pivotOptions.setDisplayErrorString(true);
            m_pivotOptions.setErrorString(m_edtError.getText());
        }
        else
            m_pivotOptions.setDisplayErrorString(false);

        if (m_cbxEmpty.isSelected())
        {
            m_pivotOptions.setDisplayNullString(true);
            m_pivotOptions.setNullString(m_edtEmpty.getText());
        }
        else
            m_pivotOptions.setDisplayNullString(false);

        m_pivotOptions.setWantPrintedTitles(m_cbxPrintTitles.isSelected());
        m_pivotOptions.setDrillDownEnabled(m_cbxEnableDrilldown.isSelected());

        //
        // if we are launching the Options dialog as a standalone we need to
        // create an undoable
        //

        if (m_bFromWizard == false)
        {
            // Only the standalone dialog applies the definition, inside an undoable edit titled
            // with the dialog's title; from the wizard the changes remain on the options object
            // and nothing here applies them.
            new com.f1j.swing.tools.Dialog.UndoableEditWrapper(createUndoablePivotRangeEdit(getTitle()))
            {
                protected void doUndoableEdit() throws F1Exception
                {
                    // Applying the whole definition here, rather than each option, lets a single
                    // undo revert every change made in this dialog.
                    applyPivotRangeDef();
                }
            }.invoke();
        }
    }
}
