/*
 * Lets a desktop pane grow so internal frames dragged or resized past its edges can still be
 * reached by scrolling. A custom desktop manager recomputes the desktop size whenever a drag or
 * resize ends, a drag pushes past the last known size, frames are added or removed, or the bounds
 * change. The size is set only when the desktop is the view of a JViewport inside a JScrollPane.
 */
package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.Insets;
import java.beans.PropertyVetoException;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class ScrollableDesktopPane extends JDesktopPane 
{
    private class DesktopManager extends DefaultDesktopManager
    {
        /**
         * Desktop size from the last resizeDesktop call, used by dragFrame to decide when a resize
         * is needed.
         */
        private int m_size_x, m_size_y;

        public void endResizingFrame(JComponent f) 
        {
            super.endResizingFrame(f);
            resizeDesktop();
        }

        public void endDraggingFrame(JComponent f) 
        {
            super.endDraggingFrame(f);
            resizeDesktop();
        }

        public void dragFrame(JComponent jc, int x, int y) 
        {
            // Negative positions are clamped to 0, so frames cannot be dragged off the top or left
            // edge.
            super.dragFrame(jc, x < 0 ? 0 : x, y < 0 ? 0 : y);
            // Uses the unclamped position against the stored size, so resizing happens only while
            // the frame crosses the current far edge.
            if (x + jc.getWidth() > m_size_x || y + jc.getHeight() > m_size_y)
                resizeDesktop();
        }

        private Insets getScrollPaneInsets() 
        {
            JScrollPane jc = getScrollPane();
            // Zero insets when there is no enclosing scroll pane or it has no border.
            if (jc == null || jc.getBorder() == null)
                return new Insets(0,0,0,0);
            else 
                return getScrollPane().getBorder().getBorderInsets(jc);
        }

        /** 
         * Utility to return the scrollPane (if any) that owns the
         * desktop
         */
        private JScrollPane getScrollPane() 
        {
            if (ScrollableDesktopPane.this.getParent() instanceof JViewport) 
            {
                JViewport viewPort = (JViewport)ScrollableDesktopPane.this.getParent();
                if (viewPort.getParent() instanceof JScrollPane)
                {
                    JScrollPane scrollPane = (JScrollPane)viewPort.getParent();
                    return scrollPane;
                }
                else
                    return null;
            }
            else
                return null;
        }

        /** 
         * Utility method for resizing the desktop so that all frames 
         * are reachable
         */
        void resizeDesktop() 
        {
            // x and y collect the furthest right and bottom edges reached by any internal frame.
            int x = 0;
            int y = 0;
            JScrollPane scrollPane = getScrollPane();
            Insets scrollInsets = getScrollPaneInsets();

            if (scrollPane != null) 
            {
                JInternalFrame[] allframes = ScrollableDesktopPane.this.getAllFrames();
                for (int i = 0; i < allframes.length; i++) 
                {
                    int fx = allframes[i].getX();
                    int fy = allframes[i].getY();
                    if (fx + allframes[i].getWidth() > x)
                        x = fx + allframes[i].getWidth();
                    if (fy + allframes[i].getHeight() > y)
                        y = fy + allframes[i].getHeight();
                }

                // Visible area of the scroll pane minus its border, e.g. 800x600 with 1 px borders
                // gives 798x598.
                Dimension d = scrollPane.getVisibleRect().getSize();
                if (scrollPane.getBorder() != null) 
                {
                    d.setSize(
                        d.getWidth() - scrollInsets.left - scrollInsets.right,
                        d.getHeight() - scrollInsets.top - scrollInsets.bottom);
                }

                // If the frames fit, the desktop is made 20 px smaller than the visible area;
                // frames reaching 500 across and 700 down in a 798x598 view give 778x700.
                if (x <= d.getWidth())
                    x = ((int)d.getWidth()) - 20;
                if (y <= d.getHeight())
                    y = ((int)d.getHeight()) - 20;

                m_size_x = x;
                m_size_y = y;

                // Setting minimum, maximum and preferred sizes together pins the desktop to this
                // size, and revalidating the scroll pane updates its scroll bars.
                ScrollableDesktopPane.this.setAllSize(x, y);
                scrollPane.invalidate();
                scrollPane.validate();
            }
        }
    }

    private DesktopManager m_manager = new DesktopManager();

    public ScrollableDesktopPane() 
    {
        super();
        // Installing the custom manager is what makes drags and resizes trigger resizeDesktop.
        setDesktopManager(m_manager);

        // 0 is JDesktopPane.LIVE_DRAG_MODE
        setDragMode(0);
    }

    public void setBounds(int x, int y, int width, int height) 
    {
        // Recomputes the size after each bounds change so the scroll range stays in step.
        super.setBounds(x, y, width, height);
        checkDesktopSize();
    }

    public void addFrame(JInternalFrame frame) 
    {
        super.add(frame);
        checkDesktopSize();
        // The frame is raised, shown and then selected; if selection is vetoed it is sent to the
        // back instead.
        moveToFront(frame);
        frame.setVisible(true);
        try 
        {
            frame.setSelected(true);
        }
        catch (PropertyVetoException ignoreMe) 
        {
            frame.toBack();
        }
    }

    public void removeFrame(JInternalFrame frame) 
    {
        super.remove(frame);
        checkDesktopSize();
    }

    /**
     * Convenience method for setting all three sizes at once.  
     */
    private void setAllSize(Dimension d) 
    {
	setMinimumSize(d);
	setMaximumSize(d);
	setPreferredSize(d);
    }

    private void setAllSize(int x, int y) 
    {
	setAllSize(new Dimension(x,y));
    }
    
    private void checkDesktopSize() 
    {
	// Skipped while the desktop has no parent or is hidden, since resizeDesktop needs an enclosing
	// scroll pane.
	if (getParent() != null && isVisible()) 
            m_manager.resizeDesktop();
    }
}
