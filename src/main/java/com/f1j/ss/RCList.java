package com.f1j.ss;

/**
 * Lays out the rows or columns shown in a pane of a sheet and converts
 * between row/column numbers and positions.
 */
public class RCList {
    Painter painter;
    boolean m_bIsVertical;
    boolean m_bIsPrinting;
    int m_nMinRC;
    int m_nMaxRC;
    final RCModel m_rc1;
    int m_nRC2;
    int m_nFixedRCs;
    int m_nFixedRC1;
    boolean m_bFromStart;
    boolean m_bFromEnd;
    int m_nNewRC;

    int m_nRCs; // all visible rcs
    int m_nFixedRCsDisplayed; // fixed rcs displayed
    int m_nLastRC;
    int m_nLastCompleteRC;
    int m_nHdrPos1; // start position of rcs
    int m_nHdrPos2; // end position of rcs or start of fixed rcs
    int m_nFixedHdrPos; // end position of fixed rcs
    int m_nEndPos; // end position of visible rcs
    int m_nPos1; // default start position for drawing horz or vert lines
    int m_nPos2; // default end position for drawing horz or vert lines
    int m_nRCPosRet1;
    int m_nRCPosRet2;
    /**
     * Shared result buffers: each call to calcRCLPos or calcRCFromLPos overwrites the previous
     * results.
     */
    private long m_calcRCLPos_poses[] = new long[2];
    private int[] m_calcRCFromLPos_rc = new int[1];
    private short[] m_calcRCFromLPos_offset = new short[1];

    int m_nLastScrollRC;
    boolean m_bNeedToRecalcLastScrollRC;
    RCList m_svl;

    RCListEntry m_cells[];
    int[] m_rcs = new int[0];
    boolean m_bWholeRCs;
    boolean m_bIgnorePageBreaks;
    // OUTLINE
    int m_nOutlinePos1; // start position where outline area begins
    int m_nOutlinePos2; // end position where rowhdr or colhdr begins, logical
                        // coordinates
    int m_nOutlineLevels; // number of outline levels displayed, including the
                          // final button
    static final int kOutlineMargin = 2;
    static final int kOutlineWidth = 13;
    static final int kOutlineBracketWidth = 8;

    int findVisibleRC(int rc, int nIfNotVisible) {
        return findScrollableRC(rc, nIfNotVisible, true);
    }

    int findScrollableRC(int rc, int nIfNotScrollable) {
        return findScrollableRC(rc, nIfNotScrollable, false);
    }

    /**
     * Returns nIfNotScrollable if it is visible. If not, it steps from there, towards lower
     * numbers when nIfNotScrollable is below rc and higher ones otherwise. When bVisible is false,
     * rc itself or rc 0 is accepted even if hidden. rc is first clamped to [getMinRC1(),
     * m_nMaxRC].
     */
    int findScrollableRC(int rc, int nIfNotScrollable, boolean bVisible) {
        int nMinRC1 = getMinRC1();
        int dir = nIfNotScrollable < rc ? -1 : 1;

        if (rc < nMinRC1)
            rc = nMinRC1;
        else if (rc > m_nMaxRC)
            rc = m_nMaxRC;

        // we assume that rc is already scrollable or visible
        int xrc = nIfNotScrollable;

        Sizer sizer = getSizer();
        while (true) {
            if (xrc >= nMinRC1) {
                if (xrc <= m_nMaxRC) {
                    if (isVisible(xrc)
                            || ((xrc == rc || xrc == 0) && !bVisible)) {
                        return xrc;
                    }
                    // otherwise continue searching
                    xrc = sizer.getNextDifferentRCNr(xrc, dir > 0);
                } else {
                    // search down
                    xrc = m_nMaxRC;
                    while (true) {
                        if (xrc <= rc) {
                            return rc; // got to the bottom without finding one
                                       // between nRC and nRCEnd
                        } else if (isVisible(xrc)) {
                            return xrc;
                        } else {
                            xrc = sizer.getNextDifferentRCNr(xrc, false);
                        }
                    }
                }
            } else {
                // search up
                xrc = nMinRC1;
                while (xrc < rc) {
                    if (isVisible(xrc) || !bVisible)
                        return xrc;
                    xrc = sizer.getNextDifferentRCNr(xrc, true);
                }
                return rc;
            }
        } // while (true)
    }

    // Return TRUE if could set index. Return FALSE if point is
    // outside RC header area (probably in outline area).

    boolean getRCFromPos(int nPos, TCell cell, boolean bExact) {
        int i, rc = 0;
        boolean bFound = false;

        // Check exact positions first.
        for (i = m_nFixedRCsDisplayed; i != m_nRCs; i++) {
            if (nPos >= m_cells[i].m_nStart && nPos <= m_cells[i].m_nEnd) {
                rc = m_cells[i].m_nRC;
                bFound = true;
                break;
            }
        }
        if (bExact && !bFound) {
            if (nPos <= m_nFixedHdrPos) {
                rc = m_rc1.getRC() - 1;
                if (rc < 0)
                    rc = 0;
            } else {
                rc = m_nRC2 + 1;
                if (rc > m_nMaxRC)
                    rc = m_nMaxRC;
            }
            bFound = true;
        }
        if (bFound) {
            if (m_bIsVertical)
                cell.m_nRow = rc;
            else
                cell.m_nCol = rc;
        }
        return bFound;
    }

