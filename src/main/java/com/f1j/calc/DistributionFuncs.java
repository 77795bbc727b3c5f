package com.f1j.calc;

/**
 * Probability distributions used by the statistical functions.
 */
public class DistributionFuncs {
    private DistributionFuncs() {
    }

    /**
     * The standard normal cumulative distribution, accurate to double precision: Hart's rational
     * approximation of the tail for |x| below 7.07 and a continued fraction beyond.
     */
    public static double normsdist(double x) {
        double xabs = Math.abs(x);
        double c;
        if (xabs > 37) {
            c = 0;
        } else {
            double exponential = Math.exp(-xabs * xabs / 2);
            if (xabs < 7.07106781186547) {
                double build = 3.52624965998911E-02 * xabs + 0.700383064443688;
                build = build * xabs + 6.37396220353165;
                build = build * xabs + 33.912866078383;
                build = build * xabs + 112.079291497871;
                build = build * xabs + 221.213596169931;
                build = build * xabs + 220.206867912376;
                c = exponential * build;
                build = 8.83883476483184E-02 * xabs + 1.75566716318264;
                build = build * xabs + 16.064177579207;
                build = build * xabs + 86.7807322029461;
                build = build * xabs + 296.564248779674;
                build = build * xabs + 637.333633378831;
                build = build * xabs + 793.826512519948;
                build = build * xabs + 440.413735824752;
                c = c / build;
            } else {
                double build = xabs + 0.65;
                build = xabs + 4 / build;
                build = xabs + 3 / build;
                build = xabs + 2 / build;
                build = xabs + 1 / build;
                c = exponential / build / 2.506628274631;
            }
        }
        return x > 0 ? 1 - c : c;
    }

