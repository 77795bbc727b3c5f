package com.f1j.ss;

import com.f1j.impl.paint.Rect;

import java.awt.Rectangle;

/**
 * Spreadsheet UI event: the contexts of the sheet's areas, and the selection the event happened
 * on.
 */
public class UIEvent extends com.f1j.ui.mvc.UIEvent
{
    /** The event context for the cells. */
    public static final EContext eContextCells = new EContext();
    /** The event context for the row headings. */
    public static final EContext eContextRows = new EContext();
    /** The event context for the column headings. */
    public static final EContext eContextCols = new EContext();
    /** The event context for the sheet tabs. */
    public static final EContext eContextSheetTabs = new EContext();
    /** The event context for a pivot range. */
    public static final EContext eContextPivotRange = new EContext();
    /** The event context for the filter button of a pivot range field. */
    public static final EContext eContextPivotRangeFilter = new EContext();

    /** The selection of the view when the event happened; null if not given. */
    private final Selection m_selection;
    /** The rectangle, in view pixels, of what the event happened on; null if not given. */
    private final Rect m_selectionRect;

    public UIEvent(com.f1j.mvc.Mouser source, EAction action, Selection selection)
    {
        super(source, action);
        m_selection = selection;
        m_selectionRect = null;
    }

    public UIEvent(Object source, EAction action, EContext context, int x, int y, Rect area)
    {
        super(source, action, context, x, y, area);
        m_selection = null;
        m_selectionRect = area;
    }

    public Selection getSelection()
    {
        return m_selection;
    }

    public Rectangle getSelectionRect()
    {
        return m_selectionRect == null ? null
            : new Rectangle(m_selectionRect.left, m_selectionRect.top, m_selectionRect.getWidth(),
                m_selectionRect.getHeight());
    }
}