    void copy(RCList src) {
        m_nHdrPos1 = src.m_nHdrPos1;
        m_nHdrPos2 = src.m_nHdrPos2;
        m_nFixedHdrPos = src.m_nFixedHdrPos;
        m_nEndPos = src.m_nEndPos;
        m_nPos1 = src.m_nPos1;
        m_nPos2 = src.m_nPos2;
        m_nFixedRC1 = src.m_nFixedRC1;
        m_nFixedRCs = src.m_nFixedRCs;
        m_nFixedRCsDisplayed = src.m_nFixedRCsDisplayed;
        m_rc1.setRC(src.m_rc1.getRC());
        m_nRC2 = src.m_nRC2;
        m_nNewRC = src.m_nNewRC;
        m_nRCs = src.m_nRCs;
        m_nLastRC = src.m_nLastRC;
        m_nLastCompleteRC = src.m_nLastCompleteRC;
        m_nMinRC = src.m_nMinRC;
        m_nMaxRC = src.m_nMaxRC;
        painter = src.painter;
        copyCells(src.m_cells, src.m_nRCs);
        m_bIsVertical = src.m_bIsVertical;
        m_bFromStart = src.m_bFromStart;
        m_bFromEnd = src.m_bFromEnd;
        m_bIsPrinting = src.m_bIsPrinting;
        m_bWholeRCs = src.m_bWholeRCs;
    }

    /**
     * Copies into this list's own entries rather than sharing src's, so src can be laid out again
     * without changing the copy.
     */
    void copyCells(RCListEntry[] src, int n) {
        while (n-- > 0)
            getCell(n).copy(src[n]);
    }

    int getFirstNonFixedRC() {
        return m_nRCs > m_nFixedRCsDisplayed ? m_cells[m_nFixedRCsDisplayed].m_nRC
                : m_rc1.getRC();
    }

    int getFirstRC() {
        return m_rc1.getRC();
    }

    int getLastCompleteRC() {
        return m_nLastCompleteRC;
    }

    int getLastRC() {
        return m_nRC2;
    }

    int getMaxRC() {
        return m_nMaxRC;
    }

    int getMinRC() {
        return m_nMinRC;
    }

    /**
     * When not printing, frozen rcs are left out of the scrollable range, so scrolling starts
     * after them. The result never exceeds m_nMaxRC.
     */
    int getMinRC1() {
        int i = m_nMinRC;
        if (!isPrinting() && m_nFixedRCs != 0 && m_nMinRC < m_nFixedRC1
                + m_nFixedRCs)
            i = m_nFixedRC1 + m_nFixedRCs;
        if (i > m_nMaxRC)
            i = m_nMaxRC;
        return i;
    }

    /**
     * Gets the hdr pos1.
     * 
     * @return the hdr pos1
     */
    public int getHdrPos1() {
        return m_nHdrPos1;
    }

    /**
     * Gets the hdr pos2.
     * 
     * @return the hdr pos2
     */
    public int getHdrPos2() {
        return m_nHdrPos2;
    }

    void getRCFromLPos(long lHdrPos, int[] nRC, short[] pctOffset, short resultPct) {
        int rc = m_rc1.getRC(), nSize, nNewRC;
        int lNewPos;
        Sizer sizer = getSizer();
        nSize = sizer.getSize(rc);
        lNewPos = m_nFixedHdrPos;
        double d = (double) resultPct;
        if (resultPct == 0) {
            // With a resultPct of 0 the scale is 256 for rows and 1024 for columns. The same scale
            // is the offset reported past the last rc.
            d = m_bIsVertical ? (double) 256 : (double) 1024;
        }
        // The walk starts at the end of the fixed area with the first scrollable rc. It steps back
        // while the start lies after lHdrPos, then forward until lHdrPos falls inside an rc.
        while ((lNewPos > lHdrPos)) {
            if (rc == 0) {
                nRC[0] = rc; // Before position 1.
                pctOffset[0] = 0;
                return;
            }
            nSize = sizer.getSize(--rc);
            lNewPos -= nSize;
        }
        while ((lNewPos = lNewPos + nSize) <= lHdrPos) {
            if (rc == m_nLastRC) {
                nRC[0] = rc; // After last position.
                pctOffset[0] = (short) d;
                return;
            }
            nSize = sizer.getSize(++rc);
        }
        // Set up things for wherever this mouse points to.
        rc = nNewRC = rc;
        lNewPos -= nSize;

        nRC[0] = nNewRC;
        // The offset is the share of the rc lying before lHdrPos, scaled to d and rounded. For
        // example, with an rc of size 20 starting at 100, lHdrPos 110 and d 256, the offset is
        // 128.
        int l = (int) (d * ((double) lHdrPos - lNewPos) / nSize + 0.5);
        pctOffset[0] = (short) l;
    }

