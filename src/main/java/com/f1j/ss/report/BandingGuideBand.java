/*
 * Lays out, paints and hit-tests one group's entry in the banding guide, made of a group label
 * item, a detail item and a main outline polygon. layout() runs layoutGroup, layoutBands and
 * layoutMain in that order: layoutGroup stores its x position in the painter's m_iLastGroupXPos,
 * layoutBands reads it to size the detail item, and layoutMain joins points from both items.
 * Because m_iLastGroupXPos lives on the shared painter, each band laid out after another is placed
 * to the left of the previous one.
 */
package com.f1j.ss.report;

import com.f1j.data.query.GroupInfoModifier;
import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rect;
import com.f1j.ss.TArea;
import com.f1j.util.Obj;

/**
 * This class represents a band in the grouping guide.  Each band is divided into two parts: a group item
 * and a band item.  The group item represents the group information and the band item represents the
 * group's detail area.
 */
public class BandingGuideBand extends Obj
{
    BandingGuideItem m_itemGroup;
    BandingGuideItem m_itemBand1;
    BandingGuideItem m_itemMain;
    BandingModel.Group m_group;
    BandingGuidePainter m_painter;

    //----------------------------------------------------------------------------------------------
    // Methods -- General
    //----------------------------------------------------------------------------------------------

    /**
     * Construct a new BandingGuideBand
     */
    public BandingGuideBand() {
        m_itemGroup = new BandingGuideItem(this);
        m_itemBand1 = new BandingGuideItem(this);
        m_itemMain = new BandingGuideItem(this);
    }

    /**
     * Must be called before layout, paint or text queries, since nearly every method dereferences
     * m_painter or m_group.
     */
    void init(BandingGuidePainter painter, BandingModel.Group group)
    {
        m_painter = painter;
        m_group = group;
    }

    BandingModel getBandingModel() { return m_painter.getBandingModel(); }

    int getGroupWidth() {
        return hasVisibleBand() ? m_painter.m_iVisibleGroupWidth : m_painter.m_iHiddenGroupWidth;
    }

    int getIndex() {
        return m_painter.find(this);
    }

    String getText() {
        return m_group.getName();
    }

    /**
     * Returns 0 for groups without a visible band or without a name; the font is selected first so
     * the width is measured with the font chosen by data-binding validity.
     */
    int getTextWidth(DC dc) {
        if (!hasVisibleBand())
            return 0;
        String strText = getText();
        if (strText == null)
            return 0;
        selectFont(dc);
        return dc.getTextWidth(strText);
    }

    boolean hasVisibleBand() {
        return m_group.hasVisibleBand();
    }

    void layout(DC dc)
    {
        layoutGroup(dc);
        layoutBands(dc);
        layoutMain(m_itemMain);
    }

    void layoutGroup(DC dc)
    {
        BandingModel bm = getBandingModel();
        Rect rectBanding = m_painter.getRect();
        Rect rectGroup = m_painter.getTmpRect();

        // If the group has no range, use the next outer visible group's range
        TArea rangeGroup = bm.getRange(m_group);
        // Falls back to the nearest outer visible group's range; that group may be null when none
        // is visible.
        if (rangeGroup == null)
            rangeGroup = bm.getRange(getNextOuterVisibleGroup());
        m_painter.rangeToPos(rangeGroup, rectGroup);

        // Group item size
        int iGroupWidth = getGroupWidth();

        // Group item xpos
        int iGroupXPos;
        // The range group sits flush with the right edge; every other group is placed just left of
        // the previous group's x position.
        if (m_group.isRangeGroup())
            iGroupXPos = rectBanding.right - iGroupWidth;
        else {
            iGroupXPos = m_painter.m_iLastGroupXPos - iGroupWidth;

            // The text should be moved to the outermost visible band?
            if (getIndex() == m_painter.m_iLastVisibleIndex + 1)
                iGroupXPos -= m_painter.m_iTextAreaWidth;
        }
        // Stored on the painter so layoutBands and the next band laid out start from this
        // position.
        m_painter.m_iLastGroupXPos = iGroupXPos;

        // Group item ypos/height
        int iGroupYPos = rectGroup.top;
        int iGroupHeight = rectGroup.getHeight();

        m_itemGroup.layoutGroup(iGroupXPos, iGroupYPos, iGroupWidth, iGroupHeight);
    }

