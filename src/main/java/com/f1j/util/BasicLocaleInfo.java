package com.f1j.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * The number and date conventions of one locale pair: the separators, the currency and how it is
 * placed, and the AM/PM marker. m_lcidFormat is the locale of the formats and m_lcidUI the locale
 * of the user interface. The fields are read as they are; cloneCurrency makes a copy with another
 * currency.
 */
public class BasicLocaleInfo implements Cloneable {

    public final int m_lcidFormat;
    public final int m_lcidUI;

    /** True where lengths are measured in centimetres rather than inches. */
    public boolean m_bMetric;

    public CharToken m_ctDecimalSeparator;
    public CharToken m_ctThousandsSeparator;
    public CharToken m_ctListSeparator;
    public CharToken m_ctDateSeparator;
    public CharToken m_ctTimeSeparator;
    public CharToken m_ctArrayColSeparator;
    public CharToken m_ctArrayRowSeparator;
    /** Marks the next character of a format as literal text. */
    public CharToken m_ctUserEscape;
    /** Splits the items of an AutoFill list; an empty list reads ";". */
    public CharToken m_ctAutoFillSeparator;
    /** The list separator as an array, as the weight table takes it. */
    public char[] m_listSepAsArray;

    /** The AM/PM marker of the formats, such as "AM/PM". */
    public StringToken m_stAMPM;
    public StringToken m_stCurrencySymbol;
    public int m_nCurrencyDecimalPlaces;
    /**
     * Whether the currency symbol follows the number: [0] for positive amounts, [1] for negative
     * ones.
     */
    public boolean[] m_currencySymbolOnRight = new boolean[2];
    /** Whether a space stands between the currency symbol and the number, as m_currencySymbolOnRight. */
    public boolean[] m_currencySpace = new boolean[2];
    /** Whether negative amounts are shown in parentheses rather than with a minus sign. */
    public boolean m_bNegativeParentheses;

    /** The calendar: 0 Gregorian, 6 Republic of China era, 8 Japanese era. */
    public int m_eDateTimeType;

    /**
     * Reads the conventions of locale. group gives the weight table of the tokens; it may be
     * null.
     */
    public BasicLocaleInfo(final Group group, final int lcidFormat, final int lcidUI, final java.util.Locale locale) {
        m_lcidFormat = lcidFormat;
        m_lcidUI = lcidUI;

        final DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(locale);
        final char decimal = dfs.getDecimalSeparator();
        char thousands = dfs.getGroupingSeparator();
        // A no-break space groups digits in some locales; a plain space reads and writes the same.
        if (thousands == '\u00a0' || thousands == '\u202f')
            thousands = ' ';
        m_ctDecimalSeparator = new CharToken(group, decimal);
        m_ctThousandsSeparator = new CharToken(group, thousands);

        // Where the comma is the decimal separator, lists are separated by semicolons, and the
        // columns of an array by periods.
        final boolean bCommaDecimal = decimal == ',';
        final char listSep = bCommaDecimal ? ';' : ',';
        m_ctListSeparator = new CharToken(group, listSep);
        m_listSepAsArray = new char[] { listSep };
        m_ctArrayColSeparator = new CharToken(group, bCommaDecimal ? '.' : ',');
        m_ctArrayRowSeparator = new CharToken(group, ';');
        m_ctUserEscape = new CharToken(group, '\\');
        m_ctAutoFillSeparator = new CharToken(group, ';');

        final String datePattern = toPattern(DateFormat.getDateInstance(DateFormat.SHORT, locale));
        final String timePattern = toPattern(DateFormat.getTimeInstance(DateFormat.SHORT, locale));
        m_ctDateSeparator = new CharToken(group, firstSeparator(datePattern, '/'));
        m_ctTimeSeparator = new CharToken(group, firstSeparator(timePattern, ':'));

        final String[] ampm = java.text.DateFormatSymbols.getInstance(locale).getAmPmStrings();
        m_stAMPM = new StringToken(group, ampm[0] + '/' + ampm[1]);

        m_stCurrencySymbol = new StringToken(group, dfs.getCurrencySymbol());
        m_nCurrencyDecimalPlaces = 2;
        final NumberFormat cf = NumberFormat.getCurrencyInstance(locale);
        if (cf instanceof DecimalFormat) {
            final DecimalFormat df = (DecimalFormat) cf;
            m_nCurrencyDecimalPlaces = df.getMinimumFractionDigits();
            readCurrencyPlacement(df.getPositivePrefix(), df.getPositiveSuffix(), 0);
            readCurrencyPlacement(df.getNegativePrefix(), df.getNegativeSuffix(), 1);
            m_bNegativeParentheses = df.getNegativePrefix().indexOf('(') >= 0;
        }
        // A locale that names no currency, such as a language alone, shows the dollar sign where
        // its patterns place the generic one.
        if ("XXX".equals(dfs.getInternationalCurrencySymbol()))
            m_stCurrencySymbol = new StringToken(group, "$");

        final String country = locale.getCountry();
        m_bMetric = !("US".equals(country) || "LR".equals(country) || "MM".equals(country));

        if ("JP".equals(locale.getVariant()))
            m_eDateTimeType = 8;
    }

