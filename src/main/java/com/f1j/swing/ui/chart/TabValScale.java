/*
 * Edits a chart's numeric value-axis scale through one dialog tab. initLayout finds the controls,
 * relabels the cross-at-maximum box in 3D, and hides the crossing controls for two chart types.
 * init fills the text fields from the model as decimal strings. set parses them back, aiming the
 * DialogDataException at each field before it is written so that a failing model call is reported
 * against that field. set then reloads the limits and units so the text shows what the model
 * holds.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * <p> Title: TabValScale </p>
 * <p> Description: Value Scale tab. </p>
 */
class TabValScale
	extends Tab
{
	TabValScale(TabDialog dlg)
	{
		super(dlg, 1073741925);
	}
	protected void initLayout()
	{
		super.initLayout();

		m_txtMinimum = getJTextField(1073873139);
		m_txtMaximum = getJTextField(1073873140);
		m_txtMajor = getJTextField(1073873141);
		m_txtMinor = getJTextField(1073873142);
		m_txtIntersect = getJTextField(1073872977);

		m_chkMinimum = getJCheckBox(1073873100);
		m_chkMaximum = getJCheckBox(1073873101);
		m_chkMajor = getJCheckBox(1073873103);
		m_chkMinor = getJCheckBox(1073873137);
		m_chkIntersect = getJCheckBox(1073873138);
		m_chkLogarithmic = getJCheckBox(1073873136);

		m_chkReverse = getJCheckBox(1073872968);
		m_chkCrossMax = getJCheckBox(1073872970);

		// In a 3D chart the cross-at-maximum box shows a different string from the implementation
		// resources.
		if (is3D())
		{
			m_chkCrossMax.setText(getImplString(1073741926));
		}

		short type = getChartModel().getChartType();
		// Chart types 11 and 12 hide these four controls. init and set still read and write them.
		boolean bHideCrossing = (type == 11 || type == 12);
		if (bHideCrossing)
		{
			// These chart types have no intersection, reverse or cross-at-maximum settings
			m_chkIntersect.setVisible(false);
			m_txtIntersect.setVisible(false);
			m_chkReverse.setVisible(false);
			m_chkCrossMax.setVisible(false);
		}
	}
	public void actionPerformed(ActionEvent event)
	{
		enableComponents();
		super.actionPerformed(event);
	}
	protected void enableComponents()
	{
		// Each text field is editable only while its auto box is unticked.
		m_txtMinimum.setEnabled(!m_chkMinimum.isSelected());
		m_txtMaximum.setEnabled(!m_chkMaximum.isSelected());
		m_txtMajor.setEnabled(!m_chkMajor.isSelected());
		m_txtMinor.setEnabled(!m_chkMinor.isSelected());
		m_txtIntersect.setEnabled(!m_chkIntersect.isSelected());
	}
	public void init()
	throws Throwable
	{
		ChartModel model = getChartModel();

		initIntervals();
		m_txtIntersect.setText(Double.toString(model.getAxisScaleIntersection()));

		m_chkMinimum.setSelected(model.isAxisScaleAutoMinimum());
		m_chkMaximum.setSelected(model.isAxisScaleAutoMaximum());
		m_chkMajor.setSelected(model.isAxisScaleAutoMajorUnit());
		m_chkMinor.setSelected(model.isAxisScaleAutoMinorUnit());
		m_chkIntersect.setSelected(model.isAxisScaleAutomaticIntersection());
		m_chkLogarithmic.setSelected(model.isAxisScaleLogarithmic());

		m_chkReverse.setSelected(model.isAxisScaleReversed());
		m_chkCrossMax.setSelected(model.isAxisScaleCrossMax());
	}
	public void set()
	throws Throwable
	{
		ChartModel model = getChartModel();

		boolean bMinimum = m_chkMinimum.isSelected();
		boolean bMaximum = m_chkMaximum.isSelected();
		boolean bMajorUnit = m_chkMajor.isSelected();
		boolean bMinorUnit = m_chkMinor.isSelected();
		boolean bLogarithmic = m_chkLogarithmic.isSelected();
		boolean bIntersect = m_chkIntersect.isSelected();

		// Logarithmic mode and the four auto flags are stored before the try, so they persist even
		// if a later field fails to parse.
		model.setAxisScaleLogarithmic(bLogarithmic);
		model.setAxisScaleAutoMinimum(bMinimum);
		model.setAxisScaleAutoMaximum(bMaximum);
		model.setAxisScaleAutoMajorUnit(bMajorUnit);
		model.setAxisScaleAutoMinorUnit(bMinorUnit);

		DialogDataException e = createDialogDataException();
		try
		{
			// A different message ID is used in logarithmic mode. Example: minimum auto and
			// maximum "100" gives the range (0, 100.0), and any error is tied to m_txtMaximum.
			if (!(bMinimum && bMaximum))
			{
				// Minimum or maximum is not auto
				int resID = (bLogarithmic ? 1073741835 :
											1073741834);
				e.init((bMinimum ? m_txtMaximum :
						m_txtMinimum), Resources.class, resID);
				model.setAxisScaleValueRange(
					(bMinimum ? 0 : text2Double(m_txtMinimum)),
						(bMaximum ? 0 : text2Double(m_txtMaximum)));
			}
			// The major and minor units pick their message ID the same way, by logarithmic mode.
			if (!bMajorUnit)
			{
				int resID = (bLogarithmic ? 1073741833 :
											1073741832);
				e.init(m_txtMajor, Resources.class, resID);
				model.setAxisScaleMajorUnit(text2Double(m_txtMajor));
			}
			if (!bMinorUnit)
			{
				int resID = (bLogarithmic ? 1073741833 :
											1073741832);
				e.init(m_txtMinor, Resources.class, resID);
				model.setAxisScaleMinorUnit(text2Double(m_txtMinor));
			}
			// The intersection text is parsed even when the intersection is automatic, so the
			// field must hold a number in either case.
			e.init(m_txtIntersect, Resources.class, 1073741836);
			model.setAxisScaleIntersection(text2Double(m_txtIntersect), bIntersect);
		}
		catch (F1Exception ex)
		{
			// The caught F1Exception is replaced by e, which carries the field and message from
			// the last init.
			throw e;
		}

		model.setAxisScaleReversed(m_chkReverse.isSelected());
		model.setAxisScaleCrossMax(m_chkCrossMax.isSelected());

		// The fields are reloaded so the limits and units show the values the model kept.
		initIntervals();
	}
	private void initIntervals()
	throws F1Exception
	{
		ChartModel model = getChartModel();
		m_txtMinimum.setText(Double.toString(model.getAxisScaleMinimum()));
		m_txtMaximum.setText(Double.toString(model.getAxisScaleMaximum()));
		m_txtMajor.setText(Double.toString(model.getAxisScaleMajorUnit()));
		m_txtMinor.setText(Double.toString(model.getAxisScaleMinorUnit()));
	}

	private JTextField m_txtMinimum;
	private JTextField m_txtMaximum;
	private JTextField m_txtMajor;
	private JTextField m_txtMinor;
	private JTextField m_txtIntersect;
	private JCheckBox m_chkMinimum;
	private JCheckBox m_chkMaximum;
	private JCheckBox m_chkMajor;
	private JCheckBox m_chkMinor;
	private JCheckBox m_chkIntersect;
	private JCheckBox m_chkLogarithmic;
	private JCheckBox m_chkReverse;
	private JCheckBox m_chkCrossMax;
}
