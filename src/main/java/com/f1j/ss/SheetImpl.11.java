package com.f1j.ss;
import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.f1j.data.DataRange;
import com.f1j.impl.drawing.color.SchemeColor;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.RTree;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.io.DataIO;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.ss.hyperlink.HyperlinkList;
import com.f1j.ss.report.ReportRange;
import com.f1j.ss.styles.Format;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.ParseConstants;
import com.f1j.util.SharedObjEx;
import com.f1j.util.StringParser;
import com.f1j.util.ValueFormat;

public class SheetImpl extends SharedObjEx implements Sheet, Constants, ParseConstants {

    /**
     * The begin() and finish() calls must bracket every fixup(). oneStepFixup runs finish() even
     * when the fixup throws.
     */
    public class CalcDataExtensionFixup {

        public void oneStepFixup(ReportRange rng, TArea area, boolean updateCells) {
            begin(rng);
            try {
                fixup(area, true);
            } finally {
                finish();
            }
        }

        public void begin(ReportRange rng) {
            CalcEngine ce = m_book.getCalcEngine();
            ce.beginDataExtensionFixup(rng.getCalcFieldSource(), rng.getCalcGroupingSource(), rng.getCalcVirtualNameSource());
        }

        /**
         * Only formula cells are fixed up. With updateCells, each fixed cell is also pushed
         * through updateCell.
         */
        public void fixup(TArea area, boolean updateCells) {
            BookIterator iter = new BookIterator(SheetImpl.this, area);
            for (boolean more = iter.getFirst(); more; more = iter.getNext()) {
                Cell cell = iter.m_cell;
                if (cell.isFormula()) {
                    cell.fixupDataExtensions(m_book.getCalcEngine());
                    if (updateCells) {
                        updateCell(iter.m_nRow, iter.m_nCol, cell);
                    }
                }
            }
        }

        public void finish() {
            m_book.getCalcEngine().endDataExtensionFixup();
        }
    }

    private SheetImpl m_locationSheet;
    private int m_iLocationRow;
    private int m_iLocationCol;
    public final BookImpl m_book;
    /**
     * Rows for this sheet. Contains nulls if there is no row data.
     */
    public final Row.Array m_rows = new Row.Array();
    /**
     * Conditional formatting entities on this sheet.
     */
    public final ConditionalFormatInfo.Array m_conditionalFormatInfos =
            new ConditionalFormatInfo.Array();
    /**
     * <code>Hyperlink</code>s on this sheet.
     */
    private final com.f1j.util.Array m_hyperlinks = new com.f1j.ss.hyperlink.HyperlinkImpl.Array();
    /**
     * Format for the default header in the top left corner.
     */
    Format m_topLeftHdrFormat;
    /**
     * Format for the row header.
     */
    Format m_rowHdrFormat;
    /**
     * Format for the column header.
     */
    Format m_colHdrFormat;
    /**
     * Hyperlink format
     */
    private CellFormat m_hyperlinkFormat;
    /**
     * Merged cells and other anchors on this sheet
     */
    public final AnchorIndex m_anchors = new AnchorIndex();
    /**
     * When set, changes on this sheet don't invalidate the book's recalc state.
     */
    private boolean m_bNeverRecalc;

