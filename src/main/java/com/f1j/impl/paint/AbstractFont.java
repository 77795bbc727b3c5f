/*
 * Holds the attributes shared by every font kind as a shareable set element: color, style flags,
 * underline style, height in twips, character set and family. equals and hashCode cover exactly
 * these fields, and sharedCopy copies them. The font name is not among them. Static helpers fill a
 * given font with a locale-specific sans-serif or serif face, scaling the requested height and
 * taking the character set from the code page of the group's UI locale. Subclasses supply the name
 * and the public setFont methods, and the protected _setFont helpers copy the common fields.
 */
package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.ShareableSetElement;

public abstract class AbstractFont<T extends AbstractFont<T>> extends ShareableSetElement<T> {
    /**
     * Default color for new fonts. Each instance reads this mutable static in its field
     * initializer, so reassigning it affects only fonts constructed afterwards.
     */
    public static ColorImpl automaticColor = UIColor.fontText;
    private ColorImpl m_color = automaticColor;
    private boolean m_isBold;
    private boolean m_isItalic;
    private boolean m_isOutline;
    private boolean m_isShadow;
    private boolean m_isStrikeout;
    private UnderlineStyle m_underline = UnderlineStyle.NONE;
    /**
     * Height in twips, twentieths of a point: getHeightPoints divides by 20 and setHeightPoints
     * multiplies by 20.
     */
    private int m_height;
    private int m_charSet;
    /**
     * Stays 0 after every constructor shown; only setFamily, sharedCopy and _setFont(AbstractFont)
     * change it.
     */
    private int m_family = 0;

    protected AbstractFont() {
        super();
    }

    /**
     * A null group leaves m_charSet at 0; otherwise the charset comes from the group's UI locale.
     */
    protected AbstractFont(final Group group) {
        this();
        if (group != null) {
            this.m_charSet = getCharSet(group);
        }
    }

    /**
     * Fills the given font in place and returns it for chaining: black, no underline, scaled
     * height. group must be non-null, because its UI locale is read directly here for the font
     * name.
     */
    public static <T extends AbstractFont<T>> T getLocalSansSerif(final T font, final Group group, final int
            height, final boolean bold, final boolean italic) {
        font.setFont(adjustHeight(height, group), bold, italic, UnderlineStyle.NONE, false, false, false, UIColor.black, Locale.getDocFontSansSerif(
                group.getUILocale()), getCharSet(group));
        return font;
    }

    public static <T extends AbstractFont<T>> T getLocalSerif(final T font, final Group group, final int height, final boolean bold, final boolean italic) {
        font.setFont(adjustHeight(height, group), bold, italic, UnderlineStyle.NONE, false, false, false, UIColor.black, Locale.getDocFontSerif(
                group.getUILocale()), getCharSet(group));
        return font;
    }

    /**
     * Scales the height, then rounds half up by adding 0.5 and truncating: height 9 with a scale
     * of 1.5 gives 13.5 + 0.5 = 14.0, so 14.
     */
    private static int adjustHeight(final int height, final int locale) {
        return (int) (height * Locale.getFontScale(locale) + 0.5D);
    }

    /**
     * A null group falls back to the default locale.
     */
    private static int adjustHeight(final int height, final Group group) {
        return adjustHeight(height, group == null ? Locale.getDefault() : group.getUILocale());
    }

    protected static short getCharSet(final Group group) {
        return getCharSet(group == null ? Locale.getDefault() : group.getUILocale());
    }

    /**
     * Maps the locale to its code page, then that code page to a charset.
     */
    protected static short getCharSet(final int locale) {
        return Locale.getCharSet(com.f1j.util.Locale.getCodePage(locale));
    }

    protected AbstractFont(final DC dc) {
        this(dc.getGroup());
    }

    /**
     * A true underlined flag becomes UnderlineStyle.SINGLE and false becomes NONE; m_family stays
     * 0.
     */
    protected AbstractFont(final ColorImpl color, final boolean bold, final boolean italic, final boolean outline, final boolean shadow,
            final boolean strikeout, final boolean underlined, final int height, final int charSet) {
        this.m_color = color;
        this.m_isBold = bold;
        this.m_isItalic = italic;
        this.m_isOutline = outline;
        this.m_isShadow = shadow;
        this.m_isStrikeout = strikeout;
        this.m_underline = underlined ? UnderlineStyle.SINGLE : UnderlineStyle.NONE;
        this.m_height = height;
        this.m_charSet = charSet;
    }

    protected AbstractFont(final AbstractFont<T> font, final CopyInfo info) {
        super(font, info);
    }

    /**
     * Compares each attribute field held here, the same set hashCode mixes in. Color is compared
     * with equals, so m_color must be non-null.
     */
    @Override
    public boolean equals(final T font, final CopyInfo info) {
        final AbstractFont<T> other = font;
        return this.m_height == other.m_height
                && this.m_isBold == other.m_isBold
                && this.m_isItalic == other.m_isItalic
                && this.m_underline == other.m_underline
                && this.m_isStrikeout == other.m_isStrikeout
                && this.m_isOutline == other.m_isOutline
                && this.m_isShadow == other.m_isShadow
                && this.m_charSet == other.m_charSet
                && this.m_family == other.m_family
                && this.m_color.equals(other.m_color);
    }

