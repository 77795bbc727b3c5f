/*
 * Edits a chart's time-axis scale through one dialog tab. The date fields for minimum, maximum and
 * intersection are created in createCustomControl while the resources load; every other control is
 * looked up in initLayout. init copies the model into the controls, and enableComponents greys out
 * each field whose "auto" check box is ticked. set writes the controls back to the model, turns
 * any F1Exception into the DialogDataException last aimed at a field, and then reloads the limits
 * and intervals so the controls match the model.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.chart.Compatibility;
import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.tools.DateTimeTextField;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.F1Exception;
import com.f1j.util.Obj;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * <p> Title: TabTimeScale </p>
 * <p> Description: Time scale tab. </p>
 */
class TabTimeScale
	extends Tab
{
	TabTimeScale(TabDialog dlg)
	{
		super(dlg, 1073741921);
	}
	protected void initLayout()
	{
		super.initLayout();

		m_chkReverse = getJCheckBox(1073872968);
		m_chkBetween = getJCheckBox(1073872969);
		m_chkCrossMax = getJCheckBox(1073872970);

		m_chkMinimum = getJCheckBox(1073873100);
		m_chkMaximum = getJCheckBox(1073873101);
		m_chkBase = getJCheckBox(1073873102);
		m_chkMajor = getJCheckBox(1073873103);
		m_chkIntersect = getJCheckBox(1073873104);

		m_txtBaseInterval = getJTextField(1073873108);
		m_txtMajorInterval = getJTextField(1073873109);
		m_cboBaseType = getJComboBox(1073873110);
		m_cboMajorType = getJComboBox(1073873111);

		// Both unit combos get the same item list, so an index means the same unit in each. That
		// is what lets set compare base and major unit types by index alone.
		getResourceManager().addComboBoxItems(
			m_cboBaseType, 1073741922);
		getResourceManager().addComboBoxItems(
			m_cboMajorType, 1073741922);
	}
	/** <p> Description</p>
	* Called by the resource loader for creating custom controls. <BR>
	* Creates the date/time fields for minimum, maximum and intersection;
	* all other controls are passed on to the base class.
	* @param rscDlgEle Resource type for a control.
	* @return A custom control used by a dialog box.
	*/
	public JComponent createCustomControl(RscDialog rscDlgEle)
	{
		JComponent c = null;
		// Only the three date/time IDs are handled here, and those are the only assignments of
		// m_txtMinimum, m_txtMaximum and m_txtIntersect. Every other ID goes to the base class so
		// its custom controls are still built.
		switch (rscDlgEle.m_nID)
		{
			case 1073873106:
			c = m_txtMinimum = new DateTimeTextField(getAdapter().getGroup(), 10);
			break;
			case 1073873107:
			c = m_txtMaximum = new DateTimeTextField(getAdapter().getGroup(), 10);
			break;
			case 1073872977:
			c = m_txtIntersect = new DateTimeTextField(getAdapter().getGroup(), 10);
			break;
			default:
			c = super.createCustomControl(rscDlgEle);
			break;
		}
		return c;
	}
	public void actionPerformed(ActionEvent event)
	{
		// Any action on the tab first recomputes which controls are enabled.
		enableComponents();
		super.actionPerformed(event);
	}
	protected void enableComponents()
	{
		// The "between" box is enabled only when the model reports that it uses cross-between.
		m_chkBetween.setEnabled(getChartModel().usesCrossBetween());
		m_chkCrossMax.setEnabled(!is3D());

		m_txtMinimum.setEnabled(!m_chkMinimum.isSelected());
		m_txtMaximum.setEnabled(!m_chkMaximum.isSelected());

		enableControls(m_txtBaseInterval, m_cboBaseType,
			!m_chkBase.isSelected());

		enableControls(m_txtMajorInterval, m_cboMajorType,
			!m_chkMajor.isSelected());

		// This runs after the base-unit controls are enabled above, so the compatibility mode can
		// still disable the interval field when the base-unit box is unticked.
		if (!allowsTimeBaseUnitInterval())
		{
			m_txtBaseInterval.setEnabled(false);
		}

		// In 3D the intersection box is disabled.
		m_chkIntersect.setEnabled(!is3D());
		// NOTE: If the axis is 3D, the text field remains disabled.
		m_txtIntersect.setEnabled(
			!m_chkIntersect.isSelected() && !is3D());
	}
	public void init()
	throws Throwable
	{
		ChartModel model = getChartModel();

		initIntervals();

		// initIntervals runs first so the limit and interval controls are filled before the check
		// boxes are restored from the model.
		m_chkReverse.setSelected(model.isAxisScaleReversed());
		m_chkBetween.setSelected(model.isAxisScaleCrossBetween());
		m_chkCrossMax.setSelected(model.isAxisScaleCrossMax());

		m_chkMinimum.setSelected(model.isAxisScaleAutoMinimum());
		m_chkMaximum.setSelected(model.isAxisScaleAutoMaximum());
		m_chkBase.setSelected(model.isAxisScaleAutoBaseUnit());
		m_chkMajor.setSelected(model.isAxisScaleAutoMajorUnit());
		m_chkIntersect.setSelected(model.isAxisScaleAutomaticIntersection());

		m_txtIntersect.setValue(model.getAxisScaleIntersection());
	}
	public void set()
	throws Throwable
	{
		ChartModel model = getChartModel();

		boolean bMinimum = m_chkMinimum.isSelected();
		boolean bMaximum = m_chkMaximum.isSelected();
		boolean bBaseUnit = m_chkBase.isSelected();
		boolean bMajorUnit = m_chkMajor.isSelected();

		// The four auto flags are stored before the try, so they stay in the model even if a later
		// check throws.
		model.setAxisScaleAutoMinimum(bMinimum);
		model.setAxisScaleAutoMaximum(bMaximum);
		model.setAxisScaleAutoBaseUnit(bBaseUnit);
		model.setAxisScaleAutoMajorUnit(bMajorUnit);

		DialogDataException e = createDialogDataException();
		try
		{
			// This step runs only if at least one bound is manual, and 0.0 stands in for the
			// automatic one. For example, with minimum auto and maximum manual, an error is tied
			// to m_txtMaximum and the range passed is (0.0, maximum field value).
			if (!(bMinimum && bMaximum))
			{
				e.init((bMinimum ? m_txtMaximum :
					m_txtMinimum), Resources.class, 1073741834);
				model.setAxisScaleValueRange(
					(bMinimum ? 0.0 : m_txtMinimum.getValue()), (bMaximum ? 0.0 : m_txtMaximum.getValue()));
			}

			// The combo indices are used directly as the model's unit types.
			short type = (short)m_cboBaseType.getSelectedIndex();
			short majorType = (short)m_cboMajorType.getSelectedIndex();
			int baseInterval = text2Int(m_txtBaseInterval);
			int nMajorInterval = text2Int(m_txtMajorInterval);

			// The base unit must not exceed the major unit
			if (!(bBaseUnit || bMajorUnit) &&
				(type > majorType || (type == majorType && baseInterval > nMajorInterval)))
			{
				e.init(m_txtBaseInterval, Resources.class, 1073741839);
				Obj.throwF1BadArgument();
			}

			// Before each model call, e is pointed at the field being written, so a failure in
			// that call is reported against that field.
			if (!bBaseUnit)
			{
				e.init(m_txtBaseInterval, Resources.class, 1073741841);
				model.setAxisScaleUnitAndInterval(type, baseInterval);
			}

			if (!bMajorUnit)
			{
				e.init(m_txtMajorInterval, Resources.class, 1073741841);
				model.setAxisScaleMajorUnitAndInterval(majorType, nMajorInterval);
			}
		}
		catch (F1Exception ex)
		{
			// The caught exception is replaced by e, which carries whichever field and message the
			// last init set.
			throw e;
		}

		boolean bIntersect = m_chkIntersect.isSelected();
		// For an automatic intersection, 1.0 is passed in place of the field value.
		model.setAxisScaleIntersection(
			bIntersect ? 1.0 : m_txtIntersect.getValue(),
				bIntersect);

		model.setAxisScaleReversed(m_chkReverse.isSelected());
		model.setAxisScaleCrossBetween(m_chkBetween.isSelected());
		model.setAxisScaleCrossMax(m_chkCrossMax.isSelected());

		// The fields are reloaded so they show the limits and units the model now holds.
		initIntervals();
	}
	/** <p> Description: </p> Loads the scale limits and the unit intervals
	* from the chart model into the controls.
	**/
	private void initIntervals()
	throws Throwable
	{
		ChartModel model = getChartModel();

		// Minimum and maximum
		m_txtMinimum.setValue(model.getAxisScaleMinimum());
		m_txtMaximum.setValue(model.getAxisScaleMaximum());
		m_txtBaseInterval.setText(Integer.toString(model.getAxisScaleUnitInterval()));
		m_cboBaseType.setSelectedIndex(model.getAxisScaleUnit());
		m_txtMajorInterval.setText(Integer.toString(model.getAxisScaleMajorUnitInterval()));
		m_cboMajorType.setSelectedIndex(model.getAxisScaleMajorUnitType());
	}
	/**
	 * Reports whether the model's compatibility mode allows a time base unit interval;
	 * enableComponents uses this to disable the base interval field.
	 */
	private boolean allowsTimeBaseUnitInterval()
	{
		ChartModel model = getChartModel();
		return Compatibility.allowsTimeBaseUnitInterval(model.getCompatibilityMode());
	}

	private JCheckBox m_chkReverse;
	private JCheckBox m_chkBetween;
	private JCheckBox m_chkCrossMax;

	private JCheckBox m_chkMinimum;
	private JCheckBox m_chkMaximum;
	private JCheckBox m_chkBase;
	private JCheckBox m_chkMajor;
	private JCheckBox m_chkIntersect;

	private JComboBox m_cboBaseType;
	private JComboBox m_cboMajorType;
	private JTextField m_txtBaseInterval;
	private JTextField m_txtMajorInterval;

	/**
	 * The three date/time fields are set only by createCustomControl.
	 */
	private DateTimeTextField m_txtMinimum;
	private DateTimeTextField m_txtMaximum;
	private DateTimeTextField m_txtIntersect;
}
