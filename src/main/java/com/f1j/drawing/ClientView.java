/*
 * Declares what a client's view gives to drawing editing: its panes, split state and scale, the
 * drawing selection, painters picked by flags, the controller for editing text in place, and the
 * views it makes and releases for shapes. It also acts as a theme source and as a shared object.
 */
package com.f1j.drawing;

import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.impl.paint.Rect;
import com.f1j.mvc.Adapter;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.Shared;

/**
 * The client's view of a drawing: its panes, scale and selection, and the painter, controller and
 * shape views the drawing view works through.
 */
public interface ClientView<DC extends com.f1j.impl.drawing.paint.DC> extends com.f1j.mvc.ClientView, ThemeSource, Shared
{
    public Adapter<DC> getAdapter();
    public boolean canEditPasteShapes();
    /**
     * Refuses the selection of the shape by throwing AccessDeniedException; selectionFlag says how
     * the shape is being selected.
     */
    public void checkAllowSelection(ShapeImpl shape, short selectionFlag) throws AccessDeniedException;
    public Selection getDrawingSelection();
    public ClientPainter<DC> getClientPainter(int dwFlags);
    /**
     * The object returned is what restoreViewState takes back.
     */
    public Object saveViewState();
    public DrawingClient getActiveDrawingClient();
    /**
     * Pairs with newShapeView: it gives back a shape view this client view made.
     */
    public void release(ShapeView shapeView);
    public int getPane(int row, int col, boolean bBiasMerged);
    public int getPane(int row, int col);
    public void getPaneBounds(int nPane, Rect bounds);
    public View getDrawingView();
    public UndoableObject getUndoableObject();
    public ClientController getClientController();
    public boolean isVisiblePane(int nPane);
    public boolean isHSplit();
    public boolean isVSplit();
    public void setActivePane(int nPane);
    public ShapeView newShapeView(ShapeImpl shape, Adapter adapter);
    public boolean hasActiveDrawing();
    public DrawingImpl getActiveDrawing();
    public int getViewScale();
    public boolean isScrollable();
    public void restoreViewState(Object viewState);
    public int getActivePane();
}
