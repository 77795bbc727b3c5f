/*
 * Lets the user bind each chart part (series name, X, Y and size values, categories, chart and
 * axis titles) to a formula text, and writes those texts into the chart's DataMapping. init fills
 * the ten fields from the mapping while the caret listener is suppressed. enableComponents turns
 * each field and its label on or off from the sample chart's type, and set copies back only the
 * enabled fields. Focus and caret events on a field hand it to the DialogModalHook, which keeps it
 * as the sticky target, shows its marker and instruction, and receives formula text through
 * setMatrixScript while active. becomingActive switches the hook on and checkBecomingInActive
 * switches it off.
 */
package com.f1j.swing.ui.ss;

import com.f1j.chart.DataMapping;
import com.f1j.ss.ChartGraphic;
import com.f1j.ss.ChartGraphicImpl;
import com.f1j.ss.matrix.ModalHook;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.DlgModalHook;
import com.f1j.swing.tools.Label;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

//****************************************************************************
// TabChartDataMapping
//****************************************************************************
class TabChartDataMapping extends TabChartDataBase
{
    // stored controls

    private JTextField m_txtName;

    private JTextField m_txtXValues;

    private JTextField m_txtYValues;

    private JTextField m_txtSizeValues;

    private JTextField m_txtCategories;

    private JTextField m_txtChartTitle;

    private JTextField m_txtXAxisTitle;

    private JTextField m_txtYAxisTitle;

    private JTextField m_txtY2AxisTitle;

    private JTextField m_txtZAxisTitle;

    /**
     * Marker components, one per mapping field; updateMappingFocus shows the marker of the sticky
     * field and hides the rest.
     */
    private JComponent m_nameMark;

    private JComponent m_xMark;

    private JComponent m_yMark;

    private JComponent m_sizeMark;

    private JComponent m_categoriesMark;

    private JComponent m_chartTitleMark;

    private JComponent m_xAxisTitleMark;

    private JComponent m_yAxisTitleMark;

    private JComponent m_y2AxisTitleMark;

    private JComponent m_zAxisTitleMark;

    /**
     * Shows the common instruction text with the sticky field's own instruction wrapped into it;
     * written only by setInstructions.
     */
    private Label m_instructions;

    // sets the various instructions based on the focused control

    private final Map<JTextField, Integer> m_instructionMap = new HashMap<>();

    // instance of ModalHook

    private final DialogModalHook m_modalHook;

    // this is used to catch the focus of the mapping text fields

    private final FocusListener m_focusListener = new FocusListener();

    // this is used to catch caret changes in those text fields

    private final SelectionListener m_selectionListener = new SelectionListener();

    //------------------------------------------------------------------------
    /**
     * Constructs the data mapping tab.
     *
     * @param dlgSpread non-null dialog that owns this tab
     */
    TabChartDataMapping(final TabDialog dlgSpread)
    {
        super(dlgSpread, 1073741966);

        // Created once per tab and bound to the owning dialog; becomingActive and setTextField
        // switch it on, and checkBecomingInActive switches it off.
        m_modalHook = new DialogModalHook(dlgSpread);
    }

    //------------------------------------------------------------------------