    /**
     * calcRCFromLPos which descibes your row or column at position lHdrPos of your worksheet
     * if you want a different resultPct so it's not 256 or 1024 use calcRCFromLPos(long lHdrPos, short resultPct)
     * @param lHdrPos
     */
    public void calcRCFromLPos(long lHdrPos) {
        getRCFromLPos(lHdrPos, m_calcRCFromLPos_rc, m_calcRCFromLPos_offset, (short)0);
    }
    
    /**
     * calcRCFromLPos which descibes your row or column at position lHdrPos with an specified resultPct 
     * @param lHdrPos - position
     * @param resultPct - resultPct
     */
    public void calcRCFromLPos(long lHdrPos, short resultPct) {
        getRCFromLPos(lHdrPos, m_calcRCFromLPos_rc, m_calcRCFromLPos_offset, resultPct);
    }
    
    /**
     * getRCFromLPosRC returns the rc calculated by calcRCFromLPos
     * @return 
     */
    public final int getRCFromLPosRC() {
        return m_calcRCFromLPos_rc[0];
    }
    
    /**
     * getRCFromLPosOffset returns the offset calculated by calcRCFromLPos
     * @return 
     */
    public final short getRCFromLPosOffset() {
        return m_calcRCFromLPos_offset[0];
    }
    
    /* 
     * Get start and end of an RC in logical coordinates.
     */
    void calcRCLPos(int nFirstRC, int nLastRC, boolean bIsScrollArea) {
        getRCLPos(nFirstRC, nLastRC, m_calcRCLPos_poses, bIsScrollArea);
    }
    
    /** 
     * get the start pos of rcStart from the calculated rc
     * see calcRCLPos
     * you have to call calcRCLPos to compute the positions 
     * @return the start/first/1. position
     */
    final long getRCLPos1() {
        return  m_calcRCLPos_poses[0];
    }
    
    /** 
     * get the end pos of rcEnd from the calculated rc
     * see calcRCLPos
     * you have to call calcRCLPos to compute the positions 
     * @return the end/last/2. position 
     */
    final long getRCLPos2() {
        return  m_calcRCLPos_poses[1];
    }

    /**
     * getRCLPos which calculates the start and end postions of rcStart and rcEnd
     * the calculated positions are getable with getRCLPos1() and getRCLPos2()
     * the layout has to be up to date
     * 
     * @param rcStart
     * @param rcEnd
     * @param lPos - the long[2] are filled with, return
     * @param bIsScrollArea
     */
    void getRCLPos(int rcStart, int rcEnd, long[] lPos, boolean bIsScrollArea) {
        // Positions are summed one run at a time. A run comes from sizer.getInfoItem and covers
        // rcs of equal size, so each run costs a single multiply. For example, a run of 10 rcs of
        // size 20 moves the position by 200.
        assert ! needsLayout();
        Sizer sizer = getSizer();
        long l1 = 0, l2 = 0;
        boolean bLPos2Set = false;
        int i, x;
        int nHdrPos1 = m_nFixedHdrPos + 1;
        int nHdrPos2 = m_nEndPos;
        int nIdx = m_nFixedRCsDisplayed;
        int nIdxEnd = m_nRCs - 1;
        int rc1 = m_rc1.getRC();
        int rc2 = m_nRC2;

        if (!bIsScrollArea) {
            nHdrPos1 = m_nHdrPos2 + 1;
            nHdrPos2 = m_nFixedHdrPos;
            nIdx = 0;
            nIdxEnd = m_nFixedRCsDisplayed - 1;
            rc1 = m_nFixedRC1;
            rc2 = (nIdxEnd >= 0) ? m_cells[nIdxEnd].m_nRC : rc1;
        }
        if (rcStart < rc1) {

            // Compute l1.
            l1 = nHdrPos1;
            // rcStart lies before the first shown rc, so l1 is walked backwards from the start of
            // the area. If rcEnd also lies before the area, l2 is found on the same backward walk,
            // one less than where rcEnd's following rc starts.
            i = rc1 - 1;
            if (i >= rcEnd) {
                while (i > rcEnd) {
                    x = sizer.getInfoItem(i).getFirstRC();
                    if (x < rcEnd + 1)
                        x = rcEnd + 1;
                    l1 -= (long) sizer.getSize(i) * (i - x + 1);
                    // Once the position has gone past -0x3fffffff, the remaining runs are skipped
                    // and the walk jumps to its end. This stops the sums from growing without
                    // bound for ranges far off screen.
                    i = l1 < -0x3fffffff ? rcEnd : x;
                    --i;
                }
                l2 = l1 - 1;
                bLPos2Set = true;
            }
            while (i >= rcStart) {
                x = sizer.getInfoItem(i).getFirstRC();
                if (x < rcStart)
                    x = rcStart;
                l1 -= (long) sizer.getSize(i) * (i - x + 1);
                i = (l1 < -0x3fffffff) ? rcStart : x;
                --i;
            }
        } else if (rcStart <= rc2) {
            while (rcStart > m_cells[nIdx].m_nRC)
                nIdx++; // Get closest RC on screen.
            l1 = m_cells[nIdx].m_nStart;
        }
        // Compute l2.
        if (!bLPos2Set) {
            if (rcEnd <= rc2) {
                while (nIdx < nIdxEnd && rcEnd >= m_cells[nIdx + 1].m_nRC)
                    nIdx++; // Get closest rc2 on screen.
                if (rcEnd >= m_cells[nIdx].m_nRC) {
                    l2 = m_cells[nIdx].m_nEnd;
                } else {
                    // rcEnd lies before the closest rc on screen
                    l2 = m_cells[nIdx].m_nStart - 1;
                }
            } else {
                // rcEnd lies after the last shown rc, so l2 is walked forwards from the end of the
                // area. If rcStart is also after the area, l1 is set on the way, one past the end
                // of the rc before it.
                l2 = nHdrPos2;
                i = rc2 + 1;
                if (i <= rcStart) { // Already have start.
                    while (i < rcStart) {
                        x = sizer.getInfoItem(i).getLastRC();
                        if (x > rcStart - 1)
                            x = rcStart - 1;
                        l2 += (long) sizer.getSize(i) * (x - i + 1);
                        // As with the backward walk, going past 0x3fffffff ends the walk early.
                        i = (l2 > 0x3fffffff) ? rcStart : x;
                        ++i;
                    }
                    l1 = l2 + 1;
                }
                while (i <= rcEnd) {
                    x = sizer.getInfoItem(i).getLastRC();
                    if (x > rcEnd)
                        x = rcEnd;
                    l2 += (long) sizer.getSize(i) * (x - i + 1);
                    i = (l2 > 0x3fffffff) ? rcEnd : x;
                    ++i;
                }
            }
        }
        lPos[0] = l1;
        lPos[1] = l2;
    }

