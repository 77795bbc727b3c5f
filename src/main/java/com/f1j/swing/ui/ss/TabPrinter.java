package com.f1j.swing.ui.ss;

import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.NumberWheel;

import java.awt.event.ActionEvent;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PrinterInfo;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterMoreInfo;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.attribute.standard.SheetCollate;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Printer page of the PrintDlg.
 */
class TabPrinter extends Tab
{
	/* Static */
	private static String m_lastPrinter;

	private PrintDlg m_containingDialog;
	private JComboBox m_cmbPrinterName;
	private Label m_lblStatus, m_lblJobCount, m_lblType, m_lblComment;
	private JRadioButton m_rdbAll, m_rdbPages;
	private NumberWheel m_nwhFromPage, m_nwhToPage;
	private JRadioButton m_rdbActiveSheet, m_rdbEntireWorkbook, m_rdbTable,
			m_rdbSelection;
	private JCheckBox m_chkIgnorePrintAreas;
	private NumberWheel m_nwhNumCopies;
	private JCheckBox m_chkCollate;
	private JLabel m_iconCollate;
	private ImageIcon m_imgCollated, m_imgUncollated;

	private PrintService[] m_printServices;

	private boolean m_initializing;

	/**
	 * Creates the printer page of the print properties dialog.
	 * 
	 * @param dialog
	 *            the containing dialog.
	 */
	TabPrinter(PrintDlg dialog)
	{
		super(dialog, 1073742087);
		m_containingDialog = dialog;
		// Only services that accept PNG input streams are listed, with no attribute filter. The
		// list is fixed when the tab is created, so printers added later appear only in a new tab.
		m_printServices = PrintServiceLookup.lookupPrintServices(
				DocFlavor.INPUT_STREAM.PNG, null);
	}

	/**
	 * Gets the <CODE>PrintService</CODE> instance for the printer last
	 * selected from the dropdown box.
	 * 
	 * @return the <CODE>PrintService</CODE> instance for the selected printer,
	 *         or null if none has been selected or it cannot be found.
	 */
	PrintService getPrintService()
	{
		// m_lastPrinter is static, so the choice made in one dialog is shared by every TabPrinter
		// and is preselected the next time the page is laid out.
		return getPrintService(m_lastPrinter);
	}

	/**
	 * Get the <CODE>PrintService</CODE> instance for the printer with the
	 * given name, where the name is the name returned from
	 * <CODE>PrintService.getName()</CODE>.
	 * 
	 * @param sPrinterName
	 *            the name of the printer to find
	 * @return the <CODE>PrintService</CODE> instance for the printer with the
	 *         given name, or null if no such printer exists.
	 * @see PrintService#getName()
	 */
	private PrintService getPrintService(String sPrinterName)
	{
		// Returns the first service whose name matches, ignoring case. A null name or no lookup
		// result gives null.
		if (m_printServices == null || sPrinterName == null)
			return null;

		for (PrintService ps : m_printServices)
		{
			if (ps.getName().equalsIgnoreCase(sPrinterName))
			{
				return ps;
			}
		}

		return null;
	}

	/**
	 * Gets the <CODE>PrintRequestAttributeSet</CODE> instance to be used for
	 * printing. Currently this class uses this method to encapsulate the
	 * <CODE>Copies</CODE> and <CODE>SheetCollate</CODE> attributes.
	 * 
	 * @return the PrintRequestAttributeSet with the additional print attributes
	 *         for printing.
	 */
	PrintRequestAttributeSet getPrintAttributes()
	{
		PrintRequestAttributeSet attribs = new HashPrintRequestAttributeSet();

		// getNumCopies never returns less than 1, so the Copies value always lies in 1..9999.
		attribs.add(new Copies(getNumCopies()));
		attribs.add((isCollated() ? SheetCollate.COLLATED
				: SheetCollate.UNCOLLATED));

		return attribs;
	}

	/**
	 * Gets how many copies of the current print job to print.
	 * 
	 * @return the number of copies to print.
	 */
	int getNumCopies()
	{
		try
		{
			int copies = (int) m_nwhNumCopies.getValue();

			// Out-of-range counts fall back to 1, not to the nearest bound. For example, both 0
			// and 10000 give 1.
			if (copies < 1 || copies > 9999)
				copies = 1;

			return copies;
		}
		catch (DialogDataException dde)
		{
			return 1;
		}
	}

