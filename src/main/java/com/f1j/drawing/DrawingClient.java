/*
 * Declares the owner side of a drawing. It covers protection checks that refuse a change by
 * throwing AccessDeniedException, and conversions between client anchors and pixel or EMU
 * rectangles and sizes. It also covers calls made as shapes are added, placed, grouped, ungrouped
 * or deleted, and factories for drawings, text boxes and shape formats. When a new auto shape is
 * drawn, checkAllowNewShapes is called first, then the shape's properties are set and initNewShape
 * is called, and only then is the shape added to the drawing.
 */
package com.f1j.drawing;

import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.LSize;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.CopyInfo;
import com.f1j.util.Reader;
import com.f1j.util.Shared;
import com.f1j.util.SharedConst;

/**
 * The owner of a drawing, such as a sheet. The drawing asks it to check protection, to convert
 * between client anchors and pixel or EMU rectangles, and tells it when shapes are added, moved,
 * grouped or deleted.
 */
public interface DrawingClient extends Shared
{
    /**
     * These three keep, for one CopyInfo, the copy made of this client; DrawingGroupImpl passes
     * its client and a CopyInfo to Helpers.getDstCopy when it is copied.
     */
    public boolean hasDstCopy(CopyInfo cp);
    public SharedConst getDstCopy(CopyInfo cp);
    public void setDstCopy(SharedConst dst, CopyInfo cp);
    public void checkAllowNewShapes() throws AccessDeniedException;
    public void checkAllowSelection(ShapeImpl shape, short selectObjectType) throws AccessDeniedException;
    public void checkAllowChanges(ShapeImpl shape) throws AccessDeniedException;
    public DrawingImpl createDrawing(DrawingGroupImpl dg);
    public DrawingImpl createDrawing(DrawingGroupImpl dg, int nObjectSizeBytes, Reader reader);
    public ClientAnchor getClientAnchor(long x1, long y1, long x2, long y2);
    public ClientAnchor getClientAnchor(ClientAnchor anchor, ShapeAnchor shapeAnchor);
    public ShapeAnchor getShapeAnchor(ClientAnchor clientAnchor);
    /**
     * The get methods fill the LRect or LSize they are passed rather than returning one; the set
     * methods change the anchor they are given.
     */
    public void getRectPixels(ClientAnchor anchor, LRect rc);
    public void getRectEMUs(ClientAnchor anchor, LRect rc);
    public void getSizePixels(ClientAnchor anchor, LSize sz);
    public void getSizeEMUs(ClientAnchor anchor, LSize sz);
    public void setRectPixels(ClientAnchor anchor, LRect rc);
    public void setRectEMUs(ClientAnchor anchor, LRect rc);
    public void setSizePixels(ClientAnchor anchor, long lWidth, long lHeight);
    public void setSizeEMUs(ClientAnchor anchor, long lWidth, long lHeight);
    /**
     * Called before the shape is added to the drawing, after its properties are set.
     */
    public void initNewShape(ShapeImpl shape);
    public void onAddShape(ShapeImpl shape);
    public void onDeleteShape(ShapeImpl shape);
    public void onGroupShape(ShapeImpl shape);
    public void onPlacingShape(ShapeImpl shape);
    public void onPlacedShape(ShapeImpl shape);
    public void onUngroupShape(ShapeImpl shape);
    public void setModified();
    public ClientTextbox createClientTextbox();
    public FormatImpl createShapeFormat(DrawingGroupImpl dg);
    public CopyInfo getCopyInfo(DrawingClient client);
    public int getXDPI();
    public int getYDPI();
}
