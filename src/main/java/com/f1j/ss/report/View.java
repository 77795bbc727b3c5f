package com.f1j.ss.report;

import com.f1j.data.DataRange;
import com.f1j.impl.paint.Rect;
import com.f1j.ss.Selection;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.mvc.OverlayView;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * {@link com.f1j.ss.View} version for report ranges: in design mode it shows the banding guide
 * of the report range that holds the active cell, and keeps what is selected in it.
 */
public class View extends OverlayView
{
    private final BandingGuidePainter m_painter = new BandingGuidePainter();
    private final Rect m_clipRect = new Rect();
    private BandingGuideSelection m_selection;

    public View(com.f1j.ss.View view)
    {
        super(view);
    }

    /**
     * This view cannot be shared or copied; both hooks throw.
     */
    @Override
    protected Mutable sharedNewInstance(final CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void sharedCopy(final Const other, final CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    public Controller getRRController()
    {
        return (Controller)getController();
    }

    /**
     * The report range in design mode that holds the active cell, or null.
     */
    ReportRangeImpl getSelectedReportRange()
    {
        com.f1j.ss.View view = getSSView();
        Selection selection = view.getSelection();
        if (selection.getAreaCount() == 0)
            return null;
        SheetImpl sheet = view.getSheet();
        DataRange range = sheet.getDataRangeCollection().find(selection.getActiveRow(), selection.getActiveCol());
        if (!(range instanceof ReportRangeImpl))
            return null;
        ReportRangeImpl reportRange = (ReportRangeImpl)range;
        return reportRange.hasTemplate() && reportRange.isDesignMode() ? reportRange : null;
    }

    /**
     * True while the banding guide of a report range is painted over the sheet.
     */
    public boolean isBandingGuideShowing()
    {
        return getSelectedReportRange() != null;
    }

    public BandingGuideSelection getBandingGuideSelection()
    {
        return m_selection;
    }

    void setBandingGuideSelection(BandingGuideSelection selection)
    {
        m_selection = selection;
        invalidateGuide();
    }

    /**
     * The item of the banding guide at the point of the active pane, or null.
     */
    BandingGuideSelection select(int x, int y)
    {
        return getSelectedReportRange() == null ? null : m_painter.select(x, y);
    }

    public void paint(com.f1j.impl.drawing.paint.DC dc, int x, int y, int width, int height)
    {
        super.paint(dc, x, y, width, height);

        ReportRangeImpl range = getSelectedReportRange();
        if (range == null)
            return;
        com.f1j.ss.View view = getSSView();
        for (int pane = 0; pane < 4; pane++)
        {
            if (!view.isVisiblePane(pane))
                continue;
            com.f1j.ss.Painter panePainter = view.getPainter(pane);
            panePainter.getCellAreaClipRect(m_clipRect);
            dc.saveClip(m_clipRect);
            try
            {
                m_painter.layout(dc, range, panePainter);
                if (getRRController() == null || getRRController().getBandingGuideMouser().isHighlightEnabled())
                    m_painter.paintSelection(dc, m_selection);
                m_painter.paint(dc);
            }
            finally
            {
                dc.restoreClip();
            }
        }
        // leave the guide laid out for the active pane, where the mouse picks
        m_painter.layout(dc, range, view.getPainter(view.getActivePane()));
    }

    public void reportRangeChanged(ReportRange range)
    {
        m_selection = null;
        invalidateGuide();
    }

    public void selectionChanged()
    {
        invalidateGuide();
    }

    void invalidateGuide()
    {
        getLock();
        try
        {
            invalidate();
        }
        finally
        {
            releaseLock();
        }
    }
}
