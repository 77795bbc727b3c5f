/*
 * Loads and stores the settings of the chart model's current axis: visibility, major and minor
 * gridlines, tick styles, tick label position and, for axis type 1, the adjacent-axis flag and
 * length ratio. init copies the model into the controls, and set validates the length ratio and
 * then writes everything back. enableComponents runs on every action before the base handler and
 * enables controls based on chart type, scale type, 3D state and Y axis count. Model calls here
 * take no axis argument, so the axis being edited is whatever the model currently addresses.
 */
package com.f1j.swing.ui.chart;

import com.obvivio.util.Debug;
import com.f1j.chart.ChartModel;
import com.f1j.chart.Compatibility;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.TitleFrame;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/* -----------------------------------------------------------------
 * class TabAxis
 * Panel for Axis Styles Tab in ChartFormatDialog
 */
class TabAxis extends Tab
{
    // ----- instance data -----

	private JCheckBox	m_chkVisible;
	private JCheckBox	m_chkMajorVisible;
	private JCheckBox	m_chkMinorVisible;
	private JCheckBox	m_chkAdjacentX;
    private Label       m_lblLengthRatio;
	private JTextField	m_txtLengthRatio;
    private TitleFrame  m_frmMinorTicks;

    /* -----------------------------------------------------------
     * TabAxis
     */
    TabAxis(TabDialog parent)
    {
        super(parent, 1073741873);
    }

    /* -----------------------------------------------------------
     * initLayout
     */
    protected void initLayout()
    {
        super.initLayout();

	    // Bound by resource ID; init, set and enableComponents all rely on these being set first.
	    m_chkVisible        = getJCheckBox(1073872944);
	    m_chkMajorVisible   = getJCheckBox(1073872945);
	    m_chkMinorVisible   = getJCheckBox(1073872946);
	    m_chkAdjacentX      = getJCheckBox(1073872947);
        m_lblLengthRatio    = getLabel(1073872948);
        m_txtLengthRatio    = getJTextField(1073872949);
        m_frmMinorTicks     = getTitleFrame(1073872955);
    }

    //************************************************************************
    // Events
    //************************************************************************

    /* -----------------------------------------------------------
     * actionPerformed 
     */
    public void actionPerformed(ActionEvent e) 
    {
        // Enablement is recomputed from the model on every action, before the base Tab handles the
        // event.
        enableComponents();
        super.actionPerformed(e);
    }

    //************************************************************************
    // Control Enablement
    //************************************************************************