    // Get start and end RCs in logical coordinates, or return FALSE if they're
    // not visible.
    boolean getRCPos(int nFirstRC, int nEndRC, boolean bIsScrollArea) {
        // Results go to m_nRCPosRet1/2, just inside the rc borders. Ranges that end just before or
        // start just after the shown rcs map to a point kOffset outside the shown area.
        final int kOffset = 2; // For advancing past borders.

        // The full range 0..m_nLastRC maps straight to the whole list, without looking at entries.
        if (nFirstRC == 0 && nEndRC == m_nLastRC) { // Maximum range.
            m_nRCPosRet1 = 0;
            m_nRCPosRet2 = m_nEndPos - 1;
            return true;
        }

        if (!getStartEndPos(m_getRCPos_sep, nFirstRC, nEndRC, bIsScrollArea))
            return false;

        if (nFirstRC <= m_getRCPos_sep.m_nLastRC
                && nEndRC >= m_getRCPos_sep.m_nFirstRC) { // Overlap, pass
                                                          // through.
            int nIdx = m_getRCPos_sep.m_nStartIndex;
            // Compute nRCPos1.
            if (nFirstRC < m_getRCPos_sep.m_nFirstRC)
                m_nRCPosRet1 = m_getRCPos_sep.m_nStartPos - kOffset;
            else {
                while (nFirstRC > m_cells[nIdx].m_nRC)
                    nIdx++; // Get closest rc1.
                m_nRCPosRet1 = m_cells[nIdx].m_nStart + 1;
            }
            // Compute nRCPos2.
            if (nEndRC > m_getRCPos_sep.m_nLastRC)
                m_nRCPosRet2 = m_getRCPos_sep.m_nEndPos
                        + (m_getRCPos_sep.m_nEndPos < m_nPos2 ? -1 : kOffset);
            else {
                while (nEndRC > m_cells[nIdx].m_nRC)
                    nIdx++; // Get closest rc2.
                if (nEndRC < m_cells[nIdx].m_nRC)
                    nIdx--; // Ahead from the previous statement.
                m_nRCPosRet2 = m_cells[nIdx].m_nEnd - 1;
            }
        } else { // No overlap, check for just before/after.
            if (nEndRC == m_getRCPos_sep.m_nFirstRC - 1)
                m_nRCPosRet1 = m_nRCPosRet2 = m_getRCPos_sep.m_nStartPos
                        - kOffset;
            else {
                assert nFirstRC == m_getRCPos_sep.m_nLastRC + 1;
                m_nRCPosRet1 = m_nRCPosRet2 = m_getRCPos_sep.m_nEndPos
                        + kOffset;
            }
        }
        return true;
    }

    RCList() {
        m_rc1 = new RCModel();
    }

    RCList(RCModel rcModel) {
        m_rc1 = rcModel;
    }

    void init(Painter p, boolean bIsVertical, boolean bPrinting, int nLastRC,
            boolean bWholeRCs) {
        painter = p;
        m_bIsVertical = bIsVertical;
        m_bIsPrinting = bPrinting;
        m_nLastRC = nLastRC;
        m_nMaxRC = nLastRC;
        m_bFromStart = true;
        m_bNeedToRecalcLastScrollRC = true;
        m_bWholeRCs = bWholeRCs;
    }

    /**
     * A pending relayout is left alone, so its m_nNewRC and direction are kept.
     */
    void invalidate() {
        if (!needsLayout())
            layoutFromStart(m_rc1.getRC());
    }

