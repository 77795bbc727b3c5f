package com.f1j.mvc;

import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.F1PrintException;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.ArrayList;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Prints a view through a print job of its adapter, as the job's callback. The paper, margins and
 * orientation come from the view's print settings unless they are set on the printer; sizes given
 * to and taken from the job are in points. A subclass lays out and prints the pages; the base
 * print of a page prints the view's overlays over it.
 */
public abstract class Printer<DC extends com.f1j.impl.paint.DC> extends Debug
		implements PrintCallback<DC>, ClientPrinter<DC>
{
	protected final Adapter m_adapter;
	protected final View m_view;
	protected final PrintInfo m_printInfo;
	/** Whether the pages are shown in a preview rather than printed. */
	protected final boolean m_bPreview;
	/** The platform's print job given by the caller, or null. */
	protected final Object m_job;

	private PrintJob<DC> m_printJob;
	private ArrayList<OverlayPrinter> m_overlayPrinters;

	private int m_startPage = -1;
	private int m_endPage = -1;
	private int m_numCopies = -1;
	private boolean m_bModified;
	// Negative while not set on the printer: the print settings give them.
	private double m_leftMargin = -1;
	private double m_rightMargin = -1;
	private double m_topMargin = -1;
	private double m_bottomMargin = -1;
	private double m_paperWidth = -1;
	private double m_paperHeight = -1;
	private int m_orientation = -1;

	protected Printer(Adapter adapter, View view, PrintInfo printInfo, boolean bPreview, Object job)
	{
		m_adapter = adapter;
		m_view = view;
		m_printInfo = printInfo;
		m_bPreview = bPreview;
		m_job = job;
	}

	public void getLock()
	{
		m_view.getLock();
	}

	public void releaseLock()
	{
		m_view.releaseLock();
	}

	/**
	 * Prints through a new print job of the adapter, or shows the pages in a preview job of it
	 * for a preview printer; with bDialog the user chooses the printer first.
	 */
	public void filePrint(boolean bDialog, boolean bFile, PrintRequestAttributeSet aset) throws F1Exception
	{
		m_printJob = m_bPreview ? m_adapter.createPreviewJob(this) : m_adapter.createPrintJob(this, m_job);
		if (m_printJob == null)
			throw new F1PrintException();
		m_printJob.filePrint(bDialog, bFile, aset);
	}

	public boolean isCanceled()
	{
		return m_printJob != null && m_printJob.isCancelled();
	}

	/**
	 * Prints the view's overlays on the page.
	 */
	public void print(DC dc, int pageIndex)
	{
		if (m_overlayPrinters == null)
		{
			m_overlayPrinters = new ArrayList<OverlayPrinter>();
			for (int i = m_view.overlayIter(); i >= 0; i = m_view.overlayIter(i))
			{
				OverlayPrinter printer = m_view.getOverlay(i).createPrinter(m_printInfo, m_bPreview, m_job, this);
				if (printer != null)
					m_overlayPrinters.add(printer);
			}
		}
		for (OverlayPrinter printer : m_overlayPrinters)
			printer.print(dc, pageIndex);
	}

	public void finished(Throwable reason)
	{
		m_overlayPrinters = null;
	}

	/**
	 * The paper and orientation of the print settings, with the whole paper imageable.
	 */
	public void getPageFormat(int pageIndex, PageFormat pageFormat) throws IndexOutOfBoundsException
	{
		Paper paper = pageFormat.getPaper();
		double paperWidth = getPaperWidth();
		double paperHeight = getPaperHeight();
		if (paperWidth <= 0)
			paperWidth = paper.getWidth();
		if (paperHeight <= 0)
			paperHeight = paper.getHeight();
		paper.setSize(paperWidth, paperHeight);
		paper.setImageableArea(0, 0, paperWidth, paperHeight);
		pageFormat.setPaper(paper);
		pageFormat.setOrientation(getOrientation() == 1 ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
	}

	// device units

	public static int inch2DevX(com.f1j.impl.paint.DC dc, double inches)
	{
		return (int)(inches * dc.getActualPixelsX() + 0.5);
	}

	public static int inch2DevY(com.f1j.impl.paint.DC dc, double inches)
	{
		return (int)(inches * dc.getActualPixelsY() + 0.5);
	}

	public static int pts2DevX(com.f1j.impl.paint.DC dc, double points)
	{
		return inch2DevX(dc, points / 72);
	}

	public static int pts2DevY(com.f1j.impl.paint.DC dc, double points)
	{
		return inch2DevY(dc, points / 72);
	}

	// the settings, in points

	public int getStartPage()
	{
		return m_startPage;
	}

	public void setStartPage(int page)
	{
		m_startPage = page;
	}

	public int getEndPage()
	{
		return m_endPage;
	}

	public void setEndPage(int page)
	{
		m_endPage = page;
	}

	public int getNumCopies()
	{
		return m_numCopies >= 0 ? m_numCopies : m_printInfo.getNumCopies();
	}

	public void setNumCopies(int copies)
	{
		m_numCopies = copies;
	}

	public double getLeftMargin()
	{
		return m_leftMargin >= 0 ? m_leftMargin : m_printInfo.getLeftMargin() * 72;
	}

	public void setLeftMargin(double gap)
	{
		m_leftMargin = gap;
	}

	public double getRightMargin()
	{
		return m_rightMargin >= 0 ? m_rightMargin : m_printInfo.getRightMargin() * 72;
	}

	public void setRightMargin(double gap)
	{
		m_rightMargin = gap;
	}

	public double getTopMargin()
	{
		return m_topMargin >= 0 ? m_topMargin : m_printInfo.getTopMargin() * 72;
	}

	public void setTopMargin(double gap)
	{
		m_topMargin = gap;
	}

	public double getBottomMargin()
	{
		return m_bottomMargin >= 0 ? m_bottomMargin : m_printInfo.getBottomMargin() * 72;
	}

	public void setBottomMargin(double gap)
	{
		m_bottomMargin = gap;
	}

	/**
	 * The width of the paper as printed, turned for landscape; twips of the settings are 1/20
	 * point.
	 */
	public double getPaperWidth()
	{
		if (m_paperWidth > 0)
			return m_paperWidth;
		return (getOrientation() == 1 ? m_printInfo.getPaperHeight() : m_printInfo.getPaperWidth()) / 20.0;
	}

	public void setPaperWidth(double points) throws F1Exception
	{
		m_paperWidth = points;
	}

	public double getPaperHeight()
	{
		if (m_paperHeight > 0)
			return m_paperHeight;
		return (getOrientation() == 1 ? m_printInfo.getPaperWidth() : m_printInfo.getPaperHeight()) / 20.0;
	}

	public void setPaperHeight(double points) throws F1Exception
	{
		m_paperHeight = points;
	}

	public int getOrientation()
	{
		return m_orientation >= 0 ? m_orientation : m_printInfo.isLandscape() ? 1 : 0;
	}

	public void setOrientation(int orient)
	{
		m_orientation = orient;
	}

	public boolean isModified()
	{
		return m_bModified;
	}

	public void setModified(boolean modified)
	{
		m_bModified = modified;
	}
}
