package com.f1j.drawing;

import com.f1j.util.Lockable;

/**
 * The shapes of one drawing, such as those on a sheet or in a chart.
 */
public interface Drawing extends Lockable
{
    public int getShapeCount();

    /**
     * Returns the shape at the given z order position, 0 being the back.
     */
    public Shape getShape(int index);

    /**
     * Returns the shape with the given name, or null.
     */
    public Shape findShape(String name);
}
