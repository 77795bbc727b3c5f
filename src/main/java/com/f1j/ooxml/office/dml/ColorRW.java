/*
 * Reads and writes one DrawingML color element together with its nested transform elements,
 * converting between the XML form and ColorImpl models. On read, a type-specific helper parses the
 * color child's attributes, and readColorTransformations applies any transform children to that
 * base color. On write, ColorTypeMap picks the element for the color's runtime class, its
 * attributes are emitted, and each TransformModel command becomes a child before the element
 * closes. Integer attribute values are divided by, or multiplied by, the shared percentage and
 * degree factors. The enum maps translate file tokens to model values and back.
 */
package com.f1j.ooxml.office.dml;

import com.f1j.impl.drawing.color.SchemeColor;
import com.f1j.impl.drawing.color.SchemeColorValue;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.FractionalRGBColor;
import com.f1j.impl.paint.color.HSLColor;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.PresetColor;
import com.f1j.impl.paint.color.PresetColorValue;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.impl.paint.color.SystemColorImpl;
import com.f1j.impl.paint.color.SystemColorValue;
import com.f1j.impl.paint.color.TransformModel;
import com.f1j.impl.paint.color.TransformType;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.dml.Types.ST_PresetColorVal;
import com.f1j.ooxml.office.dml.Types.ST_SchemeColorVal;
import com.f1j.ooxml.office.dml.Types.ST_SystemColorVal;
import com.f1j.util.DisposableWrapper;
import com.f1j.util.InvalidFileException;
import com.f1j.util.TwoWayEnumAndEnumMap;
import com.f1j.util.TwoWayMap;
import com.f1j.util.xml.XMLException;

import java.io.IOException;
import java.util.IdentityHashMap;

import static com.f1j.ooxml.office.dml.Constants.s_degreeFactor;
import static com.f1j.ooxml.office.dml.Constants.s_percentageFactor;

public class ColorRW extends AbstractDmlRW<DisposableWrapper<ColorImpl>, DisposableWrapper<ColorImpl>, ColorRW.Element, ColorRW.Attribute> {
    /**
     * Attribute names on color elements: val for preset, scheme, system and sRGB colors,
     * hue/lum/sat for HSL, and r/g/b for fractional RGB.
     */
    public enum Attribute {
        val, hue, lum, sat, b, g, r;
    }

    /**
     * The first six constants are the color kinds that read and write dispatch on. The rest are
     * transform children, parsed by readColorTransformations and emitted from TransformModel
     * commands in write.
     */
    public enum Element {
        a_hslClr, a_prstClr, a_schemeClr, a_scrgbClr, a_srgbClr, a_sysClr,
        a_alpha, a_alphaMod, a_alphaOff, a_blue, a_blueMod, a_blueOff, a_comp, a_gamma,
        a_gray, a_green, a_greenMod, a_greenOff, a_hue, a_hueMod, a_hueOff, a_inv, a_invGamma,
        a_lum, a_lumMod, a_lumOff, a_red, a_redMod, a_redOff, a_sat, a_satMod, a_satOff, a_shade, a_tint
    }

    /**
     * Pairs file-format preset tokens with model preset values; read uses get, and write uses
     * reverse().
     */
    private static final TwoWayEnumAndEnumMap<ST_PresetColorVal, PresetColorValue> s_presetColorsMap =
            TwoWayEnumAndEnumMap.makeTwinMap(ST_PresetColorVal.class, PresetColorValue.class);

    /**
     * bg1/lt1, bg2/lt2, tx1/dk1 and tx2/dk2 each map to a single model value, so reading accepts
     * either token of a pair. Writing emits whichever token the reverse direction holds for that
     * value.
     */
    private static final TwoWayMap<ST_SchemeColorVal, SchemeColorValue> s_schemeColorsMap =
            new TwoWayMap<ST_SchemeColorVal, SchemeColorValue>()
                    .add(ST_SchemeColorVal.accent1, SchemeColorValue.ACCENT_1)
                    .add(ST_SchemeColorVal.accent2, SchemeColorValue.ACCENT_2)
                    .add(ST_SchemeColorVal.accent3, SchemeColorValue.ACCENT_3)
                    .add(ST_SchemeColorVal.accent4, SchemeColorValue.ACCENT_4)
                    .add(ST_SchemeColorVal.accent5, SchemeColorValue.ACCENT_5)
                    .add(ST_SchemeColorVal.accent6, SchemeColorValue.ACCENT_6)
                    .add(new ST_SchemeColorVal[]{ST_SchemeColorVal.bg1, ST_SchemeColorVal.lt1}, SchemeColorValue.LIGHT_1)
                    .add(new ST_SchemeColorVal[]{ST_SchemeColorVal.bg2, ST_SchemeColorVal.lt2}, SchemeColorValue.LIGHT_2)
                    .add(new ST_SchemeColorVal[]{ST_SchemeColorVal.tx1, ST_SchemeColorVal.dk1}, SchemeColorValue.DARK_1)
                    .add(new ST_SchemeColorVal[]{ST_SchemeColorVal.tx2, ST_SchemeColorVal.dk2}, SchemeColorValue.DARK_2)
                    .add(ST_SchemeColorVal.folHlink, SchemeColorValue.FOLLOWED_HYPERLINK)
                    .add(ST_SchemeColorVal.hlink, SchemeColorValue.HYPERLINK);