    @Override
    protected void initLayout()
    {
        super.initLayout();

        m_txtName = getJTextField(1073873057);
        m_txtXValues = getJTextField(1073873059);
        m_txtYValues = getJTextField(1073873061);
        m_txtSizeValues = getJTextField(1073873093);
        m_txtCategories = getJTextField(1073873065);
        m_txtChartTitle = getJTextField(1073873098);
        m_txtXAxisTitle = getJTextField(1073873082);
        m_txtYAxisTitle = getJTextField(1073873084);
        m_txtY2AxisTitle = getJTextField(1073873103);
        m_txtZAxisTitle = getJTextField(1073873106);

        m_nameMark = getCtrl(1073873089);
        m_xMark = getCtrl(1073873090);
        m_yMark = getCtrl(1073873091);
        m_sizeMark = getCtrl(1073873094);
        m_categoriesMark = getCtrl(1073873095);
        m_chartTitleMark = getCtrl(1073873099);
        m_xAxisTitleMark = getCtrl(1073873100);
        m_yAxisTitleMark = getCtrl(1073873101);
        m_y2AxisTitleMark = getCtrl(1073873104);
        m_zAxisTitleMark = getCtrl(1073873107);

        // Each field maps to the resource id of its own instruction. updateMappingFocus looks the
        // id up here, so a field without an entry would pass null to setInstructions(int) and
        // throw when unboxed.
        m_instructionMap.put(m_txtName, 1073741967);
        m_instructionMap.put(m_txtXValues, 1073741968);
        m_instructionMap.put(m_txtYValues, 1073741969);
        m_instructionMap.put(m_txtSizeValues, 1073741970);
        m_instructionMap.put(m_txtCategories, 1073741971);
        m_instructionMap.put(m_txtChartTitle, 1073741972);
        m_instructionMap.put(m_txtXAxisTitle, 1073741973);
        m_instructionMap.put(m_txtYAxisTitle, 1073741974);
        m_instructionMap.put(m_txtY2AxisTitle, 1073741975);
        m_instructionMap.put(m_txtZAxisTitle, 1073741976);

        m_instructions = getLabel(1073873110);

        // track which mapping field is being edited

        m_txtName.addFocusListener(m_focusListener);
        // Focus on a field makes it the sticky target, but only while this tab is the active one;
        // see FocusListener.
        m_txtXValues.addFocusListener(m_focusListener);
        m_txtYValues.addFocusListener(m_focusListener);
        m_txtSizeValues.addFocusListener(m_focusListener);
        m_txtCategories.addFocusListener(m_focusListener);
        m_txtChartTitle.addFocusListener(m_focusListener);
        m_txtXAxisTitle.addFocusListener(m_focusListener);
        m_txtYAxisTitle.addFocusListener(m_focusListener);
        m_txtY2AxisTitle.addFocusListener(m_focusListener);
        m_txtZAxisTitle.addFocusListener(m_focusListener);

        // Caret changes, including those from typing, also pass the field to the hook, so each
        // edit refreshes the hook and the dialog's data-mapped flag through setTextField.
        m_txtName.addCaretListener(m_selectionListener);
        m_txtXValues.addCaretListener(m_selectionListener);
        m_txtYValues.addCaretListener(m_selectionListener);
        m_txtSizeValues.addCaretListener(m_selectionListener);
        m_txtCategories.addCaretListener(m_selectionListener);
        m_txtChartTitle.addCaretListener(m_selectionListener);
        m_txtXAxisTitle.addCaretListener(m_selectionListener);
        m_txtYAxisTitle.addCaretListener(m_selectionListener);
        m_txtY2AxisTitle.addCaretListener(m_selectionListener);
        m_txtZAxisTitle.addCaretListener(m_selectionListener);
    }

    //------------------------------------------------------------------------

    @Override
    public void init() throws Throwable
    {
        // The chart type decides which stored formulas are loaded. For example, isXValueScale true
        // gives an empty categories field and the X field filled from getXFunctionLocal(); false
        // gives the reverse.
        final boolean isXValueScale = getChartAPI().getChartModel().getChart().isXValueScale();
        final boolean usesSizeValues = getChartAPI().getChartModel().getChart().usesSizeValues();
        final DataMapping map = getDataMapping();

        // Filling the fields fires caret events; while suppressed they do not reach the hook, so
        // loading neither picks a sticky field nor updates the mapped state on its own.
        m_selectionListener.suppress();

        m_txtName.setText(map.getNameFunctionLocal());
        m_txtCategories.setText(isXValueScale ? "" : map.getCategoriesFunctionLocal()); //$NON-NLS-1$
        m_txtYValues.setText(map.getYFunctionLocal());
        m_txtXValues.setText(isXValueScale ? map.getXFunctionLocal() : ""); //$NON-NLS-1$
        m_txtSizeValues.setText(usesSizeValues ? map.getSizesFunctionLocal() : ""); //$NON-NLS-1$
        m_txtChartTitle.setText(map.getChartTitleFunctionLocal());
        m_txtXAxisTitle.setText(map.getXAxisTitleFunctionLocal());
        m_txtYAxisTitle.setText(map.getYAxisTitleFunctionLocal());
        // The Y2 and Z titles are loaded only when the sample chart has more than one Y axis or is
        // three-dimensional; otherwise the field is emptied.
        m_txtY2AxisTitle.setText(uses2ndYAxis() ? map.getY2AxisTitleFunctionLocal() : ""); //$NON-NLS-1$
        m_txtZAxisTitle.setText(is3D() ? map.getZAxisTitleFunctionLocal() : ""); //$NON-NLS-1$

        // Must pair with the suppress call above, or the counter stays above zero and every later
        // caret event is dropped.
        m_selectionListener.unSuppress();

        // Reports to the dialog whether any field now holds text, once, after all fields are
        // filled.
        checkWhetherMapping();
    }

