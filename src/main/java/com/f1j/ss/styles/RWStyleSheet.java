package com.f1j.ss.styles;

import com.f1j.drawing.theme.RWTheme;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.ss.RWBook;
import com.f1j.ss.RWValidationRule;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Disposable;
import com.f1j.util.Group;
import com.f1j.util.InvalidFileException;
import com.f1j.util.RWSetBuilder;
import com.f1j.util.RWSetIndexer;
import com.f1j.util.RWValueFormat;
import com.f1j.util.StringParser;

import java.util.Collection;

/**
 * This object controls the behavior of all the cells on the worksheet.
 * RWStyles and attributes are read directly from an Excel file; you can refer to
 * the styles by their index number or name, and you can retrieve the
 * attributes. This provides a faster and more efficient way
 * to read individual attributes, but does not protect you from
 * malformed style definitions in the file, and subsequently, the
 * stylesheet.
 * @see RWStyle
 */
public interface RWStyleSheet extends Disposable {

    /**
     * Constant for getting the set of distinct value formats.
     * @see com.f1j.util.RWValueFormat
     */
    public static final int VALUE_FORMAT_SET = 1;
    
    /**
     * Constant for getting the set of distinct borders.
     * @see com.f1j.ss.styles.RWBorder
     */
    public static final int BORDER_SET = 2;
    
    /**
     * Constant for getting the set of distinct fills.
     * @see com.f1j.ss.styles.RWFill
     */
    public static final int FILL_SET = 4;
    
    /**
     * Constant for getting the set of distinct fonts.
     * @see com.f1j.impl.drawing.paint.RWFont
     */
    public static final int FONT_SET = 8;
    
    /**
     * Constant for getting the set of distinct validation rules.
     * @see com.f1j.ss.RWValidationRule
     */
    public static final int VALIDATION_RULE_SET = 16;
    
    /**
     * Constant for getting the set of distinct style formats.
     * @see com.f1j.ss.styles.RWFormat
     */
    public static final int STYLE_FORMAT_SET = 32;
    
    /**
     * Constant for getting the set of distinct cell formats.
     * @see com.f1j.ss.styles.RWFormat
     */
    public static final int CELL_FORMAT_SET = 64;
    
    /**
     * Constant for getting the set of distinct differential formats.
     * @see com.f1j.ss.styles.RWDifferentialFormat
     */
    public static final int DIFFERENTIAL_FORMAT_SET = 128;
    
    /**
     * Constant for getting all sets.
     */
    public static final int ALL_SETS = -1;

    /**
     * Gets the lock group.
     * @return the group
     */
    public Group getGroup();

    /**
     * Gets the workbook.
     * @return the workbook
     */
    public RWBook getBook();

    /**
     * Starts building the requested sets.
     * @param setMask a mask of the sets
     * @param force whether a new builder should be started even if one is already started
     */
    public void startBuilders(int setMask, boolean force);

    /**
     * Start indexing the requested sets.
     * @param setMask a mask of the sets
     * @param force whether a new indexer should be started even if one is already started
     */
    public void startIndexers(int setMask, boolean force);

    /**
     * Gets the value format set builder.
     * @return the value format set builder
     */
    public RWSetBuilder<RWValueFormat> getValueFormatBuilder();

    /**
     * Parses a value format.
     * @param sp a string parser
     * @param localeInfo the locale specific formatting
     * @return a new value format, or {@code null} if a value format cannot be parsed from the string parser
     */
    public RWValueFormat parseValueFormat(StringParser sp, BasicLocaleInfo localeInfo);
    
    /**
     * Creates the string representation of a value format.
     * @param valueFormat the value format
     * @param localeInfo the locale specific formatting
     * @return the character buffer
     */
    public CharBuffer unparseValueFormat(RWValueFormat valueFormat, BasicLocaleInfo localeInfo);

    /**
     * Gets the value format set indexer.
     * @return the value format set indexer
     */
    public RWSetIndexer<RWValueFormat> getValueFormatIndexer();

    /**
     * Gets the border set builder.
     * @return the border set builder
     */
    public RWSetBuilder<RWBorder> getBorderBuilder();

    /**
     * Gets the border set indexer.
     * @return the border set indexer
     */
    public RWSetIndexer<RWBorder> getBorderIndexer();

    /**
     * Gets the fill set builder.
     * @return the fill set builder
     */
    public RWSetBuilder<RWFill> getFillBuilder();

    /**
     * Gets the fill set indexer.
     * @return the fill set indexer
     */
    public RWSetIndexer<RWFill> getFillIndexer();

    /**
     * Gets the font set builder.
     * @return the font set builder
     */
    public RWSetBuilder<RWFont> getFontBuilder();

    /**
     * Gets the font set indexer.
     * @return the font set indexer
     */
    public RWSetIndexer<RWFont> getFontIndexer();

    /**
     * Gets the validation rule set builder.
     * @return the validation rule set builder
     */
    public RWSetBuilder<RWValidationRule> getValidationRuleBuilder();

