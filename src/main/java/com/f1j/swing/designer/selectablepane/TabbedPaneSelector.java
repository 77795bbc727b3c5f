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
     * Horizontal strip holding the tabs followed by glue. The control's height is fixed to the
     * configured tab height, and its width can grow. The tabs grow from their minimum width, and
     * the glue takes the remaining space.
     */
    class Control extends Box{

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
     * Selection model installed on m_tabs. It routes user tab clicks to the picked callback and
     * lets updateOptions change the selection silently.
     */
    class TabSelectionModel implements SingleSelectionModel{

        private final java.util.List m_listeners = new ArrayList();

        public int getSelectedIndex() {
            return m_selectedIndex;
        }

        public void clearSelection() {
            m_selectedIndex = -1;
            notifyListeners();
        }

        /**
         * Always reports a selection, even when the index is -1 after clearSelection.
         */
        public boolean isSelected() {
            return true;
        }

        /**
         * The index is stored in the outer m_selectedIndex, which is the only selection state. The
         * callback fires only for a real index outside a programmatic update. It gets the option
         * at that index, so i must be below m_currentOptions.size().
         */
        public void setSelectedIndex(int i) {
            m_selectedIndex = i;
            if (m_selectedIndex != -1 && !m_programaticUpdate)
                if(m_pickedCallback!=null)
                    m_pickedCallback.optionPicked((Option)m_currentOptions.get(i));
            notifyListeners();
        }

        public void addChangeListener(ChangeListener changelistener) {
            m_listeners.add(changelistener);
        }

        public void removeChangeListener(ChangeListener changelistener) {
            m_listeners.remove(changelistener);
        }

        private void notifyListeners(){
            // A fresh ChangeEvent is built for each listener. The size is re-read on every pass,
            // so a listener added during notification is also called.
            for(int i=0; i<m_listeners.size(); i++)
                ((ChangeListener)m_listeners.get(i)).stateChanged(new ChangeEvent(this));
        }

    }

    /**
     * Windows look with the tab height forced to the configured value and the content border
     * neither painted nor inset. Only the tab row is drawn. Methods that merely call super keep
     * the inherited behaviour.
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
         * Every tab, and the tab area as a whole, uses the same configured height regardless of
         * font or icon. This keeps the strip matching the height fixed on Control.
         */
        protected int calculateMaxTabHeight(int i) {
            return Constants.getInstance().getTabHeight();
        }

        protected int calculateMaxTabWidth(int i) {
            return super.calculateMaxTabWidth(i);
        }

        protected int getNextTabIndex(int i) {
            return super.getNextTabIndex(i);
        }

        protected int getNextTabRun(int i) {
            return super.getNextTabRun(i);
        }

        protected int getPreviousTabIndex(int i) {
            return super.getPreviousTabIndex(i);
        }

        protected int getPreviousTabRun(int i) {
            return super.getPreviousTabRun(i);
        }

        protected int getTabRunOverlay(int i) {
            return super.getTabRunOverlay(i);
        }

        protected void assureRectsCreated(int i) {
            super.assureRectsCreated(i);
        }

        protected void navigateSelectedTab(int i) {
            super.navigateSelectedTab(i);
        }

        protected void selectNextTab(int i) {
            super.selectNextTab(i);
        }

        protected void selectNextTabInRun(int i) {
            super.selectNextTabInRun(i);
        }

        protected void selectPreviousTab(int i) {
            super.selectPreviousTab(i);
        }

        protected void selectPreviousTabInRun(int i) {
            super.selectPreviousTabInRun(i);
        }

        protected boolean shouldRotateTabRuns(int i) {
            return super.shouldRotateTabRuns(i);
        }

        protected int getNextTabIndexInRun(int i, int j) {
            return super.getNextTabIndexInRun(i, j);
        }

        protected int getPreviousTabIndexInRun(int i, int j) {
            return super.getPreviousTabIndexInRun(i, j);
        }

        protected int getRunForTab(int i, int j) {
            return super.getRunForTab(i, j);
        }

        protected int getTabRunIndent(int i, int j) {
            return super.getTabRunIndent(i, j);
        }

        protected int lastTabInRun(int i, int j) {
            return super.lastTabInRun(i, j);
        }

        protected boolean shouldPadTabRun(int i, int j) {
            return super.shouldPadTabRun(i, j);
        }

        protected int calculateTabAreaHeight(int i, int j, int k) {
            return Constants.getInstance().getTabHeight();
        }

        protected int calculateTabAreaWidth(int i, int j, int k) {
            return super.calculateTabAreaWidth(i, j, k);
        }

        protected int calculateTabHeight(int i, int j, int k) {
            return Constants.getInstance().getTabHeight();
        }

        protected void selectAdjacentRunTab(int i, int j, int k) {
            super.selectAdjacentRunTab(i, j, k);
        }

        protected int getTabRunOffset(int i, int j, int k, boolean flag) {
            return super.getTabRunOffset(i, j, k, flag);
        }

        protected int getTabLabelShiftX(int i, int j, boolean flag) {
            return super.getTabLabelShiftX(i, j, flag);
        }

        protected int getTabLabelShiftY(int i, int j, boolean flag) {
            return super.getTabLabelShiftY(i, j, flag);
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

        protected int calculateTabWidth(int i, int j, FontMetrics fontmetrics) {
            return super.calculateTabWidth(i, j, fontmetrics);
        }

        protected void paintContentBorder(Graphics g, int i, int j) {
        }

        protected void paintTabArea(Graphics g, int i, int j) {
            super.paintTabArea(g, i, j);
        }

        protected void paintContentBorderBottomEdge(Graphics g, int i, int j, int k, int l, int i1, int j1) {
        }

        protected void paintContentBorderLeftEdge(Graphics g, int i, int j, int k, int l, int i1, int j1) {
        }

        protected void paintContentBorderRightEdge(Graphics g, int i, int j, int k, int l, int i1, int j1) {
        }

        protected void paintContentBorderTopEdge(Graphics g, int i, int j, int k, int l, int i1, int j1) {
        }

        protected void paintTabBackground(Graphics g, int i, int j, int k, int l, int i1, int j1, boolean flag) {
            super.paintTabBackground(g, i, j, k, l, i1, j1, flag);
        }

        protected void paintTabBorder(Graphics g, int i, int j, int k, int l, int i1, int j1, boolean flag) {
            super.paintTabBorder(g, i, j, k, l, i1, j1, flag);
        }

        /**
         * Zero insets together with the empty border painters leave no frame or gap around the
         * unused tab content.
         */
        protected Insets getContentBorderInsets(int i) {
            return new Insets(0,0,0,0);
        }

        protected Insets getSelectedTabPadInsets(int i) {
            return super.getSelectedTabPadInsets(i);
        }

        protected Insets getTabAreaInsets(int i) {
            return super.getTabAreaInsets(i);
        }

        protected Insets getTabInsets(int i, int j) {
            return super.getTabInsets(i, j);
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

        protected Icon getIconForTab(int i) {
            return super.getIconForTab(i);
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

        public int tabForCoordinate(JTabbedPane jtabbedpane, int i, int j) {
            return super.tabForCoordinate(jtabbedpane, i, j);
        }

        protected ChangeListener createChangeListener() {
            return super.createChangeListener();
        }

        protected View getTextViewForTab(int i) {
            return super.getTextViewForTab(i);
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

        protected Rectangle getTabBounds(int i, Rectangle rectangle) {
            return super.getTabBounds(i, rectangle);
        }

        public Rectangle getTabBounds(JTabbedPane jtabbedpane, int i) {
            return super.getTabBounds(jtabbedpane, i);
        }

        public void paint(Graphics g, JComponent jcomponent) {
            super.paint(g, jcomponent);
        }

        protected void paintIcon(Graphics g, int i, int j, Icon icon, Rectangle rectangle, boolean flag) {
            super.paintIcon(g, i, j, icon, rectangle, flag);
        }

        protected void paintTab(Graphics g, int i, Rectangle[] arectangle, int j, Rectangle rectangle, Rectangle rectangle1) {
            super.paintTab(g, i, arectangle, j, rectangle, rectangle1);
        }

        protected void paintFocusIndicator(Graphics g, int i, Rectangle[] arectangle, int j, Rectangle rectangle, Rectangle rectangle1, boolean flag) {
            super.paintFocusIndicator(g, i, arectangle, j, rectangle, rectangle1, flag);
        }

        protected void paintText(Graphics g, int i, Font font, FontMetrics fontmetrics, int j, String s, Rectangle rectangle, boolean flag) {
            super.paintText(g, i, font, fontmetrics, j, s, rectangle, flag);
        }

        protected void layoutLabel(int i, FontMetrics fontmetrics, int j, String s, Icon icon, Rectangle rectangle, Rectangle rectangle1, Rectangle rectangle2, boolean flag) {
            super.layoutLabel(i, fontmetrics, j, s, icon, rectangle, rectangle1, rectangle2, flag);
        }

    }

    private final java.util.List m_currentOptions = new ArrayList();
    private final JTabbedPane m_tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
    private final TabSelectionModel m_selectionModel = new TabSelectionModel();
    private final Control m_control;
    Pane.OptionPickedCallback m_pickedCallback;
    private boolean m_programaticUpdate = false;
    private int m_selectedIndex = -1;

    /**
     * m_tabs already exists here, because field initializers run before the constructor body, so
     * Control can add it.
     */
    public TabbedPaneSelector() {
        m_control = new Control();
        m_tabs.setModel(m_selectionModel);
        // Replaces the WRAP_TAB_LAYOUT given when m_tabs was created, so tabs sit in one scrolling
        // row inside a JViewport.
        m_tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        m_tabs.setUI(new TabbedPaneSelector.UI());
    }

    /**
     * Rebuilds the tabs so that tab i shows the i-th option of the collection, and returns the
     * option at selectedIndex. It returns null when selectedIndex is -1 or not below the
     * collection size. While it runs, m_programaticUpdate keeps the selection model from reporting
     * the new selection to the picked callback.
     */
    public Option updateOptions(Collection collection, int selectedIndex) {
        Option foundOption = null;
        try {
            m_programaticUpdate = true;
            // Existing tabs are reused. Only the surplus is removed from the end, or the shortfall
            // appended, so the tab count matches the collection before titles are set by index.
            while(m_tabs.getTabCount()>collection.size())
                m_tabs.remove(m_tabs.getTabCount()-1);
            while(m_tabs.getTabCount()<collection.size())
                m_tabs.insertTab("dummy" + m_tabs.getTabCount(), (Icon)null, new JPanel(), (String)null, m_tabs.getTabCount());
            int i=0;
            // m_currentOptions is refilled in iteration order. setSelectedIndex looks options up
            // by tab index, so both lists must stay the same length and order.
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
            // Runs after m_currentOptions is rebuilt, so any index lookup sees the new options.
            // Listeners are still notified even though the callback is suppressed.
            m_selectionModel.setSelectedIndex(selectedIndex);
            scrollToSelected();
        } finally {
            // Reset in finally, so an exception part way through cannot leave later user clicks
            // silenced.
            m_programaticUpdate = false;
            m_control.repaint();
        }
        return foundOption;
    }

    public void setOptionPickedCallback(Pane.OptionPickedCallback pane_optionpickedcallback) {
        m_pickedCallback = pane_optionpickedcallback;
    }

    public JComponent getControl() {
        return m_control;
    }

    /**
     * Finds the tab strip's viewport by taking the deepest component at (10, 10) and walking up
     * its parents. If no viewport is found, the synchronous revalidate is skipped and the deferred
     * pass returns early.
     */
    public void scrollToSelected(){
        Component component = SwingUtilities.getDeepestComponentAt(m_tabs, 10, 10);
        while(component!=null && !(component instanceof JViewport))
            component = component.getParent();
        if(component!=null){
            JViewport jviewport = (JViewport)component;
            jviewport.revalidate();
            ((JComponent)jviewport.getView()).revalidate();
        }
        // Scrolling is deferred to a later event so it runs after the revalidation above. Tab
        // bounds and indexAtLocation then reflect the new tabs.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                Component component = SwingUtilities.getDeepestComponentAt(m_tabs, 10, 10);
                while(component!=null && !(component instanceof JViewport))
                    component = component.getParent();
                if(component==null)
                    return;
                JViewport jviewport = (JViewport)component;
                if(m_tabs.getSelectedIndex()<0 || m_tabs.getSelectedIndex()>=m_tabs.getTabCount())
                    return;
                jviewport.scrollRectToVisible(m_tabs.getBoundsAt(m_tabs.getSelectedIndex()));
                int first = m_tabs.indexAtLocation(10, 10);
                int last = lastVisibleTab();
                int selected = m_tabs.getSelectedIndex();
                // Nudge the view in 10px steps until the selected tab lies between the first and last visible tab
                for(; first>selected; first = m_tabs.indexAtLocation(10, 10)) {
                    Point point = jviewport.getViewPosition();
                    point.move(10, 0);
                    jviewport.setViewPosition(point);
                }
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
        // Worked example: with a width of 300 the first probe is at x = 295, then 290, and so on.
        // The decrement runs before each probe. The result is the tab under the rightmost probed
        // point at y = 10.
        int x = m_tabs.getWidth();
        int first;
        for(first = -1; first ==-1; first = m_tabs.indexAtLocation(x, 10))
            x-=5;
        return first;
    }
}
