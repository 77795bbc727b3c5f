package com.f1j.ss.report;

import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ss.TArea;
import com.f1j.util.Obj;

import java.util.ArrayList;

/**
 * Lays out and paints the banding guide of a report range in design mode: a band for each group
 * of the range's banding model, outermost first. The guide covers the range and a strip to its
 * right, where the bar of each group stands, the range's outermost; a group without a showing
 * band gets a narrow bar and its name.
 */
class BandingGuidePainter extends Obj
{
    private static final int kVisibleGroupWidth = 10;
    private static final int kHiddenGroupWidth = 4;

    final int m_iVisibleGroupWidth = kVisibleGroupWidth;
    final int m_iHiddenGroupWidth = kHiddenGroupWidth;
    /** Set while laying out: the left edge of the group laid out last. */
    int m_iLastGroupXPos;
    /** The last index of the leading groups that have a showing band. */
    int m_iLastVisibleIndex;
    /** The room left for the names of the groups that show no band. */
    int m_iTextAreaWidth;

    private final ArrayList m_bands = new ArrayList();
    private final Rect m_rect = new Rect();
    private final Rect m_tmpRect = new Rect();
    private ReportRangeImpl m_range;
    private BandingModel m_bandingModel;
    private com.f1j.ss.Painter m_ssPainter;

    ReportRange getReportRange()
    {
        return m_range;
    }

    BandingModel getBandingModel()
    {
        return m_bandingModel;
    }

    int find(BandingGuideBand band)
    {
        return m_bands.indexOf(band);
    }

    Rect getRect()
    {
        return m_rect;
    }

    Rect getTmpRect()
    {
        return m_tmpRect;
    }

    /**
     * The pixels of the area in the pane being painted; empty for no area.
     */
    void rangeToPos(TArea area, Rect rect)
    {
        if (area == null || area.isInvalid())
        {
            rect.left = rect.right = m_rect.left;
            rect.top = rect.bottom = m_rect.top;
            return;
        }
        m_ssPainter.rangeToPos(area.getRow1(), (short) 0, area.getCol1(), (short) 0,
                               area.getRow2(), (short) 256, area.getCol2(), (short) 1024, rect);
    }

    void selectFont(DC dc, boolean bDataBindingValid)
    {
        dc.setTextColor(bDataBindingValid ? UIColor.windowText : UIColor.red);
    }

    /**
     * Lays the guide out for the range as the pane's painter shows it.
     */
    void layout(DC dc, ReportRangeImpl range, com.f1j.ss.Painter ssPainter)
    {
        m_ssPainter = ssPainter;
        m_range = range;
        m_bandingModel = range.getBandingModel();
        m_bands.clear();
        for (int i = 0; i < m_bandingModel.getGroupCount(); i++)
        {
            BandingGuideBand band = new BandingGuideBand();
            band.init(this, m_bandingModel.getGroup(i));
            m_bands.add(band);
        }

        m_iLastVisibleIndex = -1;
        while (m_iLastVisibleIndex + 1 < m_bands.size()
               && ((BandingGuideBand)m_bands.get(m_iLastVisibleIndex + 1)).hasVisibleBand())
            m_iLastVisibleIndex++;
        int stripWidth = 0;
        m_iTextAreaWidth = 0;
        for (int i = 0; i < m_bands.size(); i++)
        {
            BandingGuideBand band = (BandingGuideBand)m_bands.get(i);
            stripWidth += band.getGroupWidth();
            if (!band.hasVisibleBand() && band.getText() != null)
            {
                selectFont(dc, true);
                m_iTextAreaWidth = Math.max(m_iTextAreaWidth, dc.getTextWidth(band.getText()) + 4);
            }
        }

        rangeToPos(range.getRange(), m_rect);
        m_rect.right += stripWidth + m_iTextAreaWidth;
        m_iLastGroupXPos = m_rect.right;
        for (int i = 0; i < m_bands.size(); i++)
            ((BandingGuideBand)m_bands.get(i)).layout(dc);
    }

    void paint(com.f1j.impl.drawing.paint.DC dc)
    {
        for (int i = 0; i < m_bands.size(); i++)
            ((BandingGuideBand)m_bands.get(i)).paint(dc);
    }

    /**
     * Fills the group item of the selected group.
     */
    void paintSelection(com.f1j.impl.drawing.paint.DC dc, BandingGuideSelection selection)
    {
        for (int i = 0; selection != null && i < m_bands.size(); i++)
        {
            BandingGuideBand band = (BandingGuideBand)m_bands.get(i);
            if (band.m_group.equals(selection.getBandingModelGroup()) && band.m_itemGroup.isPaintable())
            {
                dc.setFill(UIColor.cellHighlight);
                dc.fillPolygon(band.m_itemGroup);
            }
        }
    }

    /**
     * The item at the point, inner groups first; null for none.
     */
    BandingGuideSelection select(int x, int y)
    {
        for (int i = m_bands.size(); i-- > 0;)
        {
            BandingGuideSelection selection = ((BandingGuideBand)m_bands.get(i)).select(x, y);
            if (selection != null)
                return selection;
        }
        return null;
    }
}
