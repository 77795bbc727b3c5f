/*
 * Lays out one worksheet as numbered printer pages and draws any one of them. The constructor
 * collects the print region (either the given target area or the sheet's own print areas) and the
 * print titles. It also configures a Painter and builds one printer for each overlay, all while
 * the shared view is switched to this sheet. calculatePageCount must run before getPageCount or
 * print, because it fills m_pageRanges and m_pageCount. print turns a zero-based page index into
 * an area and its column and row slice. It then draws the header, the footer, the cells, an
 * optional grid border and the overlays. Header and footer parsing keeps its state in m_buffer,
 * m_mfTextRuns, m_fntNew and m_fntLastOne, which append and the font setters share.
 */
package com.f1j.ss;

import com.f1j.drawing.ClientPainter;
import com.f1j.drawing.ClientPrinter;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.mvc.OverlayPrinter;
import com.f1j.mvc.Printer;
import com.f1j.util.CharBuffer;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

import java.util.ArrayList;

/**
 * Page layout state lives in this object, so an instance is tied to one sheet and reused for every
 * page of that sheet.
 */
public class SheetPrinterImpl implements ClientPrinter<DC> , SheetPrinter
{
    /**
     * The view is shared by the book, so its lock is held while its current sheet is switched to
     * this one. That way painter initialisation and overlay creation see this sheet. The previous
     * sheet is put back before the lock is released.
     */
    protected SheetPrinterImpl(BookPrinter bookPrinter, SheetImpl sheet, TArea targetArea)
        throws F1Exception
    {
        m_bookPrinter = bookPrinter;
        m_sheet = sheet;
        m_painter = new Painter();
        View viewImpl = m_bookPrinter.getView();
        viewImpl.getLock();
        try
        {
            SheetImpl oldSheet = viewImpl.getSheet();
            viewImpl.setSheet( m_sheet );
            // The region is cleared first so that areas from an earlier fill never mix with the
            // new ones.
            m_printRegion.clear();
            if( targetArea != null )
            {
                m_printRegion.add( targetArea );
            }
            else
            {
                // With no explicit target, the sheet supplies its print areas, and the book
                // printer's flag decides whether defined print areas are ignored.
                m_sheet.getPrintRegion( m_printRegion, bookPrinter.getIgnorePrintAreas() );                
            }
            m_sheet.getPrintTitles( m_printTitles );

            m_painter.init( m_sheet, viewImpl.getBookViewInfo(), viewImpl, viewImpl.getAdapter(), true, true );
            m_painter.m_bNoColor = m_sheet.m_printInfo.m_bNoColor;
            m_painter.m_nScale = m_sheet.m_printInfo.getScale();
            // In fit-to-page mode only the scale-shrinking loop in calculatePageCount decides
            // where pages break.
            if( m_sheet.m_printInfo.m_bFitToPage )
            {
                // ignore manual page breaks
                m_painter.ignorePageBreaks();
            }
            viewImpl.createOverlaysForPrinter();
            // overlayIter() yields the first overlay index, overlayIter(prev) yields the next one,
            // and a negative value ends the walk.
            for( int overlay = viewImpl.overlayIter();
                 overlay >= 0;
                 overlay = viewImpl.overlayIter( overlay ) )
            {
                OverlayPrinter overlayPrinter = viewImpl.getOverlay( overlay ).createPrinter( 
                    m_sheet.m_printInfo, 
                    m_bookPrinter.isPreview(), 
                    m_bookPrinter.getJob(), 
                    this );
                // An overlay that returns no printer is simply left out of printing.
                if( overlayPrinter != null )
                {
                    m_overlayPrinters.add( overlayPrinter );
                }
            }
            viewImpl.setSheet( oldSheet );
        }
        finally
        {
            viewImpl.releaseLock();
        }
    }

    @Override
    public Sheet getSheet()
    {
        return m_sheet;
    }
    
    @Override
    public int getNumPages( DC dc )
    {
        return getPageCount();
    }
    
    @Override
    public ClientPainter getClientPainter()
    {
        return m_painter;
    }
    
