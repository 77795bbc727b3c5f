/*
 * Print settings for one sheet: gridline and heading flags, raw header and footer strings, a start
 * and end page, and row and column page breaks. Public setters store a field and then call
 * modified(), which marks the owning book as changed. The *Impl setters, setF1WindowInfo and the
 * RWPrintInfoImpl view write fields without that call. init resets the defaults, and copy
 * transfers the settings between instances.
 */
package com.f1j.ss;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Const;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;

/**
 * @exclude
 */
public class PrintInfo extends com.f1j.mvc.PrintInfo implements SizerInfo
{
	/**
	 * Both break lists are final and owned by this object, so clear and copy change these same
	 * instances.
	 */
	final PageBreaks m_rowBreaks = new PageBreaks(this);
	final PageBreaks m_colBreaks = new PageBreaks(this);

	boolean m_bShowGridLines;
	boolean m_bShowRowHeading;
	boolean m_bShowColHeading;

	// the raw header and footer strings

	String m_header;
	String m_footer;

	/**
	 * Both page indexes start at -1, and init restores -1.
	 */
	private int m_iStartPageIndex = -1;
	private int m_iEndPageIndex   = -1;

	int m_nCurPage;
	final SheetImpl m_sheet;

	PrintInfo(SheetImpl sheet)
	{
		m_sheet = sheet;
	}

	protected PrintInfo(PrintInfo that, com.f1j.util.CopyInfo copyInfo)
	{
		// Binds the new object to the destination copy of the sheet; the settings are filled in
		// later by copy.
		m_sheet = (SheetImpl)that.m_sheet.getDstCopy(copyInfo);
	}

	@Override
	public void clear()
	{
		m_footer = null;
		m_header = null;

		m_rowBreaks.clear();
		m_colBreaks.clear();
	}

	public PageBreaks getColBreaks()
	{ return m_colBreaks; }

	public int getEndPage()
	{ return m_iEndPageIndex; }

	public String getFooter()
	{ return m_footer; }

	public String getHeader()
	{ return m_header; }

	public PageBreaks getRowBreaks()
	{ return m_rowBreaks; }

	public int getStartPage()
	{ return m_iStartPageIndex; }

	@Override
	public boolean isShowColHeading()
	{ return m_bShowColHeading; }

	// for SizerInfo
	@Override
	public boolean isShowColHeading(int nPane)
	{ assert nPane == 3; return m_bShowColHeading; }

	@Override
	public boolean isShowGridLines()
	{ return m_bShowGridLines; }

	@Override
	public boolean isShowRowHeading()
	{ return m_bShowRowHeading; }

	// for SizerInfo
	@Override
	public boolean isShowRowHeading(int nPane)
	{ assert nPane == 3; return m_bShowRowHeading; }

	@Override
	public void modified()
	{ modified(false); }

	/**
	 * Does nothing when there is no sheet. The book receives !ver2. When ver2 is true, the whole
	 * sheet is also invalidated.
	 */
	void modified(boolean ver2)
	{
		if (m_sheet != null)
		{
			m_sheet.m_book.modified(!ver2);

			if ( ver2 )
			{
				m_sheet.invalidateAll(false, false, false);
			}

		}
	}

	public void setEndPage(int endPage)
	{
		m_iEndPageIndex = endPage;
		modified();
	}

	public void setFooter(String footer)
	{
		setFooterImpl(footer);
		modified();
	}

	public void setFooterImpl(String footer)
	{ m_footer = footer; } // this is the raw string, not the parse version

	public void setHeader(String header)
	{
		setHeaderImpl(header);
		modified();
	}

	public void setHeaderImpl(String header)
	{ m_header = header; }

	public void setShowColHeading(boolean show)
	{
		m_bShowColHeading = show;
		modified();
	}

	public void setShowGridLines(boolean show)
	{
		m_bShowGridLines = show;
		modified();
	}

	public void setShowRowHeading(boolean show)
	{
		m_bShowRowHeading = show;
		modified();
	}

	public void setStartPage(int startPage)
	{
		m_iStartPageIndex = startPage;
		modified();
	}

