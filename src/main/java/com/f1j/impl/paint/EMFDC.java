/*
 * Records drawing calls as a byte stream of EMF records, using the write, seek and getBytes buffer
 * inherited from MetaDC. The constructor writes the starting window origin and extent, selects the
 * null pen and brush, and sets transparent background and baseline text alignment. Each drawing
 * method first brings GDI state up to date (writeBrush, writePen and writeFont create objects in
 * reusable handle slots, delete the old object and select the new one) and then writes its shape
 * record. Fill-only and frame-only variants select a stock null pen or brush for one shape and
 * then reselect the remembered current handle. getBytes appends the end record and patches the
 * size, record count and handle count into the header written by writeHeader.
 */
package com.f1j.impl.paint;

/**
 * EMFDC is the class that provides a DC to record drawing functionality for
 * later rendering as EMF.
 */
public class EMFDC extends MetaDC {

	/**
	 * Record type codes from the EMF format; writeRecord writes one as the first field of each
	 * record.
	 */
	private static final int EMR_ABORTPATH = 68;
	private static final int EMR_ANGLEARC = 41;
	private static final int EMR_ARC = 45;
	private static final int EMR_ARCTO = 55;
	private static final int EMR_BEGINPATH = 59;
	private static final int EMR_BITBLT = 76;
	private static final int EMR_CHORD = 46;
	private static final int EMR_CLOSEFIGURE = 61;
	private static final int EMR_CREATEBRUSHINDIRECT = 39;
	private static final int EMR_CREATEDIBPATTERNBRUSHPT = 94;
	private static final int EMR_CREATEMONOBRUSH = 93;
	private static final int EMR_CREATEPALETTE = 49;
	private static final int EMR_CREATEPEN = 38;
	private static final int EMR_DELETEOBJECT = 40;
	private static final int EMR_ELLIPSE = 42;
	private static final int EMR_ENDPATH = 60;
	private static final int EMR_EOF = 14;
	private static final int EMR_EXCLUDECLIPRECT = 29;
	private static final int EMR_EXTCREATEFONTINDIRECTW = 82;
	private static final int EMR_EXTCREATEPEN = 95;
	private static final int EMR_EXTFLOODFILL = 53;
	private static final int EMR_EXTSELECTCLIPRGN = 75;
	private static final int EMR_EXTTEXTOUTA = 83;
	private static final int EMR_EXTTEXTOUTW = 84;
	private static final int EMR_FILLPATH = 62;
	private static final int EMR_FILLRGN = 71;
	private static final int EMR_FLATTENPATH = 65;
	private static final int EMR_FRAMERGN = 72;
	protected static final int EMR_GDICOMMENT = 70;
	private static final int EMR_HEADER = 1;
	private static final int EMR_INTERSECTCLIPRECT = 30;
	private static final int EMR_INVERTRGN = 73;
	private static final int EMR_LINETO = 54;
	private static final int EMR_MASKBLT = 78;
	private static final int EMR_MODIFYWORLDTRANSFORM = 36;
	private static final int EMR_MOVETOEX = 27;
	private static final int EMR_OFFSETCLIPRGN = 26;
	private static final int EMR_PAINTRGN = 74;
	private static final int EMR_PIE = 47;
	private static final int EMR_PLGBLT = 79;
	private static final int EMR_POLYBEZIER = 2;
	private static final int EMR_POLYBEZIER16 = 85;
	private static final int EMR_POLYBEZIERTO = 5;
	private static final int EMR_POLYBEZIERTO16 = 88;
	private static final int EMR_POLYDRAW = 56;
	private static final int EMR_POLYDRAW16 = 92;
	private static final int EMR_POLYGON = 3;
	private static final int EMR_POLYGON16 = 86;
	private static final int EMR_POLYLINE = 4;
	private static final int EMR_POLYLINE16 = 87;
	private static final int EMR_POLYLINETO = 6;
	private static final int EMR_POLYLINETO16 = 89;
	private static final int EMR_POLYPOLYGON = 8;
	private static final int EMR_POLYPOLYGON16 = 91;
	private static final int EMR_POLYPOLYLINE = 7;
	private static final int EMR_POLYPOLYLINE16 = 90;
	private static final int EMR_POLYTEXTOUTA = 96;
	private static final int EMR_POLYTEXTOUTW = 97;
	private static final int EMR_REALIZEPALETTE = 52;
	private static final int EMR_RECTANGLE = 43;
	private static final int EMR_RESIZEPALETTE = 51;
	private static final int EMR_RESTOREDC = 34;
	private static final int EMR_ROUNDRECT = 44;
	private static final int EMR_SAVEDC = 33;
	private static final int EMR_SCALEVIEWPORTEXTEX = 31;
	private static final int EMR_SCALEWINDOWEXTEX = 32;
	private static final int EMR_SELECTCLIPPATH = 67;
	private static final int EMR_SELECTOBJECT = 37;
	private static final int EMR_SELECTPALETTE = 48;
	private static final int EMR_SETARCDIRECTION = 57;
	private static final int EMR_SETBKCOLOR = 25;
	private static final int EMR_SETBKMODE = 18;
	private static final int EMR_SETBRUSHORGEX = 13;
	private static final int EMR_SETCOLORADJUSTMENT = 23;
	private static final int EMR_SETDIBITSTODEVICE = 80;
	private static final int EMR_SETMAPMODE = 17;
	private static final int EMR_SETMAPPERFLAGS = 16;
	private static final int EMR_SETMETARGN = 28;
	private static final int EMR_SETMITERLIMIT = 58;
	private static final int EMR_SETPALETTEENTRIES = 50;
	private static final int EMR_SETPIXELV = 15;
	private static final int EMR_SETPOLYFILLMODE = 19;
	private static final int EMR_SETROP2 = 20;
	private static final int EMR_SETSTRETCHBLTMODE = 21;
	private static final int EMR_SETTEXTALIGN = 22;
	private static final int EMR_SETTEXTCOLOR = 24;
	private static final int EMR_SETVIEWPORTEXTEX = 11;
	private static final int EMR_SETVIEWPORTORGEX = 12;
	private static final int EMR_SETWINDOWEXTEX = 9;
	private static final int EMR_SETWINDOWORGEX = 10;
	private static final int EMR_SETWORLDTRANSFORM = 35;
	private static final int EMR_STRETCHBLT = 77;
	private static final int EMR_STRETCHDIBITS = 81;
	private static final int EMR_STROKEANDFILLPATH = 63;
	private static final int EMR_STROKEPATH = 64;
	private static final int EMR_WIDENPATH = 66;

