/*
 * Converts the fill, outline and shadow of a DrawingML shape-properties element to and from an
 * RWShapeProperties object with its RWFill and RWPen. read walks the child elements in order and
 * hands each one to a helper. Those helpers touch the fill only when isFillUsed is true and the
 * pen only when isLineUsed is true. write emits the fill, then a:ln, then an effect list, in that
 * order. Every color goes through one shared ColorRW, and two TwoWayMap tables translate preset
 * dash and pattern names to numeric styles and back.
 */
package com.f1j.ooxml.office.dml;

import com.f1j.drawing.RWShapeProperties;
import com.f1j.impl.paint.RWFill;
import com.f1j.impl.paint.RWPen;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.DisposableWrapper;
import com.f1j.util.InvalidFileException;
import com.f1j.util.TwoWayMap;
import com.f1j.util.xml.XMLException;

import java.io.IOException;

public class ShapePropertiesRW extends AbstractDmlRW<RWShapeProperties,RWShapeProperties,
    ShapePropertiesRW.Element, ShapePropertiesRW.Attribute> {
  /**
   * Child element names that the read and write loops dispatch on; constants not handled by a
   * given switch are skipped there.
   */
  public enum Element {
    a_gradFill, a_ln, a_noFill, a_pattFill, a_solidFill, a_prstDash, a_gsLst, a_gs,
    a_bgClr, a_fgClr, a_effectLst, a_outerShdw
  }

  /**
   * Attributes handled here: w is the pen width, val the dash preset, prst the pattern preset, and
   * dist, dir and algn are written on the outer shadow.
   */
  public enum Attribute {
    val, w, prst, dist, dir, algn
  }

  /**
   * Single ColorRW, built from the constructor's palette source, that reads and writes every color
   * element in this class through the context's sub-context.
   */
  private final ColorRW m_colorRW;

  public ShapePropertiesRW(PaletteSource paletteSource) {
    super(null, Element.class, Attribute.class);
    m_colorRW = new ColorRW(paletteSource);
  }

  @Override
  protected RWShapeProperties read(final RWShapeProperties returnValue,
      final ReaderDecorator<Element, Attribute> reader, final ReaderContext context)
      throws Throwable {
    // Children with no case here are ignored, so an unrecognised fill or effect leaves the
    // properties unchanged.
    for (Element elem : reader.childElements()) {
      switch (elem) {
        case a_gradFill:
          readGradientFill(returnValue, reader, context);
          break;
        case a_ln:
          // When the shape has no line, the a:ln element is not read at all, and its attributes
          // and children are skipped.
          if (returnValue.isLineUsed()) {
            readLine(returnValue.getPen(), reader, context);
          }
          break;
        case a_noFill:
          // a:noFill turns the shape fill transparent, but only if the shape uses a fill.
          if (returnValue.isFillUsed()) {
            returnValue.getFill().setTransparent();
          }
          break;
        case a_pattFill:
          readPatternFill(returnValue, reader, context);
          break;
        case a_solidFill:
          readSolidFill(returnValue, reader, context);
          break;
        case a_effectLst:
          readEffectList(returnValue, reader, context);
          break;
      }
    }

    return returnValue;
  }

  /**
   * Reduces a gradient fill to a solid fill taken from its first stop. Any other stops and the
   * gradient geometry are dropped.
   */
  private void readGradientFill(final RWShapeProperties returnValue,
      final ReaderDecorator<Element, Attribute> reader, final ReaderContext context)
      throws AccessDeniedException, InvalidFileException, XMLException, IOException {
    if (returnValue.isFillUsed()) {
      for (Element elem : reader.childElements(Element.a_gsLst)) {
        assert elem == Element.a_gsLst;
        // only the first gradient stop is used, as a solid fill
        for (Element elem1 : reader.childElements(Element.a_gs)) {
          assert elem1 == Element.a_gs;
          // The color element inside this a:gs becomes the solid fill; the return stops after the
          // first stop, so later a:gs and a:gsLst entries are never visited.
          readSolidFill(returnValue, reader, context);
          return;
        }
      }
    }
  }

  private void readSolidFill(final RWShapeProperties returnValue,
      final ReaderDecorator<Element, Attribute> reader, final ReaderContext context)
      throws AccessDeniedException, InvalidFileException, XMLException, IOException {
    if (returnValue.isFillUsed()) {
      // The color is read from the current element's content through the sub-context and then
      // applied as a solid fill.
      ColorImpl color = m_colorRW.read(null, context.getSubContext()).value;
      returnValue.getFill().setSolid(color);
    }
  }

  private void readPatternFill(final RWShapeProperties returnValue,
      final ReaderDecorator<Element, Attribute> reader, final ReaderContext context)
      throws AccessDeniedException, InvalidFileException, XMLException, IOException {
    if (returnValue.isFillUsed()) {
      // -1 marks a missing prst attribute; every mapped pattern index is 0 to 47, so a value still
      // below zero after the loop means the file is rejected.
      int prst = -1;
      for (Attribute attr : reader.attributes(Attribute.prst)) {
        assert attr == Attribute.prst;
        // Turns the preset name into the internal pattern index, e.g. pct50 gives 1, and both
        // wdDnDiag and dnDiag give 34.
        prst = m_presetPatternMap.get(reader.getEnum(Types.ST_PresetPatternVal.class));
      }
      if (prst < 0) {
        throw new InvalidFileException();
      }
      // Either color stays null if its child element is absent, and setPattern then receives null
      // for it.
      ColorImpl fg = null;
      ColorImpl bg = null;
      for (Element elem : reader.childElements()) {
        switch (elem) {
          case a_fgClr:
            fg = m_colorRW.read(null, context.getSubContext()).value;
            break;
          case a_bgClr:
            bg = m_colorRW.read(null, context.getSubContext()).value;
            break;
        }
      }
      returnValue.getFill().setPattern(prst, fg, bg);
    }
  }

  private void readLine(final RWPen pen,
      final ReaderDecorator<Element, Attribute> reader, final ReaderContext context)
      throws AccessDeniedException, InvalidFileException, XMLException, IOException {
    // Only w is used among the line attributes; it is stored directly as the pen width in EMUs.
    for (Attribute attr : reader.attributes()) {
      switch (attr) {
        case w:
          pen.setWidthEMUs(reader.getInt());
          break;
      }
    }

    for (Element elem : reader.childElements()) {
      switch (elem) {
        case a_noFill:
          pen.setTransparent();
          break;
        // An a:solidFill that follows a:noFill switches the pen back to style 1 before setting its
        // color.
        case a_solidFill:
          if (pen.isTransparent()) {
            pen.setStyle(1);
          }  // a transparent pen would otherwise leave the line invisible
          pen.setColor(m_colorRW.read(null, context.getSubContext()).value);
          break;
        case a_prstDash:
          // The dash preset is mapped to a pen style, e.g. sysDot or dot both give style 2 and
          // lgDash gives 6; this case is last, so the missing break has no effect.
          pen.setStyle(m_presetDashMap.get(reader.getEnum(Attribute.val, Types.ST_PresetLineDashVal.class)));
      }
    }
  }

  private void readEffectList(final RWShapeProperties returnValue,
      final ReaderDecorator<Element, Attribute> reader, final ReaderContext context)
      throws AccessDeniedException, InvalidFileException, XMLException, IOException {
    for (Element elem : reader.childElements()) {
      switch (elem) {
        case a_outerShdw:
          // Only the presence of an outer shadow is kept, as a flag. Its distance, direction and
          // color are not read.
          returnValue.setShadow(true);
          break;
      }
    }
  }

  @Override
  protected void write(final RWShapeProperties value,
      final WriterDecorator<Element, Attribute> writer, final WriterContext context)
      throws Throwable {
    // The fill is written first, then the line, then the effect list. Fill and line are each
    // written only when the shape uses them.
    if (value.isFillUsed()) {
      writeFill(value.getFill(), writer, context);
    }
    if (value.isLineUsed()) {
      writePen(value.getPen(), writer, context);
    }
    writeEffectList(value, writer, context);
  }

  private void writeFill(final RWFill fill,
      final WriterDecorator<Element, Attribute> writer, final WriterContext context)
      throws IOException, XMLException {
    // Solid takes priority over pattern, and pattern over transparent; a fill that is none of
    // these writes no fill element.
    if (fill.isSolid()) {
      writeSolidFill(fill.getForegroundColor(), writer, context);
    } else if (fill.isPattern()) {
      writePatternFill(fill, writer, context);
    } else if (fill.isTransparent()) {
      writeNoFill(writer);
    }
  }

  private void writePen(final RWPen pen,
      final WriterDecorator<Element, Attribute> writer, final WriterContext context)
      throws IOException, XMLException {
    writer.startElement(Element.a_ln);
    // The width is written even for a transparent pen, so the a:ln element always carries w.
    writer.writeAttribute(Attribute.w, pen.getWidthEMUs());
    if (pen.isTransparent()) {
      writeNoFill(writer);
    } else {
      writeSolidFill(pen.getColor(), writer, context);
      // Style 1 is written by leaving a:prstDash out, because reading maps solid to 1. Other
      // styles are converted back through the reversed dash map.
      short style = (short)pen.getStyle();
      if (style != 1) {
        writer.writeElement(Element.a_prstDash, Attribute.val, m_presetDashMap.reverse().get(style));
      }
    }

    writer.finishElement();
  }

  private void writeNoFill(
      final WriterDecorator<Element, Attribute> writer) throws IOException, XMLException {
    writer.startElement(Element.a_noFill);
    writer.finishElement();
  }

  private void writeSolidFill(final ColorImpl color,
      final WriterDecorator<Element, Attribute> writer,
      final WriterContext context) throws IOException, XMLException {
    // A solid fill is written as an a:solidFill wrapper around the color.
    writeColor(Element.a_solidFill, color, writer, context);
  }

  private void writePatternFill(final RWFill fill,
      final WriterDecorator<Element, Attribute> writer,
      final WriterContext context) throws IOException, XMLException {
    writer.startElement(Element.a_pattFill);
    // The pattern index is converted back to a preset name through the reversed pattern map. The
    // foreground and background colors follow as a:fgClr and a:bgClr.
    writer.writeAttribute(Attribute.prst, m_presetPatternMap.reverse().get(fill.getPattern()));
    writeColor(Element.a_fgClr, fill.getForegroundColor(), writer, context);
    writeColor(Element.a_bgClr, fill.getBackgroundColor(), writer, context);

    writer.finishElement();
  }

  private void writeColor(final Element name, final ColorImpl color,
      final WriterDecorator<Element, Attribute> writer,
      final WriterContext context) throws IOException, XMLException {
    writer.startElement(name);
    // The color is wrapped in a DisposableWrapper because ColorRW.write takes one. The color
    // markup lands inside the element started just above.
    m_colorRW.write(new DisposableWrapper<>(color), context.getSubContext());
    writer.finishElement();
  }

  private void writeEffectList(final RWShapeProperties shape,
      final WriterDecorator<Element, Attribute> writer,
      final WriterContext context) throws IOException, XMLException {
    if (shape.isShadow()) {
      writer.startElement(Element.a_effectLst);
      writer.startElement(Element.a_outerShdw);
      // The shadow is written with fixed values: this distance, the direction noted below,
      // bottom-right alignment and a color built from RGBColor(0). Because reading keeps only the
      // flag, these values come back every time the shape is written.
      writer.writeAttribute(Attribute.dist, 35921);
      writer.writeAttribute(Attribute.dir, 2700000); // 45° in 60000ths of a degree
      writer.writeAttribute(Attribute.algn, Types.ST_RectAlignment.br);
      m_colorRW.write(new DisposableWrapper<>(new RGBColor(0)), context.getSubContext());
      // The first finishElement closes a:outerShdw and the second closes a:effectLst.
      writer.finishElement();
      writer.finishElement();
    }
  }

  /**
   * Maps dash names to pen style numbers. sysDot and dot share 2, and dashDot and sysDashDot share
   * 5, so reading is many-to-one; writing back through reverse() yields a single name for each
   * style.
   */
  private final TwoWayMap<Types.ST_PresetLineDashVal, Short> m_presetDashMap
      = new TwoWayMap<Types.ST_PresetLineDashVal, Short>()
          .add(Types.ST_PresetLineDashVal.solid, (short) 1)
          .add(new Types.ST_PresetLineDashVal[] {
              Types.ST_PresetLineDashVal.sysDot,
              Types.ST_PresetLineDashVal.dot },
              (short) 2)
          .add(Types.ST_PresetLineDashVal.sysDash, (short) 3)
          .add(Types.ST_PresetLineDashVal.dash, (short) 4)
          .add(new Types.ST_PresetLineDashVal[] {
              Types.ST_PresetLineDashVal.dashDot,
              Types.ST_PresetLineDashVal.sysDashDot },
              (short) 5)
          .add(Types.ST_PresetLineDashVal.lgDash, (short) 6)
          .add(Types.ST_PresetLineDashVal.lgDashDot, (short) 7)
          .add(Types.ST_PresetLineDashVal.lgDashDotDot, (short) 8)
          .add(Types.ST_PresetLineDashVal.sysDashDotDot, (short) 9)
          ;

  /**
   * Maps pattern names to pattern indices 0 to 47. Several pairs share an index, for example
   * ltVert and vert share 3 and lgGrid and cross share 15, so a round trip may write a different
   * name than the one read.
   */
  private final TwoWayMap<Types.ST_PresetPatternVal, Integer> m_presetPatternMap
      = new TwoWayMap<Types.ST_PresetPatternVal, Integer>()
          .add(Types.ST_PresetPatternVal.pct5, 0)
          .add(Types.ST_PresetPatternVal.pct50, 1)
          .add(Types.ST_PresetPatternVal.ltDnDiag, 2)
          .add(new Types.ST_PresetPatternVal[] {
              Types.ST_PresetPatternVal.ltVert,
              Types.ST_PresetPatternVal.vert },
              3)
          .add(Types.ST_PresetPatternVal.dashDnDiag, 4)
          .add(Types.ST_PresetPatternVal.zigZag, 5)
          .add(Types.ST_PresetPatternVal.divot, 6)
          .add(Types.ST_PresetPatternVal.smGrid, 7)
          .add(Types.ST_PresetPatternVal.pct10, 8)
          .add(Types.ST_PresetPatternVal.pct60, 9)
          .add(Types.ST_PresetPatternVal.ltUpDiag, 10)
          .add(new Types.ST_PresetPatternVal[] {
              Types.ST_PresetPatternVal.ltHorz,
              Types.ST_PresetPatternVal.horz },
              11)
          .add(Types.ST_PresetPatternVal.dashUpDiag, 12)
          .add(Types.ST_PresetPatternVal.wave, 13)
          .add(Types.ST_PresetPatternVal.dotGrid, 14)
          .add(new Types.ST_PresetPatternVal[] {
              Types.ST_PresetPatternVal.lgGrid,
              Types.ST_PresetPatternVal.cross },
              15)
          .add(Types.ST_PresetPatternVal.pct20, 16)
          .add(Types.ST_PresetPatternVal.pct70, 17)
          .add(Types.ST_PresetPatternVal.dkDnDiag, 18)
          .add(Types.ST_PresetPatternVal.narVert, 19)
          .add(Types.ST_PresetPatternVal.dashHorz, 20)
          .add(Types.ST_PresetPatternVal.diagBrick, 21)
          .add(Types.ST_PresetPatternVal.dotDmnd, 22)
          .add(Types.ST_PresetPatternVal.smCheck, 23)
          .add(Types.ST_PresetPatternVal.pct25, 24)
          .add(Types.ST_PresetPatternVal.pct75, 25)
          .add(Types.ST_PresetPatternVal.dkUpDiag, 26)
          .add(Types.ST_PresetPatternVal.narHorz, 27)
          .add(Types.ST_PresetPatternVal.dashVert, 28)
          .add(Types.ST_PresetPatternVal.horzBrick, 29)
          .add(Types.ST_PresetPatternVal.shingle, 30)
          .add(Types.ST_PresetPatternVal.lgCheck, 31)
          .add(Types.ST_PresetPatternVal.pct30, 32)
          .add(Types.ST_PresetPatternVal.pct80, 33)
          .add(new Types.ST_PresetPatternVal[] {
              Types.ST_PresetPatternVal.wdDnDiag,
              Types.ST_PresetPatternVal.dnDiag },
              34)
          .add(Types.ST_PresetPatternVal.dkVert, 35)
          .add(Types.ST_PresetPatternVal.smConfetti, 36)
          .add(Types.ST_PresetPatternVal.weave, 37)
          .add(Types.ST_PresetPatternVal.trellis, 38)
          .add(new Types.ST_PresetPatternVal[] {
              Types.ST_PresetPatternVal.openDmnd,
              Types.ST_PresetPatternVal.diagCross },
              39)
          .add(Types.ST_PresetPatternVal.pct40, 40)
          .add(Types.ST_PresetPatternVal.pct90, 41)
          .add(new Types.ST_PresetPatternVal[] {
              Types.ST_PresetPatternVal.wdUpDiag,
              Types.ST_PresetPatternVal.upDiag },
              42)
          .add(Types.ST_PresetPatternVal.dkHorz, 43)
          .add(Types.ST_PresetPatternVal.lgConfetti, 44)
          .add(Types.ST_PresetPatternVal.plaid, 45)
          .add(Types.ST_PresetPatternVal.sphere, 46)
          .add(Types.ST_PresetPatternVal.solidDmnd, 47)
          ;
}