    //------------------------------------------------------------------------
    /*
     * Enables each mapping field (and its label) depending on the type of the
     * sample chart.
     */
    @Override
    protected void enableComponents()
    {
        // Enable states come from the sample chart graphic.
        final ChartGraphicImpl chart = getSampleChartGraphic();

        final DialogResourceManager resources = getResourceManager();

        // Each call pairs a label control with its field. Focusability gets the same flag, so a
        // disabled field is skipped by focus traversal, and setTextField ignores it because it is
        // not focusable.
        enableControls(
            resources.getCtl(1073873056),
            m_txtName,
            true);
        m_txtName.setFocusable(true);

        // THIS IS "Y VALUE"
        enableControls(
            resources.getCtl(1073873060),
            m_txtYValues,
            true);
        m_txtYValues.setFocusable(true);

        // Categories and X values exclude each other: an X value scale enables the X field and
        // disables categories, and any other chart does the opposite.
        enableControls(
            resources.getCtl(1073873064),
            m_txtCategories,
            !chart.isXValueScale());
        m_txtCategories.setFocusable(!chart.isXValueScale());

        // THIS ONE IS "X VALUE"
        enableControls(
            resources.getCtl(1073873058),
            m_txtXValues,
            chart.isXValueScale());
        m_txtXValues.setFocusable(chart.isXValueScale());

        // THIS ONE IS "SIZE"
        enableControls(
            resources.getCtl(1073873092),
            m_txtSizeValues,
            chart.usesSizeValues());
        // The size field is enabled only for charts that use size values.
        m_txtSizeValues.setFocusable(chart.usesSizeValues());

        // title controls

        enableControls(
            resources.getCtl(1073873097),
            m_txtChartTitle,
            true);
        m_txtChartTitle.setFocusable(true);

        enableControls(
            resources.getCtl(1073873081),
            m_txtXAxisTitle,
            true);
        m_txtXAxisTitle.setFocusable(true);

        enableControls(
            resources.getCtl(1073873083),
            m_txtYAxisTitle,
            true);
        m_txtYAxisTitle.setFocusable(true);

        // The Y2 and Z title fields follow the sample chart's axis count and dimension, the same
        // tests init uses when loading them.
        enableControls(
            resources.getCtl(1073873102),
            m_txtY2AxisTitle,
            uses2ndYAxis());
        m_txtY2AxisTitle.setFocusable(uses2ndYAxis());

        enableControls(
            resources.getCtl(1073873105),
            m_txtZAxisTitle,
            is3D());
        m_txtZAxisTitle.setFocusable(is3D());
    }

    //------------------------------------------------------------------------

    private boolean isActiveTab()
    {
        // True only while the owning dialog shows this tab; both listeners ignore events
        // otherwise.
        return getMainDialog().isActiveTab(this);
    }

    private boolean is3D()
    {
        return getSampleChartGraphic().getChartModel().is3Dimensional();
    }

    /**
     * More than one Y axis counts as a second Y axis: a count of 2 gives true, a count of 1 gives
     * false.
     */
    private boolean uses2ndYAxis()
    {
        return getSampleChartGraphic().getChartModel().getYAxisCount() > 1;
    }

    //------------------------------------------------------------------------

    private void checkWhetherMapping()
    {
        // Pushes the current mapped state to the owning dialog; called after init and after every
        // setTextField.
        getMainDialog().setDataMapped(isDataMapped());
    }

    /**
     * False until initLayout has created the fields, since the null test on the Y field guards all
     * the getText calls. After that it is true once any of the ten fields holds at least one
     * character, whether or not that field is enabled.
     */
    boolean isDataMapped()
    {
        // true as soon as any of the mapping fields contains text

        return m_txtYValues != null // we might not be initialized
            && (
            m_txtCategories.getText().length() > 0
            || m_txtName.getText().length() > 0
            || m_txtSizeValues.getText().length() > 0
            || m_txtXValues.getText().length() > 0
            || m_txtYValues.getText().length() > 0
            || m_txtChartTitle.getText().length() > 0
            || m_txtXAxisTitle.getText().length() > 0
            || m_txtYAxisTitle.getText().length() > 0
            || m_txtY2AxisTitle.getText().length() > 0
            || m_txtZAxisTitle.getText().length() > 0);
    }

