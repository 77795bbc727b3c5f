package com.f1j.ss.styles;

/**
 * This enumeration encapsulates the settings of pattern fills.
 */
public enum Pattern {
    /**
     * Represents no pattern. There is no fill for a cell.
     */
    NONE,

    /**
     * Represents a solid color pattern. The solid area for 
     * this pattern will have the pattern foreground color. 
     */
    SOLID,

    /**
     * Represents a pattern where 75% of the area is filled with
     * the pattern foreground color. The remaining area will
     * have the pattern background color.
     */
    _75_PERCENT_GRAY,

    /**
     * Represents a pattern where 50% of the area is filled with
     * the pattern foreground color. The remaining area will
     * have the pattern background color.
     */
    _50_PERCENT_GRAY,

    /**
     * Represents a pattern where 25% of the area is filled with
     * the pattern foreground color. The remaining area will
     * have the pattern background color.
     */
    _25_PERCENT_GRAY,

    /**
     * Represents a pattern where 12.5% of the area is filled with
     * the pattern foreground color. The remaining area will
     * have the pattern background color.
     */
    _12_5_PERCENT_GRAY,

    /**
     * Represents a pattern where 6.25% of the area is filled with
     * the pattern foreground color. The remaining area will
     * have the pattern background color.
     */
    _6_25_PERCENT_GRAY,

    /**
     * Represents a pattern where horizontal stripes, with normal
     * width, are rendered in the pattern foreground color. The
     * area between the stripes is the pattern background color.
     */
    HORIZONTAL_STRIPE,

    /**
     * Represents a pattern where vertical stripes, with normal
     * width, are rendered in the pattern foreground color. The
     * area between the stripes is the pattern background color.
     */
    VERTICAL_STRIPE,

    /**
     * Represents a pattern where reverse diagonal stripes, with
     * normal width, are rendered in the pattern foreground color. 
     * The area between the stripes is the pattern background color.  
     */
    REVERSE_DIAGONAL_STRIPE,

    /**
     * Represents a pattern where diagonal stripes, with
     * normal width, are rendered in the pattern foreground color. 
     * The area between the stripes is the pattern background color.  
     */
    DIAGONAL_STRIPE,

    /**
     * Represents a pattern where diagonal crosshatches, with
     * normal width, are rendered in the pattern foreground color. 
     * The area between the crosshatches is the pattern background color.  
     */
    DIAGONAL_CROSSHATCH,

    /**
     * Represents a pattern where diagonal crosshatches, with
     * extra wide width, are rendered in the pattern foreground color. 
     * The area between the crosshatches is the pattern background color.  
     */
    THICK_DIAGONAL_CROSSHATCH,

    /**
     * Represents a pattern where horizontal stripes, with thin
     * width, are rendered in the pattern foreground color. The
     * area between the stripes is the pattern background color.
     */
    THIN_HORIZONTAL_STRIPE,

    /**
     * Represents a pattern where vertical stripes, with thin
     * width, are rendered in the pattern foreground color. The
     * area between the stripes is the pattern background color.
     */
    THIN_VERTICAL_STRIPE,

    /**
     * Represents a pattern where reverse diagonal stripes, with
     * thin width, are rendered in the pattern foreground color. 
     * The area between the stripes is the pattern background color.  
     */
    THIN_REVERSE_DIAGONAL_STRIPE,

    /**
     * Represents a pattern where diagonal stripes, with
     * thin width, are rendered in the pattern foreground color. 
     * The area between the stripes is the pattern background color.  
     */
    THIN_DIAGONAL_STRIPE,

    /**
     * Represents a pattern where horizontal crosshatches, with
     * thin width, are rendered in the pattern foreground color. 
     * The area between the crosshatches is the pattern background color.  
     */
    THIN_HORIZONTAL_CROSSHATCH,

    /**
     * Represents a pattern where diagonal crosshatches, with
     * thin width, are rendered in the pattern foreground color. 
     * The area between the crosshatches is the pattern background color.  
     */
    THIN_DIAGONAL_CROSSHATCH;
}
