/*
 * Gives the rule sets for auto-formatting a pivot range named choices that map to stored values:
 * font sizes to twips, colors to RGB, and alignments and border styles to the library's constants.
 * Every make, get and border helper ends in make or setBorder, which write properties into the
 * differential format of a Format built for the owner's pivot range. The layout choices
 * (indenting, subtotals at the top, blank lines) are fixed when the object is built and read back
 * through package-level getters. The helpers reach the pivot range through the owner, so a
 * subclass may only call them after the super constructor has set the owner.
 */
package com.f1j.ss.pivot;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.paint.AlignFormat;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.ss.styles.DifferentialFormat;
import com.f1j.ss.styles.DifferentialProperty;
import com.f1j.ss.styles.PatternImpl;
import com.f1j.ss.styles.SingleBorder;

/**
 * Base of the auto-format rule sets. A subclass adds its rules in its constructor, building each
 * rule's Format with the make and get helpers and the border setters below, which write the
 * named font, fill, alignment and border properties into the Format's differential format. A value
 * of none (or automatic for the fill) leaves that property out, so the cell keeps its own.
 */
public abstract class AbstractAutoFormat extends RulesEngine
{
    /**
     * Where blank lines go after the items of the row fields.
     */
    public static enum EBlankLines
    {
        none,
        all,
        firstRow
    }

    /**
     * Font sizes, in twips. none leaves the size out.
     */
    public static enum EFontSize
    {
        /**
         * The value of none is never read, because make skips none before it asks for the twips.
         * At 20 twips to the point, normal is 10 points and gigantic is 18.
         */
        none(0),
        small(160),
        normal(200),
        big(240),
        huge(280),
        gigantic(360);

        private final int m_twips;

        private EFontSize(int twips)
        {
            m_twips = twips;
        }

        int getTwips()
        {
            return m_twips;
        }
    }

    /**
     * Font colors as RGB values. automatic leaves the color out.
     */
    public static enum EFontColor
    {
        /**
         * The -1 of automatic lies below any RGB value, so makeColor turns it into null. make
         * skips automatic before it calls getColor in any case.
         */
        automatic(-1),
        black(0x000000),
        white(0xFFFFFF),
        blueGray(0x666699),
        brown(0x993300),
        darkBlue(0x000080),
        darkGray(0x333333),
        darkRed(0x800000),
        darkYellow(0x808000),
        gold(0xFFCC00),
        gray(0x808080),
        indigo(0x333399),
        ivory(0xFFFFCC);

        private final int m_rgb;

        private EFontColor(int rgb)
        {
            m_rgb = rgb;
        }

        ColorImpl getColor()
        {
            // Goes through makeColor, so automatic gives null and any other constant gives a
            // palette-compatible color for its RGB value.
            return makeColor(m_rgb);
        }
    }

    /**
     * Solid fill colors as RGB values. automatic leaves the fill out.
     */
    public static enum EBackgroundColor
    {
        automatic(-1),
        black(0x000000),
        white(0xFFFFFF),
        blueGray(0x666699),
        darkBlue(0x000080),
        darkGray(0x333333),
        darkYellow(0x808000),
        gold(0xFFCC00),
        gray(0x808080),
        iceBlue(0xCCFFFF),
        ivory(0xFFFFCC),
        lightGray(0xC0C0C0),
        oliveGreen(0x333300);

        private final int m_rgb;

        private EBackgroundColor(int rgb)
        {
            m_rgb = rgb;
        }

        ColorImpl getColor()
        {
            return makeColor(m_rgb);
        }
    }

    /**
     * Border colors as RGB values. automatic is the window text color.
     */
    public static enum EBorderColor
    {
        /**
         * Unlike the font and fill enums, automatic here still yields a color, because every
         * border that setBorder writes carries one.
         */
        automatic(-1),
        black(0x000000),
        white(0xFFFFFF),
        blueGray(0x666699),
        brown(0x993300),
        darkBlue(0x000080),
        darkGray(0x333333),
        darkRed(0x800000),
        darkYellow(0x808000),
        gray(0x808080),
        gray40(0x969696),
        indigo(0x333399),
        red(0xFF0000);

