/*
 * Shows a collection of Option objects as a single strip of tabs and reports the user's pick
 * through a callback. updateOptions rebuilds the tabs and the parallel m_currentOptions list, then
 * selects an index with m_programaticUpdate set, so TabSelectionModel skips the callback for that
 * change. Other non-negative selections reach the callback once one is set. TabSelectionModel has
 * no index of its own and reads and writes the outer m_selectedIndex. The UI subclass pins tab
 * heights to the Constants tab height and drops the content border, Control wraps the tab pane in
 * a fixed-height horizontal box, and scrollToSelected moves the strip's viewport so the selected
 * tab shows.
 */
package com.f1j.swing.designer.selectablepane;

import com.f1j.swing.tools.layout.Constants;
import com.f1j.swing.tools.layout.JComponentSizeHelper;
import com.sun.java.swing.plaf.windows.WindowsTabbedPaneUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SingleSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.View;

public class TabbedPaneSelector implements CustomPane.Selector {

    /**
     * Horizontal box returned by getControl. Its height is set from the same Constants tab height
     * that the UI subclass reports for tabs and the tab area. The glue added after the tabs takes
     * up extra width in the BoxLayout, so the tabs stay at the left edge.
     */
    class Control extends Box{

        /**
         * Called from the outer constructor after the field initializers have run, so m_tabs
         * already exists when it is sized and added here.
         */
        Control(){
            super(BoxLayout.X_AXIS);
            JComponentSizeHelper.varyWidthFromMinimum(m_tabs);
            JComponentSizeHelper.fixHeight(Constants.getInstance().getTabHeight(), this);
            JComponentSizeHelper.varyWidthFromPreferred(this);
            add(m_tabs);
            add(createGlue());
        }

    }

    /**
     * Replaces the tab pane's default model, so the outer class sees every selection change and
     * decides whether it counts as a user pick.
     */
    class TabSelectionModel implements SingleSelectionModel{

        /**
         * Duplicates are allowed, and each registration gets its own stateChanged call; remove
         * drops one occurrence per call.
         */
        private final java.util.List m_listeners = new ArrayList();

        public int getSelectedIndex() {
            return m_selectedIndex;
        }

        public void clearSelection() {
            m_selectedIndex = -1;
            notifyListeners();
        }

        /**
         * Reports true even after clearSelection has set the index to -1.
         */
        public boolean isSelected() {
            return true;
        }

        /**
         * The index is stored in the outer m_selectedIndex, which is the only selection state. The
         * callback fires only for a real index outside a programmatic update. It gets the option
         * at that index, so index must be below m_currentOptions.size().
         */
        public void setSelectedIndex(int index) {
            m_selectedIndex = index;
            if (m_selectedIndex != -1 && !m_programaticUpdate)
                if(m_pickedCallback!=null)
                    m_pickedCallback.optionPicked((Option)m_currentOptions.get(index));
            // Listeners are told about every call, including -1 and programmatic updates, so the
            // tab pane's own listener still sees the new index.
            notifyListeners();
        }

        public void addChangeListener(ChangeListener changelistener) {
            m_listeners.add(changelistener);
        }

        public void removeChangeListener(ChangeListener changelistener) {
            m_listeners.remove(changelistener);
        }

        private void notifyListeners(){
            // A fresh ChangeEvent is built for each listener rather than shared across them.
            for(int i=0; i<m_listeners.size(); i++)
                ((ChangeListener)m_listeners.get(i)).stateChanged(new ChangeEvent(this));
        }

    }

    /**
     * Look-and-feel subclass whose overrides mostly call super. Tab height, maximum tab height and
     * tab-area height all return the Constants tab height whatever the font height or run count,
     * and the content border is neither painted nor given insets, so only the tab strip takes
     * space.
     */
    class UI extends WindowsTabbedPaneUI{

        protected void expandTabRunsArray() {
            super.expandTabRunsArray();
        }

        protected void installComponents() {
            super.installComponents();
        }

        protected void installDefaults() {
            super.installDefaults();
        }

        protected void installKeyboardActions() {
            super.installKeyboardActions();
        }

        protected void installListeners() {
            super.installListeners();
        }

        protected void uninstallComponents() {
            super.uninstallComponents();
        }

        protected void uninstallDefaults() {
            super.uninstallDefaults();
        }

        protected void uninstallKeyboardActions() {
            super.uninstallKeyboardActions();
        }

        protected void uninstallListeners() {
            super.uninstallListeners();
        }

        /**
         * Same constant as calculateTabHeight and calculateTabAreaHeight, so all three height
         * calculations agree with the height Control sets on itself.
         */
        protected int calculateMaxTabHeight(int tabPlacement) {
            return Constants.getInstance().getTabHeight();
        }

