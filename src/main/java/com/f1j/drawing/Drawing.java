package com.f1j.drawing;

import com.f1j.util.F1Exception;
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
     * Returns the shape with the given name.
     *
     * @throws F1Exception if no shape has the name
     */
    public Shape findShape(String name) throws F1Exception;
}
