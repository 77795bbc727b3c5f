/*
 * Reads a DrawingML text body into an RWTextContainer and writes one back. Reading walks the
 * body's children in order. a_bodyPr sets vertical anchoring and rotation on the text style.
 * a_lstStyle and the first a_pPr set alignment, reading order and a default font, and the first
 * a_rPr adds a font. The text of every a_t is appended, with newlines between paragraphs and at
 * each a_br. Three flags on the instance carry state across the read helpers. Writing emits
 * a_bodyPr, an empty a_lstStyle and a single paragraph holding all of the container's text.
 */
package com.f1j.ooxml.office.dml;

import com.f1j.drawing.RWTextContainer;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.impl.drawing.paint.RWMFTextStyle;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.DisposableWrapper;
import com.f1j.util.InvalidFileException;
import com.f1j.util.StringHelpers;
import com.f1j.util.TwoWayEnumAndArrayMap;
import com.f1j.util.TwoWayEnumAndEnumMap;
import com.f1j.util.TwoWayMap;
import com.f1j.util.xml.XMLException;

import java.io.IOException;

public class TextContainerRW extends AbstractDmlRW<RWTextContainer, RWTextContainer, TextContainerRW.Element,
        TextContainerRW.Attribute> {
    /**
     * Each switch below has no default branch, so any child a switch does not name is skipped.
     */
    public enum Element {
        a_p,
        a_br,
        a_r,
        a_t,
        a_bodyPr,
        a_lstStyle,
        a_pPr,
        a_defPPr,
        a_defRPr,
        a_rPr,
        a_cs,
        a_ea,
        a_latin,
        a_solidFill,
        a_endParaRPr
    }

    public enum Attribute {
        b,
        i,
        strike,
        sz,
        u,
        anchor,
        algn,
        rtl,
        vert,
        rot,
        typeface,
        charset
    }

    /**
     * Maps the anchor attribute of a_bodyPr to the text style's integer vertical alignment. It is
     * used forward on read and through reverse() on write; e.g. anchor="ctr" reads as 1.
     */
    private static final TwoWayMap<Types.ST_TextAnchoringType, Integer> s_verticalAlignMap =
            new TwoWayEnumAndArrayMap<>(Types.ST_TextAnchoringType.class)
                    .add(Types.ST_TextAnchoringType.b, 2)
                    .add(Types.ST_TextAnchoringType.ctr, 1)
                    .add(Types.ST_TextAnchoringType.just, 3)
                    .add(Types.ST_TextAnchoringType.dist, 4)
                    .add(Types.ST_TextAnchoringType.t, 0);

    /**
     * Several attribute values share one integer: just and justLow both read as 5, and dist and
     * thaiDist both read as 7. The l entry lists two integers, 1 and 0, so both are tied to l.
     */
    private static final TwoWayMap<Types.ST_TextAlignType, Integer> s_horizontalAlignMap =
            new TwoWayEnumAndArrayMap<>(Types.ST_TextAlignType.class)
                    .add(Types.ST_TextAlignType.ctr, 2)
                    .add(new Types.ST_TextAlignType[]{Types.ST_TextAlignType.just, Types.ST_TextAlignType.justLow},
                            5)
                    .add(new Types.ST_TextAlignType[]{Types.ST_TextAlignType.dist, Types.ST_TextAlignType.thaiDist},
                            7)
                    .add(Types.ST_TextAlignType.l, new Integer[]{1, 0})
                    .add(Types.ST_TextAlignType.r, 3);

    /**
     * vert is skipped on read when it is horz, so the horz entry with 0 and 4 matters mainly on
     * write, where the rotated type 4 writes vert="horz" together with rot.
     */
    private static final TwoWayMap<Types.ST_TextVerticalType, Integer> s_orientationMap =
            new TwoWayEnumAndArrayMap<>(Types.ST_TextVerticalType.class)
                    .add(new Types.ST_TextVerticalType[]{
                            Types.ST_TextVerticalType.eaVert,
                            Types.ST_TextVerticalType.mongolianVert,
                            Types.ST_TextVerticalType.vert
                    }, 3)
                    .add(Types.ST_TextVerticalType.vert270, 2)
                    .add(Types.ST_TextVerticalType.horz, new Integer[]{0, 4})
                    .add(new Types.ST_TextVerticalType[]{
                            Types.ST_TextVerticalType.wordArtVert,
                            Types.ST_TextVerticalType.wordArtVertRtl
                    }, 1);

    /**
     * Collapses every DrawingML underline kind into three styles: all single-line variants,
     * including dashed, dotted, wavy and words, become SINGLE; dbl and wavyDbl become DOUBLE; none
     * becomes NONE. The dash or wave pattern is therefore not kept after a read.
     */
    private static final TwoWayMap<Types.ST_TextUnderlineType, UnderlineStyle> s_underlineMap =
            new TwoWayEnumAndEnumMap<>(Types.ST_TextUnderlineType.class, UnderlineStyle.class)
                    .add(new Types.ST_TextUnderlineType[]{
                            Types.ST_TextUnderlineType.sng,
                            Types.ST_TextUnderlineType.dash,
                            Types.ST_TextUnderlineType.dashHeavy,
                            Types.ST_TextUnderlineType.dashLong,
                            Types.ST_TextUnderlineType.dashLongHeavy,
                            Types.ST_TextUnderlineType.dotDash,
                            Types.ST_TextUnderlineType.dotDashHeavy,
                            Types.ST_TextUnderlineType.dotDotDash,
                            Types.ST_TextUnderlineType.dotDotDashHeavy,
                            Types.ST_TextUnderlineType.dotted,
                            Types.ST_TextUnderlineType.dottedHeavy,
                            Types.ST_TextUnderlineType.heavy,
                            Types.ST_TextUnderlineType.wavy,
                            Types.ST_TextUnderlineType.wavyHeavy,
                            Types.ST_TextUnderlineType.words
                    }, UnderlineStyle.SINGLE)
                    .add(Types.ST_TextUnderlineType.none, UnderlineStyle.NONE)
                    .add(new Types.ST_TextUnderlineType[]{
                            Types.ST_TextUnderlineType.dbl,
                            Types.ST_TextUnderlineType.wavyDbl
                    }, UnderlineStyle.DOUBLE);

    /**
     * Set once the first a_pPr in any paragraph has been read, so the a_pPr of later paragraphs is
     * skipped for the rest of this read call.
     */
    private boolean m_paragraphPropertiesRead = false;
    /**
     * Set once the first a_rPr in any run has been read, so only that run's properties become a
     * font.
     */
    private boolean m_runPropertiesRead = false;
    /**
     * Set after the first paragraph so that each later paragraph starts with a newline.
     */
    private boolean m_paragraphRead = false;
    /**
     * Shared by the read and write paths to handle the a_solidFill colour of run properties.
     */
    private final ColorRW m_colorRW;

    public TextContainerRW(PaletteSource paletteSource) {
        super(null, Element.class, Attribute.class);
        m_colorRW = new ColorRW(paletteSource);
    }

    @Override
    protected RWTextContainer read(RWTextContainer container, ReaderDecorator<Element, Attribute> decorator,
                                   ReaderContext context) throws Throwable {
        // Children are handled in document order, so each paragraph's text and fonts are added as
        // soon as that paragraph is met.
        for (Element e : decorator.childElements()) {
            switch (e) {
                case a_p:
                    readParagraph(container, decorator, context);
                    break;

                case a_bodyPr:
                    readBodyProperties(container.getTextStyle(), decorator);
                    break;

                case a_lstStyle:
                    readListStyle(container, decorator, context);
                    break;
            }
        }
        // All three flags are cleared here so the next read call on this instance starts from its
        // first paragraph again.
        m_paragraphRead = false;
        m_paragraphPropertiesRead = false;
        m_runPropertiesRead = false;
        return container;
    }

    private void readBodyProperties(RWMFTextStyle textStyle, ReaderDecorator<Element, Attribute> decorator) throws
            IOException, InvalidFileException, XMLException {
        Types.ST_TextVerticalType vertical;

        for (Attribute attribute : decorator.attributes()) {
            switch (attribute) {
                case anchor:
                    textStyle.setVerticalAlignment(s_verticalAlignMap.get(decorator.getEnum(Types.ST_TextAnchoringType
                            .class)));
                    break;

                case rot:
                    // rotation is given in 60000ths of a degree
                    textStyle.setOrientationValue(-(int) (decorator.getInt() / 60000d));
                    // An explicit rot turns off automatic orientation. For example, rot="5400000"
                    // gives 5400000 / 60000 = 90, stored negated as -90; any fraction of a degree
                    // is truncated toward zero.
                    textStyle.setOrientationAuto(false);
                    break;

                case vert:
                    vertical = decorator.getEnum(Types.ST_TextVerticalType.class);
                    // horz leaves the orientation type as it was, so only a non-horizontal vert
                    // changes it.
                    if (vertical != Types.ST_TextVerticalType.horz) {
                        textStyle.setOrientationType(s_orientationMap.get(vertical));
                    }
                    break;
            }
        }
    }

    private void readListStyle(RWTextContainer container, ReaderDecorator<Element, Attribute> decorator,
                               ReaderContext context) throws IOException, InvalidFileException, XMLException, AccessDeniedException {
        // a_defPPr goes through the same reader as a_pPr but does not set
        // m_paragraphPropertiesRead. A later a_pPr is therefore still read, and its attributes
        // overwrite these.
        for (Element e : decorator.childElements()) {
            switch (e) {
                case a_defPPr:
                    readParagraphProperties(container, decorator, context);
                    break;
            }
        }
    }

    private void readParagraph(RWTextContainer container, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws IOException, InvalidFileException, XMLException, AccessDeniedException {
        // No newline comes before the first paragraph and one comes before each later one; e.g.
        // paragraphs "A" and "B" give "A\nB".
        if (m_paragraphRead) {
            container.appendText("\n");
        }
        for (Element e : decorator.childElements()) {
            switch (e) {
                case a_pPr:
                    if (!m_paragraphPropertiesRead) {
                        readParagraphProperties(container, decorator, context);
                        m_paragraphPropertiesRead = true;
                    }
                    break;

                case a_r:
                    readTextRun(container, decorator, context);
                    break;

                // A line break inside a paragraph also becomes a newline, just like a paragraph
                // boundary.
                case a_br:
                    container.appendText("\n");
                    break;
            }
        }
        m_paragraphRead = true;
    }

    private void readParagraphProperties(RWTextContainer container, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws IOException, InvalidFileException, XMLException, AccessDeniedException {
        RWMFTextStyle textStyle = container.getTextStyle();

        // rtl="true" sets reading order 2 and rtl="false" sets 1; an absent rtl leaves the order
        // unchanged.
        for (Attribute attribute : decorator.attributes()) {
            switch (attribute) {
                case algn:
                    textStyle.setHorizontalAlignment(s_horizontalAlignMap.get(decorator.getEnum(Types.ST_TextAlignType.class)));
                    break;

                case rtl:
                    textStyle.setReadingOrder(decorator.getBoolean() ? 2 : 1);
                    break;
            }
        }
        for (Element e : decorator.childElements()) {
            switch (e) {
                // Each a_defRPr builds a new font from the container and registers it with addFont
                // only after its run properties are filled in.
                case a_defRPr:
                    RWFont font = container.createFont();

                    readRunProperties(font, decorator, context);
                    container.addFont(font);
                    break;
            }
        }
    }

    private void readRunProperties(RWFont font, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws IOException, InvalidFileException, XMLException, AccessDeniedException {
        for (Attribute attribute : decorator.attributes()) {
            switch (attribute) {
                case b:
                    font.setBold(decorator.getBoolean());
                    break;
                case i:
                    font.setItalics(decorator.getBoolean());
                    break;
                case strike:
                    // Any strike kind other than noStrike counts as struck through.
                    font.setStrikethrough(decorator.getEnum(Types.ST_TextStrikeType.class) != Types.ST_TextStrikeType.noStrike);
                    break;
                // For example, sz="1100" gives 1100 * 20 / 100 = 220. The integer division drops
                // small remainders, so 1104 also gives 220.
                case sz:
                    // hundredths of a point to twips
                    font.setSize(decorator.getInt() * 20 / 100);
                    break;
                case u:
                    font.setUnderlineStyle(s_underlineMap.get(decorator.getEnum(Types.ST_TextUnderlineType.class)));
                    break;
            }
        }
        for (Element element : decorator.childElements()) {
            switch (element) {
                // All three script-specific typefaces set the same single name, so whichever of
                // a_cs, a_ea and a_latin comes last in the document wins.
                case a_cs:
                case a_ea:
                case a_latin:
                    for (Attribute attribute : decorator.attributes()) {
                        switch (attribute) {
                            case typeface:
                                font.setName(decorator.getText());
                                break;
                        }
                    }
                    break;

                case a_solidFill:
                    // ColorRW reads the colour through a sub-context of the current reader. The
                    // result comes back in a DisposableWrapper whose value is cast to ColorImpl.
                    font.setColor((ColorImpl) ((DisposableWrapper) m_colorRW.read(null, context.getSubContext())).value);
                    break;
            }
        }
    }

    private void readTextRun(RWTextContainer container, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws IOException, InvalidFileException, XMLException, AccessDeniedException {
        for (Element element : decorator.childElements()) {
            switch (element) {
                // Run text is appended directly after any newline added for the paragraph, with no
                // separator between runs.
                case a_t:
                    container.appendText(decorator.getText());
                    break;

                case a_rPr:
                    // Only the first a_rPr in the whole read call becomes a font; later run
                    // properties are ignored.
                    if (!m_runPropertiesRead) {
                        RWFont font = container.createFont();

                        readRunProperties(font, decorator, context);
                        container.addFont(font);
                        m_runPropertiesRead = true;
                    }
                    break;
            }
        }
    }

    @Override
    protected void write(RWTextContainer container, WriterDecorator<Element, Attribute> decorator,
                         WriterContext context) throws Throwable {
        // Children are written in the order the DrawingML text body schema requires: a_bodyPr,
        // then a_lstStyle, then the paragraphs.
        writeBodyProperties(container.getTextStyle(), decorator);
        writeListStyle(container, decorator, context);
        writeParagraphs(container, decorator, context);
    }

    private void writeBodyProperties(RWMFTextStyle textStyle, WriterDecorator<Element, Attribute> decorator) throws IOException, XMLException {
        decorator.startElement(Element.a_bodyPr);

        // Anchor, rot and vert are written only when the matching setting is not automatic.
        if (!textStyle.isVerticalAlignmentAuto()) {
            decorator.writeAttribute(Attribute.anchor, s_verticalAlignMap.reverse().get(textStyle.getVerticalAlignment()));
        }
        if (!textStyle.isOrientationAuto()) {
            int orientation = textStyle.getOrientationType();

            // Only orientation type 4 carries an angle. For example, a value of -90 writes rot
            // 5400000, the inverse of the read conversion; every other type writes rot 0.
            decorator.writeAttribute(Attribute.rot, orientation == 4 ? -((int) (textStyle.getOrientationValue() * 60000.0)) : 0);
            decorator.writeAttribute(Attribute.vert, s_orientationMap.reverse().get(orientation));
        }
        decorator.finishElement();
    }

    private void writeListStyle(RWTextContainer container, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws IOException, XMLException {
        // The list style is always written empty; the paragraph properties and default font go
        // under a_pPr instead.
        decorator.startElement(Element.a_lstStyle);
        decorator.finishElement();
    }

    private void writeParagraphs(RWTextContainer container, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws IOException, XMLException {
        String text = container.getText();

        // A null or empty text becomes "", so writeParagraph still emits one paragraph with its
        // properties but no run.
        if (StringHelpers.isNullOrEmpty(text, false)) {
            text = "";
        }
        // All the text, newlines included, goes into this one paragraph and a single run.
        writeParagraph(text, container, decorator, context);
    }

    private void writeParagraph(String text, RWTextContainer container, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws IOException, XMLException {
        RWFont font = container.getFont();

        decorator.startElement(Element.a_p);
        writeParagraphProperties(container, decorator, context);
        if (StringHelpers.isNotNullOrEmpty(text, false)) {
            writeTextRun(font, text, decorator, context);
        }
        decorator.finishElement();
    }

    private void writeTextRun(RWFont font, String text, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws IOException, XMLException {
        decorator.startElement(Element.a_r);
        decorator.writeElement(Element.a_t, text);
        decorator.finishElement();
    }

    private void writeParagraphProperties(RWTextContainer container, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws IOException, XMLException {
        RWMFTextStyle textStyle = container.getTextStyle();

        decorator.startElement(Element.a_pPr);
        if (!textStyle.isHorizontalAlignmentAuto()) {
            decorator.writeAttribute(Attribute.algn, s_horizontalAlignMap.reverse().get(textStyle.getHorizontalAlignment()));
        }
        // Reading orders other than 1 and 2 write no rtl attribute.
        if (textStyle.getReadingOrder() == 2) {
            decorator.writeAttribute(Attribute.rtl, true);
        } else if (textStyle.getReadingOrder() == 1) {
            decorator.writeAttribute(Attribute.rtl, false);
        }
        writeDefaultRunProperties(container, decorator, context);
        decorator.finishElement();
    }

    private void writeDefaultRunProperties(RWTextContainer container, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws IOException, XMLException {
        RWFont font = container.getFont();
        container.getDefaultFont();

        // Without a font no a_defRPr is written. With one, every run property is written
        // explicitly, even false or none values.
        if (font != null) {
            decorator.startElement(Element.a_defRPr);

            boolean bold = font.isBold();

            decorator.writeAttribute(Attribute.b, bold);

            boolean italics = font.isItalics();

            decorator.writeAttribute(Attribute.i, italics);

            boolean strikethrough = font.isStrikethrough();

            decorator.writeAttribute(Attribute.strike, strikethrough ? Types.ST_TextStrikeType.sngStrike : Types.ST_TextStrikeType.noStrike);

            int size = font.getSize();

            // Twips back to hundredths of a point: 220 gives 220 * 100 / 20 = 1100, the inverse of
            // the read conversion.
            decorator.writeAttribute(Attribute.sz, size * 100 / 20);

            UnderlineStyle underlineStyle = font.getUnderlineStyle();

            decorator.writeAttribute(Attribute.u, s_underlineMap.reverse().get(underlineStyle));
            decorator.startElement(Element.a_solidFill);
            // The fill colour comes from the container's font colour rather than from font. It is
            // wrapped in a DisposableWrapper, the same type ColorRW returns on read.
            m_colorRW.write(new DisposableWrapper(container.getFontColor()), context.getSubContext());
            decorator.finishElement();

            // The same font name is written for Latin, East Asian and complex script, so the
            // reader's last-one-wins rule reads it back unchanged.
            writeFontName(Element.a_latin, font, decorator);
            writeFontName(Element.a_ea, font, decorator);
            writeFontName(Element.a_cs, font, decorator);
            decorator.finishElement();
        }
    }

    private void writeFontName(Element element, RWFont font, WriterDecorator<Element, Attribute> decorator) throws IOException, XMLException {
        decorator.startElement(element);
        decorator.writeAttribute(Attribute.typeface, font.getName());

        int charSet = font.getCharset();

        // charset is written only for the values 0, 1 and 2; any other value is left out.
        if (charSet == 0
                || charSet == 1
                || charSet == 2) {
            decorator.writeAttribute(Attribute.charset, charSet);
        }
        decorator.finishElement();
    }
}
