/*
 * Gives one shape's public operations: z-order moves, flips, rotation, anchor, type, text, name,
 * macro and format, plus queries of what the shape allows. Checks such as canFlip, canHaveMacro
 * and isAllowChanges return booleans and declare no exceptions, while actions such as
 * flipHorizontal, delete and setRotation declare AccessDeniedException or
 * UnsupportedFeatureException.
 */
package com.f1j.drawing;

import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;
import com.f1j.util.Lockable;
import com.f1j.util.UnsupportedFeatureException;

/**
 * A shape of a drawing: an auto shape, picture, form control, graphic frame or group. Each call
 * takes the drawing's lock.
 */
public interface Shape extends Lockable
{
    /**
     * These are the four relative z-order moves; setZOrder takes the move as an EZOrder and
     * returns a short, and getZOrderPosition reads the shape's current place.
     */
    public void bringForward() throws AccessDeniedException, F1Exception;
    public void bringToFront() throws AccessDeniedException, F1Exception;
    public boolean canChangeType();
    public boolean canFlip();
    public boolean canHaveMacro();
    public boolean canRegroup();
    public boolean canUngroup();
    public void delete() throws AccessDeniedException, UnsupportedFeatureException, F1Exception;
    public void flipHorizontal() throws AccessDeniedException, UnsupportedFeatureException;
    public void flipVertical() throws AccessDeniedException, UnsupportedFeatureException;
    public EAutoShape getAutoShapeType() throws F1Exception;
    public Format getFormat();
    public Graphic getGraphic();
    public int getID();
    /**
     * Declares UnsupportedFeatureException, while canHaveMacro answers the same question without
     * throwing.
     */
    public String getMacro() throws UnsupportedFeatureException;
    public String getName();
    public ShapeAnchor getShapeAnchor();
    public String getText();
    public EShape getType() throws F1Exception;
    public int getZOrderPosition() throws F1Exception;
    public boolean hasText();
    public boolean isAllowChanges();
    public boolean isAllowSelection();
    public boolean isAllowText();
    public boolean isHorizontalFlip();
    public boolean isVerticalFlip();
    public void sendBackward() throws AccessDeniedException, F1Exception;
    public void sendToBack() throws AccessDeniedException, F1Exception;
    public void setAutoShapeType(EAutoShape eShape);
    public void setFormat(Format format);
    public void setMacro(String sName) throws UnsupportedFeatureException, F1Exception;
    public void setName(String sName);
    public void setRotation(double rotationInRadians) throws AccessDeniedException, UnsupportedFeatureException;
    /**
     * Besides AccessDeniedException, this can refuse a new anchor with
     * com.f1j.util.SelectionException.
     */
    public void setShapeAnchor(ShapeAnchor shapeAnchor) throws AccessDeniedException, com.f1j.util.SelectionException;
    public void setText(String sText);
    public short setZOrder(EZOrder zOrder) throws AccessDeniedException, F1Exception;
}
