/*
 * Lays out and paints a view whose client area is framed by an optional tab strip (at the top or
 * bottom), vertical and horizontal scrollbars, and splitters, all driven by a pluggable TabModel.
 * layoutView carves the outer area into decoration rectangles, positions the four scrollbar
 * components and the four tab-scroll buttons, then marks tab geometry stale. On the next paint the
 * tab font is shrunk to fit, calcTabOffsets measures every tab into cumulative offsets, and
 * calcTabViewport picks the horizontal scroll position. Hit testing (getTab, isInNewTab,
 * getTabInsertionIndex) and scrolling (scrollTabs) read those same offsets through getTabPos, so
 * they are only meaningful after a layout and paint.
 */
package com.f1j.mvc;

import com.f1j.impl.paint.Font;
import com.f1j.impl.paint.Icon;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ui.mvc.Component;
import com.f1j.ui.mvc.Scrollbar;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.DataConflictException;
import com.f1j.util.Helpers;

import java.awt.Dimension;

/**
 * Abstract base for views with a tab strip. Subclasses supply the model through setTabModel and
 * may override getMargins to inset the area before decorations are placed.
 */
public abstract class TabView<DC extends com.f1j.impl.paint.DC> extends View<DC> {
    /**
     * Tab placement codes compared against TabModel.getShowTabs: 0 hides the strip, 1 puts it in
     * the bottom bar beside the horizontal scrollbar, 2 puts it above the client area.
     */
    public static final short eTabsBottom = 1;
    public static final short eTabsOff = 0;
    public static final short eTabsTop = 2;
    /**
     * Splitter thickness in pixels; layout and geometry code use the literal 7 for the same width.
     */
    public static final int kSplitterWidth = 7;
    private static final int kExtra = 16;
    private static final int kDiagWidth = 8;
    /**
     * Direction codes for scrollTabs, matching its switch cases: jump to the start, step left,
     * step right, jump to the end.
     */
    static final int SCROLL_FIRST = 0;
    static final int SCROLL_LEFT = 1;
    static final int SCROLL_RIGHT = 2;
    static final int SCROLL_LAST = 3;
    private final CharBuffer m_cb = new CharBuffer();
    private final Rect m_r = new Rect();
    /**
     * Scratch point arrays shared by every polygon drawn here, sized for the largest shape of
     * seven points; shorter shapes leave their trailing points at zero.
     */
    private final int[] m_polyX = new int[7];
    private final int[] m_polyY = new int[7];
    /**
     * Reusable rectangle filled by paint with the base class client rect, to test whether the
     * outer area extends past the inner one.
     */
    Rectangle m_tmpRect = new Rectangle();
    private final Font m_font;
    protected final Scrollbar[] m_hScrollbar;
    protected final Scrollbar[] m_vScrollbar;
    private Icon m_newTabIcon;
    /**
     * Index of a tab (or the new-tab slot) that the next viewport calculation must scroll into
     * view; -1 means no request is pending.
     */
    private int m_ensureVisibleTab = -1;
    /**
     * Set whenever tab widths may have changed; paint then re-fits the font and rebuilds
     * m_tabOffsets before anything reads tab positions.
     */
    private boolean m_tabOffsetsInvalid = true;
    /**
     * Set whenever the first shown tab or a visibility request may have changed; paint then
     * recomputes m_tabViewport.
     */
    private boolean m_tabViewportInvalid = true;
    /**
     * Placeholder model used until setTabModel is called: a single tab labelled "Error" that is
     * current and selected, tabs in the bottom bar, both scrollbars on, no splitters and a tab
     * share of 0.6 of the bar.
     */
    private TabModel m_tabModel = new TabModel() {
        @Override
        public int getCurrentTab() {
            return 0;
        }

        @Override
        public int getTabCount() {
            return 1;
        }

        @Override
        public boolean isTabHidden(final int tab) {
            return false;
        }

        @Override
        public boolean getTabText(final int tab, final CharBuffer charBuffer) {
            charBuffer.init("Error");
            return true;
        }

        @Override
        public Icon getTabIcon(final int tab) {
            return null;
        }

        @Override
        public boolean isTabSelected(final int tab) {
            return true;
        }

        @Override
        public void setFirstShownTab(final int tab) {
        }

        @Override
        public int getFirstShownTab() {
            return 0;
        }

        @Override
        public void setTabSelected(final int tab, final boolean selected) {
        }

        @Override
        public boolean isShowVScrollbar() {
            return true;
        }

        @Override
        public boolean isShowHScrollbar() {
            return true;
        }

        @Override
        public boolean isShowSplitters() {
            return false;
        }

        @Override
        public boolean isActiveSplitters() {
            return true;
        }

        @Override
        public boolean isShowNewTab() {
            return false;
        }

        @Override
        public boolean isDraggableTabs() {
            return false;
        }

        @Override
        public Point getClientSplit() {
            return new Point(0, 0);
        }

        @Override
        public void setClientSplit(final int x, final int y) {
        }

        @Override
        public void setCurrentTab(final int tab) {
        }

        @Override
        public double getTabRatio() {
            return 0.6;
        }

        @Override
        public void setTabRatio(final double ratio) {
        }

        @Override
        public short getShowTabs() {
            return 1;
        }
    };
    /**
     * Tab placement cached by layoutView; checkLayout compares it, and the three flags below, with
     * the model to decide whether a new layout is needed.
     */
    private short m_eShowTabs;
    private boolean m_isNewTabHighlight;
    private boolean m_bShowVScrollbar;
    private boolean m_bShowHScrollbar;
    boolean m_bShowSplitters;
    /**
     * Split position taken from the model during layout; a coordinate of 0 means no split in that
     * direction.
     */
    Point m_split = new Point(0, 0);
    final Rect m_margins = new Rect();
    final Rectangle m_topDecorationRect = new Rectangle();
    final Rectangle m_bottomDecorationRect = new Rectangle();
    final Rectangle m_rightDecorationRect = new Rectangle();
    final Rectangle m_deadRect = new Rectangle();
    final Rectangle m_clientRect = new Rectangle();
    final Rectangle m_hSplitterRect = new Rectangle();
    final Rectangle m_vSplitterRect = new Rectangle();
    /**
     * Index 0 is the main scrollbar area; index 1 is only used when the client is split and holds
     * the part past the splitter.
     */
    final Rectangle[] m_hScrollbarRect = {new Rectangle(), new Rectangle()};
    final Rectangle[] m_vScrollbarRect = {new Rectangle(), new Rectangle()};
    final Rectangle m_tabMaxRect = new Rectangle();
    final Rectangle m_tabSliderRect = new Rectangle();
    final Rectangle m_tabRect = new Rectangle();
    final Rectangle m_tabScrollRect = new Rectangle();
    /**
     * Areas of the four tab-scroll buttons, indexed by the SCROLL_ codes.
     */
    final Rectangle[] m_tabScrollButtonRect = {new Rectangle(), new Rectangle(), new Rectangle(), new Rectangle()};
    /**
     * Hover and pressed state per scroll button, indexed like m_tabScrollButtonRect and read only
     * when painting.
     */
    private final boolean[] m_tabScrollHighlight = new boolean[4];
    private final boolean[] m_tabScrollDown = new boolean[4];
    /**
     * Cumulative tab widths: entry i is the distance from the strip start to the left edge of tab
     * i, so entry i+1 minus entry i is the width of tab i. The array has at least one more entry
     * than there are tabs plus the new-tab slot.
     */
    private int[] m_tabOffsets = new int[3];
    /**
     * Horizontal scroll amount in pixels subtracted from every offset, so scrolled-off tabs get
     * positions left of the strip.
     */
    private int m_tabViewport;

