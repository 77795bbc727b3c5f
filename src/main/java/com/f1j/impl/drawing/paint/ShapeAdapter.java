/*
 * Subclasses place a shape in a bounding box with set and test whether a point hits it.
 */
package com.f1j.impl.drawing.paint;

public abstract class ShapeAdapter
{
    public final static int kStandardGSpace = 21600;
	
    public abstract void set(int x, int y, int width, int height);
    public abstract boolean hit(int x, int y, boolean fill);	
}
