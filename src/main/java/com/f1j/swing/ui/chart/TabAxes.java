/*
 * Builds the axes page of the chart options dialog, with a live chart preview: X axis visibility,
 * major gridlines and scale type, the Y axis count, and visibility and gridlines for each Y axis.
 * initLayout binds the controls by resource ID. init loads them from the chart model with event
 * handling switched off, then fillYAxesList builds the Y axis combo from the model's count and
 * initYAxisOptions loads the checkboxes for the selected entry. Each later handled action reaches
 * the base class, which calls updateChartModel to write the controls back and refresh the preview,
 * so the model changes as the user edits rather than in set.
 */
package com.f1j.swing.ui.chart;

import com.obvivio.util.Debug;
import com.f1j.chart.Compatibility;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.NumberWheel;
import com.f1j.util.F1Exception;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/* -----------------------------------------------------------------
 * class TabAxes
 * Panel for the Axes tab in ChartOptionsDialog
 */
class TabAxes extends TabChartOptionsBase
{
    private JCheckBox   m_chkXVisible;
    private JCheckBox   m_chkXMajorVisible;
    private JCheckBox   m_chkYVisible;
    private JCheckBox   m_chkYMajorVisible;
    private JCheckBox   m_chkYMinorVisible;

    private Label       m_lblCount;
    private NumberWheel m_nwCount;
    private JComboBox   m_cboYAxes;
    private JPanel      m_pnlScaleType;

    /**
     * Gate for actionPerformed: false while init fills the controls, so any action events raised
     * by those programmatic changes are not written back to the model.
     */
    private boolean     m_bHandleEvents;

    /* -----------------------------------------------------------
     * TabAxes
     */
    TabAxes(TabDialog parent)
    {
        // The true flag makes TabChartOptionsBase create the preview chart and write changes to
        // the model on each action.
        super(parent, 1073741870, true);
    }

    /* -----------------------------------------------------------
     * initLayout
     */
    protected void initLayout()
    {
        super.initLayout();

        // Must run before init, set or enableComponents, which all use these fields.
        m_chkXVisible       = getJCheckBox(1073872936);
        m_chkXMajorVisible  = getJCheckBox(1073872937);
        m_chkYVisible       = getJCheckBox(1073872931);
        m_chkYMajorVisible  = getJCheckBox(1073872932);
        m_chkYMinorVisible  = getJCheckBox(1073872933);
        m_nwCount           = getNumberWheel(1073872928);
        m_lblCount          = getLabel(1073872927);
        m_cboYAxes          = getJComboBox(1073872929);
        m_pnlScaleType      = getJPanel(1073872938);
    }

    /* -----------------------------------------------------
     * createCustomControl
     */
    public JComponent createCustomControl(RscDialog dialog)
    {
        JComponent comp;

        // This custom control slot gets the preview chart held by the base class; TabAxes always
        // passes true to the base, so the preview exists until the window closes.
        if (dialog.m_nID == 1073872943)
        {
            comp = getChart();
        }
        else
        {
            comp = super.createCustomControl(dialog);
        }
        return comp;
    }

    //************************************************************************
    // Events
    //************************************************************************

    /* -----------------------------------------------------
     * actionPerformed
     */
    public void actionPerformed(ActionEvent e)
    {
        if (m_bHandleEvents)
        {
            try
            {
                // A Y axis selection change only reloads the three Y checkboxes for the new entry
                // and skips the base handler, so switching axes writes nothing to the model.
                if (e.getSource() == m_cboYAxes)
                {
                    initYAxisOptions();
                }
                else
                {
                    // The base handler runs updateChartModel first, so when the count wheel fired,
                    // the model already holds the new count that fillYAxesList reads to rebuild
                    // the combo.
                    super.actionPerformed(e);

                    Object source = e.getSource();

                    if (source == m_nwCount)
                    {
                        fillYAxesList();
                    }
                }
            }
            catch (F1Exception f1ex)
            {
                // Failures are only logged, and only when assertions are enabled, because the
                // assert expression is otherwise not evaluated.
                assert Debug.logException(f1ex);
            }
        }
    }

    //************************************************************************
    // Support
    //************************************************************************

    /* -----------------------------------------------------------
     * enableComponents
     */
    protected void enableComponents()
    {
        short   type    = getChartModel().getChartType();
        // Types 11 and 12 disable the two X checkboxes below; every other type enables them.
        boolean bXY     = type == 11 ||
                          type == 12;
        boolean bEnableXAxis = bXY;

        enableControls(m_chkXVisible, m_chkXMajorVisible, !bEnableXAxis);

        // The count wheel, its label and the Y axis combo show only for a 2D chart whose
        // compatibility mode allows study charts.
        boolean bEnableAll = is3D();
        boolean bStudy = canCreateStudyChart();
        m_lblCount.setVisible(!bEnableAll && bStudy);
        m_nwCount.setVisible(!bEnableAll && bStudy);
        m_cboYAxes.setVisible(!bEnableAll && bStudy);

        m_pnlScaleType.setVisible(getChartModel().usesScaleType());
        
        // This radio button is hidden whatever the chart type.
        getJRadioButton(1073872940).setVisible(false);
    }