    @Override
    public int hashCode() {
        // Because + binds tighter than ^, the whole sum is XORed with the color hash. The flags
        // add distinct powers of two, but by plain addition, so they can collide with height,
        // charset or family values; only equal fonts are sure to hash alike.
        return this.m_height + (this.m_isBold ? 0x20 : 0) + (this.m_isItalic ? 0x40 : 0) + this.m_underline.ordinal() + (this.m_isStrikeout ? 0x80
                : 0) + (this.m_isOutline ? 0x100 : 0) + (this.m_isShadow ? 0x200 : 0) + this.m_charSet + this.m_family ^ this.m_color.hashCode();
    }

    @Override
    protected void sharedCopy(final T font, final CopyInfo info) {
        final AbstractFont<T> other = font;
        this.m_height = other.m_height;
        this.m_isBold = other.m_isBold;
        this.m_isItalic = other.m_isItalic;
        this.m_underline = other.m_underline;
        this.m_isStrikeout = other.m_isStrikeout;
        this.m_isOutline = other.m_isOutline;
        this.m_isShadow = other.m_isShadow;
        this.m_color = other.m_color;
        this.m_charSet = other.m_charSet;
        this.m_family = other.m_family;
        // Copies the fields held here first, then delegates to the superclass copy.
        super.sharedCopy(font, info);
    }

    public int getHeightPoints() {
        // Converts twips to whole points, rounding to the nearest point: 230 twips gives (230 +
        // 10) / 20 = 12, while 229 gives 11.
        return (this.m_height + 10) / 20;
    }

    public abstract void setFont(AbstractFont font);

    /**
     * Copies the same fields as sharedCopy, but without the superclass step and without the name.
     */
    protected void _setFont(final AbstractFont font) {
        this.m_height = font.m_height;
        this.m_isBold = font.m_isBold;
        this.m_isItalic = font.m_isItalic;
        this.m_underline = font.m_underline;
        this.m_isStrikeout = font.m_isStrikeout;
        this.m_isOutline = font.m_isOutline;
        this.m_isShadow = font.m_isShadow;
        this.m_color = font.m_color;
        this.m_charSet = font.m_charSet;
        this.m_family = font.m_family;
    }

    public abstract void setFont(int height, boolean bold, boolean italic, UnderlineStyle underline, boolean strikeout, boolean outline, boolean shadow, ColorImpl color
            , String name, int charSet);

    /**
     * Unlike the other _setFont, this leaves m_family unchanged. The name passed to the abstract
     * setFont is not stored here.
     */
    protected void _setFont(final int height, final boolean bold, final boolean italic, final UnderlineStyle underline, final boolean strikeout,
            final boolean outline, final boolean shadow, final ColorImpl color, final int charSet) {
        this.m_height = height;
        this.m_isBold = bold;
        this.m_isItalic = italic;
        this.m_underline = underline;
        this.m_isStrikeout = strikeout;
        this.m_isOutline = outline;
        this.m_isShadow = shadow;
        this.m_color = color;
        this.m_charSet = charSet;
    }

    public void setHeightPoints(final int pointHeight) {
        // 12 points become 240 twips, and getHeightPoints then returns 12 again.
        this.m_height = pointHeight * 20;
    }

    @Override
    public String toString() {
        // The holder is needed because the anonymous class can only capture effectively final
        // locals, so it changes the string through this object.
        IndirectValue result = new IndirectValue(super.toString());
        // The debug text is appended only when Java assertions are enabled, since an assert
        // expression is otherwise never evaluated.
        assert new Debug.AssertBlock() {
            @Override
            protected void run() {
                result.set((String) result.get() + "\r\n" + "AbstractFont(" + "m_isBold=" + m_isBold + ", " + "m_isItalic=" + m_isItalic + " " + "m_height=" + m_height + ")");
            }
        } .result();
        return (String) result.get();
    }

    public ColorImpl getColor() {
        return this.m_color;
    }
    public void setColor(final ColorImpl color) {
        this.m_color = color;
    }
    public boolean isBold() {
        return this.m_isBold;
    }
    public void setBold(final boolean isBold) {
        this.m_isBold = isBold;
    }
    public boolean isItalic() {
        return this.m_isItalic;
    }
    public void setItalic(final boolean isItalic) {
        this.m_isItalic = isItalic;
    }
    public boolean isOutline() {
        return this.m_isOutline;
    }
    public void setOutline(final boolean isOutline) {
        this.m_isOutline = isOutline;
    }
    public boolean isShadow() {
        return this.m_isShadow;
    }
    public void setShadow(final boolean isShadow) {
        this.m_isShadow = isShadow;
    }
    public boolean isStrikeout() {
        return this.m_isStrikeout;
    }
    public void setStrikeout(final boolean isStrikeout) {
        this.m_isStrikeout = isStrikeout;
    }
    public UnderlineStyle getUnderline() {
        return this.m_underline;
    }
    public void setUnderline(final UnderlineStyle underline) {
        this.m_underline = underline;
    }
    public abstract String getName();
    public abstract void setName(final String name);
    /**
     * Returns the raw stored height, the value getHeightPoints divides by 20.
     */
    public int getHeightTwips() {
        return this.m_height;
    }
    public void setHeightTwips(final int height) {
        this.m_height = height;
    }
    public int getCharSet() {
        return this.m_charSet;
    }

    public void setCharSet(final int charSet) {
        this.m_charSet = charSet;
    }

    public int getFamily() {
        return this.m_family;
    }

    public void setFamily(final int family) {
        this.m_family = family;
    }
}
