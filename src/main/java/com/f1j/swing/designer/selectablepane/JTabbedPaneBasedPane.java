/*
 * Shows a collection of options as tabs in one scrolling row and passes tabs the user picks to a
 * callback. updateOptions resizes the tab list, rewrites only what changed against a cached copy
 * of the last options, then selects and scrolls to the requested tab. A flag held during that
 * update keeps the tab model's change listener from reporting programmatic changes as user picks.
 */
package com.f1j.swing.designer.selectablepane;

import com.f1j.swing.tools.layout.BoxHelper;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JTabbedPaneBasedPane
    implements Pane
{
    private final JTabbedPane m_tabs = new JTabbedPane();
    /**
     * True only while updateOptions runs; the tab change listener checks it so inserts, removals
     * and selections made there do not reach the callback.
     */
    private boolean m_programaticUpdate = false;
    OptionPickedCallback m_pickedCallback = null;
    /**
     * Options last applied, index-aligned with the tabs, compared with new options to skip
     * unchanged tab properties.
     */
    private final List/*<Option>*/ m_currentOptions = new ArrayList();

    private final int TOP_INSET = 0;
    private final int BOTTOM_INSET = 4;
    private final int LEFT_INSET = 3;
    private final int RIGHT_INSET = 4;

    public JTabbedPaneBasedPane()
    {
        // One scrolling row of tabs; scrollToSelected relies on the tab strip sitting inside a
        // JViewport.
        m_tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        m_tabs.getModel().addChangeListener(new TabChangeListener());
        m_tabs.setFocusable(false);
    }

    public void updateOptions(Collection/*<Option>*/ options, int selected)
    {
        m_programaticUpdate = true;
        try
        {
            // The cache and tab count are trimmed from the end, and new tabs start as empty
            // placeholders filled by the loop below; going from options A, B, C to A, D drops
            // cached C and the third tab.
            while(m_currentOptions.size() > options.size())
            {
                m_currentOptions.remove(m_currentOptions.size() - 1);
            }
            while(m_tabs.getTabCount() < options.size())
            {
                m_tabs.insertTab("dummy", null, new JPanel(), null, m_tabs.getTabCount());
            }
            while(m_tabs.getTabCount() > options.size())
            {
                m_tabs.remove(m_tabs.getTabCount() - 1);
            }

            int i = 0;
            // Never reset in the loop, so once a pane changes at some index, every later tab also
            // gets its title, icon and tooltip rewritten.
            boolean doRemake = false;
            for (Iterator iter = options.iterator(); iter.hasNext(); ++i)
            {
                Option op = (Option) iter.next();
                Option current = i < m_currentOptions.size() ? (Option)m_currentOptions.get(i) : null;
                // Panes are compared by identity; in the A, B, C to A, D example, index 0 keeps
                // its component and index 1 gets D's padded pane.
                if ( current == null || current.getPane() != op.getPane())
                {
                    doRemake = true;
                    m_tabs.setComponentAt(i, BoxHelper.pad(op.getPane(), TOP_INSET, LEFT_INSET, BOTTOM_INSET, RIGHT_INSET));
                }
                if ( doRemake || current == null || !current.getText().equals(op.getText()) || !op.getText().equals(m_tabs.getTitleAt(i)))
                {
                    m_tabs.setTitleAt(i, op.getText());
                }
                if ( doRemake || current == null || current.getIcon() != op.getIcon() || op.getIcon() != m_tabs.getIconAt(i))
                {
                    m_tabs.setIconAt(i, op.getIcon());
                }
                // The tooltip is rewritten when the cached description was null and the new one is
                // not, or when the cached one differs from the new one or the tab's; when both are
                // null and nothing was remade, it is left alone.
                if ( doRemake || (current == null 
                    || current.getShortDescription() == null && op.getShortDescription() != null
                    || current.getShortDescription() != null && (
                        !current.getShortDescription().equals(op.getShortDescription())
                        || !op.getShortDescription().equals(m_tabs.getToolTipTextAt(i))
                        )
                    ) )
                {
                    m_tabs.setToolTipTextAt(i, op.getShortDescription());
                }

                if ( current != null )
                {
                    m_currentOptions.set(i, op);
                }
                else
                {
                    m_currentOptions.add(op);
                }
            }
            // Only an index inside the tab count that differs from the current selection is
            // applied, so repeating the same selection does not scroll.
            if ( selected != m_tabs.getSelectedIndex() && selected < m_tabs.getTabCount() )
            {
                m_tabs.setSelectedIndex(selected);
                scrollToSelected();
            }
        }
        finally
        {
            m_programaticUpdate = false;
        }
    }

    public void setOptionPickedCallback(OptionPickedCallback callback)
    {
        m_pickedCallback = callback;
    }

    public JComponent getComponent()
    {
        return m_tabs;
    }

    /**
     * Finds the tab strip's viewport by walking up the parents of the deepest component at (10,
     * 10), revalidates it, then adjusts scrolling later on the event thread.
     */
    private void scrollToSelected()
    {
        if ( m_tabs.getTabCount() > 0 )
        {
            Component potentialScrollPane = SwingUtilities.getDeepestComponentAt(m_tabs, 10, 10);
            while  ( potentialScrollPane != null && !(potentialScrollPane instanceof JViewport ) )
            {
                potentialScrollPane = potentialScrollPane.getParent();
            }
            if ( potentialScrollPane != null )
            {
                JViewport viewport = (JViewport)potentialScrollPane;
                viewport.revalidate();
                ((JComponent)viewport.getView()).revalidate();
            }
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    Component potentialScrollPane = SwingUtilities.getDeepestComponentAt(m_tabs, 10, 10);
                    while  ( potentialScrollPane != null && !(potentialScrollPane instanceof JViewport ) )
                    {
                        potentialScrollPane = potentialScrollPane.getParent();
                    }
                    if ( potentialScrollPane != null && m_tabs.getSelectedIndex() >= 0 )
                    {
                        JViewport viewport = (JViewport)potentialScrollPane;
                        viewport.scrollRectToVisible(m_tabs.getBoundsAt(m_tabs.getSelectedIndex()));
                        int first = m_tabs.indexAtLocation(10, 10);
                        int last = lastVisibleTab();
                        int selected = m_tabs.getSelectedIndex();
                        // After scrolling to the selected tab's bounds, the view shifts 10 at a
                        // time until the first tab at (10, 10) is not past the selected one and
                        // the last visible tab is not before it.
                        while ( first > selected )
                        {
                            Point p = viewport.getViewPosition();
                            p.translate(-10, 0);
                            viewport.setViewPosition(p);
                            first = m_tabs.indexAtLocation(10, 10);
                        }
                        while ( last < selected )
                        {
                            Point p = viewport.getViewPosition();
                            p.translate(+10, 0);
                            viewport.setViewPosition(p);
                            last = lastVisibleTab();
                        }
                    }
                }
            });
        }
    }

    /**
     * Steps left from the right edge 5 at a time until a tab is found at height 10; for a width of
     * 300 it tries 295, 290 and so on.
     */
    private int lastVisibleTab()
    {
        int lastVisible = m_tabs.getWidth();
        int lastVisibleIndex = -1;
        while( lastVisibleIndex == -1)
        {
            lastVisible-=5;
            lastVisibleIndex = m_tabs.indexAtLocation(lastVisible, 10);
        }
        return lastVisibleIndex;
    }

    private class TabChangeListener implements ChangeListener
    {

        public void stateChanged(ChangeEvent e)
        {
            // Only user-driven changes reach the callback, which must be set by then since it has
            // no null check; the picked option is looked up in the cache by the selected index.
            if ( m_programaticUpdate == false )
            {
                m_pickedCallback.optionPicked((Option)m_currentOptions.get(m_tabs.getSelectedIndex()));
            }
        }
    }
}
