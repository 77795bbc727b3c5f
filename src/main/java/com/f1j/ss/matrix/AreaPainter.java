/*
 * Builds, lays out and paints a tree of tabs for one axis, rows or columns, of the view's selected
 * matrix range, and finds the tab at a point. The tree is built lazily: onChange() marks it stale,
 * and the next paint() rebuilds it from the root section through createTab, lays it out with the
 * DC and updates its rectangles. Because of this, findTab and pickTab return null until the first
 * paint. Two factories supply the row and column variants, which differ in their root section,
 * orientation flag and position. Both add lock and script-grouping adornments to inner, non-root
 * sections.
 */
package com.f1j.ss.matrix;

import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.Font;
import com.f1j.impl.paint.Rect;
import com.f1j.ss.TArea;
import com.f1j.util.CharBuffer;
import com.f1j.util.Locale;
import com.f1j.util.Obj;

public abstract class AreaPainter extends Obj {
    private final Font m_font;

    private final MFTextStyle m_textStyle;

    private Tab m_rootTab;

    /**
     * Size returned by the root tab's layout; it is only meaningful after validateTabs has run.
     */
    private int m_rootSize;

    /**
     * Starts true so that the first paint builds the tree.
     */
    private boolean m_needToValidateTabs = true;

    private final Painter m_painter;

    private final CharBuffer m_name;

    protected AreaPainter(Painter painter, CharBuffer name) {
        m_painter = painter;
        m_name = name;

        Locale.getDocFontSansSerif(painter.getSSView().getGroup().getUILocale());
        // One font per painter, shared by every tab through selectFont.
        m_font = Font.getLocalSansSerif(m_painter.getView().getGroup(), 180, false, false);
        m_textStyle = new MFTextStyle();
    }

    protected void rangeToPos(TArea area, Rect pos) {
        m_painter.rangeToPos(area, pos);
    }

    protected MFTextStyle getMFTextStyle() {
        return m_textStyle;
    }

    protected MatrixRangeImpl getMatrixRange() {
        return m_painter.getView().getSelectedMatrixRange();
    }

    protected TArea getBounds() {
        // Callers must only ask while a matrix range is selected; findTab and pickTab check for
        // this before they touch the tree.
        assert (getMatrixRange() != null);
        return getMatrixRange().getBounds();
    }

    protected View getView() {
        return m_painter.getView();
    }

    protected void selectFont(DC dc) {
        dc.setFont(m_font);
    }

    protected void invalidate(Rect region) {
        getView().invalidate(region);
    }

    protected abstract Tab createTab(Tab parent, SectionImpl section);

    protected abstract SectionImpl getSection();

    protected abstract int getPosition();

    private void validateTabs(DC dc) {
        // The flag is cleared first, so a rebuild runs at most once per invalidation. The layout
        // needs the DC, which is why the rebuild happens in paint and not in onChange.
        if (m_needToValidateTabs) {
            m_needToValidateTabs = false;

            m_rootTab = createTab(null, getSection());

            m_rootSize = m_rootTab.layout(dc);

            m_rootTab.updateRects();
        }
    }

    protected int getRootSize() {
        return m_rootSize;
    }

    protected CharBuffer getRootName() {
        return m_name;
    }

    private void invalidateTabs() {
        // The old tree is also invalidated, so its tabs are not drawn as current before the next
        // paint rebuilds it.
        m_needToValidateTabs = true;

        if (m_rootTab != null) {
            m_rootTab.invalidate();
        }
    }

    void paint(com.f1j.impl.drawing.paint.DC dc) {
        // validateTabs creates m_rootTab on the first call, so the root is never null when it is
        // painted here.
        validateTabs(dc);

        m_rootTab.paint(dc);
    }

    Tab findTab(int x, int y) {
        // Returns null before the first paint or when no matrix range is selected.
        if (getMatrixRange() != null && m_rootTab != null) {
            return m_rootTab.findTab(x, y);
        }

        return null;
    }

    protected Tab pickTab(int x, int y) {
        if (getMatrixRange() != null && m_rootTab != null) {
            return m_rootTab.findTab(x, y);
        }

        return null;
    }

    void onChange() {
        invalidateTabs();
    }

    void invalidateSelection() {
        // Only invalidates the existing tabs; unlike onChange, the tree is kept and not rebuilt.
        if (m_rootTab != null)
            m_rootTab.invalidate();
    }

    /**
     * Row variant: its root is the range's row section, its tabs get the orientation flag true,
     * and its position is the first row.
     */
    static AreaPainter createRowPainter(Painter painter, CharBuffer name) {
        return new AreaPainter(painter, name) {
            protected SectionImpl getSection() {
                return getMatrixRange().getRows();
            }

            protected Tab createTab(Tab parentTab, SectionImpl sec) {
                Tab t = Tab.create(this, parentTab, sec, true);

                // Leaf and root sections get no adornments; only the inner grouping sections show
                // the lock icon and the script grouping.
                if (!sec.isLeaf() && !sec.isRoot()) {
                    t.addAdornment(new GrantExpressionAdornment(sec, getView().getLockIcon()));
                    t.addAdornment(new ScriptGroupingAdornment(getView(), sec));
                }

                return t;
            }

            @Override
            protected int getPosition() {
                return getBounds().getRow1();
            }
        };
    }

    /**
     * Column variant: its root is the range's column section, its tabs get the orientation flag
     * false, and its position is the first column.
     */
    static AreaPainter createColumnPainter(Painter painter, CharBuffer name) {
        return new AreaPainter(painter, name) {
            @Override
            protected SectionImpl getSection() {
                return getMatrixRange().getColumns();
            }

            @Override
            protected Tab createTab(Tab parentTab, SectionImpl sec) {
                Tab t = Tab.create(this, parentTab, sec, false);

                if (!sec.isLeaf() && !sec.isRoot()) {
                    t.addAdornment(new GrantExpressionAdornment(sec, getView().getLockIcon()));
                    t.addAdornment(new ScriptGroupingAdornment(getView(), sec));
                }

                return t;
            }

            @Override
            protected int getPosition() {
                return getBounds().getCol1();
            }
        };
    }
}