	@Override
	public Mutable newInstance(com.f1j.util.CopyInfo copyInfo)
	{
		return (Mutable)new PrintInfo(this, copyInfo);
	}

	/**
	 * Header and footer go through the *Impl setters, so copying does not mark the book modified.
	 * Settings are copied before super.copy runs.
	 */
	@Override
	public void copy(Const printInfo, com.f1j.util.CopyInfo copyInfo)
	{
		PrintInfo	printInfo2 = (PrintInfo)printInfo;

		m_bShowGridLines   = printInfo2.m_bShowGridLines;
		m_bShowRowHeading  = printInfo2.m_bShowRowHeading;
		m_bShowColHeading  = printInfo2.m_bShowColHeading;

		// note that the SheetImpl pointer in PrintInfo (m_sheet) does not get copied.

		setHeaderImpl(printInfo2.m_header);
		setFooterImpl(printInfo2.m_footer);

		m_iStartPageIndex = printInfo2.m_iStartPageIndex;
		m_iEndPageIndex   = printInfo2.m_iEndPageIndex;

		m_rowBreaks.copy(printInfo2.m_rowBreaks);
		m_colBreaks.copy(printInfo2.m_colBreaks);

		super.copy(printInfo,copyInfo);
	}

	/**
	 * Needs m_sheet to reach the book's resources. clear() empties the header, footer and breaks.
	 * Only when ver2 is false are the header and footer reloaded from resources, so with ver2 they
	 * stay null.
	 */
	@Override
	public void init(BasicLocaleInfo localeInfo, boolean ver2)
	{
		super.init(localeInfo, ver2);
		clear();

		m_bShowColHeading = false;
		m_bShowRowHeading = false;
		m_bShowGridLines  = false;

		final Resources res = Resources.getResources(m_sheet.getBook().getGroup(), localeInfo.m_lcidUI);

		if (!ver2)
		{
			setHeaderImpl(res.getString(1073741916));
			setFooterImpl(res.getString(1073741917));
		}

		m_iEndPageIndex = -1;
		m_iStartPageIndex = -1;
	}

	@Override
	public RWPrintInfo getRWPrintInfo(RWBase parent)
	{ return new RWPrintInfoImpl(parent); }

	
	
	
    /**
     * Reads and writes the outer PrintInfo fields directly. Its setters never call modified().
     */
    private final class RWPrintInfoImpl extends com.f1j.mvc.PrintInfo.RWPrintInfoImpl implements RWPrintInfo
    {
        private RWPrintInfoImpl(RWBase parent)
        { super(parent); }

		public RWPageBreaks getColPageBreaks()
		{ return getColBreaks().getRWPageBreaks(this); }

		public RWPageBreaks getRowPageBreaks()
		{ return getRowBreaks().getRWPageBreaks(this); }

		public String getFooter()
		{ return m_footer; }

		public void setFooter(String footer)
		{ m_footer = footer; }

		public String getHeader()
		{ return m_header; }

		public void setHeader(String header)
		{ m_header = header; }

		public boolean isShowGridLines()
		{ return m_bShowGridLines; }

		public void setShowGridLines(boolean show)
		{ m_bShowGridLines = show; }

		public boolean isShowRowHeadings()
		{ return m_bShowRowHeading; }

		public void setShowRowHeadings(boolean show)
		{ m_bShowRowHeading = show; }

		public boolean isShowColHeadings()
		{ return m_bShowColHeading; }

		public void setShowColHeadings(boolean show)
		{ m_bShowColHeading = show; }

		public void setNew(boolean isNew)
		{ m_bNew =  isNew; }
    }

	/**
	 * Sets only the heading flags and does not mark the book modified; the reader is checked only
	 * through assert.
	 */
	void setF1WindowInfo(boolean bShowRowHeading, boolean bShowColHeading, Reader in)
	{
        assert Reader.Auditor.verify(in, PrintInfo.class);

		m_bShowRowHeading = bShowRowHeading;
		m_bShowColHeading = bShowColHeading;
	}
}