    private static String toPattern(final DateFormat format) {
        return format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "";
    }

    /**
     * Returns the first character of pattern that is neither a letter, a space nor a quote, or
     * dflt if there is none.
     */
    private static char firstSeparator(final String pattern, final char dflt) {
        for (int i = 0; i < pattern.length(); i++) {
            final char c = pattern.charAt(i);
            if (!Character.isLetter(c) && !Character.isWhitespace(c) && c != '\'')
                return c;
        }
        return dflt;
    }

    /**
     * The currency follows the number when the prefix holds no currency text but the suffix
     * does.
     */
    private void readCurrencyPlacement(final String prefix, final String suffix, final int n) {
        final String symbol = new String(m_stCurrencySymbol.m_chars);
        final boolean bRight = suffix.indexOf(symbol) >= 0 && prefix.indexOf(symbol) < 0;
        m_currencySymbolOnRight[n] = bRight;
        final String side = bRight ? suffix : prefix;
        final int at = side.indexOf(symbol);
        m_currencySpace[n] = at >= 0 && (bRight ? at > 0 && Character.isSpaceChar(side.charAt(at - 1))
            : at + symbol.length() < side.length() && Character.isSpaceChar(side.charAt(at + symbol.length())));
    }

    /**
     * Returns a copy of these conventions with another currency: its symbol, decimal places,
     * whether a space separates it from positive and from negative amounts, and its placement, 1
     * after the number and 2 before it.
     */
    public BasicLocaleInfo cloneCurrency(final StringToken symbol, final int nDecimalPlaces,
            final boolean bPositiveSpace, final boolean bNegativeSpace, final int nPlacement) {
        final BasicLocaleInfo copy;
        try {
            copy = (BasicLocaleInfo) clone();
        }
        catch (final CloneNotSupportedException e) {
            throw new F1InternalError(e);
        }
        copy.m_stCurrencySymbol = symbol;
        copy.m_nCurrencyDecimalPlaces = nDecimalPlaces;
        copy.m_currencySpace = new boolean[] { bPositiveSpace, bNegativeSpace };
        copy.m_currencySymbolOnRight = new boolean[] { nPlacement == 1, nPlacement == 1 };
        return copy;
    }

    // Text of amounts ---------------------------------------------------------------

    private String getCurrencyText() {
        return new String(m_stCurrencySymbol.m_chars);
    }

    /**
     * Appends what comes before a currency amount: the symbol, where it leads. n is 0 for
     * positive amounts and 1 for negative ones.
     */
    public void appendCurrencyPrefix(final FormatBuffer buffer, final int n) {
        if (!m_currencySymbolOnRight[n]) {
            buffer.append(getCurrencyText());
            if (m_currencySpace[n])
                buffer.append(' ');
        }
    }