    /**
     * The inverse of normsdist for p strictly between 0 and 1: a rational approximation refined
     * by one step of Halley's method.
     */
    public static double normsinv(double p) {
        final double[] a = { -3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02,
                1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00 };
        final double[] b = { -5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02,
                6.680131188771972e+01, -1.328068155288572e+01 };
        final double[] c = { -7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00,
                -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00 };
        final double[] d = { 7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00,
                3.754408661907416e+00 };
        double x;
        if (p < 0.02425) {
            double q = Math.sqrt(-2 * Math.log(p));
            x = (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
                    / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
        } else if (p <= 1 - 0.02425) {
            double q = p - 0.5;
            double r = q * q;
            x = (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q
                    / (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
        } else {
            double q = Math.sqrt(-2 * Math.log(1 - p));
            x = -(((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
                    / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
        }
        double e = normsdist(x) - p;
        double u = e * Math.sqrt(2 * Math.PI) * Math.exp(x * x / 2);
        return x - u / (1 + x * u / 2);
    }

    /**
     * The logarithm of the gamma function for x > 0 (Lanczos approximation).
     */
    public static double gammaln(double x) {
        final double[] cof = { 76.18009172947146, -86.50532032941677, 24.01409824083091,
                -1.231739572450155, 0.1208650973866179e-2, -0.5395239384953e-5 };
        double y = x;
        double tmp = x + 5.5;
        tmp -= (x + 0.5) * Math.log(tmp);
        double ser = 1.000000000190015;
        for (int j = 0; j < cof.length; j++)
            ser += cof[j] / ++y;
        return -tmp + Math.log(2.5066282746310005 * ser / x);
    }
    /**
     * The regularized incomplete beta function I_x(a, b) for a, b > 0 and x in [0, 1], by the
     * continued fraction, taken at x or, through the symmetry I_x(a, b) = 1 - I_1-x(b, a), at
     * 1 - x where it converges faster.
     */
    public static double betai(double a, double b, double x) {
        if (x <= 0)
            return 0;
        if (x >= 1)
            return 1;
        double front = Math.exp(gammaln(a + b) - gammaln(a) - gammaln(b) + a * Math.log(x) + b * Math.log(1 - x));
        if (x < (a + 1) / (a + b + 2))
            return front * betacf(a, b, x) / a;
        return 1 - front * betacf(b, a, 1 - x) / b;
    }

    // the continued fraction of the incomplete beta function, evaluated by Lentz's method
    private static double betacf(double a, double b, double x) {
        final double tiny = 1e-300;
        double c = 1;
        double d = 1 - (a + b) * x / (a + 1);
        if (Math.abs(d) < tiny)
            d = tiny;
        d = 1 / d;
        double h = d;
        for (int m = 1; m <= 10000; m++) {
            int m2 = 2 * m;
            double aa = m * (b - m) * x / ((a + m2 - 1) * (a + m2));
            d = 1 + aa * d;
            if (Math.abs(d) < tiny)
                d = tiny;
            c = 1 + aa / c;
            if (Math.abs(c) < tiny)
                c = tiny;
            d = 1 / d;
            h *= d * c;
            aa = -(a + m) * (a + b + m) * x / ((a + m2) * (a + m2 + 1));
            d = 1 + aa * d;
            if (Math.abs(d) < tiny)
                d = tiny;
            c = 1 + aa / c;
            if (Math.abs(c) < tiny)
                c = tiny;
            d = 1 / d;
            double del = d * c;
            h *= del;
            if (Math.abs(del - 1) < 1e-16)
                break;
        }
        return h;
    }

    /**
     * The regularized incomplete gamma function for a > 0 and x >= 0: P(a, x), or (bUpper) its
     * complement Q(a, x) = 1 - P(a, x). The series serves below x = a + 1, the continued fraction
     * above.
     */
    public static double gammai(double a, double x, boolean bUpper) {
        if (x <= 0)
            return bUpper ? 1 : 0;
        double front = Math.exp(-x + a * Math.log(x) - gammaln(a));
        if (x < a + 1) {
            double ap = a;
            double del = 1 / a;
            double sum = del;
            for (int n = 0; n < 10000; n++) {
                del *= x / ++ap;
                sum += del;
                if (Math.abs(del) < Math.abs(sum) * 1e-16)
                    break;
            }
            double p = sum * front;
            return bUpper ? 1 - p : p;
        }
        final double tiny = 1e-300;
        double b = x + 1 - a;
        double c = 1 / tiny;
        double d = 1 / b;
        double h = d;
        for (int i = 1; i <= 10000; i++) {
            double an = -i * (i - a);
            b += 2;
            d = an * d + b;
            if (Math.abs(d) < tiny)
                d = tiny;
            c = b + an / c;
            if (Math.abs(c) < tiny)
                c = tiny;
            d = 1 / d;
            double del = d * c;
            h *= del;
            if (Math.abs(del - 1) < 1e-16)
                break;
        }
        double q = front * h;
        return bUpper ? q : 1 - q;
    }

    /** The upper tail of the chi-squared distribution with df degrees of freedom. */
    public static double chidist(double x, double df) {
        return gammai(df / 2, x / 2, true);
    }

    /** The upper tail of the F distribution with df1 and df2 degrees of freedom. */
    public static double fdist(double x, double df1, double df2) {
        return betai(df2 / 2, df1 / 2, df2 / (df2 + df1 * x));
    }

    /** The upper tail of Student's t distribution with df degrees of freedom, for x >= 0. */
    public static double tdist(double x, double df) {
        return betai(df / 2, 0.5, df / (df + x * x)) / 2;
    }

    /**
     * The x at which the monotone function f reaches p, found by bisection between lo and hi;
     * while f(hi) hasn't passed p, hi is doubled first. bDecreasing tells the direction of f.
     */
    public static double inverse(java.util.function.DoubleUnaryOperator f, double p, double lo, double hi,
            boolean bDecreasing) {
        while (hi < 1e300 && (bDecreasing ? f.applyAsDouble(hi) > p : f.applyAsDouble(hi) < p)) {
            lo = hi;
            hi *= 2;
        }
        for (int i = 0; i < 2000; i++) {
            double mid = (lo + hi) / 2;
            if (mid <= lo || mid >= hi)
                break;
            double v = f.applyAsDouble(mid);
            if (bDecreasing ? v > p : v < p)
                lo = mid;
            else
                hi = mid;
        }
        return (lo + hi) / 2;
    }

    /**
     * The natural logarithm of the binomial coefficient n over k.
     */
    public static double combinln(double n, double k) {
        return gammaln(n + 1) - gammaln(k + 1) - gammaln(n - k + 1);
    }
}
