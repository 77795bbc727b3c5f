package com.f1j.drawing;

import com.f1j.util.F1Enum;

/**
 * Kind of a shape. The values stand in ShapeTypes.
 */
public final class EShape extends F1Enum
{
    public EShape(short value)
    {
        super(value);
    }
}