        private final int m_rgb;

        private EBorderColor(int rgb)
        {
            m_rgb = rgb;
        }

        ColorImpl getColor()
        {
            // A negative RGB value, which only automatic has, maps to the border's automatic color
            // instead of null.
            return m_rgb < 0 ? SingleBorder.automaticColor : makeColor(m_rgb);
        }
    }

    /**
     * Border line styles. none sets an empty border, which clears the cell's own.
     */
    public static enum EBorderStyle
    {
        /**
         * setBorder writes none like any other style, as a SingleBorder with the NONE style.
         */
        none(BorderStyleImpl.NONE),
        thin(BorderStyleImpl.THIN),
        medium(BorderStyleImpl.MEDIUM),
        dashed(BorderStyleImpl.DASHED),
        dotted(BorderStyleImpl.DOTTED),
        thick(BorderStyleImpl.THICK),
        hair(BorderStyleImpl.HAIR);

        private final BorderStyleImpl m_style;

        private EBorderStyle(BorderStyleImpl style)
        {
            m_style = style;
        }

        BorderStyleImpl getStyle()
        {
            return m_style;
        }
    }

    /**
     * Horizontal alignments. none leaves the alignment out; normal is the general alignment.
     */
    public static enum EHorzAlign
    {
        /**
         * none is never written. normal writes 0, and left, center and right take their numbers
         * from AlignFormat's horizontal alignment constants.
         */
        none(-1),
        normal(0),
        left(AlignFormat.eHorizontalLeft.getValue()),
        center(AlignFormat.eHorizontalCenter.getValue()),
        right(AlignFormat.eHorizontalRight.getValue());

        private final int m_value;

        private EHorzAlign(int value)
        {
            m_value = value;
        }

        int getValue()
        {
            return m_value;
        }
    }

    /**
     * Gives the pivot range to every Format that make builds.
     */
    private final AutoFormat m_owner;
    /**
     * Only the getters below read the next three fields; the rules engine uses them to choose the
     * layout.
     */
    private final boolean m_isIndented;
    private final boolean m_wantTopSubtotals;
    private final EBlankLines m_blankLines;

    /**
     * A table layout: not indented, subtotals at the bottom and no blank lines.
     */
    protected AbstractAutoFormat(AutoFormat owner)
    {
        // Chains to the four-argument constructor with false for indenting and top subtotals.
        this(owner, EBlankLines.none);
    }

    protected AbstractAutoFormat(AutoFormat owner, EBlankLines blankLines)
    {
        this(owner, false, false, blankLines);
    }

    protected AbstractAutoFormat(AutoFormat owner, boolean isIndented, boolean wantTopSubtotals,
                                 EBlankLines blankLines)
    {
        m_owner = owner;
        m_isIndented = isIndented;
        m_wantTopSubtotals = wantTopSubtotals;
        m_blankLines = blankLines;
    }

    protected PivotRangeImpl getPivotRange()
    {
        // Looked up on each call rather than stored, so a Format is built for whatever range the
        // owner holds at that time.
        return m_owner.getPivotRange();
    }

    boolean isIndented()
    {
        return m_isIndented;
    }

    boolean wantTopSubtotals()
    {
        return m_wantTopSubtotals;
    }

    EBlankLines getBlankLines()
    {
        return m_blankLines;
    }

    //    ****************************************  formats  **************************************************

    protected Format makePlain()
    {
        // Bold and italic are written as false; size, font color, fill, alignment and rotation are
        // left out.
        return make(false, false, null, EFontColor.automatic, EBackgroundColor.automatic, null, null);
    }