    boolean isPrinting() {
        return m_bIsPrinting;
    }

    /**
     * A size of 0 marks a hidden rc.
     */
    boolean isVisible(int rc) {
        return getSizer().getSize(rc) != 0;
    }

    /**
     * An offset2 of 0 means the end sits at the start of rc2, so rc2 itself is not checked.
     */
    boolean isVisiblePos(int rc1, short offset1, int rc2, short offset2) {
        if (offset2 == 0 && rc2 > rc1)
            rc2--;
        while (rc1 <= rc2) {
            if (isVisible(rc1))
                return true;
            rc1++;
        }
        return false;
    }

    void checkLayout() {
        if (needsLayout())
            layout();
    }

    void layout() { // Layout from top,
        PageBreaks pageBreaks;
        boolean bIsPageBreak, bFromEnd;
        int rc = 0, i, rcsOnScreen, nextBreak, lastRC;
        RCInfoList rcInfoEffectOfOutlineExpandCollapse = null;
        Sizer sizer = getSizer();
        SheetImpl sheet;

        // Check height of outline area.
        m_nOutlineLevels = 0;
        m_nOutlinePos1 = m_nOutlinePos2 = m_nPos1;
        if (!isPrinting() && painter.m_view != null) {
            painter.m_view.invalidateSelection();
            if (painter.m_view.getSheetViewInfo().isShowOutlines()) {
                RCInfoList rcInfoRowCol, rcInfoOutlines;
                sheet = getSheet();
                if (m_bIsVertical) {
                    rcInfoRowCol = sheet.m_colInfo;
                    rcInfoOutlines = sheet.m_rowInfo;
                } else {
                    rcInfoRowCol = sheet.m_rowInfo;
                    rcInfoOutlines = sheet.m_colInfo;
                }
                m_nOutlineLevels = rcInfoRowCol.m_nMaxOutlineLevel;
                if (m_nOutlineLevels > 0) { // Outline levels, so there's a
                                            // button area.
                    m_nOutlineLevels++; // One more for the button display.
                    // Bit 1 of the pane applies to vertical lists and bit 2 to horizontal ones.
                    // Only panes with that bit set reserve the outline strip. Its width is
                    // 2*kOutlineMargin + kOutlineWidth per level; for example, 3 levels including
                    // the button give 4 + 39 = 43.
                    if ((painter.m_nPane & (m_bIsVertical ? 1 : 2)) != 0) { // Not
                                                                             // inverted
                                                                             // top
                                                                             // corner
                                                                             // pane.
                        m_nOutlinePos2 += (2 * kOutlineMargin + kOutlineWidth
                                * m_nOutlineLevels);
                    }
                }
                // Levels on the other axis set the outline type and level stored in each entry at
                // the end of the layout.
                if (rcInfoOutlines.m_nMaxOutlineLevel != 0)
                    rcInfoEffectOfOutlineExpandCollapse = rcInfoOutlines;
            }
        }

        // Before any rc is laid out, the header end, the fixed area end and the list end all
        // coincide. The header starts right after the outline strip.
        m_nFixedHdrPos = m_nHdrPos2 = (m_nHdrPos1 = m_nOutlinePos2)
                + sizer.getHeaderSize() - 1;
        m_nRCs = 0;

        int nMinRC1 = getMinRC1();
        if (m_nNewRC < nMinRC1)
            m_nNewRC = nMinRC1;

        // Start by calculating fixed rows/columns
        if (m_nFixedRCs != 0) {
            int nPos2, rcEnd;
            rc = m_nFixedRC1;
            // Designate end rows/columns so as not to go beyond the minimum
            // row/column
            rcEnd = rc + m_nFixedRCs - 1;
            // Fixed rcs stop before m_nNewRC, so the first scrollable rc is never shown twice.
            if (m_nNewRC <= rcEnd)
                rcEnd = m_nNewRC - 1;
            nPos2 = m_nHdrPos2;
            ++nPos2;
            while (rc <= rcEnd) {
                int nSize = sizer.getSize(rc);
                if (nSize != 0) { // Not hidden.
                    RCListEntry entry = getCell(m_nRCs); // Set
                                                          // m_nStart,
                                                          // etc.
                    entry.m_nStart = nPos2;
                    entry.m_nEnd = nPos2 + nSize - 1;
                    m_nRC2 = rc;
                    entry.m_nRC = rc;
                    entry.m_bIsPageBreak = false; // Reset later when all fixed
                                                  // rows/columns have been set
                    m_nFixedHdrPos += nSize;
                    m_nRCs++;
                    nPos2 += nSize;
                    if (nPos2 >= m_nPos2)
                        break;
                }
                ++rc;
            }
            // The last fixed rc is flagged as a page break, so a divider is drawn between the
            // fixed and scrollable parts.
            if (m_nRCs != 0)
                getCell(m_nRCs - 1).m_bIsPageBreak = true;
        }
        m_nFixedRCsDisplayed = m_nRCs;

        // When laying out from the end, walk back from the requested rc to
        // find the first rc that still lets it fit in the pane.
        i = 0;
        bFromEnd = m_bFromEnd;
        // Laying out from the end walks back from the requested rc and adds sizes until the pane
        // overflows. rc0 is the lowest rc that still fits, and the list is then laid out from the
        // start at rc0, so the requested rc ends up as the last complete one.
        while (bFromEnd) {
            int nPos2;

            bFromEnd = false;
            nPos2 = m_nFixedHdrPos + 1;
            rc = findScrollableRC(getLastCompleteRC(), m_nNewRC);
            int rc0 = rc;
            nextBreak = 0;
            while (true) {
                int nSize = sizer.getSize(rc);
                if (nSize != 0) {
                    if ((nPos2 += nSize) > m_nPos2)
                        break;
                    ++nextBreak;
                    rc0 = rc;
                }
                if (rc-- <= nMinRC1)
                    break;
            }
            m_bFromEnd = bFromEnd;
            if (!bFromEnd) {
                m_nNewRC = rc0;
                m_bFromStart = true;
            }
        }
        // Lay out the scrollable rows/columns starting at the first rc.
        // Initialize values.
        bIsPageBreak = false;
        boolean bSkip;
        do {
            bSkip = false;
            pageBreaks = getPageBreaks();
            int nPos2 = m_nFixedHdrPos;
            rc = findScrollableRC(m_rc1.getRC(), m_nNewRC);
            assert rc <= m_nMaxRC;
            nPos2++;
            rcsOnScreen = m_nRCs;
            m_nLastCompleteRC = rc;
            m_nRC2 = rc;
            m_rc1.setRC(rc);
            // The high bit of the next break is masked off before it is compared with rc numbers.
            nextBreak = m_bIgnorePageBreaks ? Integer.MAX_VALUE : (pageBreaks
                    .getNextBreak(rc + 1) & 0x7fff_ffff); // strip the high bit
            while (true) {
                int nSize = sizer.getSize(rc);
                // The page break flag is kept until the next visible rc takes it, so a break
                // inside hidden rcs still shows.
                if (nextBreak == rc + 1 && !isPrinting())
                    bIsPageBreak = true; // Check new page breaks if not
                                         // printing.
                if (nSize != 0) {
                    RCListEntry entry = getCell(rcsOnScreen); // Set
                                                               // m_nStart,
                                                               // etc.
                    entry.m_nStart = nPos2;
                    entry.m_nEnd = nPos2 + nSize - 1;
                    m_nRC2 = rc;
                    entry.m_nRC = rc;
                    entry.m_bIsPageBreak = bIsPageBreak;
                    bIsPageBreak = false; // Reset Page break status.
                    rcsOnScreen++;
                    nPos2 += nSize;
                    if (nPos2 >= m_nPos2) {
                        if (nPos2 == m_nPos2) {
                            m_nLastCompleteRC = rc;
                        } else if (m_bWholeRCs
                                && rcsOnScreen > m_nFixedRCsDisplayed + 1) {
                            rcsOnScreen--; // Back up one because this one was
                                           // not complete (only applies to
                                           // nonfixed rc's)
                            m_nRC2 = getCell(rcsOnScreen - 1).m_nRC;
                        }
                        break;
                    }
                } else {
                    // A whole hidden run is skipped at once. Its end is kept below m_nMaxRC, so
                    // the rc++ below can still reach the m_nMaxRC test and stop the loop.
                    lastRC = sizer.getInfoItem(rc).getLastRC();
                    if (lastRC >= m_nMaxRC)
                        lastRC = m_nMaxRC - 1;
                    if (lastRC > rc) {
                        rc = lastRC;
                        if (rc >= nextBreak)
                            bIsPageBreak = true;
                    }
                }
                m_nLastCompleteRC = rc;
                rc++;
                if (rc - 1 >= m_nMaxRC) {
                    if (!isPrinting() && rcsOnScreen > m_nFixedRCsDisplayed) {
                        getCell(rcsOnScreen - 1).m_bIsPageBreak = true; // Last
                                                                         // page
                                                                         // break.
                    }
                    break;
                }
                if (rc >= nextBreak) {
                    if (isPrinting())
                        break;
                    nextBreak = pageBreaks.getNextBreak(rc + 1) & 0x7fff_ffff; // strip the high bit
                }
            }
            if (bSkip)
                i = 0;
        } while (bSkip);
        // Reset re-layout status.
        m_bFromStart = false;
        // Update results, and scroll position.
        m_nRCs = rcsOnScreen;
        // When nothing is laid out, the list ends at the header end.
        m_nEndPos = ((m_nRCs != 0) ? (getCell(m_nRCs - 1).m_nEnd) : m_nHdrPos2);

        // Details only for visible windows
        if (!isPrinting() && painter.m_view != null) {
            painter.m_view.m_bLayoutChanged = true; // Force updating attached
                                                     // frame window.
            painter.m_view.invalidateScrollPos(false);
        }
        painter.invalidateObjects();

        // Maintain RC's at this level.
        if (m_rcs.length != m_nRCs)
            m_rcs = new int[m_nRCs];
        rcsOnScreen = m_nRCs;
        while (rcsOnScreen-- > 0) {
            m_rcs[rcsOnScreen] = m_cells[rcsOnScreen].m_nRC;
            if (rcInfoEffectOfOutlineExpandCollapse != null) {
                m_cells[rcsOnScreen].m_nOutlineLevel = rcInfoEffectOfOutlineExpandCollapse
                        .getOutlineLevel(m_rcs[rcsOnScreen]);
                m_cells[rcsOnScreen].m_eOutlineType = rcInfoEffectOfOutlineExpandCollapse
                        .getOutlineType(m_rcs[rcsOnScreen]);
            }
        }
    }

