package com.f1j.stdgui.tools;

import com.f1j.util.Group;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Converts measures shown in the dialogs between units: 1 centimetres, 2 inches, 3 twips and 4
 * points. Values are shown with the decimal places set and in the number format of the group's
 * locale; parseInput leaves the value read in m_rResult. The units the user chose last tell
 * whether measures are shown metric by default.
 */
public class Units
{
    protected final Group m_group;
    private int m_nDecimalPlaces = 2;
    /** Measures are shown in inches in the United States and metric elsewhere, until chosen. */
    private static boolean s_bMetric = !"US".equals(java.util.Locale.getDefault().getCountry());

    /** The value read by the last parseInput, in the units asked for. */
    public double m_rResult;

    public Units(Group group) {
        m_group = group;
    }

    public void setDecimalPlaces(int nDecimalPlaces) {
        m_nDecimalPlaces = nDecimalPlaces;
    }

    /**
     * Remembers whether the units the user chose are metric.
     */
    public void setMetric(short units) {
        s_bMetric = units == 1;
    }

    /**
     * Centimetres if measures are metric, otherwise inches.
     */
    public short getDefaultUnits() {
        return s_bMetric ? (short) 1 : (short) 2;
    }

    /**
     * How many twips one of the units is.
     */
    private static double twipsPer(short units) {
        switch (units) {
            case 1: return 1440 / 2.54;
            case 2: return 1440;
            case 4: return 20;
            default: return 1;
        }
    }

    public double convertValue(double value, short fromUnits, short toUnits) {
        return fromUnits == toUnits ? value : value * twipsPer(fromUnits) / twipsPer(toUnits);
    }

    private NumberFormat getNumberFormat() {
        NumberFormat nf = NumberFormat.getNumberInstance(m_group == null
            ? java.util.Locale.getDefault() : m_group.getJavaFormatLocale());
        nf.setGroupingUsed(false);
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(m_nDecimalPlaces);
        return nf;
    }

    /**
     * Shows a value given in valueUnits in displayUnits.
     */
    public String format(double value, short displayUnits, short valueUnits) {
        return getNumberFormat().format(convertValue(value, valueUnits, displayUnits));
    }

    /**
     * Reads text given in displayUnits into m_rResult, in resultUnits. Returns false, leaving
     * m_rResult as it was, if the text is not a number.
     */
    public boolean parseInput(String text, short displayUnits, short resultUnits) {
        String s = text == null ? "" : text.trim();
        ParsePosition pos = new ParsePosition(0);
        Number n = getNumberFormat().parse(s, pos);
        if (n == null || s.length() == 0 || pos.getIndex() != s.length())
            return false;
        m_rResult = convertValue(n.doubleValue(), displayUnits, resultUnits);
        return true;
    }

    /**
     * Shows text given in fromUnits in toUnits; text that is not a number is left as it is.
     */
    public String convertText(String text, short fromUnits, short toUnits) {
        double saved = m_rResult;
        try {
            if (!parseInput(text, fromUnits, toUnits))
                return text;
            return getNumberFormat().format(m_rResult);
        } finally {
            m_rResult = saved;
        }
    }
}