	public EMFDC(DC parent, int width, int height, double resX, double resY) {
		super(parent, width, height, resX, resY);
		// initial window origin, extent and drawing state
		writeRecord(EMR_SETWINDOWORGEX, 8);// size of this record
		write(0);
		write(0);
		writeRecord(EMR_SETWINDOWEXTEX, 8);// size of this record
		write(m_iWidth);
		write(m_iHeight);
		// Forcing records the null pen in m_iCurPen, so fill methods that reselect m_iCurPen
		// afterwards start from a valid handle.
		selectNullPen(true);
		selectNullBrush();
		// selectNullBrush does not track the selection, so the current brush is recorded here for
		// frame methods to reselect.
		m_iCurBrush = -2147483643; // stock NULL_BRUSH

		writeRecord(EMR_SETBKMODE, 4);
		write(1);// TRANSPARENT
		writeRecord(EMR_SETTEXTALIGN, 4);
		write(0x18); // TA_BASELINE | TA_LEFT
	}


	protected void writeHeader() {
		// Payload of 80 bytes: bounds 16, frame 16, signature, version, nBytes and nRecords 16,
		// handles and reserved 4, description and palette fields 12, device size 8, millimetre
		// size 8.
		writeRecord(EMR_HEADER, 80);

		write(0);//rcl Bounds
		write(0);//rcl Bounds
		write(m_iWidth);//rcl Bounds
		write(m_iHeight);//rcl Bounds

		// Frame is in hundredths of a millimetre: pixels divided by dots per inch times 2540, so
		// 96 pixels at 96 dpi gives 2540; adding 0.5 before truncation rounds positive values.
		int widthTenth = (int)(m_iWidth * 2540.0 / getResolutionX() + 0.5);
		int heightTenth = (int)(m_iHeight * 2540.0 / getResolutionY() + 0.5);

		write(0);//rcl Frame
		write(0);//rcl Frame
		write(widthTenth);//rcl Frame
		write(heightTenth);//rcl Frame

		write(0x464D4520);                                    // ENHMETA_SIGNATURE
		write(0x00010000);                                    // Version
		write(0);                                             // nBytes
		write(0);                                             // nRecords
		// Provisional counts; getBytes rewrites nBytes, nRecords and nHandles once drawing is
		// finished, and the +1 covers the reserved handle index zero.
		write((short)(m_iNumObject + 1));					  // nHandles
		write((short)0);                                      // unused
		write(0);                                             // nDescription
		write(0);                                             // offDescription
		write(0);                                             // nPalEntries

		write(1600);                                          // szlDevice.cx
		write(1200);                                          // szlDevice.cy
		// Millimetre size of the 1600 by 1200 reference device at this resolution (1600 times 25.4
		// is 40640); at 96 dpi this gives 423 and 318.
		write((int)(40640.0 / getResolutionX() + 0.5));       // szlMillimeters.cx
		write((int)(30480.0 / getResolutionY() + 0.5));       // szlMillimeters.cy
	}