    @Override
    public Rect getPrintRect()
    {
        // Returns the painter's live rectangle rather than a copy, so callers see later layout
        // changes.
        return m_painter.m_rect;
    }

    @Override
    public Rect getPrintClipRect()
    {
        // The same Rect instance is reused on every page and recomputed in printContent.
        return m_clipRect;
    }
    
    @Override
    public com.f1j.mvc.PrintInfo getPrintInfo()
    {
        return m_sheet.getPrintInfo();
    }
    
    @Override
    public boolean isChartSheet()
    {
        return false;
    }

    @Override
    public int getPageCount()
    {
        // Still -1 until calculatePageCount has completed.
        assert m_pageCount >= 0 : "assertion:page count not initialized";
        return m_pageCount;
    }
    
    /**
     * Computes how many pages all print areas need at the current scale. In fit-to-page mode it
     * lowers the scale until the widest and tallest areas fit the requested page counts. It stores
     * the per-area page ranges that setPrintPage later reads.
     */
    @Override
    public void calculatePageCount( DC dc )
    {
        assert m_painter != null;
        if( m_printRegion.getAreaCount() == 0 )
        {
            // no print areas
            m_pageCount = 0;
            return;
        }
        setPrintRects( dc );
        // Margins can consume the whole page; in that case no pages are produced rather than
        // laying out into a zero or negative area.
        if( m_printRect.left >= m_printRect.right || m_printRect.top >= m_printRect.bottom )
        {
            // nothing printable
            m_pageCount = 0;
            return;
        }
        // The painter's drawing size becomes the printable area between the margins; for example,
        // left 50 and right 800 give a width of 750 device units.
        m_painter.m_rect.right = m_painter.m_colList.m_nPos2 = m_printRect.right - m_printRect.left;
        m_painter.m_rect.bottom = m_painter.m_rowList.m_nPos2 = m_printRect.bottom - m_printRect.top;
        // Each pass recomputes every area's pages from scratch at the current scale; a fresh array
        // is allocated so ranges from a larger scale are discarded.
        for( ;; )
        {
            int maxPageHeight = 0;
            int maxPageWidth = 0;

            m_pageRanges = new RCPageRange[ m_printRegion.getAreaCount()];

            int pagesAllRanges = 0;
            
            // set-up fixed row/column areas
            for( int index = 0; index < m_printTitles.getAreaCount(); index++ )
            {
                TArea area = m_printTitles.getArea( index );
                if( area.isWholeRows() )
                {
                    m_painter.m_rowList.setFixedRCs( area.getRow1(), area.getNrRows() );
                }
                else if( area.isWholeCols() )
                {
                    m_painter.m_colList.setFixedRCs( area.getCol1(), area.getNrCols() );
                }
            }

            for( int index = 0; index < m_printRegion.getAreaCount(); index++ )
            {
                RCPageRange pageRange = m_pageRanges[ index];
                if( pageRange == null )
                {
                    pageRange = new RCPageRange();
                    m_pageRanges[ index] = pageRange;
                }
                TArea area = m_printRegion.getArea( index );

                try
                {
                    // Columns and rows are paginated independently, and each produces its own list
                    // of first and last row or column per page.
                    calcPrintPages( m_painter.m_colList, pageRange.m_colPages, area.getCol1(), area.getCol2() );
                    calcPrintPages( m_painter.m_rowList, pageRange.m_rowPages, area.getRow1(), area.getRow2() );
                }
                catch( F1Exception ex )
                {
                    assert false : "assertion: exception when calculating print page count";
                }

                if( pageRange.m_rowPages.getSize() > maxPageHeight )
                {
                    maxPageHeight = pageRange.m_rowPages.getSize();
                }
                if( pageRange.m_colPages.getSize() > maxPageWidth )
                {
                    maxPageWidth = pageRange.m_colPages.getSize();
                }

                // An area prints as a grid of pages, for example 3 column pages by 4 row pages
                // gives 12 pages.
                pageRange.m_nPages = pageRange.m_colPages.getSize()*pageRange.m_rowPages.getSize();
                pagesAllRanges += pageRange.m_nPages;
            }

            // shrink the scale until the pages fit the requested page counts
            if( m_painter.m_nScale > 10
                && m_sheet.m_printInfo.m_bFitToPage
                && ((m_sheet.m_printInfo.m_iFitHeight >= 1
                   && maxPageHeight > m_sheet.m_printInfo.m_iFitHeight)
                    || (m_sheet.m_printInfo.m_iFitWidth >= 1
                   && maxPageWidth > m_sheet.m_printInfo.m_iFitWidth)) )
            {
                // The scale drops one step per pass and setRes recomputes device resolution before
                // the loop re-paginates. A fit limit below 1 leaves that direction unconstrained.
                // For example, with a fit width of 1 and 3 column pages at scale 100, the loop
                // keeps shrinking until one column page remains or the scale reaches 10.
                m_painter.m_nScale--;
                m_painter.setRes();
            }
            else
            {
                // The loop ends here once the limits are met, fit-to-page is off, or the scale can
                // no longer shrink.
                m_pageCount = pagesAllRanges;
                return;
            }
        }
    }

