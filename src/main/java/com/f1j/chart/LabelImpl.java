/*
 * Holds a chart label's font, font color index, value format, text style, location and wrap and
 * reduce settings, on top of the fill and line kept by BackDropImpl. The font and the color index
 * are stored as overrides: a null font or an index of -1 means the value is taken from the label
 * that the subclass's getParentLabel returns. Any font change clones the current font with
 * createFont, edits the clone and passes it through makeFont, so labels end up holding the model's
 * shared instances and equalsFont can compare them by reference. getFormatValues and
 * setFormatValues move the settings to and from a FormatImpl, and autoScaleFont resizes fonts that
 * have a font basis to follow the chart or plot size. The nested RWChartElementImpl exposes the
 * same label to the RW interfaces.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.FontBasis;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.impl.drawing.paint.RWMFTextStyle;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.RWBase;
import com.f1j.util.RWValueFormat;
import com.f1j.util.ValueFormat;

import java.util.TreeSet;

public abstract class LabelImpl
    extends BackDropImpl
    implements Label
{
    /**
     * -1 means the index comes from the parent label; setFontColorIndex stores -1 whenever the
     * given index equals the parent's.
     */
    private int m_iFontColorIndex;
    /**
     * Null means the font comes from the parent label; setFont stores null when given the parent's
     * own font instance.
     */
    private Font m_font;
    // if m_bValueFormatLinked, then m_valueFormat is always the model's default value format
    // if !m_bValueFormatLinked, then the label holds its own value format
    public ValueFormat m_valueFormat;
    public boolean m_bValueFormatLinked;
    public MFTextStyle m_textStyle;
    public Location m_location;
    /**
     * -1 is the default; doReduceFont returns true for any other value.
     */
    public int m_iReduceFontHeight;
    public boolean m_bAllowCharacterWrap;
    public boolean m_bAutoWordWrap;

    /**
     * Values kept in FontBasis.m_sScale; getFontBasisDimensions uses the chart's inner size for
     * the first and that size scaled by the plot's growth factors for the second.
     */
    static final short eFontBasisScaleBasisChart = 0;
    static final short eFontBasisScaleBasisPlot  = 1;

    LabelImpl(ChartImpl chart)
    {
        // Only the location and the text style objects are created here; until init runs, the
        // color index is 0, not -1, and the font and value format are null.
        super(chart);
        m_location = new Location();
        m_textStyle = new MFTextStyle();
    }

    protected LabelImpl(LabelImpl rhs, CopyInfo copyInfo)
    {
        super(rhs, copyInfo);
    }

    public void sharedCopy(Const rhs, CopyInfo copyInfo)
    {
        final LabelImpl rRhs = (LabelImpl)rhs;
        // Location and text style are cloned through copyInfo; the font and value format are
        // resolved after super.sharedCopy.
        m_location = Helpers.clone(rRhs.m_location, copyInfo);
        m_textStyle = Helpers.clone(rRhs.m_textStyle, copyInfo);
        m_iFontColorIndex = rRhs.m_iFontColorIndex;
        m_iReduceFontHeight = rRhs.m_iReduceFontHeight;
        m_bAllowCharacterWrap = rRhs.m_bAllowCharacterWrap;
        m_bAutoWordWrap = rRhs.m_bAutoWordWrap;
        m_bValueFormatLinked = rRhs.m_bValueFormatLinked;
        super.sharedCopy(rhs, copyInfo);
        m_font = copyFont(rRhs.m_font, copyInfo);
        m_valueFormat = copyValueFormat(rRhs.m_valueFormat, copyInfo);
    }

    /**
     * With a copyInfo the font is mapped to its destination copy; without one the same instance is
     * kept. A font with a basis is re-made when a model source exists, so its scale is stamped for
     * this label and an existing equal font is reused.
     */
    private Font copyFont(Font font, CopyInfo copyInfo)
    {
        Font dst = font;
        if (font != null)
        {
            if (copyInfo != null)
            {
                dst = Helpers.getDstCopy(font, copyInfo);
            }
            if (dst.isFontBasis() && getModelSource() != null)
            {
                // makes sure that this font has a scale and doesn't
                // duplicate an existing one
                Font tempFont = createFont(dst);
                tempFont.initFontBasis();
                dst = makeFont(tempFont);
            }
        }
        return dst;
    }

    private ValueFormat copyValueFormat(ValueFormat valueFormat, CopyInfo copyInfo)
    {
        ValueFormat dst = valueFormat;
        if (valueFormat != null && copyInfo != null)
        {
            dst = Helpers.getDstCopy(valueFormat, copyInfo);
        }
        return dst;
    }

    public boolean doReduceFont()
    {
        return(!isDefaultReduceFontHeight());
    }

    public boolean equals(LabelImpl rhs)
    {
        // Location, wrap flags and reduce-font height are not part of the comparison.
        return(super.equals(rhs) && equalsFont(rhs) && equalsValueFormat(rhs) &&
            equalsTextStyle(rhs));
    }

    public boolean equalsFont(LabelImpl rhs)
    {
        // Compares the stored overrides, not the resolved values: a label inheriting font F (null)
        // and one holding F explicitly compare unequal.
        return(m_font == rhs.m_font && m_iFontColorIndex == rhs.m_iFontColorIndex);
    }

    public boolean equalsTextStyle(LabelImpl rhs)
    {
        return((m_textStyle.equals(rhs.m_textStyle)) ? true : false);
    }

    public boolean equalsValueFormat(LabelImpl rhs)
    {
        // The value format is compared by reference, together with the link flag.
        return(m_valueFormat == rhs.m_valueFormat && m_bValueFormatLinked == rhs.m_bValueFormatLinked);
    }

    public Font getFont()
    {
        // Falls back up the parent chain; the result is null when no label in the chain holds a
        // font.
        return(isFont() ? m_font : getParentFont());
    }

    public int getFontColorIndex()
    {
        return(m_iFontColorIndex == -1 ? getParentFontColorIndex() : m_iFontColorIndex);
    }

    public int getFontHeightMinReduce()
    {
        return m_iReduceFontHeight;
    }

    public Location getLocation()
    {
        return m_location;
    }

    public MFTextStyle getTextStyle()
    {
        return m_textStyle;
    }

    /**
     * font2Default applies getDefaultFont and getDefaultFontColorIndex, which here are null and
     * -1, so the label inherits unless a subclass overrides them. The alignment and orientation
     * values set below are the ones isDefaultAlignment and isDefaultOrientation test for, so the
     * two must change together.
     */
    public void init(boolean bDefaults, boolean bCannedDefaults)
    {
        super.init(bDefaults);
        m_location.init(bCannedDefaults);
        font2Default();
        m_valueFormat = getDefaultValueFormat();
        m_bValueFormatLinked = true;
        m_textStyle.setHorizontalAlignment(2);
        m_textStyle.setVerticalAlignment(1);
        m_textStyle.setOrientationAuto(false);
        m_textStyle.setOrientationType(0);
        m_textStyle.setReadingOrder(0);
        m_textStyle.setTextWidthKludge(true);
        m_iReduceFontHeight = -1;
        m_bAllowCharacterWrap = true;
        m_bAutoWordWrap = true;
    }

    /**
     * Copies without a copyInfo, so the font and value format references are shared with rhs
     * (fonts with a basis are re-made), and the text style is copied into the existing object.
     */
    public void init(LabelImpl rhs)
    {
        super.init(rhs);
        m_location.init(rhs.m_location);
        m_textStyle.copy(rhs.m_textStyle, null);
        m_font = copyFont(rhs.m_font, null);
        m_valueFormat = copyValueFormat(rhs.m_valueFormat, null);
        m_bValueFormatLinked = rhs.m_bValueFormatLinked;
        m_iFontColorIndex = rhs.m_iFontColorIndex;
        m_iReduceFontHeight = rhs.m_iReduceFontHeight;
        m_bAllowCharacterWrap = rhs.m_bAllowCharacterWrap;
        m_bAutoWordWrap = rhs.m_bAutoWordWrap;
    }

    public boolean isAllowCharacterWrap()
    {
        return m_bAllowCharacterWrap;
    }

    public boolean isAutoWordWrap()
    {
        return m_bAutoWordWrap;
    }

    public boolean isDefaultFont()
    {
        // Both the font reference and the color index must match their defaults.
        return(isDefaultFontColorIndex() && m_font == getDefaultFont());
    }

    public boolean isDefaultFontColorIndex()
    {
        return m_iFontColorIndex == getDefaultFontColorIndex();
    }

    public boolean isFont()
    {
        return m_font != null;
    }

    public boolean isVisible()
    {
        assert false;

        return true;
    }

    public void setFont(Font font)
    {
        // Storing null keeps the label inheriting, so later changes to the parent font still show
        // here. Example: parent font F, setFont(F) stores null and getFont returns F through the
        // parent.
        m_font = (font == getParentFont()) ? null : font;
    }

    public void setFontColorIndex(int iIndex)
    {
        // Example: parent index 5, setFontColorIndex(5) stores -1, setFontColorIndex(7) stores 7.
        m_iFontColorIndex =
            (iIndex == getParentFontColorIndex()) ? -1 : iIndex;
    }

    public void setLocation(Location loc)
    {
        // The location is copied into the existing object, then auto size is forced on whatever
        // loc held.
        m_location.init(loc);
        m_location.setAutoSize(true);
        invalidate();
    }

    public FormatBuffer valueToBuffer(FormatBuffer fb)
    {
        assert false;

        return fb;
    }

    // pure virtual functions

    abstract LabelImpl getParentLabel();

    // functions

    void addFont(TreeSet<Font> setFont)
    {
        // Only an explicit font is collected; an inherited font belongs to the label that holds
        // it.
        if (isFont())
        {
            setFont.add(m_font);
        }
    }

    void addFormatFont(FormatImpl format)
    {
        // getFont may return a parent's shared font, so its color is swapped only for the addFont
        // call and restored after; getFont must not be null here.
        final Font font = getFont();
        final ColorImpl color = font.getColor();
        font.setColor(ColorImpl.createCompatiblePaletteColor(getFontColorIndex()));
        format.addFont(font);
        font.setColor(color);
    }

    void autoScaleFont()
    {
        // Only an explicit font with a font basis is rescaled; an inherited font is left to its
        // owner.
        if (isFont() && m_font.isFontBasis())
        {
            FontBasis fontBasis = m_font.getFontBasis();
            if (fontBasis.isSizeBasisEstablished())
            {
                final short basisWidth = fontBasis.m_sWidth;
                final short basisHeight = fontBasis.m_sHeight;
                final short basisFontHeight = fontBasis.m_sFontHeight;
                // The helper's result is divided by 100, so it is treated as a percentage applied
                // to the basis font height.
                double growth = basisFontHeight * Rectangle.getAspectDimensions(getFontBasisDimensions(fontBasis), basisWidth, basisHeight) / 100.0;

                // fonts based in the 8pt-12pt range are held inside that range
                // unless the scaled size moves well outside it
                final int MIN_FONT_THRESHOLD = 160;
                final int MAX_FONT_THRESHOLD = 240;
                // Example with basis 200 twips: growth 130 is at least 120 so it is raised to 160,
                // then capped at 240, giving 160; growth 100 is below 120 and stays 100; growth
                // 300 is above 280 and stays 300.
                if (basisFontHeight >= MIN_FONT_THRESHOLD &&
                    basisFontHeight <= MAX_FONT_THRESHOLD)
                {
                    final int RATIO = 40;
                    if (growth >= (MIN_FONT_THRESHOLD - RATIO))
                    {
                        growth = Math.max(growth, MIN_FONT_THRESHOLD);
                    }
                    if (growth <= (MAX_FONT_THRESHOLD + RATIO))
                    {
                        growth = Math.min(growth, MAX_FONT_THRESHOLD);
                    }
                }
                // rounded to a multiple of 5 twips, at least 20 twips
                int newFontHeightTwips = Math.max(20, com.f1j.math.Math.round5(growth));
                int oldFontHeightTwips = m_font.getHeightTwips();
                // A new font is made only when the height changes, so repeated layouts at the same
                // size keep the same instance.
                if (newFontHeightTwips != oldFontHeightTwips)
                {
                    assert actraceSimple("LabelImpl.autoScaleFont() creating new font (new size)");
                    Font newFont = createFont(m_font);
                    assert (newFontHeightTwips >= 0);
                    newFont.setHeightTwips(newFontHeightTwips);
                    setFont(makeFont(newFont));
                }
            }
            else
            {
                // With no size basis yet, the current dimensions are recorded as the basis; the
                // short casts keep only the low 16 bits of larger values.
                final Point fontBasisSize = getFontBasisDimensions(fontBasis);
                final int width = fontBasisSize.x;
                final int height = fontBasisSize.y;
                if (fontBasis.m_sWidth != width || fontBasis.m_sHeight != height)
                {
                    assert actraceSimple("LabelImpl.autoScaleFont() creating new font (new dimension basis)");
                    Font newFont = createFont(m_font);
                    FontBasis newFontBasis = newFont.getFontBasis();
                    newFontBasis.m_sWidth = (short)width;
                    newFontBasis.m_sHeight = (short)height;
                    setFont(makeFont(newFont));
                }
            }
        }
    }

    void clearFontBasis()
    {
        // The resolved font may be a parent's, so it is cloned before the basis is cleared and the
        // result becomes this label's own font.
        Font font = getFont();
        if (font.isFontBasis())
        {
            Font newFont = createFont(font);
            newFont.clearFontBasis();
            setFont(makeFont(newFont));
        }
    }

    Font createFont(Font font)
    {
        // The clone belongs to the chart's group and is not yet shared, so callers may modify it
        // before passing it to makeFont.
        Font clone = new Font(m_chart.getGroup());
        clone.copy(font, null);

        return clone;
    }

    void font2Default()
    {
        m_font = getDefaultFont();
        m_iFontColorIndex = getDefaultFontColorIndex();
    }

    DataSource getDataSource()
    {
        return m_chart.getDataSource();
    }

    Font getDefaultFont()
    {
        return null;
    }

    int getDefaultFontColorIndex()
    {
        return -1;
    }

    short getDefaultFontBasisScaleBasis()
    {
        // Delegates up the parent chain; a subclass whose getParentLabel can return null must
        // override this.
        return getParentLabel().getDefaultFontBasisScaleBasis();
    }

    void getFormatFont(FormatImpl format)
    {
        final Font font = getFont();
        final ColorImpl color = font.getColor();
        // Same temporary color swap as addFormatFont, but the font is written into format.m_font.
        font.setColor(ColorImpl.createCompatiblePaletteColor(getFontColorIndex()));
        format.m_font.set(font);
        font.setColor(color);
    }

    void getFormatTextStyle(FormatImpl format)
    {
        try
        {
            format.m_align.set(m_textStyle);
        }
        catch (F1Exception e)
        {
            // A failure leaves format.m_align as it was; it is only logged through an assertion.
            assert logExceptionAndAssert(e);
        }
    }

    void getFormatValueFormat(FormatImpl format)
    {
        final NumberFormatImpl numberFormat = format.m_number;

        numberFormat.setValueFormat(m_valueFormat);
        numberFormat.setLinkedToDataSource(m_bValueFormatLinked);
    }

    void getFormatValues(FormatImpl format)
    {
        // setFormatValues applies the same four parts in the same order.
        super.getFormatValues(format);
        getFormatFont(format);
        getFormatTextStyle(format);
        getFormatValueFormat(format);
    }

    ModelSource getModelSource()
    {
        return m_chart.getModelSource();
    }

    Group getGroup()
    {
        return m_chart.getGroup();
    }

    Font getParentFont()
    {
        final LabelImpl parentLabel = getParentLabel();

        return parentLabel == null ? null : parentLabel.getFont();
    }

    int getParentFontColorIndex()
    {
        final LabelImpl parentLabel = getParentLabel();

        return parentLabel == null ? -1 : parentLabel.getFontColorIndex();
    }

    void invalidate()
    {
        assert actraceSimple("com.f1j.chart.LabelImpl.invalidate() not implemented");
    }

    boolean isDefaultLabelFormat()
    {
        // Location, wrap flags and reduce-font height do not affect this result.
        return(super.isDefaultBackDropFormat(true) && isDefaultFont() &&
            isDefaultValueFormat() && isDefaultAlignment() &&
            isDefaultOrientation());
    }

    boolean isDefaultAlignment()
    {
        return(m_textStyle.getHorizontalAlignment() == 2 &&
               m_textStyle.getVerticalAlignment() == 1 &&
               m_textStyle.getReadingOrder() == 0);
    }

    boolean isDefaultOrientation()
    {
        return m_textStyle.getOrientationType() == 0;
    }

    boolean isDefaultReduceFontHeight()
    {
        return m_iReduceFontHeight == -1;
    }

    boolean isDefaultValueFormat()
    {
        // True only while linked and still holding the model's current default instance.
        return(m_bValueFormatLinked &&
               m_valueFormat == getDefaultValueFormat());
    }

    /**
     * Mutates the argument by stamping the scale basis, so callers pass a clone from createFont,
     * never a shared font.
     */
    Font makeFont(Font font)
    {
        if (font.isFontBasis())
        {
            font.getFontBasis().m_sScale = getDefaultFontBasisScaleBasis();
        }

        return getModelSource().makeFont(font);
    }

    void setFontsAsUsed()
    {
        // Only an explicit font is marked; inherited fonts are marked by the label that holds
        // them.
        if (isFont())
        {
            m_font.hitIndexer();
        }
    }

    void setValueFormatsAsUsed()
    {
        // m_valueFormat is set by init, so this expects init or a copy to have run first.
        m_valueFormat.hitIndexer();
    }

    /**
     * Returns true only when the font was replaced. Only properties defined in the format are
     * applied to a clone of the resolved font, the current color is kept on the font, and the
     * format's color reaches the label only as a palette index, and only when the format defines
     * color.
     */
    boolean setFormatFont(FormatImpl formatImpl)
    {
        final FontFormatImpl currFontFormat = getFormatImpl().m_font;
        final FontFormatImpl newFontFormat = formatImpl.m_font;
        if (currFontFormat.equals(newFontFormat) == false && newFontFormat.isDefined())
        {
            final Font currFont = getFont();
            // DO NOT MODIFY currFont in make calls
            final Font newFont = createFont(currFont);
            // only set the props that are defined in the newFontFormat
            newFontFormat.get(newFont);

            // do not copy the format's color info to the font: keep the
            // existing font color; the color is set through the chart color
            // table (setFontColorIndex()) below
            newFont.setColor(currFont.getColor());

            setFont(makeFont(newFont));

            if (newFontFormat.isDefineProp(FontFormat.eColor))
            {
                setFontColorIndex(formatImpl.getFontColorIndex());
            }

            // rescale fonts when the new font has no established size basis
            if (newFont.isFontBasis())
            {
                final FontBasis fontBasis = newFont.getFontBasis();
                if (fontBasis.isSizeBasisEstablished() == false)
                {
                    // A font with a basis but no established size makes the chart redo font
                    // scaling.
                    m_chart.invalidateFontScale();
                }
            }

            return true;
        }

        return false;
    }

    void setFormatTextStyle(FormatImpl format)
    {
        // Writes the format's alignment settings into m_textStyle, the reverse of
        // getFormatTextStyle.
        format.m_align.get(m_textStyle);
    }

    void setFormatValueFormat(FormatImpl format)
    {
        final NumberFormatImpl numberFormat = format.m_number;

        if (numberFormat.isDefined())
        {
            // The link flag is updated first because it decides the branch below. Example: eLinked
            // defined as false plus eFormat defined gives the label that format; eLinked true
            // gives the model default even if eFormat is defined; eLinked undefined on an unlinked
            // label adopts a defined eFormat.
            if (numberFormat.isDefineProp(NumberFormat.eLinked))
            {
                m_bValueFormatLinked = numberFormat.isLinkedToDataSource();
            }

            if (m_bValueFormatLinked)
            {
                m_valueFormat = getDefaultValueFormat();
            }
            else
            if (numberFormat.isDefineProp(NumberFormat.eFormat))
            {
                m_valueFormat = numberFormat.getValueFormatObject();
            }
        }
    }

    void setFormatValues(FormatImpl format)
    {
        super.setFormatValues(format);
        setFormatFont(format);
        setFormatTextStyle(format);
        setFormatValueFormat(format);
    }

    // private functions

    private ValueFormat getDefaultValueFormat()
    {
        return getModelSource().getDefaultValueFormat();
    }

    private Point getFontBasisDimensions(FontBasis fontBasis)
    {
        // Starts from the chart's inner size. Example: inner size 6000 by 4000 with plot growth
        // 0.5 and 0.75 gives 3000 by 3000 for the plot basis; the compound assignments truncate to
        // int.
        Point size = m_chart.getGlobalPoint();
        m_chart.getInnerSize(size);
        switch (fontBasis.m_sScale)
        {
            case eFontBasisScaleBasisChart:
            {
                break;
            }
            case eFontBasisScaleBasisPlot:
            {
                final PlotImpl plot = getPlot();
                size.x *= plot.m_dPlotGrowthX;
                size.y *= plot.m_dPlotGrowthY;
                break;
            }
            default:
            {
                assert false;
                break;
            }
        }

        return size;
    }

    /**
     * Adapter giving the RW interfaces access to a label's location, value format, text style and
     * font; the label it wraps can be replaced with setLabel.
     */
    static class RWChartElementImpl
        extends RWShapePropertiesImpl
        implements RWChartElement
    {
        private LabelImpl m_label;

        protected RWChartElementImpl(LabelImpl label,
            RWBase parent)
        {
            super(label.m_chart, label.m_fill, label.m_line, parent);
            m_label = label;
        }

        protected void setFontDefaults(RWFont font)
        {
            // Called from setExcel2007TextDefaults before the font is installed.
            font.setSize(getDefaultFontSizeInTwips());
        }

        protected int getDefaultFontSizeInTwips()
        {
            // 10 pt
            return 200;
        }

        protected RWChartElementImpl(LabelImpl label,
            LineStyle lineStyle, RWBase parent)
        {
            // Unlike the first constructor, no fill is passed and the line comes from the given
            // style rather than the label.
            super(label.m_chart, null, lineStyle, parent);
            m_label = label;
        }

        protected LabelImpl getLabel()
        {
            return m_label;
        }

        protected void setLabel(LabelImpl label)
        {
            m_label = label;
        }

        public RWLocation getLocation()
        {
            return m_label.getLocation().getRWLocation(this);
        }

        public RWLocation createLocation()
        {
            // Percent coordinates are created first so the returned view always has them.
            m_label.getLocation().createPercentCoordinates();
            return m_label.getLocation().getRWLocation(this);
        }

        public boolean checkLocation()
        {
            // Returns true when percent coordinates already exist; otherwise creates them, fills
            // them from the current model coordinates and returns false.
            Location location = m_label.getLocation();
            if (location.hasPercentCoordinates())
            {
                return true;
            }
            location.createPercentCoordinates();
            computePercentCoordinates();
            return false;
        }

        protected void computePercentCoordinates()
        {
            Location location = m_label.getLocation();
            computePercentCoordinates(location,
                location.getPercentCoordinates());
        }

        public void clearLocation()
        {
            m_label.getLocation().clearPercentCoordinates();
        }

        public void setValueFormat(RWValueFormat format)
        {
            // Leaves the link flag unchanged; setValueFormatLinked sets it separately.
            m_label.m_valueFormat = ValueFormat.fromRWValueFormat(format);
        }

        public RWValueFormat getValueFormat()
        {
            return m_label.m_valueFormat.getRWValueFormat(this);
        }

        public boolean isDefaultValueFormat()
        {
            return m_label.isDefaultValueFormat();
        }

        public void setValueFormatLinked(boolean value)
        {
            m_label.m_bValueFormatLinked = value;
        }

        public boolean isValueFormatLinked()
        {
            return m_label.m_bValueFormatLinked;
        }

        public void setExcel2007Defaults()
        {
            setExcel2007ShapePropertiesDefaults();
            setExcel2007TextDefaults();
        }

        public void setExcel2007TextDefaults()
        {
            // Starts from the label's resolved font, applies the default size and installs it
            // through addFont.
            RWFont font = createFont();
            setFontDefaults(font);
            addFont(font);
        }

        public RWFont createFont()
        {
            return getLabel().createFont(getLabel().getFont()).getRWFont(this);
        }

        public void addFont(RWFont rwFont)
        {
            // The font basis is cleared so the installed font is not auto-scaled, and the color
            // index is the palette entry nearest the font's color. setFont may still store null if
            // makeFont returns the parent's instance.
            Font font = Font.fromRWFont(rwFont);
            font.clearFontBasis();
            LabelImpl label = getLabel();
            Font newFont = label.makeFont(font);
            label.setFont(newFont);
            label.setFontColorIndex(newFont.getColor().getNearestPaletteIndex(label.m_chart, 0));
        }

        public RWFont getFont()
        {
            return getLabel().getFont().getRWFont(this);
        }

        public ColorImpl getFontColor()
        {
            return ColorImpl.createCompatiblePaletteColor(getLabel().getFontColorIndex());
        }

        public void setTextStyle(RWMFTextStyle textStyle)
        {
            getLabel().m_textStyle = MFTextStyle.fromRWMFTextStyle(textStyle);
        }

        public RWMFTextStyle getTextStyle()
        {
            return getLabel().m_textStyle.getRWMFTextStyle(this);
        }

        public boolean isDefaultFont()
        {
            Font font = getLabel().getFont();
            if (font == null)
            {
                return false;
            }

            // Compares the resolved font with the nearest default in the chain by equals, not by
            // reference, and also needs the default color index.
            return getDefaultFont().equals(font) && isDefaultFontColor();
        }

        public boolean isDefaultFontColor()
        {
            return getLabel().isDefaultFontColorIndex();
        }

        /** Setting text is not supported by this chart element; only subclasses
         * that support text override this.
         */
        public void appendText(String textToAppend)
        {
            assert false : "This chart element doesn't support setting text.";
        }

        public void setFormula(String formula)
        {
            assert false : "This chart element doesn't support setting formula references for text.";
        }

        public String getText()
        {
            return null;
        }

        public RWFont getDefaultFont()
        {
            Font font = getLabel().getDefaultFont();

            // if label doesn't have font value, then use
            // parent's
            LabelImpl parentLabel = getLabel().getParentLabel();
            // Walks up the parent chain until a label returns a non-null default font; some
            // ancestor must supply one.
            while (font == null)
            {
                font = parentLabel.getDefaultFont();
                parentLabel = parentLabel.getParentLabel();
            }
            return font.getRWFont(this);
        }

        // Implementation details
        protected void computePercentCoordinates(Location location,
            Location.PercentCoordinates percentCoordinates)
        {
            Rectangle r = new Rectangle();
            int w = m_label.m_chart.getTwipsCoordinates().width;
            int h = m_label.m_chart.getTwipsCoordinates().height;
            m_label.m_chart.modelCoordinatesToTwips(location, r);
            // Each value is a fraction of the chart's twips size. Example: chart width 10000, r.x
            // 2500 and r.width 5000 give x 0.25 and width 0.5.
            percentCoordinates.setX((double)r.x / w);
            percentCoordinates.setY((double)r.y / h);
            percentCoordinates.setWidth((double)r.width / w);
            percentCoordinates.setHeight((double)r.height / h);
        }
    }
}
