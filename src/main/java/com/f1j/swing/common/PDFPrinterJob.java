/*
 * Acts as a PrinterJob that renders a Pageable's pages as PDF instead of sending them to a
 * printer. print() paints each page through an iText Graphics2D into a temporary stream. It then
 * reads that PDF back and stamps it onto the destination stream. The font mapper is built once, in
 * the constructor, from the PDFOptions, and is used only when fonts are embedded. setPageable or
 * setPrintable must be called before print().
 */
package com.f1j.swing.common;

import com.obvivio.io.TempOutputStream;
import com.obvivio.util.Collections;
import com.f1j.ss.PDFOptions;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the interface <code>PrinterJob</code>
 * that creates a PDF document.
 */
public class PDFPrinterJob extends PrinterJob
{
	private Pageable m_pageable;
	private String m_jobName;
	/**
	 * This stream belongs to the caller. print() writes to it but never closes it.
	 */
	private OutputStream m_dest;
	private PDFOptions m_opts;
	private DefaultFontMapper m_fontMapper;

	/**
	 * Both arguments are required. The font mapper is built here, so later changes to opts do not
	 * affect it.
	 */
	public PDFPrinterJob(OutputStream dest, PDFOptions opts)
	{
		if (dest == null)
			throw new IllegalArgumentException("dest must be non-null");
		if (opts == null)
			throw new IllegalArgumentException("opts must be non-null");

		m_dest = dest;
		m_opts = opts;
		initFontMapper();
	}

	/**
	 * Cancel has not been requested.
	 */
	public boolean isCancelled()
	{
		return false;
	}

	/**
	 * Allows the OutputStream to be changed after the PrinterJob has
	 * been created.
	 */
	public void setOutputStream(OutputStream os)
	{
		m_dest = os;
	}

	/**
	 * The request is ignored, and getCopies always reports 1.
	 */
	public void setCopies(int copies)
	{
		// always produce a single copy
	}

	public int getCopies()
	{
		return 1;
	}

	public void setPrintable(Printable painter)
	{
		// Uses the default page format for every page.
		setPageable(new OpenBook(defaultPage(), painter));
	}

	public void setPrintable(Printable painter, PageFormat format)
	{
		setPageable(new OpenBook(format, painter));
	}

	public void setPageable(Pageable doc) throws NullPointerException
	{
		if (doc == null)
			throw new NullPointerException();

		m_pageable = doc;
	}

	// printDialog not supported.
	public boolean printDialog() throws HeadlessException
	{
		return false;
	}

	// pageDialog not supported.
	public PageFormat pageDialog(PageFormat defaultpage)
			throws HeadlessException
	{
		return defaultpage;
	}

	public PageFormat defaultPage(PageFormat oldPage)
	{
		// Clones the page so the caller's PageFormat is never modified. It throws
		// NullPointerException on null.
		return (PageFormat) oldPage.clone();
	}

	public PageFormat validatePage(PageFormat page)
	{
		// Return a copy rather than the caller's page.
		return (PageFormat) page.clone();
	}