        protected int calculateMaxTabWidth(int tabPlacement) {
            return super.calculateMaxTabWidth(tabPlacement);
        }

        protected int getNextTabIndex(int base) {
            return super.getNextTabIndex(base);
        }

        protected int getNextTabRun(int baseRun) {
            return super.getNextTabRun(baseRun);
        }

        protected int getPreviousTabIndex(int base) {
            return super.getPreviousTabIndex(base);
        }

        protected int getPreviousTabRun(int baseRun) {
            return super.getPreviousTabRun(baseRun);
        }

        protected int getTabRunOverlay(int tabPlacement) {
            return super.getTabRunOverlay(tabPlacement);
        }

        protected void assureRectsCreated(int tabCount) {
            super.assureRectsCreated(tabCount);
        }

        protected void navigateSelectedTab(int direction) {
            super.navigateSelectedTab(direction);
        }

        protected void selectNextTab(int current) {
            super.selectNextTab(current);
        }

        protected void selectNextTabInRun(int current) {
            super.selectNextTabInRun(current);
        }

        protected void selectPreviousTab(int current) {
            super.selectPreviousTab(current);
        }

        protected void selectPreviousTabInRun(int current) {
            super.selectPreviousTabInRun(current);
        }

        protected boolean shouldRotateTabRuns(int tabPlacement) {
            return super.shouldRotateTabRuns(tabPlacement);
        }

        protected int getNextTabIndexInRun(int tabCount, int base) {
            return super.getNextTabIndexInRun(tabCount, base);
        }

        protected int getPreviousTabIndexInRun(int tabCount, int base) {
            return super.getPreviousTabIndexInRun(tabCount, base);
        }

        protected int getRunForTab(int tabCount, int tabIndex) {
            return super.getRunForTab(tabCount, tabIndex);
        }

        protected int getTabRunIndent(int tabPlacement, int run) {
            return super.getTabRunIndent(tabPlacement, run);
        }

        protected int lastTabInRun(int tabCount, int run) {
            return super.lastTabInRun(tabCount, run);
        }

        protected boolean shouldPadTabRun(int tabPlacement, int run) {
            return super.shouldPadTabRun(tabPlacement, run);
        }

        protected int calculateTabAreaHeight(int tabPlacement, int horizRunCount, int maxTabHeight) {
            return Constants.getInstance().getTabHeight();
        }

        protected int calculateTabAreaWidth(int tabPlacement, int vertRunCount, int maxTabWidth) {
            return super.calculateTabAreaWidth(tabPlacement, vertRunCount, maxTabWidth);
        }

        protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
            return Constants.getInstance().getTabHeight();
        }

        protected void selectAdjacentRunTab(int tabPlacement, int tabIndex, int offset) {
            super.selectAdjacentRunTab(tabPlacement, tabIndex, offset);
        }

        protected int getTabRunOffset(int tabPlacement, int tabCount, int tabIndex, boolean forward) {
            return super.getTabRunOffset(tabPlacement, tabCount, tabIndex, forward);
        }

        protected int getTabLabelShiftX(int tabPlacement, int tabIndex, boolean isSelected) {
            return super.getTabLabelShiftX(tabPlacement, tabIndex, isSelected);
        }

        protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected) {
            return super.getTabLabelShiftY(tabPlacement, tabIndex, isSelected);
        }

        protected Component getVisibleComponent() {
            return super.getVisibleComponent();
        }

        protected void setVisibleComponent(Component component) {
            super.setVisibleComponent(component);
        }

        protected FontMetrics getFontMetrics() {
            return super.getFontMetrics();
        }

        protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
            return super.calculateTabWidth(tabPlacement, tabIndex, metrics);
        }

        /**
         * Empty, so no border is drawn around the content area; the edge painters below are empty
         * as well.
         */
        protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
        }

        protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
            super.paintTabArea(g, tabPlacement, selectedIndex);
        }

        protected void paintContentBorderBottomEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
        }

        protected void paintContentBorderLeftEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
        }

        protected void paintContentBorderRightEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
        }

        protected void paintContentBorderTopEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
        }

        protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
            super.paintTabBackground(g, tabPlacement, tabIndex, x, y, w, h, isSelected);
        }

        protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
            super.paintTabBorder(g, tabPlacement, tabIndex, x, y, w, h, isSelected);
        }

        /**
         * Zero insets leave no room for the border that is not painted.
         */
        protected Insets getContentBorderInsets(int tabPlacement) {
            return new Insets(0,0,0,0);
        }

        protected Insets getSelectedTabPadInsets(int tabPlacement) {
            return super.getSelectedTabPadInsets(tabPlacement);
        }

        protected Insets getTabAreaInsets(int tabPlacement) {
            return super.getTabAreaInsets(tabPlacement);
        }

        protected Insets getTabInsets(int tabPlacement, int tabIndex) {
            return super.getTabInsets(tabPlacement, tabIndex);
        }

        protected LayoutManager createLayoutManager() {
            return super.createLayoutManager();
        }

        protected FocusListener createFocusListener() {
            return super.createFocusListener();
        }

        protected MouseListener createMouseListener() {
            return super.createMouseListener();
        }

        protected PropertyChangeListener createPropertyChangeListener() {
            return super.createPropertyChangeListener();
        }

        protected Icon getIconForTab(int tabIndex) {
            return super.getIconForTab(tabIndex);
        }

        public void installUI(JComponent jcomponent) {
            super.installUI(jcomponent);
        }

        public void uninstallUI(JComponent jcomponent) {
            super.uninstallUI(jcomponent);
        }

        public int getTabRunCount(JTabbedPane jtabbedpane) {
            return super.getTabRunCount(jtabbedpane);
        }

        public int tabForCoordinate(JTabbedPane pane, int x, int y) {
            return super.tabForCoordinate(pane, x, y);
        }

        protected ChangeListener createChangeListener() {
            return super.createChangeListener();
        }

        protected View getTextViewForTab(int tabIndex) {
            return super.getTextViewForTab(tabIndex);
        }

        public Dimension getMaximumSize(JComponent jcomponent) {
            return super.getMaximumSize(jcomponent);
        }

        public Dimension getMinimumSize(JComponent jcomponent) {
            return super.getMinimumSize(jcomponent);
        }

        public Dimension getPreferredSize(JComponent jcomponent) {
            return super.getPreferredSize(jcomponent);
        }

        protected Rectangle getTabBounds(int tabIndex, Rectangle dest) {
            return super.getTabBounds(tabIndex, dest);
        }

        public Rectangle getTabBounds(JTabbedPane jtabbedpane, int i) {
            return super.getTabBounds(jtabbedpane, i);
        }

        public void paint(Graphics g, JComponent jcomponent) {
            super.paint(g, jcomponent);
        }

        protected void paintIcon(Graphics g, int tabPlacement, int tabIndex, Icon icon, Rectangle iconRect, boolean isSelected) {
            super.paintIcon(g, tabPlacement, tabIndex, icon, iconRect, isSelected);
        }

        protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect) {
            super.paintTab(g, tabPlacement, rects, tabIndex, iconRect, textRect);
        }

        protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
            super.paintFocusIndicator(g, tabPlacement, rects, tabIndex, iconRect, textRect, isSelected);
        }

        protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex, String title, Rectangle textRect, boolean isSelected) {
            super.paintText(g, tabPlacement, font, metrics, tabIndex, title, textRect, isSelected);
        }

        protected void layoutLabel(int tabPlacement, FontMetrics metrics, int tabIndex, String title, Icon icon, Rectangle tabRect, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
            super.layoutLabel(tabPlacement, metrics, tabIndex, title, icon, tabRect, iconRect, textRect, isSelected);
        }

    }

    /**
     * Options in tab order, so tab index i maps to m_currentOptions.get(i); refilled on each
     * updateOptions call.
     */
    private final java.util.List m_currentOptions = new ArrayList();
    private final JTabbedPane m_tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
    private final TabSelectionModel m_selectionModel = new TabSelectionModel();
    private final Control m_control;
    /**
     * Null until setOptionPickedCallback is called; setSelectedIndex checks for null before
     * calling it.
     */
    Pane.OptionPickedCallback m_pickedCallback;
    /**
     * True only inside updateOptions, and reset in its finally block, so an exception cannot leave
     * callbacks switched off.
     */
    private boolean m_programaticUpdate = false;
    /**
     * The only selection state; -1 means nothing is selected.
     */
    private int m_selectedIndex = -1;

    public TabbedPaneSelector() {
        m_control = new Control();
        m_tabs.setModel(m_selectionModel);
        // Replaces the WRAP policy given in the field initializer. The scrolling layout places the
        // tabs inside a JViewport, which is what scrollToSelected looks for.
        m_tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        m_tabs.setUI(new TabbedPaneSelector.UI());
    }

    /**
     * Returns the option at selectedIndex, or null when selectedIndex is -1 or not below the
     * collection size. Because the programmatic flag is set, setSelectedIndex never looks up an
     * option here, so an out-of-range index does not reach m_currentOptions.get.
     */
    public Option updateOptions(Collection collection, int selectedIndex) {
        Option foundOption = null;
        try {
            m_programaticUpdate = true;
            // Trims or pads the tab count to match the collection. For example, 5 tabs and 3
            // options removes indices 4 then 3, while 2 tabs and 4 options inserts tabs at 2 and
            // 3. Any selection change the tab pane makes meanwhile goes through setSelectedIndex
            // with the flag set.
            while(m_tabs.getTabCount()>collection.size())
                m_tabs.remove(m_tabs.getTabCount()-1);
            while(m_tabs.getTabCount()<collection.size())
                m_tabs.insertTab("dummy" + m_tabs.getTabCount(), (Icon)null, new JPanel(), (String)null, m_tabs.getTabCount());
            int i=0;
            // Cleared before refilling so its order matches the tab indices assigned by the
            // counter i.
            m_currentOptions.clear();
            for(Iterator it = collection.iterator(); it.hasNext();){
                Option option = (Option)it.next();
                m_tabs.setTitleAt(i, option.getText());
                m_tabs.setIconAt(i, option.getIcon());
                m_tabs.setToolTipTextAt(i, option.getShortDescription());
                m_currentOptions.add(option);
                if(i==selectedIndex) {
                    foundOption = option;
                }
                i++;
            }
            // Stores the index and notifies listeners, but fires no callback because
            // m_programaticUpdate is still true.
            m_selectionModel.setSelectedIndex(selectedIndex);
            scrollToSelected();
        } finally {
            m_programaticUpdate = false;
            // Repaints the box even when the update throws.
            m_control.repaint();
        }
        return foundOption;
    }

    /**
     * Replaces any earlier callback; passing null turns callbacks off.
     */
    public void setOptionPickedCallback(Pane.OptionPickedCallback pane_optionpickedcallback) {
        m_pickedCallback = pane_optionpickedcallback;
    }

    /**
     * Returns the wrapping box, not the tab pane itself, so callers get the fixed height and
     * trailing glue.
     */
    public JComponent getControl() {
        return m_control;
    }

    public void scrollToSelected(){
        // The point (10, 10) lies inside the tab strip. Walking up from the deepest component
        // there finds the viewport that the scrolling tab layout creates, if there is one.
        Component component = SwingUtilities.getDeepestComponentAt(m_tabs, 10, 10);
        while(component!=null && !(component instanceof JViewport))
            component = component.getParent();
        if(component!=null){
            JViewport jviewport = (JViewport)component;
            // Revalidates the viewport and its view now, so their layout is redone before the
            // queued task reads tab bounds.
            jviewport.revalidate();
            ((JComponent)jviewport.getView()).revalidate();
        }
        // Runs on a later event-queue turn, after the revalidation above has been processed, and
        // looks up the viewport again instead of reusing the earlier one.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                Component component = SwingUtilities.getDeepestComponentAt(m_tabs, 10, 10);
                while(component!=null && !(component instanceof JViewport))
                    component = component.getParent();
                if(component==null)
                    return;
                JViewport jviewport = (JViewport)component;
                // Returns when nothing is selected (-1) or when the index is at or past the tab
                // count, since getBoundsAt would fail for such an index.
                if(m_tabs.getSelectedIndex()<0 || m_tabs.getSelectedIndex()>=m_tabs.getTabCount())
                    return;
                jviewport.scrollRectToVisible(m_tabs.getBoundsAt(m_tabs.getSelectedIndex()));
                // indexAtLocation gives -1 when no tab is at the point. Since selected is at least
                // 0 by this point, -1 never starts the first loop.
                int first = m_tabs.indexAtLocation(10, 10);
                int last = lastVisibleTab();
                int selected = m_tabs.getSelectedIndex();
                // Nudge the view in 10px steps until the selected tab lies between the first and last visible tab
                for(; first>selected; first = m_tabs.indexAtLocation(10, 10)) {
                    Point point = jviewport.getViewPosition();
                    point.move(10, 0);
                    jviewport.setViewPosition(point);
                }
                // Same stepping against the right edge: each pass shifts x by 10 and recomputes
                // the last visible tab until it reaches the selected index.
                for(; last<selected; last = lastVisibleTab()) {
                    Point point1 = jviewport.getViewPosition();
                    point1.translate(10, 0);
                    jviewport.setViewPosition(point1);
                }
            }
        });
    }

    // Walks left from the right edge in 5px steps until a tab is hit
    private int lastVisibleTab() {
        // The first probe is at width - 5, since the loop body subtracts before the first query.
        // For example, a 200 px wide pane probes x = 195, 190, 185 and so on at y = 10, and
        // returns the index of the first tab hit.
        int x = m_tabs.getWidth();
        int first;
        for(first = -1; first ==-1; first = m_tabs.indexAtLocation(x, 10))
            x-=5;
        return first;
    }
}
