package com.f1j.mvc;

import com.f1j.util.F1Exception;
import com.f1j.util.F1PrintException;
import com.f1j.util.Group;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * A print job of a platform: it takes the pages from its callback and prints them, on the
 * printer or in a preview, under the lock of the group. The pages printed run from m_startPage
 * to m_endPage of the m_totalPages the callback has.
 */
public abstract class PrintJob<DC extends com.f1j.impl.paint.DC>
{
	protected final PrintCallback<DC> m_callback;
	protected final Adapter m_adapter;
	protected final Group m_group;

	/** The device context the pages are printed through, while the job prints. */
	protected DC m_printDC;

	protected int m_numCopies = 1;
	/** The number of pages printed. */
	protected int m_numPages;
	protected int m_startPage;
	protected int m_endPage;
	/** The number of pages the callback has. */
	protected int m_totalPages;

	protected PrintJob(PrintCallback<DC> callback, Adapter adapter, Group group)
	{
		m_callback = callback;
		m_adapter = adapter;
		m_group = group;
	}

	/**
	 * Takes what the platform's printer offers and counts the pages. Where the callback has pages
	 * or copies of its own, those are kept; its paper and margins are its own print settings, so
	 * the printer's default page does not replace them.
	 *
	 * @param startPage the first page asked for, or -1 for the callback's
	 * @param endPage the last page asked for, or -1 for the callback's
	 * @param numCopies the copies the printer gives, for a callback that asks for none
	 * @param orientation the printer's orientation, 1 for landscape
	 */
	protected void setup(double paperWidth, double paperHeight, double leftMargin, double topMargin,
						 double rightMargin, double bottomMargin, int startPage, int endPage,
						 int numCopies, int orientation)
	{
		if (startPage >= 0)
			m_callback.setStartPage(startPage);
		if (endPage >= 0)
			m_callback.setEndPage(endPage);
		int copies = m_callback.getNumCopies();
		m_numCopies = copies > 0 ? copies : numCopies;
		getEstimatedNumberOfPages();
	}

	/**
	 * Sets up the device context the pages are laid out on and counts the pages printed.
	 */
	protected abstract int getEstimatedNumberOfPages();

	/**
	 * Prints the pages; with bDialog the user chooses the printer first.
	 */
	public abstract void filePrint(boolean bDialog, boolean bFile, PrintRequestAttributeSet aset) throws F1Exception;

	public abstract void cancel();

	public abstract boolean isCancelled();

	/**
	 * Ends the job and tells the callback; a throwable other than an abort is thrown on.
	 */
	protected abstract void cleanup(Throwable throwable) throws F1PrintException;
}
