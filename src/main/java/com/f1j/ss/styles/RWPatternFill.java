package com.f1j.ss.styles;

import com.f1j.impl.paint.color.ColorImpl;

/**
 * This interface contains methods for modifying a pattern fill object.
 */
public interface RWPatternFill extends RWFill {
    /**
     * Gets the automatic color for the pattern fill foreground. 
     */
    public static final ColorImpl automaticForegroundColor = PatternFill.automaticForegroundColor;

    /**
     * Gets the automatic color for the pattern fill background. 
     */
    public static final ColorImpl automaticBackgroundColor = PatternFill.automaticBackgroundColor;

    /**
     * Gets the basic type of pattern that is used on
     * the pattern fill.
     * @return the pattern type for the pattern fill
     * @see PatternImpl
     */
    public PatternImpl getPattern();

    /**
     * @param pattern the pattern type for the pattern fill
     * @see PatternImpl
     */
    public void setPattern(PatternImpl pattern);

    /**
     * Gets the background color for the pattern fill.
     * @return the background color for the pattern fill
     */
    public ColorImpl getBackgroundColor();
 
    /**
     * @param backgroundColor the background color for the pattern fill
     */
    public void setBackgroundColor(ColorImpl backgroundColor);
 
    /**
     * Gets the foreground color for the pattern fill.
     * @return the foreground color for the pattern fill
     */
    public ColorImpl getForegroundColor();
 
    /**
     * @param foregroundColor the foreground color for the pattern fill
     */
    public void setForegroundColor(ColorImpl foregroundColor);
}
