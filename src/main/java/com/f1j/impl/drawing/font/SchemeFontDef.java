package com.f1j.impl.drawing.font;

import com.f1j.util.Helpers;
import com.f1j.util.Locale;
import com.f1j.util.RWBase;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;

/**
 * Define how scheme fonts apply to Unicode scripts and locales.
 */
public class SchemeFontDef
{
    private String m_latinFont;
    private String m_eastAsianFont;
    private String m_complexFont;
    /**
     * LinkedHashMap keeps insertion order, so the font locales iterate in the order they were
     * added.
     */
    private final HashMap<String, String> m_fontMap = new LinkedHashMap<String, String>();

    public SchemeFontDef()
    {
    }

    public SchemeFontDef(final String latinFont, final String eastAsianFont, final String complexFont)
    {
        m_latinFont = latinFont;
        m_eastAsianFont = eastAsianFont;
        m_complexFont = complexFont;
    }

    /**
     * Same as setFont, but returns this so calls can be chained.
     */
    public SchemeFontDef setInit(final String key, final String font)
    {
        m_fontMap.put(key, font);
        return this;
    }

    /**
     * Sets the font allocated for characters of the Latin script in this scheme.
     */
    public void setLatinFont(final String font)
    {
        m_latinFont = font;
    }

    /**
     * Sets the font allocated for characters of the East Asian script in this scheme.
     */
    public void setEastAsianFont(final String font)
    {
        m_eastAsianFont = font;
    }

    /**
     * Sets the font allocated for characters of the Complex Script (Bidi) in this scheme.
     */
    public void setComplexFont(final String font)
    {
        m_complexFont = font;
    }

    /**
     * Sets the font to allocate for a specific language identified by {@code key}. This scheme will override any of the
     * script fonts set above.
     */
    public void setFont(final String key, final String font)
    {
        m_fontMap.put(key, font);
    }

    /**
     * Gets the font for language identified by {@code key}.
     */
    public String getFont(final String key)
    {
        // Lookup order is the explicit entry for key, then the script font chosen by code page
        // family, then the Latin font. The result is null when none is set.
        String font = m_fontMap.get(key);

        if (font == null)
        {
            // Fall back to the script font of the key's code page family
            switch (Locale.getFamily(Locale.script2CodePage(key)))
            {
                case 3:
                case 6:
                {
                    // Families 3 and 6 use the East Asian font. If that font is null, the lookup
                    // falls through to Latin.
                    font = m_eastAsianFont;
                    break;
                }
                case 4:
                case 5:
                {
                    // Families 4 and 5 use the complex script font, and also fall back to Latin
                    // when it is null.
                    font = m_complexFont;
                    break;
                }
            }

            if (font == null)
            {
                font = m_latinFont;
            }
        }

        return font;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Exact class match, so instances of a subclass never equal a SchemeFontDef.
        if (obj == null || getClass() != obj.getClass())
        {
            return (false);
        }

        final SchemeFontDef def = (SchemeFontDef)obj;

        // The map is compared by entries; the Map equality contract ignores insertion order.
        return (Helpers.equals(m_latinFont, def.m_latinFont) && Helpers.equals(m_eastAsianFont, def.m_eastAsianFont)
                && Helpers.equals(m_complexFont, def.m_complexFont) && m_fontMap.equals(def.m_fontMap));
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields equals compares, keeping the two consistent.
        return (Objects.hashCode(m_latinFont) ^ Objects.hashCode(m_eastAsianFont) ^ Objects.hashCode(m_complexFont) ^
                m_fontMap.hashCode());
    }

    /**
     * A non-static inner class, so the view reads the outer object's live fields. Changes made
     * through either side are seen by the other.
     */
    private final class RWSchemeFontDefImpl extends RWBase implements RWSchemeFontDef
    {
        private RWSchemeFontDefImpl(final RWBase template)
        {
            super(template);
        }

        public SchemeFontDef getSchemeFontDef()
        {
            return (SchemeFontDef.this);
        }

        @Override
        public void setInit(final String locale, final String name)
        {
            SchemeFontDef.this.setInit(locale, name);
        }

        @Override
        public String getLatinFont()
        {
            return (m_latinFont);
        }

        @Override
        public String getEastAsianFont()
        {
            return (m_eastAsianFont);
        }

        @Override
        public String getComplexScriptFont()
        {
            return (m_complexFont);
        }

        @Override
        public Set<String> getFontLocales()
        {
            // Returns the map's live key-set view rather than a copy.
            return (m_fontMap.keySet());
        }

        @Override
        public String getFontName(final String locale)
        {
            return (m_fontMap.get(locale));
        }
    }

    public RWSchemeFontDef getRWSchemeFontDef(final RWBase base)
    {
        return (new RWSchemeFontDefImpl(base));
    }

    public static SchemeFontDef fromRW(final RWSchemeFontDef rw)
    {
        // Accepts only views made by getRWSchemeFontDef; any other implementation throws
        // ClassCastException. Null maps to null.
        return (rw == null ? null : ((RWSchemeFontDefImpl)rw).getSchemeFontDef());
    }
}