	public byte[] getBytes() {
		// Frees the brush object before the end record, or only reserves a handle slot if no brush
		// object was ever made, so the slot count stays consistent.
		deleteBrush();

		// End record with no palette: nPalEntries 0, offPalEntries 16, and nSizeLast 20, the full
		// size of this record.
		writeRecord(EMR_EOF, 12);
		write(0);
		write(16);
		write(20);

		// fill header with actual data
		seek(48);

		// The end record is already written, so the byte count and record count both include it.
		write(getByteCount());
		write(m_iNumRecs);
		write((short)(m_iNumObject + 1));

		return super.getBytes();
	}


	// /////////////////////////////////////////////////////////////////////////
	// Clipping
	//

	public void setClipRect(int x, int y, int width, int height) {
		super.setClipRect(x, y, width, height);
	}


	public void setXORMode() {
	}


	public void setPaintMode() {
	}


	// /////////////////////////////////////////////////////////////////////////
	// Drawing attributes
	//

	protected void writeRecord(int iType, int iSize) {
		// Every record written through here is counted, the header included, and getBytes stores
		// that count as nRecords.
		m_iNumRecs++;

		write(iType);
		// The size field covers the type and size fields too, so a 4-byte payload such as select
		// object gives 12.
		write(iSize + 8);
	}


	private void selectObject(int i) {
		writeRecord(EMR_SELECTOBJECT, 4);
		write(i);
	}


	private void deleteObject(int i) {
		writeRecord(EMR_DELETEOBJECT, 4);
		write(i);
	}


	/**
	 * Number of handle slots handed out; brush, pen and font each take one slot the first time
	 * they are needed and keep it.
	 */
	protected int m_iNumObject = 0;

	private int m_iBrushObject = 0;
	private int m_iPenObject = 0;
	private int m_iFontObject = 0;


	private void deleteBrush() {
		// The first call only reserves a slot; later calls deselect the old brush and delete it so
		// the same index can be created again.
		if (m_iBrushObject == 0) {
			m_iBrushObject = ++m_iNumObject;
		} else {
			selectNullBrush();
			deleteObject(m_iBrushObject);
		}
	}


	private static int getRed(int rgb) {
		return (rgb >> 16) & 0xFF;
	}


	private static int getGreen(int rgb) {
		return (rgb >> 8) & 0xFF;
	}


