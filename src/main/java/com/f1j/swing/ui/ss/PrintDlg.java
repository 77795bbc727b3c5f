/*
 * Shows a two-tab print dialog for a JBook and prints the workbook when OK is accepted. The
 * printer tab and the print-properties tab hold the user's choices. okClicked lets the base dialog
 * finish first and only then calls print. print copies the settings from both tabs into a
 * BookPrinter bound to a PrinterJob, and then prints with the two tabs' request attributes merged
 * into one set.
 */
package com.f1j.swing.ui.ss;

import com.f1j.mvc.UndoableEdit;
import com.f1j.ss.BookPrinter;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

import java.awt.print.PrinterJob;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

public class PrintDlg extends TabDialog
{
    private JBook m_book;
    private TabPrinter m_printerTab;
    private TabPrintProperties m_printPropertiesTab;
        
    /** Creates a new instance of PrintDlg */
    public PrintDlg(JBook book) throws F1Exception
    {
	super(book, true, 1073742085);
	m_book = book;
	m_printerTab = new TabPrinter(this);
	m_printPropertiesTab = new TabPrintProperties(this);
    
	addTab(m_printerTab);
	addTab(m_printPropertiesTab);

        // The print dialog has no apply button
        getApplyButton().setVisible(false);
    }

    /**
     * Always 0, because setDefaultIndex below stores nothing, so no other index can be remembered.
     */
    protected int getDefaultIndex()
    {
	return 0;
    }
    
    protected void setDefaultIndex(int id)
    {
    }
    
    JBook getBook()
    {
	return m_book;
    }

    TabPrinter getPrinterTab()
    {
	return m_printerTab;
    }

    TabPrintProperties getPrintPropertiesTab()
    {
	return m_printPropertiesTab;
    }

    /**
     * print runs only when the base class accepts OK. Any exception from printing is caught and
     * turns the result into false, which is the only sign of the failure given here.
     */
    protected boolean okClicked()
    {
        boolean bOkClicked = super.okClicked();

        try
        {
            if (bOkClicked) print();
        }
        catch(Exception e)
        {
            bOkClicked = false;
        }

        return bOkClicked;
    }

    private void print() throws Exception
    {
        PrinterJob printerJob = PrinterJob.getPrinterJob();
        printerJob.setPrintService(m_printerTab.getPrintService());

        BookPrinter bookPrinter = new BookPrinter(m_book, false, printerJob);

        bookPrinter.setNumCopies(m_printerTab.getNumCopies());

        // The tab's page numbers are 1-based and BookPrinter takes 0-based ones: pages 2 to 5
        // become start 1 and end 4.
        if (m_printerTab.isAllPages() == false)
        {
            bookPrinter.setStartPage(m_printerTab.getFromPage() - 1);
			bookPrinter.setEndPage(m_printerTab.getToPage() - 1);
		}

        // Active sheets wins over selection if both report true; when neither does, the whole
        // workbook is printed.
        if (m_printerTab.isPrintActiveSheets()) bookPrinter.setPrintWhat(BookPrinter.PrintWhat.ActiveSheets);
        else if (m_printerTab.isPrintSelection()) bookPrinter.setPrintWhat(BookPrinter.PrintWhat.Selection);
        else bookPrinter.setPrintWhat(BookPrinter.PrintWhat.EntireWorkbook);

        bookPrinter.setIgnorePrintAreas(m_printerTab.ignorePrintAreas());

        // 0 = portrait, 1 = landscape
        if (m_printPropertiesTab.isOrientationPortrait())
        {
            bookPrinter.setOrientation(0);
        }
        else if (m_printPropertiesTab.isOrientationLandscape())
        {
            bookPrinter.setOrientation(1);
        }

        // Paper size is set only when the user picked a non-default size; the tab's values are
        // converted from twips to points first.
        if (!m_printPropertiesTab.isDefaultPageSize())
        {
            bookPrinter.setPaperWidth(BookPrinter.convertTwipsToPoints(m_printPropertiesTab.getPaperWidth()));
            bookPrinter.setPaperHeight(BookPrinter.convertTwipsToPoints(m_printPropertiesTab.getPaperHeight()));
        }

        // All four margins are set together, only when some margin was changed, and are passed
        // without any unit conversion.
        if (m_printPropertiesTab.isMarginModified())
        {
            bookPrinter.setTopMargin(m_printPropertiesTab.getTopMargin());
            bookPrinter.setBottomMargin(m_printPropertiesTab.getBottomMargin());
            bookPrinter.setLeftMargin(m_printPropertiesTab.getLeftMargin());
            bookPrinter.setRightMargin(m_printPropertiesTab.getRightMargin());
        }

        bookPrinter.filePrint(getPrintAttributes());
    }

    /**
     * HashPrintRequestAttributeSet keeps one attribute per category, so a category given by both
     * tabs ends up with the print-properties tab's value, which is added second.
     */
    private PrintRequestAttributeSet getPrintAttributes()
    {
        PrintRequestAttributeSet printAttributes = new HashPrintRequestAttributeSet();

        printAttributes.addAll(m_printerTab.getPrintAttributes());
        printAttributes.addAll(m_printPropertiesTab.getPrintAttributes());

        return printAttributes;
    }

    protected UndoableEdit createUndoableEdit() throws F1Exception
    {
        return com.f1j.ss.UndoableEdit.getNonCellEdit(getJBook().getSSView(),
                                                      getResourceString(1073741839), false);
    }
}
