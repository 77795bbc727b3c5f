/*
 * Edits chart-wide options: sizing with the window, plotting only visible values, antialiasing,
 * on-screen painting and how empty values are plotted. initLayout binds the controls and sets
 * their visibility from the model source, pivot state and debugging flag. init loads the model's
 * values into them and set writes all of them back. enableComponents limits the empty-values group
 * to certain chart types.
 */
package com.f1j.swing.ui.chart;

import com.obvivio.util.Debug;
import com.f1j.chart.ChartModel;
import com.f1j.swing.tools.TitlePanel;

import javax.swing.JCheckBox;

/* -----------------------------------------------------------------
 * class TabChart
 */
class TabChart extends Tab
{
    // ----- instance data -----

	private JCheckBox	m_chkSizeWith;
	private JCheckBox	m_chkAntialias;
	private JCheckBox	m_chkPlotVisibleCellsOnly;
	private JCheckBox	m_chkOnScreenPainting;
    private TitlePanel  m_frmEmpty;

    /* -----------------------------------------------------------
     * TabChart
     */
    TabChart(TabDialog parent)
    {
        super(parent, 1073741880);
    }

    /* -----------------------------------------------------------
     * initLayout
     */
    protected void initLayout()
    {
        super.initLayout();

        final ChartModel chartModel = getChartModel();

	    m_chkSizeWith             = getJCheckBox(1073872978);
	    m_chkAntialias            = getJCheckBox(1073872979);
        m_chkPlotVisibleCellsOnly = getJCheckBox(1073872981);
	    m_chkOnScreenPainting     = getJCheckBox(1073872980);
	    m_frmEmpty                = getTitlePanel(1073872934);

        // Shown only when the model source is a chart sheet.
        m_chkSizeWith.setVisible(chartModel.getModelSource().isChartSheet());
        // Hidden for pivot graphs.
        m_chkPlotVisibleCellsOnly.setVisible(!chartModel.isPivotGraph());
        
        // If not debugging, don't show these.
        m_chkAntialias.setVisible(Debug.s_bIsDebugging);
        m_chkOnScreenPainting.setVisible(Debug.s_bIsDebugging);
    }

    //************************************************************************
    // Control Enablement
    //************************************************************************

    /* -----------------------------------------------------------
     * enableComponents
     */
    protected void enableComponents()
    {
        ChartModel  chartModel      = getChartModel();
        short       type            = chartModel.getChartType();
        // The empty-values group is enabled only for charts that use axes and are not of type 2 or
        // 3.
        boolean     bEnableEmptyPanel = chartModel.usesAxes() && type != 2 && 
                        type != 3;

        enablePanel(m_frmEmpty, bEnableEmptyPanel);
        
        if (bEnableEmptyPanel)
        {
            // Within that group, this button is enabled only for types 1, 8 and 11.
            getJRadioButton(1073872984).setEnabled(
                type == 1 || type == 8 ||
                type == 11);
    	}
    }

    //************************************************************************
    // ChartOptionsPanel methods
    //************************************************************************

    /* -----------------------------------------------------------
     * init
     */
    public void init() throws Throwable
	{
		ChartModel chartModel = getChartModel();

		m_chkSizeWith.setSelected(chartModel.isSizeWithWindow());
		m_chkPlotVisibleCellsOnly.setSelected(chartModel.isPlotVisibleValuesOnly());

		// The debug-only checkboxes are still loaded here and written in set, so their values
		// round-trip even while hidden.
		m_chkAntialias.setSelected(chartModel.isAntialiasing());
		m_chkOnScreenPainting.setSelected(chartModel.isOnScreenPainting());

		// The group is selected using the plot-empty type as its selection id.
		getResourceManager().setRadioGroupSelection(1073872982, chartModel.getPlotEmptyValuesType());
	}

    /* -----------------------------------------------------------
     * set
     */
    public void set() throws Throwable
    {
        ChartModel  chartModel = getChartModel();
        // The selection is narrowed to short for the setter.
        int         id = getResourceManager().getRadioGroupSelection(1073872982);

        chartModel.setPlotEmptyValuesType((short)id);

        chartModel.setSizeWithWindow(m_chkSizeWith.isSelected());
        chartModel.setAntialiasing(m_chkAntialias.isSelected());
        chartModel.setPlotVisibleValuesOnly(m_chkPlotVisibleCellsOnly.isSelected());
        chartModel.setOnScreenPainting(m_chkOnScreenPainting.isSelected());
    }
}