	private static int getBlue(int rgb) {
		return rgb & 0xFF;
	}


	private void writeColor(int rgb) {
		// Reorders 0xRRGGBB into the EMF colour layout 0x00BBGGRR, so 0x123456 is written as
		// 0x563412.
		write(getBlue(rgb) << 16 | getGreen(rgb) << 8 | getRed(rgb));
	}


	protected Brush writeBrush() {
		// Returns null when the brush is not a Brush or is neither hollow nor solid, and then no
		// record is written.
		AbstractBrush abstractBrush = updateBrush();

		if (abstractBrush instanceof Brush) {
			Brush brush = (Brush)abstractBrush;
			if (brush.isHollow()) {
				m_iCurBrush = -2147483643; // stock NULL_BRUSH
				selectObject(m_iCurBrush);
				return brush;
			}
			if (brush.isSolid()) {
				int rgb = getColor(brush.getFillColor());
				int r = (rgb >> 16) & 0xff;
				int g = (rgb >> 8) & 0xff;
				int b = rgb & 0xff;
				// Pure black and pure white use stock brushes, so no object is created and the
				// slot is left as it was.
				if (r == 0 && g == 0 && b == 0) {
					m_iCurBrush = -2147483644; // stock BLACK_BRUSH
				} else if (r == 255 && g == 255 && b == 255) {
					m_iCurBrush = Integer.MIN_VALUE; // stock WHITE_BRUSH
				} else {
					// The brush slot index is reused, so the previous brush object must be deleted
					// before a new one is created with that index.
					deleteBrush();

					// Payload is the handle index plus the 12-byte logical brush of style, colour
					// and hatch.
					writeRecord(EMR_CREATEBRUSHINDIRECT, 16);

					write(m_iBrushObject);
					write(0); // BS_SOLID
					writeColor(rgb);
					write(0); // lbHatch

					m_iCurBrush = m_iBrushObject;
				}
				selectObject(m_iCurBrush);
				return brush;
			}
		}
		return null;
	}


	private void deletePen() {
		if (m_iPenObject == 0) {
			m_iPenObject = ++m_iNumObject;
		} else {
			selectNullPen(false);
			deleteObject(m_iPenObject);
		}
	}


	protected Pen writePen() {
		AbstractPen abstractPen = updatePen();
		if (abstractPen instanceof Pen) {
			Pen pen = (Pen)abstractPen;
			if (pen.isNull()) {
				// Forcing stores the null pen as current, so a later fill method reselects the
				// null pen rather than an older pen object.
				selectNullPen(true);
				return pen;
			}
			// draw a pen
			int rgb = getColor(pen.getColor());

			deletePen();
			// Payload of 20 bytes: handle index, style, width as an x and y pair, and colour.
			writeRecord(EMR_CREATEPEN, 20);

			write(m_iPenObject);
			if (pen.isSolid()) {
				write(0); // PS_SOLID
			} else {
				// Style codes are mapped in pairs onto the four dashed EMF styles; the solid case
				// is handled above.
				switch (pen.getStyle()) {
				case 2:
				case 3:
					write(2); // PS_DOT
					break;
				case 4:
				case 6:
					write(1); // PS_DASH
					break;
				case 5:
				case 7:
					write(3); // PS_DASHDOT
					break;
				case 8:
				case 9:
					write(4); // PS_DASHDOTDOT
					break;
				}
			}

			// Weight is given in twips and converted to device units; anything under one unit
			// becomes 1 so thin lines still draw.
			int width = twips2DeviceX(pen.getWeight());
			if (width < 1) {
				width = 1;
			}
			write(width);
			write(width);

			writeColor(rgb);

			// Remembered so fill-only methods can reselect this pen after drawing with the null
			// pen.
			m_iCurPen = m_iPenObject;

			selectObject(m_iCurPen);
			return pen;
		}
		return null;
	}