    void layoutFromStart(int nNewRC) {
        m_nNewRC = nNewRC;
        m_bFromStart = true;
    }

    // Returns the start position of the rc nDir entries away from the
    // rc containing nPos.
    int startOfRC(int nPos, int nDir) { // Check RC before nPos first.
        // Entries are searched from the end. The target index is clamped to the list, so nDir can
        // go past either end.
        int rcsOnScreen = m_nRCs;

        while (rcsOnScreen-- > 0) {
            if (m_cells[rcsOnScreen].m_nStart <= nPos) // rc containing nPos.
                return m_cells[Math.min(Math.max(rcsOnScreen + nDir, 0), m_nRCs - 1)].m_nStart;
        }
        assert false;
        // If the affected RCs are not visible, return the current position
        // as is.
        return nPos;
    }

    boolean needsLayout() {
        return m_bFromStart || m_bFromEnd;
    }

    /**
     * Only rcs in [nOffText, nOffInsert] are shifted, and the result is clamped to [0, m_nLastRC].
     */
    int offset(int rc, int nOffText, int nOffInsert, int nOffset) {
        if (rc >= nOffText && rc <= nOffInsert) {
            rc += nOffset;
            if (rc < 0)
                rc = 0;
            else if (rc > m_nLastRC)
                rc = m_nLastRC;
        }
        return rc;
    }

