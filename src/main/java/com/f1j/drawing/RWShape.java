/*
 * Lists what a file reader sets on a shape and what a writer reads back: transform, anchor, name,
 * ID, type, colors, line width, miter limit, black-and-white mode and opacity. addToDrawing places
 * a shape made through RWDrawing.
 */
package com.f1j.drawing;

import com.f1j.drawing.transform.Transform;
import com.f1j.impl.paint.LRect;

/**
 * Reader and writer view of a shape: what the file formats read from and write to it.
 */
public interface RWShape extends com.f1j.util.Disposable
{
    public Transform getTransform();
    public void setTransform(Transform transform);
    public ClientAnchor getClientAnchor();
    public void setClientAnchor(ClientAnchor clientAnchor);
    public String getName();
    public void setName(String sName);
    public int getID();
    /**
     * Fills in the rectangle the caller passes rather than returning a new one.
     */
    public void getRectInEMUs(LRect rect);
    public int getType();
    public int getAutoShapeType();
    public void setAutoShapeType(short type);
    public int getBWMode();
    public void setBWMode(int nBWMode);
    public int getFillColor();
    public void setFillColor(int rgbColor);
    public int getLineColor();
    public void setLineColor(int rgbColor);
    public int getLineWidth();
    public void setLineWidth(int mcx);
    public int getMiterLimit();
    public void setMiterLimit(int miterLimit);
    /**
     * A reader calls this once the anchor is set, as RWDrawing.makeAutoShape describes.
     */
    public void addToDrawing();
    public double getOpacity();
    public void setOpacity(double opacity);
}
