package com.f1j.ss.styles;

import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.ss.RWValidationRule;
import com.f1j.util.Disposable;
import com.f1j.util.RWIndexedSetElement;
import com.f1j.util.RWValueFormat;

/**
 * A cell format is a combination of the global stylesheet and the local cell formatting. This class
 * has methods for modifying this format. Changing these 
 * has no effect on the actual RWCell. An RWFormat object is used in either of 
 * two ways:
 * <p>The first use is by serving as a temporary object in the case where a style is not used and the 
 * global stylesheet must be edited individually. To edit a global style, this object is 
 * assigned to hold the appropriate individual properties and 
 * set to bypass the global stylesheet. Once this is accomplished,
 * this object is stored in the global stylesheet as a style and is
 * used as one or more cell's format. This method of formatting is known as direct
 * formatting, as opposed to using a powerful, consolidated style.
 * <p>The second use is much more common. Here, a single style is retrieved from the global stylesheet
 * and applied directly to a cell. There are many combinations of properties
 * that can be retrieved from the object when this is done. You must know this information
 * in order to appropriately edit variables in this object.
 */

public interface RWFormat extends RWIndexedSetElement, Disposable {
    /**
     * Use this border object for this RWFormat.  If the useBorder parameter
     * is set to true, this border will override any other border settings that
     * this Format object possesses.
     * @param border the new border object
     * @param useBorder whether or not to use the border
     */
    public void setBorder(RWBorder border, boolean useBorder);

    /**
     * Use this fill object for this RWFormat.  If the useFill parameter
     * is set to true, this fill will override any other fill settings that
     * this RWFormat object possesses.
     * @param fill the new fill object
     * @param useFill whether or not to use the fill
     */
    public void setFill(RWFill fill, boolean useFill);

    /**
     * Use this font object for this RWFormat.  If the useFont parameter
     * is set to true, this font will override the default font settings.
     * This is only relevant if there has been no assignment of Format or Style.
     * @param font the font object to use
     * @param useFont whether or not to use the font for the format
     * @see RWFont
     */
    public void setFont(RWFont font, boolean useFont);

    /**
     * Use this value format object for this RWFormat.  If the useValueFormat parameter
     * is set to true, this value format will override any other value format settings that
     * this Format object possesses. This is only relevant if 
     * there has been no assignment of Format or Style.
     * @param valueFormat the value format object to use for the format
     * @param rule the validation rule to use in conjunction with the value format object
     * @param useValueFormat whether or not to use the value format object (and if so, the validation rule)
     * @see RWValueFormat
     */
    public void setValueFormat(RWValueFormat valueFormat, RWValidationRule rule, boolean useValueFormat);
    
    /**
     * Indicates whether or not the pivot field button should be drawn when a pivot table is present.
     * If set to false, hides the dropdown button in a pivot table cell.
     * This is only relevant if there is a pivot table on the sheet.
     */ 
    public void setIsPivotButton(boolean isPivotButton);
    
    /**
     * Indicates whether or not to treat the contents of the cell as text. If the contents of a cell are
     * numeric text, they are usually treated as numbers; with this method they are treated as text. Use this
     * if you want to store social security numbers or other numbers as strings.
     * This is only relevant if there has been no assignment of Format.
     */
    public void setQuotePrefix(boolean quotePrefix);

    /**
     * Define this RWValidationRule to use for validating the contents of a cell.
     * @param rule the validation rule to use for the format
     */
    public void setValidationRule(RWValidationRule rule);

    /**
     * Gets the validation rule associated with this Format.
     * @return the validation rule associated with this Format
     */
    public RWValidationRule getValidationRule();

    /**
     * Returns the value format used by this cell style.
     * @return the value format for the cell style
     */
    public RWValueFormat getValueFormat();

    /**
     * Returns the font used by this cell style.
     * @return the font for the cell style
     */
    public RWFont getFont();

    /**
     * Returns the fill used by this cell style.
     * @return the fill for the cell style
     */
    public RWFill getFill();