    /**
     * Maps system color tokens to model values, used the same way as the preset map.
     */
    private static final TwoWayEnumAndEnumMap<ST_SystemColorVal, SystemColorValue> s_systemColorsMap =
            TwoWayEnumAndEnumMap.makeTwinMap(ST_SystemColorVal.class, SystemColorValue.class);

    /**
     * Maps a color implementation class to the element written for it. Lookups go through
     * ColorTypeMap, so a subclass resolves to its nearest registered ancestor.
     */
    static final ColorTypeMap<Class, Element> s_colorTypeMap;
    static {
        s_colorTypeMap = new ColorTypeMap<Class, Element>();
        s_colorTypeMap.put(HSLColor.class, Element.a_hslClr);
        s_colorTypeMap.put(PresetColor.class, Element.a_prstClr);
        s_colorTypeMap.put(SchemeColor.class, Element.a_schemeClr);
        s_colorTypeMap.put(FractionalRGBColor.class, Element.a_scrgbClr);
        s_colorTypeMap.put(RGBColor.class, Element.a_srgbClr);
        s_colorTypeMap.put(SystemColorImpl.class, Element.a_sysClr);
    }

    /**
     * Used only when write meets a color class with no registered element, to resolve it to a
     * concrete RGBA value.
     */
    private final PaletteSource m_paletteSource;

    @Override
    protected DisposableWrapper<ColorImpl> read(DisposableWrapper<ColorImpl> inputParam, ReaderDecorator<Element, Attribute> readerDecorator, ReaderContext context) throws Throwable {
        // Each read builds a fresh wrapper, so callers must pass null; the check runs only when
        // assertions are enabled.
        assert(inputParam == null); // not reusing...
        ColorImpl resultColor = null;

        // Each recognised color child overwrites resultColor, so with several color children the
        // last one wins. Unrecognised children are skipped here.
        for(Element element : readerDecorator.childElements()) {
            switch (element) {
                case a_hslClr: resultColor = readHSLColor(readerDecorator); break;
                case a_prstClr: resultColor = readPresetColor(readerDecorator); break;
                case a_schemeClr: resultColor = readSchemeColor(readerDecorator); break;
                case a_scrgbClr: resultColor = readFractionalRGBColor(readerDecorator); break;
                case a_srgbClr: resultColor = readRGBColor(readerDecorator); break;
                case a_sysClr: resultColor = readSystemColor(readerDecorator); break;
            }
        }

        // If no color child is present, this throws InvalidFileException rather than returning an
        // empty wrapper.
        if(resultColor == null) throw new InvalidFileException();
        return new DisposableWrapper<ColorImpl>(resultColor);
    }

    private ColorImpl readHSLColor(ReaderDecorator<Element, Attribute> readerDecorator) throws InvalidFileException, XMLException, IOException {
        // Defaults apply when an attribute is absent: hue 0, luminance and saturation 1.0.
        // Example: hue="5400000" gives 5400000/60000 = 90.0, and lum="50000" gives 50000/100000 =
        // 0.5.
        double hslH = 0.0;
        double hslL = 1.0;
        double hslS = 1.0;
        for(Attribute attribute : readerDecorator.attributes()){
            switch (attribute) {
                case hue: hslH = readerDecorator.getInt()/s_degreeFactor; break;
                case lum: hslL = readerDecorator.getInt()/s_percentageFactor; break;
                case sat: hslS = readerDecorator.getInt()/s_percentageFactor; break;
            }
        }
        // The constructor takes saturation before luminance, the reverse of the local variable
        // order above.
        ColorImpl resultColor = new HSLColor(hslH, hslS, hslL);
        return readColorTransformations(resultColor, readerDecorator);
    }

    private ColorImpl readPresetColor(ReaderDecorator<Element, Attribute> readerDecorator) throws InvalidFileException, XMLException, IOException {
        ColorImpl resultColor = new PresetColor(s_presetColorsMap.get(readerDecorator.getEnum(Attribute.val, ST_PresetColorVal.class)));
        return readColorTransformations(resultColor, readerDecorator);
    }

