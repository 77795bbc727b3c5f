package com.f1j.mvc;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.RWBase;

/**
 * The print settings of a model: paper, orientation, margins, scaling, page numbering and copies.
 * Margins are in inches and paper sizes in twips. The paper is given by its media code, the codes
 * of the printers' paper sizes from kPaperLetter to kPaperFanfoldLglGerman, or by a width and a
 * height of its own, when the code is 0. Every setter calls modified() when the value changes;
 * the fields are set directly by the readers of documents.
 */
public class PrintInfo extends Obj
{
	public static final short kPaperLetter = 1;
	public static final short kPaperA4 = 9;
	public static final short kPaperFanfoldLglGerman = 41;

	/**
	 * Width and height of each media code, in inches where a size is given in inches and in
	 * millimetres (negative) where it is given in millimetres. Entry 0 is code 1.
	 */
	private static final double[][] s_media = {
		{ 8.5, 11 },		// 1 letter
		{ 8.5, 11 },		// 2 letter small
		{ 11, 17 },			// 3 tabloid
		{ 17, 11 },			// 4 ledger
		{ 8.5, 14 },		// 5 legal
		{ 5.5, 8.5 },		// 6 statement
		{ 7.25, 10.5 },		// 7 executive
		{ -297, -420 },		// 8 A3
		{ -210, -297 },		// 9 A4
		{ -210, -297 },		// 10 A4 small
		{ -148, -210 },		// 11 A5
		{ -250, -354 },		// 12 B4
		{ -182, -257 },		// 13 B5
		{ 8.5, 13 },		// 14 folio
		{ -215, -275 },		// 15 quarto
		{ 10, 14 },			// 16 10x14
		{ 11, 17 },			// 17 11x17
		{ 8.5, 11 },		// 18 note
		{ 3.875, 8.875 },	// 19 envelope #9
		{ 4.125, 9.5 },		// 20 envelope #10
		{ 4.5, 10.375 },	// 21 envelope #11
		{ 4.75, 11 },		// 22 envelope #12
		{ 5, 11.5 },		// 23 envelope #14
		{ 17, 22 },			// 24 C sheet
		{ 22, 34 },			// 25 D sheet
		{ 34, 44 },			// 26 E sheet
		{ -110, -220 },		// 27 envelope DL
		{ -162, -229 },		// 28 envelope C5
		{ -324, -458 },		// 29 envelope C3
		{ -229, -324 },		// 30 envelope C4
		{ -114, -162 },		// 31 envelope C6
		{ -114, -229 },		// 32 envelope C65
		{ -250, -353 },		// 33 envelope B4
		{ -176, -250 },		// 34 envelope B5
		{ -176, -125 },		// 35 envelope B6
		{ -110, -230 },		// 36 envelope Italy
		{ 3.875, 7.5 },		// 37 envelope Monarch
		{ 3.625, 6.5 },		// 38 envelope 6 3/4
		{ 14.875, 11 },		// 39 US standard fanfold
		{ 8.5, 12 },		// 40 German standard fanfold
		{ 8.5, 13 },		// 41 German legal fanfold
	};

	public boolean m_bLandscape;
	public boolean m_bNoColor;
	public boolean m_bHCenter;
	public boolean m_bVCenter;
	public boolean m_bLeftToRight;
	public boolean m_bFitToPage;
	public boolean m_bAutoPageNumbering;
	/** Set when the settings were never given by a printer, as in a new document. */
	public boolean m_bNew;

	public short m_sPaperSize;
	/** The paper's size in twips when m_sPaperSize is 0. */
	public int m_iPaperWidth;
	public int m_iPaperHeight;

	public double m_dLeftMargin;
	public double m_dRightMargin;
	public double m_dTopMargin;
	public double m_dBottomMargin;
	public double m_dHeaderMargin;
	public double m_dFooterMargin;

	/** The percentage the pages are printed at. */
	public int m_iScale;
	/** How many pages wide and high the print is fitted to; 0 leaves that direction free. */
	public int m_iFitWidth;
	public int m_iFitHeight;
	/** The number of the first page, when the pages are not numbered automatically. */
	public int m_iPageStart;
	public int m_iNumCopies;
	/** The printer's resolution across and down, in dots per inch; 0 if not known. */
	public short m_sRes;
	public short m_sVRes;

	public PrintInfo()
	{
		setDefaults(false);
	}

	/**
	 * The fields are filled by copy().
	 */
	protected PrintInfo(PrintInfo printInfo, CopyInfo copyInfo)
	{
		super(printInfo, copyInfo);
	}

