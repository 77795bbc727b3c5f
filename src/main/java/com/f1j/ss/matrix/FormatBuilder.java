/*
 * Derives book-owned Format objects that differ from an existing Format in one property and
 * memoizes them: a value format pattern, the locked flag, the fill color or the font color. Each
 * getFormatFor method fills a reusable key with the original format and the requested value and
 * looks it up in one shared HashMap. On a miss it clones the original, changes the property,
 * registers the clone through the book's newFormat, and stores the result under that key. Value
 * format patterns are first parsed by the inner ValueFormatBuilder, which keeps its own cache
 * keyed by pattern string. The key kinds never equal one another, so they can share one map.
 */
package com.f1j.ss.matrix;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.PatternFill;
import com.f1j.ss.styles.PatternImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Group;
import com.f1j.util.StringParser;
import com.f1j.util.ValueFormat;

import java.util.HashMap;

class FormatBuilder {

    /**
     * Base of the cache keys. The identity of the original Format is part of every key, so two
     * formats with equal content but different objects get separate cache entries.
     */
    private static abstract class FormatKey {

        private Format m_originalFormat;

        protected void set(Format originalFormat) {
            m_originalFormat = originalFormat;
        }

        @Override
        public int hashCode() {
            // Identity hash, to match the == test in equalsFormatKey.
            return System.identityHashCode(m_originalFormat);
        }

        @Override
        public boolean equals(Object o) {
            // Each concrete key overrides equals; this base version throws InternalError if it is
            // ever called.
            throw new InternalError();
        }

        protected boolean equalsFormatKey(FormatKey other) {
            return m_originalFormat == other.m_originalFormat;
        }

    }

    /**
     * Key for a value-format change. Both the format and the ValueFormat are compared by identity.
     * This matches repeat requests because ValueFormatBuilder hands back the same cached
     * ValueFormat object for the same pattern string.
     */
    private static class ValueFormatKey extends FormatKey {

        private ValueFormat m_valueFormat;

        protected void set(Format originalFormat, ValueFormat valueFormat) {
            super.set(originalFormat);
            m_valueFormat = valueFormat;
        }

        public int hashCode() {
            // ORs the two identity hashes; equal keys hold the same two objects, so they always
            // get the same hash.
            return super.hashCode() | System.identityHashCode(m_valueFormat);
        }

        public boolean equals(Object o) {

            if (!(o instanceof ValueFormatKey)) {

                return false;

            } else {

                ValueFormatKey other = (ValueFormatKey) o;
                return super.equalsFormatKey(other) && m_valueFormat == other.m_valueFormat;

            }
        }
    }

    /**
     * Key for a locked-flag change. Its cookie and low bit are mixed into hashCode, and equals
     * needs both the same format object and the same flag.
     */
    private static class LockedCellKey extends FormatKey {

        private static final int s_hashCookie = 0x4c4f434b;

        private boolean m_isLocked;

        protected void set(Format originalFormat, boolean isLocked) {
            super.set(originalFormat);
            m_isLocked = isLocked;
        }

        public int hashCode() {
            return super.hashCode() | s_hashCookie | (m_isLocked ? 1 : 0);
        }

        public boolean equals(Object o) {

            if (!(o instanceof LockedCellKey)) {

                return false;

            } else {

                LockedCellKey other = (LockedCellKey) o;
                return super.equalsFormatKey(other) && m_isLocked == other.m_isLocked;
            }
        }
    }

    /**
     * Key for a fill-color change. The color is compared with equals rather than identity, so
     * distinct but equal ColorImpl objects hit the same entry. The color must not be null, since
     * hashCode calls m_color.hashCode().
     */
    private static class FillColorKey extends FormatKey {

        /**
         * Differs from FontColorKey's cookie, so fill and font keys for the same format and color
         * hash apart; the instanceof check in equals already keeps them unequal.
         */
        private static final int s_hashCookie = 0x42434C52;

        private ColorImpl m_color;

        protected void set(Format originalFormat, ColorImpl color) {
            super.set(originalFormat);
            m_color = color;
        }

        public int hashCode() {
            return super.hashCode() ^ s_hashCookie ^ m_color.hashCode();
        }

