/*
 * Lays out, paints and hit-tests the tabs drawn beside a matrix range, one Tab per section, in a
 * tree that mirrors the section tree. The constructor recursively builds a child tab for each
 * sub-section through the painter's createTab. layout works bottom-up: it measures the children
 * first, then sets each child's rectangles from this tab's largest child depth, then measures this
 * tab's own title with init. paint works top-down: the root clears its area and each tab draws
 * before its children. RowTab places tabs one column to the right of the range and ColumnTab one
 * row below it. In both, titles are centred with visible adornments after them and are turned when
 * they do not fit across the tab.
 */
package com.f1j.ss.matrix;

import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.PaletteConstants;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ss.TArea;
import com.f1j.util.CharBuffer;

import java.util.ArrayList;
import java.util.List;

abstract class Tab
    implements PaletteConstants
{

    private static final int TITLE_RECT_TOP_MARGIN = 1;

    private static final int ADORNMENT_MARGIN = 1;

    /**
     * Minimum depth of a non-leaf tab whose title lies across it.
     */
    private static final int TEXT_ONLY_HEIGHT = 18;

    /**
     * Space kept at each end of the title, so init counts it twice.
     */
    private static final int TITLE_END_MARGIN = 5;

    private final AreaPainter m_painter;

    private final Tab m_parent;

    private final SectionImpl m_section;

    private final Rect m_rect;

    private final Rect m_titleRect;

    /**
     * Length of the title text plus adornments along the text direction. It is set by init and
     * used to centre the title when drawing.
     */
    private int m_titleAndAdornmentsLength;

    /**
     * Orientation chosen by init. advanceTitleRectangle moves along x when this is 0 and along y
     * for any other value.
     */
    private int m_orientation;

    private boolean m_isHighlighted;

    /**
     * Largest depth any child returned from layout. Children read it through getHeight as their
     * own depth, and updateTitleRect offsets this tab's title past that strip.
     */
    private int m_childHeight;

    private final List<Tab> m_children;

    private final List<Adornment> m_adornments;

    protected Tab(AreaPainter painter, Tab parent, SectionImpl section)
    {

        m_rect = new Rect();
        m_titleRect = new Rect();

        m_children = new ArrayList<Tab>();
        m_adornments = new ArrayList<Adornment>();

        assert (painter != null && section != null);
        m_painter = painter;
        m_parent = parent;
        m_section = section;

        // Children are built eagerly, so constructing the root builds the whole tab tree.
        for (SectionImpl child : m_section.getContents())
        {
            m_children.add(getPainter().createTab(this, child));
        }
    }

    // Lays the title out unrotated if it fits across the tab, rotated otherwise; returns the needed height.
    protected int init(DC dc)
    {
        final TArea range = getPainter().getBounds();

        final SectionImpl section = getSection();
        final int start = section.getStart();
        final int end = section.getEnd();

        m_rect.copy(getInitialRectangle(range, start, end));
        // The subclass moves the rectangle one pixel off the range edge before any width is
        // measured.
        adjustInitialRect();

        // A tab with no width along the range needs no depth.
        if (getWidth() <= 0)
        {
            return 0;
        }

        // Leaves return a fixed depth and never measure a title.
        if (m_section.isLeaf())
        {
            return getLeafSize();
        }

        final String title = getTitle().toString();
        assert (title != null && title.length() > 0) : "Must have a tab title";
        final int textWidth = getTextWidth(dc, title);
        final int adornmentsLength = getAdornmentsLength();
        // The title stays unrotated only if it fits with room to spare. For example, text of 40
        // plus adornments of 12 plus margins of 10 needs a width above 62.
        if (textWidth + adornmentsLength + TITLE_END_MARGIN * 2 < getWidth())
        {
            m_orientation = getUnrotatedOrientation();
            m_titleAndAdornmentsLength = textWidth + adornmentsLength;
            // The unrotated depth is the taller of the text line and the tallest visible
            // adornment.
            return Math.max(TEXT_ONLY_HEIGHT, getAdornmentsMaxHeight());
        }

        m_orientation = getRotatedOrientation();
        m_titleAndAdornmentsLength = textWidth + getAdornmentsRotatedLength();

        // When rotated, the title runs along the depth. The depth is then text plus rotated
        // adornments plus both end margins, for example 40 + 12 + 10 = 62.
        return m_titleAndAdornmentsLength + TITLE_END_MARGIN * 2;
    }

    protected abstract void drawTab(DC dc, int x, int y, int xSize, int ySize, boolean selected);

    protected abstract void clearArea(DC dc, int x, int y, int xSize, int ySize);

    protected abstract void updateRect(Rect rect);

    protected abstract void updateTitleRect(Rect rect);

    protected abstract int getLeafSize();

    protected abstract TArea getInitialTArea(TArea r, int start, int end);

    protected abstract void adjustInitialRect();

    protected abstract int getAdornmentsLength();

    protected abstract int getAdornmentsMaxHeight();

    protected abstract int getAdornmentsRotatedLength();

    protected abstract int getAdornmentsRotatedMaxHeight();

    protected abstract int getUnrotatedOrientation();

    protected abstract int getRotatedOrientation();

    protected abstract int getWidth();

    private Rect getInitialRectangle(TArea r, int start, int end)
    {
        Rect rect = new Rect();
        // Converts the subclass's cell area into pixel coordinates through the painter.
        getPainter().rangeToPos(getInitialTArea(r, start, end), rect);
        return rect;
    }

    private void advanceTitleRectangle(Rect titleRect, int amount)
    {
        // Moves only the leading edge, so the far edge stays put and the rect shrinks by the
        // amount moved.
        if (m_orientation == 0)
        {
            titleRect.left += amount;
        }
        else
        {
            titleRect.top += amount;
        }
    }

    private Rect getTitleDrawRectangle()
    {
        Rect rect = new Rect(m_titleRect);
        // Measures the available length along the text direction, which is the width when
        // unrotated and the height otherwise.
        int totalMargin = (m_orientation == 0) ? rect.getWidth() : rect.getHeight();

        advanceTitleRectangle(rect, getCenteredBeginMargin(totalMargin, m_titleAndAdornmentsLength));
        return rect;
    }

    private int getCenteredBeginMargin(int total, int actual)
    {
        assert (total > actual);

        // Each value is halved with integer division before subtracting. With a total of 101 and a
        // content length of 61, this gives 50 - 30 = 20 pixels of leading margin.
        return total / 2 - actual / 2;
    }

    private void sizeRectangleForAdornment(Rect rect, Adornment adornment)
    {
        if (m_orientation == 0)
        {
            // Centres the adornment across the text direction inside the title rect. The position
            // along the text is left to advanceTitleRectangle.
            rect.top = m_titleRect.top + m_titleRect.getHeight() / 2 - adornment.getSize().cy / 2;
        }
        else
        {
            rect.left = m_titleRect.left + m_titleRect.getWidth() / 2 - adornment.getSize().cx / 2;
        }
    }

    protected AreaPainter getPainter()
    {
        return this.m_painter;
    }

    protected SectionImpl getSection()
    {
        return this.m_section;
    }

    protected CharBuffer getTitle()
    {
        return getSection().getName();
    }

    void addAdornment(Adornment adornment)
    {
        assert (!isRoot() && !m_section.isLeaf()) : "Do not add adornments to the root or leaves!";
        m_adornments.add(adornment);
    }

    protected Rect getRect()
    {
        return m_rect;
    }

    protected void setRect(Rect rect)
    {
        // Copies the coordinates into the existing object, so anyone holding the rect from getRect
        // sees the new values.
        m_rect.set(rect.left, rect.top, rect.right, rect.bottom);
    }

    protected Rect getTitleRect()
    {
        return m_titleRect;
    }

    protected Rect getPaintedRect()
    {
        // Uses the painting sizes, which shrink to LEAF_SIZE for an unselected, unhighlighted
        // leaf.
        return new Rect(m_rect.left, m_rect.top, m_rect.left + getXSizeForPainting(isSelected()), m_rect.top
            + getYSizeForPainting(isSelected()));
    }

    protected int layout(DC dc)
    {
        // Reset so the maximum reflects only the children measured in this pass.
        m_childHeight = 0;

        for (Tab child : m_children)
        {
            m_childHeight = Math.max(m_childHeight, child.layout(dc));
        }
        // This runs only after every child has been measured, because each child's updateRect
        // reads m_childHeight through getHeight.
        for (Tab child : m_children)
        {
            child.updateRects();
        }
        // Returns the children's depth plus this tab's own title depth, so the parent gets the
        // depth of the whole subtree.
        return m_childHeight + init(dc);
    }

    protected void updateRects()
    {
        updateRect(m_rect);
        updateTitleRect(m_titleRect);
    }

    private boolean isRoot()
    {
        return m_parent == null;
    }

    protected int getHeight()
    {
        // The root's depth comes from the painter. Every other tab uses its parent's largest child
        // depth, so all siblings share one depth.
        return isRoot() ? getPainter().getRootSize() : m_parent.m_childHeight;
    }

    protected int getChildHeight()
    {
        return m_childHeight;
    }

    private void drawTitle(com.f1j.impl.drawing.paint.DC dc)
    {
        // An empty title rect, such as one squeezed to nothing by its children's strip, draws no
        // text or adornments.
        if (m_titleRect.getHeight() <= 0 || m_titleRect.getWidth() <= 0)
        {
            return;
        }

        MFTextStyle ts = getPainter().getMFTextStyle();

        // The style comes from the painter, so alignment and orientation are set afresh on every
        // call to match the choice init made.
        ts.setHorizontalAlignment((m_orientation == 0) ? 1 : 2);

        ts.setVerticalAlignment((m_orientation == 0) ? 1 : 0);

        ts.setOrientationType(m_orientation);

        Rect rect = getTitleDrawRectangle();
        dc.drawText(getTitle(), rect, ts);

        // After the text, the rect moves past each visible adornment: first a one-pixel margin,
        // then the adornment's size along the text direction.
        advanceTitleRectangle(rect, getTextWidth(dc, getTitle().toString()));

        for (Adornment adornment : m_adornments)
        {
            if (adornment.isVisible())
            {
                sizeRectangleForAdornment(rect, adornment);
                advanceTitleRectangle(rect, ADORNMENT_MARGIN);
                adornment.paint(dc, rect.left, rect.top);
                advanceTitleRectangle(rect, m_orientation == 0 ? adornment.getSize().cx
                    : adornment.getSize().cy);
            }
        }
    }

    protected int getXSizeForPainting(boolean selected)
    {
        return m_rect.getWidth();
    }

    protected int getYSizeForPainting(boolean selected)
    {
        return m_rect.getHeight();
    }

    protected void paint(com.f1j.impl.drawing.paint.DC dc)
    {
        m_painter.selectFont(dc);
        boolean selected = isSelected();

        // Only the root clears the background, once, before the whole tree draws over it.
        if (isRoot())
        {
            clearArea(dc, m_rect.left, m_rect.top, getXSizeForPainting(selected), getYSizeForPainting(selected));
        }
        // A tab with no painted extent is skipped together with all of its children.
        if (getXSizeForPainting(selected) > 0 && getYSizeForPainting(selected) > 0)
        {
            int pen = selected ? 32791 : 32792;
            dc.setPen(pen);
            // The fill is the highlight colour when selected, the alternate colour for leaves, and
            // the normal control colour otherwise.
            dc.setFill(selected ? UIColor.pickerHighlight : getSection().isLeaf() ? UIColor.documentControlAlternate : UIColor.documentControl);

            drawTab(dc, m_rect.left, m_rect.top, getXSizeForPainting(selected), getYSizeForPainting(selected), selected);
            drawTitle(dc);
            for (Tab child : m_children)
            {
                // Children draw after this tab so they appear on top of it.
                child.paint(dc);
            }
        }
    }

    protected int getTextWidth(DC dc, String text)
    {
        if (text != null)
        {
            // Selects the painter's font before measuring, so widths match what paint draws. Null
            // text measures as 0.
            m_painter.selectFont(dc);
            return dc.getTextWidth(text);
        }
        return 0;
    }

    Tab findTab(int xPos, int yPos)
    {
        // Returns the deepest tab containing the point, trying children in list order. Returns
        // this tab if no child contains it, and null if this tab's rect does not contain it.
        if (m_rect.contains(xPos, yPos))
        {
            for (Tab child : m_children)
            {
                Tab tab = child.findTab(xPos, yPos);
                if (tab != null)
                {
                    return tab;
                }
            }
            return this;
        }
        return null;
    }

    protected void invalidate()
    {
        Rect paintedRect = new Rect(m_rect);
        // Extends the repainted area 4 pixels beyond the rect on every side.
        paintedRect.inflate(4, 4);
        m_painter.invalidate(paintedRect);
    }

    protected boolean isSelected()
    {
        // Reads the view's selection on every call instead of caching it.
        return m_painter.getView().getSelection().contains(m_section);
    }

    protected void setIsHighlighted(boolean isHighlighted)
    {
        // Repaints only when the highlight state actually changes.
        if (isHighlighted != m_isHighlighted)
        {
            m_isHighlighted = isHighlighted;
            invalidate();
        }
    }

    protected boolean isHighlighted()
    {
        return m_isHighlighted;
    }

    private static class RowTab
        extends Tab
    {

        private static final int LEAF_SIZE = 10;

        protected RowTab(AreaPainter painter, Tab parent, SectionImpl section)
        {
            super(painter, parent, section);
        }

        protected void drawTab(DC dc, int x, int y, int xSize, int ySize, boolean selected)
        {
            dc.drawTab(x, y, xSize, ySize, 0, 3, 0, 3);
            int newPen = selected ? 32786 : isHighlighted() ? 65 : 32793;
            dc.setPen(newPen);
            // Draws an extra line down the tab's left edge, using a pen chosen by selection and
            // highlight state.
            dc.line(x, y + 1, x, y + ySize - 1);
        }

        protected void clearArea(DC dc, int x, int y, int height, int width)
        {
            dc.setPen(32769);
            dc.setFill(UIColor.white);
            dc.rectangle(x, y - 1, height + 2, width + 3);
        }

        protected void updateRect(Rect rect)
        {
            // A row tab's depth runs along x, so only its right edge is set from getHeight.
            rect.right = rect.left + getHeight();
        }

        protected void updateTitleRect(Rect rect)
        {
            rect.copy(getRect());
            // The title starts one pixel past the strip that this tab's children occupy.
            rect.left += getChildHeight() + 1;
        }

        protected TArea getInitialTArea(TArea r, int start, int end)
        {
            // Covers the column just right of the range, over the section's rows offset from the
            // range's first row. With row1 5, start 2 and end 4, this gives rows 7 to 9.
            return new TArea(r.getRow1() + start, r.getCol2() + 1, r.getRow1() + end, r.getCol2() + 1);
        }

        protected void adjustInitialRect()
        {
            Rect rect = new Rect(getRect());
            rect.left++;
            setRect(rect);
        }

        protected int getLeafSize()
        {
            return LEAF_SIZE;
        }

        protected int getXSizeForPainting(boolean selected)
        {
            // An unselected, unhighlighted leaf paints as a narrow LEAF_SIZE strip. Selection or
            // highlight shows its full depth.
            return getSection().isLeaf() && !selected && !isHighlighted() ? getLeafSize() : super.getXSizeForPainting(selected);
        }

        protected int getWidth()
        {
            // Row tabs run vertically, so the length a title must fit across is the rectangle's
            // height.
            return getRect().getHeight();
        }

        protected int getAdornmentsLength()
        {
            // The unrotated row title advances along y, so adornments are summed along y here, and
            // along x when rotated.
            return getAdornmentsLayoutY();
        }

        protected int getAdornmentsRotatedLength()
        {
            return getAdornmentsLayoutX();
        }

        protected int getAdornmentsMaxHeight()
        {
            return getAdornmentMaxX();
        }

        protected int getAdornmentsRotatedMaxHeight()
        {
            return getAdornmentMaxY();
        }

        protected int getUnrotatedOrientation()
        {
            return 3;
        }

        protected int getRotatedOrientation()
        {
            return 0;
        }
    }

    private static class ColumnTab
        extends Tab
    {

        private static final int LEAF_SIZE = 10;

        protected ColumnTab(AreaPainter painter, Tab parent, SectionImpl section)
        {
            super(painter, parent, section);
        }

        protected void drawTab(DC dc, int x, int y, int xSize, int ySize, boolean selected)
        {
            dc.drawTab(x, y, xSize, ySize, 0, 0, 3, 3);
            int newPen = selected ? 32786 : isHighlighted() ? 65 : 32793;
            dc.setPen(newPen);
            // Draws the matching extra line along the top edge.
            dc.line(x + 1, y, x + xSize - 1, y);
        }

        protected void clearArea(DC dc, int x, int y, int height, int width)
        {
            dc.setPen(32769);
            dc.setFill(UIColor.white);
            dc.rectangle(x - 1, y, height + 3, width + 2);
        }

        protected void updateRect(Rect rect)
        {
            // A column tab's depth runs along y, so only its bottom edge is set from getHeight.
            rect.bottom = rect.top + getHeight();
        }

        protected void updateTitleRect(Rect rect)
        {
            rect.copy(getRect());
            // The title starts one pixel below the strip that this tab's children occupy.
            rect.top += getChildHeight() + 1;
        }

        protected TArea getInitialTArea(TArea r, int start, int end)
        {
            // Covers the row just below the range, over the section's columns offset from col1.
            // With col1 3, start 0 and end 2, this gives columns 3 to 5.
            return new TArea(r.getRow2() + 1, r.getCol1() + start, r.getRow2() + 1, r.getCol1() + end);
        }

        protected void adjustInitialRect()
        {
            Rect rect = this.getRect();
            rect.top++;
            setRect(rect);
        }

        protected int getLeafSize()
        {
            return LEAF_SIZE;
        }

        protected int getYSizeForPainting(boolean selected)
        {
            // An unselected, unhighlighted leaf paints LEAF_SIZE pixels tall instead of its full
            // depth.
            return getSection().isLeaf() && !selected && !isHighlighted() ? getLeafSize() : super.getYSizeForPainting(selected);
        }

        protected int getWidth()
        {
            // Column tabs run horizontally, so the length a title must fit across is the
            // rectangle's width.
            return getRect().getWidth();
        }

        protected int getAdornmentsLength()
        {
            return getAdornmentsLayoutX();
        }

        protected int getAdornmentsRotatedLength()
        {
            return getAdornmentsLayoutY();
        }

        protected int getAdornmentsMaxHeight()
        {
            return getAdornmentMaxY();
        }

        protected int getAdornmentsRotatedMaxHeight()
        {
            return getAdornmentMaxX();
        }

        protected int getUnrotatedOrientation()
        {
            return 0;
        }

        protected int getRotatedOrientation()
        {
            return 3;
        }
    }

    /**
     * Sums the visible adornments' widths, each with a leading margin, plus one trailing margin
     * when any are visible. Sizes 8 and 10 give 1+8+1+10+1 = 21, and no visible adornments give 0.
     */
    protected int getAdornmentsLayoutX()
    {
        int width = 0;
        for (Object obj : m_adornments)
        {
            Adornment adornment = (Adornment) obj;
            if (adornment.isVisible())
            {
                width += ADORNMENT_MARGIN + adornment.getSize().cx;
            }
        }
        return width > 0 ? width + ADORNMENT_MARGIN : width;
    }

    /**
     * Same sum as getAdornmentsLayoutX, but along y using each adornment's cy.
     */
    protected int getAdornmentsLayoutY()
    {
        int height = 0;
        for (Object obj : m_adornments)
        {
            Adornment adornment = (Adornment) obj;
            if (adornment.isVisible())
            {
                height += ADORNMENT_MARGIN + adornment.getSize().cy;
            }
        }
        return height > 0 ? height + ADORNMENT_MARGIN : height;
    }

    /**
     * Returns the widest visible adornment, or 0 when none is visible.
     */
    protected int getAdornmentMaxX()
    {
        int width = 0;
        for (Object obj : m_adornments)
        {
            Adornment adornment = (Adornment) obj;
            if (adornment.isVisible() && adornment.getSize().cx > width)
            {
                width = adornment.getSize().cx;
            }
        }
        return width;
    }

    /**
     * Returns the tallest visible adornment, or 0 when none is visible.
     */
    protected int getAdornmentMaxY()
    {
        int height = 0;
        for (Object obj : m_adornments)
        {
            Adornment adornment = (Adornment) obj;
            if (adornment.isVisible() && adornment.getSize().cy > height)
            {
                height = adornment.getSize().cy;
            }
        }
        return height;
    }

    static Tab create(AreaPainter painter, Tab parent, SectionImpl section, boolean derivedOfRow)
    {
        // A true derivedOfRow builds a RowTab, and false builds a ColumnTab.
        return derivedOfRow ? (Tab) new RowTab(painter, parent, section) : (Tab) new ColumnTab(painter, parent, section);
    }
}