    //------------------------------------------------------------------------
    /**
     * Updates the mapping field markers according to last focus change
     */
    private void updateMappingFocus(final JTextField textField)
    {
        // Shows only the marker of the given field; a field that is none of the ten would hide
        // every marker.
        m_nameMark.setVisible(textField == m_txtName);
        m_xMark.setVisible(textField == m_txtXValues);
        m_yMark.setVisible(textField == m_txtYValues);
        m_sizeMark.setVisible(textField == m_txtSizeValues);
        m_categoriesMark.setVisible(textField == m_txtCategories);
        m_chartTitleMark.setVisible(textField == m_txtChartTitle);
        m_xAxisTitleMark.setVisible(textField == m_txtXAxisTitle);
        m_yAxisTitleMark.setVisible(textField == m_txtYAxisTitle);
        m_y2AxisTitleMark.setVisible(textField == m_txtY2AxisTitle);
        m_zAxisTitleMark.setVisible(textField == m_txtZAxisTitle);

        // field has to be one of the above -> no null possible here

        setInstructions(m_instructionMap.get(textField));
    }

    //------------------------------------------------------------------------

    private void setInstructions(final int resId)
    {
        // wrap the field specific instruction into the common instruction text

        m_instructions.setText(
            getResources().formatString(
                1073741977,
                getImplString(resId)));
    }

    //------------------------------------------------------------------------

    @Override
    protected boolean becomingActive()
    {
        // If the base refuses activation, the hook is left untouched and false is returned.
        if (!super.becomingActive())
            return false;

        // Switches the hook on and notifies it, so it serves the sticky field again when this tab
        // comes back.
        m_modalHook.setActive(true);
        m_modalHook.updated();

        return true;
    }

    //------------------------------------------------------------------------

    @Override
    protected boolean checkBecomingInActive()
    {
        // The hook is switched off only when the base allows leaving; a refused leave keeps it
        // active.
        final boolean fBecomingInactive = super.checkBecomingInActive();

        if (fBecomingInactive)
            m_modalHook.setActive(false);

        return fBecomingInactive;
    }

    //------------------------------------------------------------------------

    @Override
    public void set() throws Throwable
    {
        // Disabled fields are skipped, so stored formulas for parts the chart type does not use
        // stay as they were. For example, with an X value scale the categories formula is kept
        // even though init showed its field empty.
        final DataMapping map = getDataMapping();

        // never write it in case it is disabled

        if (m_txtName.isEnabled())
            map.setNameFunctionLocal(m_txtName.getText());
        if (m_txtCategories.isEnabled())
            map.setCategoriesFunctionLocal(m_txtCategories.getText());
        if (m_txtYValues.isEnabled())
            map.setYFunctionLocal(m_txtYValues.getText());
        if (m_txtXValues.isEnabled())
            map.setXFunctionLocal(m_txtXValues.getText());
        if (m_txtSizeValues.isEnabled())
            map.setSizesFunctionLocal(m_txtSizeValues.getText());

        if (m_txtChartTitle.isEnabled())
            map.setChartTitleFunctionLocal(m_txtChartTitle.getText());
        if (m_txtXAxisTitle.isEnabled())
            map.setXAxisTitleFunctionLocal(m_txtXAxisTitle.getText());
        if (m_txtYAxisTitle.isEnabled())
            map.setYAxisTitleFunctionLocal(m_txtYAxisTitle.getText());
        if (m_txtY2AxisTitle.isEnabled())
            map.setY2AxisTitleFunctionLocal(m_txtY2AxisTitle.getText());
        if (m_txtZAxisTitle.isEnabled())
            map.setZAxisTitleFunctionLocal(m_txtZAxisTitle.getText());
    }

    //------------------------------------------------------------------------

    DlgModalHook getModalHook()
    {
        // Exposes the hook under its base type DlgModalHook.
        return m_modalHook;
    }

    //------------------------------------------------------------------------

    private ChartGraphic getChartAPI()
    {
        // The chart graphic's API object is cast to ChartGraphic; init and set both reach the data
        // mapping through it.
        return (ChartGraphic)getChartGraphic().getAPI();
    }