    protected Format makePlain(EFontSize size)
    {
        return make(false, false, size, EFontColor.automatic, EBackgroundColor.automatic, null, null);
    }

    protected Format makePlain(EFontSize size, EHorzAlign align)
    {
        return make(false, false, size, EFontColor.automatic, EBackgroundColor.automatic, align, null);
    }

    protected Format makePlain(EFontSize size, EFontColor color, EBackgroundColor background,
                               EHorzAlign align)
    {
        return make(false, false, size, color, background, align, null);
    }

    protected Format makeBold()
    {
        return make(true, false, null, EFontColor.automatic, EBackgroundColor.automatic, null, null);
    }

    protected Format makeBold(EFontSize size)
    {
        return make(true, false, size, EFontColor.automatic, EBackgroundColor.automatic, null, null);
    }

    protected Format makeBold(EFontSize size, EHorzAlign align)
    {
        return make(true, false, size, EFontColor.automatic, EBackgroundColor.automatic, align, null);
    }

    /**
     * The only overloads that pass an orientation are this one and the full makeBold below, so
     * only bold formats can rotate text.
     */
    protected Format makeBold(EFontSize size, EHorzAlign align, AlignFormat.EOrientation orientation)
    {
        return make(true, false, size, EFontColor.automatic, EBackgroundColor.automatic, align,
                    orientation);
    }

    protected Format makeBold(EFontSize size, EFontColor color, EBackgroundColor background,
                              EHorzAlign align)
    {
        return make(true, false, size, color, background, align, null);
    }

    protected Format makeBold(EFontSize size, EFontColor color, EBackgroundColor background,
                              EHorzAlign align, AlignFormat.EOrientation orientation)
    {
        return make(true, false, size, color, background, align, orientation);
    }

    protected Format makeItalic()
    {
        return make(false, true, null, EFontColor.automatic, EBackgroundColor.automatic, null, null);
    }

    protected Format makeItalic(EFontSize size, EHorzAlign align)
    {
        return make(false, true, size, EFontColor.automatic, EBackgroundColor.automatic, align, null);
    }

    protected Format makeItalic(EFontSize size, EFontColor color, EBackgroundColor background,
                                EHorzAlign align)
    {
        return make(false, true, size, color, background, align, null);
    }

    protected Format makeBoldItalic()
    {
        return make(true, true, null, EFontColor.automatic, EBackgroundColor.automatic, null, null);
    }

    protected Format makeBoldItalic(EFontSize size, EFontColor color, EBackgroundColor background,
                                    EHorzAlign align)
    {
        return make(true, true, size, color, background, align, null);
    }

    /**
     * The get helpers build a new Format on each call, like the make helpers, so a caller may
     * change the one it gets.
     */
    protected Format getPlain()
    {
        return makePlain();
    }

    protected Format getBold()
    {
        return makeBold();
    }

    protected Format getCentered()
    {
        return makePlain(null, EHorzAlign.center);
    }

    protected Format getCenteredBold()
    {
        return makeBold(null, EHorzAlign.center);
    }

    protected Format getLeftAligned()
    {
        return makePlain(null, EHorzAlign.left);
    }

    protected Format getLeftAlignedBold()
    {
        return makeBold(null, EHorzAlign.left);
    }

    protected Format getRightAligned()
    {
        return makePlain(null, EHorzAlign.right);
    }

    protected void setTopBorder(Format format, EBorderStyle style, EBorderColor color)
    {
        // Like the other edge setters, this writes one edge property through setBorder. The edges
        // are top, bottom, left and right, plus the vertical and horizontal inside lines.
        setBorder(format, DifferentialProperty.BORDER_TOP, style, color);
    }

    protected void setBottomBorder(Format format, EBorderStyle style, EBorderColor color)
    {
        setBorder(format, DifferentialProperty.BORDER_BOTTOM, style, color);
    }

