package com.f1j.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Turns a double into the decimal digits that formats show: the integer digits (m_left, empty for
 * a number below 1), the decimals (m_right) and, in scientific form, the exponent (m_exponent),
 * with the signs apart. getFractionInfo turns it into a whole number and a fraction instead.
 *
 * The value is first rounded to the given number of significant digits, which removes the noise of
 * binary fractions; the digits are then rounded half away from zero.
 */
public class DoubleToDigits {

    /** The significant digits a double holds. */
    private static final int kDefaultPrecision = 15;

    public final CharBuffer m_left = new CharBuffer();
    public final CharBuffer m_right = new CharBuffer();
    public final CharBuffer m_exponent = new CharBuffer();
    public boolean m_bNegative;
    public boolean m_bNegativeExponent;

    public double m_nFractionInteger;
    public double m_nFractionNumerator;
    public double m_nFractionDenominator;

    public DoubleToDigits() {
    }

    /**
     * Splits value into digits.
     *
     * @param value the number; its sign goes to m_bNegative
     * @param nRight the decimals wanted; in scientific form, all the digits of the mantissa
     * @param nMaxLeft the integer digits beyond which the scientific form is used, 0 to use it
     *        always, -1 never; a number too small to show in nMaxLeft - 2 decimals uses it too
     * @param nPrecision the significant digits
     * @param bTrim whether trailing zero decimals are dropped
     * @param nMantissaLeft the integer digits of a scientific mantissa, at least 1
     */
    public void doubleToDigits(final double value, final int nRight, final int nMaxLeft,
            final int nPrecision, final boolean bTrim, final int nMantissaLeft) {
        m_left.clear();
        m_right.clear();
        m_exponent.clear();
        m_bNegative = value < 0.0;
        m_bNegativeExponent = false;

        final double abs = Math.abs(value);
        if (Double.isNaN(abs) || Double.isInfinite(abs)) {
            m_left.append(Double.isNaN(abs) ? "NaN" : "Infinity");
            return;
        }
        final BigDecimal exact = new BigDecimal(abs);
        final BigDecimal rounded = abs == 0.0 ? BigDecimal.ZERO
            : exact.round(new MathContext(Math.max(1, nPrecision), RoundingMode.HALF_EVEN));
        final int nExp = abs == 0.0 ? 0 : rounded.precision() - rounded.scale() - 1;

        final boolean bScientific = nMaxLeft == 0
            || (nMaxLeft > 0 && abs != 0.0 && (nExp + 1 > nMaxLeft || nExp < -(nMaxLeft - 2)));
        if (bScientific)
            scientific(rounded, nRight, nPrecision, bTrim, Math.max(1, nMantissaLeft));
        else
            plain(rounded, nRight, bTrim);
    }

    private void plain(final BigDecimal rounded, final int nRight, final boolean bTrim) {
        final String s = rounded.setScale(Math.max(0, nRight), RoundingMode.HALF_UP).toPlainString();
        final int dot = s.indexOf('.');
        final String left = dot < 0 ? s : s.substring(0, dot);
        if (!"0".equals(left))
            m_left.append(left);
        if (dot >= 0)
            m_right.append(bTrim ? trimZeros(s.substring(dot + 1)) : s.substring(dot + 1));
    }

    private void scientific(BigDecimal rounded, final int nRight, final int nPrecision,
            final boolean bTrim, final int nLeft) {
        final int nDigits = Math.max(nLeft, Math.min(nRight, nPrecision));
        int nExp = 0;
        String digits;
        if (rounded.signum() == 0) {
            digits = "";
        }
        else {
            rounded = rounded.round(new MathContext(nDigits, RoundingMode.HALF_UP));
            nExp = rounded.precision() - rounded.scale() - 1;
            digits = rounded.unscaledValue().toString();
        }
        final StringBuilder sb = new StringBuilder(digits);
        while (sb.length() < nDigits)
            sb.append('0');
        digits = sb.substring(0, nDigits);

        final int nExponent = nExp - (nLeft - 1);
        m_bNegativeExponent = nExponent < 0;
        m_exponent.append(Integer.toString(Math.abs(nExponent)));

        final String left = digits.substring(0, nLeft);
        // Leading zeros of the mantissa are not digits of it; a zero mantissa keeps one.
        int i = 0;
        while (i < left.length() - 1 && left.charAt(i) == '0')
            ++i;
        m_left.append(left.substring(i));
        final String right = digits.substring(nLeft);
        m_right.append(bTrim ? trimZeros(right) : right);
    }

