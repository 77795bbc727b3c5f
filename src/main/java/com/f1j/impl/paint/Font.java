package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Locale;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the default computed one applies.
 */
@SuppressWarnings("serial")
public class Font extends AbstractFont<Font> implements Serializable {

    /**
     * The name of the font
     */
    private String m_name;

    /**
     * returns an adjusted font height for the given localeId
     *
     * @param height  height to adjust
     * @param localeId  locale id
     *
     * @return an adjusted font height for the given localeId
     *
     */
    public static int adjustHeight(int height, int localeId) {
        // Adding 0.5 before the int cast rounds positive results half up. For example, 10 * 1.25 =
        // 12.5 becomes 13. A negative result truncates toward zero instead: -12.5 + 0.5 gives -12.
        return (int)(height * Locale.getFontScale(localeId) +.5);
    }

    /**
     * returns an adjusted font height for the given group
     *
     * @param height  height to adjust
     * @param group  group instance
     *
     * @return an adjusted font height for the given locale
     *
     */
    public static int adjustHeight(int height, Group group) {
        // Scales by the group's UI locale, not the document locale. A null group throws
        // NullPointerException.
        return adjustHeight(height, group.getUILocale());
    }

    /**
     * returns an adjusted font height for the given locale
     *
     * @param height  height to adjust
     * @param loc  locale
     *
     * @return an adjusted font height for the given locale
     *
     */
    public static int adjustHeight(int height, BasicLocaleInfo loc) {
        // Uses the UI locale id held by loc.
        return adjustHeight(height, loc.m_lcidUI);
    }

    protected Font(Font source, CopyInfo info) {
        super(source, info);
    }

    public Font(Group group) {
        super(group);
    }

    //---------------------------------------------------------

    /**
     * Build Font with DC.
     *
     * @param dc DC used for Metrics
     */
    public Font(DC dc) {
        super(dc);
    }

    /**
     * Creates a new Font of the given values.
     *
     * @param color  The color
     * @param bold  Is Bold?
     * @param italic  Is Italic?
     * @param strikeOut  is StrikeOut?
     * @param underline  is Underline?
     * @param outline  is Outline?
     * @param shadow  has Shadow?
     * @param name  The name of the font
     * @param height  The height of the font
     * @param angle  The angle
     */
    public Font(ColorImpl color, boolean bold, boolean italic, boolean strikeOut, boolean underline, boolean outline, boolean shadow, String name, int height, int angle)
    {
        super(color, bold, italic, strikeOut, underline, outline, shadow, height, angle);
        // The name is stored as given; this constructor does not check for null.
        m_name = name;
    }

    /**
     * Get a sans serif font for the group's UI locale
     * @param group
     * @param size
     * @param bold
     * @param italic
     * @return the font
     */
    public static Font getLocalSansSerif(Group group, int size, boolean bold, boolean italic) {
        // The requested size is scaled by the same locale's font scale, so the height stored
        // differs from size whenever that scale is not 1.
        int lcid = group.getUILocale();
        return new Font(group, Locale.getDocFontSansSerif(lcid), adjustHeight(size, lcid), bold, italic);
    }

    /**
     * Get a serif font
     * @param group
     * @param size
     * @param bold
     * @param italic
     * @return the font
     */
    public static Font getLocalSerif(Group group, int size, boolean bold, boolean italic) {
        int lcid = group.getUILocale();
        return new Font(group, Locale.getDocFontSerif(lcid), adjustHeight(size, lcid), bold, italic);
    }

    /**
     * Build Font without a group.
     * @param name  The name of the font
     * @param fontheight  the required height
     * @param bold  the font bold attribute
     * @param italic  the font italic attribute
     */
    public Font(String name, int fontheight, boolean bold, boolean italic) {
        // Builds a font with no group; the name and attributes are set the same way as with a
        // group.
        this(null, name, fontheight, bold, italic);
    }

    //---------------------------------------------------------

    /**
     * Constructs a Font object with given attributes.
     * 
     * @param group
     *            The group; or {@code null}
     * @param name
     *            The font name
     * @param size
     *            The font size
     * @param bold
     *            The font bold attribute
     * @param italic
     *            The font italic attribute
     */
    public Font(Group group, String name, int size, boolean bold, boolean italic) {
        this(group);
        // Underline, strikeout, outline and shadow are cleared, the color is UIColor.windowText
        // and the angle is 0.
        setFont(size, name, bold, italic);
    }

    @Override
    protected Font sharedNewInstance(CopyInfo info) {
        return new Font(this, info);
    }

    //------------------------------------------------------------

    /**
     * Determines whether the specified Font is equal to this Font. The names
     * are compared ignoring case.
     * 
     * @return boolean whether the specified Font is equal to this Font.
     * @param source -
     *            the Font to compare with this Font.
     */
    @Override
    public boolean equals(Font source, CopyInfo info) {
        // Names compare case-insensitively. m_name must be set first: fonts built from only a
        // group or DC leave it null until a setter runs, and then this throws
        // NullPointerException.
        return super.equals(source, info)
               && m_name.equalsIgnoreCase(source.m_name);
    }

    /**
     * Returns the hash code for this Font.
     * 
     * @return int. The hash code for this Font.
     */
    @Override
    public int hashCode() {
        // The name is lowercased so that fonts equal under equalsIgnoreCase get the same hash. A
        // null name throws here as in equals.
        return super.hashCode() + m_name.toLowerCase(java.util.Locale.ROOT).hashCode();
    }