    /**
     * Creates the tab font and four scrollbars from the adapter (two horizontal, two vertical) and
     * adds each as a child component; their bounds and visibility are set only in layoutView.
     */
    public TabView(final ModelPvt modelPvt, final Adapter adapter) {
        super(modelPvt, adapter);
        final Adapter viewAdapter = this.getAdapter();
        this.m_font = Font.getLocalSansSerif(this.getGroup(), 200, true, false);
        this.m_hScrollbar = new Scrollbar[2];
        this.m_vScrollbar = new Scrollbar[2];
        this.add(this.m_hScrollbar[0] = viewAdapter.createScrollbar(false), true);
        this.add(this.m_hScrollbar[1] = viewAdapter.createScrollbar(false), true);
        this.add(this.m_vScrollbar[0] = viewAdapter.createScrollbar(true), true);
        this.add(this.m_vScrollbar[1] = viewAdapter.createScrollbar(true), true);
    }

    /**
     * Copy constructor: the font is cloned and fresh scrollbars are always created, but they are
     * attached as children only for a non-undo copy, where the copy must have its own adapter.
     */
    protected TabView(final TabView tabView, final CopyInfo copyInfo) {
        super(tabView, copyInfo);
        this.m_font = tabView.m_font.clone(copyInfo);
        this.m_hScrollbar = new Scrollbar[2];
        this.m_vScrollbar = new Scrollbar[2];
        this.m_hScrollbar[0] = this.m_adapter.createScrollbar(false);
        this.m_hScrollbar[1] = this.m_adapter.createScrollbar(false);
        this.m_vScrollbar[0] = this.m_adapter.createScrollbar(true);
        this.m_vScrollbar[1] = this.m_adapter.createScrollbar(true);
        if (!copyInfo.isUndo()) {
            assert this.m_adapter != tabView.m_adapter;
            this.add(this.m_hScrollbar[0], true);
            this.add(this.m_hScrollbar[1], true);
            this.add(this.m_vScrollbar[0], true);
            this.add(this.m_vScrollbar[1], true);
        }
    }

    public void setTabModel(final TabModel tabModel) {
        this.m_tabModel = tabModel;
    }

    public TabModel getTabModel() {
        return this.m_tabModel;
    }

    /**
     * Copies layout results and cached state from another TabView; the offsets array is cloned so
     * the two views never write into one array. Both invalid flags are set after the base copy so
     * the copy re-measures its tabs on first paint.
     */
    @Override
    protected void sharedCopy(final Const const1, final CopyInfo copyInfo) {
        final TabView tabView = (TabView) const1;
        this.m_eShowTabs = tabView.m_eShowTabs;
        this.m_isNewTabHighlight = tabView.m_isNewTabHighlight;
        this.m_bShowVScrollbar = tabView.m_bShowVScrollbar;
        this.m_bShowHScrollbar = tabView.m_bShowHScrollbar;
        this.m_bShowSplitters = tabView.m_bShowSplitters;
        this.m_split.copy(tabView.m_split, copyInfo);
        this.m_margins.copy(tabView.m_margins, copyInfo);
        this.m_topDecorationRect.copy(tabView.m_topDecorationRect, copyInfo);
        this.m_bottomDecorationRect.copy(tabView.m_bottomDecorationRect, copyInfo);
        this.m_rightDecorationRect.copy(tabView.m_rightDecorationRect, copyInfo);
        this.m_deadRect.copy(tabView.m_deadRect, copyInfo);
        this.m_clientRect.copy(tabView.m_clientRect, copyInfo);
        this.m_hSplitterRect.copy(tabView.m_hSplitterRect, copyInfo);
        this.m_vSplitterRect.copy(tabView.m_vSplitterRect, copyInfo);
        Helpers.copy(tabView.m_hScrollbarRect, this.m_hScrollbarRect, copyInfo);
        Helpers.copy(tabView.m_vScrollbarRect, this.m_vScrollbarRect, copyInfo);
        this.m_tabMaxRect.copy(tabView.m_tabMaxRect, copyInfo);
        this.m_tabSliderRect.copy(tabView.m_tabSliderRect, copyInfo);
        this.m_tabRect.copy(tabView.m_tabRect, copyInfo);
        this.m_tabScrollRect.copy(tabView.m_tabScrollRect, copyInfo);
        Helpers.copy(tabView.m_tabScrollButtonRect, this.m_tabScrollButtonRect, copyInfo);
        System.arraycopy(tabView.m_tabScrollHighlight, 0, this.m_tabScrollHighlight, 0, this.m_tabScrollHighlight.length);
        System.arraycopy(tabView.m_tabScrollDown, 0, this.m_tabScrollDown, 0, this.m_tabScrollDown.length);
        this.m_tabOffsets = Helpers.clone(tabView.m_tabOffsets);
        this.m_tabViewport = tabView.m_tabViewport;
        super.sharedCopy(const1, copyInfo);
        this.m_tabViewportInvalid = true;
        this.m_tabOffsetsInvalid = true;
    }

    /**
     * Triggers a fresh layout when the model's scrollbar, splitter or tab-placement settings
     * differ from what the last layoutView used, then runs the base check.
     */
    @Override
    public void checkLayout() {
        if (this.m_bShowVScrollbar != this.m_tabModel.isShowVScrollbar() || this.m_bShowHScrollbar != this.m_tabModel.isShowHScrollbar() || this.m_bShowSplitters != this.m_tabModel.isShowSplitters() || this.m_eShowTabs != this.m_tabModel.getShowTabs()) {
            this.invalidateLayout();
        }
        super.checkLayout();
    }

    /**
     * Reports only the inner area left after tabs, scrollbars and margins; use getOuterRect for
     * the whole area the view occupies.
     */
    @Override
    public void getClientRect(final Rectangle rectangle) {
        rectangle.copy(this.m_clientRect);
    }

    public void getOuterRect(final Rectangle rectangle) {
        super.getClientRect(rectangle);
    }

    short getShowTabs() {
        return this.m_eShowTabs;
    }

    /**
     * True when a strip is shown and the point falls inside the given scroll button; button is an
     * index 0 to 3.
     */
    boolean isInTabScroll(final int x, final int y, final int button) {
        return this.m_eShowTabs != 0 && this.m_tabScrollButtonRect[button].contains(x, y);
    }

    /**
     * Changing hover or pressed state repaints only the scroller area, not the whole strip.
     */
    void setTabScrollHighlight(final int button, final boolean highlight) {
        this.m_tabScrollHighlight[button] = highlight;
        this.invalidateTabScroller();
    }

    void setTabScrollDown(final int button, final boolean down) {
        this.m_tabScrollDown[button] = down;
        this.invalidateTabScroller();
    }