    /**
     * Pastes tab-separated text from p into this sheet at the top-left of oRng. It resizes oRng to
     * the text's line count and widest line. The first pass only measures the text. The second
     * pass clears the target and writes the cells. A character value of 0 marks the end of the
     * input.
     */
    void pasteFromDataIO(RangeRef oRng, DataIO p,
            boolean bFormulas, boolean bStyle) throws Exception {
        int row, col, nc;
        int mc;
        int cc;
        int nr = 0;
        char[] pBuf = null;
        char c;
        short[] pFmts = null;

        p.restart();
        mc = 1;
        c = p.getNextChar();

        // Count the lines and the largest number of tab-separated columns
        while (c != 0) {
            nr++;
            cc = 1;
            while ((c != '\r') && (c != '\n')) {
                if (c == '\t') {
                    cc++;
                }
                c = p.getNextChar();
                if (c == 0) {
                    break;
                }
            }

            if (cc > mc) {
                mc = cc;
            }

            // CRLF counts as one line break, and so does a lone CR or LF. This must match the
            // second pass, or the counted rows would differ from the rows written.
            if ((c == '\r') || (c == '\n')) {
                int last = c;
                c = p.getNextChar();
                if (last == '\r' && c == '\n') {
                    c = p.getNextChar();
                }
            } else {
                break;
            }
        }

        // With nr == 0, row2 becomes row1 - 1, so the caller gets back an empty range.
        oRng.setRow2(oRng.getRow1() + nr - 1);
        oRng.setCol2(oRng.getCol1() + mc - 1);

        if (nr == 0) {
            return;         // empty data
        }

        // The sheet bounds are rows 0..1073741823 and columns 0..32767. The same bounds appear in
        // hasMergedCells().
        if ((oRng.getRow2() > 1073741823)
                || (oRng.getCol2() > 32767)) {
            throwF1Exception((short) 28);
        }

        // The buffer holds one item. The check below lets an item have at most 32767 characters
        // and raises error 25 on the next character, so the buffer never overflows.
        pBuf = new char[32768];
        pFmts = new short[1];

        clear(oRng.getRow1(), oRng.getCol1(), oRng.getRow2(), oRng.getCol2(),
                false, (short) 7,
                bStyle ? (short) 7 : (short) 6,
                bFormulas);

        boolean bOk = false;
        StringParser a = getGroup().getStringParser();
        BookImpl book = m_book;
        // The pasted cells created in the style branch are all stamped with this one change count.
        int nChangeCount = book.m_relatedBooks.getNewChangeCount();

        try {
            // IMPORTANT NOTE:
            // It is important that the following calls that will change
            // the state of the book (this includes init, and most others
            // in the following block) are made within the try block.
            // Doing so ensures that the book will be cleaned-up whether
            // or not there is an error.
            p.restart();

            growRows(oRng.getRow2());

            row = oRng.getRow1();
            c = p.getNextChar();

            while (c != 0) {
                Row rTo = initRow(row);
                col = oRng.getCol1();

                while ((c != 0) && (c != '\r') && (c != '\n')) {
                    nc = 0;  // copy one item into buf[0...nc]

                    // This loop collects characters until a CR, LF or tab, or until the input
                    // ends. It then stores the item and always exits through the break. An item
                    // cut off by the end of input is still stored.
                    for (;;) {
                        if ((c != '\r') && (c != '\n') && (c != '\t')) {
                            // Put 'c' into buf[nc]
                            if (nc == 32767) {
                                throwF1Exception((short) 25);
                            }

                            pBuf[nc++] = c;
                            c = p.getNextChar();
                            if (c != 0) {
                                continue;
                            }
                        }

                        // String now in buf[0...nc]
                        if (nc != 0) {
                            Cell cell;
                            a.init(pBuf, 0, nc);
                            // When formulas are not parsed, stringToNumber may report a standard
                            // value format index here. It is reset before each item, so one cell's
                            // format never carries over to the next.
                            pFmts[0] = -1;
                            if (bStyle) {
                                rTo.checkCell(oRng.getCol2());
                                cell = new Cell(this, newFormat(row, col));
                                cell.setLastChangeCount(nChangeCount);
                                // A cell whose value format type is 8 keeps the text as it is.
                                // Otherwise the text is tried as a number or formula, and is
                                // stored as text only if that fails.
                                if (cell.getFormat().getValueFormat().getType() == 8
                                        || !cell.stringToNumber(book.m_group, a, bFormulas ? null : pFmts)) {
                                    cell.setValue(a);
                                }
                                rTo.setCell(col, cell);
                            } else {
                                cell = newCell(row, col, false, true, false);
                                if (cell.getFormat().getValueFormat().getType() == 8
                                        || !cell.stringToNumber(book.m_group, a, bFormulas ? null : pFmts)) {
                                    cell.setValue(a);
                                }
                            }
                            // Only a detected format that differs from the cell's current one is
                            // applied.
                            if (!bFormulas && pFmts[0] >= 0) {
                                ValueFormat format = book.
                                        getStyleSheetImpl().
                                        getStandardValueFormat(pFmts[0]);
                                if (format != cell.getFormat().getValueFormat()) {
                                    setValFormat(new TArea(row, col), format);
                                }
                            }
                        }

                        if (c == '\t') {
                            col++;
                            c = p.getNextChar();
                        }

                        break;
                    }
                }

                // Each row is shrunk as soon as it is filled. Rows the text never reaches were
                // already cleared.
                m_rows.shrink(row++);

                if ((c == '\r') || (c == '\n')) {
                    int last = c;
                    c = p.getNextChar();
                    if (last == '\r' && c == '\n') {
                        c = p.getNextChar();
                    }
                } else {
                    break;
                }
            }

            bOk = true;
        } finally {
            // The parser goes back to the group whether or not the paste succeeded. On failure the
            // book is cleaned up as well.
            book.m_group.release(a);

            // If anything failed, restore the book to a good, stable state.
            if (!bOk) {
                book.cleanupAfterError();
            }
        }

        super.shrink();
    }

