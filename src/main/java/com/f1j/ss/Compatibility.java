package com.f1j.ss;

import com.f1j.office.CompatibilityMode;

/**
 * This class contains static helper methods that tell which sheet features a compatibility mode
 * allows. The features of this product's own format, which the spreadsheet file formats cannot
 * hold, need the current product mode.
 */
public class Compatibility
{
    /**
     * Returns true if the workbook properties of this product's own format may be edited.
     */
    public static boolean canEditF1WorkbookProperties(CompatibilityMode compatibilityMode)
    {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }

    /**
     * Returns true if the sheet properties of this product's own format may be set.
     */
    public static boolean canFormatF1SheetProperties(CompatibilityMode compatibilityMode)
    {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }

    /**
     * Returns true if the validation rules of this product's own format may be set.
     */
    public static boolean canFormatF1ValidationRules(CompatibilityMode compatibilityMode)
    {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }

    /**
     * Returns true if the row and column headers may be selected as cells.
     */
    public static boolean canSelectHeaders(CompatibilityMode compatibilityMode)
    {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }

    /**
     * Returns true if the text of the row and column headers may be edited.
     */
    public static boolean canEditHeaders(CompatibilityMode compatibilityMode)
    {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }

    /**
     * Returns true if the default fonts are those of the Office 97 file formats.
     */
    public static boolean useExcel5Fonts(CompatibilityMode compatibilityMode)
    {
        return !compatibilityMode.isCompatibleWith(CompatibilityMode.OFFICE_2007);
    }

    /**
     * Returns the number of rows a sheet may have in the given mode: 65536 for the Office 97
     * formats, 1048576 for Office 2007, and every row of a sheet in the current product mode.
     */
    public static int getCompatibleRows(CompatibilityMode compatibilityMode)
    {
        switch (compatibilityMode)
        {
            case OFFICE_97:
                return 65536;
            case OFFICE_2007:
                return 1048576;
            default:
                return 1073741824;
        }
    }

    /**
     * Returns the number of columns a sheet may have in the given mode: 256 for the Office 97
     * formats, 16384 for Office 2007, and every column of a sheet in the current product mode.
     */
    public static int getCompatibleCols(CompatibilityMode compatibilityMode)
    {
        switch (compatibilityMode)
        {
            case OFFICE_97:
                return 256;
            case OFFICE_2007:
                return 16384;
            default:
                return 32768;
        }
    }
}