    /**
     * Splits the rows or columns rc1..rc2 into pages. Hidden entries are skipped, and the list is
     * laid out starting at the first visible entry so it fills one page. The resulting first and
     * last entries are recorded, and the next page starts just after that last entry. setMaxRC
     * keeps the layout from running past rc2. If every entry is hidden, no page items are added.
     */
    private void calcPrintPages( com.f1j.ss.RCList list, RCPageList rclist, int rc1, int rc2 )
        throws F1Exception
    {
        assert rc1 >= 0 && rc2 <= list.m_nLastRC && rc1 <= rc2;
        list.setMaxRC( rc2 );
        for( ;; )
        {
            while( rc1 <= rc2 && !list.isVisible( rc1 ))
            {
                rc1++;
            }
            if( rc1 > rc2 )
            {
                break;
            }
            list.layoutFromStart( rc1 );
            list.layout();
            rclist.addItem( list.m_rc1.getRC(), list.m_nRC2 );
            // Each page must advance at least to rc1, otherwise the loop would never end.
            assert list.m_nRC2 >= rc1;
            rc1 = list.m_nRC2 + 1;
        }
    }

    /**
     * startPage is the zero-based page index used to select the cells, while pageNum feeds header
     * and footer numbering. The book printer lock is held and the view is switched to this sheet
     * for the whole call, and both are restored in the finally block.
     */
    @Override
    public int print( DC dc, int startPage, int pageNum )
    {
        m_bookPrinter.getLock();
        SheetImpl saveSheet = m_bookPrinter.getView().getSheet();
        m_bookPrinter.getView().setSheet( m_sheet );
        try
        {
            // query the default row height; failures are ignored
            m_bookPrinter.getBookModel().getRowHeight( 0 );
        }
        catch( Throwable ignore )
        {
        }
        try
        {
            // The returned value comes from printContent, which only returns 0.
            int rc = printContent( dc, startPage, pageNum );
            // Overlays are drawn after the cells, so they paint on top of the content for the same
            // page index.
            printOverlays( dc, startPage );
            return rc;
        }
        finally
        {
            m_bookPrinter.getView().setSheet( saveSheet );
            m_bookPrinter.releaseLock();
        }
    }

    private void printOverlays( com.f1j.impl.paint.DC dc, int pageNum )
    {
        for( OverlayPrinter overayPrinter : m_overlayPrinters )
        {
            overayPrinter.print( dc, pageNum );
        }
    }

