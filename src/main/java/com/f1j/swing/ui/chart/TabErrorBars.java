package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.GridManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Tab in error bars dialog.
 */
/* package */ class TabErrorBars extends Tab {
    //------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------

    /** Flag: X values? */
    private boolean m_bXValues;

    /** Display panel showing a preview. */
    private ErrorBarDisplayPanel m_displayPanel;

    /** Text fields for error bar data. */
    private JTextField m_txtFixedValue;
    private JTextField m_txtPercentage;
    private JTextField m_txtStdDeviations;

    /** End style check box. */
    private JCheckBox m_chkTeeTop;

    //------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param p_jdlg    parent dialog
     * @param p_bXValues flag: X values?
     */
    /* package */ TabErrorBars(TabDialog p_jdlg, boolean p_bXValues) {
        super(p_jdlg, 1073741884);

        m_bXValues = p_bXValues;
    }

    //------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------

    /**
     * Invoked when an action occurs.
     *
     * @param p_ae action event
     */
    @Override
    public void actionPerformed(ActionEvent p_ae) {
        // enable/disable components
        enableComponents();

        super.actionPerformed(p_ae);
    }

    /**
     * Returns the tab title.
     * Being a dual-use tab, TabErrorBars may change its title.
     *
     * @return String the tab title
     */
    @Override
    public String getTitle() {
        // The same tab serves both X and Y error bars, so the title is chosen by m_bXValues.
        return getImplString(m_bXValues ? 1073741886 :
            1073741887);
    }

    /**
     * Initializes components.
     */
    @Override
    protected void initLayout() {
        super.initLayout();

        // obtain components
        m_txtFixedValue = getJTextField(1073872997);
        m_txtPercentage = getJTextField(1073872998);
        m_txtStdDeviations = getJTextField(1073872999);
        m_chkTeeTop = getJCheckBox(1073872992);

        createDisplayPanel();
    }

    /**
     * Enables/disables components
     */
    @Override
    protected void enableComponents() {
        // radio group selection
        int iSel = getResourceManager().getRadioGroupSelection(
            1073872994);

        // enable/disable text fields
        m_txtFixedValue.setEnabled(iSel == 0);
        // Radio indices 0, 1 and 2 map to fixed value, percentage and standard deviations. Only
        // the field of the chosen option is editable.
        m_txtPercentage.setEnabled(iSel == 1);
        m_txtStdDeviations.setEnabled(iSel == 2);
    }

    /**
     * Initializes this tab.
     */
    @Override
    public void init() throws Throwable {
        // retrieve values we're interested in; don't use format here
        ChartModel chartModel = getChartModel();

        boolean bPlus, bMinus, bTeeTop;
        short sValueSource;
        double fValue;

        // indices 1 and 2 are the X error bars, 3 and 4 the Y error bars
        if(m_bXValues) {
            // Plus and minus visibility come from separate indices, but tee-top, source and value
            // are read only from the plus index (1 or 3). set() writes them to that same index.
            bPlus = chartModel.isErrorBarsVisible((short) 1);
            bMinus = chartModel.isErrorBarsVisible((short) 2);
            bTeeTop = chartModel.isErrorBarsTeeTop((short) 1);
            sValueSource = chartModel.getErrorBarsSource(
                (short) 1);
            fValue = chartModel.getErrorBarsValue((short) 1);
        }
        else {
            bPlus = chartModel.isErrorBarsVisible((short) 3);
            bMinus = chartModel.isErrorBarsVisible((short) 4);
            bTeeTop = chartModel.isErrorBarsTeeTop((short) 3);
            sValueSource = chartModel.getErrorBarsSource(
                (short) 3);
            fValue = chartModel.getErrorBarsValue((short) 3);
        }

        // selection in direction panel
        m_displayPanel.select(bPlus, bMinus);

        // end style
        m_chkTeeTop.setSelected(bTeeTop);

        // default text field values
        m_txtFixedValue.setText(Double.toString(2.));
        // These defaults stay in the fields of the options not in use. Only the active source's
        // field receives the model value.
        m_txtPercentage.setText(Double.toString(5.));
        m_txtStdDeviations.setText(Double.toString(1.));

        // active widget
        JTextField txtSel = null;
        int iSel = 0;
        // If neither direction is visible, the stored source and value are ignored and fixed value
        // (index 0) is selected with its default of 2.0.
        if (bPlus || bMinus) {
            // Source 1 maps to percentage, 3 to standard deviations, and anything else to fixed
            // value. set() writes 2 for fixed value, so a fixed source round-trips as 2 to 0 to 2.
            switch (sValueSource) {
                case 1:
                    iSel = 1;
                    txtSel = m_txtPercentage;
                    break;
                case 3:
                    iSel = 2;
                    txtSel = m_txtStdDeviations;
                    break;
                default: iSel = 0;
                    txtSel = m_txtFixedValue;
            }
            txtSel.setText(Double.toString(fValue));
        }

        getResourceManager().setRadioGroupSelection(
            1073872994, iSel);
    }

    /**
     * Evaluates the contents of this tab.
     */
    @Override
    public void set() throws Throwable {
        // radio group selection
        short sValueSource;
        JTextField txt;
        int iSel = getResourceManager().getRadioGroupSelection(
            1073872994);
        // Inverse of the mapping in init(): radio 1 gives source 1, radio 2 gives source 3, and
        // any other index gives source 2.
        switch (iSel) {
            case 1:
                txt = m_txtPercentage;
                sValueSource = 1;
                break;
            case 2:
                txt = m_txtStdDeviations;
                sValueSource = 3;
                break;
            default:
                txt = m_txtFixedValue;
                sValueSource = 2;
        }

        // check value for validity
        double fValue = text2Double(txt);
        // Negative values are rejected with a dialog exception that points at the offending field;
        // zero is accepted. The check runs before any model write, so a rejected value leaves the
        // error bars unchanged.
        if (fValue < 0) {
            DialogDataException ex = createDialogDataException();
            ex.init(txt, Resources.class, 1073741840);
            throw ex;
        }

        // direction panel status
        boolean bPlus = m_displayPanel.isPlus();
        boolean bMinus = m_displayPanel.isMinus();

        // retrieve chart model to set the error bars
        ChartModel chartModel = getChartModel();

        short iIndex;
        if(m_bXValues) {
            iIndex = 1;

            chartModel.setErrorBarsVisible(iIndex, bPlus);
            chartModel.setErrorBarsVisible((short) 2, bMinus);
        }
        else {
            iIndex = 3;

            chartModel.setErrorBarsVisible(iIndex, bPlus);
            chartModel.setErrorBarsVisible((short) 4, bMinus);
        }

        // Tee-top, source and value are stored only on the plus index, matching what init() reads.
        chartModel.setErrorBarsTeeTop(iIndex, m_chkTeeTop.isSelected());
        chartModel.setErrorBarsSource(iIndex, sValueSource);
        chartModel.setErrorBarsValue(iIndex, fValue);
    }

    //------------------------------------------------------------------------
    // helpers
    //------------------------------------------------------------------------

    /**
     * Creates the display panel.
     */
    private void createDisplayPanel() {
        JPanel frmDisplay = getJPanel(1073872991);
        m_displayPanel = new ErrorBarDisplayPanel(this, m_bXValues);

        GridManager gridManager = createGridManager();
        Insets grid = new Insets(0, 0, 0, 0);
        gridManager.insert(this, frmDisplay, m_displayPanel, 0, 0, 1, 1,
            10, 10, 0, 0, grid, 0,
            18);
    }
}
