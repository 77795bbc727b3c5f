package com.f1j.impl.paint;

import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.paint.AlignFormat;
import com.f1j.paint.FillFormat;
import com.f1j.paint.FontFormat;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.NumberFormat;

/**
 * Presents a font, fill, alignment and number format through one flat set of getters, setters and
 * numeric property ids. Every call is forwarded to a sub-format that a subclass supplies. Line and
 * pattern-URL properties have no sub-format here, so they return fixed values, ignore the call or
 * throw.
 */
public abstract class FormatImpl<T extends FormatImpl<T>> extends com.f1j.util.FormatImpl<T> implements
    FormatHolder<T> {

    /**
     * This flag is only stored and returned by its two accessors. isUndefined does not read it.
     */
    private boolean m_bUndefinedAlwaysAllowed;

    protected FormatImpl() {
    }

    protected FormatImpl( FormatImpl<T> copyFrom, CopyInfo copyInfo ) {
        super(copyFrom, copyInfo);
    }

    /**
     * Return the font color.
     * @return The font color
     */
    @Override
    public int getFontColor() {
        // Keeps only the low 24 bits of the RGBA value and drops the top byte. For example,
        // 0x12345678 becomes 0x345678.
        return getFontFormat().getColor().getRGBA(this) & 0xffffff;
    }

    /**
     * Return the font color index.
     * @return The font color index
     */
    @Override
    public int getFontColorIndex() {
        return getFontFormat().getColor().getNearestPaletteIndex(this, 64);
    }

    /**
     * Return the font name.
     * @return The font name
     */
    @Override
    public String getFontName() {
        return getFontFormat().getName();
    }

    /**
     * Return the font size.
     * @return The font size
     */
    @Override
    public int getFontSize() {
        // A twip is a twentieth of a point, so a 12-point font reports 240 here and 12.0 from
        // getFontSizeInPoints.
        return getFontFormat().getSizeTwips();
    }

    /**
     * Return the font size in points.
     * @return The font size
     */
    @Override
    public double getFontSizeInPoints() {
        return getFontFormat().getSizePoints();
    }

    /**
     * Return horizontal alignment.
     * @return Horizontal alignment
     */
    @Override
    public short getHorizontalAlignment() {
        return getAlignFormat().getHorizontalAlignment().getValue();
    }

    /**
     * Return the line color.
     * @return The line color
     */
    @Override
    public int getLineColor() {
        // No sub-format holds line settings, so the line getters return constants whatever setter
        // was called before.
        return 0;
    }

    /**
     * Return the line color index.
     * @return The line color index
     */
    @Override
    public int getLineColorIndex() {
        return 0;
    }

    /**
     * Return the line style.
     * @return The line style
     */
    @Override
    public short getLineStyle() {
        return 255;
    }

    /**
     * Return the line weight.
     * @return The line weight
     */
    @Override
    public int getLineWeight() {
        return 0;
    }

    /**
     * Return orientation.
     * @return Orientation
     */
    @Override
    public short getOrientation() {
        AlignFormat.EOrientation eOrientation = getAlignFormat().getOrientation();
        // A custom orientation has no fixed enum value, so the rotation is returned in its place.
        if ( eOrientation == AlignFormat.eOrientationCustom ) {
            return getAlignFormat().getRotation();
        }
        return eOrientation.getValue();
    }

    /**
     * Return the cell pattern.
     * @return The cell pattern
     */
    @Override
    public short getPattern() {
        // Order matters here. An invisible fill reports 0 even if its type is solid, and a solid
        // fill reports 1 without its pattern being read.
        if ( !getFillFormat().isVisible() ) {
            return 0;
        }
        if ( getFillFormat().getType() == FillFormat.eFillSolid ) {
            return 1;
        }
        FillFormat.EPattern pattern = getFillFormat().getPattern();
        // A fill that is visible and not solid but has no pattern also reports 0.
        if ( pattern == null ) {
            return 0;
        }
        return pattern.getValue();
    }

    /**
     * Return the background color of a pattern.
     * @return The background color of pattern
     */
    @Override
    public int getPatternBG() {
        return getFillFormat().getBackColor();
    }

    /**
     * Return the background color index of a pattern.
     * @return The background color index of pattern
     */
    @Override
    public int getPatternBGIndex() {
        return getFillFormat().getBackColorIndex();
    }

    /**
     * Return the foreground color of a pattern.
     * @return The foreground color of pattern
     */
    @Override
    public int getPatternFG() {
        return getFillFormat().getForeColor();
    }

    /**
     * Return the foreground color index of a pattern.
     * @return The foreground color index of pattern
     */
    @Override
    public int getPatternFGIndex() {
        return getFillFormat().getForeColorIndex();
    }

    /**
     * Return pattern URL
     * @return Pattern URL
     */
    @Override
    public String getPatternURL() {
        // No sub-format holds a pattern URL, so this is always empty and setPatternURL ignores its
        // argument.
        return "";
    }

    /**
     * Return reading order used for display and alignment.
     * @return Reading order used for display and alignment
     */
    @Override
    public short getReadingOrder() {
        return getAlignFormat().getReadingOrder().getValue();
    }

    /**
     * Return vertical alignment.
     * @return Vertical alignment
     */
    @Override
    public short getVerticalAlignment() {
        return getAlignFormat().getVerticalAlignment().getValue();
    }

    /**
     * Return true if font is bold, false otherwise.
     * @return Font truth value
     */
    @Override
    public boolean isFontBold() {
        return getFontFormat().isBold();
    }

    /**
     * Return true if font is italic, false otherwise.
     * @return Font truth value
     */
    @Override
    public boolean isFontItalic() {
        return getFontFormat().isItalic();
    }

    /**
     * Return true if font is outline, false otherwise.
     * @return Font truth value
     */
    @Override
    public boolean isFontOutline() {
        return getFontFormat().isOutline();
    }

    /**
     * Return true if font has shadow, false otherwise.
     * @return Font truth value
     */
    @Override
    public boolean isFontShadow() {
        return getFontFormat().isShadow();
    }

    /**
     * Return true if font is struckout, false otherwise.
     * @return Font truth value
     */
    @Override
    public boolean isFontStrikeout() {
        return getFontFormat().isStrikethrough();
    }

    /**
     * Return true if font is underlined, false otherwise.
     * @return Font truth value
     */
    @Override
    public boolean isFontUnderline() {
        // Any underline style other than none counts as underlined. setFontUnderline(true) always
        // writes the single style, so reading this and writing the result back can change another
        // style to single.
        return getFontFormat().getUnderline() != FontFormat.eUnderlineNone;
    }

    /**
     * Return true for auto line, false otherwise.
     * @return Auto line truth value
     */
    @Override
    public boolean isLineAuto() {
        return false;
    }


    /**
     * Return true for auto pattern, false otherwise.
     * @return Auto pattern
     */
    @Override
    public boolean isPatternAuto() {
        return false;
    }

    /**
     * Return true if word wrapping is enabled, false otherwise.
     * @return Word wrapping is enabled
     */
    @Override
    public boolean isWordWrap() {
        return getAlignFormat().isWordWrap();
    }

    /**
     * Set font bold.
     * @param bold Font truth value
     */
    @Override
    public void setFontBold( boolean bold ) {
        getFontFormat().setBold(bold);
    }

    /**
     * Set the font color.
     * @param color The font color
     */
    @Override
    public void setFontColor( int color ) {
        // Stores an RGB color. setFontColorIndex stores a palette color instead, and the color
        // getters read either kind through getRGBA.
        getFontFormat().setColor(new RGBColor(color));
    }

    /**
     * Set the font color index.
     * @param colorIndex The font color index
     */
    @Override
    public void setFontColorIndex( int colorIndex ) {
        getFontFormat().setColor(new PaletteColorImpl(colorIndex));
    }

    /**
     * Set font italic.
     * @param italic Font truth value
     */
    @Override
    public void setFontItalic( boolean italic ) {
        getFontFormat().setItalic(italic);
    }

    /**
     * Set the font name.
     * @param name A name of font
     */
    @Override
    public void setFontName( String name ) {
        getFontFormat().setName(name);
    }

    /**
     * Set font outline.
     * @param outline Font truth value
     */
    @Override
    public void setFontOutline( boolean outline ) {
        getFontFormat().setOutline(outline);
    }

    /**
     * Set font shadow.
     * @param shadow Font truth value
     */
    @Override
    public void setFontShadow( boolean shadow ) {
        getFontFormat().setShadow(shadow);
    }

    /**
     * Set the font size.
     * @param size The font size
     * @exception F1Exception on error
     */
    @Override
    public void setFontSize( int size ) throws F1Exception {
        try {
            // Negative sizes are rejected and zero passes. This exception is caught below and
            // rethrown wrapped, so callers only ever see F1Exception.
            if ( size < 0 ) {
                throw new InvalidArgumentException();
            }
            getFontFormat().setSizeTwips(size);
        }
        catch ( Exception e ) {
            throw new F1Exception(e);
        }
    }

    /**
     * Set the font size in points.
     * @param sizePoints The font size
     * @exception F1Exception on error
     */
    @Override
    public void setFontSizeInPoints( double sizePoints ) throws F1Exception {
        try {
            if ( sizePoints < 0 ) {
                throw new InvalidArgumentException();
            }
            getFontFormat().setSizePoints(sizePoints);
        }
        catch ( Exception e ) {
            throw new F1Exception(e);
        }
    }

    /**
     * Set font struckout.
     * @param strikeout Font truth value
     */
    @Override
    public void setFontStrikeout( boolean strikeout ) {
        getFontFormat().setStrikethrough(strikeout);
    }

    /**
     * Set font underline.
     * @param underline Font truth value
     */
    @Override
    public void setFontUnderline( boolean underline ) {
        getFontFormat().setUnderline(underline ? FontFormat.eUnderlineSingle : FontFormat.eUnderlineNone);
    }

    /**
     * Set font charset.
     * @param charSet Font charset
     */
    @Override
    public void setFontCharSet( int charSet ) {
        getFontFormat().setCharSet(charSet);
    }

    /**
     * Set horizontal alignment.
     * @param horizontalAlignment Horizontal alignment
     * @exception F1Exception on error
     */
    @Override
    public void setHorizontalAlignment( short horizontalAlignment ) throws F1Exception {
        try {
            getAlignFormat().setHorizontalAlignment(horizontalAlignment);
        }
        catch ( Exception e ) {
            throw new F1Exception(e);
        }
    }

    /**
     * Set auto line.
     * @param lineAuto Auto line truth value
     */
    @Override
    public void setLineAuto( boolean lineAuto ) {

    }

    /**
     * Set the line color.
     * @param color The line color
     */
    @Override
    public void setLineColor( int color ) {

    }

    /**
     * Set the line color index.
     * @param colorIndex The line color index
     */
    @Override
    public void setLineColorIndex( int colorIndex ) {

    }

    /**
     * Set the line style.
     * @param lineStyle The line style
     * @exception F1Exception always thrown
     */
    @Override
    public void setLineStyle( short lineStyle ) throws F1Exception {
        // This call always fails because line style has no backing sub-format. setLineWeight
        // behaves the same way.
        throw new F1Exception((short) 2);
    }

    /**
     * Set the line weight.
     * @param lineWeight The line weight
     * @exception F1Exception always thrown
     */
    @Override
    public void setLineWeight( int lineWeight ) throws F1Exception {
        throw new F1Exception((short) 2);
    }

    /**
     * Set orientation.
     * @param orientation Orientation
     * @exception F1Exception on error
     */
    @Override
    public void setOrientation( short orientation ) throws F1Exception {
        try {
            getAlignFormat().setOrientation(orientation);
        }
        catch ( Exception e ) {
            throw new F1Exception(e);
        }
    }

    /**
     * Set the cell pattern.
     * @param pattern The cell pattern
     */
    @Override
    public void setPattern( short pattern ) {
        try {
            getFillFormat().setPattern(pattern);
        }
        catch ( InvalidArgumentException e ) {
            // An invalid pattern is only logged and asserted. With assertions disabled the call
            // returns normally and the caller is not told.
            assert Debug.logExceptionAndAssert(e);
        }
    }

    /**
     * Set auto cell pattern.
     * @param patternAuto Auto cell pattern truth value
     */
    @Override
    public void setPatternAuto( boolean patternAuto ) {

    }

    /**
     * Set the background color of a pattern.
     * @param color The background color of a pattern
     */
    @Override
    public void setPatternBG( int color ) {
        getFillFormat().setBackColorNoSetVisible(color);
    }

    /**
     * Set the background color index of a pattern.
     * @param colorIndex The background color index of a pattern
     */
    @Override
    public void setPatternBGIndex( int colorIndex ) {
        getFillFormat().setBackColorIndexNoSetVisible(colorIndex);
    }

    /**
     * Set the foreground color of a pattern.
     * @param color The foreground color of a pattern
     */
    @Override
    public void setPatternFG( int color ) {
        getFillFormat().setForeColorNoSetVisible(color);
    }

    /**
     * Set the foreground color index of a pattern.
     * @param colorIndex The foreground color index of a pattern
     */
    @Override
    public void setPatternFGIndex( int colorIndex ) {
        getFillFormat().setForeColorIndexNoSetVisible(colorIndex);
    }

    /**
     * Set pattern URL
     * @param patternURL Pattern URL
     */
    @Override
    public void setPatternURL( String patternURL ) {

    }

    /**
     * Set reading order used for display and alignment.
     * @param readingOrder Reading order used for display and alignment
     * @exception F1Exception on error
     */
    @Override
    public void setReadingOrder( short readingOrder ) throws F1Exception {
        try {
            getAlignFormat().setReadingOrder(readingOrder);
        }
        catch ( Exception e ) {
            throw new F1Exception(e);
        }
    }

    /**
     * Set vertical alignment.
     * @param verticalAlignment Vertical alignment
     * @exception F1Exception on error
     */
    @Override
    public void setVerticalAlignment( short verticalAlignment ) throws F1Exception {
        try {
            getAlignFormat().setVerticalAlignment(verticalAlignment);
        }
        catch ( Exception e ) {
            throw new F1Exception(e);
        }
    }

    /**
     * Set word wrapping.
     * @param wordWrap Word wrapping truth value
     */
    @Override
    public void setWordWrap( boolean wordWrap ) {
        getAlignFormat().setWordWrap(wordWrap);
    }

    /**
     * Return the font charset.
     * @return Font charset
     */
    @Override
    public int getFontCharSet() {
        return getFontFormat().getCharSet();
    }

    /**
     * These accessors must return the live sub-format each time, because the setters change the
     * returned object and keep no state of their own.
     */
    protected abstract FontFormatImpl getFontFormat();

    protected abstract FillFormatImpl getFillFormat();

    protected abstract AlignFormatImpl getAlignFormat();


    @Override
    public void init() {
        // Clears both flag sets on every sub-format, including the number format.
        setAllUsed(false);
        setAllDefined(false);
    }

    @Override
    public boolean isAnythingUsed() {
        // The number format comes from the superclass, yet it counts here just like the three
        // sub-formats.
        return getFillFormat().isUsed() || getAlignFormat().isUsed()
            || getFontFormat().isUsed() || getNumberFormat().isUsed();
    }

    @Override
    public boolean isAnythingDefined() {
        return getFillFormat().isDefined() || getAlignFormat().isDefined()
            || getFontFormat().isDefined() || getNumberFormat().isDefined();
    }


    @Override
    public void setAllDefined( boolean defined ) {
        getFillFormat().setAllDefined(defined);
        getAlignFormat().setAllDefined(defined);
        getFontFormat().setAllDefined(defined);
        getNumberFormat().setAllDefined(defined);
    }

    @Override
    public void setAllUsed( boolean used ) {
        getFillFormat().setAllUsed(used);
        getAlignFormat().setAllUsed(used);
        getFontFormat().setAllUsed(used);
        getNumberFormat().setAllUsed(used);
    }


    @Override
    public void setAlignment( short horizontal, short vertical, short rotation, boolean wordWrap, short eReadingOrder )
        throws F1Exception {
        getAlignFormat().set(horizontal, vertical, rotation, wordWrap, eReadingOrder);
    }

    @Override
    public void addAlignment( short horizontal, short vertical, short rotation, boolean wordWrap, short eReadingOrder )
        throws F1Exception {
        getAlignFormat().add(horizontal, vertical, rotation, wordWrap, eReadingOrder);
    }


    @Override
    public boolean isAlignmentUsed() {
        return getAlignFormat().isUsed();
    }

    @Override
    public boolean isAlignmentDefined() {
        return getAlignFormat().isDefined();
    }

    @Override
    public boolean isFontUsed() {
        return getFontFormat().isUsed();
    }

    @Override
    public boolean isFontDefined() {
        return getFontFormat().isDefined();
    }

    public void setFont( AbstractFont font ) {
        getFontFormat().set(font);
    }

    public void addFont( AbstractFont font ) {
        getFontFormat().add(font);
    }

    public void getFont( AbstractFont font ) {
        getFontFormat().get(font);
    }

    /**
     * The alignment and number formats are not converted.
     */
    @Override
    public void values2Indexes() {
        getFillFormat().values2Indexes();
        getFontFormat().values2Indexes();
    }

    @Override
    public boolean isBrushUsed() {
        return getFillFormat().isUsed();
    }

    @Override
    public boolean isBrushDefined() {
        return getFillFormat().isDefined();
    }


    public void setPattern( short p1, int f, int b ) throws InvalidArgumentException {
        getFillFormat().setPattern(p1, f, b);
    }

    public void addPattern( short p1, int f, int b ) throws InvalidArgumentException {
        getFillFormat().addPattern(p1, f, b);
    }

    @Override
    protected boolean setUseProp( short p, boolean u ) throws InvalidArgumentException {
        // The flag is always applied through the owning sub-format, so this reports true. An
        // unknown id throws instead.
        getFormatObject(p).setUseProp(getEProperty(p), u);
        return true;
    }

    @Override
    public void setUsed( short p, boolean u ) throws InvalidArgumentException {
        getFormatObject(p).setUsed(getEProperty(p), u);
    }

    @Override
    public boolean isUseProp( short p ) {
        try {
            // getFormatObject runs first, and with assertions enabled an unknown id fails its
            // assert. With assertions disabled it returns null, but getEProperty is evaluated
            // before the null call and throws InvalidArgumentException, so false is returned.
            return getFormatObject(p).isUseProp(getEProperty(p));
        }
        catch ( InvalidArgumentException e ) {
            assert Debug.logExceptionAndAssert(e);
        }
        return false;
    }

    @Override
    public boolean isUsed( short p ) throws F1Exception {
        try {
            // Any failure, including an unknown id, reaches the caller wrapped in an F1Exception.
            return getFormatObject(p).isUsed(getEProperty(p));
        }
        catch ( Exception e ) {
            throw new F1Exception(e);
        }
    }

    @Override
    public boolean setDefineProp( short p, boolean d ) throws InvalidArgumentException {
        getFormatObject(p).setDefineProp(getEProperty(p), d);
        return true;
    }

    @Override
    public void setDefined( short p, boolean d ) throws InvalidArgumentException {
        getFormatObject(p).setDefined(getEProperty(p), d);
    }

    @Override
    public void setUndefined( short p, boolean u ) throws F1Exception {
        // Undefined is kept as the inverse of defined and has no flag of its own.
        setDefined(p, !u);
    }

    @Override
    public boolean isDefineProp( short p ) {
        try {
            return getFormatObject(p).isDefineProp(getEProperty(p));
        }
        catch ( InvalidArgumentException e ) {
            assert Debug.logExceptionAndAssert(e);
        }
        return false;
    }

    @Override
    public boolean isDefined( short p ) {
        try {
            return getFormatObject(p).isDefined(getEProperty(p));
        }
        catch ( InvalidArgumentException e ) {
            assert Debug.logExceptionAndAssert(e);
        }
        return false;
    }

    @Override
    public void setUndefinedAlwaysAllowed( boolean a ) {
        m_bUndefinedAlwaysAllowed = a;
    }

    @Override
    public boolean isUndefined( short p ) throws F1Exception {
        // An unknown id reports undefined, because isDefined returns false for it.
        return !isDefined(p);
    }

    @Override
    public boolean isUndefinedAlwaysAllowed() {
        return m_bUndefinedAlwaysAllowed;
    }

    @Override
    public void useAllFormats() {
        setAllUsed(true);
    }

    // Maps a numeric format property id to the property of its format object.
    protected FormatBase.EProperty getEProperty( short property ) throws InvalidArgumentException {
        // These ids must agree with getFormatObject, which picks the sub-format that understands
        // the returned property. Ids 18 and 20 to 38 are not mapped.
        switch ( property ) {
            case 0:
                return FontFormat.eName;
            case 1:
                return FontFormat.eSize;
            case 2:
                return FontFormat.eBold;
            case 3:
                return FontFormat.eItalic;
            case 4:
                return FontFormat.eUnderline;
            case 5:
                return FontFormat.eStrikethrough;
            case 6:
                return FontFormat.eColor;
            case 7:
                return FontFormat.eOutline;
            case 8:
                return FontFormat.eShadow;
            case 9:
                return AlignFormat.eHorizontalAlignment;
            case 10:
                return AlignFormat.eVerticalAlignment;
            case 11:
                return AlignFormat.eWordWrap;
            case 12:
                return AlignFormat.eOrientation;
            case 13:
                return FillFormat.eFillType;
            case 14:
                return FillFormat.eForeColor;
            case 15:
                return FillFormat.eBackColor;
            case 16:
                return NumberFormat.eFormat;
            case 17:
                return NumberFormat.eType;
            case 19:
                return FontFormat.eCharSet;
            case 39:
                return AlignFormat.eReadingOrder;
            default:
                // With assertions disabled, an unknown id fails with InvalidArgumentException.
                assert false : ("Bad Property For getEProperty:  " + property);
                throw new InvalidArgumentException();
        }
    }

    // Returns the format object (font, align, fill or number) that owns a numeric format property id.
    protected com.f1j.util.OldFormatBaseImpl getFormatObject( short property ) {
        // Keep this grouping in step with getEProperty. An id listed there but not here gets null.
        switch ( property ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 19:
                return getFontFormat();
            case 9:
            case 10:
            case 11:
            case 12:
            case 39:

                return getAlignFormat();
            case 13:
            case 14:
            case 15:
                return getFillFormat();
            case 16:
            case 17:
                return getNumberFormat();
            default:
                assert false : ("Bad Property For Format Object:  " + property);
        }
        // This is reached only for unknown ids and only with assertions disabled. In the callers
        // here, getEProperty throws for the same id before the null is used.
        return null;
    }

    @Override
    public String toString() {
        // A holder is needed because the anonymous block can capture only effectively final
        // locals, yet it must change the text.
        final IndirectValue<String> result = new IndirectValue<>(super.toString());

        // The whole expression is evaluated only with assertions enabled, so the sub-format
        // details can appear only then. Otherwise the superclass text is returned alone.
        assert new com.obvivio.util.Debug.AssertBlock() {
            @Override
            protected void run() {
                result.set(result.get()
                    + " "
                    + getFillFormat().toString()
                    + getAlignFormat().toString()
                    + getFontFormat().toString());
            }
        }.result();

        return result.get();
    }

    @Override
    protected void sharedCopy( T copyFrom, CopyInfo copyInfo ) {
        super.sharedCopy(copyFrom, copyInfo);
    }

    @Override
    public void combine( T copyFrom ) throws F1Exception {
        super.combine(copyFrom);
        // Superclass state is merged first, then each sub-format merges with its counterpart in
        // copyFrom.
        getFontFormat().combine(copyFrom.getFontFormat());
        getFillFormat().combine(copyFrom.getFillFormat());
        getAlignFormat().combine(copyFrom.getAlignFormat());
    }
}
