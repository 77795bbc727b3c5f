package com.f1j.ss.styles;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;

/**
 * This object represents a single border, describing the style and the
 * color of one of the borders on a cell.
 * @see RWBorder
 */
public class SingleBorder {
    public static final ColorImpl automaticColor = UIColor.windowText;

    /**
     * Shared empty border. Its color is ignored by equals and hashCode.
     */
    public static final SingleBorder EMPTY_BORDER = new SingleBorder(BorderStyleImpl.NONE, automaticColor);

    private final BorderStyleImpl m_style;
    private final ColorImpl m_color;

    public SingleBorder(final BorderStyleImpl style, final ColorImpl color) {
        m_style = style;
        m_color = color;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) { return false; }

        final SingleBorder other = (SingleBorder) o;
        // For NONE the color is ignored. For any other style m_color must be non-null, since
        // equals is called on it.
        return m_style == other.m_style && (m_style == BorderStyleImpl.NONE || m_color.equals(other.m_color));
    }

    @Override
    public int hashCode() {
        // Mirrors equals by mixing in the color only when the style is not NONE.
        int hashCode = m_style.hashCode();
        if (m_style != BorderStyleImpl.NONE) {
            hashCode ^= m_color.hashCode();
        }
        return hashCode;
    }

    public static SingleBorder newInstance(final BorderStyleImpl style, final ColorImpl color) {
        // Returns null instead of a border with a missing style or color.
        return (style != null && color != null) ? new SingleBorder(style, color) : null;
    }

    /**
     * This contains the edge style to use when the border is edged
     * around the cell or cell range.
     */
    public BorderStyleImpl getStyle() { return m_style; }

    /**
     * This contains the color to use when the border is edged
     * around the cell or cell range.
     */
    public ColorImpl getColor() { return m_color; }

    public boolean isEmptyBorder() {
        return m_style == BorderStyleImpl.NONE;
    }
}
