/*
 * Keeps a shape's drawing fill settings (colours, opacity, gradient, texture, picture and pattern)
 * on top of the paint-layer fill format, and moves them to and from a numbered property container.
 * Setters store a value and mark that property defined through setDefineProp. getProperties writes
 * the defined properties, putProperties reads them back and marks all defined, and addProperties
 * keeps a flag only while values agree. Short legacy pattern codes are sorted by Brush into preset
 * textures, gradients or superclass patterns. The palette, drawing group and theme come through
 * the shared FormatHolder, and the nested API class forwards the public interface.
 */
package com.f1j.drawing;

import com.f1j.impl.drawing.paint.FormatHolder;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.impl.paint.Brush;
import com.f1j.impl.paint.PaletteConstants;
import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

/**
 * Self-typed generics let the copy constructor and copy receive the concrete subclass type, while
 * the class adds drawing-specific state to the paint-layer fill format.
 */
public abstract class FillFormatImpl<T extends FillFormatImpl<T, TAPI>, TAPI extends FillFormat>
        extends com.f1j.impl.paint.FillFormatImpl<T, TAPI>
        implements  PropertyConstants, PaletteConstants, ThemeSource {

    /** true if the texture was set by the user rather than chosen from the presets */
	private boolean m_textureUserDefined;

    /**
     * Set to 0.0 by the first constructor and otherwise changed only by copy, since no setter in
     * this class writes it.
     */
    private double                      m_gradientDegree;
    /**
     * Written by setTwoColorGradient and read by getCompatGradient to rebuild a short gradient
     * code.
     */
    private FillFormat.EGradient        m_gradient;
    private FillFormat.EGradientColor   m_gradientColor;
    /**
     * Written by setPresetTexture; setUserTexture leaves it untouched, so the last preset survives
     * a switch to a user texture.
     */
    private FillFormat.ETexture         m_texture;
    /**
     * Expected in the range 1 to 4 as produced by getEGradientVariant; getCompatGradient splits
     * linear styles at values below 3.
     */
    private short                       m_gradientVariant;
	/** picture name */
	private String         m_strPicture;
	/** user texture name */
	private String         m_strTexture;

    //members for format properties
    private int             m_fillColor;
    /**
     * Both colours are held in converted form rather than plain RGB: the RGB setters store
     * flipRGB(color), the index setters store getMsoColor(palette, index), and putProperties
     * stores the container's int unchanged.
     */
    private int             m_fillBackColor;
	/**
	 * Written to the container under two property ids by getProperties but read back from only the
	 * first by putProperties.
	 */
	private double          m_opacity;

    /**
     * Holds the image-table index plus one. If makeNewIndex returns 4, this field is 5, and
     * putPatternImageProperties later looks up getImage(4).
     */
    private int             m_textureImageIndex; // when filling with pattern we need to make a tiny image

    /**
     * Source of the drawing group, palette context, theme and colour scheme for every lookup in
     * this class.
     */
    private FormatHolder m_formatHolder;

    /**
     * Gradient style, texture and both colours keep their Java defaults, null and 0, until a
     * setter or putProperties fills them.
     */
    public FillFormatImpl(FormatHolder formatHolder){
        super(formatHolder);
        m_gradientDegree = 0.0;
        m_gradientColor = null;
        m_strPicture = null;
        m_formatHolder = formatHolder;
    }

    /**
     * The holder is not shared with the source; it is resolved through info.getDstCopy, so the
     * copy points at the holder's counterpart inside the copied structure.
     */
    public FillFormatImpl(T src, CopyInfo info) {
        super(src, info);
        m_formatHolder = (FormatHolder)((FillFormatImpl)src).m_formatHolder.getDstCopy(info);
    }

    //getters

    public FillFormat.EGradientColor getGradientColorType() {
        return m_gradientColor;
    }

    public double getGradientDegree() {
        return m_gradientDegree;
    }

    public FillFormat.EGradient getGradientStyle() {

        return m_gradient;
    }

    public short getGradientVariant() {

        return m_gradientVariant;
    }

    public double getOpacity(){
        return m_opacity;
    }

    /**
     * Finds the current pattern's position in FillFormat.m_patterns by identity and uses that
     * position to fetch the name from the drawing cache. The result is null when the fill is not
     * patterned or the pattern is not in the list.
     */
    public String getPatternName() {
        if(getType() != FillFormat.eFillPatterned){
            return null;
        } else {
            for (int i=0; i<FillFormat.m_patterns.length; i++) {
                if (getPattern()== FillFormat.m_patterns[i]) {
                    return getDrawingCache().getPattern(i).getName();
                }
            }
            return null;
        }
    }

    public String getPictureName() {

        return m_strPicture;
    }

    public FillFormat.ETexture getPresetTexture() {

        return m_texture;
    }

    public String getTextureName() {

        return m_strTexture;
    }

    /**
     * Only the fore colour is checked; the back colour does not affect the result.
     */
    public boolean isAuto(){
        return Helpers.isAutomaticColor(getPalette(), m_fillColor);
    }

    //setters

    /**
     * @return texture type (user or preset)
     */
    public boolean isTextureTypeUser() {
		return m_textureUserDefined;
	}

	/**
	 * With true, the fill becomes solid and both colours are set to palette index 65. With false,
	 * and only if the fill is currently automatic, both colours are replaced by the concrete RGB
	 * that their current palette indices resolve to, so the shown colours are kept. Each index is
	 * read before its own colour is overwritten.
	 */
	public void setAuto(boolean autoColor) {
        setVisible(true);
        if (autoColor) {
            setSolid();
            setForeColorIndex(65);
            setBackColorIndex(65);
        } else {
            if (isAuto()) {
                setForeColor(getPalette().getRGB(getForeColorIndex()));
                setBackColor(getPalette().getRGB(getBackColorIndex()));
            }
        }
        // eAuto is marked defined whatever autoColor is.
        setDefineProp(FillFormat.eAuto, true);
    }

    /**
     * The rate is stored as given, with no range check.
     */
    public void setOpacity(double rate) {
        m_opacity = rate;
        setDefineProp(FillFormat.eOpacity, true);
    }

    /**
     * sets a pattern value
     * @param pattern the pattern constant
     */
    public void setPattern(com.f1j.paint.FillFormat.EPattern pattern) {
        super.setPattern(pattern);
        createPatternImage(pattern);
    }

    /**
     * Clears the user flag but leaves m_strTexture as it was.
     */
    public void setPresetTexture(FillFormat.ETexture texture) {

        setVisible(true);
		m_texture = texture;
        setType(FillFormat.eFillTextured);
		m_textureUserDefined = false;
        setDefineProp(FillFormat.eFillType, true);
    }

    /**
     * The variant is stored unchecked; getCompatGradient maps values outside 1 to 4 to the
     * fallback code for corner gradients and splits all others at 3.
     */
    public void setTwoColorGradient(FillFormat.EGradient gradient, short variant) {

        setVisible(true);
        m_gradient = gradient;
        m_gradientVariant = variant;
        setType(FillFormat.eFillGradient);
        setDefineProp(FillFormat.eFillType, true);
    }

    /**
     * A null name only hides the fill. The type and user flag stay as they were, though the stored
     * name becomes null. A non-null name switches the fill to a user texture.
     */
    public void setUserTexture(String textureFileName) {

		m_strTexture = textureFileName;

		if (textureFileName == null)
			setVisible(false);
		else
		{
			m_textureUserDefined = true;
			setType(FillFormat.eFillTextured);
			setDefineProp(FillFormat.eFillType, true);
			setVisible(true);
		}
    }

	/**
	 * Converts the stored back value to RGB through Helpers and the palette; getForeColor passes
	 * the same extra argument for the fore colour.
	 */
	public int getBackColor() {
        return Helpers.getRGB(getPalette(), m_fillBackColor, 16777215);
    }

    /**
     * Returns the palette index for the stored back value, with 32769 passed as the extra
     * argument, which getForeColorIndex also uses.
     */
    public int getBackColorIndex() {
        return Helpers.getPaletteIndex(getPalette(), m_fillBackColor, 32769);
    }

    public int getForeColor() {
        return Helpers.getRGB(getPalette(), m_fillColor, 16777215);
    }

    public int getForeColorIndex() {
        return Helpers.getPaletteIndex(getPalette(), m_fillColor, 32769);
    }

    /**
     * Reports whether the stored back value carries a palette index, as judged by Helpers, rather
     * than an explicit colour.
     */
    public boolean isBackColorIndex() {
        return Helpers.hasPaletteIndex(m_fillBackColor);
    }

    public boolean isForeColorIndex() {
        return Helpers.hasPaletteIndex(m_fillColor);
    }

    /**
     * Always true, so the API never restricts colours to palette entries.
     */
    public boolean isCustomColorAllowed() {
        return true;
    }

    /**
     * Each public colour setter makes the fill visible before storing; the NoSetVisible variants
     * below store without touching visibility.
     */
    public void setBackColor(int color) {
        setVisible(true);
        setBackColorNoSetVisible(color);
    }

    public void setBackColorIndex(int index) {
        setVisible(true);
        setBackColorIndexNoSetVisible(index);
    }

    public void setForeColor(int color) {
        setVisible(true);
        setForeColorNoSetVisible(color);
    }

    public void setForeColorIndex(int index) {
        setVisible(true);
        setForeColorIndexNoSetVisible(index);
    }

    /**
     * Because this override also marks eVisible defined, every setter that calls setVisible marks
     * it, including setUserTexture(null).
     */
    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
        setDefineProp(FillFormat.eVisible, true);
    }

    //clients overrides
    public void validateProperty(FormatBase.EProperty property) throws InvalidArgumentException{
        try{
            super.validateProperty(property);
        }catch(InvalidArgumentException e){
            if(!(property instanceof com.f1j.paint.FillFormat.EProperty)){
                throw e;
            }
        }
    }

    /**
     * Beyond super.copy, the pattern image index, the two raw colours, the opacity, the gradient,
     * texture and picture settings are copied here.
     */
    public void copy(T src, CopyInfo info) {
        // Each source field is reached through a cast to the raw FillFormatImpl type so that
        // private members of src can be read.
        super.copy(src, info);
        this.m_textureImageIndex = ((FillFormatImpl)src).m_textureImageIndex;
        this.m_fillColor = ((FillFormatImpl)src).m_fillColor;
        this.m_fillBackColor = ((FillFormatImpl)src).m_fillBackColor;
        this.m_opacity = ((FillFormatImpl)src).m_opacity;
        this.m_gradientDegree = ((FillFormatImpl)src).m_gradientDegree;
        this.m_gradient = ((FillFormatImpl)src).m_gradient;
        this.m_gradientColor = ((FillFormatImpl)src).m_gradientColor;
        this.m_gradientVariant = ((FillFormatImpl)src).m_gradientVariant;
        this.m_texture = ((FillFormatImpl)src).m_texture;
        this.m_textureUserDefined = ((FillFormatImpl)src).m_textureUserDefined;
        this.m_strTexture = ((FillFormatImpl)src).m_strTexture;
        this.m_strPicture = ((FillFormatImpl)src).m_strPicture;
    }

    public final DrawingGroupImpl getDrawingGroup(){
        return m_formatHolder.getDrawingGroup();
    }

    /**
     * Textures and gradients set their type first and then apply both colours as palette indices.
     * A named-texture code ignores the colours and calls setUserTexture(null), which hides the
     * fill. Codes Brush does not classify go to the superclass.
     */
    public void addPattern(short pattern, int foreColor, int backColor) throws InvalidArgumentException{
        if(Brush.isStandardTexture(pattern)){
            setPresetTexture(getETexture(pattern));
            setForeColorIndex(foreColor);
            setBackColorIndex(backColor);
        } else if(Brush.isNamedTexture(pattern)){
            setUserTexture(null);
        } else if(Brush.isGradient(pattern)){
            setTwoColorGradient(getEGradient(pattern), getEGradientVariant(pattern));
            setForeColorIndex(foreColor);
            setBackColorIndex(backColor);
        } else {
            super.addPattern(pattern, foreColor, backColor);
        }
    }

    /**
     * Reverses getEGradient and getEGradientVariant. Horizontal with variant 2 gives 51, and with
     * variant 4 gives 55. From-corner with variant 2 gives 61. From-center, a null style, or a
     * corner variant outside 1 to 4 gives 63. A round trip keeps a code, as 61 becomes corner
     * variant 2 and then 61 again.
     */
    public short getCompatGradient(){
        if (m_gradient == FillFormat.eGradientHorizontal) {
            if (m_gradientVariant < 3) {
                return 51;
            } else {
                return 55;
            }
        } else if (m_gradient == FillFormat.eGradientVertical) {
            if (m_gradientVariant < 3) {
                return 52;
            } else {
                return 56;
            }
        } else if (m_gradient == FillFormat.eGradientDiagonalUp) {
            if (m_gradientVariant < 3) {
                return 53;
            } else {
                return 57;
            }
        } else if (m_gradient == FillFormat.eGradientDiagonalDown) {
            if (m_gradientVariant < 3) {
                return 54;
            } else {
                return 58;
            }
        } else if (m_gradient == FillFormat.eGradientFromCorner) {
            if (m_gradientVariant == 1) {
                return 59;
            } else if (m_gradientVariant == 2) {
                return 61;
            } else if (m_gradientVariant == 3) {
                return 62;
            } else if (m_gradientVariant == 4) {
                return 60;
            }
        }
        return 63;
    }

    /**
     * Stores the colour through flipRGB and marks it defined, leaving visibility to the caller.
     */
    public void setBackColorNoSetVisible(int color) {

        m_fillBackColor = Helpers.flipRGB(color);
        setDefineProp(FillFormat.eBackColor, true);
    }

    /**
     * The palette index becomes an MSO colour value via Helpers before it is stored.
     */
    public void setBackColorIndexNoSetVisible(int index) {
        m_fillBackColor = Helpers.getMsoColor(getPalette(), index);
        setDefineProp(FillFormat.eBackColor, true);
    }

    public void setForeColorNoSetVisible(int color) {

        m_fillColor = Helpers.flipRGB(color);
        setDefineProp(FillFormat.eForeColor, true);
    }

    public void setForeColorIndexNoSetVisible(int index) {
        m_fillColor = Helpers.getMsoColor(getPalette(), index);
        setDefineProp(FillFormat.eForeColor, true);
    }

    /**
     * Same routing by Brush as addPattern, but without colours; other codes go to the superclass's
     * short-code setPattern.
     */
    public void setPattern(short pattern) throws InvalidArgumentException{
        if (Brush.isStandardTexture(pattern)){
            setPresetTexture(getETexture(pattern));
        } else if(Brush.isNamedTexture(pattern)){
            setUserTexture(null);
        } else if(Brush.isGradient(pattern)){
            setTwoColorGradient(getEGradient(pattern), getEGradientVariant(pattern));
        } else {
            super.setPattern(pattern);
        }
    }

    /**
     * Identical to addPattern except that the final branch calls the superclass's setPattern with
     * the colours.
     */
    public void setPattern(short pattern, int foreColor, int backColor) throws InvalidArgumentException{
        if (Brush.isStandardTexture(pattern)){
            setPresetTexture(getETexture(pattern));
            setForeColorIndex(foreColor);
            setBackColorIndex(backColor);
        } else if(Brush.isNamedTexture(pattern)){
            setUserTexture(null);
        } else if(Brush.isGradient(pattern)){
            setTwoColorGradient(getEGradient(pattern), getEGradientVariant(pattern));
            setForeColorIndex(foreColor);
            setBackColorIndex(backColor);
        } else {
            super.setPattern(pattern, foreColor, backColor);
        }
    }

    /**
     * Wraps the cache pattern found by getPatternImageIndex in a new Image, adds it to the drawing
     * group's image table, and stores the returned index plus one.
     */
    protected void createPatternImage(com.f1j.paint.FillFormat.EPattern pattern) {
        //make the new image to fill shape
        m_textureImageIndex = getDrawingGroup().m_imageTable.makeNewIndex(new Image(getDrawingCache().getPattern(getPatternImageIndex(pattern)))) + 1;
	}

    /**
     * Compares by identity against FillFormat.m_patterns. A pattern not in the list returns 0, so
     * it looks the same as the first pattern.
     */
    public static int getPatternImageIndex(com.f1j.paint.FillFormat.EPattern pattern){

        int i;
        for (i=0; i<FillFormat.m_patterns.length; i++) {
            if (pattern== FillFormat.m_patterns[i]) {
                return i;
            }
        }

        return 0;
    }

    //Called by shape implementations
    public void get(ShapeImpl shape){
        // The shape itself serves as the property container, and nothing happens for shapes whose
        // usesFillFormat is false.
        if(shape.usesFillFormat()){
            getProperties(shape);
        }
    }

    /**
     * Like get, this is skipped for shapes that do not use a fill format.
     */
    public void put(ShapeImpl shape){
        if(shape.usesFillFormat()){
            putProperties(shape);
        }
    }

    /**
     * Like get, this is skipped for shapes that do not use a fill format.
     */
    public void add(ShapeImpl shape){
        if(shape.usesFillFormat()){
            addProperties(shape);
        }
    }

    public void getProperties(PropertyContainer props){
        getProperties(props, false);
    }

    /**
     * With isReEdit true, every property is written whatever its defined flag says. Otherwise only
     * defined properties are written.
     */
    public void getProperties(PropertyContainer props, boolean isReEdit){

        if(isReEdit || isDefineProp(FillFormat.eVisible)){
            props.putBool((short)443, isVisible());
        }

        // The fill type is written as code 0 for solid, 1 for patterned, 2 for textured, 3 for
        // picture and 4 for gradient; putProperties reads the same codes back. A patterned fill
        // also writes its image id and pattern name.
        if(isReEdit || isDefineProp(FillFormat.eFillType)){
            if (getType() == FillFormat.eFillSolid){
                props.putInt((short)384, 0);
            } else if (getType() == FillFormat.eFillPatterned){
                getPatternImageProperties(props);
                props.putInt((short)384, 1);
                props.putString((short)391, getPatternName());
            } else if (getType() == FillFormat.eFillGradient){
                props.putInt((short)384, 4);
            } else if (getType() == FillFormat.eFillTextured){
                props.putInt((short)384, 2);
            } else if (getType() == FillFormat.eFillPicture){
                props.putInt((short)384, 3);
            } else {
                assert false : "Unsupported fill type";
                props.putInt((short)384, 0);
            }
        }

        if(isReEdit || isDefineProp(FillFormat.eForeColor)){
            // The stored converted value is written as is, matching how putProperties reads it
            // back without conversion.
            props.putInt((short)385, m_fillColor);
        }

        if(isReEdit || isDefineProp(FillFormat.eBackColor)){
            props.putInt((short)387, m_fillBackColor);
        }

        if(isReEdit || isDefineProp(FillFormat.eOpacity)){
            // The same opacity goes out under two ids.
            props.putDouble((short)386, m_opacity);
            props.putDouble((short)388, m_opacity);
        }
    }

    /**
     * Every property is marked defined before reading, because the container is taken to supply
     * all of them.
     */
    public void putProperties(PropertyContainer props){

        setDefineProp(FillFormat.eVisible, true);
        setDefineProp(FillFormat.eFillType, true);
        setDefineProp(FillFormat.eAuto, true);
        setDefineProp(FillFormat.eBackColor, true);
        setDefineProp(FillFormat.eForeColor, true);
        setDefineProp(FillFormat.eOpacity, true);

        // Calls the superclass directly, bypassing this class's setVisible override, since
        // eVisible was already marked defined above.
        super.setVisible(props.getBool((short)443));

        m_fillColor = props.getInt((short)385);
        m_fillBackColor = props.getInt((short)387);

        // Codes 4 and 7 both become a gradient. For code 1 the pattern image is read before the
        // type is set. Gradient style, variant, texture and picture fields are not read from the
        // container.
        switch (props.getInt((short)384)) {
            case 0:
                setType(FillFormat.eFillSolid);
                break;
            case 1:
                putPatternImageProperties(props);
                setType(FillFormat.eFillPatterned);
                break;
            case 2:
                setType(FillFormat.eFillTextured);
                break;
            case 3:
                setType(FillFormat.eFillPicture);
                break;
            case 4:
            case 7:
                setType(FillFormat.eFillGradient);
                break;
            default:
                assert false : "Unsupported fill type";
                break;
        }

        m_opacity = props.getDouble((short)386);
    }

    /**
     * Reverses getPatternImageProperties. The stored id minus one indexes the image table, and the
     * image's primary GUID is looked up in the drawing cache to find the pattern's position.
     * super.setPattern is used so no new image is added to the table.
     */
    protected void putPatternImageProperties(PropertyContainer props){
        m_textureImageIndex = props.getInt((short)390);
        Image img = getDrawingGroup().m_imageTable.getImage(m_textureImageIndex - 1);
        int patternIndex = getDrawingCache().getPatternIndex(img.getPrimaryGUID());
        super.setPattern(FillFormat.m_patterns[patternIndex]);
	}

    protected void getPatternImageProperties(PropertyContainer props){
        props.putBlipID((short)390, m_textureImageIndex);
    }

    /**
     * Each defined flag that is still set stays true only if this format's value equals the
     * container's. A flag turned false never comes back, so repeated calls over several shapes
     * leave defined only what they all share.
     */
    public void addProperties(PropertyContainer props){
        if(isDefineProp(FillFormat.eVisible)){
            setDefineProp(FillFormat.eVisible, this.isVisible() == props.getBool((short)443));
        }

        int iFore = props.getInt((short)385);
        int iBack = props.getInt((short)387);

        if(isDefineProp(FillFormat.eAuto)){
            // Automatic counts as matching when this format's automatic state equals whether
            // either container colour is automatic.
            setDefineProp(FillFormat.eAuto, isAuto() == (Helpers.isAutomaticColor(getPalette(), iFore) || Helpers.isAutomaticColor(getPalette(), iBack)));
        }

        if(isDefineProp(FillFormat.eForeColor)){
            setDefineProp(FillFormat.eForeColor, m_fillColor == iFore);
        }

        if(isDefineProp(FillFormat.eBackColor)){
            setDefineProp(FillFormat.eBackColor, m_fillBackColor == iBack);
        }

        // Only code 0, solid, is compared here.
        switch (props.getInt((short)384)) {
            case 0:
                if(isDefineProp(FillFormat.eFillType)){
                    setDefineProp(FillFormat.eFillType, getType() == FillFormat.eFillSolid);
                }
                break;
            default:
                assert false : "Unsupported fill type";
                break;
        }

         if(isDefineProp(FillFormat.eOpacity)){
             setDefineProp(FillFormat.eOpacity, m_opacity == props.getDouble((short)386));
         }

    }

    /**
     * When the fill is automatic, the fore colour is first replaced by RGB 0 through setForeColor,
     * which also makes the fill visible. Both colours are then resolved to RGB and written to the
     * container as MSO colours.
     */
    public void updateMSOColors(PropertyContainer props){

        if (isAuto()){
            setForeColor(0);
        }

        props.putInt((short)385, Helpers.getMsoColor(getPalette(), getForeColor()));
        props.putInt((short)387, Helpers.getMsoColor(getPalette(), getBackColor()));
    }

    /**
     * Codes 51 to 64 map to six gradient styles. Any other code asserts, when assertions are
     * enabled, and then throws InvalidArgumentException.
     */
    protected FillFormat.EGradient getEGradient(short pattern) throws InvalidArgumentException {

        switch (pattern) {
            case 51:
            case 55:
                return FillFormat.eGradientHorizontal;
            case 52:
            case 56:
                return FillFormat.eGradientVertical;
            case 53:
            case 57:
                return FillFormat.eGradientDiagonalUp;
            case 54:
            case 58:
                return FillFormat.eGradientDiagonalDown;
            case 59:
            case 62:
            case 61:
            case 60:
                return FillFormat.eGradientFromCorner;
            case 63:
            case 64:
                return FillFormat.eGradientFromCenter;
            default:
                assert (false): "Bad Gradient: " + pattern;
                throw new InvalidArgumentException();
        }

    }

    /**
     * Pairs with getEGradient over the same codes. For example, 54 gives variant 2 and 58 gives
     * variant 4, matching the split getCompatGradient uses for diagonal-down.
     */
    protected short getEGradientVariant(short pattern) throws InvalidArgumentException {

        switch (pattern) {
            case 51:
            case 52:
            case 53:
            case 59:
                return 1;
            case 54:
            case 61:
            case 63:
            case 64:
                return 2;
            case 55:
            case 62:
                return 3;
            case 56:
            case 57:
            case 58:
            case 60:
                return 4;
            default:
                assert (false): "Bad Gradient: " + pattern;
                throw new InvalidArgumentException();
        }
    }

    /**
     * Codes 19 to 49 map to drawing patterns here; every other code is left to the superclass.
     */
    public com.f1j.paint.FillFormat.EPattern getEPattern(short pattern) throws InvalidArgumentException{
        switch (pattern) {
            case 19: return FillFormat.ePattern5Percent;
            case 20: return FillFormat.ePattern40Percent;
            case 21: return FillFormat.ePattern60Percent;
            case 22: return FillFormat.ePattern75Percent;
            case 23: return FillFormat.ePattern80Percent;
            case 24: return FillFormat.ePattern90Percent;
            case 25: return FillFormat.ePatternLargeCheckerBoard;
            case 26: return FillFormat.ePatternLargeGrid;
            case 27: return FillFormat.ePatternDottedGrid;
            case 28: return FillFormat.ePatternHorizontalBrick;
            case 29: return FillFormat.ePatternDiagonalBrick;
            case 30: return FillFormat.ePatternNarrowVertical;
            case 31: return FillFormat.ePatternNarrowHorizontal;
            case 32: return FillFormat.ePatternDashedVertical;
            case 33: return FillFormat.ePatternDashedHorizontal;
            case 34: return FillFormat.ePatternWideDownwardDiagonal;
            case 35: return FillFormat.ePatternWideUpwardDiagonal;
            case 36: return FillFormat.ePatternDashedDownwardDiagonal;
            case 37: return FillFormat.ePatternDashedUpwardDiagonal;
            case 38: return FillFormat.ePatternSolidDiamond;
            case 39: return FillFormat.ePatternOutlinedDiamond;
            case 40: return FillFormat.ePatternDottedDiamond;
            case 41: return FillFormat.ePatternLargeConfetti;
            case 42: return FillFormat.ePatternSmallConfetti;
            case 43: return FillFormat.ePatternZigZag;
            case 44: return FillFormat.ePatternDivot;
            case 45: return FillFormat.ePatternWave;
            case 46: return FillFormat.ePatternShingle;
            case 47: return FillFormat.ePatternWeave;
            case 48: return FillFormat.ePatternPlaid;
            case 49: return FillFormat.ePatternSphere;
            default: return super.getEPattern(pattern);
        }
    }

    /**
     * Codes 65 to 88 map to the 24 preset textures; any other code asserts and then throws
     * InvalidArgumentException.
     */
    protected FillFormat.ETexture getETexture(short pattern) throws InvalidArgumentException {

        switch (pattern) {
            case 65:
                return FillFormat.eTextureNewsprint;
            case 66:
                return FillFormat.eTextureRecycledPaper;
            case 67:
                return FillFormat.eTextureParchment;
            case 68:
                return FillFormat.eTextureStationery;
            case 69:
                return FillFormat.eTextureGreenMarble;
            case 70:
                return FillFormat.eTextureWhiteMarble;
            case 71:
                return FillFormat.eTextureBrownMarble;
            case 72:
                return FillFormat.eTextureGranite;
            case 73:
                return FillFormat.eTextureBlueTissuePaper;
            case 74:
                return FillFormat.eTexturePinkTissuePaper;
            case 75:
                return FillFormat.eTexturePurpleMesh;
            case 76:
                return FillFormat.eTextureBouquet;
            case 77:
                return FillFormat.eTexturePapyrus;
            case 78:
                return FillFormat.eTextureCanvas;
            case 79:
                return FillFormat.eTextureDenim;
            case 80:
                return FillFormat.eTextureWovenMat;
            case 81:
                return FillFormat.eTextureWaterDroplets;
            case 82:
                return FillFormat.eTexturePaperBag;
            case 83:
                return FillFormat.eTextureFishFossil;
            case 84:
                return FillFormat.eTextureSand;
            case 85:
                return FillFormat.eTextureCork;
            case 86:
                return FillFormat.eTextureWalnut;
            case 87:
                return FillFormat.eTextureOak;
            case 88:
                return FillFormat.eTextureMediumWood;
            default:
                assert (false): "Bad Texture: " + pattern;
                throw new InvalidArgumentException();
        }
    }

    /**
     * Pattern lookups by position, by GUID and by name all go through this cache of the drawing
     * group.
     */
    protected Cache getDrawingCache(){
        return getDrawingGroup().m_cache;
    }

    public ThemeImpl getTheme(){
        return m_formatHolder.getTheme();
    }

    public ColorSchemeImpl getColorScheme(){
        return m_formatHolder.getColorScheme();
    }

    /**
     * A thin adapter in which each method forwards to the enclosing instance, and
     * getFillFormatImpl lets fromAPI get back to that instance.
     */
    protected class API extends com.f1j.impl.paint.FillFormatImpl.API implements FillFormat{

        FillFormatImpl getFillFormatImpl(){
            return FillFormatImpl.this;
        }

        public EGradientColor getGradientColorType() {
            return FillFormatImpl.this.getGradientColorType();
        }

        public double getGradientDegree() {
            return FillFormatImpl.this.getGradientDegree();
        }

        public EGradient getGradientStyle() {
            return FillFormatImpl.this.getGradientStyle();
        }

        public short getGradientVariant() {
            return FillFormatImpl.this.getGradientVariant();
        }

        public double getOpacity() {
            return FillFormatImpl.this.getOpacity();
        }

        public String getPatternName() {
            return FillFormatImpl.this.getPatternName();
        }

        public String getPictureName() {
            return FillFormatImpl.this.getPictureName();
        }

        public ETexture getPresetTexture() {
            return FillFormatImpl.this.getPresetTexture();
        }

        public String getTextureName() {
            return FillFormatImpl.this.getTextureName();
        }

        public boolean isTextureTypeUser() {
            return FillFormatImpl.this.isTextureTypeUser();
        }

        public boolean isCustomColorAllowed() {
            return FillFormatImpl.this.isCustomColorAllowed();
        }

        public void setOpacity(double rate) {
            FillFormatImpl.this.setOpacity(rate);
        }

        public void setPresetTexture(ETexture texture) {
            FillFormatImpl.this.setPresetTexture(texture);
        }

        public void setTwoColorGradient(EGradient gradient, short variant) {
            FillFormatImpl.this.setTwoColorGradient(gradient, variant);
        }

        public void setUserTexture(String textureFileName) {
            FillFormatImpl.this.setUserTexture(textureFileName);
        }

        public FillFormat clone(CopyInfo info){
            // Clones the enclosing implementation and returns the API object of the clone, not
            // this one.
            FillFormat clone = (FillFormat)((FillFormatImpl)FillFormatImpl.this.clone(info)).getAPI();
            return clone;
        }

        public void copy(FillFormat src, CopyInfo info){
            // The source is unwrapped through fromAPI and cast without a check to T before the
            // implementation copy runs.
            FillFormatImpl.this.copy((T)fromAPI(src), info);
        }

        public void updateMSOColors(PropertyContainer props) {
            FillFormatImpl.this.updateMSOColors(props);
        }

    }

    public static FillFormatImpl<?, FillFormat> fromAPI(FillFormat api){
        // Expects an object built by createAPI; null passes through as null.
        return api == null ? null : ((FillFormatImpl.API)api).getFillFormatImpl();
    }

    /**
     * The concrete subclass, whose newInstance and createAPI complete the copy and API creation
     * left to subclasses.
     */
    public static class Final extends FillFormatImpl<Final, FillFormat>{

        public Final(FormatHolder formatHolder) {
            super(formatHolder);
        }

        protected Final(Final src, CopyInfo info) {
            super(src, info);
        }

        public Final newInstance(CopyInfo info){
            // Copies through the protected copy constructor, so the format holder is remapped via
            // info.
            return new Final(this, info);
        }

        protected FillFormat createAPI(){
            return new API();
        }

    }

}
