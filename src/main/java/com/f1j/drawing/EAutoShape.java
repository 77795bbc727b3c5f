package com.f1j.drawing;

import com.f1j.util.F1Enum;

/**
 * Kind of an auto shape. The values stand in AutoShapeTypes.
 */
public final class EAutoShape extends F1Enum
{
    public EAutoShape(short value)
    {
        super(value);
    }
}