    protected void setLeftBorder(Format format, EBorderStyle style, EBorderColor color)
    {
        setBorder(format, DifferentialProperty.BORDER_LEFT, style, color);
    }

    protected void setRightBorder(Format format, EBorderStyle style, EBorderColor color)
    {
        setBorder(format, DifferentialProperty.BORDER_RIGHT, style, color);
    }

    /**
     * The lines between the columns of the area.
     */
    protected void setVerticalInsideBorder(Format format, EBorderStyle style, EBorderColor color)
    {
        setBorder(format, DifferentialProperty.BORDER_VERTICAL, style, color);
    }

    /**
     * The lines between the rows of the area.
     */
    protected void setHorizontalInsideBorder(Format format, EBorderStyle style, EBorderColor color)
    {
        setBorder(format, DifferentialProperty.BORDER_HORIZONTAL, style, color);
    }

//    ****************************************  private methods  **************************************************

    private static ColorImpl makeColor(int rgb)
    {
        // Negative values, meaning automatic, give null. For example, brown's 0x993300 goes to
        // ColorImpl.createCompatiblePaletteColor.
        return rgb < 0 ? null : ColorImpl.createCompatiblePaletteColor(rgb);
    }

    private void setBorder(Format format, DifferentialProperty edge, EBorderStyle style,
                           EBorderColor color)
    {
        // Style and color are stored together as one SingleBorder under the edge key. For example,
        // thin with black writes a thin black line on that edge.
        format.getDifferentialFormat().setProperty(edge,
                SingleBorder.newInstance(style.getStyle(), color.getColor()));
    }

    /**
     * Bold and italic are always written, so a plain format clears them. A null size or alignment
     * is taken as none.
     */
    private Format make(boolean bold, boolean italic, EFontSize size, EFontColor color,
                        EBackgroundColor background, EHorzAlign align,
                        AlignFormat.EOrientation orientation)
    {
        // Each call builds a new Format, so no two rules share one.
        Format format = new Format(getPivotRange());
        DifferentialFormat dxf = format.getDifferentialFormat();

        // Writing false rather than leaving the property out means the format clears any bold or
        // italic the cell has of its own.
        dxf.setProperty(DifferentialProperty.FONT_BOLD, Boolean.valueOf(bold));
        dxf.setProperty(DifferentialProperty.FONT_ITALIC, Boolean.valueOf(italic));

        // A null size is treated like none. For example, EFontSize.big writes FONT_SIZE_TWIPS as
        // 240.
        if (size != null && size != EFontSize.none) {
            dxf.setProperty(DifferentialProperty.FONT_SIZE_TWIPS, Integer.valueOf(size.getTwips()));
        }

        // A null color is treated like automatic, so only a named color is written.
        if (color != null && color != EFontColor.automatic) {
            dxf.setProperty(DifferentialProperty.FONT_COLOR, color.getColor());
        }

        // In a differential format the color of a solid fill is its background color.
        if (background != null && background != EBackgroundColor.automatic) {
            // Both the solid pattern and the color are written. With only the color, the fill
            // would have no pattern to show it.
            dxf.setProperty(DifferentialProperty.FILL_PATTERN, PatternImpl.SOLID);
            dxf.setProperty(DifferentialProperty.FILL_BACKGROUND_COLOR, background.getColor());
        }

        // The stored int is cast to short for the property. For example, normal writes 0, while
        // center writes AlignFormat.eHorizontalCenter's value.
        if (align != null && align != EHorzAlign.none) {
            dxf.setProperty(DifferentialProperty.ALIGNMENT_HORIZONTAL, Short.valueOf((short) align.getValue()));
        }

        // Orientation has no none value of its own, so null is the only way to leave the rotation
        // out.
        if (orientation != null) {
            dxf.setProperty(DifferentialProperty.ALIGNMENT_ROTATION, Short.valueOf(orientation.getValue()));
        }

        return format;
    }
}
