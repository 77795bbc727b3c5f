/*
 * Edits category axis scale settings: tick and label frequency, intersection point, cross-between,
 * reversed order and crossing at the maximum. init copies the model into the fields and records
 * the starting label frequency. set validates each number against 1 to 31999 in turn, writing each
 * one as it passes, then writes the checkboxes. enableComponents runs before the base handler on
 * every action and enables controls based on the scale's levels, 3D state, cross-between use and
 * compatibility mode.
 */
package com.f1j.swing.ui.chart;

import com.obvivio.util.Debug;
import com.f1j.chart.ChartModel;
import com.f1j.chart.Compatibility;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.Label;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/* -----------------------------------------------------------------
 * class TabCatScale
 * Panel for Category Scale Tab in ChartFormatDialog
 */
class TabCatScale extends Tab
{
    // ----- instance data -----

	private JTextField	m_txtTickFreq;
	private JTextField	m_txtLabelFreq;
	private JTextField	m_txtIntersect;

	private JCheckBox	m_chkBetween;
	private JCheckBox	m_chkReverse;
	private JCheckBox	m_chkMax;
	private JCheckBox	m_chkAutoLabelFreq;

    private Label       m_lblIntersect;
    private Label       m_lblLabelFreq;
    private Label       m_lblTickFreq;

    /**
     * Label frequency as read by init; set compares against it to decide whether an automatic
     * label frequency survives when the mode does not allow auto.
     */
    private int         m_initialLabelFrequency;

    /* -----------------------------------------------------------
     * TabCatScale
     */
    TabCatScale(TabDialog parent)
    {
        super(parent, 1073741879);
    }

    /* -----------------------------------------------------------
     * initLayout
     */
    protected void initLayout()
    {
        super.initLayout();

        // Bound by resource ID; this must happen before init, set and enableComponents.
        m_chkReverse      = getJCheckBox(1073872968);
        m_chkBetween      = getJCheckBox(1073872969);
        m_chkMax          = getJCheckBox(1073872970);
        m_txtTickFreq     = getJTextField(1073872975);
        m_txtLabelFreq    = getJTextField(1073872973);
        m_txtIntersect    = getJTextField(1073872977);
        m_lblIntersect    = getLabel(1073872976);
        m_chkAutoLabelFreq = getJCheckBox(1073872972);
        m_lblTickFreq     = getLabel(1073872974);
        m_lblLabelFreq    = getLabel(1073872971);
    }

    //************************************************************************
    // Events
    //************************************************************************

    /* -----------------------------------------------------------
     * actionPerformed 
     */
    public void actionPerformed(ActionEvent e) 
    {
        // Enablement is recomputed before the base handler, so toggling the auto checkbox enables
        // or disables the label frequency field at once.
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
            ChartModel  chartModel  = getChartModel();
            // A scale with multiple levels disables the frequency controls.
            boolean bEnable         = !chartModel.isAxisScaleMultipleLevels();
            
            m_chkBetween.setEnabled(chartModel.usesCrossBetween());
            m_chkMax.setEnabled(!is3D());
            
            // When the mode disallows auto label frequency, the field is always enabled, even for
            // multiple levels; otherwise it needs auto unchecked and a single-level scale.
            m_txtLabelFreq.setEnabled(!allowsAutoLabelFrequency() || (!m_chkAutoLabelFreq.isSelected() && bEnable));
            
            enableControls(m_lblLabelFreq, m_chkAutoLabelFreq, bEnable);
            
            enableControls(m_lblTickFreq, m_txtTickFreq, bEnable);
            enableControls(m_txtIntersect, m_lblIntersect, !is3D());

            // The auto checkbox is hidden rather than disabled when the mode disallows it, but
            // init still loads it and set still reads it.
            m_chkAutoLabelFreq.setVisible(allowsAutoLabelFrequency());                       
        }
        catch (F1Exception f1ex)
        {
            // Logged only when assertions are enabled; otherwise the failure is dropped.
            assert Debug.logExceptionAndAssert(f1ex);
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

		m_txtTickFreq.setText(Integer.toString(chartModel.getAxisScaleTickFrequency()));
		// The assignment inside the call records the starting label frequency for set.
		m_txtLabelFreq.setText(Integer.toString(m_initialLabelFrequency = chartModel.getAxisScaleTickLabelFrequency()));
		// The intersection is cast to int for the text field.
		m_txtIntersect.setText(Integer.toString((int)chartModel.getAxisScaleIntersection()));
		m_chkBetween.setSelected(chartModel.isAxisScaleCrossBetween());
		m_chkReverse.setSelected(chartModel.isAxisScaleReversed());
		m_chkMax.setSelected(chartModel.isAxisScaleCrossMax());
		m_chkAutoLabelFreq.setSelected(chartModel.isAxisScaleAutoTickLabelFrequency());
	}

    /* -----------------------------------------------------------
     * set
     */
    public void set() throws Throwable
    {
        ChartModel  chartModel      = getChartModel();
        DialogDataException e       = createDialogDataException();

        try
        {
            // Fields are validated and written one by one; if one throws an F1Exception, e, set up
            // for that field with the range 1 to 31999, is thrown, and the fields before it have
            // already been written.
            e.init(this, m_txtTickFreq, 1, 31999);
            
            chartModel.setAxisScaleTickFrequency(text2Int(m_txtTickFreq));
    
            e.init(this, m_txtLabelFreq, 1, 31999);
            
            int moduloFrequency = text2Int(m_txtLabelFreq);
            boolean bAutoLabelFrequency = m_chkAutoLabelFreq.isSelected();
            
            // With auto allowed, the checkbox is passed as it stands; otherwise auto stays on only
            // if it was on and the number is unchanged, e.g. starting at 1 with auto on, leaving 1
            // keeps auto and typing 3 turns it off.
            chartModel.setAxisScaleTickLabelFrequency(moduloFrequency,	
            	allowsAutoLabelFrequency() ? bAutoLabelFrequency :
				    ((moduloFrequency == m_initialLabelFrequency) && bAutoLabelFrequency));
    
            e.init(this, m_txtIntersect, 1, 31999);
    
            chartModel.setAxisScaleIntersection(text2Int(m_txtIntersect), false);
        }
        catch (F1Exception f1ex)
        {
            throw e;
        }
        
        // Reached only when all three numbers were accepted.
        chartModel.setAxisScaleCrossBetween(m_chkBetween.isSelected());
        chartModel.setAxisScaleReversed(m_chkReverse.isSelected());
        chartModel.setAxisScaleCrossMax(m_chkMax.isSelected());
    }

    //************************************************************************
    // Support
    //************************************************************************

    /* -----------------------------------------------------------
     * allowsAutoLabelFrequency
     */
    private boolean allowsAutoLabelFrequency()
    {
        return Compatibility.allowsAutoLabelFrequency(getChartModel().getCompatibilityMode());
    }
}