        public boolean equals(Object o) {

            if (!(o instanceof FillColorKey)) {

                return false;

            } else {

                FillColorKey other = (FillColorKey) o;
                return super.equalsFormatKey(other) && m_color.equals(other.m_color);

            }
        }
    }

    /**
     * Same scheme as FillColorKey, applied to font colors, with its own cookie.
     */
    private static class FontColorKey extends FormatKey {

        private static final int s_hashCookie = 0x46434C52;

        private ColorImpl m_color;

        protected void set(Format originalFormat, ColorImpl color) {
            super.set(originalFormat);
            m_color = color;
        }

        public int hashCode() {
            return super.hashCode() ^ s_hashCookie ^ m_color.hashCode();
        }

        public boolean equals(Object o) {

            if (!(o instanceof FontColorKey)) {

                return false;

            } else {

                FontColorKey other = (FontColorKey) o;
                return super.equalsFormatKey(other) && m_color.equals(other.m_color);
            }
        }
    }

    /**
     * Turns pattern strings into ValueFormat objects registered with the book's style sheet,
     * caching them by the string alone. Patterns that fail to parse are not cached, so each later
     * request for one parses it again.
     */
    private class ValueFormatBuilder {

        private final HashMap<String, ValueFormat> m_cache = new HashMap<String, ValueFormat>();
        /**
         * One-element array handed to every parse call and reused; its contents are not read in
         * this class.
         */
        private final int[] m_errPos = new int[1];

        protected ValueFormat getValueFormat(String expr, BasicLocaleInfo localeInfo) {

            // look in cache, return if found, parse otherwise
            Object cached = m_cache.get(expr);
            if (cached != null) {
                return (ValueFormat) cached;
            }

            // create ValueFormat
            ValueFormat valueFormat = new ValueFormat();

            // The parser comes from the shared Group and is handed back in the finally block,
            // whether parsing succeeds, fails or throws.
            StringParser parser = m_group.getStringParser(expr);
            try {

                if (!valueFormat.parse(m_group, parser, m_errPos, localeInfo)) {

                    return null; // Invalid format

                } else {

                    // Success - add to styles and cache it or get version from the styles
                    valueFormat = m_book.getStyleSheetImpl().addIfNew(valueFormat);
                    // The cache stores what addIfNew returned rather than the freshly parsed
                    // object, so repeat requests get the style sheet's instance.
                    m_cache.put(expr, valueFormat);
                    return valueFormat;

                }

            } finally {

                m_group.release(parser);

            }
        }
    }

    private final BookImpl m_book;
    private final Group m_group;
    private final ValueFormatBuilder m_valueFormatBuilder = new ValueFormatBuilder();
    /**
     * Shared by all four getFormatFor methods; entries are removed only by clearCache.
     */
    private final HashMap<FormatKey, Format> m_cache = new HashMap<FormatKey, Format>();

    /**
     * Reusable lookup keys, one per kind. After a miss, each key is stored in m_cache and then
     * replaced by a new instance. Changing a key the HashMap already holds would alter its hash
     * and leave that entry unreachable.
     */
    private ValueFormatKey m_valueFormatKey = new ValueFormatKey();
    private LockedCellKey m_lockedCellKey = new LockedCellKey();
    private FillColorKey m_fillColorKey = new FillColorKey();
    private FontColorKey m_fontColorKey = new FontColorKey();

    FormatBuilder(BookImpl book) {
        m_book = book;
        m_group = book.getGroup();
    }

    /**
     * Empties only the Format cache; ValueFormatBuilder's pattern-string cache is kept.
     */
    void clearCache() {
        m_cache.clear();
    }