    private int[] m_pinPointToGrid_rc = new int[1];
    private short[] m_pinPointToGrid_offset = new short[1];
    private long[] m_pinPointToGrid_pos = new long[2];

    // Check if the point is within a row/col. If not return the
    // nearest end, if so return the full gridpoint.
    long pinPointToGrid(long lPos) {
        getRCFromLPos(lPos, m_pinPointToGrid_rc, m_pinPointToGrid_offset, (short)4);
        getRCLPos(m_pinPointToGrid_rc[0], m_pinPointToGrid_rc[0], m_pinPointToGrid_pos, true);
        // A resultPct of 4 splits the rc into quarters. A point in the first half snaps to the
        // line before the rc, and any other point snaps to the rc's end.
        return m_pinPointToGrid_offset[0] < (4 / 2) ? (m_pinPointToGrid_pos[0] - 1)
                : m_pinPointToGrid_pos[1];
    }

    /*
     * Re-layout and compute the scroll amount and range relative to the
     * previous layout.
     */
    boolean scroll(int[] nDX, int[] nDY_Range) {
        if (m_svl == null)
            m_svl = new RCList();
        m_svl.copy(this); // Save current (old) layout for scrolling, since we
                          // don't know yet what we're scrolling to.

        layout(); // Update current layout.
        boolean bIsScroll = false;
        // Check only between current and last layout
        // since at least one RC is in both.
        if (m_svl.getFirstRC() > getLastCompleteRC()
                || m_svl.getLastCompleteRC() < getFirstRC()) { // No
                                                                // last
                                                                // complete
                                                                // RC
                                                                // in
                                                                // common,
                                                                // don't
                                                                // scroll.
        } else if (getFirstRC() < m_svl.getFirstRC()) {
            int i = m_nFixedRCsDisplayed;
            while (m_cells[i].m_nRC < m_svl.getFirstRC()) {
                ++i;
            }
            // Set only when some new rcs come before the old first rc; otherwise nDX is left as
            // the caller gave it.
            if (i > m_nFixedRCsDisplayed)
                nDX[0] = m_cells[i - 1].m_nEnd - m_nFixedHdrPos;
            bIsScroll = true;
        } else if (getFirstRC() > m_svl.getFirstRC()) {
            int i = m_nRCs - 1;
            while (m_cells[i].m_nRC > m_svl.getLastRC())
                i--;
            nDX[0] = m_cells[i].m_nEnd - m_svl.m_cells[m_svl.m_nRCs - 1].m_nEnd;
            bIsScroll = true;
        }
        nDY_Range[0] = m_nFixedHdrPos + 1;
        nDY_Range[1] = (m_nEndPos > m_svl.m_nEndPos ? m_nEndPos
                : m_svl.m_nEndPos) + 2;

        if (nDY_Range[1] > m_nPos2)
            nDY_Range[1] = m_nPos2;
        return bIsScroll;
    }

    /**
     * When fixed rcs are removed, the layout restarts at the old first fixed rc, so those rcs
     * appear again as scrollable ones.
     */
    void setFixedRCs(int nFixedRC1, int nFixedRCs) {
        if (m_nFixedRCs > 0 && nFixedRCs == 0)
            layoutFromStart(m_nFixedRC1);
        m_nFixedRC1 = nFixedRC1;
        m_nFixedRCs = nFixedRCs;
        invalidate();
    }

