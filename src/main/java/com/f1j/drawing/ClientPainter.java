package com.f1j.drawing;

import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.Rect;

/**
 * The client's side of painting a drawing: it maps client anchors to the device and paints the
 * text of text boxes.
 */
public interface ClientPainter<DC extends com.f1j.impl.drawing.paint.DC> extends com.f1j.mvc.ClientPainter<DC>
{
    public boolean isInDrawingClient(int x, int y);

    /**
     * Returns an anchor for the given device rectangle, reusing anchor when it is not null.
     */
    public ClientAnchor getClientAnchor(ClientAnchor anchor, long x1, long y1, long x2, long y2);

    /**
     * Sets rect to the device rectangle of the anchor.
     */
    public void getRect(ClientAnchor anchor, LRect rect);

    public void getDrawingClipRect(Rect rect);

    /**
     * Sets rect to the bounds of the whole document on the device.
     */
    public void getDocBounds(LRect rect);

    public void getDocBounds(Rect rect);

    public void paintTextbox(DC dc, ClientTextbox textbox, Rect clientRect);

    /**
     * Moves a device position to the nearest line of the client's grid, such as a cell edge.
     */
    public int snapToGridX(int x);

    public int snapToGridY(int y);

    public void snapToGrid(Rect rect);

    /**
     * Sets rect to the client's own area on the device.
     */
    public void getClientRect(Rect rect);

    /**
     * Sets rect to the area of the document now shown, in pixels.
     */
    public void getCurrentRect(LRect rect);

    /**
     * Tells whether the anchor is in view, allowing the given slop.
     */
    public boolean isInView(ClientAnchor anchor, int slop, double zoom);

    /**
     * Returns where a pasted shape with the given anchor goes.
     */
    public ClientAnchor getClientAnchorForEditPaste(ClientAnchor anchor);
}