    /**
     * Selects the page's rows and columns, draws the header and footer, positions and paints the
     * cells, and then draws the optional grid border. The header and footer are drawn before the
     * viewport origin moves, so they use page coordinates rather than print-area coordinates.
     */
    private int printContent( DC dc, int startPage, int pageNum )
    {
        setPrintRects( dc );
        setPrintPage( startPage );

        // The header margin is given in inches, and a negative result is clamped to the page top.
        int y = Printer.inch2DevY( dc, m_sheet.m_printInfo.getHeaderMargin() );
        if( y < 0 )
        {
            y = 0;
        }
        // &N shows the book printer's end page plus one; for example, an end page of 4 prints as
        // 5.
        int printEndPage = m_bookPrinter.getEndPage() + 1;
        drawHdrFtr( m_printableRect, true, y, m_sheet.m_printInfo.m_header, pageNum, printEndPage );

        // The footer line is measured up from the bottom of the printable height, and it is
        // clamped so it never falls below that edge.
        y = m_printableHeight - Printer.inch2DevY( dc, m_sheet.m_printInfo.getFooterMargin() );
        if( y > m_printableHeight )
        {
            y = m_printableHeight;
        }
        drawHdrFtr( m_printableRect, false, y, m_sheet.m_printInfo.m_footer, pageNum, printEndPage );

        m_painter.checkLayout( 71 );
        // Covers exactly the columns and rows laid out for this page, starting at the origin; the
        // +1 turns the inclusive end positions into exclusive bounds.
        Rect pageRect = new Rect(
            0,
            0,
            m_painter.m_colList.m_nEndPos + 1,
            m_painter.m_rowList.m_nEndPos + 1 );

        int dx = m_printRect.left;
        int dy = m_printRect.top;

        // Centering splits the unused space evenly; for example, a painter width of 750 and
        // content 550 wide moves the origin right by 100.
        if( m_sheet.m_printInfo.m_bHCenter )
        {
            dx += (m_painter.m_rect.right - pageRect.right)/2;
        }
        if( m_sheet.m_printInfo.m_bVCenter )
        {
            dy += (m_painter.m_rect.bottom - pageRect.bottom)/2;
        }
        // Moving the viewport origin lets the painter draw from (0,0) while the output lands
        // inside the margins.
        dc.setViewportOrg( dx, dy );

        // set the printer's clip rect to cover the print area minus drawn grid
        // lines if any
        m_clipRect.copy( pageRect );
        if( m_sheet.m_printInfo.isShowRowHeading() )
        {
            // m_nHdrPos2 is the end of the heading strip, so the clip begins just past the printed
            // headings.
            m_clipRect.left = m_painter.m_colList.m_nHdrPos2;
        }
        if( m_sheet.m_printInfo.isShowColHeading() )
        {
            m_clipRect.top = m_painter.m_rowList.m_nHdrPos2;
        }

        m_painter.paint(
            m_painter.m_rect.left,
            m_painter.m_rect.top,
            m_painter.m_rect.getWidth(),
            m_painter.m_rect.getHeight() );

        if( m_sheet.m_printInfo.isShowGridLines() ||
            m_sheet.m_printInfo.isShowRowHeading() ||
            m_sheet.m_printInfo.isShowColHeading() )
        {
            // draw border for grid as blackened region
            int dx1 = m_painter.m_nPixelsPerPointX;
            int dy1 = m_painter.m_nPixelsPerPointY;
            int dx2 = m_painter.m_nPixelsPerHalfPointX;
            int dy2 = m_painter.m_nPixelsPerHalfPointY;

            dc.blackness(
                pageRect.left - dx1/2,
                pageRect.top - dy1/2,
                pageRect.right - pageRect.left + (dx1 - dx2),
                dy1 );
            dc.blackness(
                pageRect.left - dx1/2,
                pageRect.bottom - dy2,
                pageRect.right - pageRect.left + (dx1 - dx2),
                dy1 );
            dc.blackness(
                pageRect.left - dx1/2,
                pageRect.top - dy1/2,
                dx1,
                pageRect.bottom - pageRect.top + (dy1 - dy2) );
            dc.blackness(
                pageRect.right - dx2,
                pageRect.top - dy1/2,
                dx1,
                pageRect.bottom - pageRect.top + (dy1 - dy2) );
        }
        return 0;
    }

