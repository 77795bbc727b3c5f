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
}