    private static String trimZeros(final String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '0')
            --end;
        return s.substring(0, end);
    }

    /**
     * Splits value into a whole number and a fraction. The whole number is split off only when the
     * format shows one (nIntegerDigits is not 0). The denominator is nDenominator when that is
     * given, else the one of at most nDenominatorDigits digits that comes closest.
     */
    public void getFractionInfo(final double value, final int nIntegerDigits,
            final int nDenominatorDigits, final int nDenominator) {
        m_bNegative = value < 0.0;
        double abs = Math.abs(value);
        m_nFractionInteger = 0;
        if (nIntegerDigits != 0) {
            m_nFractionInteger = Math.floor(abs);
            abs -= m_nFractionInteger;
        }
        if (nDenominator > 0) {
            m_nFractionDenominator = nDenominator;
            m_nFractionNumerator = Math.floor(abs * nDenominator + 0.5);
        }
        else {
            int nMax = 1;
            for (int i = 0; i < Math.max(1, nDenominatorDigits); i++)
                nMax *= 10;
            nMax--;
            final double whole = Math.floor(abs);
            final double frac = abs - whole;
            long bestNum = 0;
            long bestDen = 1;
            double bestErr = frac;
            for (long den = 1; den <= nMax && bestErr > 0.0; den++) {
                final long num = (long) Math.floor(frac * den + 0.5);
                final double err = Math.abs(frac - (double) num / den);
                if (err < bestErr) {
                    bestErr = err;
                    bestNum = num;
                    bestDen = den;
                }
            }
            m_nFractionDenominator = bestDen;
            m_nFractionNumerator = whole * bestDen + bestNum;
        }
        // A fraction that rounds up to a whole one is carried into the whole number.
        if (nIntegerDigits != 0 && m_nFractionNumerator >= m_nFractionDenominator) {
            m_nFractionInteger += 1;
            m_nFractionNumerator -= m_nFractionDenominator;
        }
    }

    /**
     * Appends the digits split last: the integer digits, or 0, then the decimals after decSep if
     * there are some, then the exponent.
     */
    public void append(final CharBuffer buf, final CharToken decSep) {
        if (m_left.length() == 0)
            buf.append('0');
        else
            buf.append(m_left);
        if (m_right.length() != 0) {
            buf.append(decSep);
            buf.append(m_right);
        }
        if (m_exponent.length() != 0)
            appendExponent(buf);
    }

    /**
     * Appends the exponent of the digits split last, such as "E+05".
     */
    public void appendExponent(final CharBuffer buf) {
        buf.append('E');
        buf.append(m_bNegativeExponent ? '-' : '+');
        if (m_exponent.length() < 2)
            buf.append('0');
        buf.append(m_exponent);
    }

    /**
     * Appends value with all its significant digits.
     */
    public void appendDoubleToBuf(final double value, final CharBuffer buf, final CharToken decSep) {
        appendDoubleToBuf(value, kDefaultPrecision, buf, decSep);
    }

    /**
     * Appends value with up to nPrecision significant digits, in scientific form where it has
     * more integer digits than that or is very small.
     */
    public void appendDoubleToBuf(final double value, final int nPrecision, final CharBuffer buf, final CharToken decSep) {
        doubleToDigits(value, nPrecision, nPrecision, nPrecision, true, 0);
        if (m_bNegative)
            buf.append('-');
        append(buf, decSep);
    }

    public void appendDoubleToBuf(final double value, final CharBuffer buf, final char decSep, final int nPrecision) {
        doubleToDigits(value, nPrecision, nPrecision, nPrecision, true, 0);
        if (m_bNegative)
            buf.append('-');
        if (m_left.length() == 0)
            buf.append('0');
        else
            buf.append(m_left);
        if (m_right.length() != 0) {
            buf.append(decSep);
            buf.append(m_right);
        }
        if (m_exponent.length() != 0)
            appendExponent(buf);
    }
}