	private void deleteFont() {
		if (m_iFontObject == 0) {
			m_iFontObject = ++m_iNumObject;
		} else {
			// The font object is deselected by selecting the stock system font before it is
			// deleted.
			selectObject(-2147483635); // stock SYSTEM_FONT
			deleteObject(m_iFontObject);
		}
	}


	private int m_iTextColor = 0;


	private void writeTextColor(int rgb) {
		// Only changes are written; since the cache starts at 0, a first request for colour 0
		// writes nothing.
		if (rgb != m_iTextColor) {
			m_iTextColor = rgb;
			writeRecord(EMR_SETTEXTCOLOR, 4);
			writeColor(rgb);
		}
	}

	private int m_iCurrRot = 0;

	protected AbstractFont writeFont(int rot) {
		AbstractFont abstractFont = updateFont();
		if (abstractFont != null) {
			writeTextColor(getColor(abstractFont.getColor()));
		}
		// A new font object is made when updateFont reports a font, or when only the rotation
		// changed, in which case the current font is fetched and rebuilt at the new angle.
		if ((abstractFont != null) || rot != m_iCurrRot) {
			m_iCurrRot = rot;

			deleteFont();
			if (abstractFont == null) {
				abstractFont = getCurrentFont(new Font(this));
			}

			// The 324-byte payload is the handle index followed by the extended logical font:
			// fixed fields, three UTF-16 name fields, version and match fields, and padding.
			writeRecord(EMR_EXTCREATEFONTINDIRECTW, 324);

			write(m_iFontObject);
			// A negative height asks for character height rather than cell height, in device units
			// converted from twips.
			write(-twips2DeviceY(abstractFont.getHeightTwips()));// lfHeight
			write(0);// lfWidth
			// Rotation arrives in tenths of a degree and is negated, so 900 from drawText becomes
			// an escapement of -900.
			write(-rot);// lfEscapement
			write(-rot);// lfOrientation
			write(abstractFont.isBold() ? 700 : 400);  // lfWeight
			write((byte)(abstractFont.isItalic() ? 1 : 0));// lfItalic
			write((byte)0);// lfUnderline
			write((byte)0);// lfStrikeOut
			write((byte)1);// lfCharSet
			write((byte)0);// lfOutPrecision
			write((byte)0);// lfClipPrecision
			write((byte)0);// lfQuality
			write((byte)0);// lfPitchAndFamily
			writeUnicode(abstractFont.getName(), 32);// lfFaceName
			writeUnicode("", 64);// lfFamilyName
			writeUnicode("", 32);// lfStyle
			write(0);// lfVersion
			write(0);// lfStyleSize
			write(0);// lfMatch
			write(0);// lfReserved
			write((byte)0, 4);// Extended
			write(0);// Panose
			write((byte)0, 10);// Extended space
			write((byte)0, 2);// Extended space

			selectObject(m_iFontObject);
		}
		return abstractFont;
	}


	// /////////////////////////////////////////////////////////////////////////
	// Drawing
	//

	private void writeRect(int iType, int iExtra, int x, int y, int w, int h) {
		// iExtra is the size of any fields a caller appends after the rectangle, such as arc
		// endpoints or polygon points.
		writeRecord(iType, 16 + iExtra);

		write(x);
		write(y);
		// Width and height become inclusive corners: x 10 with w 5 gives a right edge of 14.
		write(x + w - 1);
		write(y + h - 1);
	}


	private void writeRect(int iType, int x, int y, int w, int h) {
		writeRect(iType, 0, x, y, w, h);
	}


	private void writeRect(int x, int y, int w, int h) {
		writeRect(EMR_RECTANGLE, x, y, w, h);
	}

	private int m_iCurPen = 0;

	protected void selectNullPen(boolean force) {
		selectObject(-2147483640); // stock NULL_PEN
		if (force) {
			m_iCurPen = -2147483640;
		}
	}

	private int m_iCurBrush = 0;

	protected void selectNullBrush() {
		selectObject(-2147483643); // stock NULL_BRUSH
	}


