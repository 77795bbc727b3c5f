/*
 * Edits a chart trend line through one dialog tab. The type combo has one extra leading entry, so
 * the combo index is always the model's trend line type plus one (index 0 is type -1).
 * enableComponents uses the selected type to decide which controls apply. set then writes only the
 * values held by controls that are enabled at that moment. After that, set stores the type, the
 * display flags and the name, so the enabled state must be current before set runs.
 */
package com.f1j.swing.ui.chart;

import com.obvivio.util.Debug;
import com.f1j.chart.ChartModel;
import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.TitlePanel;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * <p> Title: TabTrendLine </p>
 * <p> Description: Trend line tab. </p>
 */
class TabTrendLine
	extends Tab
{
	TabTrendLine(TabDialog dlg)
	{
		super(dlg, 1073741924);
	}
	public void actionPerformed(ActionEvent event)
	{
		enableComponents();
		super.actionPerformed(event);
	}
	protected void initLayout()
	{
		super.initLayout();

		m_cboType = getJComboBox(1073873115);

		m_txtOrder = getJTextField(1073873118);
		m_txtPeriod = getJTextField(1073873120);
		m_txtForward = getJTextField(1073873125);
		m_txtBackward = getJTextField(1073873127);
		m_txtName = getJTextField(1073873131);
		m_txtIntercept = getJTextField(1073873134);

		m_lblPeriod = getLabel(1073873119);
		m_lblOrder = getLabel(1073873117);

		m_frmIntercept = getTitlePanel(1073873132);
		m_frmForecast = getTitlePanel(1073873123);

		m_chkEquation = getJCheckBox(1073873121);
		m_chkRSquared = getJCheckBox(1073873122);
		m_chkAutoName = getJCheckBox(1073873130);
		m_chkAutoIntercept = getJCheckBox(1073873133);
	}
	protected void enableComponents()
	{
		// Enable the controls that apply to the selected trend line type
		try
		{
			// The combo box has one leading entry, so index 0 maps to type -1
			short type = (short)(m_cboType.getSelectedIndex() - 1);
			// Example: index 5 gives type 4. That enables only the period controls, and disables
			// the order controls, the intercept panel and the forecast panel.
			boolean isNoneType = (type == -1);
			boolean isPolynomialType = (type == 0);
			boolean isExponentialType = (type == 1);
			boolean isMovingAvgType = (type == 4);
			enableControls(m_lblPeriod, m_txtPeriod, isMovingAvgType);
			enableControls(m_lblOrder, m_txtOrder, isPolynomialType);
			enablePanel(m_frmIntercept, isNoneType || isPolynomialType || isExponentialType);
			// The intercept field's state is read after enablePanel. When the panel is enabled,
			// the field is editable only while the auto-intercept box is unticked.
			if (m_frmIntercept.isEnabled())
			{
				m_txtIntercept.setEnabled(!m_chkAutoIntercept.isSelected());
			}
			enablePanel(m_frmForecast, !isMovingAvgType);

			// These boxes are always hidden. Their selection is still loaded in init and written
			// back in set, so the model's flags pass through unchanged.
			m_chkEquation.setVisible(false);
			m_chkRSquared.setVisible(false);

			m_txtName.setEnabled(!m_chkAutoName.isSelected());
		}
		catch (Throwable t)
		{
			// The log call sits inside an assert, so the failure is reported only when assertions
			// are enabled.
			assert Debug.logExceptionAndAssert(t, "com.f1j.swing.ui.chart.TabTrendLine.enableComponents() got exception");
		}
	}
	public void init()
	throws Throwable
	{
		ChartModel model = getChartModel();

		m_txtPeriod.setText(Integer.toString(model.getTrendLinePeriod()));
		m_txtOrder.setText(Integer.toString(model.getTrendLineOrder()));
		m_txtForward.setText(Double.toString(model.getTrendLineForecastForward()));
		m_txtBackward.setText(Double.toString(model.getTrendLineForecastBackward()));
		m_txtIntercept.setText(Double.toString(model.getTrendLineIntercept()));
		m_txtName.setText(model.getTrendLineText());
		// This adds 1 to the model type, the reverse of the -1 applied in enableComponents and
		// set.
		m_cboType.setSelectedIndex(model.getTrendLineType() + 1);

		m_chkEquation.setSelected(model.isTrendLineDisplayEquation());
		m_chkRSquared.setSelected(model.isTrendLineDisplayRSquared());
		m_chkAutoName.setSelected(model.isTrendLineAutomaticText());
		m_chkAutoIntercept.setSelected(model.isTrendLineAutomaticIntercept());
	}
	public void set()
	throws Throwable
	{
		ChartModel model = getChartModel();

		DialogDataException e = createDialogDataException();
		try
		{
			// Each block is guarded by an enabled state from enableComponents, so values of
			// controls that do not apply to the type are not stored.
			if (m_frmIntercept.isEnabled())
			{
				e.init(m_txtIntercept, Resources.class, 1073741843);
				model.setTrendLineIntercept(text2Double(m_txtIntercept),
					m_chkAutoIntercept.isSelected());
			}
			if (m_txtPeriod.isEnabled())
			{
				e.init(m_txtPeriod, Resources.class, 1073741837);
				model.setTrendLinePeriod(text2Int(m_txtPeriod));
			}
			if (m_txtOrder.isEnabled())
			{
				// The order field uses a different init overload, one that takes this tab and two
				// numbers, instead of a message ID.
				e.init(this, m_txtOrder, 2, 6);
				model.setTrendLineOrder(text2Int(m_txtOrder));
			}
			if (m_frmForecast.isEnabled())
			{
				e.init(m_txtForward, Resources.class, 1073741840);
				model.setTrendLineForecastForward(text2Double(m_txtForward));
				e.init(m_txtBackward, Resources.class, 1073741840);
				model.setTrendLineForecastBackward(text2Double(m_txtBackward));
			}
		}
		catch (F1Exception ex)
		{
			throw e;
		}

		// The type and display settings are written after the try. A validation failure therefore
		// leaves them unchanged, while setters that ran earlier in the try, such as the intercept,
		// stay applied.
		model.setTrendLineType((short)(m_cboType.getSelectedIndex() - 1));
		model.setTrendLineDisplayEquation(m_chkEquation.isSelected());
		model.setTrendLineDisplayRSquared(m_chkRSquared.isSelected());
		model.setTrendLineText(m_txtName.getText(), m_chkAutoName.isSelected());
	}

	private TitlePanel m_frmIntercept;
	private TitlePanel m_frmForecast;

	private JTextField m_txtPeriod;
	private JTextField m_txtOrder;
	private JTextField m_txtForward;
	private JTextField m_txtBackward;
	private JTextField m_txtName;
	private JTextField m_txtIntercept;

	private JCheckBox m_chkEquation;
	private JCheckBox m_chkRSquared;
	private JCheckBox m_chkAutoName;
	private JCheckBox m_chkAutoIntercept;

	private JComboBox m_cboType;

	private Label m_lblPeriod;
	private Label m_lblOrder;
}