    /**
     * Returns null before any lookup when the pattern does not parse. Otherwise the same original
     * format and pattern give back the same Format object until clearCache.
     */
    Format getFormatForValueFormat(Format originalFormat, String pattern, BasicLocaleInfo localeInfo) {

        // get value format (probably from cache)
        m_valueFormatKey.set(originalFormat, m_valueFormatBuilder.getValueFormat(pattern, localeInfo));
        if (m_valueFormatKey.m_valueFormat == null) {
            return null; // pattern is not a valid format - caller should check return value
        }

        Format result = m_cache.get(m_valueFormatKey);
        if (result != null) {
            return result;
        }

        // Create a format from the original with the new value format
        Format newFormat = originalFormat.clone(m_book.getNullCopyInfo());
        newFormat.setValueFormat(m_valueFormatKey.m_valueFormat);

        // get a reference to the newFormat owned by the book
        newFormat = m_book.newFormat(newFormat);

        // add it to the cache
        m_cache.put(m_valueFormatKey, newFormat);

        // Get a new key - the previous one was stored in the cache hashmap
        m_valueFormatKey = new ValueFormatKey();

        return newFormat;
    }

    /**
     * Get a format that has isLocked set to a specified value.
     * 
     * @param originalFormat
     * @return Format
     */
    Format getFormatForLockedCell(Format originalFormat, boolean isLocked) {

        // The flag is part of the key, so asking for true and then for false on the same original
        // yields two separate book formats, each cached.
        m_lockedCellKey.set(originalFormat, isLocked);

        Format result = m_cache.get(m_lockedCellKey);
        if (result != null) {
            return result;
        }

        // Create a format from the original with the new locked setting
        Format newFormat = originalFormat.clone(m_book.getNullCopyInfo());
        newFormat.setLocked(isLocked);

        // get a reference to the newFormat owned by the book
        newFormat = m_book.newFormat(newFormat);

        // add it to the cache
        m_cache.put(m_lockedCellKey, newFormat);

        // Get a new key - the previous one was stored in the cache hashmap
        m_lockedCellKey = new LockedCellKey();

        return newFormat;
    }

    /**
     * Same cache flow as the other getters, but the fill itself is rewritten too. The color must
     * be non-null, because FillColorKey hashes it.
     */
    Format getFormatForFillColor(Format originalFormat, ColorImpl color) {

        m_fillColorKey.set(originalFormat, color);

        Format format = m_cache.get(m_fillColorKey);
        if (format != null) {
            return format;
        }

        Format newFormat = originalFormat.clone(m_book.getNullCopyInfo());

        // The color belongs in either the fg or bg color of the Pattern fill, depending on which types of pattern
        PatternFill patternFill = newFormat.getFill().clone(m_book.getNullCopyInfo()).makePatternFill();
        // With pattern type NONE the color becomes the foreground and the type becomes SOLID. With
        // SOLID, only the foreground changes. Any other pattern keeps its type and takes the color
        // as background. For example, a NONE fill with red gives a SOLID fill with a red
        // foreground.
        if (patternFill.getPatternType() == PatternImpl.NONE || patternFill.getPatternType() == PatternImpl.SOLID) {
            patternFill.setForegroundColor(color);
            if (patternFill.getPatternType() == PatternImpl.NONE) {
                patternFill.setPatternType(PatternImpl.SOLID);
            }
        } else {
            patternFill.setBackgroundColor(color);
        }
        // The fill returned by addIfNew is the one set on the format, not patternFill itself.
        newFormat.setFill(m_book.getStyleSheetImpl().addIfNew(patternFill));

        newFormat = m_book.newFormat(newFormat);
        m_cache.put(m_fillColorKey, newFormat);
        m_fillColorKey = new FillColorKey();

        return newFormat;
    }

    /**
     * Same flow applied to the font: the original's font is cloned, recolored, and swapped for the
     * style sheet's instance before the format is registered. The color must be non-null for
     * FontColorKey's hash.
     */
    Format getFormatForFontColor(Format originalFormat, ColorImpl color) {

        m_fontColorKey.set(originalFormat, color);

        Format newFormat = m_cache.get(m_fontColorKey);
        if (newFormat != null) {
            return newFormat;
        }

        newFormat = originalFormat.clone(m_book.getNullCopyInfo());
        Font font = newFormat.getFont().clone(m_book.getNullCopyInfo());
        font.setColor(color);
        newFormat.setFont(m_book.getStyleSheetImpl().addIfNew(font));

        newFormat = m_book.newFormat(newFormat);
        m_cache.put(m_fontColorKey, newFormat);
        m_fontColorKey = new FontColorKey();

        return newFormat;
    }

}