    /**
     * Gets the validation rule set indexer.
     * @return the validation rule set indexer
     */
    public RWSetIndexer<RWValidationRule> getValidationRuleIndexer();

    /**
     * Gets the style format set builder.
     * @return the style format set builder
     */
    public RWSetBuilder<RWFormat> getStyleFormatBuilder();

    /**
     * Gets the style format set indexer.
     * @return the style format set indexer
     */
    public RWSetIndexer<RWFormat> getStyleFormatIndexer();

    /**
     * Gets the cell format set builder.
     * @return the cell format set builder
     */
    public RWSetBuilder<RWFormat> getCellFormatBuilder();

    /**
     * Gets the cell format set indexer.
     * @return the cell format set indexer
     */
    public RWSetIndexer<RWFormat> getCellFormatIndexer();

    /**
     * Gets the differential format set builder.
     * @return the differential format set builder
     */
    public RWSetBuilder<RWDifferentialFormat> getDifferentialFormatBuilder();

    /**
     * Gets the differential format set indexer.
     * @return the differential format set indexer
     */
    public RWSetIndexer<RWDifferentialFormat> getDifferentialFormatIndexer();

    /**
     * Returns the palette source for this stylesheet.
     * @return an object implementing the PaletteSource interface for this stylesheet
     */
    public PaletteSource getPaletteSource();

    /**
     * Creates a theme.
     * @return a new theme
     */
    public RWTheme createTheme();

    /**
     * Creates a border.
     * @return a new border
     */
    public RWBorder createBorder();

    /**
     * Creates a pattern fill.
     * @return a new pattern fill
     */
    public RWPatternFill createPatternFill();

    /**
     * Creates a font.
     * @return a new font
     */
    public RWFont createFont();

    /**
     * Creates a cell/style format.
     * @return a new cell/style format
     */
    public RWFormat createFormat();

    /**
     * Creates a differential format.
     * @return a new differential format
     */
    public RWDifferentialFormat createDifferentialFormat();
    
    /**
     * Creates a validation rule.
     * @param mnemonic the rule mnemonic, or {@code 0} for a default rule
     * @return a new validation rule
     */
    public RWValidationRule createValidationRule(int mnemonic);
    
    /**
     *
     * @return the stylesheet wide default <code>ValidationRule</code>
     */
    public RWValidationRule getDefaultValidationRule();
    
    /**
     * Creates a new named style.
     * @param name the name of the style
     * @return a new RWStyle
     */
    public RWStyle createStyle(String name);

    /**
     * Gets the named built-in style.
     * Creates a new instance of RWStyle and adds it to the internal style set. The style has the
     * appropriate name for a built-in style and appropriate outline level for a level style.
     * @param builtInStyle the built-in style enum
     */
    public RWStyle createStyle(BuiltInStyleImpl builtInStyle);

    /**
     * Gets the named built-in style with outline level.
     * The outline level applies to "RowLevel" and "ColLevel" styles only.
     * Creates a new instance of RWStyle and adds it to the internal style set. The style has the
     * appropriate name for a built-in style and appropriate outline level for a level style.
     * @param builtInStyle the built-in style enum
     * @param outlineLevel the outline level, 1-7
     * @return the named, built-in style and matching outline levelstyle
     */
    public RWStyle createStyle(BuiltInStyleImpl builtInStyle, int outlineLevel);

    /**
     * Assigns a new style.
     * The default Normal built in style is changed according to the
     * specified style object.
     * @param styleIndex the index of the cell style to be edited.
     * @param style the style object containing new properties
     * @return a new format representing an underlying style modified by style values
     */
    public RWFormat setStyle(int styleIndex, RWStyle style) throws InvalidFileException;

    /**
     * Gets all named styles. 
     * @return all named styles
     */
    public Collection<RWStyle> getStyles();

    /**
     * Gets the format that the specified style corresponds to. 
     * @return the format that the specified style corresponds to
     */
    public RWFormat getStyleFormat(RWStyle style);

    /**
     * Sets the used flag for the style.
     */
    public void setUsed();

    /**
     * Sets the palette to the legacy palette.
     */
    public void setPaletteToLegacy();

    /**
     * Sets the palette to the themed palette.
     */
    public void setPaletteToThemed();

    /**
     * Sets a custom palette entry to the desired color.
     * @param index the index of the entry to modify, specified in zero-based
     *     form,
     * @param rgb the RGB representation of the color
     */
    public void setRGBPaletteValue(int index, int rgb);

    /**
     * Gets the flag that the palette is standard.
     * @return whether the palette is standard.
     */
    public boolean isStandardPalette();

    /**
     * Gets the flag that the palette is themed.
     * @return whether the palette is themed.
     */
    public boolean isThemedPalette();

    /**
     * Gets an RGB representation of the color specified by index into the palette.
     * @param index the index of the palette entry
     * @return the red, green, and blue components of the color
     */
    public int getRGB(int index);
}