    /**
     * Appends what comes after a currency amount: the symbol, where it follows.
     */
    public void appendCurrencySuffix(final FormatBuffer buffer, final int n) {
        if (m_currencySymbolOnRight[n]) {
            if (m_currencySpace[n])
                buffer.append(' ');
            buffer.append(getCurrencyText());
        }
    }

    /**
     * Appends what comes before a negative amount, with the currency if bCurrency.
     */
    public void appendNegPrefix(final FormatBuffer buffer, final boolean bCurrency) {
        buffer.append(m_bNegativeParentheses ? '(' : '-');
        if (bCurrency)
            appendCurrencyPrefix(buffer, 1);
    }

    /**
     * Appends what comes after a negative amount, with the currency if bCurrency.
     */
    public void appendNegSuffix(final FormatBuffer buffer, final boolean bCurrency) {
        if (bCurrency)
            appendCurrencySuffix(buffer, 1);
        if (m_bNegativeParentheses)
            buffer.append(')');
    }

    // Format codes of amounts -----------------------------------------------------------

    /**
     * The currency symbol quoted for a format code.
     */
    private String getQuotedCurrency() {
        return '"' + getCurrencyText() + '"';
    }

    /**
     * Returns the part of a format code before a positive number: the currency if bCurrency and
     * it leads, and for an accounting format the alignment and the fill.
     */
    public String getPosPrefix(final boolean bCurrency, final boolean bAccounting) {
        final StringBuilder sb = new StringBuilder();
        if (bAccounting)
            sb.append(getAccountingAlignPrefix());
        if (bCurrency && !m_currencySymbolOnRight[0]) {
            sb.append(getQuotedCurrency());
            if (m_currencySpace[0])
                sb.append("\\ ");
        }
        if (bAccounting)
            sb.append("* ");
        return sb.toString();
    }

    /**
     * Returns the part of a format code after a positive number. Where negative numbers are in
     * parentheses, it leaves room for one so that the digits line up.
     */
    public String getPosSuffix(final boolean bCurrency, final boolean bAccounting) {
        final StringBuilder sb = new StringBuilder();
        if (bCurrency && m_currencySymbolOnRight[0]) {
            if (m_currencySpace[0])
                sb.append("\\ ");
            sb.append(getQuotedCurrency());
        }
        if (bAccounting || m_bNegativeParentheses)
            sb.append(getAccountingAlignSuffix());
        return sb.toString();
    }

    /**
     * Returns the part of a format code before a negative number.
     */
    public String getNegPrefix(final boolean bCurrency, final boolean bAccounting) {
        final StringBuilder sb = new StringBuilder();
        if (bAccounting)
            sb.append(getAccountingAlignPrefix());
        if (bCurrency && !m_currencySymbolOnRight[1]) {
            if (!m_bNegativeParentheses && !bAccounting)
                sb.append("\\-");
            sb.append(getQuotedCurrency());
            if (m_currencySpace[1])
                sb.append("\\ ");
        }
        if (bAccounting)
            sb.append("* ");
        if (m_bNegativeParentheses)
            sb.append("\\(");
        else if (bAccounting || !bCurrency || m_currencySymbolOnRight[1])
            sb.append("\\-");
        return sb.toString();
    }

    /**
     * Returns the part of a format code after a negative number.
     */
    public String getNegSuffix(final boolean bCurrency, final boolean bAccounting) {
        final StringBuilder sb = new StringBuilder();
        if (m_bNegativeParentheses)
            sb.append("\\)");
        if (bCurrency && m_currencySymbolOnRight[1]) {
            if (m_currencySpace[1])
                sb.append("\\ ");
            sb.append(getQuotedCurrency());
        }
        if (bAccounting && !m_bNegativeParentheses)
            sb.append(getAccountingAlignSuffix());
        return sb.toString();
    }

    /**
     * Returns the room an accounting format leaves before a number, the width of the character
     * that opens a negative amount.
     */
    public String getAccountingAlignPrefix() {
        return m_bNegativeParentheses ? "_(" : "_-";
    }

    /**
     * Returns the room an accounting format leaves after a number.
     */
    public String getAccountingAlignSuffix() {
        return m_bNegativeParentheses ? "_)" : "_-";
    }
}