	public Mutable newInstance(CopyInfo copyInfo)
	{
		return new PrintInfo(this, copyInfo);
	}

	public void copy(Const source, CopyInfo copyInfo)
	{
		PrintInfo pi = (PrintInfo)source;

		m_bLandscape = pi.m_bLandscape;
		m_bNoColor = pi.m_bNoColor;
		m_bHCenter = pi.m_bHCenter;
		m_bVCenter = pi.m_bVCenter;
		m_bLeftToRight = pi.m_bLeftToRight;
		m_bFitToPage = pi.m_bFitToPage;
		m_bAutoPageNumbering = pi.m_bAutoPageNumbering;
		m_bNew = pi.m_bNew;
		m_sPaperSize = pi.m_sPaperSize;
		m_iPaperWidth = pi.m_iPaperWidth;
		m_iPaperHeight = pi.m_iPaperHeight;
		m_dLeftMargin = pi.m_dLeftMargin;
		m_dRightMargin = pi.m_dRightMargin;
		m_dTopMargin = pi.m_dTopMargin;
		m_dBottomMargin = pi.m_dBottomMargin;
		m_dHeaderMargin = pi.m_dHeaderMargin;
		m_dFooterMargin = pi.m_dFooterMargin;
		m_iScale = pi.m_iScale;
		m_iFitWidth = pi.m_iFitWidth;
		m_iFitHeight = pi.m_iFitHeight;
		m_iPageStart = pi.m_iPageStart;
		m_iNumCopies = pi.m_iNumCopies;
		m_sRes = pi.m_sRes;
		m_sVRes = pi.m_sVRes;

		super.copy(source, copyInfo);
	}

	/**
	 * Sets the defaults: letter paper, or A4 where the measures are metric, portrait, three
	 * quarters of an inch left and right, an inch at top and bottom, half an inch for header and
	 * footer, at full size, pages numbered from 1, one copy.
	 */
	public void init(BasicLocaleInfo localeInfo, boolean bIsMetric)
	{
		setDefaults(bIsMetric);
	}

	private void setDefaults(boolean bIsMetric)
	{
		m_bLandscape = false;
		m_bNoColor = false;
		m_bHCenter = false;
		m_bVCenter = false;
		m_bLeftToRight = false;
		m_bFitToPage = false;
		m_bAutoPageNumbering = true;
		m_bNew = true;
		m_sPaperSize = bIsMetric ? kPaperA4 : kPaperLetter;
		m_iPaperWidth = 0;
		m_iPaperHeight = 0;
		m_dLeftMargin = 0.75;
		m_dRightMargin = 0.75;
		m_dTopMargin = 1;
		m_dBottomMargin = 1;
		m_dHeaderMargin = 0.5;
		m_dFooterMargin = 0.5;
		m_iScale = 100;
		m_iFitWidth = 1;
		m_iFitHeight = 1;
		m_iPageStart = 1;
		m_iNumCopies = 1;
		m_sRes = 0;
		m_sVRes = 0;
	}

	/**
	 * Called when a setting has changed. Nothing is told here.
	 */
	public void modified()
	{
	}

	/**
	 * The width of the paper of a media code, in twips; 0 for an unknown code.
	 */
	public static int getWidthForMedia(short media)
	{
		return media < kPaperLetter || media > kPaperFanfoldLglGerman ? 0 : toTwips(s_media[media - 1][0]);
	}

	public static int getHeightForMedia(short media)
	{
		return media < kPaperLetter || media > kPaperFanfoldLglGerman ? 0 : toTwips(s_media[media - 1][1]);
	}

	private static int toTwips(double size)
	{
		return (int)Math.round(size < 0 ? -size * 1440 / 25.4 : size * 1440);
	}

	// paper

	public short getPaperSize()
	{
		return m_sPaperSize;
	}

	public void setPaperSize(short paperSize)
	{
		if (m_sPaperSize != paperSize)
		{
			setPaperSizeFromRead(paperSize);
			modified();
		}
	}

	/**
	 * Sets the media code as read from a document, without calling modified().
	 */
	public void setPaperSizeFromRead(short paperSize)
	{
		m_sPaperSize = paperSize;
		m_iPaperWidth = 0;
		m_iPaperHeight = 0;
	}

	/**
	 * Sets a paper of its own, in twips.
	 */
	public void setPaperSize(int width, int height)
	{
		m_sPaperSize = 0;
		m_iPaperWidth = width;
		m_iPaperHeight = height;
		modified();
	}

