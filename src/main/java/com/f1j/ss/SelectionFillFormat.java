/*
 * Declares a selection's fill color, read and written as an OfficeColor with a picker layout, and
 * its property key eSelectionFillColor.
 */
package com.f1j.ss;

import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.OfficeColor;
import com.f1j.util.FormatBase;

/**
 * Represents the fill formatting options for selected cells or shapes.
 */
public interface SelectionFillFormat extends FormatBase
{
    public void setFillColor(OfficeColor color);

    public OfficeColor getFillColor();

    public ColorPickerLayout getFillColorPickerLayout();

    public static class EProperty extends FormatBase.EProperty
    {
        /**
         * Shared counter, so each getNextPosition call returns the next number from 0 up.
         */
        private static int s_nCounter = 0;

        public int getNextPosition() { return s_nCounter++; }

    }

    public static final EProperty eSelectionFillColor = new EProperty();
}
