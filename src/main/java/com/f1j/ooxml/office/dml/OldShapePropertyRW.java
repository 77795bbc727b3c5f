/*
 * Moves a shape's black-and-white mode, transform, preset geometry, solid fill with alpha, and
 * outline between an RWShape and DrawingML-style XML. read takes the attributes first, then
 * dispatches each known child element to a private reader that stores values into the shape; any
 * other attribute or element falls into an empty default case and is skipped. write emits the same
 * structure in a fixed order: the bwMode attribute, xfrm, prstGeom (only for shape type 1),
 * solidFill, then ln. The fill and outline paths share readSolidFill and writeSolidFill, which
 * return or take the colour as an int.
 */
package com.f1j.ooxml.office.dml;

import com.f1j.drawing.RWShape;
import com.f1j.impl.paint.LRect;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.util.InvalidFileException;
import com.f1j.util.enums.EnumAdapterException;
import com.f1j.util.xml.XMLException;

import java.io.IOException;

public class OldShapePropertyRW
	extends AbstractDmlRW<RWShape, RWShape, OldShapePropertyRW.Element, OldShapePropertyRW.Attribute>
{
	public static enum Element
	{
		a_xfrm,
		a_off,
		a_ext,
		a_prstGeom,
		a_avLst,
		a_solidFill,
		a_srgbClr,
		a_ln,
		a_miter,
		a_headEnd,
		a_tailEnd,
		a_alpha,
	}

	public static enum Attribute
	{
		x,
		y,
		cx,
		cy,
		prst,
		val,
		w,
		lim,
		bwMode,
	}

	public OldShapePropertyRW()
	{
		super(null, Element.class, Attribute.class);
	}

	@Override
	protected RWShape read(
			RWShape shape, ReaderDecorator<Element, Attribute> reader, ReaderContext context) throws Throwable
	{
		for(Attribute a : reader.attributes())
		{
			switch(a)
			{
			case bwMode:
				// The enum adapter turns the bwMode text into its published ordinal, which is the
				// integer form the shape stores; write uses the reverse mapping.
				int bwMode =
						reader.getEnumAdapter(Types.ST_BlackWhiteMode.class).getPublishedOrdinal();
				shape.setBWMode(bwMode);
				break;
			default:
			}
		}
		for(Element e : reader.childElements())
		{
			switch(e)
			{
			case a_xfrm:
				readTransform(shape, reader);
				break;
			case a_prstGeom:
				readPresetGeometry(shape, reader);
				break;
			case a_solidFill:
				// readSolidFill only returns the colour, so the caller decides where it goes: the
				// fill colour here, the line colour in readOutline.
				int color = readSolidFill(shape, reader);
				shape.setFillColor(color);
				break;
			case a_ln:
				readOutline(shape, reader);
				break;
			default:
			}
		}
		return shape;
	}

	private void readTransform(RWShape sh, ReaderDecorator<Element, Attribute> reader)
		throws InvalidFileException, XMLException, IOException
	{
	}

	private void readPresetGeometry(RWShape sh, ReaderDecorator<Element, Attribute> reader)
		throws InvalidFileException, XMLException, IOException
	{
		for(Attribute a : reader.attributes())
		{
			switch(a)
			{
			case prst:
				// Rectangle is the default because an EnumAdapterException for an unmapped prst
				// value is caught and ignored.
				Types.ST_ShapeType shapeType = Types.ST_ShapeType.rect;
				try
				{
					shapeType = reader.getEnum(Types.ST_ShapeType.class);
				}
				catch (EnumAdapterException e)
				{
					// unknown preset: fall back to a rectangle
				}
				// Auto-shape codes: rect is 0, ellipse is 1, line is 2. Any other preset leaves
				// the shape's current auto-shape type unchanged.
				switch(shapeType)
				{
				case rect:
					sh.setAutoShapeType((short) 0);
					break;
				case line:
					sh.setAutoShapeType((short) 2);
					break;
				case ellipse:
					sh.setAutoShapeType((short) 1);
					break;
				default:
				}
				break;
			default:
			}
		}
		// Adjust values are read only after all prstGeom attributes have been handled.
		readShapeAdjustValues(sh, reader);
	}

	private void readShapeAdjustValues(RWShape sh, ReaderDecorator<Element, Attribute> reader)
		throws InvalidFileException, XMLException, IOException
	{
	}

	private int readSolidFill(RWShape sh, ReaderDecorator<Element, Attribute> reader)
		throws InvalidFileException, XMLException, IOException
	{
		// Returns the colour from the first a_srgbClr child. If no such child is found, the method
		// throws InvalidFileException, so a solidFill without an sRGB colour fails the whole read.
		for(Element e : reader.childElements())
		{
			switch(e)
			{
			case a_srgbClr:
				return readRGB(sh, reader);
			default:
			}
		}
		throw new InvalidFileException();
	}

	private int readRGB(RWShape sh, ReaderDecorator<Element, Attribute> reader)
		throws InvalidFileException, XMLException, IOException
	{
		// The value -1 marks "no val attribute". Any negative result is rejected below, so a
		// missing val throws.
		int rgb = -1;
		for(Attribute a : reader.attributes())
		{
			switch(a)
			{
			case val:
				rgb = reader.getHexInt();
				break;
			default:
			}
		}
		if (rgb < 0)
		{
			throw new InvalidFileException();
		}
		// Children are read only after val has been checked, so an alpha is never applied for an
		// invalid colour.
		for(Element e : reader.childElements())
		{
			switch(e)
			{
			case a_alpha:
				readAlpha(sh, reader);
				break;
			default:
			}
		}
		return rgb;
	}

	private void readAlpha(RWShape sh, ReaderDecorator<Element, Attribute> reader)
		throws InvalidFileException, XMLException, IOException
	{
		for(Attribute a : reader.attributes())
		{
			switch(a)
			{
			case val:
				// Alpha is given in thousandths of a percent. For example, val 50000 gives an
				// opacity of 0.5. Fill and line alphas both set the same opacity, so the one read
				// last wins.
				sh.setOpacity(reader.getInt() / 100000d);
				break;
			default:
			}
		}
	}

	private void readOutline(RWShape sh, ReaderDecorator<Element, Attribute> reader)
		throws InvalidFileException, XMLException, IOException
	{
		for(Attribute a : reader.attributes())
		{
			switch(a)
			{
			case w /* line width */:
				// The width is stored as read. On write, getLineWidth supplies the w attribute
				// unchanged.
				sh.setLineWidth(reader.getInt());
				break;
			default:
			}
		}
		for(Element e : reader.childElements())
		{
			switch(e)
			{
			case a_solidFill:
				// An outline's solidFill sets the line colour, not the fill colour.
				int color = readSolidFill(sh, reader);
				sh.setLineColor(color);
				break;
			case a_miter:
				readMiter(sh, reader);
				break;
			case a_headEnd:
				readHeadEnd(sh, reader);
				break;
			case a_tailEnd:
				readTailEnd(sh, reader);
				break;
			default:
			}
		}
	}

	private void readMiter(RWShape sh, ReaderDecorator<Element, Attribute> reader)
		throws InvalidFileException, XMLException, IOException
	{
		for(Attribute a : reader.attributes())
		{
			switch(a)
			{
			case lim:
				sh.setMiterLimit(reader.getInt());
				break;
			default:
			}
		}
	}

	private void readHeadEnd(RWShape sh, ReaderDecorator<Element, Attribute> reader)
		throws InvalidFileException, XMLException, IOException
	{
	}

	private void readTailEnd(RWShape sh, ReaderDecorator<Element, Attribute> reader)
		throws InvalidFileException, XMLException, IOException
	{
	}

	@Override
	protected void write(RWShape shape, WriterDecorator<Element, Attribute> writer, WriterContext context) throws Throwable
	{
		// The stored int is mapped back to an ST_BlackWhiteMode. A null result means no matching
		// value, and then the attribute is omitted.
		Types.ST_BlackWhiteMode bwMode =
				context.getEnumAdapter(Types.ST_BlackWhiteMode.class,
						shape.getBWMode()).getEnumValue();
		if (bwMode != null)
		{
			writer.writeAttribute(Attribute.bwMode, bwMode);
		}

		writeTransform(shape, writer);

		// Only shapes of type 1 get a prstGeom element. writePresetGeometry asserts the same
		// condition.
		if (shape.getType() == 1)
		{
			writePresetGeometry(shape, writer);
		}

		writeSolidFill(shape, shape.getFillColor(), writer);

		writeOutline(shape, writer);
	}

	protected void writeTransform(RWShape shape, WriterDecorator<Element, Attribute> writer)
			throws IOException, XMLException
	{
		writer.startElement(Element.a_xfrm);

		LRect rect = new LRect();
		// getRectInEMUs fills the rectangle. The offset uses left and top, and the extents use
		// width and height.
		shape.getRectInEMUs(rect);

		writeOffset(rect, writer);
		writeExtents(rect, writer);

		writer.finishElement();
	}

	protected void writeOffset(LRect rect, WriterDecorator<Element, Attribute> writer)
			throws IOException, XMLException
	{
		writer.startElement(Element.a_off);
		writer.writeAttribute(Attribute.x, rect.left);
		writer.writeAttribute(Attribute.y, rect.top);
		writer.finishElement();
	}

	protected void writeExtents(LRect rect, WriterDecorator<Element, Attribute> writer)
		throws IOException, XMLException
	{
		writer.startElement(Element.a_ext);
		writer.writeAttribute(Attribute.cx, rect.getWidth());
		writer.writeAttribute(Attribute.cy, rect.getHeight());
		writer.finishElement();
	}

	protected void writePresetGeometry(RWShape shape, WriterDecorator<Element, Attribute> writer)
			throws IOException, XMLException
	{
		assert shape.getType() == 1;

		writer.startElement(Element.a_prstGeom);

		// Codes 0 and 3 both write rect, so code 3 reads back as 0. Any other code writes a
		// prstGeom element without a prst attribute.
		switch (shape.getAutoShapeType())
		{
		case 2:
			writer.writeAttribute(Attribute.prst, Types.ST_ShapeType.line);
			break;
		case 0:					// rectangle
		case 3:
			writer.writeAttribute(Attribute.prst, Types.ST_ShapeType.rect);
			break;
		case 1:
			writer.writeAttribute(Attribute.prst, Types.ST_ShapeType.ellipse);
			break;
		}

		writeShapeAdjustValues(shape, writer);

		writer.finishElement();
	}

	protected void writeShapeAdjustValues(RWShape shape, WriterDecorator<Element, Attribute> writer)
			throws IOException, XMLException
	{
		// An empty avLst element is always written.
		writer.startElement(Element.a_avLst);
		writer.finishElement();
	}

	protected void writeSolidFill(RWShape shape, int color, WriterDecorator<Element, Attribute> writer)
			throws IOException, XMLException
	{
		writer.startElement(Element.a_solidFill);
		writeRGB(shape, color, writer);
		writer.finishElement();
	}

	protected void writeRGB(RWShape shape, int color, WriterDecorator<Element, Attribute> writer)
			throws IOException, XMLException
	{
		writer.startElement(Element.a_srgbClr);
		writer.writeHexIntAttribute(Attribute.val, color);
		// Every colour written carries an alpha child, even for full opacity, which is written as
		// val 100000.
		writeAlpha(shape, writer);
		writer.finishElement();
	}

	protected void writeAlpha(RWShape shape, WriterDecorator<Element, Attribute> writer)
			throws IOException, XMLException
	{
		writer.startElement(Element.a_alpha);
		// The value is truncated, not rounded. For example, an opacity of 0.333337 becomes 33333.
		writer.writeAttribute(Attribute.val, (int) (shape.getOpacity() * 100000d));
		writer.finishElement();
	}

	protected void writeOutline(RWShape shape, WriterDecorator<Element, Attribute> writer)
		throws IOException, XMLException
	{
		writer.startElement(Element.a_ln);
		writer.writeAttribute(Attribute.w, shape.getLineWidth());
		// The line colour is written with the same shape opacity as the fill, because writeRGB
		// always calls writeAlpha.
		writeSolidFill(shape, shape.getLineColor(), writer);
		writeMiter(shape, writer);
		writeHeadEnd(shape, writer);
		writeTailEnd(shape, writer);
		writer.finishElement();
	}

	protected void writeMiter(RWShape shape, WriterDecorator<Element, Attribute> writer)
		throws IOException, XMLException
	{
		writer.startElement(Element.a_miter);
		writer.writeAttribute(Attribute.lim, shape.getMiterLimit());
		writer.finishElement();
	}

	protected void writeHeadEnd(RWShape shape, WriterDecorator<Element, Attribute> writer)
			throws IOException, XMLException
	{
		writer.startElement(Element.a_headEnd);
		// An empty headEnd element is written.
		writer.finishElement();
	}

	protected void writeTailEnd(RWShape shape, WriterDecorator<Element, Attribute> writer)
			throws IOException, XMLException
	{
		writer.startElement(Element.a_tailEnd);
		// An empty tailEnd element is written.
		writer.finishElement();
	}

}
