package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.tools.TitlePanel;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Tab in "Chart Options" or "Format Legend" dialog.
 */
/* package */ class TabLegend extends TabChartOptionsBase {
    //------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------

    /** Legend display options. */
    private TitlePanel m_frmType;
    private JCheckBox m_chkVisible;

    //------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param p_dlg     parent dialog
     * @param p_bChartOptions flag: are we representing a "Chart Options" dialog?
     */
    /* package */ TabLegend(TabDialog p_dlg, boolean p_bChartOptions) {
        super(p_dlg, p_bChartOptions ? 1073741900
            : 1073741901, p_bChartOptions);
    }

    //------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------

    /**
     * Invoked when an action occurs.
     *
     * @param p_ae  action event
     */
    @Override
    public void actionPerformed(ActionEvent p_ae) {
        // update enabled/disabled state of components
        enableComponents();

        super.actionPerformed(p_ae);
    }

    /**
     * Creates a custom control.
     *
     * @param   p_dlgRc descriptor of the custom control to create
     *
     * @return reference to the JComponent created
     */
    @Override
    public JComponent createCustomControl(RscDialog p_dlgRc) {
        JComponent compRet = null;

        // if we have a picture control in the "Chart Options" tab, it is the
        // chart
        if (p_dlgRc.m_nID == 1073873017) {
            // The assertion requires this control to appear only in the Chart Options variant.
            assert isChartOptionsDlg();

            compRet = getChart();
        }
        else
            compRet = super.createCustomControl(p_dlgRc);

        return compRet;
    }

    /**
     * Initializes components.
     */
    @Override
    protected void initLayout() {
        super.initLayout();

        m_chkVisible = getJCheckBox(1073872944);
        m_frmType = getTitlePanel(1073872934);

        // The check box is shown only in Chart Options, but init() and updateChartModel() read and
        // write its state in both variants.
        m_chkVisible.setVisible(isChartOptionsDlg());
    }

    /**
     * Enables/disables components.
     */
    @Override
    protected void enableComponents() {
        // update the type group
        enablePanel(m_frmType, m_chkVisible.isSelected());
    }

    /**
     * Initializes this tab.
     */
    @Override
    public void init() throws Throwable {
        // transfer values from chart model
        ChartModel chartModel = getChartModel();

        m_chkVisible.setSelected(chartModel.isLegendVisible());

        // The placement radio group is preset only under automatic layout. Otherwise it keeps
        // whatever selection it already had.
        if( chartModel.isAutomaticLayout() )
            getResourceManager().setRadioGroupSelection(1073873012,
                 chartModel.getLegendPlacement());
    }

    /**
     * Evaluates the contents of this tab.
     */
    @Override
    public void set() throws Throwable {
        // update the chart model unless this is a "Chart Options" dialog
        if (!isChartOptionsDlg())
            updateChartModel();
    }

    /**
     * Updates the chart model with current settings.
     *
     * @throws Throwable thrown if an error occurrs
     */
    @Override
    /* package */ void updateChartModel() throws Throwable {
        // retrieve the chart model
        ChartModel chartModel = getChartModel();

        // is the legend visible at all?
        boolean bVisible = m_chkVisible.isSelected();
        // Visibility is always written, even when no placement is chosen.
        chartModel.setLegendVisible(bVisible);

        // set placement only if the legend is visible and is placed somewhere
        short sPlacement = (short)getResourceManager().getRadioGroupSelection(
            1073873012);
        // -1 means no placement is selected. In that case, or when the legend is hidden, placement
        // and automatic layout stay as they were. Choosing a placement for a visible legend also
        // switches automatic layout on.
        if (bVisible && sPlacement != -1) {
            chartModel.setLegendPlacement(sPlacement);
            chartModel.setAutomaticLayout(true);
        }
    }
}
