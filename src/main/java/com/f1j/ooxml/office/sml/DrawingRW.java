/*
 * Reads and writes one sheet's spreadsheet drawing part. On read it walks the wsDr root's anchors,
 * builds graphic frames through the RWDrawing factory methods, gives each a ClientAnchorImpl and
 * adds it to the drawing. On write it emits one anchor for each shape of type 5. While reading,
 * the cNvPr id and name are kept in two instance fields until the a:graphic or spPr element
 * arrives and the object is created, so the non-visual properties must come first within each
 * frame or shape. Chart sheets use an absolute anchor with a fixed position and size, other sheets
 * a two-cell anchor whose in-cell offsets the drawing converts to and from EMUs. Chart content is
 * handled by ChartGraphicRW and shape properties by OldShapePropertyRW.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.drawing.RWGraphic;
import com.f1j.drawing.RWGraphicFrame;
import com.f1j.drawing.RWShape;
import com.f1j.drawing.transform.Transform;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.dml.OldShapePropertyRW;
import com.f1j.ss.ClientAnchorImpl;
import com.f1j.ss.RWChartGraphic;
import com.f1j.ss.RWDrawing;
import com.f1j.ss.RWSheet;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.InvalidFileException;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;

import java.io.IOException;

/**
 * Bound to a single sheet at construction; that sheet decides the anchor kind on write and creates
 * chart graphics on read.
 */
public class DrawingRW extends AbstractSmlRW<RWDrawing, RWDrawing, DrawingRW.Element, DrawingRW.Attribute>
{
	/**
	 * Each element constant carries the xdr or a prefix, and s_namespaceMap binds those prefixes
	 * to the spreadsheet drawing and DrawingML main namespaces.
	 */
	public enum Element
	{
		xdr_wsDr, xdr_twoCellAnchor, xdr_absoluteAnchor, xdr_from, xdr_to, xdr_col, xdr_colOff, xdr_row, xdr_rowOff, xdr_sp, xdr_nvSpPr, xdr_cNvPr, xdr_cNvSpPr, xdr_spPr, xdr_clientData, xdr_graphicFrame, xdr_nvGraphicFramePr, xdr_cNvGraphicFramePr, xdr_xfrm , a_ext, a_off, a_graphic, a_graphicData, xdr_pos, xdr_ext;
	}

	public enum Attribute
	{
		/**
		 * Attribute names are shared across elements: x and y serve a:off and xdr:pos, cx and cy
		 * serve a:ext and xdr:ext.
		 */
		editAs, macro, textlink , id, name, flipH, flipV, rot, x, y, cx, cy, uri;
	}

	/**
	 * Passed to the superclass, so the xdr and a prefixes resolve the same way for both reading
	 * and writing.
	 */
	public static final NamespaceMap s_namespaceMap =
			new NamespaceMap()
				.add("xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing")
				.add("a", "http://schemas.openxmlformats.org/drawingml/2006/main");

	/**
	 * Reads and writes the spPr content of a shape through a sub-context of the current reader or
	 * writer context.
	 */
	private final OldShapePropertyRW m_shapePropertyRW = new OldShapePropertyRW();
 	/**
 	 * Reads and writes the chart content of a graphicData element whose uri is the chart
 	 * namespace; one instance serves every chart in this drawing.
 	 */
 	private final ChartGraphicRW m_chartGraphicRW = new ChartGraphicRW();
 	/**
 	 * Sheet that owns this drawing; it is queried for isChartSheet and getName and is the factory
 	 * for chart graphics.
 	 */
 	private final RWSheet m_sheet;

 	//
 	// These two variables are used to propagate values from the nonVisual properties element to the shape being read.
 	// If one day the shape comes after the non-visual properties this has to be fixed!
 	//
	private int m_currentShapeID = -1;
	/**
	 * Null means no name was read, and the created object keeps whatever name the drawing gave it;
	 * an id of -1 makes the creation step throw InvalidFileException.
	 */
	private String m_currentShapeName = null;

