package com.f1j.drawing;

import com.f1j.util.F1Enum;

/**
 * A move of a shape in the drawing's z order, as Shape.setZOrder takes it.
 */
public final class EZOrder extends F1Enum
{
    public static final EZOrder eBringForward = new EZOrder((short) 0);
    public static final EZOrder eBringToFront = new EZOrder((short) 1);
    public static final EZOrder eSendBackward = new EZOrder((short) 2);
    public static final EZOrder eSendToBack = new EZOrder((short) 3);

    private EZOrder(short value)
    {
        super(value);
    }
}