    /* -----------------------------------------------------------
     * enableComponents
     */
    protected void enableComponents()
    {
        try
        {
            ChartModel  chartModel      = getChartModel();
            short       type            = chartModel.getChartType();
            // Types 11 and 12 clear this flag, which limits several tick radio buttons below.
            boolean     bOriginalChart  = type != 11 && type != 12;
    
            // ----- minor tick marks -----
    
                  boolean       bLogScale   = chartModel.getAxisScaleType() == 1;
            // The minor gridline checkbox and the minor tick frame are enabled only when the axis
            // scale type is 1.
            final boolean       bEnable     = bLogScale;

            boolean bYAxis      = isYAxis();
            int     nYAxisCount = chartModel.getYAxisCount();
            boolean b3D         = is3D();

            m_chkMinorVisible.setEnabled(bEnable);
    
            // ----- adjacent X axis -----
    
            m_chkAdjacentX.setEnabled(bYAxis && !b3D);
            // The length ratio needs axis type 1, more than two Y axes and a 2D chart; e.g. with
            // three Y axes on a 2D chart it is enabled, with two it is not.
            enableControls(m_lblLengthRatio, m_txtLengthRatio, bYAxis && nYAxisCount > 2 && !b3D);
    
            // These two major tick buttons are enabled only for types other than 11 and 12.
            enableControls(getJRadioButton(1073872953),
                           getJRadioButton(1073872952),
                           bOriginalChart);
    		enablePanel(m_frmMinorTicks, bEnable);
    		// Only when the frame is enabled are two of its buttons further limited to types other
    		// than 11 and 12.
    		if (bEnable)
    		{
    			enableControls(getJRadioButton(1073872958), 
    						   getJRadioButton(1073872957), bOriginalChart);
    		}
    	    // For types other than 11 and 12 this button stays enabled unless the chart is 3D and
    	    // the scale type is 1.
    	    getJRadioButton(1073872962).setEnabled(
    			bOriginalChart && (!b3D || !bEnable));
    		getJRadioButton(1073872963).setEnabled(bOriginalChart && !b3D);
        }
        catch (Throwable t)
        {
            // Any failure, including one from isYAxis, is logged only when assertions are enabled;
            // otherwise it is dropped and enablement may be left partly applied.
            assert Debug.logExceptionAndAssert(t, "com.f1j.swing.ui.chart.TabAxis.enableComponents()");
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
        ChartModel  chartModel = getChartModel();

        m_chkVisible.setSelected(chartModel.isAxisVisible());
        m_chkMajorVisible.setSelected(chartModel.isMajorGridVisible());
        m_chkMinorVisible.setSelected(chartModel.isMinorGridVisible());

        // The adjacent flag and length ratio are loaded only for axis type 1; for other axes those
        // controls keep their previous contents.
        if (isYAxis())
        {
            m_chkAdjacentX.setSelected(chartModel.isAxisAdjacentVisible());
    
            m_txtLengthRatio.setText(Integer.toString(chartModel.getAxisLengthRatio()));
        }

        // Visibility depends only on the compatibility mode, whatever the axis type.
        m_chkAdjacentX.setVisible(allowsShowAdjacentAxis());
        m_txtLengthRatio.setVisible(canCreateStudyChart());
        m_lblLengthRatio.setVisible(canCreateStudyChart());

        DialogResourceManager   resMgr = getResourceManager();
        int     id;

        // Each radio group is selected using the model's style value as the group's selection id.
        id = chartModel.getMajorTickStyle();
        resMgr.setRadioGroupSelection(1073872951, id);

        id = chartModel.getMinorTickStyle();
        resMgr.setRadioGroupSelection(1073872956, id);

        id = chartModel.getTickLabelPosition();
        resMgr.setRadioGroupSelection(1073872961, id);
    }

    /* -----------------------------------------------------------
     * set
     */
    public void set() throws Throwable
    {
        ChartModel  chartModel = getChartModel();
        int         id;
        DialogResourceManager resMgr = getResourceManager();
        DialogDataException e = createDialogDataException();
        
        try
        {
            if (isYAxis())
            {
                // e records the field and the range 1 to 100; if text2Int or the setter throws an
                // F1Exception, e is thrown instead, before anything else in set has been written.
                e.init(this, m_txtLengthRatio, 1, 100);
                
                chartModel.setAxisLengthRatio(text2Int(m_txtLengthRatio));
            }
        }
        catch (F1Exception f1ex)
        {
            throw e;
        }

        // Radio selections are narrowed to short for the model setters.
        id = resMgr.getRadioGroupSelection(1073872951);
        chartModel.setMajorTickStyle((short)id);

        id = resMgr.getRadioGroupSelection(1073872956);
        chartModel.setMinorTickStyle((short)id);

        id = resMgr.getRadioGroupSelection(1073872961);
        chartModel.setTickLabelPosition((short)id);

        chartModel.setAxisVisible(m_chkVisible.isSelected());
        chartModel.setMajorGridVisible(m_chkMajorVisible.isSelected());
        chartModel.setMinorGridVisible(m_chkMinorVisible.isSelected());

        // The adjacent flag is written only for axis type 1, matching init.
        if (isYAxis())
        {
            chartModel.setAxisAdjacentVisible(m_chkAdjacentX.isSelected());
        }
    }

    //************************************************************************
    // Support
    //************************************************************************

    /* -----------------------------------------------------------
     * isYAxis
     */
    private boolean isYAxis() throws F1Exception
    {
        // Axis type 1 is the case every Y-only branch in this tab tests for.
        return getChartModel().getAxisType() == 1;
    }

    /* -----------------------------------------------------------
     * canCreateStudyChart
     */
    private boolean canCreateStudyChart()
    {
        return Compatibility.canCreateStudyChart(getChartModel().getCompatibilityMode());
    }

    /* -----------------------------------------------------------
    * allowsShowAdjacentAxis
    */
    private boolean allowsShowAdjacentAxis()
    {
        return Compatibility.allowsShowAdjacentAxis(getChartModel().getCompatibilityMode());
    }
}