    /**
     * Returns the border used by this cell style.
     * @return the border for the cell style
     */
    public RWBorder getBorder();

    /**
     * Whether the numeric text should be treated as a string.
     * @return whether the numeric text should be treated as a string
     */
    public boolean isQuotePrefix();
    
    /**
     * Whether the format specifies that a pivot table button should be drawn.
     * @return whether the format specifies that a pivot table button should be drawn
     */
    public boolean isPivotButton();

    /**
     * Indicates whether a value format has been applied to this style.
     * @return whether a value format has been applied to this style
     */
    public boolean isUseValueFormat();

    /**
     * Indicates whether a custom font has been applied to this style.
     * @return whether a custom font has been applied to this style
     */
    public boolean isUseFont();

    /**
     * Indicates whether a fill has been applied to this style.
     * @return whether a fill has been applied to this style
     */
    public boolean isUseFill();

    /**
     * Indicates whether any border styles have been applied to this style.
     * @return whether any border styles have been applied to this style
     */
    public boolean isUseBorder();

    /**
     * Determines whether alignment information has been applied to this style.
     * @return whether alignment information has been applied to this style
     */
    public boolean isUseAlignment();

    /**
     * Indicates whether protection settings have been applied to this style.
     * @return whether protection settings have been applied to this style
     */
    public boolean isUseProtection();

    /**
     * Gets the object containing the base style used by cells formatted with this format.
     * If the style used by cells formatted with this format is a built-in style,
     * this object will contain the default format used by that style. If the style 
     * is a custom style, this object will contain a new format synthesized to 
     * represent that custom style.
     * @return the style base used by cells formatted with this format 
     */
    public RWStyle getStyle();

    /**
     * Sets the style that is to be referenced from the stylesheet.  This is only relevant and allowed
     * if the RWFormat is used as a data transfer vehicle for a new cell style to be added to the
     * stylesheet.  Often in this case, the StyleIndex property is set to zero so that the style
     * is seen as referencing the default style.  Setting a value for it here, and setting the
     * alignment, borders, font, fill, number formatting, or protection object to "use" will simply
     * remove the useAlignment, useBorders, useFont, useFill, useNumber or useProtection attribute
     * into a custom setting that makes the style a child of the original.  This relationship reduces
     * file size and allows for nesting to a single level.
     * @param style the base stylesheet object, if this RWFormat is used as a data transfer vehicle to add a new cell style
     */
    public void setStyle(RWStyle style);

    /**
     * Set the format that is to be referenced from the in-memory representation of the 
     * stylesheet when used in the RWCell objects.  This is only relevant if the StyleIndex
     * property is set to zero and another of the styles members are used.
     * @param parentFormat new parent format
     */
    public void setParentFormat(RWFormat parentFormat);

    /**
     * Sets the conditions under which the contents of a cell will appear in the cell.
     * @param horizontal horizontal alignment for the cell
     * @param indent horizontal alignment indentation for cell contents (only relevant when left- or right-aligned)
     * @param wrap true, if the contents of the cell should be word-wrapped
     * @param vertical vertical alignment for the cell
     * @param orientation rotation angle of cell contents (counterclockwise); 65535 means vertical text.
     * @param mergeCells whether the cells of the format are merged
     * @param readingOrder the reading order to be used by this format
     * @param useAlignment whether the new format should use alignment
     */
    public void setAlignment(short horizontal, int indent, boolean wrap, short vertical, short orientation, boolean mergeCells, short readingOrder, boolean useAlignment);

    /**
     * Horizontal alignment for the cell.
     * @return horizontal alignment for the cell
     */
    public int getHorizontalAlignment();

    /**
     * Vertical alignment for the cell.
     * @return vertical alignment for the cell
     */
    public int getVerticalAlignment();

    /**
     * Gets the rotation angle of the cell contents (counterclockwise).
     * @return the rotation angle of the cell contents (counterclockwise)
     */
    public int getOrientation();

