/*
 * Declares the brush contract: a fill color and a pattern color, one query for each fill kind
 * (hollow, pattern, gradient, solid, texture, named texture), and mutators, with both color
 * setters returning a boolean.
 */
package com.f1j.impl.paint;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.util.Obj;

public abstract class AbstractBrush extends Obj {

    public abstract ColorImpl getFillColor();

    public abstract ColorImpl getPatternColor();

    public abstract boolean isHollow();

    public abstract boolean isPattern();

    public abstract boolean isGradient();

    public abstract boolean isSolid();

    public abstract boolean isTexture();

    public abstract boolean isNamedTexture();

    public abstract void invert();

    public abstract boolean setFillColor(ColorImpl color);

    public abstract boolean setPatternColor(ColorImpl color);

    public abstract void setSolid();
}