    /**
     * Copy the private attribute of a Font to this object.
     */
    @Override
    protected void sharedCopy(Font source, CopyInfo info) {
        // Checked only when assertions are enabled. Otherwise a null name is copied through and
        // later breaks equals and hashCode.
        assert (source.m_name != null);
        m_name = source.m_name;
        super.sharedCopy(source, info);
    }

    //---------------------------------------------------

    /**
     * Returns The name of this Font.
     * 
     * @return String. The name of this Font.
     */
    @Override
    public String getName() {
        return m_name;
    }

    /**
     * Sets the name of this Font.
     * 
     * @param value
     *            The new name of this Font.
     */
    @Override
    public void setName(String value) {
        m_name = value;
    }

    /**
     * Get underline state.
     *
     * @return boolean
     */
    public boolean isUnderline() {
        // True for every style other than NONE, not only SINGLE.
        return getUnderline() != UnderlineStyle.NONE;
    }

    /**
     * Set underline state.
     *
     * (for UnderlineStyle = SINGLE or NONE)
     *
     * @param value New underline state.
     */
    public void setUnderline(boolean value) {
        // True always maps to SINGLE. Passing isUnderline() back in therefore turns any other
        // non-NONE style into SINGLE.
        setUnderline(value ? UnderlineStyle.SINGLE : UnderlineStyle.NONE);
    }

    //-------------------------------------------------------------------

    /**
     * sets the attributes of this Font with a Font object.
     * 
     * @param other
     *            Font from which to set this font.
     */
    @Override
    public void setFont(AbstractFont other) {
        _setFont(other);
        // The name is taken after the shared attributes, straight from other.getName(), without
        // the null check the other setters assert.
        m_name = other.getName();
    }


    /**
     * Sets the attributes of this Font.
     *
     * @param iHeight
     *                   The size of the font to be used.
     * @param bIsBold
     *                   The font bold attribute
     * @param bIsItalic
     *                   The font italic attribute.
     * @param eUnderline
     *                   The font underline attribute.
     * @param bIsStrikeout
     *                   The font strikeout attribute.
     * @param bIsOutline
     *                   The font outline attribute.
     * @param bIsShadowed
     *                   The font shadow attribute.
     * @param color
     *                   The font color.
     * @param name
     *                   The font name.
     * @param angle
     *                   The font angle.
     */
   @Override
    public void setFont(
           int iHeight,
           boolean bIsBold,
           boolean bIsItalic,
           UnderlineStyle eUnderline,
           boolean bIsStrikeout,
           boolean bIsOutline,
           boolean bIsShadowed,
           ColorImpl color,
           String name,
           int angle)
    {
        _setFont(
           iHeight,
           bIsBold,
           bIsItalic,
           eUnderline,
           bIsStrikeout,
           bIsOutline,
           bIsShadowed,
           color,
           angle);
        // The null check runs only with assertions enabled; setName performs none.
        assert (name != null);
        m_name = name;
    }

    /**
     * Sets the attributes of this Font.
     * 
     * @param iHeight
     *            The size of the font to be used.
     * @param bIsBold
     *            The font bold attribute
     * @param bIsItalic
     *            The font italic attribute.
     * @param eUnderline
     *            The font underline attribute.
     * @param bIsStrikeout
     *            The font strikeout attribute.
     * @param bIsOutline
     *            The font outline attribute.
     * @param bIsShadowed
     *            The font shadow attribute.
     * @param color
     *            The font color.
     * @param name
     *            The font name.
     */
    public void setFont(
            int iHeight, 
            boolean bIsBold, 
            boolean bIsItalic, 
            UnderlineStyle eUnderline,
            boolean bIsStrikeout,
            boolean bIsOutline, 
            boolean bIsShadowed,
            ColorImpl color,
            String name) 
    {
        // The angle defaults to 0.
        setFont(iHeight, bIsBold, bIsItalic, eUnderline, bIsStrikeout, bIsOutline, bIsShadowed, color, name, 0);
    }
    
    /**
     * Sets the font of this Font.
     * 
     * @param height
     *            The height of the new font to be used.
     * @param name
     *            The name of the new font to be used.
     * @param bold
     *            The new font bold attribute
     * @param italic
     *            The new font italic attribute.
     */
    public void setFont(short height, String name, boolean bold, boolean italic) {
        setFont((int) height, bold, italic, UnderlineStyle.NONE, false, false, false, UIColor.windowText, name, 0);
    }

    /**
     * Sets the font of this Font.
     *
     * @param height
     *            The height of the new font to be used.
     * @param name
     *            The name of the new font to be used.
     * @param bold
     *            The new font bold attribute
     * @param italic
     *            The new font italic attribute.
     */
    public void setFont(int height, String name, boolean bold, boolean italic) {
        setFont(height, bold, italic, UnderlineStyle.NONE, false, false, false, UIColor.windowText, name, 0);
    }

    public void setFontName(String value) {
        assert (value != null);
        m_name = value;
    }

     /**
      * Override of Object.toString().
      * 
      * @see java.lang.Object#toString()
      */
   @Override
   public String toString() {
      final IndirectValue<String> result = new IndirectValue<String>(
    		  super.toString());
      // The block runs only when assertions are enabled. Otherwise the name is left out and only
      // the inherited text is returned.
      assert (new Debug.AssertBlock() {
         @Override
         protected void run() {
            result.set(result.get()
                  + "\r\nFont(m_name=" + m_name + ")");
         }
      }).result();
      return result.get();
   }

}