    void layoutBands(DC dc)
    {
        // No exposed band?
        if (!m_group.hasDetail())
        {
            m_itemBand1.layoutEmpty();
            return;
        }

        // Query band rect
        Rect rectBanding = m_painter.getRect();
        Rect rectBand1 = m_painter.getTmpRect();
        m_painter.rangeToPos(m_group.getRange(), rectBand1);

        // Band item xpos
        int iBand1XPos = rectBanding.left;
        // The detail item spans from the banding rect's left edge up to this group's x position
        // set by layoutGroup.
        int iBand1Width = m_painter.m_iLastGroupXPos - iBand1XPos;

        // Band item ypos
        int iBand1YPos = rectBand1.top;
        int iBand1Height = rectBand1.getHeight();

        // Apply value
        m_itemBand1.layoutDetail(iBand1XPos, iBand1YPos, iBand1Width, iBand1Height);
    }

    void layoutMain(Polygon main)
    {
        boolean bBandPaintable = m_itemBand1.isPaintable();
        // Resetting the point count rebuilds the polygon on every layout instead of appending to
        // the previous outline.
        main.npoints = 0;

        if (bBandPaintable)
        {
            // Build polygon
            main.addPoint(m_itemBand1.xpoints[0], m_itemBand1.ypoints[0]);
            main.addPoint(m_itemGroup.xpoints[1], m_itemGroup.ypoints[1]);
            main.addPoint(m_itemGroup.xpoints[2], m_itemGroup.ypoints[2]);
            main.addPoint(m_itemBand1.xpoints[3], m_itemBand1.ypoints[3]);
            main.addPoint(m_itemBand1.xpoints[4], m_itemBand1.ypoints[4]);
        }
        else
        {
            // Build polygon
            main.addPoint(m_itemGroup.xpoints[0], m_itemGroup.ypoints[0]);
            main.addPoint(m_itemGroup.xpoints[1], m_itemGroup.ypoints[1]);
            main.addPoint(m_itemGroup.xpoints[2], m_itemGroup.ypoints[2]);
            main.addPoint(m_itemGroup.xpoints[3], m_itemGroup.ypoints[3]);
        }
    }

    /* package */
    void paint(com.f1j.impl.drawing.paint.DC dc)
    {
        m_itemMain.paint(dc);
        // The group label is drawn only for groups with a visible band.
        if (hasVisibleBand())
            m_itemGroup.paintText(dc, true);
        m_itemBand1.paintText(dc, false);
    }

    /* package */
    BandingGuideSelection select(int xpos, int ypos)
    {
        // The group item is tested first, so it wins where the two items overlap; null means
        // neither was hit.
        if (m_itemGroup.contains(xpos, ypos))
            return m_itemGroup;
        if (m_itemBand1.contains(xpos, ypos))
            return m_itemBand1;
        return null;
    }

    /* package */
    void selectFont(DC dc)
    {
        m_painter.selectFont(dc, isDataBindingValid());
    }

    private boolean isDataBindingValid() {
        // A group without a modifier counts as validly bound.
        GroupInfoModifier modifier = m_group.getGroupInfoModifier();
        return modifier == null || modifier.isDataBindingValid(modifier.getGroupInfo());
    }

    private
    BandingModel.Group getNextOuterVisibleGroup() {
        // The pre-decrement starts at the band just before this one and walks toward index 0,
        // returning the first group with a visible band, or null.
        for (int i = getIndex(); --i >= 0;) {
            BandingModel.Group g = getBandingModel().getGroup(i);
            if (g.hasVisibleBand())
                return g;
        }
        return null;
    }

}
