package com.f1j.util;

import java.awt.Toolkit;

/**
 * Small helpers of the user interface.
 */
public final class Tools
{
    private Tools()
    {
    }

    /**
     * Sounds the system beep.
     */
    public static void beep()
    {
        Toolkit.getDefaultToolkit().beep();
    }
}
