package com.f1j.swing.ui.ss;

import com.f1j.chart.DataSource;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.ss.Book;
import com.f1j.ss.ChartGraphicData;
import com.f1j.ss.ChartGraphicImpl;
import com.f1j.ss.ChartGraphicReportData;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.ui.chart.ChartOptionsDlg;
import com.f1j.swing.ui.chart.wizard.WizardInfo;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Property dialog for chart placement.
 */
public class ChartLocationDlg extends Dialog
{
	private GraphicFrameImpl		m_chartGraphicFrame;
	private JRadioButton 			m_rdoChartSheet;
	private JRadioButton 			m_rdoObjectInSheet;
	private JTextField 				m_txtChartSheetName;
	private JComboBox 				m_cboSheet;
	private Vector 					m_sheetIndexes;

	private JButton						m_btnBack;
	private JButton						m_btnNext;
	private JButton						m_btnFinish;

	private WizardInfo				m_wizardInfo;
	private final boolean m_isDesign;

	/**
	 * Constructor
	 * 
	 * @param jBook	the control this dialog is displayed over
	 * @param chartGraphicFrame	the graphic to place
	 * @param isDesign	whether the dialog is used in design mode
	 */
	public ChartLocationDlg(JBook jBook, GraphicFrameImpl chartGraphicFrame, Boolean isDesign)
	{
		super(jBook, true, 1073741854);
		m_chartGraphicFrame = chartGraphicFrame;
		// Maps each combo position to the book's sheet index.
		m_sheetIndexes = new Vector();
		m_isDesign = isDesign.booleanValue();
	}

	/**
	 * Constructor for wizard.
	 * 
	 * @param jBook	the control this dialog is displayed over
	 * @param wizardInfo	the wizard information
	 * @param isDesign	whether the dialog is used in design mode
	 */
	public ChartLocationDlg(JBook jBook, WizardInfo wizardInfo, Boolean isDesign)
	{
		super(jBook, true, 1073741855);
		disableUndo();
		m_wizardInfo = wizardInfo;

		DataSource dataSource = m_wizardInfo.getSampleChartModel().getDataSource();
		if(dataSource instanceof ChartGraphicData)
		{
			m_chartGraphicFrame = ((ChartGraphicData)dataSource).m_chartGraphic.getGraphicFrame();
		} else
		{
			if(dataSource instanceof ChartGraphicReportData)
			{
				m_chartGraphicFrame = ((ChartGraphicReportData)dataSource).getActualSSData().m_chartGraphic.getGraphicFrame();
			} else
			{
				assert false;
			}
		}
		m_sheetIndexes = new Vector();
		m_isDesign = isDesign.booleanValue();
	}

	/**
	 * @see com.f1j.swing.ui.DialogBase#initLayout()
	 */
	protected void initLayout()
	{
		super.initLayout();
		m_rdoChartSheet = getJRadioButton(1073872923);
		m_rdoObjectInSheet = getJRadioButton(1073872924);
		m_txtChartSheetName = getJTextField(1073872925);
		m_cboSheet = getJComboBox(1073872926);
		if (isWizard())
		{
			m_btnBack = getJButton(1073872928);
			m_btnNext = getJButton(1073872929);
			m_btnFinish = getJButton(1073872930);
			// Location is the last wizard page, so Next stays disabled.
			m_btnNext.setEnabled(false);
		}
	}

	/**
	 * @see com.f1j.swing.ui.DialogBase#enableComponents()
	 */
	protected void enableComponents()
	{
		m_txtChartSheetName.setEnabled(m_rdoChartSheet.isSelected());
		// Placing the chart in a sheet needs at least one listed worksheet, and is blocked for a
		// chart sheet when the book prohibits that action.
		m_rdoObjectInSheet.setEnabled(m_cboSheet.getItemCount() > 0
			&& !(m_rdoChartSheet.isSelected() && m_bookModel.isProhibitedBookAction(Integer.MIN_VALUE)));
		m_cboSheet.setEnabled(m_rdoObjectInSheet.isSelected());
	}

	/**
	 * @see com.f1j.swing.ui.DialogBase#getFocusControl()
	 */
	protected JComponent getFocusControl()
	{
		return m_txtChartSheetName.isEnabled() ? (JComponent) m_txtChartSheetName : super.getFocusControl();
	}

	/**
	 * @see com.f1j.swing.ui.DialogBase#init()
	 */
	public void init()
	{
		// The sheet list must be filled first, because initControls turns sheet numbers into combo
		// positions through m_sheetIndexes.
		fillSheetList();
		initControls();
	}