    private ColorImpl readSchemeColor(ReaderDecorator<Element, Attribute> readerDecorator) throws InvalidFileException, XMLException, IOException {
        ColorImpl resultColor = new SchemeColor(s_schemeColorsMap.get(readerDecorator.getEnum(Attribute.val, ST_SchemeColorVal.class)));
        return readColorTransformations(resultColor, readerDecorator);
    }

    private ColorImpl readFractionalRGBColor(ReaderDecorator<Element, Attribute> readerDecorator) throws InvalidFileException, XMLException, IOException {
        // Missing channels default to 0.0. Each channel is scaled by 100000, so r="100000" reads
        // as 1.0.
        double fRed = 0.0;
        double fGreen = 0.0;
        double fBlue = 0.0;
        for(Attribute attribute : readerDecorator.attributes()){
            switch (attribute) {
                case r: fRed = readerDecorator.getInt()/s_percentageFactor; break;
                case g: fGreen = readerDecorator.getInt()/s_percentageFactor; break;
                case b: fBlue = readerDecorator.getInt()/s_percentageFactor; break;
            }
        }
        ColorImpl resultColor = new FractionalRGBColor(fRed, fGreen, fBlue);
        return readColorTransformations(resultColor, readerDecorator);
    }

    private ColorImpl readRGBColor(ReaderDecorator<Element, Attribute> readerDecorator) throws InvalidFileException, XMLException, IOException {
        // val is parsed as a hexadecimal integer, for example "FF8000" becomes 0xFF8000.
        ColorImpl resultColor = new RGBColor(readerDecorator.getHexInt(Attribute.val));
        return readColorTransformations(resultColor, readerDecorator);
    }

    private ColorImpl readSystemColor(ReaderDecorator<Element, Attribute> readerDecorator) throws InvalidFileException, XMLException, IOException {
        ColorImpl resultColor = new SystemColorImpl(s_systemColorsMap.get(readerDecorator.getEnum(Attribute.val, ST_SystemColorVal.class)));
        return readColorTransformations(resultColor, readerDecorator);
    }