    /**
     * Screen x of the left edge of a tab, which is also the right edge of the previous tab.
     * Example: strip at x 40, offset 150 and viewport 60 give 130. Valid indices run up to the tab
     * count plus the new-tab slot, so tab+1 may be used for the right edge of the last slot.
     */
    public int getTabPos(final int tab) {
        return this.m_tabRect.x + this.m_tabOffsets[tab] - this.m_tabViewport;
    }

    /**
     * Returns the unhidden tab whose right boundary first lies past x, scanning from the partly
     * scrolled-off tab before the first shown one up to the last shown real tab; the new-tab slot
     * is excluded. Returns -1 when the point is outside the strip or past every candidate.
     */
    public int getTab(final int x, final int y) {
        if (this.m_tabRect.contains(x, y)) {
            final int lastTab = this.getLastShownTab() - (this.m_tabModel.isShowNewTab() ? 1 : 0);
            for (int tab = Math.max(0, this.m_tabModel.getFirstShownTab() - 1); tab <= lastTab; ++tab) {
                if (x < this.getTabPos(tab + 1) && !this.m_tabModel.isTabHidden(tab)) {
                    return tab;
                }
            }
        }
        return -1;
    }

    /**
     * The point must lie strictly between the new-tab slot's left and right boundaries, which
     * follow the last real tab.
     */
    public boolean isInNewTab(final int x, final int y) {
        final int tabCount = this.m_tabModel.getTabCount();
        return this.m_eShowTabs != 0 && this.m_tabModel.isShowNewTab() && this.m_tabRect.contains(x, y) && x > this.getTabPos(tabCount) && x < this.getTabPos(tabCount + 1);
    }

    public void setNewTabHighlight(final boolean highlight) {
        if (highlight != this.m_isNewTabHighlight) {
            this.m_isNewTabHighlight = highlight;
            this.invalidateTabView();
        }
    }

    /**
     * Returns where a dragged tab would land: the first shown tab whose right boundary is past x,
     * limited to whole visible tabs and real tabs. Example: with tabs 2 to 5 fully visible and x
     * beyond tab 5, it returns 6. Runs checkLayout first because the answer depends on the current
     * strip geometry.
     */
    public int getTabInsertionIndex(final int x, final int y) {
        this.checkLayout();
        final int min = Math.min(this.getLastWholeTabPlus(), this.m_tabModel.getTabCount() - 1);
        for (int tab = this.m_tabModel.getFirstShownTab(); tab <= min; ++tab) {
            if (x < this.getTabPos(tab + 1)) {
                return tab;
            }
        }
        return min + 1;
    }

    /**
     * A drag counts as inside the strip when x is within it horizontally, or left of it while
     * already scrolled to the start, or right of it while the first shown tab is the last unhidden
     * one, that is, when no further scrolling in that direction is possible.
     */
    public boolean isDraggingInTabArea(final int x) {
        return (x >= this.m_tabRect.x || this.m_tabModel.getFirstShownTab() == 0) && (x < this.m_tabRect.right() || this.m_tabModel.getFirstShownTab() == this.getLastUnhiddenTab());
    }

    /**
     * Walks right from the first shown tab until a tab starts at or past the strip's right edge,
     * capped at the last slot; painting starts from this index and works left, relying on the clip
     * to hide anything beyond the edge.
     */
    private int getLastShownTab() {
        final int tabCountPlus = this.getTabCountPlus();
        int firstShownTab = this.m_tabModel.getFirstShownTab();
        while (firstShownTab < tabCountPlus - 1 && this.getTabPos(firstShownTab) < this.m_tabRect.right()) {
            ++firstShownTab;
        }
        return firstShownTab;
    }

    /**
     * Walks right from the first shown tab while the next tab's right end, plus the 2/3-height
     * slant of its shape, stays within the strip. The result is the last tab drawn whole, capped
     * at the last slot; the first shown tab is returned even if it does not fit.
     */
    private int getLastWholeTabPlus() {
        final int tabCountPlus = this.getTabCountPlus();
        int firstShownTab = this.m_tabModel.getFirstShownTab();
        while (firstShownTab < tabCountPlus - 1 && this.getTabPos(firstShownTab + 2) + this.m_tabRect.height * 2 / 3 <= this.m_tabRect.right()) {
            ++firstShownTab;
        }
        return firstShownTab;
    }

    /**
     * Steps back from the end past hidden tabs to the last visible one.
     */
    private int getLastUnhiddenTab() {
        int tabCount = this.m_tabModel.getTabCount();
        do {
            --tabCount;
        } while (this.m_tabModel.isTabHidden(tabCount));
        return tabCount;
    }

    /**
     * Called while dragging: a point left of the strip scrolls one tab left, a point right of it
     * one tab right.
     */
    public void checkTabScrolling(final int x) {
        if (x < this.m_tabRect.x) {
            this.scrollTabs(1);
        } else if (x >= this.m_tabRect.right()) {
            this.scrollTabs(2);
        }
    }

    /**
     * Tab count plus one when the model shows a new-tab slot; that slot always sits after the last
     * real tab.
     */
    int getTabCountPlus() {
        int count = this.m_tabModel.getTabCount();
        if (this.m_tabModel.isShowNewTab()) {
            ++count;
        }
        return count;
    }

    /**
     * Out-of-range indices are ignored; a valid request is only recorded here and acted on by
     * calcTabViewport during the next paint.
     */
    public void ensureVisibleTab(final int ensureVisibleTab) {
        if (ensureVisibleTab >= 0 && ensureVisibleTab < this.getTabCountPlus()) {
            this.m_ensureVisibleTab = ensureVisibleTab;
            this.invalidateTabView();
        }
    }

    /**
     * Use when tab text, icons, count or hidden state change, since widths must be measured again.
     */
    public void invalidateTabs() {
        this.m_tabViewportInvalid = true;
        this.m_tabOffsetsInvalid = true;
        this.invalidate(this.m_tabRect);
    }

    /**
     * Use when only the scroll position or highlight changes, keeping the measured widths.
     */
    public void invalidateTabView() {
        this.m_tabViewportInvalid = true;
        this.invalidate(this.m_tabRect);
    }

    void invalidateTabScroller() {
        this.invalidate(this.m_tabScrollRect);
    }

    public void invalidateScrollbars() {
    }

    /**
     * Margins inset the outer area before any decoration is placed; the default is none.
     */
    protected void getMargins(final Rect rect) {
        rect.bottom = 0;
        rect.right = 0;
        rect.top = 0;
        rect.left = 0;
    }

