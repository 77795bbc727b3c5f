/*
 * Describes a cell fill as a pattern type plus foreground and background colors, and turns it into
 * a Brush for drawing. Equality and hashing ignore both colors when the pattern is NONE, so empty
 * fills with different colors compare equal and hash alike. Setters assert that getOwner() is
 * null. The inner RWPatternFillImpl forwards its getters and setters to the enclosing fill, and
 * fromRWPatternFill recovers that fill from such a view.
 */
package com.f1j.ss.styles;

import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.impl.paint.Brush;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.RWBase;

/**
 * This object represents a pattern fill.
 */
public class PatternFill extends Fill {
    /**
     * Gets the automatic color for the pattern fill foreground. 
     */
    public static final ColorImpl automaticForegroundColor = Brush.defaultPatternColor;

    /**
     * Gets the automatic color for the pattern fill background. 
     */
    public static final ColorImpl automaticBackgroundColor = Brush.defaultFillColor;

    private PatternImpl m_pattern;
    private ColorImpl m_foregroundColor;
    private ColorImpl m_backgroundColor;

    public PatternFill(final PatternImpl pattern, final ColorImpl foregroundColor, final ColorImpl backgroundColor) {
        m_pattern = pattern;
        m_foregroundColor = foregroundColor;
        m_backgroundColor = backgroundColor;
    }

    /**
     * The copy shares the pattern and color references of the source rather than duplicating the
     * colors.
     */
    protected PatternFill(final PatternFill patternFill, final CopyInfo copyInfo) {
        super(patternFill, copyInfo);
        m_pattern = patternFill.m_pattern;
        m_foregroundColor = patternFill.m_foregroundColor;
        m_backgroundColor = patternFill.m_backgroundColor;
    }

    @Override
    protected PatternFill sharedNewInstance(final CopyInfo copyInfo) {
        return new PatternFill(this, copyInfo);
    }

    @Override
    public boolean equals(final Fill o, final CopyInfo copyInfo) {
        // Requires an exact class match, so a subclass instance never equals a plain PatternFill;
        // o must be non-null or getClass throws.
        if (getClass() != o.getClass()) { return false; }

        final PatternFill other = (PatternFill) o;

        // Example: two NONE fills with different colors are equal, while two SOLID fills also need
        // both colors to match through Helpers.equals.
        return m_pattern == other.m_pattern && (isEmptyFill() || Helpers.equals(m_foregroundColor, other.m_foregroundColor) && Helpers.equals(m_backgroundColor, other.m_backgroundColor));
    }

    @Override
    public int hashCode() {
        // Must agree with equals: empty fills hash only the pattern because their colors are
        // ignored there.
        if (isEmptyFill()) {
            return m_pattern.hashCode();
        } else {
            return m_pattern.hashCode() ^ Helpers.hashCode(m_foregroundColor) ^ Helpers.hashCode(m_backgroundColor);
        }
    }

    @Override
    public String toString() {
        return "PatternFill(m_pattern=" + m_pattern +
               ", m_foregroundColor=" + m_foregroundColor +
               ", m_backgroundColor=" + m_backgroundColor + ") : " + super.toString();
    }

    @Override
    public Brush getBrush(final ThemeSource themeSource) {
        // SOLID hands Brush the foreground color first and the background second; every other
        // pattern hands them over in the opposite order.
        if (m_pattern == PatternImpl.SOLID) {
            return new Brush(m_pattern.getBrushStyle(), m_foregroundColor, m_backgroundColor, false);
        } else {
            return new Brush(m_pattern.getBrushStyle(), m_backgroundColor, m_foregroundColor, false);
        }
    }

    @Override
    public PatternFill makePatternFill() {
        return this;
    }

    /**
     * Gets the basic type of pattern that is used on
     * the pattern fill.
     * @return the pattern type for the pattern fill
     */
    public PatternImpl getPatternType() {
        return m_pattern;
    }

    /**
     * Gets the foreground color for the pattern fill.
     * @return the foreground color for the pattern fill
     */
    public ColorImpl getForegroundColor() {
        return m_foregroundColor;
    }

    /**
     * Gets the background color for the pattern fill.
     * @return the background color for the pattern fill
     */
    public ColorImpl getBackgroundColor() {
        return m_backgroundColor;
    }

    public void setPatternType(final PatternImpl pattern) {
        // Changes are allowed only while getOwner() is null; with assertions disabled the check is
        // skipped and the field is set anyway.
        assert getOwner() == null;
        m_pattern = pattern;
    }

    public void setForegroundColor(final ColorImpl foregroundColor) {
        assert getOwner() == null;
        m_foregroundColor = foregroundColor;
    }

    public void setBackgroundColor(final ColorImpl backgroundColor) {
        assert getOwner() == null;
        m_backgroundColor = backgroundColor;
    }

    @Override
    public boolean isEmptyFill() {
        // Only NONE counts as empty; SOLID and every hatched or gray pattern do not.
        return m_pattern == PatternImpl.NONE;
    }

    @Override
    public RWPatternFill getRWFill(final RWBase owner) {
        // Each call creates a new view bound to this fill and the given owner; setters on the view
        // change this fill directly.
        return new RWPatternFillImpl(owner);
    }

    public static PatternFill fromRWPatternFill(final RWPatternFill rwPatternFill) {
        // The cast assumes the argument was created by getRWFill; the enclosing fill is returned,
        // not a copy.
        return ((RWPatternFillImpl) rwPatternFill).getPatternFill();
    }

    private class RWPatternFillImpl extends RWFillImpl implements RWPatternFill {
        RWPatternFillImpl(RWBase owner) {
            super(owner);
        }

        private PatternFill getPatternFill() {
            return PatternFill.this;
        }

        @Override
        public PatternImpl getPattern() {
            return getPatternType();
        }

        @Override
        public void setPattern(PatternImpl pattern) {
            setPatternType(pattern);
        }

        @Override
        public ColorImpl getBackgroundColor() {
            return PatternFill.this.getBackgroundColor();
        }

        @Override
        public void setBackgroundColor(final ColorImpl backgroundColor) {
            PatternFill.this.setBackgroundColor(backgroundColor);
        }

        @Override
        public ColorImpl getForegroundColor() {
            return PatternFill.this.getForegroundColor();
        }

        @Override
        public void setForegroundColor(final ColorImpl foregroundColor) {
            PatternFill.this.setForegroundColor(foregroundColor);
        }
    }
}