	public void fillRect(int x, int y, int w, int h) {
		writeBrush();
		// The null pen is selected without forcing, so m_iCurPen still holds the pen to restore
		// after the interior is drawn.
		selectNullPen(false);
		writeRect(x, y, w, h);
		if (m_iCurPen != 0) {
			selectObject(m_iCurPen);
		}
	}


	public void fillRect(int x1, int y1, int x2, int y2, int emuWidth, int emuHeight) {
		// Corners are normalised before drawing, so (30,40)-(10,20) becomes x 10, y 20, w 20, h
		// 20; the two size arguments are not used.
		fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}


	public void rectangle(int x, int y, int w, int h) {
		// Nothing is written when the brush is hollow and the pen is null, since such a shape
		// draws nothing.
		if (!m_curBrush.isHollow() || !m_curPen.isNull()) {
			writeBrush();
			writePen();
			writeRect(x, y, w, h);
		}
	}


	public void rectangle(int x1, int y1, int x2, int y2, int emuWidth, int emuHeight) {
		rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}


	public void frameRect(int x, int y, int w, int h) {
		writePen();
		// The null brush is selected for this shape only; m_iCurBrush is reselected afterwards.
		selectNullBrush();
		writeRect(x, y, w, h);
		if (m_iCurBrush != 0) {
			selectObject(m_iCurBrush);
		}
	}

	private int m_iOrgX = 0;
	private int m_iOrgY = 0;


	public void translate(int dx, int dy) {
		// the accumulated offset is written as an absolute window origin
		writeRecord(EMR_SETWINDOWORGEX, 8);
		m_iOrgX += dx;
		m_iOrgY += dy;
		write(-m_iOrgX);
		write(-m_iOrgY);
	}


	private void writeArc(int x, int y, int w, int h, int iStart, int iArc) {
		writePieArcChord(EMR_ARC, x, y, w, h, iStart, iArc);
	}


	public void fillArc(int x, int y, int w, int h, int iStart, int iArc) {
		writeBrush();
		selectNullPen(false);
		// Filling uses the pie record, so the filled area is the wedge from the centre rather than
		// a chord.
		writePie(x, y, w, h, iStart, iArc);
		if (m_iCurPen != 0) {
			selectObject(m_iCurPen);
		}
	}


	public void frameArc(int x, int y, int w, int h, int iStart, int iArc) {
		writePen();
		selectNullBrush();
		// Framing uses the arc record, which strokes only the curve with no edges back to the
		// centre.
		writeArc(x, y, w, h, iStart, iArc);
		if (m_iCurBrush != 0) {
			selectObject(m_iCurBrush);
		}
	}

	public void arc(int x, int y, int w, int h, int iStart, int iArc) {
		if (!m_curBrush.isHollow() || !m_curPen.isNull()) {
			writeBrush();
			writePen();
			writeArc(x, y, w, h, iStart, iArc);
		}
	}


	public void fillOval(int x, int y, int w, int h) {
		writeBrush();
		selectNullPen(false);
		writeRect(EMR_ELLIPSE, x, y, w, h);
		if (m_iCurPen != 0) {
			selectObject(m_iCurPen);
		}
	}


	public void frameOval(int x, int y, int w, int h) {
		writePen();
		selectNullBrush();
		writeRect(EMR_ELLIPSE, x, y, w, h);
		if (m_iCurBrush != 0) {
			selectObject(m_iCurBrush);
		}
	}


	public void oval(int x, int y, int w, int h) {
		if (!m_curBrush.isHollow() || !m_curPen.isNull()) {
			writeBrush();
			writePen();
			writeRect(EMR_ELLIPSE, x, y, w, h);
		}
	}


	public void saveClipArea() {
	}


	public void restoreClipArea() {
	}


	public void clip(int[] x_pts, int[] y_pts, int n_pts) {
	}