	/**
	 * Checks whether the &quot;All&quot; radio button is selected.
	 * 
	 * @return whether all pages of the print job should be printed.
	 */
	boolean isAllPages()
	{
		return m_rdbAll.isSelected();
	}

	/**
	 * Checks whether the &quot;Active Sheet&quot; radio button is selected.
	 * 
	 * @return whether the active sheet should be printed.
	 */
	boolean isPrintActiveSheets()
	{
		return m_rdbActiveSheet.isSelected();
	}

	boolean isPrintEntireWorkbook()
	{
		return m_rdbEntireWorkbook.isSelected();
	}

	boolean isPrintTable()
	{
		return m_rdbTable.isSelected();
	}

	boolean isPrintSelection()
	{
		return m_rdbSelection.isSelected();
	}

	boolean ignorePrintAreas()
	{
		return m_chkIgnorePrintAreas.isSelected();
	}

	/**
	 * Checks whether the &quot;Collate&quot; check box is selected.
	 * 
	 * @return whether the print job should be collated.
	 */
	boolean isCollated()
	{
		return m_chkCollate.isSelected();
	}

	/**
	 * Gets the number entered in the &quot;From:&quot; control.
	 * 
	 * @return the first page that should be printed, as specified by the user.
	 */
	int getFromPage()
	{
		try
		{
			return (int) m_nwhFromPage.getValue();
		}
		catch (DialogDataException dde)
		{
			return 1;
		}
	}

