/*
 * Holds a fill color, a pattern color and a pattern for one owner, and is itself the ThemeSource
 * the color pickers use, taking theme and color scheme from its FormatHolder. Writes go through
 * checkDefineProp, so a property changes only when that check passes; set handles all three and
 * lets the caller pass the definition flag, while the single setters always pass false. Copies
 * share the color and pattern references with the source. Final is the concrete type, and its
 * inner API turns the public OfficeColor and Pattern types into ColorImpl and PatternImpl and
 * back.
 */
package com.f1j.ss.styles;

import com.f1j.impl.drawing.color.ThemeColorPickerLayout;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.impl.paint.FormatBaseImpl;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.ColorPickerLayoutImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.office.CompatibilityMode;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.OfficeColor;
import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBase;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidArgumentException;

/**
 * Implementation of the fill format.
 */
public abstract class FillFormatImpl<T extends FillFormatImpl<T, TAPI>, TAPI extends FillFormat> extends FormatBaseImpl<T, TAPI>
        implements ThemeSource {

    /**
     * All three start null; hashCode calls hashCode on each, so it needs them set first.
     */
    private ColorImpl m_fillColor;
    private ColorImpl m_patternColor;
    private PatternImpl m_pattern;

    /**
     * Create object.
     */
    protected FillFormatImpl(FormatHolder formatHolder) {
        super(formatHolder);
    }

    /**
     * Copy constructor.
     */
    protected FillFormatImpl(T src, CopyInfo copyInfo) {
        super(src, copyInfo);
    }

    @Override
    public boolean equals(T rhs, CopyInfo info) {
        // Colors are compared with Helpers.equals, the pattern by reference identity.
        return super.equals(rhs, info) //
                && Helpers.equals(m_fillColor, ((FillFormatImpl)rhs).m_fillColor) //
                && Helpers.equals(m_patternColor, ((FillFormatImpl)rhs).m_patternColor) //
                && m_pattern == ((FillFormatImpl)rhs).m_pattern //
        ;
    }

    @Override
    public int hashCode() {
        return super.hashCode() //
                ^ m_fillColor.hashCode() //
                ^ m_patternColor.hashCode() //
                ^ m_pattern.hashCode() //
        ;
    }

    @Override
    public void copy(T src, CopyInfo copyInfo) {
        super.copy(src, copyInfo);
        // References are shared rather than cloned, so source and copy hold the same ColorImpl and
        // PatternImpl objects.
        m_fillColor = ((FillFormatImpl)src).m_fillColor;
        m_patternColor = ((FillFormatImpl)src).m_patternColor;
        m_pattern = ((FillFormatImpl)src).m_pattern;
    }

    @Override
    public void validateProperty(FormatBase.EProperty eProperty) throws InvalidArgumentException {
        // Passes when the property's class is FillFormat.EProperty or one of its superclasses; any
        // other EProperty subclass, such as another format's, raises InvalidArgumentException.
        if (!eProperty.getClass().isAssignableFrom(FillFormat.EProperty.class)) {
            throw new InvalidArgumentException();
        }
    }

    public void set(ColorImpl fillColor, PatternImpl pattern, ColorImpl patternColor, boolean definition) {
        // Each property is checked on its own, so one rejected property does not keep the other
        // two from being assigned.
        if (checkDefineProp(FillFormat.eFillColor, m_fillColor, fillColor, definition)) {
            m_fillColor = fillColor;
        }
        if (checkDefineProp(FillFormat.ePattern, m_pattern, pattern, definition)) {
            m_pattern = pattern;
        }
        if (checkDefineProp(FillFormat.ePatternColor, m_patternColor, patternColor, definition)) {
            m_patternColor = patternColor;
        }
    }

    public ColorImpl getFillColor() {
        return m_fillColor;
    }

    public void setFillColor(ColorImpl fillColor) {
        // Same check as in set, with the definition flag fixed to false.
        if (checkDefineProp(FillFormat.eFillColor, m_fillColor, fillColor, false)) {
            m_fillColor = fillColor;
        }
    }

    public ColorPickerLayoutImpl getFillColorPickerLayout() {
        CompatibilityMode compatibilityMode = m_formatHolder.getCompatibilityMode();
        // Passes null for both the default and automatic colors, unlike the pattern picker, and
        // this format as ThemeSource so theme colors come from the holder's theme; whether custom
        // colors are offered depends on the compatibility mode.
        return ThemeColorPickerLayout.getColorPickerLayout( //
                compatibilityMode, //
                getGroup(), //
                this, //
                null, //
                null, //
                Compatibility.supportsCustomFillColor(compatibilityMode));
    }

    public PatternImpl getPattern() {
        return m_pattern;
    }

    public void setPattern(PatternImpl pattern) {
        if (checkDefineProp(FillFormat.ePattern, m_pattern, pattern, false)) {
            m_pattern = pattern;
        }
    }

    public ColorImpl getPatternColor() {
        return m_patternColor;
    }

    public void setPatternColor(ColorImpl patternColor) {
        if (checkDefineProp(FillFormat.ePatternColor, m_patternColor, patternColor, false)) {
            m_patternColor = patternColor;
        }
    }

    public ColorPickerLayoutImpl getPatternColorPickerLayout() {
        // palette index 64 serves as both default and automatic color of the picker
        PaletteColorImpl noColor = new PaletteColorImpl(64);
        // A new PaletteColorImpl is built on each call, and that one instance fills both color
        // slots below.
        CompatibilityMode compatibilityMode = m_formatHolder.getCompatibilityMode();
        return ThemeColorPickerLayout.getColorPickerLayout( //
                compatibilityMode, //
                getGroup(), //
                this, //
                noColor, //
                noColor, //
                Compatibility.supportsCustomPatternColor(compatibilityMode));
    }

    // ------------------------------------------------------
    // ThemeSource implementation
    // ------------------------------------------------------

    @Override
    public ThemeImpl getTheme() {
        // Casts the holder to this package's FormatHolder, so a holder of only the base drawing
        // FormatHolder type fails here with ClassCastException.
        return ((FormatHolder)m_formatHolder).getTheme();
    }

    @Override
    public ColorSchemeImpl getColorScheme() {
        return ((FormatHolder)m_formatHolder).getColorScheme();
    }

    // ------------------------------------------------------
    // API
    // ------------------------------------------------------

    public static FillFormatImpl<?, FillFormat> fromAPI(FillFormat value) {
        // Only API views created by this class are accepted; other FillFormat implementations fail
        // the cast.
        return ((FillFormatImpl.API)value).getFillFormatImpl();
    }

    protected class API extends FormatBaseImpl<T, TAPI>.API implements FillFormat {

        protected API() {
            // Empty
        }

        FillFormatImpl<T, TAPI> getFillFormatImpl() {
            return FillFormatImpl.this;
        }

        @Override
        public OfficeColor getFillColor() {
            // Colors are converted with the owner as context on the way out and unwrapped through
            // ColorImpl.fromAPI on the way in.
            return FillFormatImpl.this.getFillColor().getAPI(m_formatHolder);
        }

        @Override
        public void setFillColor(OfficeColor value) {
            FillFormatImpl.this.setFillColor(ColorImpl.fromAPI(value));
        }

        @Override
        public ColorPickerLayout getFillColorPickerLayout() {
            return FillFormatImpl.this.getFillColorPickerLayout().getAPI();
        }

        @Override
        public Pattern getPattern() {
            // Patterns likewise go out through getAPI and come back through PatternImpl.fromAPI.
            return FillFormatImpl.this.getPattern().getAPI();
        }

        @Override
        public void setPattern(Pattern pattern) {
            FillFormatImpl.this.setPattern(PatternImpl.fromAPI(pattern));
        }

        @Override
        public OfficeColor getPatternColor() {
            return FillFormatImpl.this.getPatternColor().getAPI(m_formatHolder);
        }

        @Override
        public void setPatternColor(OfficeColor value) {
            FillFormatImpl.this.setPatternColor(ColorImpl.fromAPI(value));
        }

        @Override
        public ColorPickerLayout getPatternColorPickerLayout() {
            return FillFormatImpl.this.getPatternColorPickerLayout().getAPI();
        }
    }

    /**
     * Closes the generic parameters so instances can be created; newInstance and createAPI supply
     * the copy and API overrides.
     */
    public static final class Final extends FillFormatImpl<Final, FillFormat> {

        public Final(FormatHolder formatHolder) {
            super(formatHolder);
        }

        protected Final(Final src, CopyInfo copyInfo) {
            super(src, copyInfo);
        }

        @Override
        public Final newInstance(CopyInfo copyInfo) {
            return new Final(this, copyInfo);
        }

        @Override
        protected FillFormat createAPI() {
            return new API();
        }
    }
}