    private void setBounds(final Component component, final Rectangle rectangle) {
        component.setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    /**
     * Builds every region from the outer area in a fixed order: margins, top tabs, splitters,
     * scrollbar strips, the corner, split scrollbar pieces, bottom tabs and slider, then the
     * tab-scroll buttons. Later steps read rectangles set by earlier ones, so reordering changes
     * the result.
     */
    @Override
    public void layoutView() {
        super.getClientRect(this.m_clientRect);
        this.getMargins(this.m_margins);
        this.m_clientRect.inset(this.m_margins);
        this.m_topDecorationRect.clear();
        this.m_rightDecorationRect.clear();
        this.m_bottomDecorationRect.clear();
        this.m_tabSliderRect.clear();
        this.m_tabMaxRect.clear();
        this.m_tabRect.clear();
        // Scrollbar preferred sizes set the bar thicknesses: the horizontal bar's height is used
        // for both tab rows and the bottom strip, the vertical bar's width for the right strip.
        final Dimension preferredSize = this.m_hScrollbar[0].getPreferredSize();
        final Dimension preferredSize2 = this.m_vScrollbar[0].getPreferredSize();
        this.m_eShowTabs = this.m_tabModel.getShowTabs();
        // Tabs on top take a full-width row of scrollbar height and push the client top down; top
        // tabs never get a slider.
        if (this.m_eShowTabs == 2) {
            this.m_topDecorationRect.setBounds(this.m_clientRect.x, this.m_clientRect.y, this.m_clientRect.width, preferredSize.height);
            this.m_tabSliderRect.clear();
            this.m_tabMaxRect.copy(this.m_topDecorationRect);
            this.m_tabRect.copy(this.m_tabMaxRect);
            this.m_clientRect.setTop(this.m_tabRect.bottom());
        }
        this.m_vSplitterRect.clear();
        this.m_hSplitterRect.clear();
        // Splitters and scrollbars are only shown when the adapter has a window.
        this.m_bShowSplitters = (this.m_adapter.bHasWindow && this.m_tabModel.isShowSplitters());
        if (this.m_bShowSplitters) {
            this.m_split = this.m_tabModel.getClientSplit();
            if (this.m_split.x > 0) {
                this.m_vSplitterRect.setBounds(this.m_split.x, this.m_clientRect.y, 7, this.m_clientRect.height);
            }
            if (this.m_split.y > 0) {
                this.m_hSplitterRect.setBounds(this.m_clientRect.x, this.m_split.y, this.m_clientRect.width, 7);
            }
        } else {
            this.m_split = new Point(0, 0);
        }
        // An empty client area hides both scrollbars so no negative-sized strips are produced.
        if (this.m_clientRect.width <= 0 || this.m_clientRect.height <= 0) {
            this.m_bShowHScrollbar = false;
            this.m_bShowVScrollbar = false;
        } else {
            this.m_bShowVScrollbar = (this.m_adapter.bHasWindow && this.m_tabModel.isShowVScrollbar());
            this.m_bShowHScrollbar = (this.m_adapter.bHasWindow && this.m_tabModel.isShowHScrollbar());
        }
        final boolean showVScrollbar = this.m_bShowVScrollbar;
        // The bottom strip exists when either the horizontal scrollbar or bottom tabs need it.
        final boolean showBottom = this.m_bShowHScrollbar || this.m_eShowTabs == 1;
        if (showVScrollbar) {
            final Rectangle clientRect = this.m_clientRect;
            clientRect.width -= preferredSize2.width;
        }
        if (showBottom) {
            final Rectangle clientRect2 = this.m_clientRect;
            clientRect2.height -= preferredSize.height;
        }
        if (showVScrollbar) {
            this.m_rightDecorationRect.setBounds(this.m_clientRect.right(), this.m_clientRect.y, preferredSize2.width, this.m_clientRect.height);
        }
        if (showBottom) {
            // When there is no horizontal scrollbar but a vertical one is shown, the bottom strip
            // runs under the vertical bar as well, since the tabs need no corner box.
            this.m_bottomDecorationRect.setBounds(this.m_clientRect.x, this.m_clientRect.bottom(), (this.m_bShowHScrollbar || !this.m_bShowVScrollbar) ? this.m_clientRect.width : (this.m_clientRect.width + this.m_rightDecorationRect.width), preferredSize.height);
        }
        if (this.m_bShowVScrollbar && showBottom) {
            // Corner box between the right and bottom strips; its width is the right strip's right
            // edge minus the bottom strip's right edge, which becomes zero when the bottom strip
            // already extends under the vertical bar.
            this.m_deadRect.setBounds(this.m_bottomDecorationRect.right(), this.m_rightDecorationRect.bottom(), this.m_rightDecorationRect.width - this.m_bottomDecorationRect.right() + this.m_rightDecorationRect.x, this.m_bottomDecorationRect.height);
        } else {
            this.m_deadRect.clear();
        }
        if (this.m_bShowVScrollbar) {
            this.m_vScrollbarRect[0].copy(this.m_rightDecorationRect);
            // With a horizontal split, the vertical bar is cut into two pieces around the
            // horizontal splitter; without a split but with splitters enabled, a 7-pixel grab box
            // is placed at the top of the bar and the bar starts below it.
            if (this.m_split.y > 0) {
                this.m_vScrollbarRect[1].copy(this.m_vScrollbarRect[0]);
                this.m_vScrollbarRect[0].setBottom(this.m_hSplitterRect.y);
                this.m_vScrollbarRect[1].setTop(this.m_hSplitterRect.bottom());
            } else if (this.m_bShowSplitters) {
                this.m_hSplitterRect.copy(this.m_vScrollbarRect[0]);
                this.m_hSplitterRect.height = 7;
                this.m_vScrollbarRect[0].setTop(this.m_hSplitterRect.bottom());
            }
        }
        if (this.m_bShowHScrollbar) {
            this.m_hScrollbarRect[0].copy(this.m_bottomDecorationRect);
            // Same treatment for the horizontal bar: two pieces around the vertical splitter, or a
            // 7-pixel grab box at the bar's right end.
            if (this.m_split.x > 0) {
                this.m_hScrollbarRect[1].copy(this.m_hScrollbarRect[0]);
                this.m_hScrollbarRect[0].setRight(this.m_vSplitterRect.x);
                this.m_hScrollbarRect[1].setLeft(this.m_vSplitterRect.right());
            } else if (this.m_bShowSplitters) {
                this.m_vSplitterRect.copy(this.m_hScrollbarRect[0]);
                this.m_vSplitterRect.setLeft(this.m_vSplitterRect.right() - 7);
                this.m_hScrollbarRect[0].setRight(this.m_vSplitterRect.x);
            }
        }
        // Bottom tabs share the first horizontal bar piece with a 7-pixel slider. Example: a
        // 600-pixel piece leaves 593, a ratio of 0.6 gives 355 pixels of tabs (truncated), the
        // slider spans the next 7 and the scrollbar starts 362 pixels in.
        if (this.m_eShowTabs == 1) {
            if (this.m_bShowHScrollbar) {
                this.m_tabMaxRect.copy(this.m_hScrollbarRect[0]);
                final Rectangle tabMaxRect = this.m_tabMaxRect;
                tabMaxRect.width -= 7;
                this.m_tabRect.copy(this.m_tabMaxRect);
                final Rectangle tabRect = this.m_tabRect;
                tabRect.width = (int) (tabRect.width * this.m_tabModel.getTabRatio());
                this.m_tabSliderRect.setBounds(this.m_tabRect.right(), this.m_tabRect.y, 7, this.m_tabRect.height);
                this.m_hScrollbarRect[0].setLeft(this.m_tabSliderRect.right());
            } else {
                this.m_tabSliderRect.clear();
                this.m_tabMaxRect.copy(this.m_bottomDecorationRect);
                this.m_tabRect.copy(this.m_tabMaxRect);
            }
        }
        // Both pieces of each bar are positioned even when unused; visibility below decides which
        // ones appear.
        this.setBounds(this.m_vScrollbar[0], this.m_vScrollbarRect[0]);
        this.setBounds(this.m_vScrollbar[1], this.m_vScrollbarRect[1]);
        this.setBounds(this.m_hScrollbar[0], this.m_hScrollbarRect[0]);
        this.setBounds(this.m_hScrollbar[1], this.m_hScrollbarRect[1]);
        this.m_vScrollbar[0].setVisible(this.m_bShowVScrollbar);
        this.m_vScrollbar[1].setVisible(this.m_bShowVScrollbar && this.m_split.y > 0);
        this.m_hScrollbar[0].setVisible(this.m_bShowHScrollbar);
        this.m_hScrollbar[1].setVisible(this.m_bShowHScrollbar && this.m_split.x > 0);
        // The four scroll buttons are squares two pixels smaller than the strip on each side,
        // spaced two pixels apart. Example: a strip 18 high gives 14-pixel buttons at offsets 1,
        // 17, 33 and 49 and a scroller 66 wide. The remaining strip starts after the scroller, and
        // invalidateTabs makes the next paint re-measure.
        if (this.m_eShowTabs != 0) {
            final int buttonSize = this.m_tabRect.height - 4;
            this.m_tabScrollRect.copy(this.m_tabRect);
            this.m_tabScrollRect.width = (buttonSize + 2) * this.m_tabScrollButtonRect.length + 2;
            this.m_tabScrollButtonRect[0].setBounds(this.m_tabScrollRect.x + 1, this.m_tabScrollRect.y + 2, this.m_tabScrollRect.height - 4, this.m_tabScrollRect.height - 4);
            for (int i = 1; i < this.m_tabScrollButtonRect.length; ++i) {
                this.m_tabScrollButtonRect[i].copy(this.m_tabScrollButtonRect[i - 1]);
                final Rectangle rectangle = this.m_tabScrollButtonRect[i];
                rectangle.x += this.m_tabScrollButtonRect[i - 1].width + 2;
            }
            this.m_tabRect.setLeft(this.m_tabScrollRect.right());
            this.invalidateTabs();
        }
    }

    /**
     * Overloads pad unused points with zeros so all seven entries are always written; pass a
     * rectangle to center the shape in it, or null to keep absolute coordinates.
     */
    private void buildPolygon(final Rectangle rectangle, final int x0, final int y0, final int x1, final int y1, final int x2, final int y2) {
        this.buildPolygon(rectangle, x0, y0, x1, y1, x2, y2, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    private void buildPolygon(final Rectangle rectangle, final int x0, final int y0, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        this.buildPolygon(rectangle, x0, y0, x1, y1, x2, y2, x3, y3, 0, 0, 0, 0, 0, 0);
    }

    private void buildPolygon(final Rectangle rectangle, final int x0, final int y0, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4, final int x5, final int y5) {
        this.buildPolygon(rectangle, x0, y0, x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, 0, 0);
    }

    private void buildPolygon(final Rectangle rectangle, final int x0, final int y0, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4, final int x5, final int y5, final int x6, final int y6) {
        this.m_polyX[0] = x0;
        this.m_polyY[0] = y0;
        this.m_polyX[1] = x1;
        this.m_polyY[1] = y1;
        this.m_polyX[2] = x2;
        this.m_polyY[2] = y2;
        this.m_polyX[3] = x3;
        this.m_polyY[3] = y3;
        this.m_polyX[4] = x4;
        this.m_polyY[4] = y4;
        this.m_polyX[5] = x5;
        this.m_polyY[5] = y5;
        this.m_polyX[6] = x6;
        this.m_polyY[6] = y6;
        if (rectangle != null) {
            this.centerPolygon(rectangle);
        }
    }

    /**
     * Centers a shape whose coordinates start at 0 using its maximum x and y. Example: a 4 by 8
     * arrow in a 10 by 14 rectangle at (100, 20) moves by (103, 23). Zero padding points do not
     * change the maximum for shapes with non-negative coordinates, but they are moved too.
     */
    private void centerPolygon(final Rectangle rectangle) {
        assert this.m_polyX.length == this.m_polyY.length;
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < this.m_polyX.length; ++i) {
            maxX = Math.max(maxX, this.m_polyX[i]);
            maxY = Math.max(maxY, this.m_polyY[i]);
        }
        this.offsetPolygon(rectangle.x + (rectangle.width - maxX) / 2, rectangle.y + (rectangle.height - maxY) / 2);
    }

    private void offsetPolygon(final int dx, final int dy) {
        for (int i = 0; i < this.m_polyX.length; ++i) {
            final int[] polyX = this.m_polyX;
            final int xIndex = i;
            polyX[xIndex] += dx;
            final int[] polyY = this.m_polyY;
            final int yIndex = i;
            polyY[yIndex] += dy;
        }
    }

    /**
     * Mirrors each y within the range top to bottom; with top 10 and bottom 27, y 26 becomes 11.
     * Used to turn bottom tab shapes upside down for tabs drawn on top.
     */
    private void flipPolygon(final int top, final int bottom) {
        for (int i = 0; i < this.m_polyY.length; ++i) {
            this.m_polyY[i] = top + bottom - this.m_polyY[i];
        }
    }

    /**
     * Fills the scratch arrays with a tab's outline and returns its point count. A shown tab gets
     * six points: a vertical left edge with a one-pixel corner step, a bottom edge, and a slant
     * rising to pos(tab+1) plus 2/3 of the strip height. The slant covers as many pixels across as
     * up, so each tab overlaps the next. Example: height 18 and pos(tab+1) 200 give a top-right
     * corner at 212 and a bottom-right at 195.
     */
    private int buildTabPolygon(final int tab) {
        final int y = this.m_tabRect.y;
        final int bottom = this.m_tabRect.y + this.m_tabRect.height - 1;
        final int right = this.getTabPos(tab + 1) + this.m_tabRect.height * 2 / 3;
        if (tab >= this.m_tabModel.getFirstShownTab()) {
            final int tabPos = this.getTabPos(tab);
            this.buildPolygon(null, tabPos, y, tabPos, bottom - 1, tabPos + 1, bottom - 1, tabPos + 1, bottom, right - this.m_tabRect.height + 1, bottom, right, y);
            if (this.getTabModel().getShowTabs() == 2) {
                this.flipPolygon(y, bottom);
            }
            return 6;
        }
        // The only other tab drawn is the one just before the first shown tab; it gets four points
        // with its left edge pinned just outside the strip, so only its slant shows.
        assert tab == this.m_tabModel.getFirstShownTab() - 1;
        final int x = this.m_tabRect.x - 1;
        this.buildPolygon(null, x, y, x, bottom, right - this.m_tabRect.height + 1, bottom, right, y);
        if (this.getTabModel().getShowTabs() == 2) {
            this.flipPolygon(y, bottom);
        }
        return 4;
    }

    /**
     * Paints splitters, the corner, the tab scroller and the tabs over the base paint. Tab
     * geometry is refreshed here first, so offsets and viewport are current before any position is
     * read.
     */
    @Override
    public void paint(final DC dc, final int x, final int y, final int width, final int height) {
        super.paint(dc, x, y, width, height);
        this.m_font.setBold(true);
        // Font fitting starts at 200 twips (adjusted for the group) and drops 20 twips at a time
        // until text height plus one fits the strip, with a floor at the adjusted 140 twips. With
        // unadjusted values the loop tries at most 200, 180, 160 and 140.
        if (this.m_tabOffsetsInvalid) {
            this.m_font.setHeightTwips(Font.adjustHeight(200, this.getGroup()));
            final int adjustHeight = Font.adjustHeight(140, this.getGroup());
            do {
                dc.setFont(this.m_font);
                if (this.m_tabRect.height <= 0) {
                    break;
                }
                if (this.m_font.getHeightTwips() <= adjustHeight) {
                    break;
                }
                if (dc.getTextHeight() + 1 <= this.m_tabRect.height) {
                    break;
                }
                this.m_font.setHeightTwips(this.m_font.getHeightTwips() - 20);
            } while (true);
            if (this.m_tabOffsetsInvalid) {
                this.calcTabOffsets(dc);
            }
        } else {
            dc.setFont(this.m_font);
        }
        if (this.m_tabViewportInvalid) {
            this.calcTabViewport();
        }
        // Splitters are drawn as a dark line on their leading edge plus a raised 3D block; where
        // both splitters exist, the square where they cross is refilled with the control color.
        dc.setFill(UIColor.control);
        if (this.m_bShowSplitters) {
            if (this.m_hSplitterRect.width > 0 && this.m_hSplitterRect.height > 0) {
                dc.setPen(67);
                dc.drawLine(this.m_hSplitterRect.x, this.m_hSplitterRect.y, this.m_hSplitterRect.x + this.m_hSplitterRect.width - 1, this.m_hSplitterRect.y);
                dc.paint3dRect(this.m_hSplitterRect.x, this.m_hSplitterRect.y + 1, this.m_hSplitterRect.width, this.m_hSplitterRect.height - 1, true);
            }
            if (this.m_vSplitterRect.width > 0 && this.m_vSplitterRect.height > 0) {
                dc.setPen(67);
                dc.drawLine(this.m_vSplitterRect.x, this.m_vSplitterRect.y, this.m_vSplitterRect.x, this.m_vSplitterRect.y + this.m_vSplitterRect.height - 1);
                dc.paint3dRect(this.m_vSplitterRect.x + 1, this.m_vSplitterRect.y, this.m_vSplitterRect.width - 1, this.m_vSplitterRect.height, true);
            }
            if (this.m_split.x > 0 && this.m_split.y > 0) {
                dc.setFill(UIColor.control);
                dc.fillRect(this.m_vSplitterRect.x, this.m_hSplitterRect.y + 2, 9, 4);
                dc.fillRect(this.m_vSplitterRect.x + 2, this.m_hSplitterRect.y, 4, 9);
            }
        }
        // Nothing below applies without a tab row.
        if (this.m_tabRect.height <= 0) {
            return;
        }
        final int right = this.m_tabRect.right();
        this.m_tabRect.bottom();
        final int hasSlider = (this.m_eShowTabs == 1) ? 1 : 0;
        super.getClientRect(this.m_tmpRect);
        // When the outer area extends both right and below the inner client area, the block right
        // of and below the client corner is filled with the control color.
        if (this.m_tmpRect.right() > this.m_clientRect.right() && this.m_tmpRect.bottom() > this.m_clientRect.bottom()) {
            dc.setNullPen();
            dc.setFill(UIColor.control);
            dc.rectangle(this.m_clientRect.right() + 1, this.m_clientRect.bottom(), this.m_tmpRect.right() - this.m_clientRect.right() - 1, this.m_tmpRect.bottom() - this.m_clientRect.bottom());
        }
        dc.setPen(32782);
        dc.frameRect(this.m_tabScrollRect);
        dc.setFill(UIColor.control);
        dc.fillRect(this.m_tabScrollRect.x, this.m_tabScrollRect.y + 1, this.m_tabScrollRect.width - 1, this.m_tabScrollRect.height - 2);
        // Pressed buttons get a frame, otherwise hovered ones get a light fill; pressed takes
        // precedence.
        for (int i = 0; i < 4; ++i) {
            if (this.m_tabScrollDown[i]) {
                dc.frameRect(this.m_tabScrollButtonRect[i]);
            } else if (this.m_tabScrollHighlight[i]) {
                dc.setFill(UIColor.controlLightHighlight);
                dc.rectangle(this.m_tabScrollButtonRect[i]);
            }
        }
        dc.setFill(UIColor.windowText);
        // The first and last buttons are drawn as a triangle from the first three points plus a
        // bar from the last four; the middle two are single triangles pointing left and right.
        this.buildPolygon(this.m_tabScrollButtonRect[0], 6, 0, 6, 8, 2, 4, 0, 1, 1, 1, 1, 8, 0, 8);
        dc.fillPolygon(this.m_polyX, this.m_polyY, 0, 3);
        dc.fillPolygon(this.m_polyX, this.m_polyY, 3, 4);
        this.buildPolygon(this.m_tabScrollButtonRect[1], 4, 0, 4, 8, 0, 4);
        dc.fillPolygon(this.m_polyX, this.m_polyY, 0, 3);
        this.buildPolygon(this.m_tabScrollButtonRect[2], 0, 0, 0, 8, 4, 4);
        dc.fillPolygon(this.m_polyX, this.m_polyY, 0, 3);
        this.buildPolygon(this.m_tabScrollButtonRect[3], 0, 0, 0, 8, 4, 4, 6, 1, 5, 1, 5, 8, 6, 8);
        dc.fillPolygon(this.m_polyX, this.m_polyY, 0, 3);
        dc.fillPolygon(this.m_polyX, this.m_polyY, 3, 4);
        // Clears the whole strip, then draws tabs only when the strip meets the area being
        // repainted.
        this.m_r.set(this.m_tabRect);
        dc.setFill(UIColor.control);
        dc.fillRect(this.m_r.left, this.m_r.top, this.m_r.getWidth(), this.m_r.getHeight());
        if (this.m_r.intersect(x, y, x + width, y + height)) {
            final int tabWidth = right - this.m_tabRect.x;
            if (tabWidth > 0) {
                int tabX = this.m_tabRect.x;
                int tabY = this.m_tabRect.y;
                int tabHeight = this.m_tabRect.height;
                final int lastShownTab = this.getLastShownTab();
                // Bottom tabs draw a one-pixel highlight along the top of the strip up to the
                // slider and draw the tabs one pixel lower.
                if (hasSlider != 0) {
                    dc.fillWithColor(tabX, tabY++, this.m_tabSliderRect.x - tabX, 1, UIColor.controlLightHighlight);
                    --tabHeight;
                    dc.setFill(UIColor.control);
                }
                dc.patCopy(tabX, tabY, tabWidth, tabHeight);
                this.m_r.right = right;
                if (right > this.m_r.left) {
                    final int topY = this.m_tabRect.y;
                    final int bottom = this.m_tabRect.bottom() - 1;
                    if (hasSlider == 0) {
                        final int edgeY = bottom;
                        final int innerY = this.m_tabRect.y + 1;
                    }
                    boolean secondPass = false;
                    boolean currentSeen = false;
                    // Tabs are clipped to the strip, so the partly scrolled-off tabs at either end
                    // are cut at its edges.
                    dc.saveClip(this.m_r);
                    final int currentTab = this.m_tabModel.getCurrentTab();
                    int tab = lastShownTab;
                    // Tabs are drawn right to left; the current tab is skipped and drawn last so it overlaps its neighbours.
                    while (true) {
                        final boolean isCurrent = tab == currentTab;
                        final boolean isNewTab = tab >= this.m_tabModel.getTabCount();
                        if (isCurrent) {
                            currentSeen = true;
                        }
                        if (!isCurrent || secondPass) {
                            if (isNewTab || !this.m_tabModel.isTabHidden(tab)) {
                                // The new-tab slot uses the hover highlight as its selection
                                // state; selected tabs use the window fill and text colors.
                                final boolean selected = isNewTab ? this.m_isNewTabHighlight : this.m_tabModel.isTabSelected(tab);
                                if (selected) {
                                    dc.setFill(UIColor.window);
                                } else {
                                    dc.setFill(UIColor.control);
                                }
                                dc.setPen(32782);
                                final int pointCount = this.buildTabPolygon(tab);
                                dc.fillPolygon(this.m_polyX, this.m_polyY, pointCount);
                                dc.polygon(this.m_polyX, this.m_polyY, pointCount);
                                this.getTabPos(tab);
                                this.getTabPos(tab + 1);
                                dc.setTextColor(selected ? UIColor.windowText : UIColor.controlText);
                                // The scrolled-off tab before the first shown one and the new-tab
                                // slot get no text.
                                if (isNewTab || tab < this.m_tabModel.getFirstShownTab()) {
                                    this.m_cb.clear();
                                } else {
                                    this.m_tabModel.getTabText(tab, this.m_cb);
                                }
                                // Only the current tab is bold; the font is reset only when the
                                // state changes to avoid needless setFont calls.
                                if (this.m_font.isBold() != isCurrent) {
                                    this.m_font.setBold(isCurrent);
                                    dc.setFont(this.m_font);
                                }
                                this.m_r.set(this.getTabPos(tab), this.m_tabRect.y, this.getTabPos(tab + 1), this.m_tabRect.y + this.m_tabRect.height);
                                final Icon tabIcon = isNewTab ? null : this.m_tabModel.getTabIcon(tab);
                                if (tabIcon == null) {
                                    dc.drawText(this.m_cb, this.m_r, 162L);
                                } else {
                                    // With an icon, text and icon are centered as one block with
                                    // two pixels between them. Example: a 100-pixel slot, 50-pixel
                                    // text and 16-pixel icon give a 68-pixel block, so 16 pixels
                                    // are trimmed from each side and the icon sits at the block's
                                    // right end.
                                    final int contentWidth = dc.getTextExtentX(this.m_cb) + 2 + tabIcon.getWidth();
                                    final int slack = this.m_r.getWidth() - contentWidth;
                                    final int leftSlack = slack / 2;
                                    final Rect slot = this.m_r;
                                    slot.left += leftSlack;
                                    final Rect slot2 = this.m_r;
                                    slot2.right -= slack - leftSlack;
                                    dc.drawText(this.m_cb, this.m_r, 161L);
                                    dc.drawIcon(tabIcon, this.m_r.right - tabIcon.getWidth(), this.m_r.top + (this.m_r.getHeight() - tabIcon.getHeight()) / 2);
                                }
                                if (isNewTab) {
                                    // The new-tab icon is created once on first use and cached; it
                                    // is centered in the slot after skipping a third of the strip
                                    // height on the left.
                                    if (this.m_newTabIcon == null) {
                                        this.m_newTabIcon = this.m_adapter.createImageIcon(Resources.getResources(this.getGroup()), 1073741833, this.getPalette().getRGB(67));
                                    }
                                    final Rect slot3 = this.m_r;
                                    slot3.left += this.m_tabRect.height / 3;
                                    dc.drawIcon(this.m_newTabIcon, this.m_r.left + (this.m_r.getWidth() - this.m_newTabIcon.getWidth()) / 2, this.m_r.top + (this.m_r.getHeight() - this.m_newTabIcon.getHeight()) / 2);
                                }
                                if (isCurrent) {
                                    break;
                                }
                            }
                        }
                        // After the leftmost drawable tab, the strip's edge line is drawn next to
                        // the client area (top of the row for bottom tabs, bottom for top tabs).
                        // If the current tab was passed over, the loop restarts at it for a second
                        // pass, so it is painted after that line and after its neighbours.
                        if (tab-- == Math.max(0, this.m_tabModel.getFirstShownTab() - 1)) {
                            dc.setPen(32782);
                            final int lineY = (this.m_eShowTabs == 2) ? (this.m_tabRect.bottom() - 1) : this.m_tabRect.y;
                            dc.drawLine(this.m_tabRect.x, lineY, this.m_tabRect.right(), lineY);
                            if (secondPass || !currentSeen) {
                                break;
                            }
                            tab = currentTab;
                            secondPass = true;
                        }
                    }
                    dc.restoreClip();
                }
            }
        }
        // The slider between bottom tabs and the horizontal scrollbar is a raised block with the
        // tab row's top line carried across it.
        if (this.m_tabSliderRect.width > 0) {
            dc.paint3dRect(this.m_tabSliderRect.x, this.m_tabSliderRect.y, this.m_tabSliderRect.width, this.m_tabSliderRect.height, true);
            dc.setPen(32782);
            dc.drawLine(this.m_tabSliderRect.x, this.m_tabRect.y, this.m_tabSliderRect.right(), this.m_tabRect.y);
        }
    }

    /**
     * Draws a small downward triangle above the left edge of a shown tab in XOR mode, so drawing
     * it again at the same place removes it; the finally block restores normal paint mode even if
     * drawing fails. Tabs outside the shown range are ignored.
     */
    void invertTabInsertionPoint(final DC dc, final int tab) {
        this.checkLayout();
        if (tab < this.m_tabModel.getFirstShownTab() || tab > this.getLastShownTab()) {
            return;
        }
        dc.setXORMode();
        try {
            this.m_polyX[0] = this.getTabPos(tab);
            this.m_polyX[1] = this.m_polyX[0] + 4;
            this.m_polyX[2] = this.m_polyX[0] - 4;
            this.m_polyY[0] = this.m_tabRect.y - 2;
            this.m_polyY[1] = this.m_polyY[2] = this.m_polyY[0] - 4;
            dc.fillPolygon(this.m_polyX, this.m_polyY, 3);
        } finally {
            dc.setPaintMode();
        }
    }

    /**
     * Only changes the model's first shown tab, and for the last direction also records a
     * visibility request; the strip repaints with the new position once a viewport invalidation
     * triggers calcTabViewport.
     */
    public void scrollTabs(final int direction) {
        switch (direction) {
            case 0: {
                this.m_tabModel.setFirstShownTab(0);
                break;
            }
            // Steps left to the nearest unhidden tab; nothing changes at the start or when every
            // earlier tab is hidden.
            case 1: {
                if (this.m_tabModel.getFirstShownTab() > 0) {
                    int tab;
                    for (tab = this.m_tabModel.getFirstShownTab() - 1; tab >= 0 && this.m_tabModel.isTabHidden(tab); --tab) {}
                    if (tab >= 0) {
                        this.m_tabModel.setFirstShownTab(tab);
                    }
                    break;
                }
                break;
            }
            // Steps right only while the final slot is not yet drawn whole, moving to the next
            // unhidden real tab.
            case 2: {
                if (this.getLastWholeTabPlus() < this.getTabCountPlus() - 1) {
                    int tab = this.m_tabModel.getFirstShownTab() + 1;
                    final int tabCount = this.m_tabModel.getTabCount();
                    while (tab < tabCount && this.m_tabModel.isTabHidden(tab)) {
                        ++tab;
                    }
                    if (tab < tabCount) {
                        this.m_tabModel.setFirstShownTab(tab);
                    }
                    break;
                }
                break;
            }
            // Jumps to the end by resetting to the start and asking for the last slot to be made
            // visible; calcTabViewport then advances the first shown tab until that slot fits.
            case 3: {
                this.m_tabModel.setFirstShownTab(0);
                this.ensureVisibleTab(this.getTabCountPlus() - 1);
                break;
            }
        }
    }

    /**
     * Flips the selection of a tab, except that the current tab is always set to selected.
     */
    void toggleTab(final int tab) {
        this.m_tabModel.setTabSelected(tab, tab == this.m_tabModel.getCurrentTab() || !this.m_tabModel.isTabSelected(tab));
        this.invalidate(this.m_tabRect);
    }

    public void autoSplit(final boolean horizontal, final boolean vertical) throws DataConflictException {
        assert false;
    }

    public Rectangle getSplittableRect() {
        assert false;
        return new Rectangle(this.m_clientRect.x, this.m_clientRect.y, this.m_clientRect.width - 7, this.m_clientRect.height - 7);
    }

    public void snapToGrid(final Point point) {
        assert false;
    }

    /**
     * Measures each slot into m_tabOffsets. A hidden tab has zero width, the new-tab slot a fixed
     * 36 pixels, and a visible tab its text width plus the strip height (room for the slant), plus
     * icon width and 2 when it has an icon. Example: 50-pixel text, height 18 and a 16-pixel icon
     * give 86. When the array is too small it grows with 50% headroom: 10 slots need 11 entries
     * and get 16.
     */
    private void calcTabOffsets(final DC dc) {
        final int tabCount = this.m_tabModel.getTabCount();
        final int tabCountPlus = this.getTabCountPlus();
        if (this.m_tabOffsets.length < tabCountPlus + 1) {
            this.m_tabOffsets = new int[tabCountPlus + 1 + tabCountPlus / 2];
        }
        this.m_tabOffsets[0] = 0;
        for (int i = 0; i < tabCountPlus; ++i) {
            if (i == tabCount) {
                this.m_tabOffsets[i + 1] = this.m_tabOffsets[i] + 36;
            } else if (this.m_tabModel.isTabHidden(i)) {
                this.m_tabOffsets[i + 1] = this.m_tabOffsets[i];
            } else {
                this.m_tabModel.getTabText(i, this.m_cb);
                this.m_tabOffsets[i + 1] = dc.getTextExtentX(this.m_cb) + this.m_tabOffsets[i] + this.m_tabRect.height;
                final Icon tabIcon = this.m_tabModel.getTabIcon(i);
                if (tabIcon != null) {
                    final int[] tabOffsets = this.m_tabOffsets;
                    final int next = i + 1;
                    tabOffsets[next] += tabIcon.getWidth() + 2;
                }
            }
        }
        this.m_tabOffsetsInvalid = false;
    }

    /**
     * Requires fresh offsets. A pending request for a tab left of the first shown one is met at
     * once by making it the first shown tab.
     */
    private void calcTabViewport() {
        assert !this.m_tabOffsetsInvalid;
        final int tabCount = this.m_tabModel.getTabCount();
        final int tabCountPlus = this.getTabCountPlus();
        if (this.m_ensureVisibleTab >= 0 && this.m_ensureVisibleTab < tabCountPlus) {
            if (this.m_ensureVisibleTab < this.m_tabModel.getFirstShownTab()) {
                this.m_tabModel.setFirstShownTab(this.m_ensureVisibleTab);
                this.m_ensureVisibleTab = -1;
            }
        } else {
            this.m_ensureVisibleTab = -1;
        }
        do {
            final int firstShownTab = this.m_tabModel.getFirstShownTab();
            // Scrolled strips start half a strip height before the first shown tab, so a sliver of
            // the previous tab (drawn by buildTabPolygon's four-point shape) remains visible;
            // height 18 leaves 9 pixels.
            this.m_tabViewport = ((firstShownTab == 0) ? 0 : (this.m_tabOffsets[firstShownTab] - (this.m_tabRect.height + 1) / 2));
            // While the requested tab is not drawn whole, the first shown tab advances to the next
            // unhidden real tab and the viewport is recomputed. A request for the new-tab slot
            // that sits just past the last whole tab is narrowed to the tab before it.
            if (this.m_ensureVisibleTab >= 0) {
                assert this.m_ensureVisibleTab >= firstShownTab;
                final int lastWholeTabPlus = this.getLastWholeTabPlus();
                if (this.m_ensureVisibleTab <= lastWholeTabPlus) {
                    this.m_ensureVisibleTab = -1;
                    continue;
                }
                final boolean isNewTab = this.m_ensureVisibleTab == tabCount;
                final boolean justBefore = lastWholeTabPlus == this.m_ensureVisibleTab - 1;
                int next = firstShownTab + 1;
                while (next < tabCount) {
                    if (this.m_tabModel.isTabHidden(next)) {
                        ++next;
                    } else {
                        if (next != firstShownTab) {
                            this.m_tabModel.setFirstShownTab(next);
                            break;
                        }
                        break;
                    }
                }
                if (isNewTab && justBefore) {
                    --this.m_ensureVisibleTab;
                }
            }
        } while (this.m_ensureVisibleTab >= 0);
        this.m_tabViewportInvalid = false;
    }

    /**
     * Supplies tab content, selection and the current tab, plus the layout settings the view reads
     * during layoutView and checkLayout. Indices run from 0 to getTabCount minus one; the new-tab
     * slot is never passed to it.
     */
    public interface TabModel {
        int getCurrentTab();

        int getTabCount();

        boolean isTabHidden(final int tab);

        /**
         * Fills the given buffer with the tab's label.
         */
        boolean getTabText(final int tab, final CharBuffer buffer);

        Icon getTabIcon(final int tab);

        boolean isTabSelected(final int tab);

        void setFirstShownTab(final int tab);

        /**
         * Scroll position of the strip; the view reads and writes it and never stores its own
         * copy.
         */
        int getFirstShownTab();

        void setTabSelected(final int tab, final boolean selected);

        boolean isShowVScrollbar();

        boolean isShowHScrollbar();

        boolean isShowSplitters();

        boolean isActiveSplitters();

        boolean isShowNewTab();

        boolean isDraggableTabs();

        /**
         * Split position in client coordinates; an x or y of 0 means no split in that direction.
         */
        Point getClientSplit();

        void setClientSplit(final int x, final int y);

        void setCurrentTab(final int tab);

        /**
         * Share of the bottom bar given to tabs rather than the horizontal scrollbar, used when
         * tabs sit at the bottom with a scrollbar.
         */
        double getTabRatio();

        void setTabRatio(final double ratio);

        /**
         * Returns one of the eTabs codes: 0 none, 1 bottom, 2 top.
         */
        short getShowTabs();
    }
}