	public DrawingRW(RWSheet sheet)
	{
		// Registers the namespace map, the two enum types used to match element and attribute
		// names, and the content type of the drawing part.
		super(s_namespaceMap, Element.class, Attribute.class, Constants.CONTENT_DRAWING_XML);

		m_sheet = sheet;
	}

	/**
	 * Only twoCellAnchor and absoluteAnchor children of the root are handled; any other child is
	 * skipped. The same drawing object that was passed in is filled and returned.
	 */
	@Override
	protected RWDrawing read(RWDrawing drawing, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws Throwable
	{
		assert drawing != null;

		for(Element child : decorator.childElements())
		{
			switch(child)
			{
			case xdr_twoCellAnchor:
				readTwoCellAnchor(drawing, decorator, context);

				break;
			case xdr_absoluteAnchor:
				readAbsoluteAnchor(drawing, decorator, context);

				break;
			default:
				break;
			}
		}

		return drawing;
	}

	/**
	 * Maps editAs onto the anchor flags: absolute sets both dontSize and dontMove, oneCell sets
	 * only dontSize, and any other value leaves both flags as they are. Only a graphicFrame child
	 * yields a shape here, so an anchor that holds just an sp element adds nothing.
	 */
	private void readTwoCellAnchor(RWDrawing drawing, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException
	{
		ClientAnchorImpl anchor = new ClientAnchorImpl();

 		for(Attribute attribute : decorator.attributes())
 		{
 			switch(attribute)
 			{
				case editAs:
					Types.ST_EditAs editAs = decorator.getEnum(Types.ST_EditAs.class);

					// TODO check these properties, if these values are correct
					if(editAs == Types.ST_EditAs.absolute)
					{
						anchor.m_bDontSize = true;
						anchor.m_bDontMove = true;
					}
					else if(editAs == Types.ST_EditAs.oneCell)
					{
						anchor.m_bDontSize = true;
					}
					break;
				default:
					break;
 			}
 		}

 		// Temporary rectangle used for the offset (within a cell)
 		Rect offset = new Rect();

 		// Temporary storage for the shape.
 		RWShape shape = null;

        // from and to only store cell indices and raw EMU offsets, so the order of children inside
        // the anchor does not matter; the conversion happens after the loop.
        for(Element child : decorator.childElements())
        {
            switch(child)
            {
            case xdr_from:
            	readFrom(anchor, offset, decorator);

            	break;
    		case xdr_to:
    			readTo(anchor, offset, decorator);

    			break;
            case xdr_graphicFrame:
            	shape = readGraphicFrame(drawing, decorator, context);

            	break;
            default:
            	break;
            }
        }

        // Conversion waits until both from and to have been read, because it needs all four
        // offsets together. When no frame was built, the anchor and its offsets are discarded.
        if(shape != null)
        {
            // The Rect still holds EMU values straight from the file; the drawing converts them
            // against the anchor before the anchor is attached to the shape.
            drawing.convertShapeOffsetsFromEmus(anchor, offset);
            shape.setClientAnchor(anchor);
            shape.addToDrawing();
        }

        // Clears the id and name so that the next anchor cannot reuse values from this one.
        m_currentShapeID = -1;
    	m_currentShapeName = null;
	}

    /**
     * Any pos and ext children are not read; the frame gets a new ClientAnchorImpl with no cell
     * positions, and its placement comes only from its own xfrm.
     */
    private void readAbsoluteAnchor(RWDrawing drawing, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException
    {
        RWShape shape = null;

        for(Element child : decorator.childElements())
        {
            switch(child)
            {
            case xdr_graphicFrame:
            	shape = readGraphicFrame(drawing, decorator, context);
            	// On a chart sheet the frame is renamed after the sheet, replacing the name read
            	// from cNvPr.
            	if(m_sheet.isChartSheet())
            	{
            		shape.setName(m_sheet.getName());
            	}

            	break;
            default:
            	break;
            }
        }

		if(shape != null)
		{
		    shape.setClientAnchor(new ClientAnchorImpl());
			shape.addToDrawing();
		}
    }

    /**
     * Fills the start corner: for example col 2 with colOff 9525 gives col1 = 2 and offset.left =
     * 9525 EMUs.
     */
    private void readFrom(ClientAnchorImpl anchor, Rect offset, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException
    {
		Point anchorPoint = new Point();
		Point offsetPoint = new Point();
    	readPoint(anchorPoint, offsetPoint, decorator);

    	anchor.setCol1(anchorPoint.x);
		anchor.setRow1(anchorPoint.y);
		offset.left = offsetPoint.x;
		offset.top = offsetPoint.y;
	}

	/**
	 * Fills the end corner in the same way, with the offsets going to offset.right and
	 * offset.bottom.
	 */
	private void readTo(ClientAnchorImpl anchor, Rect offset, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException
	{
		Point anchorPoint = new Point();
		Point offsetPoint = new Point();
    	readPoint(anchorPoint, offsetPoint, decorator);

		anchor.setCol2(anchorPoint.x);
		anchor.setRow2(anchorPoint.y);
		offset.right = offsetPoint.x;
		offset.bottom = offsetPoint.y;
	}

	/**
	 * x holds the column and y the row in both points. A missing child leaves that field at the
	 * value new Point() gave it, and a repeated child overwrites the earlier one.
	 */
	private void readPoint(Point anchor, Point offset, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException
	{
		for(Element child : decorator.childElements())
		{
			switch(child)
			{
			case xdr_col:
				anchor.x = decorator.getInt();
				break;
			case xdr_colOff:
				offset.x = decorator.getInt();
				break;
			case xdr_row:
				anchor.y = decorator.getInt();
				break;
			case xdr_rowOff:
				offset.y = decorator.getInt();
				break;
			default:
				break;
			}
		}
	}

	private RWShape readShape(RWDrawing drawing, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, XMLException, IOException, InvalidFileException
	{
		RWShape shape = null;

		for(Element child : decorator.childElements())
		{
			switch(child)
			{
			case xdr_nvSpPr:
				readNonVisualShapeProperties(shape, decorator);
				try
				{
					if(m_currentShapeID < 0)
					{
						throw new InvalidFileException();
					}

					shape = drawing.makeAutoShape(m_currentShapeID);

					if(m_currentShapeName != null)
						shape.setName(m_currentShapeName);
				}
				catch( Exception e)
				{
					throw new InvalidFileException();
				}
				break;
			case xdr_spPr:
				if(shape == null)
				{
					throw new InvalidFileException();
				}

				readShapeProperties(shape, decorator, context);

				break;
			default:
				break;
			}
		}

		return shape;
	}

	/**
	 * The frame is created only when a:graphic is reached, using the id and name recorded from
	 * nvGraphicFramePr. The xfrm is held in a local variable and applied after the loop, so it may
	 * come before or after a:graphic. Without a:graphic the method returns null and any transform
	 * it read is dropped.
	 */
	private RWGraphicFrame readGraphicFrame(RWDrawing drawing, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, XMLException, IOException, InvalidFileException
	{
		RWGraphicFrame frame = null;
		RWGraphic graphic = null;
		Transform transform = null;

		for(Element child : decorator.childElements())
		{
			switch(child)
			{
			case xdr_nvGraphicFramePr:
				// frame is still null at this point; the call only records the cNvPr id and name
				// in the instance fields.
				readNonVisualGraphicFrameProperties(frame, decorator);
				break;
			case xdr_xfrm:
				transform = readTransform(decorator);

				break;
			case a_graphic:
				graphic = readGraphic(decorator, context);
				// Both the negative-id check and any exception thrown while creating or naming the
				// frame end up as InvalidFileException.
				try
				{
					if(m_currentShapeID < 0)
					{
						throw new InvalidFileException();
					}
					// graphic is null when the graphicData uri is not the chart uri, and it is
					// passed to makeGraphicFrame in that state.
					frame = drawing.makeGraphicFrame(graphic, m_currentShapeID);
					if(m_currentShapeName != null)
						frame.setName(m_currentShapeName);
				}
				catch(Exception e)
				{
					throw new InvalidFileException();
				}
				break;
			default:
				break;
			}
		}

		// A frame that was created but had no xfrm child makes the whole read fail.
		if(frame != null)
		{
			if(transform == null)
			{
				throw new InvalidFileException();
			}

			frame.setTransform(transform);
		}

		return frame;
	}

 	private void readNonVisualShapeProperties(RWShape shape, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException
	{
		for(Element child : decorator.childElements())
		{
			switch(child)
			{
			case xdr_cNvPr:
				readNonVisualDrawingProperties(shape, decorator);
				break;
			case xdr_cNvSpPr:
				readConnectionNonVisualShapeProperties(shape, decorator);
				break;
			default:
				break;
			}
		}
	}

 	/**
 	 * Only cNvPr does anything here, by way of the shared id and name fields; the frame argument
 	 * is null when readGraphicFrame calls this.
 	 */
 	private void readNonVisualGraphicFrameProperties(RWGraphicFrame frame, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException
 	{
 		for(Element child : decorator.childElements())
 		{
 			switch(child)
 			{
 			case xdr_cNvPr:
 				readNonVisualDrawingProperties(frame, decorator);
 				break;
 			case xdr_cNvSpPr:
 				readConnectionNonVisualGraphicFrameProperties(frame, decorator);
 				break;
 			default:
 				break;
 			}
 		}
 	}

 	/**
 	 * The shape argument is not used; the values go into m_currentShapeID and m_currentShapeName,
 	 * and a later cNvPr overwrites an earlier one.
 	 */
 	private void readNonVisualDrawingProperties(RWShape shape, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException
 	{
 		for(Attribute attribute : decorator.attributes())
 		{
 			switch(attribute)
 			{
 			case id:
 				m_currentShapeID = decorator.getInt();
 				break;
 			case name:
 				m_currentShapeName = decorator.getText();
 				break;
 			default:
 				break;
 			}
 		}
 	}

 	private void readConnectionNonVisualShapeProperties(RWShape shape, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException
 	{
 		// Empty. Nothing to do.
 	}

 	private void readConnectionNonVisualGraphicFrameProperties(RWGraphicFrame frame, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException
 	{
 		// Empty. Nothing to do.
 	}

	private void readShapeProperties(RWShape shape, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException
	{
		m_shapePropertyRW.read(shape, context.getSubContext());
	}

	/**
	 * Attributes are read first, then the off and ext children. rot is in 60000ths of a degree and
	 * is divided as an int, so the fraction is dropped: 5430000 gives 90, and -30000 gives 0.
	 */
	private Transform readTransform(ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException
	{
		Transform transform = new Transform();

		for(Attribute attribute : decorator.attributes())
		{
			switch(attribute)
			{
			case flipH:
				transform.setFlipHorizontal(decorator.getBoolean());
				break;
			case flipV:
				transform.setFlipVertical(decorator.getBoolean());
				break;
			case rot:
				transform.setRotationInDegrees(decorator.getInt() / 60000);
				break;
			default:
				break;
			}
		}

		// The values read into bounds reach the transform only through the object that getBounds
		// returned, since no setter is called on the transform afterwards.
		final Rectangle bounds = transform.getBounds();

		for(Element child : decorator.childElements())
		{
			switch(child)
			{
			case a_ext:
				readExtents(bounds, decorator);
				break;
			case a_off:
				readOffset(bounds, decorator);
				break;
			default:
				break;
			}
		}

		return transform;
	}

	/**
	 * cx and cy are stored unchanged as EMUs in width and height.
	 */
	private void readExtents(Rectangle bounds, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException
	{
		for(Attribute attribute : decorator.attributes())
		{
			switch(attribute)
			{
			case cx:
				bounds.width = decorator.getInt();
				break;
			case cy:
				bounds.height = decorator.getInt();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The offset goes in through setLeft and setTop, while writeOffset reads it back from bounds.x
	 * and bounds.y.
	 */
	private void readOffset(Rectangle bounds, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException
	{
		for(Attribute attribute : decorator.attributes())
		{
			switch(attribute)
			{
			case x:
				bounds.setLeft(decorator.getInt());
				break;
			case y:
				bounds.setTop(decorator.getInt());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the result of the first graphicData child; an a:graphic with no graphicData is
	 * rejected.
	 */
	private RWGraphic readGraphic(ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException
	{
		for(Element child : decorator.childElements())
		{
			switch(child)
			{
			case a_graphicData:
				return readGraphicData(decorator, context);
			default:
				break;
			}
		}

		throw new InvalidFileException();
	}

	/**
	 * Only the chart uri produces a graphic. A uri that is present but different falls through to
	 * the default case, and so does an element without a uri attribute; both end with null.
	 */
	private RWGraphic readGraphicData(ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException
	{
		for(Attribute attribute : decorator.attributes())
		{
			switch(attribute)
			{
			case uri:
				final String uri = decorator.getText();

				if(uri == null)
				{
					throw new InvalidFileException();
				}

				if(uri.equals("http://schemas.openxmlformats.org/drawingml/2006/chart"))
				{
					// The sheet creates the chart graphic, and m_chartGraphicRW fills it from a
					// sub-context of the reader.
					final RWChartGraphic graphic = m_sheet.createChartGraphic();
					m_chartGraphicRW.read(graphic, context.getSubContext());

					return graphic;
				}
			default:
				break;
			}
		}

		return null;
	}

	/**
	 * Shapes of any type other than 5 are not written, so they are dropped when a drawing is
	 * saved. The root element is opened before the loop and closed after it, even when no shape
	 * qualifies.
	 */
	@Override
	protected void write(final RWDrawing drawing, final WriterDecorator<Element, Attribute> decorator, WriterContext context) throws Throwable
	{
		decorator.startDocument(Element.xdr_wsDr);

		int count = drawing.getShapeCount();

		for(int i = 0; i < count; ++i)
		{
			final RWShape shape = drawing.getShape(i);

			// Only graphic frames are written
			if(shape.getType() == 5)
			{
				writeSpreadsheetShape(drawing, shape, decorator, context);
			}
		}

		decorator.finishDocument();
	}

	/**
	 * The assert documents the cast below. On a chart sheet the anchor is not used, because
	 * writeAbsoluteAnchor writes a fixed position.
	 */
	private void writeSpreadsheetShape(RWDrawing drawing, RWShape shape, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException
	{
		assert(shape.getClientAnchor() instanceof ClientAnchorImpl);

		ClientAnchorImpl anchor = (ClientAnchorImpl)shape.getClientAnchor();

		if(m_sheet.isChartSheet())
		{
			writeAbsoluteAnchor(shape, decorator, context);
		}
		else
		{
			writeTwoCellAnchor(drawing, shape, anchor, decorator, context);
		}
	}

	/**
	 * editAs mirrors readTwoCellAnchor. dontSize with dontMove writes absolute, dontSize alone
	 * writes oneCell, and otherwise no attribute is written, so dontMove set without dontSize is
	 * not stored. The children come in the order from, to, graphic frame, clientData.
	 */
	private void writeTwoCellAnchor(RWDrawing drawing, RWShape shape, ClientAnchorImpl anchor, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException
	{
		decorator.startElement(Element.xdr_twoCellAnchor);

		if(anchor.m_bDontSize)
		{
			if(anchor.m_bDontMove)
			{
				decorator.writeAttribute(Attribute.editAs, Types.ST_EditAs.absolute);
			}
			else
			{
				decorator.writeAttribute(Attribute.editAs, Types.ST_EditAs.oneCell);
			}
		}

		// Convert the anchor to a rectangle containing the offsets of the anchor within each cell (in EMUs)
		Rect offset = new Rect();
		// Fills offset with the EMU offsets that writeFrom and writeTo emit, reversing
		// convertShapeOffsetsFromEmus from the read side.
		drawing.convertShapeOffsetsToEmus(anchor, offset);

		writeFrom(anchor, offset, decorator);
		writeTo(anchor, offset, decorator);

		switch(shape.getType())
		{
		case 5:
			writeGraphicFrame((RWGraphicFrame)shape, decorator, context);
			break;
		default:
			break;
		}

		writeClientData(shape, decorator);

		decorator.finishElement();
	}

	/**
	 * Writes a fixed pos and ext no matter what the shape holds; the frame's own xfrm is still
	 * written inside it.
	 */
	private void writeAbsoluteAnchor(RWShape shape, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException
	{
		decorator.startElement(Element.xdr_absoluteAnchor);

		// Always starts at 0,0?
		decorator.startElement(Element.xdr_pos);
		decorator.writeAttribute(Attribute.x, 0);
		decorator.writeAttribute(Attribute.y, 0);
		decorator.finishElement();

		// Fixed extents in EMUs
		decorator.startElement(Element.xdr_ext);
		decorator.writeAttribute(Attribute.cx, 8670192);
		decorator.writeAttribute(Attribute.cy, 6293013);
		decorator.finishElement();

		// The cast below depends on type 5, which write has already checked.
		assert(shape.getType() == 5);
		writeGraphicFrame((RWGraphicFrame)shape, decorator, context);

		writeClientData(shape, decorator);

		decorator.finishElement();
	}

	/**
	 * Mirror of readFrom: col1 and row1 are written with the left and top offsets.
	 */
	private void writeFrom(ClientAnchorImpl anchor, Rect offset, WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startElement(Element.xdr_from);
		writePoint(anchor.getCol1(), offset.left, anchor.getRow1(), offset.top, decorator);
		decorator.finishElement();
	}

	/**
	 * Mirror of readTo: col2 and row2 are written with the right and bottom offsets.
	 */
	private void writeTo(ClientAnchorImpl anchor, Rect offset, WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startElement(Element.xdr_to);
		writePoint(anchor.getCol2(), offset.right, anchor.getRow2(), offset.bottom, decorator);
		decorator.finishElement();
	}

	/**
	 * Children are written in the order col, colOff, row, rowOff; readPoint accepts them in any
	 * order.
	 */
	private void writePoint(int col, int colOffset, int row, int rowOffset, WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startElement(Element.xdr_col);
		decorator.writeText(col);
		decorator.finishElement();

		decorator.startElement(Element.xdr_colOff);
		decorator.writeText(colOffset);
		decorator.finishElement();

		decorator.startElement(Element.xdr_row);
		decorator.writeText(row);
		decorator.finishElement();

		decorator.startElement(Element.xdr_rowOff);
		decorator.writeText(rowOffset);
		decorator.finishElement();
	}

	private void writeShape(RWShape shape, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException
	{
		decorator.startElement(Element.xdr_sp);
		// TODO Unknown attributes set to empty strings.
		decorator.writeAttribute(Attribute.macro, "");
		decorator.writeAttribute(Attribute.textlink, "");

		writeNonVisualShapeProperties(shape, decorator);
		writeShapeProperties(shape, decorator, context);

		decorator.finishElement();
	}

	/**
	 * Writes the non-visual properties, then xfrm, then a:graphic. A frame built by
	 * readGraphicFrame always has a transform, because one without xfrm is rejected there.
	 */
	private void writeGraphicFrame(RWGraphicFrame frame, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException
	{
		decorator.startElement(Element.xdr_graphicFrame);
		// TODO Unknown attributes set to empty strings.
		decorator.writeAttribute(Attribute.macro, "");

		writeNonVisualGraphicFrameProperties(frame, decorator);
		writeTransform(frame.getTransform(), decorator);
		writeGraphic(frame.getGraphic(), decorator, context);

		decorator.finishElement();
	}

	private void writeNonVisualShapeProperties(RWShape shape, WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startElement(Element.xdr_nvSpPr);

		writeNonVisualDrawingProperties(shape, decorator);
		writeConnectionNonVisualShapeProperties(shape, decorator);

		decorator.finishElement();
	}

	private void writeNonVisualGraphicFrameProperties(RWGraphicFrame frame, WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startElement(Element.xdr_nvGraphicFramePr);

		writeNonVisualDrawingProperties(frame, decorator);
		writeConnectionNonVisualGraphicFrameProperties(frame, decorator);

		decorator.finishElement();
	}

	/**
	 * The id written here is the value readNonVisualDrawingProperties later reads into
	 * m_currentShapeID when the file is loaded again.
	 */
	private void writeNonVisualDrawingProperties(RWShape shape, WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startElement(Element.xdr_cNvPr);

		decorator.writeAttribute(Attribute.id, shape.getID());
		decorator.writeAttribute(Attribute.name, shape.getName());

		decorator.finishElement();
	}

	private void writeConnectionNonVisualShapeProperties(RWShape shape, WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startElement(Element.xdr_cNvSpPr);

		decorator.finishElement();
	}

	private void writeConnectionNonVisualGraphicFrameProperties(RWGraphicFrame frame, WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startElement(Element.xdr_cNvGraphicFramePr);

		decorator.finishElement();
	}

	private void writeShapeProperties(RWShape shape, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException
	{
		decorator.startElement(Element.xdr_spPr);

		m_shapePropertyRW.write(shape, context.getSubContext());

		decorator.finishElement();
	}

	private void writeClientData(RWShape shape, WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startElement(Element.xdr_clientData);

		decorator.finishElement();
	}

	/**
	 * The third argument passes false or 0 as the default for each attribute. Degrees are
	 * multiplied by 60000 and cast to int: 90.5 becomes 5430000, which readTransform reads back as
	 * 90.
	 */
	private void writeTransform(Transform transform, WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startElement(Element.xdr_xfrm);

		decorator.writeAttribute(Attribute.flipH, transform.isFlipHorizontal(), false);
		decorator.writeAttribute(Attribute.flipV, transform.isFlipVertical(), false);
		decorator.writeAttribute(Attribute.rot, (int)(transform.getRotationInDegrees() * 60000.0), 0);

		// The offset is written before the extents, following the xfrm child order.
		writeOffset(transform, decorator);
		writeExtents(transform, decorator);

		decorator.finishElement();
	}

	private void writeOffset(Transform transform, WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startElement(Element.a_off);

		decorator.writeAttribute(Attribute.x, transform.getBounds().x);
		decorator.writeAttribute(Attribute.y, transform.getBounds().y);

		decorator.finishElement();
	}

	private void writeExtents(Transform transform, WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startElement(Element.a_ext);

		decorator.writeAttribute(Attribute.cx, transform.getBounds().width);
		decorator.writeAttribute(Attribute.cy, transform.getBounds().height);

		decorator.finishElement();
	}

	private void writeGraphic(RWGraphic graphic, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException
	{
		decorator.startElement(Element.a_graphic);

		writeGraphicData(graphic, decorator, context);

		decorator.finishElement();
	}

	/**
	 * Only a chart graphic gets a uri and content. Any other graphic produces an empty
	 * graphicData, which readGraphicData turns back into null.
	 */
	private void writeGraphicData(RWGraphic graphic, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException
	{
		decorator.startElement(Element.a_graphicData);

		if(graphic instanceof RWChartGraphic)
		{
			decorator.writeAttribute(Attribute.uri, "http://schemas.openxmlformats.org/drawingml/2006/chart");

			m_chartGraphicRW.write((RWChartGraphic)graphic, context.getSubContext());
		}

		decorator.finishElement();
	}
}
