package com.f1j.paint.color;

import java.awt.Color;

/**
 * Base of the public color types. Each subclass says how it resolves to an AWT color and whether
 * that color can change after the object is built.
 */
public abstract class OfficeColor
{
    /**
     * Returns the color this object stands for, as it resolves now.
     */
    public abstract Color getAWTColor();

    /**
     * True when getAWTColor can give another result later, for example when the color is read
     * from a palette or a theme that can be edited.
     */
    public abstract boolean isVolatileColor();
}