    private DataMapping getDataMapping()
    {
        return getChartAPI().getDataMapping();
    }

    //------------------------------------------------------------------------
    //
    // helper classes
    //
    //------------------------------------------------------------------------

    private class DialogModalHook extends DlgModalHook implements ModalHook
    {
        // this is the field last focused

        private JTextField m_stickyFocus;

        //--------------------------------------------------------------------

        DialogModalHook(final com.f1j.swing.tools.Dialog dlgMain)
        {
            super(dlgMain);
        }

        //--------------------------------------------------------------------
        /**
         * @param textField non-null field that should get the updated formula
         */
        void setTextField(final JTextField textField)
        {
            // The sticky field stays unset until the first call here, so getMatrixScript returns
            // null before then.
            assert textField != null;

            // Non-focusable fields, which are the ones enableComponents disabled, never become the
            // target.
            if (!textField.isFocusable())
                return;

            // Any focused or edited field switches the hook on, even if becomingActive has not
            // done so yet.
            setActive(true);

            // Markers and instructions are refreshed only when the target changes; repeated caret
            // events on the same field skip that step but still notify the hook below.
            final boolean isNewFocus = m_stickyFocus != textField;

            m_stickyFocus = textField;

            if (isNewFocus) // the markers and instructions follow the focus
                updateMappingFocus(m_stickyFocus);

            // The hook is notified and the mapped state re-checked on every call, so typing in the
            // current field keeps both current.
            updated();

            checkWhetherMapping();
        }

        //--------------------------------------------------------------------
        // This is the modal hook

        @Override
        public void setMatrixScript(final String script)
        {
            // Scripts are ignored while the hook is inactive or before any field is chosen; the
            // assertion reports this only when assertions are enabled.
            assert isActive() && m_stickyFocus != null;

            if (!isActive() || m_stickyFocus == null)
                return;

            // Replaces the whole field with the script and selects it, so the next typed text
            // overwrites it.
            m_stickyFocus.setText(script);
            m_stickyFocus.selectAll();

            // bring the dialog back to front and return the focus to the edited field

            getMainDialog().toFront();

            // Returning focus makes the listeners hand over the same field, which counts as no new
            // focus, so markers stay as they are.
            m_stickyFocus.requestFocusInWindow();
        }

        //--------------------------------------------------------------------
        // This is the modal hook

        @Override
        public String getMatrixScript()
        {
            // Null when no field has been chosen yet; otherwise the current text of the sticky
            // field.
            return m_stickyFocus == null
                ? null
                : m_stickyFocus.getText();
        }

        //--------------------------------------------------------------------
        // This is the modal hook

        @Override
        public boolean isGrouped()
        {
            // Every other mapping field, and no target at all, gives false.
            return m_stickyFocus == m_txtName; // only the name field is "grouped"
        }

    }

    //------------------------------------------------------------------------
    /**
     * Hands the focused mapping field to the modal hook so that it receives
     * the formula picked in the sheet.
     */
    private class FocusListener extends FocusAdapter
    {
        @Override
        public void focusGained(final FocusEvent e)
        {
            assert e.getComponent() instanceof JTextField : "We only added listener to JTextField!"; //$NON-NLS-1$

            // Only while this tab is the visible one; focus changes on a hidden tab leave the
            // sticky field alone.
            if (isActiveTab())
                m_modalHook.setTextField((JTextField)e.getComponent());
        }
    }

    //------------------------------------------------------------------------
    /**
     * Catches caret changes in the mapping fields, unless suppressed while
     * the fields are filled programmatically.
     */
    private class SelectionListener implements CaretListener
    {
        /**
         * Nesting count of suppress calls; caret events are passed on only at zero, so two
         * suppress calls need two unSuppress calls.
         */
        private int m_suppressCount;

        @Override
        public void caretUpdate(final CaretEvent e)
        {
            assert e.getSource() instanceof JTextField : "We only added the listener to JTextFields!"; //$NON-NLS-1$

            if (m_suppressCount == 0 && isActiveTab())
                m_modalHook.setTextField((JTextField)e.getSource());
        }

        public void suppress()
        {
            m_suppressCount++;
        }

        public void unSuppress()
        {
            assert m_suppressCount > 0;

            // Never drops below zero, so an extra unSuppress call has no effect.
            if (m_suppressCount > 0)
                m_suppressCount--;
        }
    }

} // end TabChartDataMapping