    /**
     * True, if the contents of the cell should be word-wrapped.
     * @return true, if the contents of the cell should be word-wrapped
     */
    public boolean isWrap();

    /**
     * Horizontal alignment indentation for cell contents (only relevant when left- or right-aligned).
     * @return horizontal alignment indentation for cell contents (only relevant when left- or right-aligned)
     */
    public int getIndent();

    /**
     * Gets the desired reading order for cell text.
     * @return the desired reading order for cell text
     */
    public int getReadingOrder();

    /**
     * Sets protection and hiding for the cell.
     * @param locked is the cell locked
     * @param hidden is the cell hidden
     * @param useProtection whether the new format should use protection
     */
    public void setProtection(boolean locked, boolean hidden, boolean useProtection);

    /**
     * Is the cell locked.  Locked cells cannot be edited when the worksheet has been protected.
     * @return whether the cell is locked
     */
    public boolean isLocked();

    /**
     * Is the cell hidden.  Hidden cells cannot be viewed when the worksheet has been protected.
     * @return whether the cell is hidden
     */
    public boolean isHidden();

    /**
     * Indicates whether the style referenced by this format is a custom (rather than builtin) style.
     * @param customBuiltin whether the style referenced by this format is a custom (rather than builtin) style
     */
    public void setIsCustomBuiltin(boolean customBuiltin);

    /**
     * Determines whether the style referenced by this format is a custom (rather than builtin) style.
     * @return whether the style referenced by this format is a custom (rather than builtin) style
     */
    public boolean isCustomBuiltin();

    /**
     * Set the horizontal alignment of the cell.
     * @param horizontal new horizontal alignment for the cell
     */
    public void setHorizontal(short horizontal);

    /**
     * Horizontal alignment indentation for cell contents (only relevant when left- or right-aligned).
     * @param indent new horizontal alignment indentation for cell contents (only relevant when left- or right-aligned)
     */
    public void setIndent(int indent);

    /**
     * Sets the desired reading order for cell text.
     * @param readingOrder new desired reading order for cell text
     */
    public void setReadingOrder(int readingOrder);

    /**
     * Sets the rotation angle of cell contents (counterclockwise).  65535 means vertical text;
     * otherwise, values must be between 0 and 90 (inclusive).
     * @param textRotation the rotation angle of cell contents (counterclockwise)
     */
    public void setTextRotation(int textRotation);

    /**
     * Set the vertical alignment of the cell.
     * @param vertical new vertical alignment for the cell
     */
    public void setVertical(short vertical);

    /**
     * Sets whether the contents of the cell should be word-wrapped.
     * @param wrap whether the contents of the cell should be word-wrapped
     */
    public void setWrap(boolean wrap);

    /**
     * Is the cell hidden.  Hidden cells cannot be viewed when the worksheet has been protected.
     * @param hidden is the cell hidden
     */
    public void setHidden(boolean hidden);

    /**
     * Is the cell locked.  Locked cells cannot be edited when the worksheet has been protected.
     * @param locked is the cell locked
     */
    public void setLocked(boolean locked);

    /**
     * Does this style represent a style that is in the UI or that is in the undo stack? 
     * @return whether this style represents a style that is in the UI or that is in the undo stack
     */
    public boolean isStyleHidden();

    /**
     * Indicates whether this style represents a style that is in the UI or that is in the undo stack.
     * @param styleHidden whether this style represents a style that is in the UI or that is in the undo stack
     */
    public void setIsStyleHidden(boolean styleHidden);

    /**
     * In memory format that is referenced by this RWFormat to be the parent.
     * @return in memory format that is referenced by this RWFormat to be the parent
     */
    public int getParentFormatIndex();

    /**
     * Points format that is referenced by this RWFormat to be the parent.
     * @param parentFormatIndex the new index of the parent format
     */
    public void setParentFormatIndex(int parentFormatIndex);

    /**
     * In memory format that is referenced by this RWFormat to be the parent.
     * @return in memory format that is referenced by this RWFormat to be the parent
     */
    public RWFormat getParentFormat();
}
