/*
 * Runs a Java print job for the callback's pages, acting as its own Pageable and Printable.
 * filePrint reads the default page through setupPage, optionally shows the print dialog, then
 * hands itself to PrinterJob.print, which calls back getNumberOfPages, getPageFormat and print for
 * each page. The page range comes from the callback through getNumberOfPages(DC), using a print DC
 * built by getEstimatedNumberOfPages and rebound to the printer graphics on each page. Shared
 * state is touched under the group lock, and cleanup ends the job and reports its outcome to the
 * callback.
 */
package com.f1j.swing.common;

import com.obvivio.util.Debug;
import com.f1j.mvc.PrintCallback;
import com.f1j.util.F1Exception;
import com.f1j.util.F1PrintException;
import com.f1j.util.Group;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

public class PrintJob extends com.f1j.mvc.PrintJob<DC> implements Printable, Pageable
{
	// constructors
	public PrintJob(PrintCallback<DC> callback, Object oOwner, com.f1j.mvc.Adapter adapter, Group group,
					Object printerJob)
	{
		super(callback, adapter, group);

		m_cmpOwner = (Component) oOwner;
		m_printerJob = (PrinterJob) printerJob;
	}

	// PrintJob api methods
	public void cancel()
	{
		// The flag is set before anything else so isCancelled already reads true while the job
		// unwinds; any error during cancel is logged and not thrown.
		m_cancelled = true;
		try
		{
			PrinterJob job = m_printerJob;
			if (job != null)
			{
				job.cancel();
			}
			// A PrinterAbortException makes cleanup notify the callback without rethrowing.
			cleanup(new PrinterAbortException());
		}
		catch (Throwable e)
		{
			assert (Debug.logExceptionAndAssert(e));
		}

	}

	/**
	 * Takes the printer's default page and tells the callback its paper, which counts the pages.
	 */
	void setupPage() throws F1PrintException
	{
		if (m_printerJob == null)
		{
			// A job passed to the constructor is kept; otherwise the platform's default job is
			// used.
			m_printerJob = PrinterJob.getPrinterJob();
		}

		if (m_printerJob == null)
		{
			cleanup(new F1PrintException());
		}

		m_pageFormat = m_printerJob.defaultPage();
		if (m_pageFormat == null)
		{
			cleanup(new F1PrintException());
		}

		// tell callback our paper size
		Paper paper = m_pageFormat.getPaper();
		// Right and bottom margins are derived from the imageable area: on a 612 by 792 point page
		// with imageable x 72 and width 468, the right margin is 612 - 468 - 72 = 72. The last
		// argument is 1 for landscape and 0 otherwise.
		setup(paper.getWidth(), paper.getHeight(),
			  paper.getImageableX(),
			  paper.getImageableY(),
			  paper.getWidth() - paper.getImageableWidth() - paper.getImageableX(),
			  paper.getHeight() - paper.getImageableHeight() - paper.getImageableY(),
			  -1, -1, 1, (m_pageFormat.getOrientation() == PageFormat.LANDSCAPE)? 1: 0);
	}

	public void filePrint(boolean bDialog, boolean bFile, PrintRequestAttributeSet aset) throws F1Exception
	{
		setupPage();

		// bring up native dialog in dispatch thread only
		if (bDialog && Adapter.getJDKAdapter().isDispatchThread())
		{
			boolean bChildActive = ((Adapter) m_adapter).isChildActive();
			((Adapter) m_adapter).setChildActive(true);
			boolean bModal = false;
			((Adapter) m_adapter).makeMouseUp();
			// The group lock is fully released while the modal dialog runs and restored to the
			// same depth afterwards, and the finally block also restores the child-active flag if
			// the dialog throws.
			int lockCount = m_adapter.getGroup().unwindLock();
			try
			{
				bModal = m_printerJob.printDialog();
			}
			finally
			{
				m_adapter.getGroup().rewindLock(lockCount);
				((Adapter) m_adapter).setChildActive(bChildActive);
				((Adapter) m_adapter).checkActive();
			}
			if (!bModal)
			{
				// The dialog was dismissed, so nothing prints and the callback is not told.
				return;
			}

			// mark as modified
			if (!m_callback.isModified())
			{
				m_callback.setModified(true);
			}

			// use # of copies user selected
			m_numCopies = m_printerJob.getCopies();
		}

		// reconcile # of copies at app level
		m_printerJob.setCopies(m_numCopies);

		// tell java graphics to start printing
		m_printerJob.setPageable(this);

		// Reset so that the first page rendered in this run clears its imageable area.
		m_firstTime = true;

		m_group.getLock();
		try
		{
			// The caller's attribute set is used when given, and any failure is rethrown as an
			// F1PrintException.
			if (aset == null)
			{
				m_printerJob.print();
			}
			else
			{
				m_printerJob.print(aset);
			}
		}
		catch (Exception e)
		{
			throw new F1PrintException(e);
		}
		finally
		{
			m_group.releaseLock();
		}

		return;
	}