	/**
	 * Gets the number entered in the &quot;To:&quot; control.
	 * 
	 * @return the last page that should be printed, as specified by the user.
	 */
	int getToPage()
	{
		try
		{
			return (int) m_nwhToPage.getValue();
		}
		catch (DialogDataException dde)
		{
			// An unreadable To value yields a single-page range ending at From. If both values are
			// unreadable, the range is 1 to 1.
			return getFromPage();
		}
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#initLayout()
	 */
	protected void initLayout()
	{
		super.initLayout();
		// While this flag is set, actionPerformed ignores combo box events, because removing and
		// adding items can change the selection and fire action events.
		m_initializing = true;

		m_cmbPrinterName = getJComboBox(1073873277);
		m_lblStatus = getLabel(1073873279);
		m_lblJobCount = getLabel(1073873281);
		m_lblType = getLabel(1073873283);
		m_lblComment = getLabel(1073873285);
		m_rdbAll = getJRadioButton(1073872987);
		m_rdbPages = getJRadioButton(1073873288);
		m_nwhFromPage = getNumberWheel(1073873290);
		m_nwhToPage = getNumberWheel(1073873292);

		m_rdbActiveSheet = getJRadioButton(1073873295);
		m_rdbEntireWorkbook = getJRadioButton(1073873296);
		m_rdbTable = getJRadioButton(1073873297);
		m_rdbTable.setEnabled(false);
		m_rdbSelection = getJRadioButton(1073873294);
		m_chkIgnorePrintAreas = getJCheckBox(1073873298);
		
		m_nwhNumCopies = getNumberWheel(1073873301);
		m_chkCollate = getJCheckBox(1073873303);
		m_iconCollate = (JLabel) ((getResourceManager().getCtl(1073873302)));

		m_imgCollated = new ImageIcon(getResources().getImageData(
				1073742086));
		m_imgUncollated = new ImageIcon(getResources().getImageData(
				1073742088));

		m_iconCollate.setIcon(m_imgCollated);

		m_cmbPrinterName.removeAllItems();

		int iNumPrinters = 0;

		for (PrintService ps : m_printServices)
		{
			++iNumPrinters;
			String sPrinterName = ps.getName();
			m_cmbPrinterName.addItem(sPrinterName);
		}

		// With no printers, OK is disabled and the placeholder text becomes the only item. The
		// flag stays set until the end, so the placeholder is never treated as a printer name.
		if (iNumPrinters < 1)
		{
			m_containingDialog.getOkButton().setEnabled(false);

			m_cmbPrinterName.addItem("<No printers available>");
			m_cmbPrinterName.setEnabled(false);
		}
		else
		{
			// The flag is cleared before the selection is made, so the action event from
			// setSelectedItem fills in the status labels and passes the service to the print
			// properties tab.
			m_initializing = false;

			if (m_lastPrinter == null)
			{
				PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
				if (ps != null)
					m_cmbPrinterName.setSelectedItem(ps.getName());
			}
			else
			{
				m_cmbPrinterName.setSelectedItem(m_lastPrinter);
			}
		}

		m_initializing = false;
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#init()
	 */
	public void init() throws Throwable
	{
		// These are the page defaults. The page-range wheels stay disabled until the Pages button
		// is chosen.
		m_rdbAll.setSelected(true);
		m_rdbActiveSheet.setSelected(true);
		
		// Collate starts checked, which matches the collated icon set in initLayout. It stays
		// disabled until the copies count goes above one.
		m_chkCollate.setEnabled(false);
		m_iconCollate.setEnabled(false);
		m_chkCollate.setSelected(true);
		m_nwhFromPage.setEnabled(false);
		m_nwhToPage.setEnabled(false);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#set()
	 */
	public void set() throws Throwable
	{
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ae)
	{
		Object event_source = ae.getSource();

		if (event_source == m_cmbPrinterName && !m_initializing)
		{
			/**
			 * This is selected when the window is initialized as well. Thus a
			 * check for null is needed.
			 */
			String sPrinterName = (String) m_cmbPrinterName.getSelectedItem();

			if (sPrinterName != null)
			{
				m_lastPrinter = sPrinterName;

				PrintService ps = getPrintService(sPrinterName);
				assert (ps != null);

				PrinterInfo pi = ps
						.getAttribute(PrinterInfo.class);
				PrinterIsAcceptingJobs pijs = ps
						.getAttribute(PrinterIsAcceptingJobs.class);
				PrinterMoreInfo pmi = ps
						.getAttribute(PrinterMoreInfo.class);
				QueuedJobCount qjc = ps
						.getAttribute(QueuedJobCount.class);

				// A service that does not report this attribute is shown as not accepting jobs.
				if (pijs == PrinterIsAcceptingJobs.ACCEPTING_JOBS)
					m_lblStatus.setText("Accepting Jobs");
				else
					m_lblStatus.setText("Not Accepting Jobs");

				if (qjc != null)
				{
					m_lblJobCount.setText(Integer.toString(qjc.getValue()));
				}
				else
					m_lblJobCount.setText("");

				if (pi != null)
				{
					m_lblType.setText(pi.getValue());
				}
				else
					m_lblType.setText("");

				if ((pmi != null))
				{
					m_lblComment.setText(pmi.toString());
				}
				else
					m_lblComment.setText("");

				/**
				 * Set the PrintService instance for the page format dialog.
				 */
				m_containingDialog.getPrintPropertiesTab()
						.setPrintService(ps);
			}
		}
		else if (event_source == m_rdbPages || event_source == m_rdbAll)
		{
			// Both the All and Pages buttons end up here, so the wheels follow whichever button is
			// now selected.
			boolean bEnable = m_rdbPages.isSelected();
			m_nwhFromPage.setEnabled(bEnable);
			m_nwhToPage.setEnabled(bEnable);
		}
		else if (event_source == m_nwhFromPage)
		{
			// This keeps From <= To. Raising From above To pulls To up; for example, From 5 with
			// To 3 sets To to 5.
			if (getFromPage() > getToPage())
				m_nwhToPage.setValue(getFromPage());
		}
		else if (event_source == m_nwhToPage)
		{
			// Lowering To below From pulls From down to match.
			if (getToPage() < getFromPage())
				m_nwhFromPage.setValue(getToPage());
		}
		else if (event_source == m_nwhNumCopies)
		{
			// Collation only matters with more than one copy. An unreadable count reads as 0 here
			// and so disables it.
			boolean enable = getNumValue(m_nwhNumCopies) > 1;
			m_chkCollate.setEnabled(enable);
			m_iconCollate.setEnabled(enable);
		}
		else if (event_source == m_chkCollate)
		{
			m_iconCollate.setIcon(m_chkCollate.isSelected() ? m_imgCollated
					: m_imgUncollated);
		}
		// The base class handles every event after the page-specific handling above.
		super.actionPerformed(ae);
	}

	private int getNumValue(NumberWheel numWheel)
	{
		// An unreadable value yields 0. The 1 used by getNumCopies is not used here.
		int nReturn = 0;

		try
		{
			nReturn = (int) numWheel.getValue();
		}
		catch (DialogDataException e)
		{
		}
		return nReturn;
	}
}
