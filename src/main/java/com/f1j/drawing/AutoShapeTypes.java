package com.f1j.drawing;

/**
 * The auto shape kinds. The codes are those Helpers.getEAutoShape maps.
 */
public interface AutoShapeTypes
{
    final public EAutoShape eShapeRectangle = new EAutoShape((short) 0);
    final public EAutoShape eShapeOval = new EAutoShape((short) 1);
    final public EAutoShape eShapeLine = new EAutoShape((short) 2);
    final public EAutoShape eShapeTextBox = new EAutoShape((short) 3);
}
