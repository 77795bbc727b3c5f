package com.f1j.math;

import com.f1j.util.Value;
import com.f1j.util.ValueArray;

import java.math.BigDecimal;

/**
 * The numeric helpers of the spreadsheet: rounding as the worksheet functions do it, powers of
 * ten, bounds, hit tests on lines and polygons and the singular value decomposition used by
 * trend lines. The byte conversions, min and max come from com.obvivio.util.Math.
 */
public class Math extends com.obvivio.util.Math
{
    /** pixels a point may lie off a line and still hit it */
    private static final int kLineTolerance = 2;

    /** sweeps the decomposition may take before it gives up */
    private static final int kMaxSweeps = 60;

    /**
     * Compares two numbers: negative if d1 is less, 0 if equal, positive if greater.
     */
    public static int compare(double d1, double d2)
    {
        return d1 < d2 ? -1 : d1 > d2 ? 1 : 0;
    }

    /**
     * Rounds half away from zero to the given number of decimals; a negative count rounds to tens,
     * hundreds and so on.
     */
    public static double round(double d, int nDecimals)
    {
        if (!isValidNumber(d) || d == 0)
            return d;
        return new BigDecimal(Double.toString(d)).setScale(nDecimals, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Rounds away from zero (bUp) or toward zero to the given number of decimals.
     */
    public static double roundUpDown(double d, int nDecimals, boolean bUp)
    {
        if (!isValidNumber(d) || d == 0)
            return d;
        return new BigDecimal(Double.toString(d)).setScale(nDecimals,
            bUp ? BigDecimal.ROUND_UP : BigDecimal.ROUND_DOWN).doubleValue();
    }

    /**
     * Returns the least whole number not less than d.
     */
    public static double roundUp(double d)
    {
        return java.lang.Math.ceil(d);
    }

    /**
     * Rounds to the nearest whole number, halves upward.
     */
    public static int round5(double d)
    {
        return (int) java.lang.Math.floor(d + 0.5);
    }

    public static double floor(double d)
    {
        return java.lang.Math.floor(d);
    }

    public static double ceil(double d)
    {
        return java.lang.Math.ceil(d);
    }

    public static double fabs(double d)
    {
        return d < 0 ? -d : d;
    }

    public static double log10(double d)
    {
        return java.lang.Math.log10(d);
    }

    public static double sin(double d)
    {
        return java.lang.Math.sin(d);
    }

    public static double cos(double d)
    {
        return java.lang.Math.cos(d);
    }

    /**
     * Returns ten to the power n.
     */
    public static double pow10(int n)
    {
        return n < 0 ? 1 / java.lang.Math.pow(10, -n) : java.lang.Math.pow(10, n);
    }

    /**
     * Returns d times ten to the power n. A negative power divides, which keeps exact decimals
     * exact.
     */
    public static double pow10(double d, int n)
    {
        return n < 0 ? d / java.lang.Math.pow(10, -n) : d * java.lang.Math.pow(10, n);
    }

    /**
     * Returns the place of the first significant digit of a positive number: 1 for 1 to 9.99, 3
     * for 100 to 999, 0 for 0.1 to 0.99, -1 for 0.01 to 0.099.
     */
    public static int firstDigit(double d)
    {
        if (d <= 0 || !isValidNumber(d))
            return 0;
        int n = (int) java.lang.Math.floor(java.lang.Math.log10(d)) + 1;
        // log10 can miss by one right at a power of ten.
        if (pow10(n - 1) > d)
            --n;
        else if (pow10(n) <= d)
            ++n;
        return n;
    }

    /**
     * Tells whether d is a number a cell can hold, neither NaN nor infinite.
     */
    public static boolean isValidNumber(double d)
    {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /**
     * Returns the least of three numbers.
     */
    public static int min(int n1, int n2, int n3)
    {
        return min(min(n1, n2), n3);
    }

    /**
     * Returns value, or min if it is below min, or max if it is above max.
     */
    public static int bound(int min, int value, int max)
    {
        return value < min ? min : value > max ? max : value;
    }

    public static double bound(double min, double value, double max)
    {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Tells whether (x, y) lies on the segment from (x1, y1) to (x2, y2), give or take a couple of
     * pixels.
     */
    public static boolean isPointOnLine(int x1, int y1, int x2, int y2, int x, int y)
    {
        return isPointOnLine(x1, y1, x2, y2, x, y, kLineTolerance);
    }

    /**
     * Tells whether (x, y) lies within nTolerance pixels of the segment from (x1, y1) to
     * (x2, y2).
     */
    public static boolean isPointOnLine(int x1, int y1, int x2, int y2, int x, int y, int nTolerance)
    {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : ((x - x1) * dx + (y - y1) * dy) / len2;
        t = bound(0.0, t, 1.0);
        double px = x1 + t * dx - x;
        double py = y1 + t * dy - y;
        return px * px + py * py <= (double) nTolerance * nTolerance;
    }

    /**
     * Tells whether (x, y) lies inside the polygon of the first nPoints points, by the even-odd
     * rule. With bIncludeEdges a point on an edge counts as inside.
     */
    public static boolean isPointOnPolygon(int[] xPoints, int[] yPoints, int nPoints, int x, int y,
        boolean bIncludeEdges)
    {
        boolean bInside = false;
        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
        {
            if (bIncludeEdges && isPointOnLine(xPoints[j], yPoints[j], xPoints[i], yPoints[i], x, y, 0))
                return true;
            if ((yPoints[i] > y) != (yPoints[j] > y)
                && x < (double) (xPoints[j] - xPoints[i]) * (y - yPoints[i]) / (yPoints[j] - yPoints[i]) + xPoints[i])
                bInside = !bInside;
        }
        return bInside;
    }

    /**
     * Decomposes the m by n matrix in the first rows of a (m its row count, n its column count)
     * into U W V'. U takes the place of the matrix, the n singular values go to row m and V to
     * rows m + 1 to m + n, which the caller must have room for. Returns 0, or 1 if the
     * decomposition did not settle.
     */
    public static int svd(ValueArray a)
    {
        final int m = a.getRowCount();
        final int n = a.getColCount();
        double[][] u = new double[m][n];
        double[][] v = new double[n][n];
        for (int i = 0; i < m; i++)
        {
            Value[] row = a.getRow(i);
            for (int j = 0; j < n; j++)
                u[i][j] = row[j].m_nNumber;
        }
        for (int j = 0; j < n; j++)
            v[j][j] = 1;

        // One-sided Jacobi: rotate pairs of columns until every pair is orthogonal.
        boolean bSettled = false;
        for (int sweep = 0; sweep < kMaxSweeps && !bSettled; sweep++)
        {
            bSettled = true;
            for (int p = 0; p < n - 1; p++)
            {
                for (int q = p + 1; q < n; q++)
                {
                    double alpha = 0, beta = 0, gamma = 0;
                    for (int i = 0; i < m; i++)
                    {
                        alpha += u[i][p] * u[i][p];
                        beta += u[i][q] * u[i][q];
                        gamma += u[i][p] * u[i][q];
                    }
                    if (gamma == 0 || fabs(gamma) <= 1e-15 * java.lang.Math.sqrt(alpha * beta))
                        continue;
                    bSettled = false;
                    double zeta = (beta - alpha) / (2 * gamma);
                    double t = (zeta >= 0 ? 1 : -1) / (fabs(zeta) + java.lang.Math.sqrt(1 + zeta * zeta));
                    double c = 1 / java.lang.Math.sqrt(1 + t * t);
                    double s = c * t;
                    for (int i = 0; i < m; i++)
                    {
                        double up = u[i][p];
                        u[i][p] = c * up - s * u[i][q];
                        u[i][q] = s * up + c * u[i][q];
                    }
                    for (int i = 0; i < n; i++)
                    {
                        double vp = v[i][p];
                        v[i][p] = c * vp - s * v[i][q];
                        v[i][q] = s * vp + c * v[i][q];
                    }
                }
            }
        }
        if (!bSettled)
            return 1;

        Value[] w = a.getRow(m);
        for (int j = 0; j < n; j++)
        {
            double norm = 0;
            for (int i = 0; i < m; i++)
                norm += u[i][j] * u[i][j];
            norm = java.lang.Math.sqrt(norm);
            w[j].m_nNumber = norm;
            for (int i = 0; i < m; i++)
                a.getRow(i)[j].m_nNumber = norm == 0 ? 0 : u[i][j] / norm;
        }
        for (int i = 0; i < n; i++)
        {
            Value[] row = a.getRow(m + 1 + i);
            for (int j = 0; j < n; j++)
                row[j].m_nNumber = v[i][j];
        }
        return 0;
    }

    /**
     * Solves A x = b in the least squares sense from the decomposition that svd left in a. b is
     * row 2 of y; x goes to row 0 of y. Singular values of zero are left out.
     */
    public static void svbksub(ValueArray a, ValueArray y)
    {
        final int m = a.getRowCount();
        final int n = a.getColCount();
        Value[] b = y.getRow(2);
        Value[] w = a.getRow(m);
        double[] tmp = new double[n];
        for (int j = 0; j < n; j++)
        {
            if (w[j].m_nNumber == 0)
                continue;
            double s = 0;
            for (int i = 0; i < m; i++)
                s += a.getRow(i)[j].m_nNumber * b[i].m_nNumber;
            tmp[j] = s / w[j].m_nNumber;
        }
        Value[] x = y.getRow(0);
        for (int j = 0; j < n; j++)
        {
            Value[] vRow = a.getRow(m + 1 + j);
            double s = 0;
            for (int k = 0; k < n; k++)
                s += vRow[k].m_nNumber * tmp[k];
            x[j].m_nNumber = s;
        }
    }
}
