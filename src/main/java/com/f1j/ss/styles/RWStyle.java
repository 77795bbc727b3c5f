package com.f1j.ss.styles;

/**
 * This interface contains methods for manipulating individual built-in 
 * styles in a stylesheet.
 */
public interface RWStyle {
    /**
     * Get the built-in style (internal enumeration). 
     * @return the builtin style number 
     */
    public BuiltInStyleImpl getBuiltInStyle();

    /**
     * Gets the name of the style.
     * @return the name of the style
     */
    public String getName();

    /**
     * Gets the built-in style number. 
     * @return the builtin style number 
     */
    public BuiltInStyleImpl getBuiltinStyle();

    /**
     * Return the outline level for "RowLevel" and "ColLevel" styles.
     * Otherwise the value has no meaning.
     * 
     * @return the outline level for a row or column level style, in the range 1-7
     */
    public int getOutlineLevel();
}
