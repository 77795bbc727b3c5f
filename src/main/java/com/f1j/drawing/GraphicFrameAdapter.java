/*
 * Gives code running inside a graphic-frame shape an Adapter whose coordinate space is that
 * frame's rectangle. The adapter has no window of its own, and nearly every call is forwarded to
 * the client adapter it wraps. Mouse positions are made relative to the frame's top-left corner,
 * while repaints and UI events are shifted back into client space. init(ShapeView) must be used
 * instead of the inherited init. getDC and release must come in pairs, so that the shape's
 * transform is applied and then removed around drawing.
 */
package com.f1j.drawing;

import com.f1j.impl.paint.AbstractFont;
import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.Icon;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Transform;
import com.f1j.mvc.Adapter;
import com.f1j.mvc.Mouser;
import com.f1j.mvc.PrintCallback;
import com.f1j.mvc.PrintJob;
import com.f1j.ui.mvc.Component;
import com.f1j.ui.mvc.Panel;
import com.f1j.ui.mvc.UIEvent;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.RscBase;

import java.awt.Dialog;
import java.awt.Dimension;

public class GraphicFrameAdapter extends Adapter {
    private final Adapter m_client;
    private ShapeView m_sv;
    /**
     * Holds the DC's own transform between getDC and release; non-null means a DC is out with the
     * shape transform applied.
     */
    private Transform m_saveTransform = null;
    /**
     * Created on the first getDC and reused on every later call.
     */
    private Transform m_tmpTransform = null;
    
    GraphicFrameAdapter(Adapter client) {
        super();
        
        m_client = client;
        
        // No native window; the inherited flag is cleared.
        bHasWindow = false;
    }

    /**
     * Only the size is stored; the position is read from the shape view each time coordinates are
     * translated.
     */
    void setRect(Rect r) {
        super.width = r.getWidth();
        super.height = r.getHeight();
    }
    
    @Override public void init(com.f1j.mvc.View view, com.f1j.mvc.Controller controller) {
        // Always fails with assertions enabled, because coordinate translation needs the
        // ShapeView; with assertions off it does nothing and m_sv stays null.
        assert false  : "Must specifiy a ShapeView for ContainerAdapter";
    }
    
    public void init(ShapeView sv) {
        // The base init runs with the shape view's view and controller, then the shape view and
        // its size are recorded.
        super.init(sv.getView(), sv.getController());
        m_sv = sv;
        setRect(sv.getRC());        
    }
    
    @Override public boolean isRepaint() {
        return m_client.isRepaint();
    }
    
    @Override public void setRepaint(boolean repaint) {
        m_client.setRepaint(repaint);
    }

    @Override public PrintJob createPrintJob(PrintCallback cb, Object data) {
        return m_client.createPrintJob(cb, data);
    }

    @Override public String[] getAvailableFonts() {
        return m_client.getAvailableFonts();
    }

    @Override public String findFontName(String family) {
        return m_client.findFontName(family);
    }

    @Override public boolean userClick() {
        assert isMouseDown();
        // The click goes to the drawing Controller of the painter's view, together with this shape
        // view; the cast fails if that view has another kind of controller.
        return ((Controller)m_sv.getPainter().m_view.getController()).userClick(m_sv);
    }
    
    @Override public void userMove() {
        assert isMouseDown();
        ((Controller)m_sv.getPainter().m_view.getController()).userMove(m_sv, getMouseX(), getMouseY());
    }

    @Override public boolean hasClient() {
        return true;
    }
    
    @Override public Adapter getClient() {
        return m_client;
    }

    @Override public void getBounds(Rectangle rect) {
        rect.set(m_sv.getRC());
    }

    /**
     * Uses the size captured in setRect, while getWidth and getHeight read the shape view's
     * rectangle live, so the two differ if that rectangle changes after init.
     */
    @Override public Dimension getPreferredSize() {
        return new Dimension(width, height);
    }

    @Override public Component getMouseComponent() {
        return m_client.getMouseComponent();
    }
    @Override public int getMouseButton() {
        return m_client.getMouseButton();
    }
    @Override public int getMouseX() {
        // Client coordinates become frame-local: with the frame's left edge at 100 and the client
        // mouse at 130, this returns 30.
        return m_client.getMouseX() - m_sv.getRC().left;
    }
    @Override public int getMouseY() {
        return m_client.getMouseY() - m_sv.getRC().top;
    }
    
    @Override public int getScreenMouseX() {
        return m_client.getScreenMouseX();
    }
    @Override public int getScreenMouseY() {
        return m_client.getScreenMouseY();
    }

    @Override public boolean isMouseClick() {
        return m_client.isMouseClick();
    }

    @Override public boolean isAltDown() {
        return m_client.isAltDown();
    }

    @Override public boolean isControlDown() {
        return m_client.isControlDown();
    }

    @Override public boolean isScrollLock() {
        return m_client.isScrollLock();
    }

    @Override public boolean isShiftDown() {
        return m_client.isShiftDown();
    }

    @Override public boolean isMouseDown() {
        return m_client.isMouseDown();
    }

    @Override public boolean isFocus() {
        // True only when the client has focus and the selection's focus is this frame's shape; any
        // other focused shape makes it false, as in isActive.
        return m_client.isFocus() && m_sv.getPainter().m_view.getSelection().getFocus() == m_sv.getShape() ;
    }
    
    @Override public boolean isActive() {
        return m_client.isActive() && m_sv.getPainter().m_view.getSelection().getFocus() == m_sv.getShape() ;
    }
    