	protected void writePolygon(int code16, int code32, int[] xPoints, int[] yPoints, int offset, int length) {
		// The bounding box starts from the first point, so length must be at least 1; the else-if
		// is enough because the first point already sets both minimum and maximum.
		int xMin = xPoints[offset];
		int yMin = yPoints[offset];
		int xMax = xPoints[offset];
		int yMax = yPoints[offset];
		for (int i = 1; i < length; ++i) {
			int x = xPoints[offset + i];
			if (x < xMin)
				xMin = x;
			else
				if (x > xMax)
					xMax = x;
			int y = yPoints[offset + i];
			if (y < yMin)
				yMin = y;
			else
				if (y > yMax)
					yMax = y;
		}
		int w = xMax - xMin + 1;
		int h = yMax - yMin + 1;

		// 16 bit points only when every coordinate fits into a short
		if (xMin < -0x8000 || xMax > 0x7FFF || yMin < -0x8000 || yMax > 0x7FFF) {
			writeRect(code32, 4 + (length << 3), xMin, yMin, w, h);
			write(length);
			for (int i = 0; i < length; i++) {
				write(xPoints[offset + i]);
				write(yPoints[offset + i]);
			}
		} else {
			// Payload is bounds 16 plus count 4 plus 4 bytes per point: three points give 32, a
			// 40-byte record.
			writeRect(code16, 4 + (length << 2), xMin, yMin, w, h);
			write(length);
			for (int i = 0; i < length; i++) {
				write((short)xPoints[offset + i]);
				write((short)yPoints[offset + i]);
			}
		}
	}


	public void fillPolygon(int[] x, int[] y, int offset, int n) {
		writeBrush();
		// Only the interior is drawn; the remembered pen is reselected afterwards.
		selectNullPen(false);
		writePolygon(EMR_POLYGON16, EMR_POLYGON, x, y, offset, n);
		if (m_iCurPen != 0) {
			selectObject(m_iCurPen);
		}
	}


	public void polyLine(int[] x, int[] y, int n) {
		writePen();
		selectNullBrush();
		writePolygon(EMR_POLYLINE16, EMR_POLYLINE, x, y, 0, n);
		if (m_iCurBrush != 0) {
			selectObject(m_iCurBrush);
		}
	}


	public void polygon(int[] x, int[] y, int n) {
		if (!m_curBrush.isHollow() || !m_curPen.isNull()) {
			writeBrush();
			writePen();
			writePolygon(EMR_POLYGON16, EMR_POLYGON, x, y, 0, n);
		}
	}


	public void fillPolygon(Polygon polygon) {
		fillPolygon(polygon.xpoints, polygon.ypoints, polygon.npoints);
	}


	public void framePolygon(Polygon polygon) {
		polyLine(polygon.xpoints, polygon.ypoints, polygon.npoints);
	}


	public void polygon(Polygon polygon) {
		polygon(polygon.xpoints, polygon.ypoints, polygon.npoints);
	}


	public void line(int x1, int y1, int x2, int y2) {
		writePen();

		// A move record then a line-to record, both stroked with the pen written just above.
		writeRecord(EMR_MOVETOEX, 8);
		write(x1);
		write(y1);

		writeRecord(EMR_LINETO, 8);
		write(x2);
		write(y2);

	}


	private static int getNumExtra(int numBytes) {
		// Bytes needed to reach the next 4-byte boundary: 6 bytes need 2, and 8 need none.
		int numExtra = numBytes % 4;

		if (numExtra != 0) {
			numExtra = 4 - numExtra;
		}

		return numExtra;
	}