    public final Group getGroup() {
        return m_book.getGroup();
    }

    /**
     * Shrinks the rows r1 through r2, limited to the last row of the sheet.
     */
    void shrinkRows(int r1, int r2) {
        if (r2 > getRow2()) {
            r2 = getRow2();
        }

        while (r1 <= r2) {
            m_rows.shrink(r1++);
        }
        super.shrink();
    }

    /**
     * Merge sort of the index range [lo, hi) into dst, using src as scratch space.
     * Small ranges are sorted in place by insertion sort.
     */
    private void mergeSort(int[] src, int[] dst, int lo, int hi) {
        int i;
        int len = hi - lo;
        // First check if it's a small array
        // then use a simple sort, otherwise proceed
        // with a mergesort.

        if (len < 7) {
            for (i = lo; i < hi; i++) {
                for (int j = i; j > lo && compare(dst[j - 1], dst[j]) > 0; j--) {
                    int index = dst[j];
                    dst[j] = dst[j - 1];
                    dst[j - 1] = index;
                }
            }
            return;
        }
        // MergeSort the given range
        int mid = (lo + hi) / 2;
        mergeSort(dst, src, lo, mid);
        mergeSort(dst, src, mid, hi);

        // Both halves already in order: just copy them
        if (compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, lo, dst, lo, len);
            return;
        }
        // Merge low half and hi half
        int p = lo;
        int q = mid;
        for (i = lo; i < hi; i++) {
            // The high half is taken only on a strict greater-than. Equal items keep their order
            // from the low half, so the sort is stable.
            if (q < hi && (p >= mid || compare(src[p], src[q]) > 0)) {
                dst[i] = src[q++];
            } else {
                dst[i] = src[p++];
            }
        }
    }

    /**
     * While m_bNeverRecalc is set, this and the other invalidate helpers do nothing. The exception
     * is invalidateExternalData, which always invalidates.
     */
    private void invalidateRecalc() {
        if (!m_bNeverRecalc) {
            m_book.invalidateRecalc();
        }
    }

    private void invalidateOrder() {
        if (!m_bNeverRecalc) {
            m_book.invalidateOrder();
        }
    }

    private void invalidateExternalData() {
        m_book.invalidate(32768);
    }

    private void invalidateSupBooks() {
        if (!m_bNeverRecalc) {
            m_book.invalidateSupBooks();
        }
    }

    /**
     * Evaluates s relative to cell (0, 0) of this sheet. The result must be a single cell, or a
     * 1x1 area, that has a sheet. Anything else throws a bad-argument error and leaves the stored
     * location unchanged.
     */
    private void getLocation(String s) throws F1Exception {
        CalcValue locationVal = m_book.getCalcEngine().evaluate(s, this, 0, 0,
                false,
                m_book.getGroup().
                getBasicLocaleInfo());
        if ((locationVal.isCell() || (locationVal.isArea()
                && locationVal.getRowCount() == 1
                && locationVal.getColCount() == 1)) && locationVal.getSheet() != null) {
            this.m_locationSheet = locationVal.getSheet();
            this.m_iLocationRow = locationVal.getRow1();
            this.m_iLocationCol = locationVal.getCol1();
        } else {
            throwF1BadArgument();
        }
    }

    private void clearLocation() {
        m_locationSheet = null;
    }

    @Override
    public Format getTopLeftHeaderFormat() {
        return m_topLeftHdrFormat;
    }

    public void setTopLeftHeaderFormat(Format format) {
        m_topLeftHdrFormat = format;
    }

    @Override
    public Format getRowHeaderFormat() {
        return m_rowHdrFormat;
    }

    public void setRowHeaderFormat(Format format) {
        m_rowHdrFormat = format;
    }

    @Override
    public Format getColHeaderFormat() {
        return m_colHdrFormat;
    }

    public void setColHeaderFormat(Format format) {
        m_colHdrFormat = format;
    }

    @Override
    public TArea getMergedCell(int row, int col) {
        return (TArea) m_anchors.findItem(row, col, Anchor.eMergedCell);
    }

    /**
     * Precondition: no merged cells already overlap the block. Missing cells are created so every
     * cell in the block carries the merged format before the anchor is inserted. Row counts are
     * updated only when bCountCells is set.
     */
    public void mergeCellsDirect(int r1, int c1, int r2, int c2, boolean bCountCells) {
        assert (!hasMergedCells(r1, c1, r2, c2));
        for (int r = r1; r <= r2; r++) {
            for (int c = c1; c <= c2; c++) {
                Cell cell = getCell(r, c);
                if (cell == null) {
                    cell = newCell(r, c, false, true, false);
                }
                cell.setFormat(cell.getFormat().getMergedFormat(m_book, true));
                assert (cell.getFormat().isMergedCell());
            }
        }
        MergedCellsAnchor anchor = new MergedCellsAnchor(this, r1, c1, r2, c2);
        anchor.insertAnchor(this, false);
        if (bCountCells) {
            updateRows(r1, c1, r2, c2, false, false);
        }
    }

    @Override
    public boolean hasMergedCells() {
        return hasMergedCells(0, 0, 1073741823, 32767);
    }

    public boolean hasMergedCells(int r1, int c1, int r2, int c2) {
        return m_anchors.findItem(r1, c1, r2, c2, Anchor.eMergedCell) != null;
    }

    public RTree.Iterator getMergedCellsIterator() {
        return m_anchors.getIterator(Anchor.eMergedCell);
    }

    public RTree.Iterator getMergedCellsIterator(int r1, int c1, int r2, int c2) {
        return m_anchors.getIterator(Anchor.eMergedCell, r1, c1, r2, c2);
    }

    public void addConditionalFormatInfo(final ConditionalFormatInfo cfi) {
        // The check that every conditional format belongs to this sheet runs only when assertions
        // are enabled.
        assert(new Debug.AssertBlock() {
            @Override
            protected void run() {
                for(int i=0; i<cfi.getConditionalFormatCount(); i++) {
                    assert(cfi.getConditionalFormat(i)==null || cfi.getConditionalFormat(i).getSheet()==SheetImpl.this);
                }
            }
        }).result();
        m_conditionalFormatInfos.add(cfi);
    }

    public ConditionalFormatInfo getConditionalFormatInfo(int index) {
        return m_conditionalFormatInfos.get(index);
    }

    /**
     * Returns the first info, in insertion order, that contains the area, or null if none does.
     */
    public ConditionalFormatInfo getConditionalFormatInfo(TAreaConst area) {
        int cInfos = getConditionalFormatInfoCount();
        for (int i = 0; i < cInfos; i++) {
            ConditionalFormatInfo cfi = getConditionalFormatInfo(i);
            if (cfi.contains(area)) {
                return cfi;
            }
        }
        return null;
    }

    public int getConditionalFormatInfoCount() {
        return m_conditionalFormatInfos.getSize();
    }

    void updateFor(ConditionalFormatInfo cfi, boolean bUpdateAll) {
        // Visits the areas from last to first. Only their row spans are used for the update.
        for(int nAreas = cfi.getAreaCount(); nAreas-->0; ) {
            TAreaConst area = cfi.getAreaConst(nAreas);
            updateRows(area.getRow1(), area.getRow2(), false, false, bUpdateAll);
        }
    }

    /**
     * Creates a hyperlink and adds it to the hyperlink repository of the sheet
     *
     * @param r1 first row of the hyperlink
     * @param c1 first column of the hyperlink
     * @param r2 last row of the hyperlink
     * @param c2 last column of the hyperlink
     * @param szLink target of the hyperlink
     * @param type link type
     * @param szScreenTip screen tip
     * @param setFormat applies the hyperlink format to the anchor
     * @param join joins the new hyperlink with equal existing ones
     */
    public HyperlinkImpl addHyperlink(int r1, int c1, int r2, int c2, String szLink,
                                  int type, String szScreenTip, boolean setFormat, boolean join) throws F1Exception {
        // The public overload always passes bDoRefs as true.
        return addHyperlink( r1, c1, r2, c2, szLink,
                             type, szScreenTip, setFormat, join, true);
    }
    /**
     * The link type must lie in -1..5 and the link must be non-empty, or IllegalArgumentException
     * is thrown. Types 3 and 4 also need a link from which a file name can be taken.
     */
    private HyperlinkImpl addHyperlink(int r1, int c1, int r2, int c2, String szLink,
                                  int type, String szScreenTip, boolean setFormat, boolean join, boolean bDoRefs) throws F1Exception {
        Helpers.checkRowsAndCols(r1, c1, r2, c2);
        if (szLink == null || szLink.length() < 1 || type < -1 ||
            type > 5) {
            throw new IllegalArgumentException();
        }
        if ((type == 3 ||
            type == 4) &&
            HyperlinkImpl.getFileName(szLink) == null) {
           throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
        }
        HyperlinkImpl link = new com.f1j.ss.hyperlink.HyperlinkImpl(this, r1, c1, r2, c2, type, szLink, szScreenTip, bDoRefs);
        addHyperlink(link, join);
        if (setFormat) {
            setHyperlinkFormat(r1, c1, r2, c2);
        }
        return link;
    }


    public HyperlinkImpl addHyperlink(int r1, int c1, int r2, int c2, String szLink,
                                  int type, String szScreenTip) throws F1Exception {
        return addHyperlink(r1, c1, r2, c2, szLink, type, szScreenTip, true, false);
    }


    /**
     * Returns the number of hyperlinks
     */
    public int getHyperlinkCount() {
        return m_hyperlinks.getSize();
    }

    /**
     * @param i index
     */
    public HyperlinkImpl getHyperlink(int i) {
        assert (i >= 0 && i < getHyperlinkCount());
        return (HyperlinkImpl) m_hyperlinks.getObject(i);
    }

    /** Return all hyperlinks for the sheet
     * @return A list of hyperlinks, or null if there are none.
     */
    @Override
    public Hyperlink[] getHyperlinks() {
      Hyperlink[] hLinks = null;
      int count = getHyperlinkCount();
      if (count > 0) {
          hLinks = new Hyperlink[count];
          for(int i=0;i < count;i++) {
              hLinks[i] = getHyperlink(i).getAPI();
          }
      }
      return hLinks;
    }


    /**
     * Returns a list of hyperlinks that intersect the range <code>(
     * row1, col1, row2, col2) </code>
     *
     * @param row1 start row
     * @param col1 start column
     * @param row2 last row
     * @param col2 last column
     */
    public HyperlinkList getHyperlinks(int row1, int col1, int row2, int col2) {
        return HyperlinkList.getHyperlinks(this, row1, col1, row2, col2);
    }

    /**
     * Returns a list of hyperlinks that intersect the range <code>area</code>.
     *
     * @param area the area used to collect the list
     */
    public HyperlinkList getHyperlinks(TAreaConst area) {
        return getHyperlinks(area.getRow1(), area.getCol1(),
                area.getRow2(), area.getCol2());
    }

    /**
     * Removes all hyperlinks from this sheet that intersect the given area. If bReinsert is set,
     * the parts of each removed hyperlink that lie outside the area are added back.
     */
    private void removeHyperlinks(boolean bReinsert, int r1, int c1, int r2, int c2) {
        java.util.Iterator hlIter = Collections.select(m_hyperlinks.iterator(), new Collections.Selector() {

             @Override
            public boolean select(Object obj) {
                 return (((HyperlinkImpl)obj).getBounds().intersects(r1, c1, r2, c2));
            }
        });
    	TArea area = new TArea(r1, c1, r2, c2);
    	while(hlIter.hasNext()) {
    		HyperlinkImpl  hl = (HyperlinkImpl)hlIter.next();
    		removeHyperlink(hl);
    		if(bReinsert) {
    				Region region = new Region(hl.getBounds());
    				region.subtract(area);
                    for(int i=0,nAreas=region.getAreaCount(); i<nAreas; i++) {
                        TAreaConst region_area = region.getArea(i);
                        try {
                            addHyperlink(region_area.getRow1(),
                                         region_area.getCol1(),
                                         region_area.getRow2(),
                                         region_area.getCol2(),
                                         hl.getLinkString(),
                                         hl.getType(),
                                         hl.getToolTipString());
                        }
                        catch (F1Exception ex) {
                            assert(logException(ex));
                        }
                    }
    		} else {
                hl.getAnchor().deleteAnchor(this, false);
    		}
    	}
    }

    public void removeHyperlinks(int r1, int c1, int r2, int c2) {
        removeHyperlinks(false, r1, c1, r2, c2);
    }

    public void removeHyperlinks(boolean bReinsert, TAreaConst bounds) {
        removeHyperlinks(bReinsert, bounds.getRow1(), bounds.getCol1(),
            bounds.getRow2(), bounds.getCol2() );
    }

    public void removeHyperlink(HyperlinkImpl link) {
        if (m_hyperlinks.find(link) >= 0) {
            m_hyperlinks.remove(link);
        }
    }

    /**
     * Without join, the link replaces every hyperlink that overlaps its bounds, so stored
     * hyperlinks never overlap. With join, the bounds of all equal hyperlinks are gathered with
     * the new link's bounds. If coalescing merges some of them, the link object is not stored.
     * Instead, the areas that survive coalescing unchanged are left in place. All other areas are
     * removed, and each merged area is added as a new hyperlink.
     */
    private void addHyperlink(final HyperlinkImpl link, boolean join) {
        HyperlinkImpl linkToInsert = link;
        if (join) {
            java.util.Iterator hlIter = Collections.select(m_hyperlinks.iterator(), new Collections.Selector() {

                 @Override
                public boolean select(Object obj) {
                     return (link.equals((HyperlinkImpl)obj));
                }
            });
            Region region = new Region(link.getBounds());
            while(hlIter.hasNext()) {
                HyperlinkImpl hl = (HyperlinkImpl)hlIter.next();
                region.add(hl.getBounds());
            }
            int maxArea = region.getAreaCount();
            Region coalescedRegion = (Region)region.clone(new CopyInfo());
            coalescedRegion.coalesce();
            // An equal area count means nothing merged, so the link is inserted as it is below.
            if(maxArea != coalescedRegion.getAreaCount()) {
                assert(maxArea > coalescedRegion.getAreaCount());
                linkToInsert = null;
                for(int i=0; i<maxArea; i++) {
                    TArea ta = region.getArea(i);
                    if(coalescedRegion.hasEqualArea(ta)) {
                        coalescedRegion.subtract(ta, true);
                    } else {
                        // This area was absorbed into a larger coalesced area, so its hyperlink is
                        // dropped.
                        removeHyperlinks(false, ta);
                    }
                }
                int maxCoalArea = coalescedRegion.getAreaCount();
                for(int j=0; j<maxCoalArea; j++) {
                    TArea ta = coalescedRegion.getArea(j);
                    // A failure here is only logged, and only when assertions are on. The
                    // remaining areas are still added.
                    try {
                        addHyperlink(ta.getRow1(), ta.getCol1(), ta.getRow2(), ta.getCol2(),
                                     link.getLinkString(), link.getType(), link.getToolTipString());
                    }
                    catch (F1Exception ex) {
                        assert(logException(ex));
                    }
                }
            }
        }

        if (linkToInsert != null) {
            removeHyperlinks(false, linkToInsert.getBounds());
            m_hyperlinks.add(linkToInsert);
        }
    }

    public void addHyperlink(HyperlinkImpl link) {
    	addHyperlink(link, false);
    }

    /**
     * The hyperlink format is built once per sheet and then reused. It is the book's default font
     * in the hyperlink scheme color with a single underline. It is set on a format that has no
     * attributes marked as used.
     */
    private void setHyperlinkFormat(int r1, int c1, int r2, int c2) throws F1Exception {
        if (m_hyperlinkFormat == null) {
            Font font = new Font(m_book.getGroup());
            font.copy(m_book.getDefaultFont(), null);
            m_book.getPalette();
            font.setColor(SchemeColor.hyperlink);
            font.setUnderline(UnderlineStyle.SINGLE);
            m_hyperlinkFormat = new CellFormat(m_book);
            m_hyperlinkFormat.setAllUsed(false);
            m_hyperlinkFormat.setFont(font);
        }
        m_hyperlinkFormat.setCellFormats(this, r1, c1, r2, c2);
    }

    /**
     * This and the find methods below return null when the cell lies outside every report range.
     */
    public CalcIdentifierSource findCalcFieldSource(int row, int col) {
        DataRange range = getDataRangeCollection().find(row, col);
        if (range != null && range.isReportRange()) {
            return ((ReportRange) range).getCalcFieldSource();
        } else {
            return null;
        }
    }

    public CalcIdentifierSource findCalcGroupingSource(int row, int col) {
        DataRange range = getDataRangeCollection().find(row, col);
        if (range != null && range.isReportRange()) {
            return ((ReportRange) range).getCalcGroupingSource();
        } else {
            return null;
        }
    }

    public CalcIdentifier findCalcGroupingLevel(int row, int col) {
        CalcIdentifier idfier = null;
        DataRange range = getDataRangeCollection().find(row, col);
        if (range != null && range.isReportRange()) {
            idfier = ((ReportRange) range).getCalcGroupingLevel(row, col);
        }

        return idfier;
    }

    public CalcIdentifierSource findCalcVirtualNameSource(int row, int col) {
        DataRange range = getDataRangeCollection().find(row, col);
        if (range != null && range.isReportRange()) {
            return ((ReportRange) range).getCalcVirtualNameSource();
        } else {
            return null;
        }
    }

    /**
     * Marks as unused everything the calc engine knows, then marks again each data extension
     * referenced by a formula. On a cache sheet every cell is scanned. Otherwise only the report
     * range is scanned, clipped to the rows that exist and to each row's column count.
     */
    public void markUsedDataExtensions(ReportRange rng) {
        CalcEngine ce = m_book.getCalcEngine();
        ce.checkEverything();
        CalcIdentifierSource virtSource = rng.getCalcVirtualNameSource();
        ce.setEverythingToUnused();

        if (isCacheSheet()) {
            int nRows = getRowCount();

            for (int r = 0; r < nRows; r++) {
                Row row = m_rows.get(r);
                if (row != null) {
                    int nCols = row.getColCount();
                    Cell[] cells = row.m_cells;

                    for (int c = 0; c < nCols; c++) {
                        Cell cell = cells[c];
                        if (cell != null && cell.isFormula()) {
                            cell.markUsedDataExtensions(ce, virtSource, r, c);
                        }
                    }
                }
            }
        } else {
            TArea area = rng.getRange();

            // A report range with a negative first row, or a sheet with no rows, scans nothing, so
            // everything stays marked unused.
            if (!m_rows.isEmpty() && area.getRow1() >= 0) {
                int r1 = area.getRow1();
                int r2 = Math.min(m_rows.getSize() - 1, area.getRow2());

                for (int r = r1; r <= r2; r++) {
                    Row row = m_rows.get(r);
                    if (row != null) {
                        Cell[] cells = row.m_cells;
                        int c1 = area.getCol1();
                        int c2 = Math.min(row.getColCount() - 1, area.getCol2());
                        for (int c = c1; c <= c2; c++) {
                            Cell cell = cells[c];
                            if (cell != null && cell.isFormula()) {
                                cell.markUsedDataExtensions(ce, virtSource, r, c);
                            }
                        }
                    }
                }
            }
        }
    }

    public void setCalcDataExtensionSourcesAsUsed() {
        getDataRangeCollection().setCalcExtensionsAsUsed();
    }
}
