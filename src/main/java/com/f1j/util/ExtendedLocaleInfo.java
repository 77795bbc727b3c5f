package com.f1j.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;

import com.f1j.util.datetime.InputFormat;
import com.f1j.util.datetime.InputToken;

/**
 * BasicLocaleInfo together with what formatting and reading dates and numbers needs besides: the
 * names of months and days, the standard value formats and the patterns that typed dates and
 * times are read by.
 *
 * The standard value formats are indexed by their standard id. Their text is written with '.' as
 * the decimal and ',' as the thousands separator, as the locale 1610612736 reads it.
 */
public class ExtendedLocaleInfo extends BasicLocaleInfo {

    /** The number of standard value formats. */
    private static final int kValueFormats = 50;

    /** The reserved ids, which are not offered. */
    private static final int kFirstHidden = 23;
    private static final int kLastHidden = 36;

    /** The standard ids whose text depends on the locale, so a file holds them. */
    private static final int[] kLocaleValueFormats = { 5, 6, 7, 8, 41, 42, 43, 44 };

    public final String[] m_valueFormats = new String[kValueFormats];
    public final boolean[] m_valueFormatHidden = new boolean[kValueFormats];
    public final boolean[] m_valueFormatIsCurrency = new boolean[kValueFormats];
    public final int[] m_valueFormatsToWrite = kLocaleValueFormats.clone();

    /** The patterns typed dates and times are read by, tried in order. */
    public final ConstArray<InputFormat> m_dateTimeInputFormats = new ConstArray<InputFormat>(InputFormat.class);
    /** The words of typed dates and times, longest first. */
    public final Array<InputToken> m_dateTimeInputTokens = new Array<InputToken>(InputToken.class);

    private final String[] m_longMonthNames;
    private final String[] m_shortMonthNames;
    private final String[] m_longDayNames;
    private final String[] m_shortDayNames;
    private final String[] m_altLongDayNames;
    private final String[] m_altShortDayNames;
    private final boolean m_b12Hour;

    public ExtendedLocaleInfo(final Group group, final int lcidFormat, final int lcidUI, final java.util.Locale locale) {
        super(group, lcidFormat, lcidUI, locale);

        final DateFormatSymbols dfs = DateFormatSymbols.getInstance(locale);
        m_longMonthNames = dfs.getMonths();
        m_shortMonthNames = dfs.getShortMonths();
        m_longDayNames = dfs.getWeekdays();
        m_shortDayNames = dfs.getShortWeekdays();
        // The Far East day names are those of the locale where it has them, else the Japanese.
        final String language = locale.getLanguage();
        final DateFormatSymbols farEast = "ja".equals(language) || "zh".equals(language) || "ko".equals(language)
            ? dfs : DateFormatSymbols.getInstance(java.util.Locale.JAPANESE);
        m_altLongDayNames = farEast.getWeekdays();
        m_altShortDayNames = farEast.getShortWeekdays();

        final DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        m_b12Hour = time instanceof SimpleDateFormat && ((SimpleDateFormat) time).toPattern().indexOf('a') >= 0;

        initValueFormats(getDateOrder(locale));
        initInputFormats(getDateOrder(locale));
        initInputTokens(group, dfs);
    }

    /**
     * Returns the order of day, month and year in the locale's short dates, as "DMY", "MDY" or
     * "YMD".
     */
    private static String getDateOrder(final java.util.Locale locale) {
        final DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        final String pattern = date instanceof SimpleDateFormat ? ((SimpleDateFormat) date).toPattern() : "";
        final int d = pattern.indexOf('d');
        final int m = pattern.indexOf('M');
        final int y = pattern.indexOf('y');
        if (y >= 0 && (m < 0 || y < m) && (d < 0 || y < d))
            return "YMD";
        if (d >= 0 && m >= 0 && d < m)
            return "DMY";
        return "MDY";
    }

