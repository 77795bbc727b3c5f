/*
 * Offers the Shape operations over several shapes at once, plus getShapeCount and getShape to walk
 * them and tests of the shape types in the range. It extends Lockable, not Shape, so a range
 * cannot be passed where a Shape is wanted. Several reads that declare no exception on Shape,
 * namely getID, getName, getText, hasText and isAllowText, declare UnsupportedFeatureException
 * here.
 */
package com.f1j.drawing;

import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.Lockable;
import com.f1j.util.UnsupportedFeatureException;

/**
 * A range of shapes, such as the selected ones. A call that reads one value reads it from the last
 * shape, the focus; a call that sets one sets it on every shape in the range.
 */
public interface ShapeRange extends Lockable
{
    public void bringForward() throws AccessDeniedException, F1Exception;
    public void bringToFront() throws AccessDeniedException, F1Exception;
    public boolean canChangeType();
    public boolean canFlip();
    public boolean canRegroup();
    public boolean canUngroup();
    public void delete() throws AccessDeniedException, UnsupportedFeatureException, F1Exception;
    public void flipHorizontal() throws AccessDeniedException, UnsupportedFeatureException;
    public void flipVertical() throws AccessDeniedException, UnsupportedFeatureException;
    public EAutoShape getAutoShapeType() throws F1Exception;
    public Format getFormat();
    public int getID() throws UnsupportedFeatureException;
    public String getName() throws UnsupportedFeatureException, F1Exception;
    /**
     * Declares InvalidIndexException for an index that the range does not hold.
     */
    public Shape getShape(int index) throws InvalidIndexException;
    public ShapeAnchor getShapeAnchor();
    public int getShapeCount();
    public String getText() throws UnsupportedFeatureException, F1Exception;
    public EShape getType() throws F1Exception;
    public int getZOrderPosition() throws F1Exception;
    public boolean canHaveMacro();
    public String getMacro() throws UnsupportedFeatureException, F1Exception;
    public void setMacro(String val) throws UnsupportedFeatureException, F1Exception;
    public boolean hasText() throws UnsupportedFeatureException, F1Exception;
    public boolean isAllowChanges();
    public boolean isAllowSelection();
    public boolean isAllowText() throws UnsupportedFeatureException, F1Exception;
    public boolean isHorizontalFlip();
    public boolean isVerticalFlip();
    public void sendBackward() throws AccessDeniedException, F1Exception;
    public void sendToBack() throws AccessDeniedException, F1Exception;
    public void setAutoShapeType(EAutoShape eType);
    public void setFormat(Format oFmt);
    public void setName(String name) throws UnsupportedFeatureException, F1Exception;
    /**
     * Declares only AccessDeniedException, where Shape.setRotation also declares
     * UnsupportedFeatureException.
     */
    public void setRotation(double rotation) throws AccessDeniedException;
    /**
     * Declares UnsupportedFeatureException on top of the two exceptions that Shape.setShapeAnchor
     * declares.
     */
    public void setShapeAnchor(ShapeAnchor shapeAnchor) throws AccessDeniedException, com.f1j.util.SelectionException, UnsupportedFeatureException;
    public void setText(String text) throws UnsupportedFeatureException, F1Exception;
    public short setZOrder(EZOrder eZOrder) throws AccessDeniedException, F1Exception;
    public Graphic getGraphic();
    /**
     * isTypeInRange and isRangeAllType take an EShape, and isRangeAllAutoShapeType takes an
     * EAutoShape; each answers for the whole range in one call.
     */
    public boolean isTypeInRange(EShape type);
    public boolean isRangeAllType(EShape type);
    public boolean isRangeAllAutoShapeType(EAutoShape type);
    /**
     * getDescription has no counterpart on Shape.
     */
    public String getDescription();
}
