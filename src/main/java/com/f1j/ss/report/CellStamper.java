package com.f1j.ss.report;

import com.f1j.data.DataRangeImpl;
import com.f1j.data.RefreshContext;
import com.f1j.ss.Cell;
import com.f1j.ss.ConditionalFormat;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.ss.report.xml.GroupTracker;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;

import java.util.Collection;
import java.util.Iterator;

/**
 * Stamps one cell of a band: each time the band is stamped, a copy of the template cell goes to
 * the report range, its data fields taking the values of the current row, and the trackers of the
 * cell's virtual names and defined names are told where it went.
 */
class CellStamper
{
    private final int m_row;
    private final int m_col;
    /** The template cell, on the caching sheet; null for an empty cell. */
    private final Cell m_cell;
    private final DataRangeImpl.DataRangeSizerator m_sizerator;
    private final String m_name;
    private Collection m_virtualNameTrackers;
    private Tracker[] m_definedNameTrackers;

    CellStamper(int row, int col, Cell cell, DataRangeImpl.DataRangeSizerator sizerator)
    {
        m_row = row;
        m_col = col;
        m_cell = cell;
        m_sizerator = sizerator;
        Region address = new Region();
        address.add(row, col);
        m_name = cell == null ? null
                 : address.areasToText(cell.m_sheet.getGroup().getBasicLocaleInfo(536870912)).toString();
    }

    /** The virtual name of the cell: its address in the template, such as C3. */
    String getName()
    {
        return m_name;
    }

    void setVirtualNameTrackers(Collection trackers)
    {
        m_virtualNameTrackers = trackers;
    }

    void setVirtualDefinedNameTrackers(Tracker[] trackers)
    {
        m_definedNameTrackers = trackers;
    }

    /**
     * Moves the range on to the cell's column, and returns a copy of the template cell for the
     * report range, or null for an empty cell.
     */
    Cell stamp() throws F1Exception
    {
        m_sizerator.newCells(1);
        if (m_cell == null)
            return null;
        CopyInfo copyInfo = RefreshContext.getCopyInfo(m_cell.m_sheet, m_sizerator.getSheet());
        return (Cell)m_cell.clone(copyInfo);
    }

    /**
     * Tells the trackers that the cell was stamped at row, col of the report range.
     */
    void accumulate(int row, int col)
    {
        if (m_virtualNameTrackers != null)
        {
            for (Iterator it = m_virtualNameTrackers.iterator(); it.hasNext();)
                ((GroupTracker.VirtualNameTracker)it.next()).accumulate(row, col);
        }
        if (m_definedNameTrackers != null)
        {
            for (int i = 0; i < m_definedNameTrackers.length; i++)
                m_definedNameTrackers[i].track(row, col);
        }
    }

    /**
     * The conditional formats of the template cell, or null when it has none.
     */
    ConditionalFormat[] getConditionalFormats(SheetImpl sheet)
    {
        if (m_cell == null)
            return null;
        ConditionalFormat[] formats = m_cell.m_sheet.getConditionalFormats(m_row, m_col);
        return formats.length == 0 ? null : formats;
    }

    /**
     * The hyperlink of the template cell, or null.
     */
    HyperlinkImpl getHyperlink(SheetImpl sheet)
    {
        if (m_cell == null)
            return null;
        SheetImpl template = m_cell.m_sheet;
        for (int i = 0; i < template.getHyperlinkCount(); i++)
        {
            HyperlinkImpl hyperlink = template.getHyperlink(i);
            TAreaConst bounds = hyperlink.getBounds();
            if (bounds != null && bounds.contains(m_row, m_col))
                return hyperlink;
        }
        return null;
    }
}
