package com.f1j.ss.report;

import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;

/**
 * Collects the cells that a report run writes for one name or group, as a region of the sheet.
 * Neighbouring cells are merged into rectangles as they are tracked.
 */
public class Tracker
{
    private final SheetImpl m_sheet;
    private final Region m_region;

    public Tracker(SheetImpl sheet)
    {
        m_sheet = sheet;
        m_region = new Region(sheet);
    }

    public void track(int row, int col)
    {
        m_region.add(row, col, Region.Coalesce.YES);
    }

    /** The cells tracked so far. */
    public Region getRegion()
    {
        return m_region;
    }

    /**
     * Visits the tracked cells, area by area. Returns false if the visitor stopped the visit.
     */
    public boolean visit(CellVisitor visitor)
    {
        for (int i = 0; i < m_region.getAreaCount(); i++)
        {
            if (!new CellIterator(m_sheet, m_region.getAreaConst(i)).visit(visitor))
                return false;
        }
        return true;
    }
}