    //----------------------------------------------------------------
    // ChartOptionsPanel methods
    //----------------------------------------------------------------

    /* -----------------------------------------------------------
     * init
     */
    public void init() throws Throwable
    {
        m_bHandleEvents = false;

        // The wheel gets its value before fillYAxesList, which sizes the combo from the same model
        // count.
        m_nwCount.setValue(getChartModel().getYAxisCount());

        // Axis type 0 with index 0 feeds the X controls; the Y controls use type 1 with the combo
        // index.
        m_chkXVisible.setSelected(getChartModel().isAxisVisible((short) 0, 0));
        m_chkXMajorVisible.setSelected(getChartModel().isMajorGridVisible((short) 0, 0));

        getResourceManager().setRadioGroupSelection(1073872939,
                                                     getChartModel().getAxisScaleType((short) 0, 0));

        // Order matters: the list must exist and hold a selection before initYAxisOptions reads
        // the selected index.
        fillYAxesList();

        initYAxisOptions();

        m_bHandleEvents = true;
    }

    /* -----------------------------------------------------------
     * set
     */
    public void set() throws Throwable
    {
        // do nothing
    }

    /* -----------------------------------------------------------
     * updateChartModel
     */
    void updateChartModel() throws Throwable
    {
        // The count is written before the per-axis values so the bounds check below compares
        // against the new count; e.g. with three axes, index 2 selected and the wheel lowered to
        // 2, index 2 is not below 2, so the per-axis write is skipped until fillYAxesList rebuilds
        // the list.
        getChartModel().setYAxisCount((int)m_nwCount.getValue());

        int index = m_cboYAxes.getSelectedIndex();

        if (index < getChartModel().getYAxisCount())
        {
            getChartModel().setAxisVisible((short) 1, index, m_chkYVisible.isSelected());
            getChartModel().setMajorGridVisible((short) 1, index, m_chkYMajorVisible.isSelected());
            getChartModel().setMinorGridVisible((short) 1, index, m_chkYMinorVisible.isSelected());
        }

        // X values always go to axis type 0, index 0.
        getChartModel().setAxisVisible((short) 0, 0, m_chkXVisible.isSelected());
        getChartModel().setMajorGridVisible((short) 0, 0, m_chkXMajorVisible.isSelected());

        // The scale type is written only when the model uses it, matching the panel's visibility
        // in enableComponents.
        if (getChartModel().usesScaleType())
        {
            getChartModel().setAxisScaleType((short) 0, 0, (short)getResourceManager().getRadioGroupSelection(1073872939));
        }
    }

    /* -----------------------------------------------------------
     * fillYAxesList
     */
    private void fillYAxesList()
    {
        // Rebuilds only when the item count differs from the model's Y axis count, so an unchanged
        // count keeps the current items and selection.
        if (m_cboYAxes.getItemCount() != getChartModel().getYAxisCount())
        {
            int index       = m_cboYAxes.getSelectedIndex();
            int nYAxes      = getChartModel().getYAxisCount();
            m_cboYAxes.removeAllItems();

            // The first two items format resource string 1073741871 with 1 and 2; later items use
            // 1073741872 and restart at 1, so four axes give the arguments 1, 2, 1, 2.
            for (int nItem = 0; nItem < nYAxes; nItem++)
            {
                if (nItem < 2)
                {
                    m_cboYAxes.addItem(getResources().formatString(1073741871,String.valueOf(nItem + 1)));
                }
                else
                {
                    m_cboYAxes.addItem(getResources().formatString(1073741872,String.valueOf(nItem - 1)));
                }
            }
            // The earlier selection, -1 if nothing was selected, is passed to Math.bound with 0
            // and the new last index before being reselected, e.g. bounds 0 and 1 when two axes
            // remain.
            index = com.f1j.math.Math.bound(0, index, m_cboYAxes.getItemCount() - 1);
            m_cboYAxes.setSelectedIndex(index);
        }
    }

    /* -----------------------------------------------------------
     * initYAxisOptions
     */
    private void initYAxisOptions() throws F1Exception
    {
        int     index = m_cboYAxes.getSelectedIndex();

        // -1 means the combo has no selection, as with zero Y axes, so the checkboxes keep their
        // previous state.
        if (index != -1)
        {
            boolean bAxisVisible    = getChartModel().isAxisVisible((short) 1, index);
            boolean bMajorVisible   = getChartModel().isMajorGridVisible((short) 1, index);
            boolean bMinorVisible   = getChartModel().isMinorGridVisible((short) 1, index);

            m_chkYVisible.setSelected(bAxisVisible);
            m_chkYMajorVisible.setSelected(bMajorVisible);
            m_chkYMinorVisible.setSelected(bMinorVisible);
        }
    }

    /* -----------------------------------------------------------
     * canCreateStudyChart
     */
    private boolean canCreateStudyChart()
    {
        // Decides in enableComponents whether the Y axis count controls are shown.
        return Compatibility.canCreateStudyChart(getChartModel().getCompatibilityMode());
    }
}