    void setMaxRC(int rc) {
        m_nMaxRC = rc;
        invalidate();
    }

    void setMinRC(int rc) {
        m_nMinRC = rc;
        invalidate();
    }

    /**
     * Returns false and changes nothing when nRC is already among the complete rcs shown.
     * Otherwise the next layout starts or ends at nRC.
     */
    boolean showRC(int nRC) {
        if (nRC < m_rc1.getRC()) {
            m_bFromStart = true;
        } else if (nRC > getLastCompleteRC()) {
            m_bFromEnd = true;
        } else {
            return false;
        }
        m_nNewRC = nRC;
        return true;
    }

    PageBreaks getPageBreaks() {
        PrintInfo printInfo;
        getSheet();
        printInfo = getSheet().m_printInfo;
        return m_bIsVertical ? printInfo.m_rowBreaks : printInfo.m_colBreaks;
    }

    /**
     * Computed lazily once per flag set. Unless scrolling to the last rc is allowed, the limit is
     * the lowest rc from which all rcs up to m_nMaxRC fit in the pane.
     */
    void updateLastScrollRC() {
        if (m_bNeedToRecalcLastScrollRC) {
            m_bNeedToRecalcLastScrollRC = false;
            int nRC = m_nMaxRC;
            if (!painter.m_bookViewInfo.isScrollToLastRC()) {
                // find the first rc from which the remaining rcs still fit in
                // the pane
                int rc = m_nMaxRC, nPos2 = m_nFixedHdrPos;
                ++nPos2;
                Sizer sizer = getSizer();

                do {
                    int nSize = sizer.getSize(rc);
                    if (nSize != 0) {
                        if ((nPos2 += nSize) > m_nPos2)
                            break;
                        nRC = rc;
                    }
                } while (rc-- != 0);
            }
            if (m_nLastScrollRC != nRC) {
                painter.m_view.invalidateScrollPos(false);
                m_nLastScrollRC = nRC;
            }
        }
    }

    /**
     * Get SheetImpl that corresponds to the RC.
     * 
     * @return SheetImpl that corresponds to the RC
     */
    SheetImpl getSheet() {
        return painter.m_sheet;
    }

    Sizer getSizer() {
        return m_bIsVertical ? painter.m_rowSizer : painter.m_colSizer;
    }

    /**
     * A range that only touches the shown rcs (off by one) still counts as visible. m_nFirstRC and
     * m_nLastRC are set inside the test, so they may be partly set when false is returned.
     */
    boolean getStartEndPos(StartEndPos sep, int nFirstRC, int nEndRC,
            boolean bIsScrollArea) {
        // Check if range is visible.
        if (bIsScrollArea) {
            sep.m_nStartIndex = m_nFixedRCsDisplayed;
            sep.m_nEndIndex = m_nRCs - 1;
            if (sep.m_nStartIndex > sep.m_nEndIndex
                    || nFirstRC - 1 > (sep.m_nLastRC = m_cells[sep.m_nEndIndex].m_nRC)
                    || nEndRC + 1 < (sep.m_nFirstRC = m_cells[sep.m_nStartIndex].m_nRC))
                return false;
            sep.m_nStartPos = m_nFixedHdrPos + 1;
            sep.m_nEndPos = m_nEndPos;
        } else {
            sep.m_nStartIndex = 0;
            sep.m_nEndIndex = m_nFixedRCsDisplayed - 1;
            if (sep.m_nStartIndex > sep.m_nEndIndex
                    || nFirstRC - 1 > (sep.m_nLastRC = m_cells[sep.m_nEndIndex].m_nRC)
                    || nEndRC + 1 < (sep.m_nFirstRC = m_cells[sep.m_nStartIndex].m_nRC))
                return false;
            sep.m_nStartPos = m_nHdrPos2 + 1;
            sep.m_nEndPos = m_nFixedHdrPos;
        }
        return true;
    }

    static class RCModel {
        private int m_nRC;

        int getRC() {
            return m_nRC;
        }

        void setRC(int nRC) {
            m_nRC = nRC;
        }
    }

    /**
     * The array grows on demand and never shrinks: to at least 12 entries, then by half again each
     * time, and always to at least rc + 1 (12, 18, 27...). New slots are filled, so entries are
     * never null and the old entry objects are kept.
     */
    RCListEntry getCell(int rc) {
        int oldLen = (m_cells != null) ? m_cells.length : 0;
        if (rc >= oldLen) {
            int newLen = oldLen;
            if (newLen < 12)
                newLen = 12;
            else
                newLen += oldLen / 2;
            if (newLen < rc + 1)
                newLen = rc + 1;
            RCListEntry[] n = new RCListEntry[newLen];
            if (oldLen > 0)
                System.arraycopy(m_cells, 0, n, 0, oldLen);
            while (oldLen < newLen)
                n[oldLen++] = new RCListEntry();
            m_cells = n;
        }
        return m_cells[rc];
    }

    private StartEndPos m_getRCPos_sep = new StartEndPos();
}