    /**
     * Turns a zero-based page number across all areas into one area's column and row slice. It
     * subtracts each area's page count in order; for example, areas of 6 and 4 pages put page 7 in
     * the second area as its local page 1.
     */
    private void setPrintPage( int pageNum )
    {
        assert m_painter != null;

        int index = 0;
        while( pageNum >= m_pageRanges[index].m_nPages )
        {
            pageNum -= m_pageRanges[index].m_nPages;
            index++;
        }
        RCPageRange pageRange = m_pageRanges[index];

        int colPageIndex;
        int rowPageIndex;

        // With left-to-right order the column page varies fastest: with 3 column pages, local page
        // 4 is column page 1 and row page 1. Otherwise rows vary fastest: with 2 row pages, page 3
        // is column page 1 and row page 1.
        if( m_sheet.m_printInfo.m_bLeftToRight )
        {
            colPageIndex = pageNum%pageRange.m_colPages.getSize();
            rowPageIndex = pageNum/pageRange.m_colPages.getSize();
        }
        else
        {
            colPageIndex = pageNum/pageRange.m_rowPages.getSize();
            rowPageIndex = pageNum%pageRange.m_rowPages.getSize();
        }
        RCPageItem pageItem = pageRange.m_colPages.getPageItem( colPageIndex );
        // Starting the layout at the page's first entry and capping it at the last entry limits
        // the painter to exactly that slice.
        m_painter.m_colList.layoutFromStart( pageItem.m_nRC1 );
        m_painter.m_colList.setMaxRC( pageItem.m_nRC2 );
        pageItem = pageRange.m_rowPages.getPageItem( rowPageIndex );
        m_painter.m_rowList.layoutFromStart( pageItem.m_nRC1 );
        m_painter.m_rowList.setMaxRC( pageItem.m_nRC2 );
    }