	/**
	 * The width of the paper in portrait, in twips.
	 */
	public int getPaperWidth()
	{
		return m_sPaperSize == 0 ? m_iPaperWidth : getWidthForMedia(m_sPaperSize);
	}

	public int getPaperHeight()
	{
		return m_sPaperSize == 0 ? m_iPaperHeight : getHeightForMedia(m_sPaperSize);
	}

	public boolean isLandscape()
	{
		return m_bLandscape;
	}

	public void setLandscape(boolean bLandscape)
	{
		if (m_bLandscape != bLandscape)
		{
			m_bLandscape = bLandscape;
			modified();
		}
	}

	public boolean isNoColor()
	{
		return m_bNoColor;
	}

	public void setNoColor(boolean bNoColor)
	{
		if (m_bNoColor != bNoColor)
		{
			m_bNoColor = bNoColor;
			modified();
		}
	}

	// margins, in inches

	public double getLeftMargin()
	{
		return m_dLeftMargin;
	}

	public void setLeftMargin(double margin)
	{
		if (m_dLeftMargin != margin)
		{
			m_dLeftMargin = margin;
			modified();
		}
	}

	public double getRightMargin()
	{
		return m_dRightMargin;
	}

	public void setRightMargin(double margin)
	{
		if (m_dRightMargin != margin)
		{
			m_dRightMargin = margin;
			modified();
		}
	}

	public double getTopMargin()
	{
		return m_dTopMargin;
	}

	public void setTopMargin(double margin)
	{
		if (m_dTopMargin != margin)
		{
			m_dTopMargin = margin;
			modified();
		}
	}

	public double getBottomMargin()
	{
		return m_dBottomMargin;
	}

	public void setBottomMargin(double margin)
	{
		if (m_dBottomMargin != margin)
		{
			m_dBottomMargin = margin;
			modified();
		}
	}

	public double getHeaderMargin()
	{
		return m_dHeaderMargin;
	}

	public void setHeaderMargin(double margin)
	{
		if (m_dHeaderMargin != margin)
		{
			m_dHeaderMargin = margin;
			modified();
		}
	}

	public double getFooterMargin()
	{
		return m_dFooterMargin;
	}

	public void setFooterMargin(double margin)
	{
		if (m_dFooterMargin != margin)
		{
			m_dFooterMargin = margin;
			modified();
		}
	}

	public boolean isHCenter()
	{
		return m_bHCenter;
	}

	public void setHCenter(boolean bCenter)
	{
		if (m_bHCenter != bCenter)
		{
			m_bHCenter = bCenter;
			modified();
		}
	}

	public boolean isVCenter()
	{
		return m_bVCenter;
	}

	public void setVCenter(boolean bCenter)
	{
		if (m_bVCenter != bCenter)
		{
			m_bVCenter = bCenter;
			modified();
		}
	}

	// scaling

	public int getScale()
	{
		return m_iScale;
	}

	public void setScale(int scale)
	{
		if (m_iScale != scale)
		{
			setScaleDirect(scale);
			modified();
		}
	}

	/**
	 * Sets the scale as read from a document, without calling modified().
	 */
	public void setScaleDirect(int scale)
	{
		m_iScale = scale;
	}

	public boolean isFitToPage()
	{
		return m_bFitToPage;
	}

	public void setFitToPage(boolean bFit)
	{
		if (m_bFitToPage != bFit)
		{
			m_bFitToPage = bFit;
			modified();
		}
	}

	public int getFitWidth()
	{
		return m_iFitWidth;
	}

	public void setFitWidth(int pages)
	{
		if (m_iFitWidth != pages)
		{
			m_iFitWidth = pages;
			modified();
		}
	}

	public int getFitHeight()
	{
		return m_iFitHeight;
	}

	public void setFitHeight(int pages)
	{
		if (m_iFitHeight != pages)
		{
			m_iFitHeight = pages;
			modified();
		}
	}

	// pages

	/**
	 * Whether pages are printed across, then down.
	 */
	public boolean isLeftToRight()
	{
		return m_bLeftToRight;
	}

	public void setLeftToRight(boolean bLeftToRight)
	{
		if (m_bLeftToRight != bLeftToRight)
		{
			m_bLeftToRight = bLeftToRight;
			modified();
		}
	}

	public boolean isAutoPageNumbering()
	{
		return m_bAutoPageNumbering;
	}

	public void setAutoPageNumbering(boolean bAuto)
	{
		if (m_bAutoPageNumbering != bAuto)
		{
			m_bAutoPageNumbering = bAuto;
			modified();
		}
	}

