/*
 * Base class for a visual widget that hands painting, bounds, invalidation, focus and message
 * boxes to an Adapter bound back to it, while all locking goes through its current model. Overlays
 * live in a sparse array indexed by overlay id. Layout, destroy, GUI updates and scrolling walk
 * them forward with overlayIter; painting and drawing walk them in reverse with overlayIterRev, so
 * higher ids are visited first. Layout is deferred: invalidateLayout sets a flag and requests a
 * GUI update, and checkLayout runs layoutView once the adapter is displayable. sharedCopy fills in
 * a copy's model and controller and marks it for full layout and repaint.
 */
package com.f1j.mvc;

import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.ui.mvc.Component;
import com.f1j.ui.mvc.Scrollbar;
import com.f1j.util.CanceledException;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.SharedHintedObj;
import com.f1j.util.SharedObj;

import java.awt.Dimension;
import java.awt.print.PrinterAbortException;

/**
 * View is a generic base class for model driven visual widgets using the MVC pattern.
 */
public abstract class View<DC extends com.f1j.impl.paint.DC> extends SharedHintedObj
                                 implements Component, PaletteSource
{
  /**
   * Set by invalidateLayout and sharedCopy; cleared by checkLayout only after layoutView returns.
   */
  protected boolean m_bNeedsLayout;

  /**
   * Transient and reset to null in sharedCopy, so view data is skipped by Java serialization and
   * not carried to copies.
   */
  private transient Object m_objData;
  protected ModelPvt m_model;
  protected final Adapter<DC> m_adapter;
  protected Controller m_controller;

  /**
   * Sparse and indexed by overlay id; null slots are skipped by both iterators, and addOverlay
   * grows the array when an id does not fit.
   */
  OverlayView[] m_overlays = new OverlayView[8];


  /**
   * The adapter is passed through initAdapter, so a null adapter becomes a stub bound to this
   * view.
   */
  public View(final ModelPvt model, final Adapter<DC> adapter) {
    m_model = model;

    m_adapter = initAdapter(adapter);
  }

  /**
   * Only the adapter is copied here; the model and controller are filled in by sharedCopy.
   */
  protected View(final View org, final CopyInfo ci) {
    // copy base class
    super(org, ci);

    // copy our members
    m_adapter = Helpers.getDstCopy(org.m_adapter, ci);
  }

  protected void sharedCopy(final Const org, final CopyInfo ci) {
    final View<?> o = (View<?>) org;

    // The model must be set before the invalidate calls below, because invalidate asserts hasLock,
    // which reads m_model.
    m_model = Helpers.clone(o.m_model, ci);

    super.sharedCopy(org, ci);

    m_controller = Helpers.getDstCopy(o.m_controller, ci);

    // Forces layoutView to run again at the next checkLayout on the copy.
    m_bNeedsLayout = true;

    m_objData = null;

    invalidate();
    invalidateLayout();
    invalidateOverlays();
  }

  public void actionPerformed(final Component src) {}

  public void add(final Object obj, final boolean bAt, final int idx) { m_adapter.add(obj, bAt, idx); }

  public void add(final Object obj, final boolean bAt) { add(obj, bAt, -1); }

  /**
   * Runs a pending layout if the adapter is displayable, then checks the layout of each overlay.
   */
  public void checkLayout() {
    // While the adapter is not displayable, the layout flag stays set, so the pending layout runs
    // later.
    if (m_adapter.isDisplayable()) {
      if (m_bNeedsLayout) {
        layoutView();
        // If layoutView throws, the flag stays set and the layout is retried on the next call.
        m_bNeedsLayout = false;
      }

      for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
        final OverlayView v = getOverlay(i);
        v.checkLayout();
      }
    }
  }

  public void invalidateCheckScroll() {}

  public void checkScroll(final Mouser mouser, final int xMouse, final int yMouse) {}

  /**
   * Overlays are destroyed before the adapter they paint through.
   */
  public void destroy() {
    for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
      final OverlayView v = getOverlay(i);
      v.destroy();
    }

    m_adapter.destroy();
  }

  /**
   * Returns the associated adapter.
   */
  public Adapter getAdapter() { return m_adapter; }

  /**
   * Gets the bounds of this view from its adapter.
   */
  public void getBounds(final com.f1j.impl.paint.Rectangle oRect) {
    m_adapter.getBounds(oRect);
  }

  /**
   * With a border, the rectangle is inset by one pixel on each side; for example, 0,0 with size
   * 100×50 becomes 1,1 with size 98×48, inside the border that paint draws.
   */
  public void getClientRect(final Rectangle oRect) {
    oRect.x = m_adapter.x;
    oRect.y = m_adapter.y;
    oRect.width = m_adapter.width;
    oRect.height = m_adapter.height;
    if (isBorder()) {
      ++oRect.x;
      ++oRect.y;
      oRect.width -= 2;
      oRect.height -= 2;
    }
  }

  public Controller getController() { return m_controller; }

  public DC getDC() { return m_adapter.getDC(); }

  /**
   * Locks the model, retrying if the model was replaced while waiting for the lock.
   */
  public void getLock() {
    do {
      final Model m = m_model;
      m.getLock();
      // Re-reading m_model after locking detects a setModel that swapped models while this thread
      // waited; the stale lock is then released and the loop locks the new model.
      if (m == m_model) break;

      assert actrace("mvc.View.getLock() has to retry");
      m.releaseLock();
    } while(true);
  }

  /**
   * Returns the associated model.
   */
  public ModelPvt getModel() { return m_model; }

  public Dimension getPreferredSize() {
    return m_adapter.getPreferredSize();
  }

  /**
   * Check if this model has the lock.
   */
  public boolean hasLock() { return m_model.hasLock(); }

  /**
   * Each form that asserts the lock asks for erasing; only the five-argument overload below lets
   * the caller choose, and it skips the lock assertion.
   */
  public void invalidate(final Rectangle rect) { assert hasLock(); m_adapter.invalidate(rect.x, rect.y, rect.width, rect.height, true); }

  public void invalidate() { assert hasLock(); m_adapter.invalidate(); }

  public void invalidate(final Rect rect) { assert hasLock(); m_adapter.invalidate(rect.left, rect.top, rect.getWidth(), rect.getHeight(), true); }

  public void invalidate(final int x, final int y, final int cx, final int cy) { assert hasLock(); m_adapter.invalidate(x, y, cx, cy, true); }

  public void invalidate(final Rgn aRgn) { assert hasLock(); m_adapter.invalidate(aRgn); }

  public void invalidate(final int x, final int y, final int cx, final int cy, final boolean bErase) { m_adapter.invalidate(x, y, cx, cy, bErase); }

  /**
   * Overlays are invalidated first; updateGUILater then asserts that the lock is held.
   */
  public void invalidateLayout() {
    for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
      final OverlayView v = getOverlay(i);
      v.invalidateLayout();
    }

    m_bNeedsLayout = true;

    updateGUILater();
  }

  public void invalidateOverlays() {
    for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
      final OverlayView v = getOverlay(i);
      v.invalidateOverlays();
    }
  }

  public void updateGUILater() { assert hasLock(); m_adapter.updateGUILater(); }

  public boolean isActive() { return m_adapter.isActive(); }

  public boolean isBorder() { return false; }

  public boolean isFocus() { return m_adapter.isFocus(); }

  /**
   * Returns whether this view will repaint its area.
   */
  public boolean isRepaint() { return m_adapter.isRepaint(); }

  public boolean isShowing() { return m_adapter.isShowing(); }

  public void layoutView() {}

  public int messageBox(final String msg, final String title, final short flags) { return m_adapter.messageBox(msg, title, flags); }

  /**
   * Call the paint() on each overlay.
   */
  public void paint(DC dc, Component src) {
    // Reverse order, so the overlay with the highest id is visited first.
    for (int i = overlayIterRev(); i >= 0; i = overlayIterRev(i)) {
      final OverlayView v = getOverlay(i);
      v.paint(dc, src);
    }
  }

  /**
   * Paints a border if isBorder() returns true, then paints each overlay.
   */
  public void paint(DC dc, int x, int y, int cx, int cy) {
    // The border covers the adapter's full bounds with no fill; getClientRect excludes that
    // one-pixel edge.
    if (isBorder()) {
      dc.setNullFill();
      dc.setPen(32792);
      dc.rectangle(m_adapter.x, m_adapter.y, m_adapter.width, m_adapter.height);
    }
    // Call function paint on all the overlays.
    for (int i = overlayIterRev(); i >= 0; i = overlayIterRev(i)) {
      final OverlayView v = getOverlay(i);
      v.paint(dc, x, y, cx, cy);
    }
  }

  /**
   * Call the draw() on each overlay.
   */
  protected void drawOverlays(DC dc, ClientPainter painter, Rect rClip) {
    for (int i = overlayIterRev(); i >= 0; i = overlayIterRev(i)) {
      final OverlayView v = getOverlay(i);
      v.draw(dc, painter, rClip);
    }
  }

  public void paintSelections(DC dc, int col, int row, int cx, int cy) {}

  public void release(final DC gi) { m_adapter.release(gi); }

  public void releaseLock() { m_model.releaseLock(); }

  public void remove(final Object obj, final boolean bAt) { m_adapter.remove(obj, bAt); }

  public void requestFocus() { m_adapter.requestFocus(); }

  /**
   * Same retry pattern as getLock: if the model was replaced during rewinding, the stale model is
   * unwound and the new one is rewound to the same depth.
   */
  public void rewindLock(final int iDepth) {
    do {
      final Model m = m_model;
      m.rewindLock(iDepth);
      if (m == m_model) break;

      assert actrace("mvc.View.rewindLock() has to retry");
      m.unwindLock();
    } while(true);
  }

  public void scrollbarChanged(Scrollbar obj, int iPos) {}

  public void scrollbarReleased(Scrollbar obj) {}

  public void setBounds(int x, int y, int cx, int cy) {
    m_adapter.setBounds(x, y, cx, cy);
  }

  /**
   * The clip arguments are unused at this level; only the bounds are applied.
   */
  public void setBoundsWithClip(int x, int y, int cx, int cy, int clipX, int clipY, int clipCx, int clipCy) {
    setBounds(x, y, cx, cy);
  }

  public void setController(Controller control) { m_controller = control; }

  /**
   * Moves the held lock depth to the new model: it is locked, installed, rewound to the depth
   * unwound from the old model, and then the extra lock is released. A getLock waiting on the old
   * model then sees the change and retries.
   */
  public void setModel(ModelPvt model) {
    assert hasLock();
    final Model oldModel = m_model;

    model.getLock();

    m_model = model;

    model.rewindLock(oldModel.unwindLock());
    model.releaseLock();
  }

  public void setRepaint(final boolean bRepaint) { m_adapter.setRepaint(bRepaint); }

  public void setVisible(final boolean b) { m_adapter.setVisible(b); }

  public void showError(final Throwable exc) { showError(exc.getLocalizedMessage()); }
  /**
   * The message box is titled with the group's application name.
   */
  public void showError(final String str) { messageBox(str, getGroup().getApplicationName(), (short) 513); }
  /**
   * Null, cancellation and printer-abort exceptions show no message.
   */
  public void showError(final Exception e){
    if(e!=null
        && !(e instanceof CanceledException)
        && !(e instanceof PrinterAbortException)){
      showError(e.getLocalizedMessage());
    }
  }

  public int unwindLock() { return m_model.unwindLock(); }

  public Group getGroup() { return m_model.getGroup(); }

  public void updateView() {
    m_adapter.updateView();
  }

  /**
   * A null adapter is replaced by a stub adapter.
   */
  protected Adapter initAdapter(Adapter<DC> adapter) {
    if (adapter==null)
      adapter = createAdapterStub();

    adapter.view = this;
    return adapter;
  }

  /**
   * Subclasses can override this to supply the adapter used when none is given.
   */
  protected AdapterStub<DC> createAdapterStub() {
    return new AdapterStub<DC>();
  }

  public void updateGUI() {
    for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
      final OverlayView v = getOverlay(i);
      v.updateGUI();
    }
  }

  /**
   * Assigns the passed object to this view. It is not carried over to copies.
   */
  public void setViewData(final Object objNew) {
    m_objData = objNew;
  }

  public Object getViewData() {
    return m_objData;
  }

  public void setScrollMode(final int drawMode, final int eMode) {}

  public void variableScroll(final int incCols, final int incRows) {}

  public void endScrollMode() {}

  public boolean getInScrollMode() { return false; }

  protected void scrollWindow(final int drawMode, final int dx, final int dy, final Rect oRoi) {
    // A zero offset on both axes skips overlay scrolling entirely.
    if (dx != 0 || dy != 0) {
      onScrollWindow(drawMode, dx, dy, oRoi);
    }
  }

  protected void onScrollWindow(final int drawMode, final int dx, final int dy, final Rect oRoi) {
  // Call to scroll window on each overlay.
    for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
      final OverlayView v = getOverlay(i);
      v.onScrollWindow(drawMode, dx, dy, oRoi);
    }
  }

  public void onResize() {}
  public void onMove() {}
  public void onShow() {}
  public void onHide() {}

  public void addOverlay(final int iOverlayId, final OverlayView obj) {
    // An overlay made without a controller, as when this view has none, has no undo to share.
    if (obj.m_controller != null) {
      obj.m_controller.setUndoAdapter(m_controller.getUndoAdapter());
    }

    // Grows to id + 4 slots; for example, adding id 8 to an 8-slot array gives 12 slots. Existing
    // overlays keep their indices.
    if (iOverlayId >= m_overlays.length) {
      OverlayView[] newArr = new OverlayView[iOverlayId + 4];
      System.arraycopy(m_overlays, 0, newArr, 0, m_overlays.length);
      m_overlays = newArr;
    }

    // An overlay already at this id is replaced without being destroyed.
    m_overlays[iOverlayId] = obj;
  }

  public boolean hasOverlay(final int iOverlayId) {
    // Negative or out-of-range ids return false instead of throwing.
    return iOverlayId >= 0 && iOverlayId < m_overlays.length && m_overlays[iOverlayId] != null;
  }

  public void removeOverlay(final int iOverlayId) {
    // Absent ids are ignored; a present overlay is destroyed before its slot is cleared.
    if (hasOverlay(iOverlayId)) {
      m_overlays[iOverlayId].destroy();
      m_overlays[iOverlayId] = null;
    }
  }

  public final int overlayIter() { return overlayIter(-1); }

  /**
   * Returns the next non-null index after i, or -1 when none remains; overlayIter() starts from
   * -1. With slots 1 and 5 filled, the walk is -1→1, 1→5, 5→-1.
   */
  public final int overlayIter(int i) {
    do {
      ++i;

      if (i >= m_overlays.length) return -1;
    } while (m_overlays[i] == null);

    return i;
  }

  public final int overlayIterRev() { return overlayIterRev(m_overlays.length); }

  /**
   * Returns the nearest non-null index below i, or -1; overlayIterRev() starts from the array
   * length. With slots 1 and 5 filled in 8 slots, the walk is 8→5, 5→1, 1→-1.
   */
  public final int overlayIterRev(int i) {
    while (i-- > 0) {
      if (m_overlays[i] != null) return i;
    }

    return -1;
  }

  /**
   * Indices come from the iterators or hasOverlay, so the slot is expected to be non-null.
   */
  public final OverlayView getOverlay(final int i) {
    assert hasOverlay(i);

    return m_overlays[i];
  }

  /**
   * Hook for subclasses that need different overlays when printing.
   */
  public void createOverlaysForPrinter() {}

  /**
   * Forwards adapter, palette, GUI-update and lock calls to the enclosing view, so a client view
   * locks the same model the view uses.
   */
  protected abstract class ClientViewImpl extends SharedObj implements ClientView {
    public Adapter getAdapter() { return View.this.getAdapter(); }

    public PaletteImpl getPalette() { return View.this.getPalette(); }

    public void updateGUILater() { View.this.updateGUILater(); }

    public void releaseLock() { View.this.releaseLock(); }

    public void getLock() { View.this.getLock(); }
  }
}