    /**
     * Parses a header or footer code string into left, centre and right sections, expanding
     * &-codes for page numbers, dates, names and fonts, and draws each non-empty section. The page
     * number shown is startPage minus the book printer's start page, plus either 1 or the
     * configured first number. For example, page 3 with a book start of 2 and automatic numbering
     * shows 2.
     */
    private void drawHdrFtr( Rect rect, boolean bHdrFlag, int y, String data, int startPage, int endPage )
    {
        // substitute offset for &P variant.
        int pageNum = startPage - m_bookPrinter.getStartPage()
            + (m_sheet.m_printInfo.isAutoPageNumbering() ? 1 : m_sheet.m_printInfo.getStartPageNumber());

        // The parser is borrowed from the group and handed back through release at the end of this
        // method.
        StringParser sp = m_sheet.getBook().getGroup().getStringParser( data );
        int hdrFtrArea = 1; // input goes into middle area by default
        char c;

        // The arrays are allocated once per printer, but their contents are rebuilt on every call
        // so text from an earlier page never carries over.
        if( m_mfTextRuns == null )
        {
            m_buffer = new CharBuffer[3];
            m_mfTextRuns = new MFTextRuns[3];
        }

        for( int index = 0; index < 3; index++ )
        {
            m_buffer[index] = new CharBuffer();
            m_mfTextRuns[index] = new MFTextRuns();
            // Each section begins with its own copy of the book's default font.
            m_mfTextRuns[index].setFont(
                m_sheet.getBook().getDefaultFont().clone(
                    m_sheet.getBook().getNullCopyInfo() ) );
        }
        boolean formatOk;
        formatOk = true;
        // Font toggles start from the default font on every call.
        m_fntNew = null;
        m_fntLastOne = null;
        
        for( ;; )
        {
            c = sp.getNextChar();
            // A zero character marks the end of the input.
            if( c == 0 )
            {
                break;  // break for(;;)
            }
            switch( c )
            {
                case '&':
                {
                    c = sp.getNextChar();
                    c = Character.toUpperCase( c );
                    switch( c )
                    {
                        // A trailing '&' is dropped; backing up lets the outer loop read the
                        // terminator and stop.
                        case 0: // NOT incorrect format
                            sp.backup();    // want to re-get '\0'
                            break;

                        // Switching sections clears m_fntLastOne, so the next toggle in the new
                        // section starts from the default font.
                        case 'C':
                            formatOk = true;
                            hdrFtrArea = 1;
                            m_fntLastOne = null;
                            break;

                        case 'L':   // changing areas is always allowed
                            formatOk = true;
                            hdrFtrArea = 0;
                            m_fntLastOne = null;
                            break;

                        case 'R':
                            formatOk = true;
                            hdrFtrArea = 2;
                            m_fntLastOne = null;
                            break;

                        case 'O':
                        case 'E':
                        case 'X':
                        case 'Y':
                        case 'H':
                            break;  // accept and ignore

                        // If a sign follows &P and clipInt reads a number, that number is added to
                        // the page number; for example, "&P+2" on page 3 prints 5.
                        case 'P':
                        {
                            c = sp.getNextCharWithoutAdvance();
                            int pageNumOffset = pageNum;
                            if( c == '-' || c == '+' )
                            {
                                if( sp.clipInt() )
                                {
                                    pageNumOffset += sp.m_nInt;
                                }
                            }
                            append( hdrFtrArea, Integer.toString( pageNumOffset ) );
                            break;
                        }

                        case 'N':
                            append( hdrFtrArea, Integer.toString( endPage ));
                            break;

                        // Today's date or time is turned into a serial number and then formatted.
                        // The date uses a standard value format, and the time uses the locale's
                        // preferred time format, so the text follows the group's locale.
                        case 'D':
                        case 'T':
                        {
                            DateTime dt = new DateTime();
                            ValueFormat fmt;
                            if( c == 'D' )
                            {
                                //  &D = Today's Short Date
                                dt.getDate( m_sheet.getBook().getGroup() );
                                dt.dateToNumber();
                                fmt = m_bookPrinter.getView().getBook().getStyleSheetImpl().
                                    getStandardValueFormat( 14 );
                            }
                            else
                            {
                                //  &T = Current Time
                                dt.getTime( m_sheet.getBook().getGroup() );
                                dt.timeToNumber( true );
                                fmt = m_bookPrinter.getView().getBook().getStyleSheetImpl().
                                    getStandardValueFormat( m_sheet.getBook().getGroup().
                                        getExtendedLocaleInfo().getPreferredTimeFormatIndex( false ));
                            }
                            Value value = new Value();
                            value.setValue( dt.m_nNumber );
                            FormatBuffer formatBuffer = new FormatBuffer();
                            fmt.format( m_sheet.getBook().getGroup(), value, formatBuffer );
                            append( hdrFtrArea, formatBuffer.toString());
                            break;
                        }

                        case 'A':
                            append( hdrFtrArea, m_sheet.getName() );
                            break;

                        case 'F':
                            append( hdrFtrArea, m_sheet.getBook().getName()  );
                            break;

                        // Underline, italic, strikeout and bold toggle against the last font
                        // applied in this section: when none was applied, the style is switched
                        // on.
                        case 'U':
                            if( formatOk )
                            {
                                setFontUnderline( !(m_fntLastOne != null && m_fntLastOne.getUnderline() != UnderlineStyle.NONE));
                            }
                            break;

                        case 'I':
                            if( formatOk )
                            {
                                setFontItalic(m_fntLastOne == null || !m_fntLastOne.isItalic() );
                            }
                            break;

                        case 'S':
                            if( formatOk )
                            {
                                setFontStrikeout( !(m_fntLastOne != null && m_fntLastOne.isStrikeout()) );
                            }
                            break;

                        case 'B':
                            if( formatOk )
                            {
                                setFontBold( !(m_fntLastOne != null && m_fntLastOne.isBold()) );
                            }
                            break;

                        // Reads &"name,style". Text before a comma sets the font name, and text
                        // before the closing quote is a style word (Regular, Bold, Italic or Bold
                        // Italic) that sets bold and italic together. With no comma, quoted text
                        // that is not a style word becomes the font name. For example,
                        // &"Arial,Bold" sets Arial with bold on and italic off. An unclosed quote
                        // reads to the end of the input.
                        case '"':
                        {
                            boolean bSetFont = false;
                            int start = sp.m_nNext;
                            for( ;; )
                            {
                                c = sp.getNextChar();
                                if( c == 0 )
                                {
                                    break;  // break for(;;)
                                }
                                if( c == ',' )
                                {
                                    if( formatOk )
                                    {
                                        setFontName( sp.getString( start, sp.m_nNext - start - 1 ));
                                    }
                                    start = sp.m_nNext;
                                    bSetFont = true;
                                }
                                else if( c == '"' )
                                {
                                    if( formatOk )
                                    {
                                        String str = sp.getString( start, sp.m_nNext - start - 1 );
                                        if( str.equalsIgnoreCase( "Regular" ))
                                        {
                                            setFontBold( false );
                                            setFontItalic( false );
                                        }
                                        else if( str.equalsIgnoreCase( "Bold" ))
                                        {
                                            setFontBold( true );
                                            setFontItalic( false );
                                        }
                                        else if( str.equalsIgnoreCase( "Italic" ))
                                        {
                                            setFontBold( false );
                                            setFontItalic( true );
                                        }
                                        else if( str.equalsIgnoreCase("Bold Italic" ))
                                        {
                                            setFontBold( true );
                                            setFontItalic( true );
                                        }
                                        else if( !bSetFont )
                                        {
                                            setFontName( str );
                                        }
                                    }
                                    break;  // break for(;;)
                                }
                            }
                            break;
                      }

                    case '&':    // &&
                        append( hdrFtrArea, "&" );
                        break;

                    // A number after '&' sets the font height in points; for example, "&12" gives
                    // 240 twips.
                    default: //& followed by number => font height
                        sp.backup();
                        if( sp.clipInt() )
                        {
                            if( formatOk )
                            {
                                getFont().setHeightTwips( sp.m_nInt*20 );
                            }
                        }
                    }
                    break;
                }

                default:
                    // Any other character is literal text in the current section.
                    append( hdrFtrArea, Character.toString( c ) );
                    break;
            }
        }

        // do it
        for( int index = 0; index < 3; index++ )
        {
            // Empty sections are skipped. Drawn sections are inset by three quarters of an inch,
            // and the header's top edge or the footer's bottom edge is pinned to y.
            if( m_buffer[index].getLength() != 0 )
            {
                Rect rcDraw = new Rect(
                    rect.left + m_i3QtrInch,
                    rect.top + m_i3QtrInch,
                    rect.right - m_i3QtrInch,
                    rect.bottom - m_i3QtrInch );
                // alignment flags: 1 = left, 2 = center, 4 = right
                long dwFormat = index == 0
                    ? 1L
                    : (index == 1
                        ? 2L
                        : 4L);

                if( bHdrFlag )
                {
                    rcDraw.top = y;
                    dwFormat |= 0x10L;
                }
                else
                {
                    rcDraw.bottom = y;
                    dwFormat |= 0x40L;
                }
                m_painter.m_dc.drawText( m_buffer[index], rcDraw, dwFormat | 0x100L, m_mfTextRuns[index] );
            }
        }
        m_sheet.getBook().getGroup().release( sp );
    }