    private void initValueFormats(final String order) {
        final String shortDate = "YMD".equals(order) ? "yy/m/d" : "DMY".equals(order) ? "d/m/yy" : "m/d/yy";
        m_valueFormats[0] = "General";
        m_valueFormats[1] = "0";
        m_valueFormats[2] = "0.00";
        m_valueFormats[3] = "#,##0";
        m_valueFormats[4] = "#,##0.00";
        m_valueFormats[5] = numberFormat(true, "#,##0", false);
        m_valueFormats[6] = numberFormat(true, "#,##0", true);
        m_valueFormats[7] = numberFormat(true, "#,##0.00", false);
        m_valueFormats[8] = numberFormat(true, "#,##0.00", true);
        m_valueFormats[9] = "0%";
        m_valueFormats[10] = "0.00%";
        m_valueFormats[11] = "0.00E+00";
        m_valueFormats[12] = "# ?/?";
        m_valueFormats[13] = "# ??/??";
        m_valueFormats[14] = shortDate;
        m_valueFormats[15] = "d-mmm-yy";
        m_valueFormats[16] = "d-mmm";
        m_valueFormats[17] = "mmm-yy";
        m_valueFormats[18] = "h:mm AM/PM";
        m_valueFormats[19] = "h:mm:ss AM/PM";
        m_valueFormats[20] = "h:mm";
        m_valueFormats[21] = "h:mm:ss";
        m_valueFormats[22] = shortDate + " h:mm";
        for (int i = kFirstHidden; i <= kLastHidden; i++) {
            m_valueFormats[i] = "General";
            m_valueFormatHidden[i] = true;
        }
        m_valueFormats[37] = numberFormat(false, "#,##0", false);
        m_valueFormats[38] = numberFormat(false, "#,##0", true);
        m_valueFormats[39] = numberFormat(false, "#,##0.00", false);
        m_valueFormats[40] = numberFormat(false, "#,##0.00", true);
        m_valueFormats[41] = accountingFormat(false, "#,##0", "\"-\"");
        m_valueFormats[42] = accountingFormat(true, "#,##0", "\"-\"");
        m_valueFormats[43] = accountingFormat(false, "#,##0.00", "\"-\"??");
        m_valueFormats[44] = accountingFormat(true, "#,##0.00", "\"-\"??");
        m_valueFormats[45] = "mm:ss";
        m_valueFormats[46] = "[h]:mm:ss";
        m_valueFormats[47] = "mm:ss.0";
        m_valueFormats[48] = "##0.0E+0";
        m_valueFormats[49] = "@";
        m_valueFormatIsCurrency[5] = m_valueFormatIsCurrency[6] = true;
        m_valueFormatIsCurrency[7] = m_valueFormatIsCurrency[8] = true;
        m_valueFormatIsCurrency[42] = m_valueFormatIsCurrency[44] = true;
    }

    private String numberFormat(final boolean bCurrency, final String digits, final boolean bRed) {
        return getPosPrefix(bCurrency, false) + digits + getPosSuffix(bCurrency, false) + ';'
            + (bRed ? "[Red]" : "") + getNegPrefix(bCurrency, false) + digits + getNegSuffix(bCurrency, false);
    }

    private String accountingFormat(final boolean bCurrency, final String digits, final String zero) {
        return getPosPrefix(bCurrency, true) + digits + getPosSuffix(bCurrency, true) + ';'
            + getNegPrefix(bCurrency, true) + digits + getNegSuffix(bCurrency, true) + ';'
            + getPosPrefix(bCurrency, true) + zero + getPosSuffix(bCurrency, true) + ';'
            + getAccountingAlignPrefix() + '@' + getAccountingAlignSuffix();
    }