	public void print() throws PrinterException
	{
		if (null == m_pageable)
			throw new IllegalStateException("nothing to print!");
		if (null == m_dest)
			throw new IllegalStateException("output stream is null!");

		PdfWriter writer;
		try
		{
			Document PDF = new Document();
			// Page 0's format sets the size and margins of the first PDF page before the document
			// is opened.
			PageFormat page = m_pageable.getPageFormat(0);

			setPageSizeAndMargins(PDF, page);

			// Render into a temporary stream first; it is copied to the
			// destination once the document is complete.

			TempOutputStream tempOS = new TempOutputStream();

			try
			{
				// The wrapper keeps the temporary stream open after the writer closes, so it can
				// be read back below.
				writer = PdfWriter.getInstance(PDF, new NoCloseWrapper(tempOS));

				PDF.open();

				try
				{
					int pgIdx = 0;
					PdfContentByte cb = writer.getDirectContent();

					while (true)
					{
						Printable painter = m_pageable.getPrintable(pgIdx);

						// The font mapper is only passed when fonts are embedded.
						DefaultFontMapper fontMapper = m_opts.getEmbedFonts() ? m_fontMapper
								: null;
						// Each page gets a new Graphics2D sized to its PageFormat, and it is
						// disposed right after painting.
						Graphics2D cbG2D = cb.createPrinterGraphics((float) page
								.getWidth(), (float) page.getHeight(), fontMapper,
								this);

						int result;
						try
						{
							result = painter.print(cbG2D, page, pgIdx);
						}
						finally
						{
							cbG2D.dispose();
						}

						++pgIdx;

						// The next page's size and margins are set before newPage(), so the page
						// that newPage() starts takes on that format.
						if (pgIdx < m_pageable.getNumberOfPages())
						{
							page = m_pageable.getPageFormat(pgIdx);
							setPageSizeAndMargins(PDF, page);
							if (!PDF.newPage())
								throw new DocumentException(
										"com.lowagie.text.Document.newPage returned false.");
						}

						// Stop rendering when a page request was refused, or
						// when all the pages have been rendered.
						if (Printable.NO_SUCH_PAGE == result
								|| pgIdx >= m_pageable.getNumberOfPages())
							break;
					}
				}
				finally
				{
					// Closing the document writes out the full PDF. The temporary stream is only
					// read after this step.
					PDF.close();
				}

				InputStream temp = tempOS.getJavaInputStream();
				try
				{
					writePDF(temp, m_dest);
				}
				finally
				{
					temp.close();
				}
			}
			finally
			{
				tempOS.close();
			}
		}
		catch (DocumentException e)
		{
			// iText and I/O failures are rethrown as PrinterException, with the original exception
			// kept as the cause.
			final PrinterException ex = new PrinterException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
		catch (IOException e)
		{
			final PrinterException ex = new PrinterException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	private void initFontMapper()
	{
		m_fontMapper = new DefaultFontMapper();

		// With no explicit directories, the default font directories from the options are used.
		List fontDirs = m_opts.getFontDirectories();
		if (null == fontDirs)
		{
			fontDirs = m_opts.getDefaultFontDirectories();
		}

		// Directories are inserted in reverse order.
		for (Iterator fontDirIter = new Collections.ReverseIterator(fontDirs);
			fontDirIter.hasNext();)
		{
			String dir = (String) fontDirIter.next();
			m_fontMapper.insertDirectory(dir);
		}

		// Set the encoding of each base font.
		final Map encodings = m_opts.getFontEncodings();

		for (Iterator fontIter = m_fontMapper.getMapper().keySet().iterator();
			fontIter.hasNext();)
		{
			final String fdSlot = (String) fontIter.next();
			final DefaultFontMapper.BaseFontParameters baseParams =
				m_fontMapper.getBaseFontParameters(fdSlot);

			// A font with no entry, or no encoding map at all, gets Identity-H encoding.
			String encoding = encodings != null ? (String) encodings.get(fdSlot) : null;
			baseParams.encoding = encoding != null ? encoding : BaseFont.IDENTITY_H;
		}
	}

	private void writePDF(InputStream srcLayout, OutputStream destination)
		throws IOException, DocumentException
	{
		PdfReader reader = new PdfReader(srcLayout);

		try
		{
			// Selects every page. For example, 3 pages gives "1-3".
			String pageSelection = "1-" + reader.getNumberOfPages();
			reader.selectPages(pageSelection);

			// The stamper copies the read-back PDF to the destination. The wrapper keeps close()
			// from closing the caller's stream.
			PdfStamper stamper = new PdfStamper(reader, new NoCloseWrapper(destination));
			stamper.close();
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * Forwards writes and flushes to the wrapped stream. close() only flushes, so the wrapped
	 * stream stays open.
	 */
	private static class NoCloseWrapper extends OutputStream
	{
		private final OutputStream m_os;

		NoCloseWrapper(OutputStream os)
		{
			m_os = os;
		}
		public void write(int b) throws IOException
		{
			m_os.write(b);
		}

		public void write(byte[] b) throws IOException
		{
			m_os.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			m_os.write(b, off, len);
		}
		public void flush() throws IOException
		{
			m_os.flush();
		}
		public void close() throws IOException
		{
			m_os.flush();
		}
	}

	private void setPageSizeAndMargins(Document PDF, PageFormat fmt)
		throws DocumentException
	{
		com.lowagie.text.Rectangle pageSize =
			new com.lowagie.text.Rectangle(
				(float) fmt.getWidth(),
				(float) fmt.getHeight());

		float marginLeft = (float) fmt.getImageableX();
		float marginTop = (float) fmt.getImageableY();
		// The right margin is the width left over after the left margin and the imageable width.
		// For example, 612 - 468 - 72 = 72.
		float marginRight =
			(float) (fmt.getWidth() - fmt.getImageableWidth() - marginLeft);
		float marginBottom =
			(float) (fmt.getHeight() - fmt.getImageableHeight() - marginTop);

		boolean rc;

		// iText reports a refused size or margin change by returning false. That result is turned
		// into a DocumentException.
		rc = PDF.setPageSize(pageSize);
		if (!rc)
		{
			throw new DocumentException(
				"com.lowagie.text.Document.setPageSize returned false.");
		}

		rc = PDF.setMargins(marginLeft, marginRight, marginTop, marginBottom);
		if (!rc)
		{
			throw new DocumentException(
				"com.lowagie.text.Document.setMargins returned false.");
		}

	}

	public void setJobName(String jobName)
	{
		// A null name is rejected, so getJobName returns null only before a name is first set.
		if (null == jobName)
			throw new NullPointerException("jobName cannot be null");
		m_jobName = jobName;
	}

	public String getJobName()
	{
		return m_jobName;
	}

	public String getUserName()
	{
		return System.getProperty("user.name");
	}

	public void cancel()
	{
	}
}
