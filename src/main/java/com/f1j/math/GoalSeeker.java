/*
 * Holds the shared state and helpers for a one-variable root finder. Subclasses supply evaluate,
 * and each sampled (x, y) goes to updateData, which keeps one point with positive y and one with
 * negative y so the root stays bracketed. evaluateDelta estimates the slope by a finite
 * difference, using a step from getDeltaXStep. initialize must run before sampling to clear both
 * bracket flags and set the range and precision.
 */
package com.f1j.math;

import com.f1j.util.DoubleByRef;

public abstract class GoalSeeker {
    protected double m_xmin;
    protected double m_xmax;
    protected double m_precision;
    protected boolean m_havexpos;
    protected double m_xpos;
    protected double m_ypos;
    protected boolean m_havexneg;
    protected double m_xneg;
    protected double m_yneg;
    protected double m_root;
    private DoubleByRef m_yByRef;

    protected GoalSeeker() {
        m_yByRef = new DoubleByRef();
    }

    // Keeps the best bracketing points on each side of zero; returns true when an exact root is hit.
    protected boolean updateData(double x, double y) {
        if (y > 0.0D) {
            if (m_havexpos) {
                if (m_havexneg) {
                    // Once both sides exist, a positive point replaces m_xpos only if it lies
                    // nearer m_xneg, narrowing the bracket; for example, with xneg 0 and xpos 4, a
                    // new x of 1 gives 1 < 4, so xpos becomes 1.
                    if (java.lang.Math.abs(x - m_xneg) < java.lang.Math.abs(m_xpos - m_xneg)) {
                        m_xpos = x;
                        m_ypos = y;
                    }
                } else if (y < m_ypos) {
                    m_xpos = x;
                    m_ypos = y;
                }
            } else {
                m_xpos = x;
                m_ypos = y;
                m_havexpos = true;
            }

            return false;
        } else if (y < 0.0D) {
            if (m_havexneg) {
                if (m_havexpos) {
                    if (java.lang.Math.abs(x - m_xpos) < java.lang.Math.abs(m_xpos - m_xneg)) {
                        m_xneg = x;
                        m_yneg = y;
                    }
                } else if (-y < -m_yneg) {
                    m_xneg = x;
                    m_yneg = y;
                }
            } else {
                m_xneg = x;
                m_yneg = y;
                m_havexneg = true;
            }

            return false;
        } else {
            m_root = x;
            return true;
        }
    }

    protected abstract boolean evaluate(double x, DoubleByRef result);

    protected double getDeltaXStep(double x) {
        // The base version yields no step, so evaluateDelta needs a subclass override of this
        // method.
        assert false;

        return Double.NaN;
    }

    protected boolean evaluateDelta(double x, DoubleByRef result) {
        double xStep = this.getDeltaXStep(x);
        double xLow = x - xStep;
        // A side that would leave the range collapses to x, giving a one-sided difference; if both
        // collapse, false is returned instead of dividing by zero.
        if (xLow < m_xmin) {
            xLow = x;
        }

        double xHigh = x + xStep;
        if (xHigh > m_xmax) {
            xHigh = x;
        }

        if (xLow == xHigh) {
            return false;
        } else {
            boolean evalSuccess = this.evaluate(xLow, m_yByRef);
            if (!evalSuccess) {
                return evalSuccess;
            } else {
                // y0 is copied out because the next evaluate overwrites the shared holder.
                double y0 = m_yByRef.m_value;
                evalSuccess = this.evaluate(xHigh, m_yByRef);
                if (!evalSuccess) {
                    return evalSuccess;
                } else {
                    result.m_value = (m_yByRef.m_value - y0) / (xHigh - xLow);
                    return !Double.isInfinite(result.m_value);
                }
            }
        }
    }

    protected void initialize() {
        m_havexneg = false;
        m_havexpos = false;
        m_xmin = -1.0E10D;
        m_xmax = 1.0E10D;
        m_precision = 1.0E-10D;
    }
}
