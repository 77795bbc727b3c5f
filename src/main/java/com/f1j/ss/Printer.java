/*
 * Prints a sheet's print region page by page and draws each page's header and footer. Call init
 * before getNumPages or print: init builds the print region, title areas and painter. getNumPages
 * splits each print area into column and row pages, shrinking the scale when fit-to-page demands
 * it. print maps a page number to one area's column and row span and paints it. All public entry
 * points hold the lock and release it in finally blocks.
 */
package com.f1j.ss;

import com.f1j.drawing.ClientPainter;
import com.f1j.drawing.ClientPrinter;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.util.CharBuffer;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.F1PrintException;
import com.f1j.util.FormatBuffer;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

public class Printer extends com.f1j.mvc.Printer<DC>
		implements ClientPrinter<DC>
{
	/**
	 * Created lazily by getPainter and shared by init, page counting and printing; getPrintRect
	 * and print dereference it directly.
	 */
	private transient Painter m_painter;
	private transient BookImpl book;
	private transient SheetImpl sheet;
	/**
	 * Filled by init: the areas to print and the whole-row or whole-column title areas repeated on
	 * each page.
	 */
	private transient Region m_printRegion, m_printTitles;
	private transient int m_nPrintPages;
	private transient Rect m_printRect = new Rect();
	private transient Rect m_printableRect = new Rect();
	private transient Rect m_clipRect = new Rect();
	private transient int m_unprintableWidth, m_unprintableHeight;
	private transient int m_printableWidth, m_printableHeight;
	/**
	 * One entry per print-region area, rebuilt by calcPrintPages; setPrintPage walks it to turn a
	 * global page number into an area and a page within it.
	 */
	private transient RCPageRange[] m_pageRanges;
	/**
	 * Three parallel buffers and their font runs, indexed left 0, center 1, right 2, refilled for
	 * every header or footer.
	 */
	private transient CharBuffer[] m_buffer;
	private transient MFTextRuns[] m_mfTextRuns;
	View view;

	public Printer(View a_view, boolean a_detailed, Object a_dlg)
	{
		super(a_view.getAdapter(),  a_view, a_view.getSheet().m_printInfo,
				a_detailed, a_dlg);
		view = a_view;
		book = a_view.getBook();
		sheet = a_view.getSheet();
	}

	public void filePrint(boolean preview)
		throws F1PrintException, F1Exception
	{
		// Recalculation and init run under the lock, so the sheet cannot change between computing
		// the print region and printing.
		getLock();
		try
		{
			childIsActive();
			update();

			init();
			super.filePrint(preview, true, null);
		}
		finally
		{
			releaseLock();
		}
	}

	public void init()
		throws F1PrintException
	{
		sheet.getPrintRegion(m_printRegion = new Region());
		if (m_printRegion.getAreaCount() == 0)
			throw new F1PrintException(F1PrintException.eNothingToPrint);

		sheet.getPrintTitles(m_printTitles = new Region());

		Painter l_painter = getPainter();
		l_painter.init(sheet, view.getBookViewInfo(), view, view.getAdapter(),
				true, true);

		l_painter.m_bNoColor = sheet.m_printInfo.m_bNoColor;

		if (sheet.m_printInfo.m_bFitToPage)
			l_painter.ignorePageBreaks();
	}

	public ClientPainter getClientPainter()
	{
		return getPainter();
	}

	public Rect getPrintClipRect()
	{
		return m_clipRect;
	}

	public Rect getPrintRect()
	{
		return m_painter.m_rect;
	}

	/**
	 * On any failure, including a print rect with no area, this reports zero pages instead of
	 * throwing.
	 */
	public int getNumPages(DC dc)
	{
		getLock();
		try
		{
			// Resets the scale from the print settings before counting, because a fit-to-page
			// count lowers m_nScale step by step.
			m_painter.m_nScale = sheet.m_printInfo.getScale();
			calcPrintPages(dc);
		}
		catch (Throwable e)
		{
			m_nPrintPages = 0;
		}
		finally
		{
			releaseLock();
		}
		return m_nPrintPages;
	}

	public boolean isCanceled()
	{
		return super.isCanceled();
	}
	
	public void print(DC dc, int nPage)
	{
		getLock();
		try
		{
			setPrintRects(dc);
			setPrintPage(nPage);
			// draw header
			int nY = inch2DevY(dc, sheet.m_printInfo.getHeaderMargin()) - m_unprintableWidth;
			if (nY < 0)
				nY = 0;
			drawHdrFtr(dc, m_printableRect, true, nY,
					sheet.m_printInfo.m_header, nPage, m_nPrintPages);
			// draw footer
			nY = m_printableHeight
					- inch2DevY(dc, sheet.m_printInfo.getFooterMargin())
					+ m_unprintableHeight;
			// The footer line is measured up from the paper bottom by the footer margin and
			// clamped to the paper height.
			if (nY > m_printableHeight)
				nY = m_printableHeight;
			drawHdrFtr(dc, m_printableRect, false, nY, sheet.m_printInfo.m_footer,
					nPage, m_nPrintPages);
			m_painter.checkLayout(71);
			Rect rect = new Rect(0, 0, m_painter.m_colList.m_nEndPos + 1,
					m_painter.m_rowList.m_nEndPos + 1);
			int nX = m_printRect.left;
			nY = m_printRect.top;
			// Centering shifts the origin by half the space left over: with a 1000-unit print
			// width and a 700-unit laid-out page, nX moves by 150.
			if (sheet.m_printInfo.m_bHCenter)
				nX += (m_painter.m_rect.right - rect.right) / 2;
			if (sheet.m_printInfo.m_bVCenter)
				nY += (m_painter.m_rect.bottom - rect.bottom) / 2;
			dc.setViewportOrg(nX, nY);
			m_clipRect.copy(rect);
			
			// When headings are printed, the clip starts after them, so cell content cannot paint
			// over the heading strip.
			if (sheet.m_printInfo.isShowRowHeading())
				m_clipRect.left = m_painter.m_colList.m_nHdrPos2;
			if (sheet.m_printInfo.isShowColHeading())
				m_clipRect.top = m_painter.m_rowList.m_nHdrPos2;

			m_painter.paint(m_painter.m_rect.left, m_painter.m_rect.top,
					m_painter.m_rect.getWidth(), m_painter.m_rect.getHeight());

			super.print(dc, nPage);

			// The border is four filled strips one point thick, offset by half a point so they
			// straddle the edges of the printed area.
			if (sheet.m_printInfo.isShowGridLines()
					|| sheet.m_printInfo.isShowRowHeading()
					|| sheet.m_printInfo.isShowColHeading())
			{
				// Draw rectangle around area
				int nXu2 = m_painter.m_nPixelsPerPointX;
				int nYu2 = m_painter.m_nPixelsPerPointY;
				int nXu4 = m_painter.m_nPixelsPerHalfPointX;
				int nYu4 = m_painter.m_nPixelsPerHalfPointY;

				dc.blackness(rect.left - nXu2 / 2, rect.top - nYu2 / 2,
						rect.right - rect.left + (nXu2 - nXu4), nYu2);
				dc.blackness(rect.left - nXu2 / 2, rect.bottom - nYu4,
						rect.right - rect.left + (nXu2 - nXu4), nYu2);
				dc.blackness(rect.left - nXu2 / 2, rect.top - nYu2 / 2, nXu2,
						rect.bottom - rect.top + (nYu2 - nYu4));
				dc.blackness(rect.right - nXu4, rect.top - nYu2 / 2, nXu2, rect.bottom
						- rect.top + (nYu2 - nYu4));
			}

			// Releases the painter's per-page state; the next print call sets it up again through
			// setPrintRects.
			m_painter.unInit();
		}
		finally
		{
			releaseLock();
		}
	}

	Painter getPainter()
	{
		if (m_painter == null)
			m_painter = new Painter();
		return m_painter;
	}

	/**
	 * Splits the visible row or column indexes a_rc1..a_rc2 into pages. Each pass lays out from
	 * the first visible index and records the span that fits as one page. Hidden indexes at either
	 * end of a page are skipped, so no page starts on a hidden one. If every index is hidden, no
	 * page is added.
	 */
	private void calcPrintPages(RCList a_rcList, RCPageList a_pageList, int a_rc1, int a_rc2)
	throws F1Exception
	{
		assert a_rc1 >= 0 && a_rc2 <= a_rcList.m_nLastRC && a_rc1 <= a_rc2;
		a_rcList.setMaxRC(a_rc2);
		int rc = a_rc1;
		do
		{
			// ignore hidden rc's at the begining of the page
			while (rc <= a_rc2 && !a_rcList.isVisible(rc))
				rc++;
			if (rc <= a_rc2)
				a_rcList.layoutFromStart(rc);
			else
				break;

			a_rcList.layout();
			a_pageList.addItem(a_rcList.m_rc1.getRC(), a_rcList.m_nRC2);
			assert a_rcList.m_nRC2 >= rc;
			// The assert above guarantees progress: each page holds at least one index, so the
			// loop ends.
			rc = a_rcList.m_nRC2 + 1;

			//ignore hidden rc's at the end of the page
			while (rc <= a_rc2 && !a_rcList.isVisible(rc))
				rc++;
		} while (rc <= a_rc2);
	}

	private void calcPrintPages(DC dc) throws F1Exception
	{
		assert m_painter != null;
		setPrintRects(dc);

		// A margin setting that leaves no printable width or height gives zero pages without
		// running the layout.
		if (m_printRect.left >= m_printRect.right
				|| m_printRect.top >= m_printRect.bottom)
		{
			m_nPrintPages = 0;
			return;
		}

		m_painter.m_rect.right = m_painter.m_colList.m_nPos2 = m_printRect.right
				- m_printRect.left;
		m_painter.m_rect.bottom = m_painter.m_rowList.m_nPos2 = m_printRect.bottom
				- m_printRect.top;

		// Each pass counts pages at the current scale. With fit-to-page set and a limit of 1 page
		// wide, 3 column pages at scale 100 forces scale 99 and a new pass. This repeats until it
		// fits or the scale reaches 10.
		while(true)
		{
			int nPages = 0;
			int maxRows = 0;
			int l_maxCols = 0;

			m_pageRanges = new RCPageRange[m_printRegion.getAreaCount()];
			// Title rows or columns are set as fixed on the row and column lists, so each page
			// reserves room for them before the page split.
			for (int x = 0; x < m_printTitles.getAreaCount(); x++)
			{
				TArea area = m_printTitles.getArea(x);
				if (area.isWholeRows())
					m_painter.m_rowList.setFixedRCs(area.getRow1(), area.getNrRows());
				else if (area.isWholeCols())
					m_painter.m_colList.setFixedRCs(area.getCol1(), area.getNrCols());
			}

			for (int nRange = 0; nRange < m_printRegion.getAreaCount(); nRange++)
			{
				RCPageRange range = m_pageRanges[nRange];
				if (range == null)
					range = m_pageRanges[nRange] = new RCPageRange();
				TArea area = m_printRegion.getArea(nRange);
				calcPrintPages(m_painter.m_colList, range.m_colPages, area.getCol1(),
						area.getCol2());
				calcPrintPages(m_painter.m_rowList, range.m_rowPages, area.getRow1(),
						area.getRow2());

				if (range.m_rowPages.getSize() > maxRows)
					maxRows = range.m_rowPages.getSize();

				if (range.m_colPages.getSize() > l_maxCols)
					l_maxCols = range.m_colPages.getSize();

				// An area's pages form a grid: 2 column pages by 3 row pages gives 6 pages.
				range.m_nPages = range.m_colPages.getSize()	* range.m_rowPages.getSize();
				nPages += range.m_nPages;
			}

			// stop when the minimum scale is reached or the pages fit the requested page counts
			if (m_painter.m_nScale <= 10 || sheet.m_printInfo.m_bFitToPage == false
					|| (sheet.m_printInfo.m_iFitHeight < 1 || maxRows <= sheet.m_printInfo.m_iFitHeight)
							&& (sheet.m_printInfo.m_iFitWidth < 1 || l_maxCols <= sheet.m_printInfo.m_iFitWidth))
			{
				m_nPrintPages = nPages;
				break;
			}
			m_painter.m_nScale--;
			m_painter.setRes();
		}
	}

	private void setPrintPage(int nPage)
	{
		assert m_painter != null;
		int nRange = 0;
		// Subtracts whole areas first: with areas of 4 and 6 pages, page 5 becomes page 1 of the
		// second area.
		while (nPage >= m_pageRanges[nRange].m_nPages)
		{
			nPage -= m_pageRanges[nRange].m_nPages;
			nRange++;
		}
		RCPageRange range = m_pageRanges[nRange];
		int iCol, iRow;
		// Left-to-right order runs across before down. With 2 column pages, page 1 is column 1,
		// row 0. Otherwise it runs down before across: with 3 row pages, page 1 is column 0, row
		// 1.
		if (sheet.m_printInfo.m_bLeftToRight)
		{
			iCol = nPage % range.m_colPages.getSize();
			iRow = nPage / range.m_colPages.getSize();
		}
		else
		{
			iCol = nPage / range.m_rowPages.getSize();
			iRow = nPage % range.m_rowPages.getSize();
		}
		RCPageItem pi = range.m_colPages.getPageItem(iCol);
		// The layout for the chosen span starts at its first index and stops at its last one.
		m_painter.m_colList.layoutFromStart(pi.m_nRC1);
		m_painter.m_colList.setMaxRC(pi.m_nRC2);
		pi = range.m_rowPages.getPageItem(iRow);
		m_painter.m_rowList.layoutFromStart(pi.m_nRC1);
		m_painter.m_rowList.setMaxRC(pi.m_nRC2);
	}

    private void childIsActive()
    {
        view.getAdapter().childIsActive();
    }

	private void update()
	{
		// Brings formula values up to date before anything is printed.
		book.checkRecalc(true);
	}

	// ********************* PRINTER HELPERS *************************** //

	// Clients should use the public interface

	private Font m_fntNew = null;

	/**
	 * Font given to the most recent run; toggle codes flip its attributes, and new pending fonts
	 * start as a copy of it.
	 */
	private Font m_fntLastOne = null;

	private int m_i3QtrInch;

	/**
	 * Creates the pending font on demand by cloning the last run's font, or the book default if no
	 * run has one yet. Several codes in a row then change the same pending font.
	 */
	private Font getFont()
	{
		if (m_fntNew == null)
			if (m_fntLastOne == null)
				m_fntNew = book.getDefaultFont().clone(null);
			else
				m_fntNew = m_fntLastOne.clone(null);
		return m_fntNew;
	}

	private void setFontBold(boolean bold)
	{
		getFont().setBold(bold);
	}

	private void setFontItalic(boolean italic)
	{
		getFont().setItalic(italic);
	}

	private void setFontUnderline(boolean underline)
	{
		getFont().setUnderline(
				underline ? UnderlineStyle.SINGLE : UnderlineStyle.NONE);
	}

	private void setFontStrikeout(boolean strikeout)
	{
		getFont().setStrikeout(strikeout);
	}

	private void setFontName(String fontName)
	{
		getFont().setName(fontName);
	}

	/**
	 * Appends text to one section. A pending font covers only the characters just added, then
	 * becomes the last font and is cleared.
	 */
	private void append(int nBuffer, String s)
	{
		if (s != null)
		{
			m_buffer[nBuffer].append(s);
			if (m_fntNew != null)
			{
				int nEnd = m_buffer[nBuffer].length();
				int nStart = nEnd - s.length();
				int nChars = s.length();
				m_mfTextRuns[nBuffer].setFont(m_fntNew, nStart, nChars, nEnd);
				m_fntLastOne = m_fntNew;
				m_fntNew = null;
			}
		}
	}

	/**
	 * Parses a header or footer format string. A '&' followed by a code switches section, toggles
	 * a font attribute relative to the last font, or inserts a field. Other characters are copied
	 * as they are. Once a field has been inserted, font codes are ignored until a section code
	 * sets bAutoFont again.
	 */
	private void drawHdrFtr(DC dc, Rect rect, boolean isHeader, int nY, String fmt,
			int nPage, int nPages)
	{
		// Page numbers are one-based under auto numbering; otherwise they count from the
		// configured start page.
		int nActPage = nPage + (sheet.m_printInfo.isAutoPageNumbering() ? 1 : sheet.m_printInfo.getStartPageNumber());
		StringParser p = book.getGroup().getStringParser(fmt);

		if (m_mfTextRuns == null)
		{
			m_buffer = new CharBuffer[3];
			m_mfTextRuns = new MFTextRuns[3];
		}

		// Buffers and runs are recreated on every call, so no text carries over from the previous
		// header or footer.
		for (int i = 0; i < 3; i++)
		{
			m_buffer[i] = new CharBuffer();
			m_mfTextRuns[i] = new MFTextRuns();
			m_mfTextRuns[i].setFont(book.getDefaultFont().clone(
					book.getNullCopyInfo()));
		}

		boolean bAutoFont = true;
		int nBuffer = 1; // default Center
		m_fntNew = null;
		m_fntLastOne = null;
		char c = 0;
		while ((c = p.getNextChar()) != 0)
			switch(c)
			{
			case '&':
			{
				c = p.getNextChar();
				switch (Character.toUpperCase(c))
				{
				case 'U':
					if (bAutoFont)
						setFontUnderline(m_fntLastOne == null ? true
								: m_fntLastOne.getUnderline() == UnderlineStyle.NONE);
					break;
				case 'E':
					break;
				case 'H':
					break;
				case 'B':
					if (bAutoFont)
						setFontBold(m_fntLastOne == null ? true : !m_fntLastOne
								.isBold());
					break;
				case 'I':
					if (bAutoFont)
						setFontItalic(m_fntLastOne == null ? true : !m_fntLastOne
								.isItalic());
					break;
				case 'S':
					if (bAutoFont)
						setFontStrikeout(m_fntLastOne == null ? true : !m_fntLastOne
								.isStrikeout());
					break;
				case 'O':
					break;
				case 'X':
					break;
				case 'Y':
					break;
				case 'D':
				case 'T':
				{
					DateTime dt = new DateTime();
					ValueFormat fm;
					if (Character.toUpperCase(c) == 'D')
					{
						dt.getDate(book.getGroup());
						dt.dateToNumber();
						fm = book.getStyleSheetImpl().getStandardValueFormat(14);
					}
					else
					{
						dt.getTime(book.getGroup());
						dt.timeToNumber(true);
						fm = book.getStyleSheetImpl().getStandardValueFormat(
								sheet.getBook().getGroup().getExtendedLocaleInfo()
										.getPreferredTimeFormatIndex(false));
					}
					Value value = new Value();
					value.setValue(dt.m_nNumber);
					FormatBuffer fb = new FormatBuffer();
					fm.format(book.getGroup(), value, fb);
					append(nBuffer, fb.toString());
					bAutoFont = false;
				}
					break;
				case 'P':
					c = p.getNextCharWithoutAdvance();
					int iPage = nActPage;
					// A sign after &P adds an offset: on page 3, "&P+2" prints 5.
					if ((c == '-' || c == '+') && p.clipInt())
						iPage += p.m_nInt;

					append(nBuffer, Integer.toString(iPage));
					bAutoFont = false;
					break;
				case 'N':
					append(nBuffer, Integer.toString(nPages));
					break;
				case 'F':
					append(nBuffer, book.getName());
					bAutoFont = false;
					break;
				case 'A':
					append(nBuffer, sheet.getName());
					bAutoFont = false;
					break;
				case 'C':
					bAutoFont = true;
					nBuffer = 1;
					break;
				case 'L':
					bAutoFont = true;
					nBuffer = 0;
					break;
				case 'R':
					bAutoFont = true;
					nBuffer = 2;
					break;
				case '&':
					bAutoFont = false;
					append(nBuffer, "&");
					break;
				case '"': // font name
				{
					// Reads "&\"name,style\"": the part before the comma sets the font name. A
					// style of Regular, Bold, Italic or Bold Italic sets bold and italic; any
					// other style changes nothing.
					int nStart = p.m_nNext;
					c = p.getNextChar();
					while (c != 0)
					{
						if (c == ',')
						{
							if (bAutoFont)
								setFontName(p.getString(nStart, p.m_nNext - nStart - 1));
							nStart = p.m_nNext;
						}
						else if (c == '"')
						{
							if (bAutoFont)
							{
								String name = p.getString(nStart, p.m_nNext - nStart - 1);
								if (name.equalsIgnoreCase("Regular"))
								{
									setFontBold(false);
									setFontItalic(false);
								}
								else if (name.equalsIgnoreCase("Bold"))
								{
									setFontBold(true);
									setFontItalic(false);
								}
								else if (name.equalsIgnoreCase("Italic"))
								{
									setFontBold(false);
									setFontItalic(true);
								}
								else if (name.equalsIgnoreCase("Bold Italic"))
								{
									setFontBold(true);
									setFontItalic(true);
								}
							}
							break;
						}
						c = p.getNextChar();
					}
				}
					break;
				// A '&' at the end of the string backs up, so the outer loop reads the terminating
				// zero and stops.
				case 0:
					p.backup();
					break;
				default:
					// Any other code is read as a point size: "&12" sets the height to 240 twips.
					p.backup();
					if (p.clipInt() && bAutoFont)
						getFont().setHeightTwips(p.m_nInt * 20);
					break;
				}
			}
				break;
			default:
				append(nBuffer, Character.toString(c));
				break;
			}
		// Only sections with text are drawn. Each is inset three quarters of an inch and aligned
		// by the flag for its section. A header is pinned at nY from the top, a footer at nY from
		// the bottom.
		for (int x = 0; x < 3; x++)
			if (m_buffer[x].getLength() != 0)
			{
				Rect _rect = new Rect(rect.left + m_i3QtrInch, rect.top + m_i3QtrInch,
						rect.right - m_i3QtrInch, rect.bottom - m_i3QtrInch);
				long nJustify = 0;
				switch(x)
				{
				case 0:
					nJustify = 1L;
					break;
				case 1:
					nJustify = 2L;
					break;
				default:
				case 2:
					nJustify = 4L;
					break;
				}
				if (isHeader)
				{
					_rect.top = nY;
					nJustify |= 0x10L;
				}
				else
				{
					_rect.bottom = nY;
					nJustify |= 0x40L;
				}
				m_painter.m_dc.drawText(m_buffer[x], _rect, nJustify|0x100L, m_mfTextRuns[x]);
			}
		// Returns the parser to the group it was obtained from.
		book.getGroup().release(p);
	}

	/**
	 * Derives all page geometry from the paper size and the margins, converted to device units.
	 * The unprintable offsets are zero here, so the margins map directly to the print rect. Each
	 * edge is clamped to the paper, and the painter's extent is set to the resulting width and
	 * height.
	 */
	private void setPrintRects(DC dc)
	{
		m_i3QtrInch = inch2DevX(dc, 0.75);
		m_printableWidth = pts2DevX(dc, getPaperWidth());
		m_printableHeight = pts2DevY(dc, getPaperHeight());
		m_unprintableWidth = 0;
		m_unprintableHeight = 0;

		m_printableRect.set(0, 0, m_printableWidth, m_printableHeight);

		m_printRect.left = pts2DevX(dc, getLeftMargin()) - m_unprintableWidth;
		m_printRect.top = pts2DevY(dc, getTopMargin()) - m_unprintableHeight;
		m_printRect.right = m_printableWidth - pts2DevX(dc, getRightMargin())
				+ m_unprintableWidth;
		m_printRect.bottom = m_printableHeight - pts2DevY(dc, getBottomMargin())
				+ m_unprintableHeight;

		if (m_printRect.left < 0)
			m_printRect.left = 0;
		if (m_printRect.top < 0)
			m_printRect.top = 0;
		if (m_printRect.right > m_printableWidth)
			m_printRect.right = m_printableWidth;
		if (m_printRect.bottom > m_printableHeight)
			m_printRect.bottom = m_printableHeight;

		m_painter.init(dc);
		m_painter.m_rect.right = m_painter.m_colList.m_nPos2 = m_printRect.right
				- m_printRect.left;
		m_painter.m_rect.bottom = m_painter.m_rowList.m_nPos2 = m_printRect.bottom
				- m_printRect.top;
	}
}
