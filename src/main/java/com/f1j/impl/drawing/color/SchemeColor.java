/*
 * Represents a color that refers to a slot of the document's scheme color set instead of holding
 * its own RGBA value, with an optional transform on top. The RGBA is resolved late, through a
 * palette source that must be a ColorSchemeSource. The twelve shared constants cover each
 * SchemeColorValue with no transform. For the public API, a plain reference or a pure tint becomes
 * a ThemeColor, and any other transform falls back to the superclass form.
 */
package com.f1j.impl.drawing.color;

import com.f1j.drawing.theme.ColorScheme;
import com.f1j.drawing.theme.ColorSchemeEntry;
import com.f1j.drawing.theme.ThemeColor;
import com.f1j.impl.drawing.theme.ThemeHelpers;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.IndirectColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.TransformModel;
import com.f1j.paint.color.OfficeColor;

/**
 * Defines a color as an indirect reference to a color in the document's scheme color set.
 */
public class SchemeColor extends IndirectColorImpl
{
    public static final SchemeColor accent1;
    public static final SchemeColor accent2;
    public static final SchemeColor accent3;
    public static final SchemeColor accent4;
    public static final SchemeColor accent5;
    public static final SchemeColor accent6;
    public static final SchemeColor dark1;
    public static final SchemeColor dark2;
    public static final SchemeColor followedHyperlink;
    public static final SchemeColor hyperlink;
    public static final SchemeColor light1;
    public static final SchemeColor light2;

    static
    {
        accent1 = new SchemeColor(SchemeColorValue.ACCENT_1);
        accent2 = new SchemeColor(SchemeColorValue.ACCENT_2);
        accent3 = new SchemeColor(SchemeColorValue.ACCENT_3);
        accent4 = new SchemeColor(SchemeColorValue.ACCENT_4);
        accent5 = new SchemeColor(SchemeColorValue.ACCENT_5);
        accent6 = new SchemeColor(SchemeColorValue.ACCENT_6);
        dark1 = new SchemeColor(SchemeColorValue.DARK_1);
        dark2 = new SchemeColor(SchemeColorValue.DARK_2);
        followedHyperlink = new SchemeColor(SchemeColorValue.FOLLOWED_HYPERLINK);
        hyperlink = new SchemeColor(SchemeColorValue.HYPERLINK);
        light1 = new SchemeColor(SchemeColorValue.LIGHT_1);
        light2 = new SchemeColor(SchemeColorValue.LIGHT_2);
    }

    /**
     * The scheme slot this color refers to. It is compared with == in equals, which is sound
     * because enum constants are singletons.
     */
    private final SchemeColorValue m_value;

    /**
     * Creates a new {@code SchemeColor} for the given scheme color, using no transform.
     */
    public SchemeColor(final SchemeColorValue value)
    {
        this(value, null);
    }

    /**
     * Creates a new {@code SchemeColor} for the given scheme color, using the given transform.
     */
    public SchemeColor(final SchemeColorValue value, final TransformModel transform)
    {
        super(transform);

        m_value = value;
    }

    @Override
    protected ColorImpl clone(final TransformModel transform)
    {
        // Keeps the same scheme slot while swapping in the new transform, so a transformed copy
        // still follows the scheme.
        return new SchemeColor(m_value, transform);
    }

    /**
     * Gets the scheme color value referenced by this {@code SchemeColor}.
     */
    public SchemeColorValue getValue()
    {
        return m_value;
    }

    @Override
    protected int getRawRGBA(final PaletteSource paletteSource)
    {
        // The cast throws ClassCastException when the palette source is not a ColorSchemeSource.
        // Callers must therefore pass a source that carries a scheme color set.
        return ((ColorSchemeSource)paletteSource).getColorScheme().getSchemeRGBA(m_value);
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Two scheme colors are equal only when the superclass state matches and both refer to the
        // same slot.
        return super.equals(obj) && m_value == ((SchemeColor)obj).m_value;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() ^ m_value.hashCode();
    }

    @Override
    public String toString()
    {
        return "SchemeColor(m_value = " + m_value + ") : " + super.toString();
    }

    @Override
    public OfficeColor getAPI(final PaletteSource paletteSource)
    {
        // The result is non-null only when the transform matches one of TintHelper's tint
        // patterns. For example, a single luminance modulation of 0.75 yields a tint of -0.25.
        final Double tint = TintHelper.getTint(this);

        final ColorScheme API = ((ColorSchemeSource)paletteSource).getColorScheme().getAPI();
        final ColorSchemeEntry entry = ThemeHelpers.schemeColorImpl2API(getValue());

        // There are three outcomes. A recognized tint gives a tinted ThemeColor, no transform
        // gives a plain ThemeColor, and any other transform goes to the superclass API conversion.
        return (tint == null ? (getTransformModel() == null ? new ThemeColor(API, entry) : super.getAPI(paletteSource)) : new ThemeColor(API, entry, tint));
    }
}