    /**
     * Builds one pending font lazily, from the last applied font or else the book default. Several
     * codes before the next text therefore combine on a single font, which append applies and then
     * clears.
     */
    private Font getFont()
    {
        if( m_fntNew == null )
        {
            if( m_fntLastOne == null )
            {
                m_fntNew = m_sheet.getBook().getDefaultFont().clone( null );
            }
            else
            {
                m_fntNew = m_fntLastOne.clone( null );
            }
        }
        return m_fntNew;
    }

    private void setFontBold( boolean bFlag )
    {
        getFont().setBold( bFlag );
    }

    private void setFontItalic( boolean bFlag )
    {
        getFont().setItalic( bFlag );
    }

    private void setFontUnderline( boolean bFlag )
    {
        getFont().setUnderline( bFlag ? UnderlineStyle.SINGLE : UnderlineStyle.NONE );
    }

    private void setFontStrikeout( boolean bFlag )
    {
        getFont().setStrikeout( bFlag );
    }

    private void setFontName( String name )
    {
        getFont().setName( name );
    }

    /**
     * Appends text to a section and, if a font is pending, gives the new characters their own run
     * in that font. For example, with "Page " (length 5) already present, appending "3" sets a run
     * starting at 5 of length 1 ending at 6. The pending font then becomes the last applied font.
     */
    private void append( int areaIndex, String str )
    {
        if( str != null )
        {
            m_buffer[areaIndex].append( str );

            if( m_fntNew != null )
            {
                int nEnd = m_buffer[areaIndex].length();
                int nLen = str.length();
                m_mfTextRuns[areaIndex].setFont(m_fntNew, nEnd - nLen, nLen, nEnd);

                m_fntLastOne = m_fntNew;
                m_fntNew = null;
            }
        }
    }