	protected void writeText(char[] d, int offset, int length, int x, int y, int iOrient) {
		writeFont(iOrient);

		// UTF-16 bytes including the terminating zero: three characters give 8 bytes and two give
		// 6, padded to 8.
		int numBytes = (length + 1) << 1;
		int numExtra = getNumExtra(numBytes);

		// 68 bytes cover bounds, mode, scales and the text fields before the string; the string,
		// its padding and a 4-byte advance per character follow.
		writeRecord(EMR_EXTTEXTOUTW, 68 + numBytes + numExtra + (length << 2));

		write(0);// rclBounds
		// Bounds are relative to the text origin: top at minus the ascent, right at the text
		// width, not offset by x and y.
		write(-getTextAscent());// rclBounds
		write(getTextWidth(d, offset, length));// rclBounds
		write(0);// rclBounds

		write(2);// iGrMode
		write(0f);// xScale
		write(0f);// yScale

		write(x);// emrtext ptlReference
		write(y);// emrtext ptlReference

		write(length);// emrtext nChars
		// The string starts at 76, the 68 fixed payload bytes plus the 8-byte record header.
		write(76);// emrtext offString
		// Five zero ints fill the options field and the 16-byte clip rectangle.
		write(0, 5);// emrtext Extended

		// Advances start right after the padded string, for example 76 + 8 + 0 = 84 for three
		// characters.
		write((76 + numBytes + numExtra));// emrtext offDx
		for (int i = 0; i < length; i++) {
			write((short)d[i + offset]);// emrtext dstring
		}
		write((short)0);
		if (numExtra != 0) {
			write((byte)0, numExtra);// alignment
		}
		for (int i = 0; i < length; i++) {
			write(getTextWidth(d[i + offset]));// emrtext dx
		}
	}


	public void drawText(char[] d, int offset, int length, int x, int y) {
		writeText(d, offset, length, x, y, 0);
	}


	public void drawText(char[] d, int offset, int length, int x, int y, double radians) {
		// Radians become tenths of a degree for the font, so pi/6 gives 300.
		writeText(d, offset, length, x, y, round(radians * 1800.0 / Math.PI));
	}


	protected static double getRadians(double deg) {
		return deg * Math.PI / 180.0;
	}


	private void writePieArcChord(int iType, double x, double y, double w, double h, double start, double arc) {
		// The rectangle is rounded and then made inclusive by writeRect, while the endpoints below
		// use the unrounded size; the 16 extra bytes hold the start and end points.
		writeRect(iType, 16, round(x), round(y), round(w), round(h));

		// arc specific stuff...

		double radiusX = w / 2.0;
		double radiusY = h / 2.0;
		double centerX = x + radiusX;
		double centerY = y + radiusY;

		// start and arc are taken as degrees, and the end angle is start plus arc.
		double startRad = getRadians(start);
		double endRad = getRadians(start + arc);

		int startX = round(centerX + radiusX * Math.cos(startRad));
		// y is subtracted because device y grows downward, so positive angles turn
		// counterclockwise on screen: a 100 by 100 box at 0,0 with start 0 and arc 90 gives start
		// (100,50) and end (50,0).
		int startY = round(centerY - radiusY * Math.sin(startRad));
		int endX = round(centerX + radiusX * Math.cos(endRad));
		int endY = round(centerY - radiusY * Math.sin(endRad));

		write(startX);
		write(startY);
		write(endX);
		write(endY);
	}


	public void writePie(double x, double y, double w, double h, double start, double arc) {				
		writePieArcChord(EMR_PIE, x, y, w, h, start, arc);
	}


	public void fillPieSlice(double x, double y, double w, double h, double start, double arc) {
		writeBrush();
		// Non-forced null pen: m_iCurPen keeps the pen that is reselected once the wedge is
		// filled.
		selectNullPen(false);
		writePie(x, y, w, h, start, arc);
		if (m_iCurPen != 0) {
			selectObject(m_iCurPen);
		}
	}


	public void framePieSlice(double x, double y, double w, double h, double start, double arc) {
		writePen();
		selectNullBrush();
		// The pie record is drawn with the null brush, so only the outline and the two edges to
		// the centre show.
		writePie(x, y, w, h, start, arc);
		if (m_iCurBrush != 0) {
			selectObject(m_iCurBrush);
		}
	}


	public void pieSlice(double x, double y, double w, double h, double start, double arc) {
		// Skipped when both brush and pen would draw nothing; otherwise both are brought up to
		// date before the pie record.
		if (!m_curBrush.isHollow() || !m_curPen.isNull()) {
			writeBrush();
			writePen();
			writePie(x, y, w, h, start, arc);
		}
	}

}
