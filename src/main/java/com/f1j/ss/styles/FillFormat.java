package com.f1j.ss.styles;

import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.OfficeColor;
import com.f1j.util.FormatBase;

/**
 * Fill format: a fill color, a pattern and a pattern color.
 */
public interface FillFormat extends FormatBase {

    // ---------------------------------------------------
    // EProperty
    // ---------------------------------------------------

    static final class EProperty extends FormatBase.EProperty {
        /**
         * Static, so it counts across all FillFormat properties. Each call hands out the next
         * position: 0, then 1, then 2.
         */
        private static int m_nCounter = 0;

        @Override
        public int getNextPosition() {
            return m_nCounter++;
        }
    }

    /**
     * These constants are created in declaration order. Moving one changes the order in which they
     * are constructed.
     */
    public static final EProperty eFillColor = new EProperty();
    public static final EProperty ePattern = new EProperty();
    public static final EProperty ePatternColor = new EProperty();

    // ------------------------------------------------------
    // Properties
    // ------------------------------------------------------

    /**
     * Get fill color.
     */
    OfficeColor getFillColor();

    /**
     * Set fill color.
     */
    void setFillColor(OfficeColor value);

    /**
     * Get fill color picker layout.
     */
    ColorPickerLayout getFillColorPickerLayout();

    /**
     * Get pattern.
     */
    Pattern getPattern();

    /**
     * Set pattern.
     */
    void setPattern(Pattern value);

    /**
     * Get pattern color.
     */
    OfficeColor getPatternColor();

    /**
     * Set pattern color.
     */
    void setPatternColor(OfficeColor value);

    /**
     * Get pattern color picker layout.
     */
    ColorPickerLayout getPatternColorPickerLayout();

}
