/*
 * Holds the outline and arrowhead settings of a drawing shape, and records for each property
 * whether it is defined through setDefineProp. Setters store a value and mark it defined. The
 * colour, dash and weight setters also switch visibility on. get copies the defined values into a
 * shape's property container, and put reads all values back out of a container. add clears the
 * defined flag of any value that differs from a further shape's, so calling put on one shape and
 * then add on others leaves defined only the values they all share. Callers reach the object
 * through the inner API view, and fromAPI maps that view back to its owner.
 */
package com.f1j.drawing;

import com.f1j.impl.drawing.paint.FormatHolder;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.impl.paint.OldFormatBaseImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

/**
 * T is the concrete subclass, which the base class uses as its self type. TAPI is the public
 * interface that the API inner class exposes.
 */
abstract public class LineFormatImpl <
    T extends LineFormatImpl<T, TAPI>,
    TAPI extends LineFormat
> extends OldFormatBaseImpl<T, TAPI> implements ThemeSource {

    ///////////////////////////////////////////////////////////////////////////
    // Definitions
    ///////////////////////////////////////////////////////////////////////////

    //
    // Default values
    //

    static final double DEFAULT_LINE_WEIGHT = 0.75;
    /**
     * Raw stored colour that init assigns to m_iForeColor. getForeColorIndex passes the same value
     * as its fallback.
     */
    static final int DEFAULT_FORE_COLOR = 0x40;

    ///////////////////////////////////////////////////////////////////////////

    private LineFormat.EDashStyle m_dashStyle;
    private LineFormat.EArrowheadLength m_beginArrowLength;
    private LineFormat.EArrowheadStyle m_beginArrowStyle;
    private LineFormat.EArrowheadWidth m_beginArrowWidth;
    private LineFormat.EArrowheadLength m_endArrowLength;
    private LineFormat.EArrowheadStyle m_endArrowStyle;
    private LineFormat.EArrowheadWidth m_endArrowWidth;
    /**
     * Holds the colour in its stored form, not plain RGB. setForeColor converts through
     * Helpers.flipRGB and setForeColorIndex through Helpers.getMsoColor. The getters convert back
     * against getPalette(). The stored value goes to and from the shape container under id 448
     * unchanged.
     */
    private int m_iForeColor;
    /**
     * Starts false after init, but setting the colour, dash style or weight turns it on.
     */
    private boolean m_bVisible;
    /**
     * Line weight in points. The shape container holds it as a scaled int under id 459.
     */
    private double m_weight;

    /**
     * Kept for the drawing group, theme and colour scheme lookups as well as being passed to the
     * base class.
     */
    private FormatHolder m_formatHolder;

    public LineFormatImpl(FormatHolder formatHolder) {
        super(formatHolder);
        m_formatHolder = formatHolder;
    }

    @Override
    public T newInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(T from, CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void init() {
        super.init();

        m_dashStyle = LineFormat.eSolid;
        m_beginArrowLength = LineFormat.eArrowheadLengthMedium;
        m_beginArrowStyle = LineFormat.eArrowheadNone;
        m_beginArrowWidth = LineFormat.eArrowheadWidthMedium;
        m_endArrowLength = LineFormat.eArrowheadLengthMedium;
        m_endArrowStyle = LineFormat.eArrowheadNone;
        m_endArrowWidth = LineFormat.eArrowheadWidthMedium;
        m_iForeColor = DEFAULT_FORE_COLOR;
        m_bVisible = false;
        m_weight = DEFAULT_LINE_WEIGHT;
    }

    public LineFormat.EArrowheadLength getBeginArrowheadLength() {
        return m_beginArrowLength;
    }

    public LineFormat.EArrowheadStyle getBeginArrowheadStyle() {
        return m_beginArrowStyle;
    }

    public LineFormat.EArrowheadWidth getBeginArrowheadWidth() {
        return m_beginArrowWidth;
    }

    public LineFormat.EArrowheadLength getEndArrowheadLength() {
        return m_endArrowLength;
    }

    public LineFormat.EArrowheadStyle getEndArrowheadStyle() {
        return m_endArrowStyle;
    }

    public LineFormat.EArrowheadWidth getEndArrowheadWidth() {
        return m_endArrowWidth;
    }

    public final DrawingGroupImpl getDrawingGroup() {
        return m_formatHolder.getDrawingGroup();
    }

    public int getForeColor() {
        // Resolves the stored colour against the current palette, so the result can change if the
        // palette changes after the colour was set.
        return Helpers.getRGB(getPalette(), m_iForeColor, 0);
    }

    public int getForeColorIndex() {
        // Uses 0x40 as the fallback argument, the same raw value that init stores as the default
        // colour.
        return Helpers.getPaletteIndex(getPalette(), m_iForeColor, 0x40);
    }

    public LineFormat.EDashStyle getDashStyle() {
        return m_dashStyle;
    }

    public double getWeight() {
        return m_weight;
    }

    public boolean isForeColorIndex() {
        return Helpers.hasPaletteIndex(m_iForeColor);
    }

    public boolean isVisible() {
        return m_bVisible;
    }

    public void setBeginArrowheadLength(LineFormat.EArrowheadLength beginArrowLength) {
        m_beginArrowLength = beginArrowLength;
        setDefineProp(LineFormat.eBeginArrowheadLength, true);
    }

    public void setBeginArrowheadStyle(LineFormat.EArrowheadStyle beginArrowStyle) {
        m_beginArrowStyle = beginArrowStyle;
        setDefineProp(LineFormat.eBeginArrowheadStyle, true);
    }

    public void setBeginArrowheadWidth(LineFormat.EArrowheadWidth beginArrowWidth) {
        m_beginArrowWidth = beginArrowWidth;
        setDefineProp(LineFormat.eBeginArrowheadWidth, true);
    }

    public void setEndArrowheadLength(LineFormat.EArrowheadLength endArrowLength) {
        m_endArrowLength = endArrowLength;
        setDefineProp(LineFormat.eEndArrowheadLength, true);
    }

    public void setEndArrowheadStyle(LineFormat.EArrowheadStyle endArrowStyle) {
        m_endArrowStyle = endArrowStyle;
        setDefineProp(LineFormat.eEndArrowheadStyle, true);
    }

    public void setEndArrowheadWidth(LineFormat.EArrowheadWidth endArrowWidth) {
        m_endArrowWidth = endArrowWidth;
        setDefineProp(LineFormat.eEndArrowheadWidth, true);
    }

    public void setForeColor(int RGB) {
        // Visibility is set first, which also marks eVisible defined, so getLineProperties writes
        // both the colour and the visible flag.
        setVisible(true);
        m_iForeColor = Helpers.flipRGB(RGB);
        setDefineProp(LineFormat.eForeColor, true);
    }

    public void setForeColorIndex(int index) {
        // The index is resolved against the palette now, so the stored value is a colour, not the
        // index itself.
        setVisible(true);
        m_iForeColor = Helpers.getMsoColor(getPalette(), index);
        setDefineProp(LineFormat.eForeColor, true);
    }

    public void setDashStyle(LineFormat.EDashStyle dashStyle) {
        setVisible(true);
        m_dashStyle = dashStyle;
        setDefineProp(LineFormat.eDashStyle, true);
    }

    public void setVisible(boolean visible) {
        // Marks eVisible defined even when hiding, so an explicit false is still written by
        // getLineProperties.
        m_bVisible = visible;
        setDefineProp(LineFormat.eVisible, true);
    }

    public void setWeight(double weight) {
        setVisible(true);
        m_weight = weight;
        setDefineProp(LineFormat.eWeight, true);
    }

    @Override
    public void validateProperty(FormatBase.EProperty property) throws InvalidArgumentException {
        if (!(property instanceof LineFormat.EProperty)) {
            throw new InvalidArgumentException();
        }
    }

    /**
     * Copies this format into the shape's properties. The line group and the arrow group are each
     * written only if the shape uses them, so a shape that uses neither receives nothing.
     */
    public void get(ShapeImpl shape) {
        if (shape.usesLineFormat()) {
            getLineProperties(shape);
        }
        if (shape.usesArrowFormat()) {
            getArrowProperties(shape);
        }
    }

    /**
     * Loads this format from the shape, with the line group and the arrow group each read only if
     * the shape uses them.
     */
    public void put(ShapeImpl shape) {
        if (shape.usesLineFormat()) {
            putLineProperties(shape);
        }
        if (shape.usesArrowFormat()) {
            putArrowProperties(shape);
        }
    }

    /**
     * Merges a further shape into a format already loaded by put. Only groups that the shape uses
     * are compared.
     */
    public void add(ShapeImpl shape) {
        if (shape.usesLineFormat()) {
            addLineProperties(shape);
        }
        if (shape.usesArrowFormat()) {
            addArrowProperties(shape);
        }
    }

    public void getLineProperties(PropertyContainer shapeProperties) {
        // Only defined properties are written, so an undefined value leaves whatever the container
        // already holds under that id.
        if (isDefineProp(LineFormat.eVisible)) {
            shapeProperties.putBool((short) 508, m_bVisible);
        }
        if (isDefineProp(LineFormat.eForeColor)) {
            shapeProperties.putInt((short) 448, m_iForeColor);
        }
        // For example, 0.75 pt becomes 9525 and 1.5 pt becomes 19050. Fractions below one unit are
        // dropped by the int cast.
        if (isDefineProp(LineFormat.eWeight)) {
            // weight is stored in EMUs (12700 per point)
            shapeProperties.putInt((short) 459, (int)(m_weight * 12700.0));
        }
        // Dash style is stored as two ids: the style value under 462 and a cap value under 471.
        // The cap is 0 only for eRoundDot and 2 otherwise, which getEDashStyle uses to tell round
        // dots from square dots.
        if (isDefineProp(LineFormat.eDashStyle)) {
            shapeProperties.putInt((short) 462, m_dashStyle.getValue());
            shapeProperties.putInt((short) 471, (m_dashStyle == LineFormat.eRoundDot? 0 : 2));
        }
        // Written whenever isDefined() holds, regardless of which individual line properties are
        // defined.
        if (isDefined()) {
            shapeProperties.putInt((short) 461, 0);
            shapeProperties.putInt((short) 452, 0);
        }
    }

    /**
     * Writes the getValue() of each defined arrowhead setting under its own id; begin and end use
     * separate ids.
     */
    public void getArrowProperties(PropertyContainer shapeProperties) {
        if (isDefineProp(LineFormat.eBeginArrowheadLength)) {
            shapeProperties.putInt((short) 467, m_beginArrowLength.getValue());
        }
        if (isDefineProp(LineFormat.eBeginArrowheadStyle)) {
            shapeProperties.putInt((short) 464, m_beginArrowStyle.getValue());
        }
        if (isDefineProp(LineFormat.eBeginArrowheadWidth)) {
            shapeProperties.putInt((short) 466, m_beginArrowWidth.getValue());
        }
        if (isDefineProp(LineFormat.eEndArrowheadLength)) {
            shapeProperties.putInt((short) 469, m_endArrowLength.getValue());
        }
        if (isDefineProp(LineFormat.eEndArrowheadStyle)) {
            shapeProperties.putInt((short) 465, m_endArrowStyle.getValue());
        }
        if (isDefineProp(LineFormat.eEndArrowheadWidth)) {
            shapeProperties.putInt((short) 468, m_endArrowWidth.getValue());
        }
    }

    /**
     * All four line properties are marked defined before reading, so a later getLineProperties
     * writes every one of them back.
     */
    public void putLineProperties(PropertyContainer shapeProperties) {
        setDefineProp(LineFormat.eVisible, true);
        setDefineProp(LineFormat.eForeColor, true);
        setDefineProp(LineFormat.eWeight, true);
        setDefineProp(LineFormat.eDashStyle, true);

        m_bVisible = shapeProperties.getBool((short) 508);
        m_iForeColor = shapeProperties.getInt((short) 448);
        // The stored int is divided back to points, so 9525 reads as 0.75.
        m_weight = getLineWeight(shapeProperties);
        m_dashStyle = getEDashStyle(shapeProperties);
    }

    /**
     * Raw ints are mapped through the getEArrowhead* helpers, so unknown values become the medium
     * or none defaults rather than failing.
     */
    public void putArrowProperties(PropertyContainer shapeProperties) {
        setDefineProp(LineFormat.eBeginArrowheadLength, true);
        setDefineProp(LineFormat.eBeginArrowheadStyle, true);
        setDefineProp(LineFormat.eBeginArrowheadWidth, true);
        setDefineProp(LineFormat.eEndArrowheadLength, true);
        setDefineProp(LineFormat.eEndArrowheadStyle, true);
        setDefineProp(LineFormat.eEndArrowheadWidth, true);

        m_beginArrowLength = getEArrowheadLength(shapeProperties.getInt((short) 467));
        m_beginArrowStyle = getEArrowheadStyle(shapeProperties.getInt((short) 464));
        m_beginArrowWidth = getEArrowheadWidth(shapeProperties.getInt((short) 466));
        m_endArrowLength = getEArrowheadLength(shapeProperties.getInt((short) 469));
        m_endArrowStyle = getEArrowheadStyle(shapeProperties.getInt((short) 465));
        m_endArrowWidth = getEArrowheadWidth(shapeProperties.getInt((short) 468));
    }

    /**
     * Keeps a property defined only if the shape's value equals the current one. A cleared flag is
     * never restored, because each test is guarded by isDefineProp. For example, put on a shape
     * with weight 9525 and then add a shape with 12700 leaves eWeight undefined, even if a third
     * shape has 9525 again.
     */
    public void addLineProperties(PropertyContainer shapeProperties) {
        if (isDefineProp(LineFormat.eVisible)) {
            setDefineProp(LineFormat.eVisible, m_bVisible == shapeProperties.getBool((short) 508));
        }
        if (isDefineProp(LineFormat.eForeColor)) {
            setDefineProp(LineFormat.eForeColor, m_iForeColor == shapeProperties.getInt((short) 448));
        }
        if (isDefineProp(LineFormat.eWeight)) {
            // Compared as doubles after the division, so only exactly equal stored ints match.
            setDefineProp(LineFormat.eWeight, m_weight == getLineWeight(shapeProperties));
        }
        if (isDefineProp(LineFormat.eDashStyle)) {
            setDefineProp(LineFormat.eDashStyle, m_dashStyle == getEDashStyle(shapeProperties));
        }
    }

    /**
     * Values are compared after mapping to enums, so two raw values that both fall back to the
     * same default, such as length 1 and 7, count as equal and keep the property defined.
     */
    public void addArrowProperties(PropertyContainer shapeProperties) {
        if (isDefineProp(LineFormat.eBeginArrowheadLength)) {
            setDefineProp(LineFormat.eBeginArrowheadLength, m_beginArrowLength == getEArrowheadLength(shapeProperties.getInt((short) 467)));
        }
        if (isDefineProp(LineFormat.eBeginArrowheadStyle)) {
            setDefineProp(LineFormat.eBeginArrowheadStyle, m_beginArrowStyle == getEArrowheadStyle(shapeProperties.getInt((short) 464)));
        }
        if (isDefineProp(LineFormat.eBeginArrowheadWidth)) {
            setDefineProp(LineFormat.eBeginArrowheadWidth, m_beginArrowWidth == getEArrowheadWidth(shapeProperties.getInt((short) 466)));
        }
        if (isDefineProp(LineFormat.eEndArrowheadLength)) {
            setDefineProp(LineFormat.eEndArrowheadLength, m_endArrowLength == getEArrowheadLength(shapeProperties.getInt((short) 469)));
        }
        if (isDefineProp(LineFormat.eEndArrowheadStyle)) {
            setDefineProp(LineFormat.eEndArrowheadStyle, m_endArrowStyle == getEArrowheadStyle(shapeProperties.getInt((short) 465)));
        }
        if (isDefineProp(LineFormat.eEndArrowheadWidth)) {
            setDefineProp(LineFormat.eEndArrowheadWidth, m_endArrowWidth == getEArrowheadWidth(shapeProperties.getInt((short) 468)));
        }
    }

    /**
     * Public view that forwards every interface call to the enclosing instance. getLineFormatImpl
     * lets fromAPI recover that instance.
     */
    public class API extends OldFormatBaseImpl.API implements LineFormat {
        LineFormatImpl getLineFormatImpl() {
            return LineFormatImpl.this;
        }

        @Override
        public EArrowheadLength getBeginArrowheadLength() {
            return LineFormatImpl.this.getBeginArrowheadLength();
        }

        @Override
        public EArrowheadStyle getBeginArrowheadStyle() {
            return LineFormatImpl.this.getBeginArrowheadStyle();
        }

        @Override
        public EArrowheadWidth getBeginArrowheadWidth() {
            return LineFormatImpl.this.getBeginArrowheadWidth();
        }

        @Override
        public EDashStyle getDashStyle() {
            return LineFormatImpl.this.getDashStyle();
        }

        @Override
        public EArrowheadLength getEndArrowheadLength() {
            return LineFormatImpl.this.getEndArrowheadLength();
        }

        @Override
        public EArrowheadStyle getEndArrowheadStyle() {
            return LineFormatImpl.this.getEndArrowheadStyle();
        }

        @Override
        public EArrowheadWidth getEndArrowheadWidth() {
            return LineFormatImpl.this.getEndArrowheadWidth();
        }

        @Override
        public int getForeColor() {
            return LineFormatImpl.this.getForeColor();
        }

        @Override
        public int getForeColorIndex() {
            return LineFormatImpl.this.getForeColorIndex();
        }

        @Override
        public double getWeight() {
            return LineFormatImpl.this.getWeight();
        }

        @Override
        public boolean isForeColorIndex() {
            return LineFormatImpl.this.isForeColorIndex();
        }

        @Override
        public boolean isVisible() {
            return LineFormatImpl.this.isVisible();
        }

        @Override
        public void setBeginArrowheadLength(EArrowheadLength beginArrowLength) {
            LineFormatImpl.this.setBeginArrowheadLength(beginArrowLength);
        }

        @Override
        public void setBeginArrowheadStyle(EArrowheadStyle beginArrowStyle) {
            LineFormatImpl.this.setBeginArrowheadStyle(beginArrowStyle);
        }

        @Override
        public void setBeginArrowheadWidth(EArrowheadWidth beginArrowWidth) {
            LineFormatImpl.this.setBeginArrowheadWidth(beginArrowWidth);
        }

        @Override
        public void setDashStyle(EDashStyle dashStyle) {
            LineFormatImpl.this.setDashStyle(dashStyle);
        }

        @Override
        public void setEndArrowheadLength(EArrowheadLength endArrowLength) {
            LineFormatImpl.this.setEndArrowheadLength(endArrowLength);
        }

        @Override
        public void setEndArrowheadStyle(EArrowheadStyle endArrowStyle) {
            LineFormatImpl.this.setEndArrowheadStyle(endArrowStyle);
        }

        @Override
        public void setEndArrowheadWidth(EArrowheadWidth endArrowWidth) {
            LineFormatImpl.this.setEndArrowheadWidth(endArrowWidth);
        }

        @Override
        public void setForeColor(int RGB) {
            LineFormatImpl.this.setForeColor(RGB);
        }

        @Override
        public void setForeColorIndex(int index) {
            LineFormatImpl.this.setForeColorIndex(index);
        }

        @Override
        public void setVisible(boolean visible) {
            LineFormatImpl.this.setVisible(visible);
        }

        @Override
        public void setWeight(double weight) {
            LineFormatImpl.this.setWeight(weight);
        }
    }

    /**
     * Reverse of the scaling in getLineProperties. For example, 12700 gives 1.0 pt.
     */
    private static double getLineWeight(PropertyContainer shapeProperties) {
        return shapeProperties.getInt((short) 459) / 12700.0;
    }

    /**
     * 0 maps to short and 2 to long. Every other value, including 1, maps to medium.
     */
    private static LineFormat.EArrowheadLength getEArrowheadLength(int arrowLength) {
        switch (arrowLength) {
            case 0:
                return LineFormat.eArrowheadLengthShort;
            case 2:
                return LineFormat.eArrowheadLengthLong;
            default:
                return LineFormat.eArrowheadLengthMedium;
        }
    }

    /**
     * Values 1 to 5 select a style; anything else, including 0 and negatives, means no arrowhead.
     */
    private static LineFormat.EArrowheadStyle getEArrowheadStyle(int arrowStyle) {
        switch (arrowStyle) {
            case 1:
                return LineFormat.eArrowheadSolid;
            case 2:
                return LineFormat.eArrowheadStealth;
            case 3:
                return LineFormat.eArrowheadDiamond;
            case 4:
                return LineFormat.eArrowheadOval;
            case 5:
                return LineFormat.eArrowheadOpen;
            default:
                return LineFormat.eArrowheadNone;
        }
    }

    /**
     * 0 maps to narrow and 2 to wide; every other value maps to medium.
     */
    private static LineFormat.EArrowheadWidth getEArrowheadWidth(int arrowWidth) {
        switch (arrowWidth) {
            case 0:
                return LineFormat.eArrowheadWidthNarrow;
            case 2:
                return LineFormat.eArrowheadWidthWide;
            default:
                return LineFormat.eArrowheadWidthMedium;
        }
    }

    /**
     * Reads both the style id and the cap id, because the cap alone decides between round and
     * square dots.
     */
    private static LineFormat.EDashStyle getEDashStyle(PropertyContainer shapeProperties) {
        int dashStyle = shapeProperties.getInt((short) 462);
        int dashCap = shapeProperties.getInt((short) 471);
        return getEDashStyle(dashStyle, dashCap);
    }

    /**
     * Style 2 with cap 0 gives round dots, and with any other cap square dots. Styles 6 to 10 map
     * to the dash kinds, and any other style, including 0, gives solid.
     */
    private static LineFormat.EDashStyle getEDashStyle(int dashStyle, int dashCap) {
        switch (dashStyle) {
            case 2:
                return (dashCap == 0? LineFormat.eRoundDot : LineFormat.eSquareDot);
            case 6:
                return LineFormat.eDash;
            case 7:
                return LineFormat.eLongDash;
            case 8:
                return LineFormat.eDashDot;
            case 9:
                return LineFormat.eLongDashDot;
            case 10:
                return LineFormat.eLongDashDotDot;
            default:
                return LineFormat.eSolid;
        }
    }

    @Override
    public ThemeImpl getTheme() {
        return m_formatHolder.getTheme();
    }

    @Override
    public ColorSchemeImpl getColorScheme() {
        return m_formatHolder.getColorScheme();
    }

    /**
     * Null gives null. A non-null argument must be an instance of this class's API view, otherwise
     * the cast throws ClassCastException.
     */
    public static LineFormatImpl<?, LineFormat> fromAPI(LineFormat line) {
        return line == null ? null : ((LineFormatImpl<?, LineFormat>.API)line).getLineFormatImpl();
    }

    /**
     * Concrete variant whose createAPI returns an API view bound to this instance.
     */
    public static class Final extends LineFormatImpl<Final, LineFormat> {
        public Final(FormatHolder formatHolder) {
            super(formatHolder);
        }

        @Override
        protected LineFormat createAPI() {
            return new API();
        }
    }
}
