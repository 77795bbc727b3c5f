/*
 * Collects print-job options for a PrintDlg: colour, orientation, quality, media size, tray and
 * custom margins. init and set are empty, so the dialog reads the choices through the getters and
 * getPrintAttributes. initLayout fetches the controls and sets their defaults, with margin units
 * and values chosen by the group's metric flag. setPrintService enables the colour choice only
 * when the service reports colour support. actionPerformed switches the margin fields on or off
 * and converts their values when the units change; the margin getters return points.
 */
package com.f1j.swing.ui.ss;

import com.f1j.mvc.PrintInfo;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.NumberTextField;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.ColorSupported;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class TabPrintProperties extends Tab
{
	private PrintDlg m_containingDialog;

	private PrintService m_printService;

	private JPanel m_panelColor;
	private JRadioButton m_rdbColor;
	private JRadioButton m_rdbBlackAndWhite;

	private JRadioButton m_rdbOrientationDefault;
	private JRadioButton m_rdbOrientationPortrait;
	private JRadioButton m_rdbOrientationLandscape;

	private JRadioButton m_rdbFidelityDefault;
	private JRadioButton m_rdbFidelityDraft;
	private JRadioButton m_rdbFidelityNormal;
	private JRadioButton m_rdbFidelityHigh;

	private JComboBox m_cmbMediaSize;
	private JComboBox m_cmbMediaTray;

	private JRadioButton m_rdbMarginDefault;
	private JRadioButton m_rdbMarginModified;
	private JComboBox m_cmbUnits;
	private NumberTextField m_txtTopMargin;
	private NumberTextField m_txtBottomMargin;
	private NumberTextField m_txtLeftMargin;
	private NumberTextField m_txtRightMargin;

	/**
	 * Media-size combo index i (i ≥ 1) selects entry i-1; index 0 means the printer's default and
	 * adds no attribute.
	 */
	private static final MediaSizeName[] m_mediaSizes =
	{
		MediaSizeName.NA_LETTER,
		MediaSizeName.TABLOID,
		MediaSizeName.LEDGER,
		MediaSizeName.NA_LEGAL,
		MediaSizeName.INVOICE,
		MediaSizeName.EXECUTIVE,
		MediaSizeName.ISO_A3,
		MediaSizeName.ISO_A4,
		MediaSizeName.ISO_A5,
		MediaSizeName.ISO_B4,
		MediaSizeName.ISO_B5,
		MediaSizeName.FOLIO,
		MediaSizeName.QUARTO,
		MediaSizeName.NA_10X14_ENVELOPE,
		MediaSizeName.NA_NUMBER_9_ENVELOPE,
		MediaSizeName.NA_NUMBER_10_ENVELOPE,
		MediaSizeName.NA_NUMBER_11_ENVELOPE,
		MediaSizeName.NA_NUMBER_12_ENVELOPE,
		MediaSizeName.NA_NUMBER_14_ENVELOPE,
		MediaSizeName.ITALY_ENVELOPE,
		MediaSizeName.MONARCH_ENVELOPE,
		MediaSizeName.PERSONAL_ENVELOPE
	};
	/**
	 * Matches m_mediaSizes entry for entry and gives the code passed to PrintInfo for paper
	 * dimensions; for example, combo index 8 selects ISO_A4 and code 9.
	 */
	private static final short[] m_mediaSizeConversion =
	{
		1,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		11,
		12,
		13,
		14,
		15,
		16,
		19,
		20,
		21,
		22,
		23,
		36,
		37,
		38
	};

	/**
	 * Uses the same one-off mapping from m_cmbMediaTray, where index 0 means the default tray.
	 */
	private static final MediaTray[] m_mediaTrays =
	{
		MediaTray.MAIN,
		MediaTray.MANUAL,
		MediaTray.LARGE_CAPACITY,
		MediaTray.ENVELOPE,
		MediaTray.TOP,
		MediaTray.MIDDLE,
		MediaTray.BOTTOM,
		MediaTray.SIDE
	};

	TabPrintProperties(PrintDlg dlg)
	{
		super(dlg, 1073742093);
		m_containingDialog = dlg;
	}

	boolean isMarginModified()
	{
		return m_rdbMarginModified.isSelected();
	}

	/**
	 * Text that can't be read as a number counts as 0 and is then converted to points; the other
	 * three margin getters work the same way.
	 */
	double getTopMargin()
	{
		double returnVal;
		try
		{
			returnVal = m_txtTopMargin.getDouble();
		}
		catch(DialogDataException ddx)
		{
			returnVal = 0;
		}
		return convertToPoints(returnVal);
	}

	double getBottomMargin()
	{
		double returnVal;
		try
		{
			returnVal = m_txtBottomMargin.getDouble();
		}
		catch(DialogDataException ddx)
		{
			returnVal = 0;
		}
		return convertToPoints(returnVal);
	}

	double getLeftMargin()
	{
		double returnVal;
		try
		{
			returnVal = m_txtLeftMargin.getDouble();
		}
		catch(DialogDataException ddx)
		{
			returnVal = 0;
		}
		return convertToPoints(returnVal);
	}

	double getRightMargin()
	{
		double returnVal;
		try
		{
			returnVal = m_txtRightMargin.getDouble();
		}
		catch(DialogDataException ddx)
		{
			returnVal = 0;
		}
		return convertToPoints(returnVal);
	}

	boolean isOrientationPortrait()
	{
		return m_rdbOrientationPortrait.isSelected();
	}

	boolean isOrientationLandscape()
	{
		return m_rdbOrientationLandscape.isSelected();
	}

	boolean isDefaultPageSize()
	{
		return (m_cmbMediaSize.getSelectedIndex() == 0);
	}

	/**
	 * Valid only when a non-default size is chosen, because index 0 would read entry -1.
	 */
	int getPaperWidth()
	{
		assert !isDefaultPageSize(): "assertion: page width not modified";
		return PrintInfo.getWidthForMedia(
			m_mediaSizeConversion[m_cmbMediaSize.getSelectedIndex()-1]);
	}

	int getPaperHeight()
	{
		assert !isDefaultPageSize(): "assertion: page width not modified";
		return PrintInfo.getHeightForMedia(
			m_mediaSizeConversion[m_cmbMediaSize.getSelectedIndex()-1]);
	}

	// Units index 0 is centimetres, index 1 is inches
	private double convertToPoints(double inValue)
	{
		// A point is 1/72 inch, so 0.75 inch gives 54 points, and 2.0 cm gives 144/2.54 ≈ 56.69
		// points.
		double returnVal = inValue * 72;
		if(m_cmbUnits.getSelectedIndex() == 0)
			returnVal /= 2.54;

		return returnVal;
	}

	PrintRequestAttributeSet getPrintAttributes()
	{
		PrintRequestAttributeSet returnVal = new HashPrintRequestAttributeSet();

		// When enableComponents has disabled the panel because the service lacks colour support,
		// no chromaticity is requested.
		if(m_panelColor.isEnabled())
		{
			returnVal.add(m_rdbColor.isSelected()?
				Chromaticity.COLOR:Chromaticity.MONOCHROME);
		}

		// The default orientation and fidelity buttons add nothing, leaving the choice to the
		// service.
		if(m_rdbOrientationPortrait.isSelected())
			returnVal.add(OrientationRequested.PORTRAIT);
		else if(m_rdbOrientationLandscape.isSelected())
			returnVal.add(OrientationRequested.LANDSCAPE);

		if(m_rdbFidelityDraft.isSelected())
			returnVal.add(PrintQuality.DRAFT);
		else if(m_rdbFidelityNormal.isSelected())
			returnVal.add(PrintQuality.NORMAL);
		else if(m_rdbFidelityHigh.isSelected())
			returnVal.add(PrintQuality.HIGH);

		int sel = m_cmbMediaSize.getSelectedIndex();
		if(sel != 0)
		{
			assert sel <= m_mediaSizes.length;
			returnVal.add(m_mediaSizes[sel - 1]);
		}

		sel = m_cmbMediaTray.getSelectedIndex();
		if(sel != 0)
		{
			assert sel <= m_mediaTrays.length;
			returnVal.add(m_mediaTrays[sel - 1]);
		}

		return returnVal;
	}

	/**
	 * This can be called before initLayout, since enableComponents skips the colour controls while
	 * they are null and initLayout calls it again.
	 */
	void setPrintService(PrintService service)
	{
		m_printService = service;
		enableComponents();
	}

	protected void initLayout()
	{
		super.initLayout();

		m_panelColor = getJPanel(1073873305);
		m_rdbColor = getJRadioButton(1073873027);
		m_rdbColor.setSelected(true);
		m_rdbBlackAndWhite = getJRadioButton(1073873310);

		m_rdbOrientationDefault = getJRadioButton(1073873311);
		m_rdbOrientationDefault.setSelected(true);
		m_rdbOrientationPortrait = getJRadioButton(1073873312);
		m_rdbOrientationLandscape = getJRadioButton(1073873314);

		m_rdbFidelityDefault = getJRadioButton(1073873316);
		m_rdbFidelityDraft = getJRadioButton(1073873317);
		m_rdbFidelityNormal = getJRadioButton(1073873318);
		m_rdbFidelityHigh = getJRadioButton(1073873319);
		m_rdbFidelityDefault.setSelected(true);

		m_cmbMediaSize = getJComboBox(1073873321);
		m_cmbMediaTray = getJComboBox(1073873323);

		m_rdbMarginDefault = getJRadioButton(1073873325);
		m_rdbMarginDefault.setSelected(true);
		m_cmbUnits = getJComboBox(1073873329);
		m_cmbUnits.setEnabled(false);
		boolean isMetric = true;
		// Units index 0 is centimetres and stays selected for metric groups; other groups switch
		// to inches.
		if(!m_containingDialog.getGroup().m_bMetric)
		{
			m_cmbUnits.setSelectedIndex(1);
			isMetric = false;
		}

		m_rdbMarginModified = getJRadioButton(1073873326);
		m_txtTopMargin = (NumberTextField)getCtrl(
			1073873331);
		// The defaults are 2.0 cm or 0.75 inch for top and bottom, and 2.5 cm or 1.0 inch for the
		// sides.
		m_txtTopMargin.setDouble(isMetric?2.0:0.75);
		m_txtTopMargin.setEnabled(false);
		m_txtBottomMargin = (NumberTextField)getCtrl(
			1073873333);
		m_txtBottomMargin.setDouble(isMetric?2.0:0.75);
		m_txtBottomMargin.setEnabled(false);
		m_txtLeftMargin = (NumberTextField)getCtrl(
			1073873335);
		m_txtLeftMargin.setDouble(isMetric?2.5:1.0);
		m_txtLeftMargin.setEnabled(false);
		m_txtRightMargin = (NumberTextField)getCtrl(
			1073873337);
		m_txtRightMargin.setDouble(isMetric?2.5:1.0);
		m_txtRightMargin.setEnabled(false);

		enableComponents();
	}

	protected void enableComponents()
	{
		// With no service set, the colour controls keep their current enabled state.
		if(m_printService != null)
		{
			if(m_panelColor != null)
			{
				boolean enableColor = 
					m_printService.getAttribute(ColorSupported.class)
						== ColorSupported.SUPPORTED;

				m_panelColor.setEnabled(enableColor);
				m_rdbColor.setEnabled(enableColor);
				m_rdbBlackAndWhite.setEnabled(enableColor);
			}
		}
	}

	public void init() throws Throwable
	{
	}

	public void set() throws Throwable
	{
	}

	private double round(double value)
	{
		// This is the exact binary value of the double, rounded half-up to 3 decimals; for
		// example, 2.0/2.54 = 0.78740… becomes 0.787.
		BigDecimal tmpVal = new BigDecimal(value);
		tmpVal = tmpVal.setScale(3, BigDecimal.ROUND_HALF_UP);
		return tmpVal.doubleValue();
	}

	private void convertMargin(NumberTextField field, double conversion)
	{
		try
		{
			field.setDouble(round(field.getDouble() * conversion));
		}
		catch(DialogDataException ddx)
		{
			// An unreadable field is left as it is; the other fields are still converted.
		}
	}

	public void actionPerformed(ActionEvent evt)
	{
		Object src = evt.getSource();
		if(src == m_rdbMarginModified)
		{
			m_cmbUnits.setEnabled(true);
			m_txtTopMargin.setEnabled(true);
			m_txtBottomMargin.setEnabled(true);
			m_txtLeftMargin.setEnabled(true);
			m_txtRightMargin.setEnabled(true);
		}
		else if(src == m_rdbMarginDefault)
		{
			m_cmbUnits.setEnabled(false);
			m_txtTopMargin.setEnabled(false);
			m_txtBottomMargin.setEnabled(false);
			m_txtLeftMargin.setEnabled(false);
			m_txtRightMargin.setEnabled(false);
		}
		else if(src == m_cmbUnits && isShowing())
		{
			boolean isInches = m_cmbUnits.getSelectedIndex() == 1?true:false;

			// Because each result is rounded, the round trip can drift: 2.5 cm becomes 0.984 inch
			// and then 2.499 cm.
			double conversion = isInches?1/2.54:2.54;
			convertMargin(m_txtTopMargin, conversion);
			convertMargin(m_txtBottomMargin, conversion);
			convertMargin(m_txtLeftMargin, conversion);
			convertMargin(m_txtRightMargin, conversion);
		}

		super.actionPerformed(evt);
	}
}
