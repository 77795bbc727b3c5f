/*
 * Batches Swing repaint requests. addDirtyRegion clips each request against every visible ancestor
 * and merges it into a per-component Rgn held in m_dirtyComponents, then posts one run of this
 * object to the event thread through invokeLater. run calls paintDirtyRegions, which first
 * validates pending layouts, then swaps the dirty table with a spare one under the lock. It then
 * floats each child's region up into the highest ancestor that has its own entry and paints each
 * remaining component with paintImmediately. m_bInInvokeQue and m_bSuspendInvoking are set under
 * the object lock and decide whether a new run is posted, and setRepaintManager installs a single
 * instance only on runtimes older than Java 1.4.
 */
package com.f1j.swing.common;

import com.obvivio.util.Version;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rgn;
import com.f1j.util.Obj;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Do not synchronize on m_dirtyComponents unless you are performing
 * atomic operations on m_dirtyComponents AND another variable.
 */
public class RepaintManager extends javax.swing.RepaintManager
        implements Runnable
{
    // map JComponent to Rgn (cumulative dirty region)
    // use the Hashtable class for synchronization.
    // This must be synchronized
    Hashtable m_dirtyComponents = new Hashtable();
    // temp table used when painting
    Hashtable m_tmpDirtyComponents = new Hashtable();
    // capture invalid controls
    Vector m_invalidComponents;
    /**
     * Set when a run has been posted with invokeLater and cleared when paintDirtyRegions swaps the
     * tables, so many additions between runs cause just one post.
     */
    boolean m_bInInvokeQue; // true when the object has been queued
    /**
     * While true, additions still collect regions but no run is posted; resumeInvoking restores
     * posting.
     */
    boolean m_bSuspendInvoking;

    public synchronized void suspendInvoking()
    {
        m_bSuspendInvoking = true;
    }


    /**
     * Posts a run straight away unless one is already pending, so regions added while suspended
     * still get painted.
     */
    public synchronized void resumeInvoking() {
        m_bSuspendInvoking = false;
        if (!m_bInInvokeQue){
            SwingUtilities.invokeLater(this);
            m_bInInvokeQue = true;
        }
    }


    /**
     * Guards setRepaintManager so only its first call tries to install a manager.
     */
    private static boolean m_bSetRepaintManager = false;
    public static void setRepaintManager()
    {
        if (!m_bSetRepaintManager) {
            m_bSetRepaintManager = true;

            // only install this manager before java 1.4
            if(!Version.isJava1dot4orBetter()) {
                // Any failure while installing is swallowed, and the existing manager then stays
                // in place.
                try {
                    RepaintManager.setCurrentManager(new RepaintManager());
                } catch (Throwable t) {
                    if (isTrace()) {
                        trace("Got exception " + t + " trying to set repaint manager");
                    }
                }
            }
        }
    }


    /**
     * Returns false, so every trace branch below is skipped and no debug output is made.
     */
    static final boolean isTrace()
    {
        return false;
    }


    static void trace(String sMsg)
    {
        if (isTrace()) {
            Obj.actrace(sMsg);
            Obj.dumpStack();
        }
    }

    RepaintManager()
    {

    }


    /**
     * Invoked on the event thread by the invokeLater posts made in addDirtyRegion and
     * resumeInvoking.
     */
    public void run()
    {
        paintDirtyRegions();
    }

    /**
     * Scratch rectangle reused by addDirtyRegion to read JComponent bounds without allocating;
     * that method is synchronized, so one caller uses it at a time.
     */
    Rectangle m_rect = new Rectangle();

    /**
     * Walks from c up through displayable containers that are visible or are windows, keeping x,y
     * in the current container's coordinates and clipping w,h to its size at each step. If an
     * ancestor JComponent already has a region, the rectangle is merged into it in that ancestor's
     * coordinates; otherwise, at the top, it is shifted back into c's coordinates and stored under
     * c. Example: c at (10,20) in a 100x50 top container, request (0,0,200,10) on a 150-wide c:
     * clipped to w=150, moved to x=10, clipped to w=90, stored on c as (0,0,90,10).
     */
    public synchronized void addDirtyRegion(JComponent c,
                                            int x, int y, int w, int h)
    {
        if (c == null) {
            return;
        }

        // offset of the current container relative to c
        int dx = 0;
        int dy = 0;

        Container co = c;
        // The walk ends without registering anything once it meets a container that is not
        // displayable, or is hidden and not a window.
        while (co.isDisplayable() &&
                (co.isVisible() || co instanceof Window)) {

            int x2, y2, width, height;

            boolean bContainerIsJComponent = co instanceof JComponent;


            if (bContainerIsJComponent) {
                ((JComponent)co).getBounds(m_rect);
                x2 = m_rect.x;
                y2 = m_rect.y;
                width = m_rect.width;
                height = m_rect.height;
            }else{
                Rectangle rect = co.getBounds();
                x2 = rect.x;
                y2 = rect.y;
                width = rect.width;
                height = rect.height;
            }

            // clip to the max. width and height of the container
            if (x < 0){
                w += x;
                x = 0;
            }
            if ((x + w) > width){
                w = width - x;
            }
            if (y < 0){
                h += y;
                y = 0;
            }
            if ((y + h) > height){
                h = height - y;
            }

            // Nothing is left after clipping, so there is nothing to repaint.
            if ((w <= 0) || (h <= 0)){
                return;
            }

            boolean bTopLevel = false;
            if (bContainerIsJComponent) {
                // An ancestor that already holds a region absorbs the request directly, in that
                // ancestor's coordinates, which keeps one entry per subtree.
                Rgn prs = (Rgn) m_dirtyComponents.get(co);
                if (prs != null) {
                    if (isTrace()) {
                        // potentially very expensive operation,
                        // so only do it if debugging
                        int i;
                        for (i = 0; i < prs.getNrRects(); i++) {
                            if (prs.getRect(i).contains(x, y, x + w, y + h)) {
                                return;
                            }
                        }
                        trace("cumulative addDirtyRegion(" + c.getClass() + ","
                                + x + "," + y + "," + w + "," + h
                                + ") dispatch=" + SwingUtilities.isEventDispatchThread());
                    }
                    // Tells paintDirtyRegions to run another validation pass before painting.
                    m_bAddedDirtyRegion = true;
                    // already a dirtyRgn registered for this component, so
                    // add new region to it
                    prs.add(x, y, x + w, y + h);
                    // A run is posted only when none is pending and posting is not suspended.
                    if (!m_bInInvokeQue && !m_bSuspendInvoking) {
                        SwingUtilities.invokeLater(this);
                        m_bInInvokeQue = true;
                    }
                    return;
                }
            }else if ((co instanceof Window) ||(co instanceof Applet)){
                // top level container reached
                bTopLevel = true;
            }

            // Register the region with the tool bar rather than its child.
            if (co instanceof JToolBar){
                // Later registration is made on the tool bar, and x,y are already in its
                // coordinates, so the offset gathered from its descendants is reset.
                c = (JComponent)co;
                dx = dy = 0;
            }

            // A Window or Applet is treated as the top even if it has a parent.
            Container parent = bTopLevel ? null : co.getParent();

            if (parent != null) {
                // Moves x,y into the parent's coordinates by adding co's position within it.
                x += x2;
                dx += x2;
                y += y2;
                dy += y2;
                co = parent;
            }else{
                // All parents have been accounted for
                x -= dx;
                y -= dy;
                m_bAddedDirtyRegion = true;
                if (isTrace()) {
                    trace("new addDirtyRegion(" + c.getClass() + ","
                            + x + "," + y + "," + w + "," + h
                            + ") dispatch=" + SwingUtilities.isEventDispatchThread());
                }
                // not found; add new element in table
                Rgn prs = (Rgn) m_dirtyComponents.get(c);
                if (prs == null) {
                    prs = new Rgn();
                    prs.add(x, y, x + w, y + h);
                    m_dirtyComponents.put(c, prs);
                }else{
                    prs.add(x, y, x + w, y + h);
                }
                if (!m_bInInvokeQue && !m_bSuspendInvoking) {
                    SwingUtilities.invokeLater(this);
                    m_bInInvokeQue = true;
                }
                break;
            }
        }
    }

    /**
     * Scratch rectangle shared by getDirtyRegion and paintDirtyRegions for bounding boxes.
     */
    private Rect tmpRect = new Rect();

    /**
     * Set by each addDirtyRegion call that records a region; paintDirtyRegions clears it before
     * each validation pass.
     */
    private boolean m_bAddedDirtyRegion;

    /**
     * Returns the bounding box of c's pending region, or an empty rectangle at 0,0 when c has
     * none.
     */
    public synchronized Rectangle getDirtyRegion(JComponent c)
    {
        if (isTrace()) {
            trace("getDirtyRegion(" + c.getClass() + ")" );
        }
        Rectangle rgn = new Rectangle(0, 0, 0, 0);
        Rgn prs = (Rgn) m_dirtyComponents.get(c);
        if (prs != null) {
            prs.getRgnBox(tmpRect);
            rgn.x = tmpRect.left;
            rgn.y = tmpRect.top;
            rgn.width = tmpRect.getWidth();
            rgn.height = tmpRect.getHeight();
        }

        return rgn;
    }

    public synchronized void markCompletelyClean(JComponent c) {
        if (isTrace()) {
            trace("markCompletelyDirty(" + c.getClass() + ")" );
        }
        m_dirtyComponents.remove(c);
    }

    public boolean isCompletelyDirty(JComponent c){
        boolean bResult = super.isCompletelyDirty(c);
        return bResult;
    }

    /**
     * Runs on the event thread. It repeats validateInvalidComponents while additions keep
     * arriving, since validation can itself add dirty regions, and only then paints what was
     * collected.
     */
    public void paintDirtyRegions() {

        while (m_bAddedDirtyRegion) {
            m_bAddedDirtyRegion = false;
            validateInvalidComponents();
        }

        // Swaps the two tables under the lock, so additions made during painting go to an empty
        // table. It also clears the pending flag so that such additions post a fresh run.
        synchronized (this) {
            Hashtable tmpTable = m_tmpDirtyComponents;
            m_tmpDirtyComponents = m_dirtyComponents;
            m_dirtyComponents = tmpTable;
            m_dirtyComponents.clear();
            m_bInInvokeQue = false;
        }

        int countTmp = m_tmpDirtyComponents.size();
        if (isTrace()) {
            trace("paintDirtyRegions() count=" + countTmp);
        }

        if (countTmp == 0) {
            return;
        }

        // Holds the distinct components that will actually be painted once child regions have been
        // merged into their ancestors.
        Vector standardizedTmp = new Vector(countTmp);

        for (Enumeration i = m_tmpDirtyComponents.keys(); i.hasMoreElements(); ) {
            JComponent component = (JComponent) i.nextElement();
            collectDirtyComponent(m_tmpDirtyComponents, component, standardizedTmp);
        }

        // number of components left to paint after collecting
        countTmp = standardizedTmp.size();

        if (isTrace()) {
            trace("paintDirtyRegions() count after collecting=" + countTmp);
        }

        for (int j = 0; j < countTmp; j++) {
            JComponent component = (JComponent) standardizedTmp.elementAt(j);
            // Merged regions can extend past the component, so each region is cut to the
            // component's own size before painting.
            Rgn prs = (Rgn) m_tmpDirtyComponents.get(component);

            // cut to the component size
            prs.intersect(0, 0, component.getWidth(), component.getHeight());

            int nRects = prs.getNrRects();
            // Example: two 10x10 rects side by side give a 20x10 box of area 200 and a rect area
            // of 200, at least half, so the box is painted once. Two 10x10 rects at opposite
            // corners of a 100x100 box cover 200 of 10000 and are painted separately.
            if (nRects > 1) {
                // paint the bounding box instead if the rects cover at least half of it
                prs.getRgnBox(tmpRect);
                int areaMax = tmpRect.getWidth() * tmpRect.getHeight();
                int areaRects = 0;
                for (int k = 0; k < nRects; k++) {
                    Rect r = prs.getRect(k);
                    areaRects += r.getWidth() * r.getHeight();
                }
                if (areaRects >= areaMax / 2) {
                    // we should have only one rect then.
                    prs.setRectRgn(tmpRect);
                    nRects = 1;
                }
            }
            for (int i = 0; i < nRects; i++) {
                Rect r = prs.getRect(i);
                if (isTrace()) {
                    System.out.println("[" + component.getClass() + "]" + ".paintImmediately("
                            + r.left + ","
                            + r.top + ","
                            + r.getWidth() + ","
                            + r.getHeight() + ")"
                            );
                }

                component.paintImmediately(r.left, r.top, r.getWidth(), r.getHeight());
            }
        }
        // Empties the spare table so it is ready to be swapped back in on the next run.
        m_tmpDirtyComponents.clear();
    }

    /**
     * Copies c's region, clipped to c, and walks up its JComponent ancestors, shifting the region
     * into each parent's coordinates and clipping it to each parent's size. If it empties on the
     * way, c is dropped and nothing is painted for it. The highest ancestor with its own entry
     * becomes the root; the region is shifted into the root's coordinates, merged there, and the
     * root is listed once. Example: c at (5,5) in A, A at (10,10) in B, A dirty: dx ends at 15 and
     * rootDx at 5, so the region moves by -10 into A's space.
     */
    private void collectDirtyComponent(Hashtable dirtyComponents, JComponent c,
                                       Vector standardizedTmp)
    {
        // dx/dy: offset of the current parent, rootDx/rootDy: offset of the root
        int dx, dy, rootDx, rootDy;
        dx = dy = rootDx = rootDy = 0;
        Component oldc = c;
        Container root = c;

        Rectangle rootClip = c.getBounds();

        // Copy the dirty region.
        Rgn dirtyRgn = new Rgn();
        // Works on a copy so the clipping below leaves c's stored region unchanged; that stored
        // region is still what gets painted when c is its own root.
        dirtyRgn.copy((Rgn)dirtyComponents.get(c));

        // Verify the visibility of the rect-list, clip to bounds
        dirtyRgn.intersect(0,0,rootClip.width,rootClip.height);

        if (dirtyRgn.isEmpty()) {
            return;
        }

        Component cc;
        if (c.isOpaque()) {
            cc = (Component)c;
        }else{
            cc = null;
        }

        for(Container p = oldc.getParent();
                (p != null) && p instanceof JComponent;
                p = p.getParent()){
            JComponent jp = (JComponent)p;
            if (jp.isOpaque()) {
                cc = (Component)jp;
            }
            dx += rootClip.x;
            dy += rootClip.y;

            // Offset the dirty region into the parent's coordinates
            dirtyRgn.offset(rootClip.x,rootClip.y);

            // Clip the components bounds
            rootClip = jp.getBounds();

            // Clip to the parents bounds
            dirtyRgn.intersect(0,0,rootClip.width,rootClip.height);

            if (dirtyRgn.isEmpty()) {
                return;
            }

            // Later, higher ancestors overwrite this, so the topmost dirty ancestor wins.
            if (dirtyComponents.get(jp) != null) {
                root = jp;
                rootDx = dx;
                rootDy = dy;
            }
        }

        // When c has no dirty ancestor it is its own root, and its stored region is painted as it
        // is.
        if (c != root) {
            int offx, offy;
            offx = rootDx - dx;
            offy = rootDy - dy;
            dirtyRgn.offset(offx,offy);

            Rgn prs = (Rgn) dirtyComponents.get(root);
            // Add the floated up rect-list to the dirty region of the parent
            prs.add(dirtyRgn);
        }

        // Several children can float into the same root, which is listed only once.
        if (!standardizedTmp.contains(root)) {
            standardizedTmp.addElement(root);
        }
    }

}