	public boolean isCancelled()
	{
		return m_cancelled;
	}

	// abstract methods that must be implemented in subclass
	protected void cleanup(Throwable throwable) throws F1PrintException
	{
		// Drops the job and DC so a later run starts fresh; the callback is told in every case,
		// then errors other than an abort are rethrown, wrapped unless already an
		// F1PrintException.
		m_printerJob = null;
		m_printDC = null;
		m_callback.finished(throwable);
		if (throwable != null && !(throwable instanceof PrinterAbortException))
		{
			if (throwable instanceof F1PrintException)
			{
				throw ((F1PrintException) throwable);
			}
			throw new F1PrintException(throwable);
		}
	}

	private int getScreenResolution()
	{
		return DC.getScreenResolution(m_cmpOwner);
	}

	protected int getEstimatedNumberOfPages()
	{
		m_group.getLock();
		try
		{
			if (m_printDC == null)
			{
				// The estimate DC draws into a throwaway 1 by 1 image at fifty times screen
				// resolution, 4800 at 96 dpi, and is reused until cleanup clears it.
				m_printDC = new DC();
				BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY);
				Graphics graphics = image.getGraphics();
				m_printDC.init(m_cmpOwner, graphics, m_adapter, true, m_group);
				int nPrintRes = 50 * getScreenResolution();
				m_printDC.setPixelRes(nPrintRes, nPrintRes);
				m_printDC.setPrinting(true);
			}
			int nNumPages = getNumberOfPages(m_printDC);
			return nNumPages;
		}
		finally
		{
			m_group.releaseLock();
		}
	}


	// methods
	private int getNumberOfPages(DC dc)
	{
		m_group.getLock();
		try
		{
			// get number of pages from callback
			m_numPages = m_callback.getNumPages(dc);

			// postprocess startPage/endPage
			m_startPage = m_callback.getStartPage();
			// With 10 pages from the callback, start -1 becomes 0 and end 20 becomes 9, giving 10
			// pages; start 7 with end 2 is swapped to 2..7, giving 6. m_totalPages keeps the full
			// count for the bounds check in print.
			if (m_startPage < 0)
			{
				m_startPage = 0;
			}

			m_totalPages = m_numPages;
			m_endPage = m_callback.getEndPage();
			if (m_endPage < 0 || m_endPage >= m_numPages)
			{
				m_endPage = m_numPages - 1;
			}

			// swap so endPage >= startPage
			if (m_endPage < m_startPage)
			{
				int nTemp = m_startPage;
				m_startPage = m_endPage;
				m_endPage = nTemp;
			}

			// return # of pages
			m_numPages = m_endPage - m_startPage + 1;

			return m_numPages;
		}
		finally
		{
			m_group.releaseLock();
		}
	}


	// Pageable interface
	public int getNumberOfPages()
	{
		// Valid only after getNumberOfPages(DC) has run.
		assert (m_numPages >= 0) : "assertion: num pages never set/initialized";
		return m_numPages;
	}

	public PageFormat getPageFormat(int pageIndex)
		throws IndexOutOfBoundsException
	{
		// Each page gets a clone of the default format, so per-page changes by the callback never
		// touch m_pageFormat; pageIndex is offset by the start page.
		PageFormat clone = (PageFormat) m_pageFormat.clone();
		m_callback.getPageFormat(m_startPage + pageIndex, clone);

		return m_printerJob.validatePage(clone);
	}

	public Printable getPrintable(int pageIndex)
	{
		return this;
	}

	public boolean printingToPDF()
	{
		return (m_printerJob instanceof PDFPrinterJob);
	}

	// Printable interface
	public int print(Graphics g, PageFormat pageFormat, int pageIndex)
		throws PrinterException
	{
		int ret = NO_SUCH_PAGE;
		m_group.getLock();
		try
		{
			Graphics2D g2d = (Graphics2D) g;

			// deal with pdf scaling
			if (printingToPDF())
			{
				// PDF output is drawn at 1/20 scale, matched by the resolution of 20 × 72 set
				// below.
				g2d.scale(0.05, 0.05);
			}

			// deal with scaling of g2d's affine transform
			AffineTransform af = g2d.getTransform();
			AffineTransform afSave = null;
			int currentResX = 72;
			int currentResY = 72;
			if (printingToPDF())
			{
				currentResX = 20 * 72;
				currentResY = 20 * 72;
			}
			else if (af.getScaleX() != 1.0 || af.getScaleY() != 1.0)
			{
				// Device scale moves from the transform into the DC resolution: a scale of 4.1667
				// gives (int)(4.1667 × 72 + 0.5) = 300, and the transform is reduced to unit
				// scale.
				afSave = new AffineTransform(af);
				boolean bRotated = false;

				// in landscape mode a transform without scale is rotated explicitly
				if ((pageFormat.getOrientation() == PageFormat.LANDSCAPE) &&
					 af.getScaleX() == 0.0 && af.getScaleY() == 0.0)
				{
					// A landscape transform with a zero diagonal is a pure rotation, and a quarter
					// turn brings its scale onto the diagonal before it is read.
					af.rotate(Math.PI / 2.0);
					bRotated = true;
				}

				// respect negative scaling values
				double nXScale = Math.abs(af.getScaleX());
				double nYScale = Math.abs(af.getScaleY());

				// set new resolution
				currentResX = (int) (nXScale * 72 + 0.5);
				currentResY = (int) (nYScale * 72 + 0.5);

				// scale using translation matrix
				af.scale(1.0 / nXScale, 1.0 / nYScale);

				// in landscape mode un-rotate again
				if (bRotated)
				{
					af.rotate(-Math.PI / 2.0);
				}

				g2d.setTransform(af);
			}

			// clear the page the first time
			if (m_firstTime)
			{
				// Only the first call after filePrint paints the imageable area white.
				m_firstTime = false;
				g2d.setColor(Color.white);
				g2d.fillRect((int) pageFormat.getImageableX(),
							 (int) pageFormat.getImageableY(),
							 (int) pageFormat.getImageableWidth(),
							 (int) pageFormat.getImageableHeight());
			}

			// set guesstimate printing resolution
			double oldResX = m_printDC.getResolutionX();
			double oldResY = m_printDC.getResolutionY();
			m_printDC.init(m_cmpOwner, g, m_adapter, false, m_group);
			m_printDC.setPixelRes(currentResX, currentResY);
			m_printDC.setPrinting(true);

			// recompute pages if the resolution changed
			if (m_printDC.getResolutionX() != oldResX
				 || m_printDC.getResolutionY() != oldResY)
			{
				getEstimatedNumberOfPages();
			}

			// print to dc
			int pageId = m_startPage + pageIndex;
			// Pages outside the callback's total report NO_SUCH_PAGE, which tells the printer job
			// to stop.
			if (pageId < 0 || pageId >= m_totalPages)
			{
				return ret;
			}

			m_callback.print(m_printDC, pageId);
			// restore original transform
			if (afSave != null)
			{
				g2d.setTransform(afSave);
			}

			ret = PAGE_EXISTS;
		}
		finally
		{
			m_group.releaseLock();
		}

		return ret;
	}

	// member variables
	Component m_cmpOwner;
	private PrinterJob m_printerJob;
	private PageFormat m_pageFormat;
	private boolean m_cancelled = false;
	private boolean m_firstTime = true;
}