    /**
     * Converts the book printer's page size and margins from points into device units for this dc,
     * clamps the margins inside the page, and sizes the painter to the space left. Both
     * calculatePageCount and printContent call it, so layout and drawing use the same device.
     */
    private void setPrintRects( DC dc )
    {
        // set print rect
        m_i3QtrInch = Printer.inch2DevX( dc, 3.0/4 );

        int width = Printer.pts2DevX( dc, m_bookPrinter.getPrintableWidth() );
        m_printableHeight = Printer.pts2DevY( dc, m_bookPrinter.getPrintableHeight() );
        m_printableRect.set( 0, 0, width, m_printableHeight );

        m_printRect.left = Printer.pts2DevX( dc, m_bookPrinter.getLeftMargin() );
        m_printRect.top = Printer.pts2DevY( dc, m_bookPrinter.getTopMargin() );

        m_printRect.right = width -
            Printer.pts2DevX( dc, m_bookPrinter.getRightMargin() );
        m_printRect.bottom = m_printableHeight -
            Printer.pts2DevY( dc, m_bookPrinter.getBottomMargin() );

        if( m_printRect.left < 0 )
        {
            m_printRect.left = 0;
        }
        if( m_printRect.top < 0 )
        {
            m_printRect.top = 0;
        }
        if( m_printRect.right > width )
        {
            m_printRect.right = width;
        }
        if( m_printRect.bottom > m_printableHeight )
        {
            m_printRect.bottom = m_printableHeight;
        }

        // Calculate printing dimensions
        m_painter.init( dc );
        m_painter.m_rect.right =
            m_painter.m_colList.m_nPos2 = m_printRect.right - m_printRect.left;
        m_painter.m_rect.bottom =
            m_painter.m_rowList.m_nPos2 = m_printRect.bottom - m_printRect.top;
    }

    private BookPrinter m_bookPrinter;
    private SheetImpl m_sheet;
    private Painter m_painter;
    /**
     * Print areas in order; m_pageRanges holds one entry per area at the same index.
     */
    private Region m_printRegion = new Region();
    private Region m_printTitles = new Region();    // for fixed print titles
    private Rect m_printRect = new Rect();
    /**
     * The whole page from the origin, margins included, within which headers and footers are
     * placed.
     */
    private Rect m_printableRect = new Rect();
    private Rect m_clipRect = new Rect();
    private int m_printableHeight;
    /**
     * Rebuilt on each calculatePageCount pass, each entry holding one area's column and row page
     * lists and its page count.
     */
    private RCPageRange[] m_pageRanges;
    private int m_pageCount = -1; // -1 indicates not initialized
    private int m_i3QtrInch;
    /**
     * One buffer per section: index 0 is left, 1 is centre and 2 is right, matching m_mfTextRuns.
     */
    private CharBuffer[] m_buffer;
    private MFTextRuns[] m_mfTextRuns;
    /**
     * A font built by pending style codes that has not yet been applied to any text.
     */
    private Font m_fntNew = null;
    /**
     * The font most recently applied to text in the current section, which toggle codes compare
     * against.
     */
    private Font m_fntLastOne = null;
    private ArrayList<OverlayPrinter> m_overlayPrinters = new ArrayList<OverlayPrinter>();
}