	/**
	 * @see com.f1j.swing.ui.DialogBase#set()
	 */
	public void set() throws Throwable
	{
		boolean toChartSheet = m_rdoChartSheet.isSelected();
		// -1 and a null name mark whichever target was not chosen.
		int sheetNumber = -1;
		String chartSheetName = null;
		if (toChartSheet)
		{
			chartSheetName = m_txtChartSheetName.getText();
			// An invalid or duplicate name throws here, before any location is applied.
			checkSheetName(chartSheetName);
		} else
			sheetNumber = combo2SheetIndex();
		
		if (isWizard())
			m_wizardInfo.setLocationInfo(sheetNumber, toChartSheet, chartSheetName);
		else
			m_bookModel.setChartLocation(m_chartGraphicFrame, sheetNumber, toChartSheet, chartSheetName);
	}
		
	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Controls are enabled first so the radio button's target can take focus.
		enableComponents();
		Object source = e.getSource();
		if (source == m_rdoChartSheet)
			m_txtChartSheetName.requestFocus();
		else 
			if (source == m_rdoObjectInSheet)
				m_cboSheet.requestFocus();
			else
				if (source == m_btnBack)
				{
					if (okClicked())
					{
						getLock();
						try
						{
							m_wizardInfo.setRelativeBounds(getBounds());
							// Unlike the Next button in the data source dialog, the previous page
							// is shown directly while the lock is held.
							new ChartOptionsDlg(m_jBook, m_wizardInfo, m_isDesign ? Boolean.TRUE : Boolean.FALSE).show();
						} finally
						{
							releaseLock();
						}
					}
				} else
					if (source == m_btnFinish)
					{
						if (okClicked())
						{
							try
							{
								m_wizardInfo.finish();
							} catch (F1Exception ex)
							{
								handleException(ex);
							}
						}
					}
		super.actionPerformed(e);
	}

	/**
	 * @see com.f1j.swing.ui.DialogBase#setPosition()
	 */
	protected void setPosition()
	{
		if (isWizard())
			m_wizardInfo.setRelativePosition(this);
		else
			super.setPosition();
	}

	private int combo2SheetIndex()
	{
		// With no selection, getSelectedIndex returns -1 and elementAt throws.
		return getSheetIndex(m_cboSheet.getSelectedIndex());
	}

	/**
	 * Fill the sheet list combo box with all visible worksheets.
	 */
	private void fillSheetList()
	{
		Book book = m_bookModel.getBook();
		int count = book.getSheetCount();
		for (int i = 0; i < count; i++)
		{
			Sheet sheet = book.getSheet(i);
			// Only sheets with hidden state 0 and sheet type 0 are listed. For example, if sheet 1
			// of four is skipped, combo positions 0, 1 and 2 map to sheets 0, 2 and 3.
			if (sheet.getHiddenState() == 0 && sheet.getSheetType() == 0)
			{
				m_cboSheet.addItem(sheet.getName());
				m_sheetIndexes.addElement(new Integer(i));
			}
		}
	}

	/**
	 * Retrieve a sheet index from our list.
	 * 
	 * @return the sheet index
	 */
	private int getSheetIndex(int index)
	{
		return ((Integer) m_sheetIndexes.elementAt(index)).intValue();
	}

	/**
	 * Initialize the various controls.
	 */
	private void initControls()
	{
		boolean toChartSheet;
		String sheetName = null;
		int sheetNumber = -1;
		
		assert m_chartGraphicFrame.getGraphic() instanceof ChartGraphicImpl;
		ChartGraphicImpl chartGraphic = (ChartGraphicImpl)m_chartGraphicFrame.getGraphic();

		// Once the wizard has recorded a location, it takes precedence over where the chart
		// currently sits.
		if (isWizard() && m_wizardInfo.isLocationChanged())
		{
			toChartSheet = m_wizardInfo.isLocationChartSheet();
			sheetName = m_wizardInfo.getLocationChartSheetName();
			sheetNumber = m_wizardInfo.getLocationNewSheetIndex();
		} else
		{
			Sheet sheet = chartGraphic.getSheet();
			toChartSheet = sheet.isChartSheet();
			if (toChartSheet)
				sheetName = sheet.getName();
			else
				sheetNumber = sheet2ComboIndex(sheet.getSheetNumber());
		}
		
		Sheet sheet = chartGraphic.getSheet();
		if (toChartSheet)
		{
			m_rdoChartSheet.setSelected(true);
			m_txtChartSheetName.setText(sheetName);
			// Switching to a sheet object is blocked when the book prohibits that action.
			m_rdoObjectInSheet.setEnabled(!m_bookModel.isProhibitedBookAction(Integer.MIN_VALUE)); 
		} else{
			m_rdoObjectInSheet.setSelected(true);
			// -1 means the chart's sheet is not in the list, so the combo selection is left as it
			// is.
			if (sheetNumber != -1)
				m_cboSheet.setSelectedIndex(sheetNumber);
			// A free chart sheet name is filled in so switching to a chart sheet starts with a
			// usable name.
			m_txtChartSheetName.setText(sheet.getNextAvailableSheetName(true, false));
			m_rdoChartSheet.setEnabled(!m_bookModel.isProhibitedBookAction(Integer.MIN_VALUE)); 
		}
	}

 	/**
  * Retrieve the combo index of a sheet.
  * 
  * @param number the sheet index
  * @return the corresponding combo index otherwise -1
  */
 private int sheet2ComboIndex(int number)
 {
 	for (int i = 0, size = m_sheetIndexes.size(); i < size; ++ i)
 	{
 		 if (getSheetIndex(i) == number)
 		 	return i;
 	}
 	// Returned for sheets that were not listed, such as hidden ones.
 	return -1;
 }

	/**
	 * Check the name is valid and doesn't already exist.
	 * 
	 * @param sheetName the sheet name to validate
	 * @throws F1Exception if the name is invalid or already used
	 */
	private void checkSheetName(String sheetName) throws F1Exception
	{
		SheetImpl.checkInvalidSheetName(sheetName);

		int sheetCount = m_bookModel.getNumSheets();
		Sheet ownSheet = ((ChartGraphicImpl) m_chartGraphicFrame.getGraphic()).getSheet();
		int ownIndex = ownSheet.isChartSheet() ? ownSheet.getSheetNumber() : -1;
		// Counts down from the last sheet to 0 and skips null names and the chart's own chart
		// sheet; the comparison ignores case, so "Chart1" clashes with "chart1".
		while (--sheetCount >= 0)
		{
			String numSheetNm = m_bookModel.getSheetName(sheetCount);
			if (sheetCount != ownIndex && numSheetNm != null && getGroup().equalsIgnoreCase(numSheetNm, sheetName))
				throw new F1Exception((short) 50);  // a sheet with this name already exists
		}
	}
	private boolean isWizard()
	{
		return m_wizardInfo != null;
	}
}
