/*
 * Declares the number-format contract: two property keys, the format categories, the
 * negative-number styles and the fraction styles as fixed singleton objects, plus getters and
 * setters for each kind of format. Callers compare results such as getFormatType() against these
 * constants, and NumberFormatImpl.getEFormat turns a stored short type code back into the matching
 * EFormat singleton. The keys eFormat and eType are the properties NumberFormatImpl marks as
 * defined or used when its value format changes.
 */
package com.f1j.util;

public interface NumberFormat extends FormatBase {
    // Static Members

    public static final class EProperty extends FormatBase.EProperty {
        /**
         * Static, so a single counter is shared by every EProperty instance rather than kept per
         * object, and nothing here resets it.
         */
        private static int m_nCounter;

        /**
         * Returns the current counter and then advances it, so successive calls on any EProperty
         * instances yield 0, 1, 2 and so on.
         */
        public int getNextPosition() {
            return m_nCounter++;
        }
    }

    /**
     * eFormat tracks the stored value format and eType its category;
     * NumberFormatImpl.setValueFormat defines both together when a format is set and undefines
     * both when it is null.
     */
    public static final EProperty eFormat = new EProperty();
    public static final EProperty eType = new EProperty();

    /**
     * Category carrying a short code; the constants below use codes 0 to 11, and
     * NumberFormatImpl.getEFormat maps codes 0 through 8 back to them and throws for any other
     * code.
     */
    public static final class EFormat extends F1Enum {
        public EFormat(short nValue) {
            super(nValue);
        }
    }

    public static final EFormat eGeneral = new EFormat((short) 0);
    public static final EFormat eNumber = new EFormat((short) 1);
    public static final EFormat eCurrency = new EFormat((short) 2);
    public static final EFormat eDate = new EFormat((short) 3);
    public static final EFormat eTime = new EFormat((short) 4);
    public static final EFormat ePercentage = new EFormat((short) 5);
    public static final EFormat eFraction = new EFormat((short) 6);
    public static final EFormat eScientific = new EFormat((short) 7);
    public static final EFormat eText = new EFormat((short) 8);
    public static final EFormat eAccounting = new EFormat((short) 9);
    public static final EFormat eSpecial = new EFormat((short) 10);
    public static final EFormat eCustom = new EFormat((short) 11);


    /**
     * No code is passed to these constructors, unlike EFormat.
     */
    public static final class ENegative extends F1Enum {
    }

    public static final ENegative eNegativeMinus = new ENegative();
    public static final ENegative eNegativeRed = new ENegative();
    public static final ENegative eNegativeParentheses = new ENegative();
    public static final ENegative eNegativeRedParentheses = new ENegative();


    /**
     * Built like ENegative, with no code passed to the constructor.
     */
    public static final class EFraction extends F1Enum {
    }

    public static final EFraction eFractionOneDigit = new EFraction();
    public static final EFraction eFractionTwoDigits = new EFraction();
    public static final EFraction eFractionThreeDigits = new EFraction();
    public static final EFraction eFractionHalves = new EFraction();
    public static final EFraction eFractionQuarters = new EFraction();
    public static final EFraction eFractionEighths = new EFraction();
    public static final EFraction eFractionSixteenths = new EFraction();
    public static final EFraction eFractionTenths = new EFraction();
    public static final EFraction eFractionHundredths = new EFraction();

    // Public Methods

    public abstract String getCustomFormat();

    public abstract String getCustomFormatLocal();

    public abstract int getDecimalPlaces();

    /**
     * Declared to throw F1Exception; NumberFormatImpl's version lets getEFormat's exception
     * through when the stored type code has no matching constant.
     */
    public abstract NumberFormat.EFormat getFormatType() throws F1Exception;

    public abstract NumberFormat.EFraction getFractionFormat();

    public abstract NumberFormat.ENegative getNegativeStyle();

    public abstract String[] getPresetCurrencyLocales();

    public abstract int getPresetDateFormat();

    public abstract String[] getPresetDateFormatSamples();

    public abstract String[] getPresetDateFormatSamples(int index);

    public abstract int getPresetLocale();

    public abstract int getPresetLocaleIndex(java.util.Locale locale);

    public abstract String[] getPresetLocales();

    public abstract int getPresetSpecialFormat();

    public abstract String[] getPresetSpecialFormatSamples();

    public abstract String[] getPresetSpecialFormatSamples(int index);

    public abstract int getPresetTimeFormat();

    public abstract String[] getPresetTimeFormatSamples();

    public abstract String[] getPresetTimeFormatSamples(int index);

    /**
     * NumberFormatImpl stores and returns this value unchanged; its set method also replaces it.
     */
    public abstract Value getValueFormatSampleValue();

    public abstract void setValueFormatSampleValue(Value sampleValue);

    public abstract void setAccountingFormat(int decimalPlaces);

    public abstract void setAccountingFormat(int decimalPlaces, int locale);

    public abstract void setCurrencyFormat(int decimalPlaces, NumberFormat.ENegative negativeStyle);

    public abstract void setCurrencyFormat(int decimalPlaces, NumberFormat.ENegative negativeStyle, int locale);

    /**
     * Pairs with getCustomFormat; in NumberFormatImpl the Local variants differ only in which
     * BasicLocaleInfo the group supplies for parsing and printing, and a pattern that fails to
     * parse raises F1NumberFormatException.
     */
    public abstract void setCustomFormat(String format)
            throws F1NumberFormatException,
            F1Exception;

    public abstract void setCustomFormatLocal(String format)
            throws F1NumberFormatException,
            F1Exception;

    public abstract void setFixedFormat(int decimalPlaces, NumberFormat.ENegative negativeStyle, boolean thousands);

    public abstract void setFractionFormat(NumberFormat.EFraction fractionType);

    public abstract void setGeneralFormat();

    public abstract void setPercentFormat(int decimalPlaces);

    public abstract void setPresetDateFormat(int format);

    public abstract void setPresetDateFormat(int format, int locale);

    public abstract void setPresetSpecialFormat(int format);

    public abstract void setPresetSpecialFormat(int format, int locale);

    public abstract void setPresetTimeFormat(int format);

    public abstract void setPresetTimeFormat(int format, int locale);

    public abstract void setScientificFormat(int decimalPlaces);

    public abstract void setTextFormat();
}
