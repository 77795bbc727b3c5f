package com.f1j.math;

/**
 * Right-triangle helpers in degrees, for screen coordinates where y grows downward: angles run
 * clockwise from the positive x axis, so 90 points down and 270 up.
 */
public class Trig
{
    /**
     * Returns the angle, in degrees from -180 to 180, of the line from (x2, y2) to (x1, y1).
     */
    public static double getAngle(double x1, double y1, double x2, double y2)
    {
        return java.lang.Math.toDegrees(java.lang.Math.atan2(y1 - y2, x1 - x2));
    }

    /**
     * Returns the side next to the angle of a right triangle with the given hypotenuse.
     */
    public static double getAdjacent(double dHypotenuse, double dDegrees)
    {
        return dHypotenuse * java.lang.Math.cos(java.lang.Math.toRadians(dDegrees));
    }

    /**
     * Returns the side opposite the angle of a right triangle with the given hypotenuse.
     */
    public static double getOpposite(double dHypotenuse, double dDegrees)
    {
        return dHypotenuse * java.lang.Math.sin(java.lang.Math.toRadians(dDegrees));
    }

    /**
     * Returns the distance from (x1, y1) to (x2, y2).
     */
    public static double getRadius(double x1, double y1, double x2, double y2)
    {
        return java.lang.Math.hypot(x1 - x2, y1 - y2);
    }
}