	public int getStartPageNumber()
	{
		return m_iPageStart;
	}

	public void setStartPageNumber(int pageNumber)
	{
		if (m_iPageStart != pageNumber)
		{
			m_iPageStart = pageNumber;
			modified();
		}
	}

	public int getNumCopies()
	{
		return m_iNumCopies;
	}

	public void setNumCopies(int copies)
	{
		if (m_iNumCopies != copies)
		{
			setNumCopiesDirect(copies);
			modified();
		}
	}

	/**
	 * Sets the number of copies as read from a document, without calling modified().
	 */
	public void setNumCopiesDirect(int copies)
	{
		m_iNumCopies = copies;
	}

	/**
	 * The settings for a reader or writer of documents.
	 */
	public RWPrintInfo getRWPrintInfo(RWBase parent)
	{
		return new RWPrintInfoImpl(parent);
	}

	/**
	 * The settings as a reader or writer sees them: the setters write the fields directly and
	 * never call modified().
	 */
	protected class RWPrintInfoImpl extends RWBase implements RWPrintInfo
	{
		protected RWPrintInfoImpl(RWBase parent)
		{
			super(parent);
		}

		public short getPaperSize()
		{ return m_sPaperSize; }

		public void setPaperSize(short paperSize)
		{ setPaperSizeFromRead(paperSize); }

		public int getScale()
		{ return m_iScale; }

		public void setScale(int scale)
		{ m_iScale = scale; }

		public boolean isFitToPage()
		{ return m_bFitToPage; }

		public void setFitToPage(boolean fitToPage)
		{ m_bFitToPage = fitToPage; }

		public int getFitToWidth()
		{ return m_iFitWidth; }

		public void setFitToWidth(int pages)
		{ m_iFitWidth = pages; }

		public int getFitToHeight()
		{ return m_iFitHeight; }

		public void setFitToHeight(int pages)
		{ m_iFitHeight = pages; }

		public int getFirstPageNumber()
		{ return m_iPageStart; }

		public void setFirstPageNumber(int pageNumber)
		{ m_iPageStart = pageNumber; }

		public boolean isAutoPageNumbering()
		{ return m_bAutoPageNumbering; }

		public void setAutoPageNumbering(boolean auto)
		{ m_bAutoPageNumbering = auto; }

		public boolean isLandscape()
		{ return m_bLandscape; }

		public void setLandscape(boolean landscape)
		{ m_bLandscape = landscape; }

		public boolean isNoColor()
		{ return m_bNoColor; }

		public void setNoColor(boolean noColor)
		{ m_bNoColor = noColor; }

		public boolean isLeftToRight()
		{ return m_bLeftToRight; }

		public void setLeftToRight(boolean leftToRight)
		{ m_bLeftToRight = leftToRight; }

		public boolean isHorizontalCentered()
		{ return m_bHCenter; }

		public void setHorizontalCentered(boolean centered)
		{ m_bHCenter = centered; }

		public boolean isVerticalCentered()
		{ return m_bVCenter; }

		public void setVerticalCentered(boolean centered)
		{ m_bVCenter = centered; }

		public int getNumberOfCopies()
		{ return m_iNumCopies; }

		public void setNumberOfCopies(int copies)
		{ m_iNumCopies = copies; }

		public short getHorizontalDPI()
		{ return m_sRes; }

		public void setHorizontalDPI(short dpi)
		{ m_sRes = dpi; }

		public short getVerticalDPI()
		{ return m_sVRes; }

		public void setVerticalDPI(short dpi)
		{ m_sVRes = dpi; }

		public double getLeftPageMargin()
		{ return m_dLeftMargin; }

		public void setLeftPageMargin(double margin)
		{ m_dLeftMargin = margin; }

		public double getRightPageMargin()
		{ return m_dRightMargin; }

		public void setRightPageMargin(double margin)
		{ m_dRightMargin = margin; }

		public double getTopPageMargin()
		{ return m_dTopMargin; }

		public void setTopPageMargin(double margin)
		{ m_dTopMargin = margin; }

		public double getBottomPageMargin()
		{ return m_dBottomMargin; }

		public void setBottomPageMargin(double margin)
		{ m_dBottomMargin = margin; }

		public double getHeaderPageMargin()
		{ return m_dHeaderMargin; }

		public void setHeaderPageMargin(double margin)
		{ m_dHeaderMargin = margin; }

		public double getFooterPageMargin()
		{ return m_dFooterMargin; }

		public void setFooterPageMargin(double margin)
		{ m_dFooterMargin = margin; }
	}
}