    /**
     * Collects the transform children of the current color element, in document order, into one
     * TransformModel and applies it to the base color.
     */
    private ColorImpl readColorTransformations(ColorImpl inputColor, ReaderDecorator<Element, Attribute> readerDecorator) throws InvalidFileException, XMLException, IOException {
        TransformModel transformModel = new TransformModel();

        for(Element element : readerDecorator.childElements()) {
            switch (element) {
                // Most transforms carry a val scaled by 100000; for example, alpha val="50000"
                // adds ALPHA with value 0.5.
                case a_alpha: transformModel.add(TransformType.ALPHA, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;
                case a_alphaMod: transformModel.add(TransformType.ALPHA_MODULATION, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;
                case a_alphaOff: transformModel.add(TransformType.ALPHA_OFFSET, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;

                case a_blue: transformModel.add(TransformType.BLUE, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;
                case a_blueMod: transformModel.add(TransformType.BLUE_MODULATION, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;
                case a_blueOff: transformModel.add(TransformType.BLUE_OFFSET, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;

                case a_green: transformModel.add(TransformType.GREEN, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;
                case a_greenMod: transformModel.add(TransformType.GREEN_MODULATION, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;
                case a_greenOff: transformModel.add(TransformType.GREEN_OFFSET, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;

                case a_red: transformModel.add(TransformType.RED, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;
                case a_redMod: transformModel.add(TransformType.RED_MODULATION, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;
                case a_redOff: transformModel.add(TransformType.RED_OFFSET, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;

                // hue and hueOff use the degree factor, while hueMod uses the percentage factor.
                // So hueOff val="1200000" adds 20.0, and hueMod val="50000" adds 0.5.
                case a_hue: transformModel.add(TransformType.HUE, (double)readerDecorator.getInt(Attribute.val)/s_degreeFactor); break;
                case a_hueMod: transformModel.add(TransformType.HUE_MODULATION, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;
                case a_hueOff: transformModel.add(TransformType.HUE_OFFSET, (double)readerDecorator.getInt(Attribute.val)/s_degreeFactor); break;

                case a_sat: transformModel.add(TransformType.SATURATION, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;
                case a_satMod: transformModel.add(TransformType.SATURATION_MODULATION, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;
                case a_satOff: transformModel.add(TransformType.SATURATION_OFFSET, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;

                case a_lum: transformModel.add(TransformType.LUMINANCE, (double) readerDecorator.getInt(Attribute.val) / s_percentageFactor); break;
                case a_lumMod: transformModel.add(TransformType.LUMINANCE_MODULATION, (double) readerDecorator.getInt(Attribute.val) / s_percentageFactor); break;
                case a_lumOff: transformModel.add(TransformType.LUMINANCE_OFFSET, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;

                case a_tint: transformModel.add(TransformType.TINT, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;
                case a_shade: transformModel.add(TransformType.SHADE, (double)readerDecorator.getInt(Attribute.val)/s_percentageFactor); break;
                // These five transforms are added without a value, and any val attribute on them
                // is not read.
                case a_comp: transformModel.add(TransformType.COMPLEMENT); break;
                case a_inv: transformModel.add(TransformType.INVERSE); break;
                case a_gray: transformModel.add(TransformType.GRAYSCALE); break;
                case a_gamma: transformModel.add(TransformType.GAMMA); break;
                case a_invGamma: transformModel.add(TransformType.INVERSE_GAMMA); break;
            }
        }

        // With no recognised transform child, the base color is returned untouched. Otherwise the
        // model is made read-only before transform applies it.
        if(transformModel.hasCommands()) {
            transformModel.setReadOnly();
            return inputColor.transform(transformModel);
        }
        return inputColor;
    }

    /**
     * Passes null as the default namespace aliases to the engine. The palette source is kept for
     * the fallback path in write.
     */
    public ColorRW(PaletteSource paletteSource) {
        super(null, Element.class, Attribute.class);
        m_paletteSource = paletteSource;
    }

    @Override
    protected void write(DisposableWrapper<ColorImpl> outputParam, WriterDecorator<Element, Attribute> writerDecorator, WriterContext context) throws Throwable {
        // The element is chosen from the runtime class; ColorTypeMap walks up the superclasses
        // when the exact class is not registered.
        Element newColorWrittenOfType = s_colorTypeMap.get(outputParam.value.getClass());

        // An unregistered color class is written as srgbClr. Its RGBA value is resolved through
        // the palette source and only the low 24 bits are kept, e.g. 0x80FF8000 & 0xFFFFFF is
        // written as "FF8000" with six hex digits.
        if(newColorWrittenOfType == null) {
            writerDecorator.startElement(Element.a_srgbClr);
            writerDecorator.writeHexIntAttribute(Attribute.val, outputParam.value.getRGBA(m_paletteSource) & 0xFFFFFF, 6);
        } else {
            writerDecorator.startElement(newColorWrittenOfType);

            switch(newColorWrittenOfType) {
                case a_hslClr:
                    HSLColor hslColor = (HSLColor)outputParam.value;
                    // Values are scaled back to integers by truncation, e.g. hue 90.0 writes
                    // 5400000, and a luminance of 0.333333 writes 33333.
                    writerDecorator.writeAttribute(Attribute.hue, (int)(hslColor.getHue()*s_degreeFactor));
                    writerDecorator.writeAttribute(Attribute.lum, (int)(hslColor.getLuminance()*s_percentageFactor));
                    writerDecorator.writeAttribute(Attribute.sat, (int)(hslColor.getSaturation()*s_percentageFactor));
                    break;
                case a_prstClr:
                    PresetColor presetColor = (PresetColor)outputParam.value;
                    // The reverse lookup turns the model value back into its file token.
                    writerDecorator.writeAttribute(Attribute.val, s_presetColorsMap.reverse().get(presetColor.getValue()));
                    break;
                case a_schemeClr:
                    SchemeColor schemeColor = (SchemeColor)outputParam.value;
                    writerDecorator.writeAttribute(Attribute.val, s_schemeColorsMap.reverse().get(schemeColor.getValue()));
                    break;
                case a_scrgbClr:
                    FractionalRGBColor fractionalRGBColor = (FractionalRGBColor)outputParam.value;
                    // Channels are emitted in b, g, r order, each truncated after scaling by
                    // 100000.
                    writerDecorator.writeAttribute(Attribute.b, (int)(fractionalRGBColor.getBlue()*s_percentageFactor));
                    writerDecorator.writeAttribute(Attribute.g, (int)(fractionalRGBColor.getGreen()*s_percentageFactor));
                    writerDecorator.writeAttribute(Attribute.r, (int)(fractionalRGBColor.getRed()*s_percentageFactor));
                    break;
                case a_srgbClr: {
                    RGBColor rgbColor = (RGBColor) outputParam.value;
                    // Written with six hex digits, the same width as the fallback branch above.
                    writerDecorator.writeHexIntAttribute(Attribute.val, rgbColor.getRGB(), 6);
                    break;
                }
                case a_sysClr:
                    SystemColorImpl systemColor = (SystemColorImpl)outputParam.value;
                    writerDecorator.writeAttribute(Attribute.val, s_systemColorsMap.reverse().get(systemColor.getValue()));
                    break;
                default: break;
            }
        }

        // Transforms are written as children of the color element opened above, so this must run
        // before the finishElement below. A null model means no transform children are written.
        TransformModel transformModel = outputParam.value.getTransformModel();
        if(transformModel != null) {
            for(TransformModel.Command command : transformModel.getCommands()) {
                switch (command.getType()) {
                    // Each command value is scaled back with the same factor read uses, so a val
                    // of 50000 read as 0.5 writes 50000 again.
                    case ALPHA: writerDecorator.writeElement(Element.a_alpha, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case ALPHA_MODULATION: writerDecorator.writeElement(Element.a_alphaMod, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case ALPHA_OFFSET: writerDecorator.writeElement(Element.a_alphaOff, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;

                    // HUE and HUE_OFFSET use the degree factor and HUE_MODULATION the percentage
                    // factor, matching readColorTransformations.
                    case HUE: writerDecorator.writeElement(Element.a_hue, Attribute.val, (int)(command.getValue()*s_degreeFactor)); break;
                    case HUE_MODULATION: writerDecorator.writeElement(Element.a_hueMod, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case HUE_OFFSET: writerDecorator.writeElement(Element.a_hueOff, Attribute.val, (int)(command.getValue()*s_degreeFactor)); break;

                    case SATURATION: writerDecorator.writeElement(Element.a_sat, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case SATURATION_MODULATION: writerDecorator.writeElement(Element.a_satMod, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case SATURATION_OFFSET: writerDecorator.writeElement(Element.a_satOff, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;

                    case LUMINANCE: writerDecorator.writeElement(Element.a_lum, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case LUMINANCE_MODULATION: writerDecorator.writeElement(Element.a_lumMod, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case LUMINANCE_OFFSET: writerDecorator.writeElement(Element.a_lumOff, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;

                    case RED: writerDecorator.writeElement(Element.a_red, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case RED_MODULATION: writerDecorator.writeElement(Element.a_redMod, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case RED_OFFSET: writerDecorator.writeElement(Element.a_redOff, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;

                    case GREEN: writerDecorator.writeElement(Element.a_green, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case GREEN_MODULATION: writerDecorator.writeElement(Element.a_greenMod, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case GREEN_OFFSET: writerDecorator.writeElement(Element.a_greenOff, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;

                    case BLUE: writerDecorator.writeElement(Element.a_blue, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case BLUE_MODULATION: writerDecorator.writeElement(Element.a_blueMod, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case BLUE_OFFSET: writerDecorator.writeElement(Element.a_blueOff, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;

                    // Valueless transforms are written as empty elements with no val attribute.
                    case COMPLEMENT: writerDecorator.startElement(Element.a_comp); writerDecorator.finishElement(); break;
                    case INVERSE: writerDecorator.startElement(Element.a_inv); writerDecorator.finishElement(); break;
                    case GRAYSCALE: writerDecorator.startElement(Element.a_gray); writerDecorator.finishElement(); break;
                    case TINT: writerDecorator.writeElement(Element.a_tint, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case SHADE: writerDecorator.writeElement(Element.a_shade, Attribute.val, (int)(command.getValue()*s_percentageFactor)); break;
                    case GAMMA: writerDecorator.startElement(Element.a_gamma); writerDecorator.finishElement(); break;
                    case INVERSE_GAMMA: writerDecorator.startElement(Element.a_invGamma); writerDecorator.finishElement(); break;
                }
            }
        }

        // Closes the color element opened in either branch above, after its transform children.
        writerDecorator.finishElement();
    }

    /**
     * IdentityHashMap compares keys by reference, which works for Class objects; get adds a walk
     * up the superclass chain.
     */
    private static class ColorTypeMap<K, V> extends IdentityHashMap<K, V> {
        @Override
        @SuppressWarnings("unchecked")
        public V get(Object k) { // hack to simulate types' inheritance
            // Keys must be Class objects; with assertions enabled, any other key fails here.
            assert(k instanceof Class);
            Class theKey = (Class)k;
            V val = super.get(theKey);
            // Climbs superclasses until a registered class is found, e.g. a subclass of RGBColor
            // resolves to a_srgbClr. If the chain ends with a null superclass, get returns null.
            while(val == null) {
                theKey = theKey.getSuperclass();
                if(theKey == null) return null;
                val = super.get(theKey);
            }
            return val;
        }
    }
}