    /**
     * The date patterns follow the locale's order of day, month and year; each names the standard
     * format a date read by it gets. Where two patterns read the same tokens, the first whose
     * values fit wins.
     */
    private void initInputFormats(final String order) {
        if ("YMD".equals(order)) {
            addInputFormat("Y/M/D", 14);
        }
        else if ("DMY".equals(order)) {
            addInputFormat("D/M/Y", 14);
            addInputFormat("D/M", 16);
        }
        else {
            addInputFormat("M/D/Y", 14);
            addInputFormat("M/D", 16);
        }
        addInputFormat("M/Y", 17);
        if (!"YMD".equals(order))
            addInputFormat("Y/M/D", 14);
        addInputFormat("D/[Month]/Y", 15);
        addInputFormat("D/[Month]", 16);
        addInputFormat("D [Month] Y", 15);
        addInputFormat("D [Month]", 16);
        addInputFormat("[Month]/D/Y", 15);
        addInputFormat("[Month] D , Y", 15);
        addInputFormat("[Month] D Y", 15);
        addInputFormat("[Month] D", 16);
        addInputFormat("[Month]/Y", 17);
        addInputFormat("[Month] Y", 17);
        addInputFormat("h:m", 20);
        addInputFormat("h:m:s", 21);
        addInputFormat("h [am/pm]", 18);
        addInputFormat("h:m [am/pm]", 18);
        addInputFormat("h:m:s [am/pm]", 19);
    }

    private void addInputFormat(final String pattern, final int nFormatIndex) {
        m_dateTimeInputFormats.add(new InputFormat(pattern, (short) nFormatIndex));
    }

    /**
     * The words are the long and short month names and the AM and PM markers, with their first
     * letters. A word already taken keeps its first meaning.
     */
    private void initInputTokens(final Group group, final DateFormatSymbols dfs) {
        final WeightTableBase wt = group != null ? group.getWeightTable() : WeightTable.getWeightTable(null);
        final java.util.Set<String> words = new java.util.HashSet<String>();
        for (int i = 0; i < 12; i++) {
            addInputToken(wt, words, m_longMonthNames[i], InputFormat.monthName, i + 1);
            addInputToken(wt, words, m_shortMonthNames[i], InputFormat.monthName, i + 1);
        }
        final String[] ampm = dfs.getAmPmStrings();
        for (int i = 0; i < 2; i++) {
            addInputToken(wt, words, ampm[i], InputFormat.ampm, i);
        }
        for (int i = 0; i < 2; i++) {
            if (ampm[i].length() > 1)
                addInputToken(wt, words, ampm[i].substring(0, 1), InputFormat.ampm, i);
        }
        m_dateTimeInputTokens.sort();
    }

    private void addInputToken(final WeightTableBase wt, final java.util.Set<String> words,
            final String word, final int type, final int value) {
        if (word != null && word.length() > 0 && words.add(word.toLowerCase()))
            m_dateTimeInputTokens.add(new InputToken(wt, word, type, value));
    }

    // Names ------------------------------------------------------------------------------

    /** month runs from 1 to 12. */
    public String getLongMonthName(final short month) {
        return m_longMonthNames[month - 1];
    }

    public String getShortMonthName(final short month) {
        return m_shortMonthNames[month - 1];
    }

    /** weekday runs from 1, Sunday, to 7. */
    public String getLongDayName(final short weekday) {
        return m_longDayNames[weekday];
    }

    public String getShortDayName(final short weekday) {
        return m_shortDayNames[weekday];
    }

    /** The Far East name of the weekday. */
    public String getAltLongDayName(final short weekday) {
        return m_altLongDayNames[weekday];
    }

    public String getAltShortDayName(final short weekday) {
        return m_altShortDayNames[weekday];
    }

    // Formats ------------------------------------------------------------------------------

    /**
     * Returns the standard id of the time format the locale prefers, with or without seconds.
     */
    public short getPreferredTimeFormatIndex(final boolean bSeconds) {
        if (m_b12Hour)
            return (short) (bSeconds ? 19 : 18);
        return (short) (bSeconds ? 21 : 20);
    }

    /**
     * Returns the format of a date axis whose unit is, from 0 to 5, years, months, days, hours,
     * minutes or seconds.
     */
    public String getAutomaticFormat(final short unit) {
        switch (unit) {
        case 0:
            return "yyyy";
        case 1:
            return m_valueFormats[17];
        case 2:
            return m_valueFormats[14];
        case 3:
            return m_valueFormats[22];
        case 4:
            return m_valueFormats[getPreferredTimeFormatIndex(false)];
        default:
            return m_valueFormats[getPreferredTimeFormatIndex(true)];
        }
    }
}