    @Override public boolean isDisplayable() {
        return m_client.isDisplayable();
    }
    
    @Override public DC getDC() {
        if (m_tmpTransform == null) {
            m_tmpTransform = createTransform();
        }
        // getDC cannot be called again before release, since a second call would overwrite the
        // saved transform.
        assert m_saveTransform == null;
        DC dc = m_client.getDC();
        if (m_sv.getTransform() != null) {
            // temporarily concatenate the shape's transform onto the dc's; undone in release()
            m_saveTransform = dc.getTransform();
            // The reused temporary transform becomes the DC's transform followed by the shape's,
            // and the saved original is kept for release.
            m_tmpTransform.copy(m_saveTransform);
            m_tmpTransform.concatenate(m_sv.getTransform());
            dc.setTransform(m_tmpTransform);               
        }
        return dc;
    }

    @Override public Transform createTransform() {
        return m_client.createTransform();
    }
    
    @Override public boolean isShowing() {
        return true;
    }
    
    @Override public int messageBox(String text, String title, short type) {
        return m_client.messageBox(text, title, type);
    }

    @Override public void release(DC dc) {
        // Restores only when getDC swapped the transform; without a shape transform the DC passes
        // straight back to the client.
        if (m_saveTransform != null) {
            dc.setTransform(m_saveTransform);
            m_saveTransform = null;
        }
        m_client.release(dc);
    }
    
    @Override public void repaint(int x, int y, int nWidth, int nHeight) {
        // Inverse of getMouseX and getMouseY: with the frame at (100, 40), a local repaint at (10,
        // 5) reaches the client at (110, 45), with the size unchanged.
        m_client.repaint(x + m_sv.getRC().left, y + m_sv.getRC().top, nWidth, nHeight);
    }

    @Override public void requestFocus() {
        m_client.requestFocus();
        try {
            // After the client takes focus, the frame's shape becomes the selection focus; an
            // AccessDeniedException from setFocus is dropped and the client focus stays.
            m_sv.getPainter().m_view.getSelection().setFocus(m_sv.getShape(), (short) 0);
        } catch (AccessDeniedException e) {}
    }
    
    /**
     * Bounds come from the shape view, so requests to move or resize are ignored.
     */
    @Override public void setBounds(int x, int y, int nWidth, int nHeight) {
        /* do nothing */
    }
    
    @Override public void doModal(Dialog dialog) {
        m_client.doModal(dialog);
    }

    @Override public void add(Object ui, boolean bFront, int constraints) {
        m_client.add(ui, bFront, constraints);
    }
    @Override public void remove(Object ui, boolean bDestroy) {
        m_client.remove(ui, bDestroy);
    }
    @Override public void addListeners(Object ui) { /* do nothing */ }
    @Override public void removeListeners(Object ui) { /* do nothing */ }

    @Override public void childIsActive() {
        m_client.childIsActive();
    }
    @Override public Panel getPanel() {
        return null;
    }
    
    @Override public short setCursor(short cursor) {
        return m_client.setCursor(cursor);
    }

    @Override public short createCursor(RscBase rsc, int index) {
        return m_client.createCursor(rsc, index);
    }
    
    @Override public void deleteCursor(short cursor) {
        m_client.deleteCursor(cursor);
    }

    @Override public Icon createImageIcon(RscBase rsc, int index, int rgb) {
        return m_client.createImageIcon(rsc, index, rgb);
    }
    
    @Override public boolean isInvertOnDrag() {
        return m_client.isInvertOnDrag();
    }
    @Override public void updateGUILater() {
        m_client.updateGUILater();
    }
    @Override public void setVisible(boolean bVisible) {
    }

    @Override public int getUILocale() {
        return m_client.getUILocale();
    }

    @Override public BasicLocaleInfo getBasicLocaleInfo() {
        return m_client.getBasicLocaleInfo();
    }

    @Override public boolean isPopupTrigger() {
        return m_client.isPopupTrigger();
    }

    @Override public void beginDrag(Mouser mouser) {
        m_client.beginDrag(mouser);
    }

    @Override public int getTextHeight(AbstractFont font) {
        return m_client.getTextHeight(font);
    }
    
    @Override public int getWidth() {
        return m_sv.getRC().getWidth();
    }
    
    @Override public int getHeight() {
        return m_sv.getRC().getHeight();
    }

    // shifts the event from frame-local into client coordinates
    private UIEvent transformUIEvent(UIEvent e) {
        int xOff = m_sv.getRC().left;
        int yOff = m_sv.getRC().top;
        // The event is changed in place and returned: with the frame at (100, 40), a local point
        // (5, 5) becomes (105, 45), and the selection rectangle is rebuilt with the same offset.
        e.m_x += xOff;
        e.m_y += yOff;
        e.m_rcSelection = new Rect(e.m_rcSelection.left + xOff,
                        e.m_rcSelection.top + yOff,
                        e.m_rcSelection.right + xOff,
                        e.m_rcSelection.bottom + yOff);
        // Counts one more level each time the event crosses a frame boundary.
        e.m_nRecursion++;
        
        return e;
    }
    
    @Override public void fireUIEvent(UIEvent uie) {
        m_client.fireUIEvent(transformUIEvent(uie));        
    }

    @Override public boolean wantsUIEvents() {
        return m_client.wantsUIEvents();
    }

    @Override public void checkController() {
        m_client.checkController();
    }
}
