/*
 * Abstract drawing context that builds shapes, 3D borders, clipping helpers, unit conversions and
 * multi-line text layout on top of primitives that subclasses implement, such as fillRect,
 * frameRect, drawText and setClipRect. Twips become device pixels through a resolution multiplied
 * by a zoom percentage. The window and viewport origins are folded into one translation of the
 * subclass transform. A current brush, pen and font are kept; composite shapes fill only when the
 * brush is not hollow and frame only when the pen is not null. init has to run before drawing,
 * since it creates the brush, pen and font that most methods use.
 */
package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.Adapter;
import com.f1j.util.CharBuffer;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.Obj;

public abstract class DC {
	/**
	 * Constant switch tested by the saveClip overloads and restoreClip; while it is true those
	 * calls go straight to saveClipArea, setClipRect and restoreClipArea.
	 */
	private static final boolean m_bDoClipping = true;

	public DC m_next;

	/**
	 * Bit flags for the nFormat word of drawText; of these, drawText in this class tests only
	 * WORDBREAK, CALCRECT, CALCWIDTH, VCENTER, BOTTOM, CENTER, RIGHT and JUSTIFY, and bits 32 and
	 * up are left for the rotation and indent bytes below.
	 */
	public static final long LEFT = (1L << 0);
	public static final long CENTER = (1L << 1);
	public static final long RIGHT = (1L << 2);
	public static final long JUSTIFY = (1L << 3);
	public static final long TOP = (1L << 4);
	public static final long VCENTER = (1L << 5);
	public static final long BOTTOM = (1L << 6);
	public static final long SINGLELINE = (1L << 7);
	public static final long WORDBREAK = (1L << 8);
	public static final long CALCRECT = (1L << 9);
	public static final long CLIPRECT = (1L << 10);
	public static final long CALCWIDTH = (1L << 11);
	public static final long CALCWIDTHONLY = (1L << 12);
	public static final long CALCWIDTHTHENHEIGHT = (1L << 13);
	public static final long CALCHEIGHTONLY = (1L << 14);
	public static final long CALCHEIGHTTHENWIDTH = (1L << 15);
	public static final long CALCBESTFITWIDTH = (1L << 24);
	public static final long CALCBESTFITHEIGHT = (1L << 25);
	public static final long CALCBESTFITRECT = (1L << 26);
	public static final long ADJUSTTOPLINE = (1L << 27);
	public static final long LTRREADING = (1L << 28);
	public static final long RTLREADING = (1L << 29);
	public static final long ELLIPSES = (1L << 30);
	/**
	 * Rotation lives in bits 32 to 39 and indent in bits 40 to 47, each a single byte above all
	 * the flag bits, so the three parts of a format word never overlap.
	 */
	public static final long ROTATIONSHIFT = 0x20;
	public static final long ROTATIONMASK = (0xFFL << ROTATIONSHIFT);
	public static final long INDENTSHIFT = 0x28;
	public static final long INDENTMASK = (0xFFL << INDENTSHIFT);
	/**
	 * The stored rotation byte is the angle plus 91, as getRotationValue computes it: NOROTATION
	 * equals getRotationValue(0), CLOCKWISE (byte 1) equals getRotationValue(-90),
	 * COUNTERCLOCKWISE (181) equals getRotationValue(90), and TOP2BOTTOM (182) is what
	 * getRotationValue(91) produces.
	 */
	public static final long NOROTATION = (0x5BL << ROTATIONSHIFT);
	public static final long TOP2BOTTOM = (0xB6L << ROTATIONSHIFT);
	public static final long COUNTERCLOCKWISE = (0xB5L << ROTATIONSHIFT);
	public static final long CLOCKWISE = (1L << ROTATIONSHIFT);

	/**
	 * Encodes degrees into the rotation byte of a format word; adding 91 after clamping keeps the
	 * stored byte between 1 and 182, so it is never negative and fits ROTATIONMASK.
	 */
	public static long getRotationValue(int iRotation) {
		// 91 is kept as is; other rotations are clamped to -90..90
		if (iRotation != 0x5B) {
			if (iRotation < -90) {
				iRotation = -90;
			} else if (iRotation > 90) {
				iRotation = 90;
			}
		}
		// Example: 45 becomes 136, so the result is 136L << 32; 120 is first clamped to 90 and
		// stored as 181.
		iRotation += 0x5B;

		return ((long) iRotation) << ROTATIONSHIFT;
	}

	/**
	 * No range check is applied, so only indents 0..255 stay inside INDENTMASK; larger values
	 * spill into higher bits.
	 */
	public static long getIndentValue(int iIndent) {
		return ((long) iIndent) << INDENTSHIFT;
	}

	// Raster Ops
	public static final int WHITENESS = 0x0;
	public static final int BLACKNESS = 0x1;
	public static final int PATCOPY = 0x2;

	// Graphics Adapter

	protected Adapter m_Adapter;

	public Adapter getAdapter() {
		return m_Adapter;
	}

	protected boolean m_bDisposeOfGraphics;

	// Status Flags

	protected int m_iFlags = 0x0;

	/**
	 * Bits of m_iFlags: ISPRINTING and CANROTATETEXT are switched by setPrinting and
	 * setTextRotate, while ALWAYSCOMPLEXTEXT is set only by init, from the group's locale and
	 * digit substitution.
	 */
	public static final int ISPRINTING = 0x1;
	public static final int CANROTATETEXT = 0x2;
	public static final int ALWAYSCOMPLEXTEXT = 0x4;

	/**
	 * Resets the context for a new target: flags cleared, fresh pen, brush and font, scale 100,
	 * unknown resolution, origins and pen position at zero, and cached font settings cleared so
	 * the next setFont reloads. The group must not be null, since its locale is read right away.
	 */
	public void init(Object graphics, Object component, Adapter adapter, boolean bDisposeOfGraphics, Group group) {
		m_bDisposeOfGraphics = bDisposeOfGraphics;
		m_Adapter = adapter;
		m_iFlags = 0x0;

		// The m_cur fields point at the owned m_pen and m_brush, which setPen and setFill later
		// change in place; before init these are null, so no drawing call may come first.
		m_curPen = m_pen = new Pen();
		m_curBrush = m_brush = new Brush();
		m_curFont = new Font(group);
		// Both setters recompute the logical resolution; with the raw resolution at -1 and scale
		// 100 it stays -1 until a real pixel resolution is given.
		setScale(100);
		setPixelRes(-1.0, -1.0);
		m_iLineY = 0;
		m_iLineX = 0;
		m_iViewportOrgY = 0;
		m_iViewportOrgX = 0;
		m_iWindowOrgY = 0;
		m_iWindowOrgX = 0;
		m_iOrgY = 0;
		m_iOrgX = 0;
		// -1 means no font loaded yet: getFontRes and getFontScale then fall back to getLogPixelsY
		// and 100, and setFont sees any font as a change.
		m_iFontRes = -1;
		m_iFontScale = -1;

		m_imageMap = null;
		m_group = group;
		assert m_group != null;
		// Only the low 11 bits of the UI locale are compared; value 50 with a nonzero digit
		// substitution sets ALWAYSCOMPLEXTEXT, and every other case leaves the flags at zero.
		switch (group.getUILocale() & 0x7FF) {
		case 50:
			if (group.getDigitSubstitution() != 0) {
				m_iFlags |= ALWAYSCOMPLEXTEXT;
			}
			break;
		}

	}

	public void setPrinting(boolean bPrinting) {
		if (bPrinting) {
			m_iFlags |= ISPRINTING;
		} else {
			m_iFlags &= ~ISPRINTING;
		}
	}

	/**
	 * Only the angled drawChars reads this flag; while it is clear, text asked for at an angle is
	 * drawn horizontally instead.
	 */
	public void setTextRotate(boolean bCanRotateText) {
		if (bCanRotateText) {
			m_iFlags |= CANROTATETEXT;
		} else {
			m_iFlags &= ~CANROTATETEXT;
		}
	}

	public boolean canRotateText() {
		return (m_iFlags & CANROTATETEXT) != 0;
	}

	/**
	 * Clears the pen, brush and font references but leaves m_brush, the group and the adapter set;
	 * any later drawing that tests the current brush or pen throws NullPointerException until init
	 * runs again.
	 */
	public void dispose() {
		m_pen = null;
		m_curPen = null;
		m_curBrush = null;
		m_curFont = null;
	}

	/**
	 * Shifts the subclass transform by reading it, translating it and writing it back, so
	 * getTransform must return a non-null object; when isDefaultInfo is true nothing moves.
	 */
	public void translate(int dx, int dy) {
		if (!isDefaultInfo()) {
			Transform transform = getTransform();
			assert transform != null;
			transform.translate(dx, dy);
			setTransform(transform);
		}
	}

	public abstract void setXORMode();

	public abstract void setPaintMode();

	public abstract void fillRect(int x, int y, int w, int h);

	public abstract void fillRect(int x, int y, int w, int h, int arcWidth, int arcHeight);

	public abstract void frameRect(int x, int y, int w, int h);

	public abstract void fillArc(int x, int y, int w, int h, int baseArc, int sweepArc);

	public abstract void frameArc(int x, int y, int w, int h, int baseArc, int sweepArc);

	public abstract void fillOval(int x, int y, int w, int h);

	public abstract void frameOval(int x, int y, int w, int h);

	public abstract void setClipRect(int x, int y, int w, int h);

	public abstract Rectangle getClipBounds();
	
	public abstract void saveClipArea();

	public abstract void restoreClipArea();
	
	/**
	 * Starts at index 0 of both coordinate arrays.
	 */
	public final void fillPolygon(int xPoints[], int yPoints[], int nPoints) {
		fillPolygon(xPoints, yPoints, 0, nPoints);
	}

	public abstract void fillPolygon(int xPoints[], int yPoints[], int iStartIndex, int nPoints);

	public abstract void fillPolygon(Polygon polygon);

	public abstract void framePolygon(Polygon polygon);

	public abstract void line(int x1, int y1, int x2, int y2);

	public abstract void polyLine(int xPoints[], int yPoints[], int nPoints);

	public abstract int getAverageCharWidth();

	public abstract int getTextWidth(String str);

	public abstract int getTextWidth(char str[], int offset, int length);

	public abstract int getTextWidthWithRotation(char str[], int offset, int length, int iRotation);

	public abstract int getTextWidth(char c);

	public abstract int getTextHeight();

	public abstract int getTextAscent();

	public abstract int getLeading();

	public abstract void drawText(char data[], int offset, int length, int x, int y);

	public abstract void drawText(char data[], int offset, int length, int x, int y, double angle);

	public abstract int getTextDescent();

	public abstract void copyArea(int x, int y, int w, int h, int dx, int dy);

	public abstract Object getGraphics();

	protected abstract void setFnt(AbstractFont font, int iFontScale, int iFontRes);

	public abstract DC createBufferedImageDC();

	public abstract Transform getTransform();

	public abstract Transform setTransform(Transform transform);

	public abstract float getOpacity();

	public abstract float setOpacity(float fSetOpacity);

	public abstract short getAntialiasing();

	public abstract short setAntialiasing(short iSetAntialiasing);

	/**
	 * Values exchanged with getAntialiasing and setAntialiasing; eAntialiasDefault answers false
	 * to both isAntialiasingOff and isAntialiasingOn.
	 */
	public static final short eAntialiasOff = 0;
	public static final short eAntialiasOn = 1;
	public static final short eAntialiasDefault = 2;

	public abstract void drawImage(Image image, Rect rect);

	public abstract void drawImage(byte[] jpegSrc32, Rect dst);

	public abstract void drawIcon(Icon icon, int x, int y);

	//
	// Transform coordinates
	//

	private int m_iScale = 100;

	/**
	 * Percentage zoom, 100 meaning none; setting it at once rescales the logical resolution that
	 * every twips and device conversion uses.
	 */
	public void setScale(int iScale) {
		m_iScale = iScale;
		updateLogicalResolution();
	}

	public int getScale() {
		return m_iScale;
	}

	/**
	 * Raw values are pixels per inch as given to setPixelRes, which follows from dividing twips by
	 * 1440 and points by 72; the logical pair is the raw pair times scale/100 and is what
	 * conversions use.
	 */
	private double m_dResX = -1.0, m_dResY = -1.0;
	private double m_dLogResX = -1.0, m_dLogResY = -1.0;

	public void setPixelRes(double dResX, double dResY) {
		m_dResX = dResX;
		m_dResY = dResY;
		updateLogicalResolution();
	}

	/**
	 * Must run after any change of scale or raw resolution, or conversions keep stale values;
	 * example: 96 dpi at scale 150 gives a logical 144.
	 */
	private void updateLogicalResolution() {
		m_dLogResX = scale(m_dResX, m_iScale);
		m_dLogResY = scale(m_dResY, m_iScale);
	}

	// Twips to device (adjusted by scale)
	public int twips2DeviceX(int val) {
		// Example: at a logical 96 dpi, 1440 twips map to 96 pixels and 100 twips to 6.67 before
		// rounding.
		return round(twips2DeviceX((double) val));
	}

	public int twips2DeviceY(int val) {
		return round(twips2DeviceY((double) val));
	}

	/**
	 * Scale 100 returns the value untouched; otherwise it multiplies by iScale/100, so 96 at 125
	 * becomes 120.0.
	 */
	private static double scale(double val, int iScale) {
		return (iScale == 100) ? val : (val * (((double) iScale) / 100.0));
	}

	private static int scaleRound(double val, int iScale) {
		return round(scale(val, iScale));
	}

	/**
	 * Takes an unscaled resolution, converts, applies the scale and rounds once at the end;
	 * example: 720 twips at 96 dpi and scale 200 give 48.0, then 96.0, then 96.
	 */
	public static int twips2Device(int val, int res, int iScale) {
		return scaleRound(twips2Device(val, res), iScale);
	}

	/**
	 * 1440 twips make one inch, so val/1440 is inches and times pixels per inch gives pixels.
	 */
	private static double twips2Device(double val, double res) {
		return (val / 1440.0) * res;
	}

	public double twips2DeviceX(double val) {
		return twips2Device(val, m_dLogResX);
	}

	public double twips2DeviceY(double val) {
		return twips2Device(val, m_dLogResY);
	}

	/**
	 * Most integer conversions here route through this one rounding routine of the utility
	 * library, so it decides every converted pixel position.
	 */
	public static int round(double val) {
		return com.obvivio.util.Math.roundInt(val);
	}

	// Device to Twips (adjusted by scale)
	public int device2TwipsX(int val) {
		return round(device2TwipsX((double) val));
	}

	public int device2TwipsY(int val) {
		return round(device2TwipsY((double) val));
	}

	/**
	 * Inverse of twips2Device; while the logical resolution is still -1 results come out negative,
	 * and a resolution of 0 gives an infinite or NaN double.
	 */
	private static double device2Twips(double val, double res) {
		return (val / res) * 1440.0;
	}
	
	public double device2TwipsX(double val) {
		return device2Twips(val, m_dLogResX);
	}

	public double device2TwipsY(double val) {
		return device2Twips(val, m_dLogResY);
	}
	
	public int getActualPixelsX() {
		return round(m_dResX); // this is NOT adjusted by scale
	}

	public int getLogPixelsX() {
		return round(m_dLogResX); // this IS adjusted by scale
	}

	public double getResolutionX() { // device resolution
		return m_dResX;
	}

	public double getLogicalResolutionX() { // resolution adjusted by scale
		return m_dLogResX;
	}

	public int getActualPixelsY() {
		return round(m_dResY); // this is NOT adjusted by scale
	}

	public int getLogPixelsY() {
		return round(m_dLogResY); // this IS adjusted by scale
	}

	public double getResolutionY() { // device resolution
		return m_dResY;
	}

	public double getLogicalResolutionY() { // resolution adjusted by scale
		return m_dLogResY;
	}

	/**
	 * Colours are resolved against the adapter's view; drawChars calls this for underline and
	 * strikeout, so the adapter and its view must be set then.
	 */
	public PaletteSource getPaletteSource() {
		assert m_Adapter != null && m_Adapter.getView() != null;
		return m_Adapter.getView();
	}

	/**
	 * Logical pixels per point, a point being 1/72 inch: 144 logical dpi gives 2, while 96 gives
	 * 1.33 before rounding.
	 */
	public int getPixelsPerPointX() {
		return round(m_dLogResX / 72);
	}

	public int getPixelsPerPointY() {
		return round(m_dLogResY / 72);
	}

	/**
	 * Half-point variant, 1/144 inch: 288 logical dpi gives 2.
	 */
	public int getPixelsPerHalfPointX() {
		return round(m_dLogResX / 144);
	}

	public int getPixelsPerHalfPointY() {
		return round(m_dLogResY / 144);
	}

	//
	// Drawing Objects
	//

	protected AbstractBrush m_curBrush;
	/**
	 * Every setFill and setPen in this class loads one of these owned objects and makes it
	 * current, so m_curBrush and m_curPen point at them after any such call.
	 */
	private Brush m_brush;
	protected AbstractPen m_curPen;
	private Pen m_pen;

	/**
	 * The fill and pattern colours are kept, so a following setSolidFill brings back the same
	 * colour.
	 */
	public void setNullFill() {
		// fill style 0: no fill
		setFill(0, m_brush.getFillColor(),
				m_brush.getPatternColor());
	}

	public void setSolidFill() {
		// fill style 1: solid
		setFill(1, m_brush.getFillColor(),
				m_brush.getPatternColor());
	}

	/**
	 * Solid fill in Color1; the pattern colour is carried over from the current brush.
	 */
	public void setFill(ColorImpl Color1) {
		setFill(1, Color1, m_brush.getPatternColor());
	}

	/**
	 * Loads the argument into the owned brush with copy and makes it current; fillWithColor
	 * restores a saved brush through this overload.
	 */
	public void setFill(Brush Brush1) {
		m_brush.copy(Brush1);
		m_curBrush = m_brush;
	}

	public void setFill(int iFillStyle, ColorImpl FillColor, ColorImpl PatternColor) {
		assert iFillStyle != 89;
		m_brush.set(iFillStyle, FillColor, PatternColor, false);
		m_curBrush = m_brush;
	}

	/**
	 * Casts to Brush, so any other AbstractBrush type raises ClassCastException;
	 * setPen(AbstractPen) does the same with Pen.
	 */
	public void setFill(AbstractBrush aBrush) {
		setFill((Brush) aBrush);
	}

	public void setPen(AbstractPen aPen) {
		setPen((Pen) aPen);
	}

	/**
	 * Only style, weight and colour are taken from aPen, and they go into the owned pen.
	 */
	public void setPen(Pen aPen) {
		setPen(aPen.getStyle(), aPen.getWeight(), aPen.getColor());
	}

	public void setNullPen() {
		// pen style 255: no pen
		setPen(255, 0, 0);
	}

	public void setPen(int Color) {
		// pen style 1: solid
		setPen(1, 0, Color);
	}

	public void setPen(int Weight, int Color) {
		setPen(1, Weight, Color);
	}

	/**
	 * Pen.set takes colour before weight, unlike this method; getLineOffsetX converts pen weights
	 * with twips2DeviceX, so weights are treated as twips.
	 */
	public void setPen(int type, int Weight, int Color) {
		m_pen.set(type, Color, Weight, false);
		m_curPen = m_pen;
	}

	//
	// Painting
	//

	public void paint3dRect(int x, int y, int w, int h, boolean bRaised) {
		// Top and left edges
		setFill(bRaised ? UIColor.controlLightHighlight : UIColor.controlDarkShadow);
		// Edges are one-pixel fillRect strips; the top strip takes the full width and the left
		// strip starts one row lower, and the brush stays set to the last edge colour on return.
		fillRect(x, y, w, 1);
		fillRect(x, y + 1, 1, h - 1);

		// Background
		setFill(UIColor.control);
		fillRect(x + 1, y + 1, w - 2, h - 2);

		// Bottom and right edges
		setFill(bRaised ? UIColor.controlDarkShadow : UIColor.controlLightHighlight);
		// Example: x 0, y 0, w 10, h 5 gives top (0,0,10,1), left (0,1,1,4), inside (1,1,8,3),
		// bottom (1,4,9,1) and right (9,1,1,3), so no pixel is painted twice.
		fillRect(x + 1, y + h - 1, w - 1, 1);
		fillRect(x + w - 1, y + 1, 1, h - 2);
	}

	/**
	 * Two-pixel button bevel: outer and inner top/left strips, the interior, then outer and inner
	 * bottom/right strips; the outer bottom and right strips take the full width and height.
	 * Pressed swaps the light and dark tones for flat shadow tones.
	 */
	public void paintChildButton(int x, int y, int w, int h, boolean bPressed) {
		// Outside Rectangle Dark Border
		setFill(bPressed ? UIColor.controlShadow : UIColor.control);
		fillRect(x, y, w - 1, 1);
		fillRect(x, y + 1, 1, h - 2);

		// Light Inner Border
		setFill(bPressed ? UIColor.control : UIColor.controlLightHighlight);
		fillRect(x + 1, y + 1, w - 3, 1);
		fillRect(x + 1, y + 2, 1, h - 4);

		// Background
		setFill(UIColor.control);
		fillRect(x + 2, y + 2, w - 4, h - 4);

		// Outside Rectangle Dark Border
		setFill(bPressed ? UIColor.controlShadow : UIColor.black);
		fillRect(x, y + h - 1, w, 1);
		fillRect(x + w - 1, y, 1, h);

		// Inner Gray Border
		setFill(bPressed ? UIColor.control : UIColor.controlShadow);
		fillRect(x + 1, y + h - 2, w - 2, 1);
		fillRect(x + w - 2, y + 1, 1, h - 2);
	}

	/**
	 * Same order as paint3dRect with an extra inner ring, so the fill area is inset by 2 pixels on
	 * each side; w or h below 4 hand negative sizes to fillRect.
	 */
	public void paintThick3dRect(int x, int y, int w, int h, boolean raised, ColorImpl fillcolor) {
		// Outside Rectangle
		setFill(raised ? UIColor.controlLightHighlight : UIColor.controlDarkShadow);
		fillRect(x, y, w, 1);
		fillRect(x, y + 1, 1, h - 1);

		// Outside Thin Light Border
		setFill(raised ? UIColor.controlHighlight : UIColor.controlShadow);
		fillRect(x + 1, y + 1, w - 2, 1);
		fillRect(x + 1, y + 2, 1, h - 3);

		// Background
		setFill(fillcolor);
		fillRect(x + 2, y + 2, w - 4, h - 4);

		// Outside Rectangle
		setFill(raised ? UIColor.controlDarkShadow : UIColor.controlLightHighlight);
		fillRect(x + 1, y + h - 1, w - 1, 1);
		fillRect(x + w - 1, y + 1, 1, h - 2);

		// Outside Thin Dark border
		setFill(raised ? UIColor.controlShadow : UIColor.controlHighlight);
		fillRect(x + 2, y + h - 2, w - 3, 1);
		fillRect(x + w - 2, y + 2, 1, h - 4);
	}

	public void paintThick3dRect(int x, int y, int w, int h, boolean raised) {
		paintThick3dRect(x, y, w, h, raised, UIColor.control);
	}

	//
	// Drawing
	//

	private int m_iOrgX, m_iOrgY;
	private int m_iWindowOrgX, m_iWindowOrgY;
	private int m_iViewportOrgX, m_iViewportOrgY;

	/**
	 * Folds the three origins into one net offset dx = org - windowOrg + viewportOrg, translates
	 * by it and subtracts it from m_iOrg, so each call translates only by the change. Example:
	 * from zero, setViewportOrg(10, 0) translates by 10 and leaves m_iOrgX at -10;
	 * setViewportOrg(15, 0) then gives -10 - 0 + 15 = 5 more.
	 */
	protected void setOrg() {
		int dx = (m_iOrgX - m_iWindowOrgX) + m_iViewportOrgX;
		int dy = (m_iOrgY - m_iWindowOrgY) + m_iViewportOrgY;
		translate(dx, dy);
		m_iOrgX -= dx;
		m_iOrgY -= dy;
		// The pen position moves back by the same offset so a pending lineTo still ends at the
		// same device spot after the translation.
		m_iLineX -= dx;
		m_iLineY -= dy;
	}

	/**
	 * Absolute setters; offsetWindowOrg and offsetViewportOrg add to the stored values instead,
	 * and the window origin counts against the translation while the viewport origin counts for
	 * it.
	 */
	public void setWindowOrg(int iWindowOrgX, int iWindowOrgY) {
		m_iWindowOrgX = iWindowOrgX;
		m_iWindowOrgY = iWindowOrgY;
		setOrg();
	}

	public void setViewportOrg(int iViewportOrgX, int iViewportOrgY) {
		m_iViewportOrgX = iViewportOrgX;
		m_iViewportOrgY = iViewportOrgY;
		setOrg();
	}

	/**
	 * Fill runs before frame so the outline stays on top; a hollow brush skips the fill and a null
	 * pen skips the frame, the same rule the rectangle, oval, polygon and pieSlice helpers follow.
	 */
	public void arc(int x, int y, int w, int h, int baseArc, int sweepArc) {
		if (!m_curBrush.isHollow())
			fillArc(x, y, w, h, baseArc, sweepArc);
		if (!m_curPen.isNull())
			frameArc(x, y, w, h, baseArc, sweepArc);
	}

	public void rectangle(Rectangle r) {
		rectangle(r.x, r.y, r.width, r.height);
	}

	public void rectangle(int x, int y, int w, int h) {
		if (!m_curBrush.isHollow())
			fillRect(x, y, w, h);

		if (!m_curPen.isNull())
			frameRect(x, y, w, h);
	}

	/**
	 * Corners may come in any order; min and abs normalise them, so left 50 and right 10 give x 10
	 * and width 40. Only the fill gets the rounded corners, the frame is a plain rectangle.
	 */
	public void rectangle(int left, int top, int right, int bottom, int ellipseWidth, int ellipseHeight) {
		if (!m_curBrush.isHollow())
			fillRect(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(bottom - top), ellipseWidth, ellipseHeight);

		if (!m_curPen.isNull())
			frameRect(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(bottom - top));
	}

	public void frameRect(Rectangle r) {
		frameRect(r.x, r.y, r.width, r.height);
	}

	/**
	 * Draws through rectangle in XOR mode, so what inverts depends on the current brush and pen;
	 * paint mode is set afterwards whatever the mode was before.
	 */
	public void invert(int x, int y, int w, int h) {
		setXORMode();
		rectangle(x, y, w, h);
		setPaintMode();
	}

	public void invert(Polygon polygon) {
		setXORMode();
		polygon(polygon);
		setPaintMode();
	}

	public void oval(int x, int y, int w, int h) {
		if (!m_curBrush.isHollow())
			fillOval(x, y, w, h);
		if (!m_curPen.isNull())
			frameOval(x, y, w, h);
	}

	/**
	 * Unlike invert, fills even with a hollow brush and never frames.
	 */
	public void patInvert(int x, int y, int w, int h) {
		setXORMode();
		fillRect(x, y, w, h);
		setPaintMode();
	}

	public void patCopy(int x, int y, int w, int h) {
		if (!m_curBrush.isHollow())
			fillRect(x, y, w, h);
	}

	/**
	 * Scratch brush for fillWithColor, reused to avoid allocating on each call; a nested
	 * fillWithColor would overwrite it.
	 */
	private Brush m_OldBrush = new Brush();

	/**
	 * Saves m_brush, fills with c, then restores through setFill(Brush), so the caller's fill
	 * style and pattern colour are back afterwards.
	 */
	public void fillWithColor(int x, int y, int w, int h, ColorImpl c) {
		m_OldBrush.copy(m_brush);
		setFill(c);
		fillRect(x, y, w, h);
		setFill(m_OldBrush);
	}

	public void blackness(int x, int y, int w, int h) {
		fillWithColor(x, y, w, h, UIColor.black);
	}

	public void whiteness(int x, int y, int w, int h) {
		fillWithColor(x, y, w, h, UIColor.white);
	}

	//
	// Clipping
	//

	public void clip(int left, int top, int right, int bottom) {
		// Converts edges to width and height; reversed edges give negative sizes that are passed
		// on unchanged.
		setClipRect(left, top, right - left, bottom - top);
	}

	public void clip(Rect Rect1) {
		clip(Rect1.left, Rect1.top, Rect1.right, Rect1.bottom);
	}

	public void clip(Rectangle Rect1) {
		setClipRect(Rect1.x, Rect1.y, Rect1.width, Rect1.height);
	}

	/**
	 * The result comes from getClipBounds after the clip is set, not from the arguments, so a
	 * zero-width request returns 2.
	 */
	public int clipEx(int left, int top, int right, int bottom) {
		int iRet;
		setClipRect(left, top, right - left, bottom - top);
		Rectangle r = getClipBounds();
		// 3 when the clip area is not empty, otherwise 2
		iRet = (r.width > 0 && r.height > 0) ? 3 : 2;
		return iRet;
	}

	public int clipEx(Rect Rect1) {
		return clipEx(Rect1.left, Rect1.top, Rect1.right, Rect1.bottom);
	}

	public void saveClip() {
		if (m_bDoClipping)
			saveClipArea();
	}

	public void saveClip(Rect Rect1) {
		if (m_bDoClipping)
			saveClip(Rect1.left, Rect1.top, Rect1.right - Rect1.left, Rect1.bottom - Rect1.top);
	}

	/**
	 * Pushes the current clip and then replaces it; each call needs a matching restoreClip to
	 * bring the saved clip back.
	 */
	public void saveClip(int x, int y, int w, int h) {
		if (m_bDoClipping) {
			saveClipArea();
			setClipRect(x, y, w, h);
		}
	}

	public void restoreClip() {
		if (m_bDoClipping)
			restoreClipArea();
	}

	//
	// Drawing Polygons
	//
	private int m_iPolygonPoints = 0;
	/**
	 * Scratch coordinate arrays shared by the Point-based polygon overloads and clipTab; they only
	 * grow, and only the first m_iPolygonPoints entries are valid.
	 */
	private int m_polygonXPoints[] = null;
	private int m_polygonYPoints[] = null;

	/**
	 * Copies Point objects into the scratch arrays, adding a closing vertex equal to the first
	 * when bClosed; example: 3 closed points give 4 entries, the last repeating point 0.
	 */
	private void getPolyPoints(Point agPoints[], int iPoints, boolean bClosed) {
		m_iPolygonPoints = iPoints;
		if (bClosed)
			m_iPolygonPoints++;
		if (m_polygonYPoints == null || m_iPolygonPoints > m_polygonYPoints.length) {
			m_polygonXPoints = new int[m_iPolygonPoints];
			m_polygonYPoints = new int[m_iPolygonPoints];
		}
		for (int iPoint = iPoints; iPoint-- > 0;) {
			m_polygonXPoints[iPoint] = agPoints[iPoint].x;
			m_polygonYPoints[iPoint] = agPoints[iPoint].y;
		}
		if (bClosed) {
			m_polygonXPoints[m_iPolygonPoints - 1] = m_polygonXPoints[0];
			m_polygonYPoints[m_iPolygonPoints - 1] = m_polygonYPoints[0];
		}
	}

	/**
	 * polyLine joins exactly the given points, so an open list is not closed when framed.
	 */
	public void polygon(int Xs[], int Ys[], int NumCorners) {
		if (!m_curBrush.isHollow())
			fillPolygon(Xs, Ys, NumCorners);
		if (!m_curPen.isNull())
			polyLine(Xs, Ys, NumCorners);
	}

	/**
	 * Skips the copy entirely when neither fill nor frame would draw.
	 */
	public void polygon(Point agPoints[], int iPoints, boolean bClosed) {
		if (!m_curBrush.isHollow() || !m_curPen.isNull()) {
			getPolyPoints(agPoints, iPoints, bClosed);
			polygon(m_polygonXPoints, m_polygonYPoints, m_iPolygonPoints);
		}
	}

	public void polygon(Polygon polygon) {
		if (!m_curBrush.isHollow())
			fillPolygon(polygon);

		if (!m_curPen.isNull())
			framePolygon(polygon);
	}

	/**
	 * Copies the points, scales every coordinate by multiplier/divisor and draws the result, the
	 * copy being made even when nothing will draw.
	 */
	public void polygon(Point agPoints[], int iPoints, boolean bClosed, int iXMultiplier, int iYMultiplier,
			int iXDivisor, int iYDivisor) {
		getPolyPoints(agPoints, iPoints, bClosed);

		for (int iPoint = 0; iPoint < m_iPolygonPoints; iPoint++) {
			// Adding half the divisor before integer division rounds to nearest for non-negative
			// results: 7 * 3 = 21, (21 + 2) / 4 = 5 for 5.25. Negative results truncate toward
			// zero instead, and a zero divisor throws ArithmeticException.
			m_polygonXPoints[iPoint] = (((m_polygonXPoints[iPoint] * iXMultiplier) + (iXDivisor / 2)) / iXDivisor);
			m_polygonYPoints[iPoint] = (((m_polygonYPoints[iPoint] * iYMultiplier) + (iYDivisor / 2)) / iYDivisor);
		}

		if (!m_curBrush.isHollow())
			fillPolygon(m_polygonXPoints, m_polygonYPoints, m_iPolygonPoints);
		if (!m_curPen.isNull())
			polyLine(m_polygonXPoints, m_polygonYPoints, m_iPolygonPoints);
	}

	public void moveTo(Point pt) {
		moveTo(pt.x, pt.y);
	}

	// point of lineTo line in current pen
	private int m_iLineX, m_iLineY;

	public void moveTo(int x, int y) {
		m_iLineX = x;
		m_iLineY = y;
	}

	public void lineTo(Point pt) {
		drawLine(m_iLineX, m_iLineY, pt.x, pt.y);
	}

	public void lineTo(int x, int y) {
		drawLine(m_iLineX, m_iLineY, x, y);
	}

	/**
	 * The position moves to the end point even with a null pen, so a moveTo/lineTo chain stays in
	 * step across invisible segments.
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		if (!m_curPen.isNull())
			line(x1, y1, x2, y2);
		m_iLineX = x2;
		m_iLineY = y2;
	}

	public void drawSegment(Segment sement) {
		drawLine(sement.x1, sement.y1, sement.x2, sement.y2);
	}

	//
	// Inverting Regions
	//

	public void invert(Rgn Rgn1) {
		// Bounds the inversion by a 200000-pixel square centred on the origin, so region
		// rectangles within ±100000 are inverted whole.
		invert(Rgn1, -100000, -100000, 200000, 200000);
	}

	private Rect ir = new Rect();
	/**
	 * XOR-fills each region rectangle cut to the given box and skips those that miss it; XOR mode
	 * is entered only when the region has rectangles.
	 */
	public void invert(Rgn aRgn, int x, int y, int w, int h) {
		int iNrects = aRgn.getNrRects();
		if (iNrects != 0) {
			setXORMode();
			for (int i = 0; i < iNrects; i++) {
				// Reset to the full box on each pass because the intersection is read back from
				// ir, so each region rectangle is cut against the box rather than against the
				// previous result.
				ir.set(x, y, x + w, y + h);
				if (ir.intersect(aRgn.getRect(i)))
					fillRect(ir.left, ir.top, ir.getWidth(), ir.getHeight());
			}
			setPaintMode();
		}
	}

	public void invert(Rgn clip, Rect s) {
		invert(clip, s.left, s.top, s.getWidth(), s.getHeight());
	}

	/**
	 * Relative forms: the offsets are added to the stored origins and setOrg applies only the
	 * resulting change.
	 */
	public void offsetWindowOrg(int iWindowOrgX, int iWindowOrgY) {
		m_iWindowOrgX += iWindowOrgX;
		m_iWindowOrgY += iWindowOrgY;
		setOrg();
	}

	public void offsetViewportOrg(int iViewportOrgX, int iViewportOrgY) {
		m_iViewportOrgX += iViewportOrgX;
		m_iViewportOrgY += iViewportOrgY;
		setOrg();
	}

	//
	// Text measuring
	//

	public int getTextExtentX(String aString) {
		return getTextWidth(aString);
	}

	public int getTextExtentX(CharBuffer formatBuffer) {
		return getTextWidth(formatBuffer.getChars(), 0, formatBuffer.length());
	}

	public int getTextExtentX(CharBuffer formatBuffer, int iStartPosition, int iNumChars) {
		return getTextWidth(formatBuffer.getChars(), iStartPosition, iNumChars);
	}

	public int getTextExtentX(char cChar) {
		return getTextWidth(cChar);
	}

	public boolean isAntialiasingOff() {
		return getAntialiasing() == eAntialiasOff;
	}

	public boolean isAntialiasingOn() {
		return getAntialiasing() == eAntialiasOn;
	}

	/**
	 * Base answer is false, which lets translate reach the transform; an override that returns
	 * true turns translate into a no-op.
	 */
	public boolean isDefaultInfo() {
		return false;

	}

	public boolean isPrinting() {
		return (m_iFlags & ISPRINTING) != 0;
	}

	/**
	 * Right after init the effective scale and resolution are 100 and getLogPixelsY, which differ
	 * from the stored -1, so the first call always reaches setFnt.
	 */
	public void setFont(AbstractFont aFont) {
		setFont(aFont, getFontScale(), getFontRes());
	}

	/**
	 * Sets the colour that drawChars uses for underline and strikeout and pushes it into the
	 * cached font; a later setFont replaces it with that font's colour.
	 */
	public void setTextColor(ColorImpl aColor) {
		m_textColor = aColor;
		m_curFont.setColor(m_textColor);
	}

	/**
	 * Height is one line of the current font, whatever line breaks the buffer holds.
	 */
	public void getTextExtent(CharBuffer formatBuffer, Size size) {
		size.cx = getTextExtentX(formatBuffer);
		size.cy = getTextHeight();
	}

	public void getTextExtent(CharBuffer charBuffer, int iChar, int iNumChars, Size size) {
		size.cx = getTextExtentX(charBuffer, iChar, iNumChars);
		size.cy = getTextHeight();
	}

	/**
	 * Measures the run and pushes clipRect only when the run's box is not fully inside it; the
	 * result tells the caller that a restoreClip is owed. A null clipRect never clips.
	 */
	protected boolean checkClipRect(CharBuffer charBuffer, int iChar, int iNumChars, int left, int top,
			Rect clipRect) {
		boolean bClip = false;
		if (clipRect != null) {
			int textWidth = getTextExtentX(charBuffer, iChar, iNumChars);
			int textHeight = getTextHeight();
			if (!clipRect.contains(left, top, left + textWidth, top + textHeight)) {
				bClip = true;
				saveClip(clipRect);
			}
		}
		return bClip;
	}

	/**
	 * The y coordinate passed to drawText() is the baseline of the text, so
	 * the top coordinate is shifted by the ascent.
	 */
	
	public final void textOut(int iX, int iY, boolean bClip, Rect clipRect, CharBuffer charBuffer, int iChar,
			int iNumChars) {
		// don't draw empty string
		if (iNumChars <= 0)
			return;

		// The containment test uses the top coordinate iY, before the ascent is added for drawing.
		boolean bClippedText = bClip && checkClipRect(charBuffer, iChar, iNumChars, iX, iY, clipRect);
		int jfcY = iY + getTextAscent(); // JFC needs baseline
		drawChars(charBuffer, iChar, iNumChars, iX, jfcY);
		if (bClippedText)
			restoreClip();
	}

	public final void textOut(int iX, int iY, boolean bClip, Rect clipRect, CharBuffer charBuffer) {
		textOut(iX, iY, bClip, clipRect, charBuffer, 0, charBuffer.length());
	}

	/**
	 * Always requests clipping; whether a clip is pushed is left to checkClipRect.
	 */
	public final void textOut(CharBuffer charBuffer, Rect measured, Rect clipRect) {
		textOut(measured.left, measured.top, true, clipRect, charBuffer);
	}

	/**
	 * Draws the buffer as runs split at its space positions, moving x by the widths the buffer
	 * reports rather than by measuring, so the buffer decides the spacing. Each run after the
	 * first begins at its space character. clipRect must not be null here.
	 */
	public void textOut(FormatBuffer formatBuffer, Rect measured, Rect clipRect) {
		boolean checkClipRect = !clipRect.contains(measured);
		if (checkClipRect) {
			saveClip(clipRect);
		}

		int iStartChar = 0;
		int curX = measured.left;
		int curBaseY = measured.top + getTextAscent();
		for (int iSpaceChar = 0; iSpaceChar < formatBuffer.getSpaceCharCount(); iSpaceChar++) {
			int iCurSpaceChar = formatBuffer.getSpacePosition(iSpaceChar);
			drawChars(formatBuffer, iStartChar, iCurSpaceChar - iStartChar, curX, curBaseY);
			iStartChar = iCurSpaceChar;
			curX += formatBuffer.getSpaceWidthOfStringBefore(iSpaceChar) + formatBuffer.getSpaceCharWidth(iSpaceChar);
		}
		drawChars(formatBuffer, iStartChar, formatBuffer.length() - iStartChar, curX, curBaseY);

		// With assertions on, checks that the reported widths agree with measured: the last run
		// must end at measured.right and one text height must span the rect.
		assert curX + getTextExtentX(formatBuffer, iStartChar, formatBuffer.length() - iStartChar) == measured.right
				&& measured.top + getTextHeight() == measured.bottom;

		if (checkClipRect) {
			restoreClip();
		}
	}

	protected Rect tmpRect = new Rect();

	/**
	 * Runs the Rect version on a scratch copy and writes back only width and height, so x and y
	 * never change; with CALCRECT this returns the computed size.
	 */
	public void drawText(CharBuffer charBuffer, Rectangle rect, long nFormat) {
		tmpRect.set(rect);
		drawText(charBuffer, tmpRect, nFormat);
		rect.width = tmpRect.getWidth();
		rect.height = tmpRect.getHeight();
	}

	/**
	 * Start index, exclusive end and width of each line from the latest drawText layout; sized for
	 * 3 lines, grown to twice the size when full and reused between calls.
	 */
	private int[] m_breakStarts = new int[3];
	private int[] m_breakEnds = new int[3];
	private int[] m_breakExtentsX = new int[3];

	/**
	 * Lays out lines into the break arrays while tracking the widest, then, unless CALCRECT asks
	 * only for a size, draws each line aligned by the format flags. iLine ends as the index of the
	 * last line, so there are iLine + 1 lines. Without WORDBREAK the whole buffer is one line,
	 * line feeds included.
	 */
	public void drawText(CharBuffer charBuffer, Rect rect, long nFormat) {

		int maxTextWidth = 0;
		int iLine = 0;
		int textWidth = 0;
		int rectWidth = rect.getWidth();

		int curChar = 0;
		int nextBreak = charBuffer.getLength();

		if ((nFormat & WORDBREAK) != 0) {
			// Find line breaks and store them in the break arrays, then apply
			// alignments and draw.

			while (true) {
				nextBreak = charBuffer.getLength();
				// When a carriage return exists anywhere ahead it alone ends the line; line feeds
				// are searched only when none remains.
				int iCR = charBuffer.findChar(curChar, '\r');

				if (iCR == -1)
					iCR = charBuffer.findChar(curChar, '\n');

				if (iCR >= 0)
					nextBreak = iCR;
				// Determine if this line breaks, and get length of this line
				// (including trailing spaces)
				textWidth = getTextExtentX(charBuffer, curChar, nextBreak - curChar);
				if (textWidth > rectWidth) {
					// Break a line which exceeds max width
					int prevTextWidth = textWidth;
					int prevBreak = nextBreak;

					// Start with a linear estimate of the break
					int trialBreak = curChar + (int) ((double) (nextBreak - curChar) * ((double) rectWidth / (double) textWidth));
					if (trialBreak > nextBreak)
						trialBreak = nextBreak;

					// Steps one character at a time, shorter while too wide and longer while it
					// fits, ending on an exact fit or the longest length that fits. Example with
					// rect 100: 10 chars measure 90, 11 measure 98, 12 measure 105; from a guess
					// of 10 it steps to 11, then 12 is too wide with 11 fitting, so 11 and width
					// 98 are kept.
					do {
						textWidth = getTextExtentX(charBuffer, curChar, trialBreak - curChar);
						int widthDiff = textWidth - rectWidth;
						if (widthDiff > 0) {
							// Trial break line is too wide
							if (prevBreak == trialBreak - 1 && prevTextWidth < rectWidth) {
								// previous trial is one char shorter and fits
								// - stop here
								trialBreak = prevBreak;
								textWidth = prevTextWidth;
								break;
							}
						} else if (widthDiff == 0 || (prevBreak == trialBreak + 1 && prevTextWidth > rectWidth)) {
							// exact fit, or previous trial is one char longer
							// and too wide - stop here
							break;
						}

						prevBreak = trialBreak;
						prevTextWidth = textWidth;
						if (widthDiff > 0)
							trialBreak--;
						else
							trialBreak++;
					} while (trialBreak > curChar);
					nextBreak = trialBreak;
					// If even one character is too wide, the line still takes one character so
					// layout always moves forward.
					if (nextBreak == curChar) {
						nextBreak = curChar + 1;
						textWidth = getTextExtentX(charBuffer, curChar, 1);
					}

					// We have a guess at trial line break, now try to position
					// before whitespace.
					int iTestPos = nextBreak;
					char testChar = charBuffer.charAt(iTestPos);
					boolean bWhiteSpace = Character.isWhitespace(testChar);
					while (--iTestPos >= curChar) {
						testChar = charBuffer.charAt(iTestPos);
						boolean testWhiteSpace = Character.isWhitespace(testChar);
						if (!testWhiteSpace && bWhiteSpace) {
							// Break right after the last non-whitespace char
							// that is followed by whitespace.
							if (nextBreak > iTestPos + 1) {
								nextBreak = iTestPos + 1;
								textWidth = getTextExtentX(charBuffer, curChar, nextBreak - curChar);
							}
							break;
						}
						bWhiteSpace = testWhiteSpace;
					}

				} // end of line breaking logic for lines that exceed rect width

				// All three arrays grow together, e.g. from 3 to 6 entries when the fourth line is
				// reached.
				if (iLine == m_breakExtentsX.length) {
					int newLines = iLine * 2;
					m_breakStarts = Obj.realloc(m_breakStarts, newLines);
					m_breakEnds = Obj.realloc(m_breakEnds, newLines);
					m_breakExtentsX = Obj.realloc(m_breakExtentsX, newLines);
				}

				m_breakExtentsX[iLine] = textWidth;
				if (textWidth > maxTextWidth)
					maxTextWidth = textWidth;

				m_breakStarts[iLine] = curChar;
				m_breakEnds[iLine] = nextBreak;
				curChar = nextBreak;

				// Skip the line terminator or the whitespace at the break
				while (true) {
					// Spaces before a terminator are skipped together with it, CR LF counting as
					// one; at most one terminator is consumed, so blank lines become empty lines
					// and indentation after a terminator is kept.
					char testChar = charBuffer.charAt(curChar);
					if (testChar == '\r') {
						curChar++;
						if (charBuffer.charAt(curChar) == '\n')
							curChar++;
						break;
					}
					if (testChar == '\n') {
						curChar++;
						break;
					}
					if (!Character.isWhitespace(testChar))
						break;
					curChar++;
				}
				// Layout ends when the text is used up, so text ending on a terminator adds no
				// empty last line.
				if (curChar == charBuffer.getLength())
					break;

				iLine++;
			}

		} else {
			// No word wrap - valid for single lines only
			m_breakExtentsX[0] = maxTextWidth = getTextExtentX(charBuffer);
			m_breakStarts[0] = 0;
			m_breakEnds[0] = charBuffer.getLength();
		}

		// One text height per line: 3 lines of height 16 give 48.
		int rectHeight = getTextHeight() * (iLine + 1);
		// Returns without drawing after setting the bottom, and the right edge only when CALCWIDTH
		// is also set; the break arrays still hold this layout.
		if ((nFormat & CALCRECT) != 0) {
			// Output final rect size with what's been calculated
			rect.bottom = rect.top + rectHeight;
			if ((nFormat & CALCWIDTH) != 0)
				rect.right = rect.left + maxTextWidth;
			return;
		}

		// draw output
		int curY;
		// Example: top 0, bottom 100 and three 16-pixel lines give (0 + 100) / 2 - 48 / 2 = 26 for
		// the first line's top.
		if ((nFormat & VCENTER) != 0)
			curY = (rect.top + rect.bottom) / 2 - rectHeight / 2;
		else if ((nFormat & BOTTOM) != 0)
			curY = rect.bottom - rectHeight;
		else
			// top alignment
			curY = rect.top;

		curY += getTextAscent(); // Adjust y for JFC drawString

		// A clip is pushed only when the block spills outside rect in height or width, and it is
		// popped after the last line.
		boolean bTextClipped = rectHeight > rect.getHeight() || maxTextWidth > rectWidth;
		if (bTextClipped) {
			// Clip to rect before drawing
			saveClip(rect);
		}

		int iDrawLine = 0;

		while (true) {
			int curX;
			int breakWidth = m_breakExtentsX[iDrawLine];
			// CENTER example: left 0, right 200 and a 90-pixel line give 100 - 45 = 55.
			if ((nFormat & CENTER) != 0)
				curX = (rect.left + rect.right) / 2 - breakWidth / 2;
			else if ((nFormat & RIGHT) != 0)
				curX = rect.right - breakWidth;
			else
				curX = rect.left;

			curChar = m_breakStarts[iDrawLine];
			int endChar = m_breakEnds[iDrawLine];
			int charCount = endChar - curChar;

			// the last line is never justified
			if (iDrawLine < iLine && (nFormat & JUSTIFY) != 0) {
				// print justified
				int spaceCount = 0;
				int textExtent = 0;
				int startSpaceX = curChar;

				// First pass adds up the widths of the words between spaces, without the spaces,
				// to learn how much room the gaps have to share.
				int i = curChar;
				while (true) {
					if (i == endChar) {
						textExtent += getTextExtentX(charBuffer, startSpaceX, i - startSpaceX);
						break;
					}
					if (charBuffer.charAt(i) == ' ') {
						spaceCount++;
						textExtent += getTextExtentX(charBuffer, startSpaceX, i - startSpaceX);
						startSpaceX = i + 1;
					}
					i++;
				}

				double dCurX = curX;
				// Each space gets an equal share of the rest: rect 200, words 150 and 4 spaces
				// give 12.5 pixels each; x is kept as a double and rounded per word so errors do
				// not add up. A line without spaces gets 0 and starts at curX.
				double dSpaceWidth = spaceCount != 0 ? (double) (rectWidth - textExtent) / spaceCount : 0.0;

				startSpaceX = curChar;
				i = curChar;
				while (true) {
					if (i == endChar) {
						drawChars(charBuffer, startSpaceX, i - startSpaceX, (int) (dCurX + 0.5), curY);
						break;
					}
					if (charBuffer.charAt(i) == ' ') {
						// print to this pos
						drawChars(charBuffer, startSpaceX, i - startSpaceX, (int) (dCurX + 0.5), curY);
						// Next word starts after this word's measured width plus one space share.
						dCurX += getTextExtentX(charBuffer, startSpaceX, i - startSpaceX);
						startSpaceX = i + 1;
						dCurX += dSpaceWidth;
					}
					i++;
				}
			} else {
				// print left, center, right
				drawChars(charBuffer, curChar, charCount, curX, curY);
			}

			iDrawLine++;
			if (iDrawLine > iLine)
				break;

			curY += getTextHeight();
		}

		if (bTextClipped)
			restoreClip();
	}

	/**
	 * Draws the run at baseline y; for underline or strikeout it sets a weight-1 solid pen in the
	 * text colour and draws across the measured width. The pen stays changed and the lineTo
	 * position ends at the run's end.
	 */
	public void drawChars(CharBuffer aString, int iChar, int iNumChars, int x, int y) {
		if (iNumChars == 0) {
			return;
		}
		drawText(aString.getChars(), iChar, iNumChars, x, y);
		
		// Underline and strikeout are drawn as lines.
		if (m_curFont.isStrikeout() || m_curFont.isUnderline()) {
			int iRGBA = m_textColor.getRGBA(getPaletteSource());
			setPen(1, 1, iRGBA);
			int x2 = x + getTextExtentX(aString, iChar, iNumChars);

			/* Underline halfway into the descent. */
			if (m_curFont.isUnderline()) {
				// With a descent of 5, integer division puts the underline 2 pixels below the
				// baseline.
				drawLine(x, y + (getTextDescent() / 2), x2, y + (getTextDescent() / 2));
			}
			/* Place strikeout a third of the ascent above the baseline (y). */
			if (m_curFont.isStrikeout()) {
				// Example: an ascent of 12 puts the strikeout 4 pixels above the baseline.
				int iToShift = getTextAscent() / 3;
				drawLine(x, y - iToShift, x2, y - iToShift);
			}
		}
	}
	
	/**
	 * Takes the plain path when the angle is 0 or the DC cannot rotate text, so callers may always
	 * pass an angle; otherwise the decorations follow the rotated baseline with a weight-20 pen.
	 */
	public void drawChars(CharBuffer aString, int iChar, int iNumChars, int x, int y, double angle) {
		if (angle == 0.0 || !canRotateText()) {
			drawChars(aString, iChar, iNumChars, x, y);
		} else {
			if (iNumChars == 0) {
				return;
			}
			drawText(aString.getChars(), iChar, iNumChars, x, y, angle);
			
			if (m_curFont.isStrikeout() || m_curFont.isUnderline()) {
				int iRGBA = m_textColor.getRGBA(getPaletteSource());
				setPen(1, 20, iRGBA);
				// Angle is in radians, as Math.sin and Math.cos expect.
				double dSinAngle = Math.sin(angle);
				double dCosAngle = Math.cos(angle);
				int iWidth = getTextExtentX(aString, iChar, iNumChars);
				
				if (m_curFont.isUnderline()) {
					// The rotated underline lies on the baseline itself; width 100 at angle 0.5
					// ends about 88 pixels right and 48 down.
					int x2 = (int)(x + iWidth * dCosAngle + 0.5);
					int y2 = (int)(y + iWidth * dSinAngle + 0.5);
					drawLine(x, y, x2, y2);
				}
				if (m_curFont.isStrikeout()) {
					// Moves the start across the baseline by half the text height minus the
					// descent; at angle 0 this is y - (height / 2 - descent), with x unchanged.
					x = (int)(x - dSinAngle * getTextDescent() + dSinAngle * (getTextHeight() / 2) + 0.5);
					y = (int)(y + dCosAngle * getTextDescent() - dCosAngle * (getTextHeight() / 2) + 0.5);
					int x2 = (int)(x + iWidth * dCosAngle + 0.5);
					int y2 = (int)(y + iWidth * dSinAngle + 0.5);
					drawLine(x, y, x2, y2);
				}
			}
		}
	}

	//
	// Other Group Methods
	//

	public AbstractPen getCurrentPen() {
		return m_curPen;
	}

	public AbstractBrush getCurrentBrush() {
		return m_curBrush;
	}

	/**
	 * Fills the caller's font object from the cached font and returns that same object, so no font
	 * is created here.
	 */
	public <T extends AbstractFont<T>> T getCurrentFont(T aFont) {
		aFont.setFont(m_curFont);
		return aFont;
	}

	//
	// Font
	//
	protected ColorImpl m_textColor; // set by setTextColor() or setFont()
	protected Font m_curFont; // only use this like lastFont
	/**
	 * Font scale, font resolution and view scale at the last setFnt call; -1 means none, forcing
	 * the next setFont through.
	 */
	private int m_iFontScale = -1;
	private int m_iFontRes = -1;
	private int m_iLastScale = -1;
	protected Group m_group;

	/**
	 * Compares height, bold, italic and name with the cached font, then stores aFont in the cache
	 * whatever the result. A null cached colour makes it unequal, a null cached name skips the
	 * name test, and colour, underline and strikeout are not compared.
	 */
	protected boolean equalFont(AbstractFont aFont) {
		boolean bTheSame = (m_curFont.getColor() != null
				&& m_curFont.getHeightTwips() == aFont.getHeightTwips() && m_curFont.isBold() == aFont.isBold()
				&& m_curFont.isItalic() == aFont.isItalic() && (m_curFont.getName() == null || m_curFont.getName()
				.equals(aFont.getName())));
		m_curFont.setFont(aFont); // save for next compare
		return bTheSame;
	}

	/**
	 * null clears the cache so the next font reloads; otherwise setFnt runs only when size, style
	 * or name differ or the font scale, resolution or view scale changed. Example: the same font
	 * after setScale(150) reloads because m_iLastScale no longer matches.
	 */
	public void setFont(AbstractFont aFont, int iFontScale, int iFontRes) {
		if (aFont == null) {
			m_iFontScale = -1;
			m_iFontRes = -1;
			m_iLastScale = -1;
			m_curFont.setColor(null); // make sure any compares always fail
		} else {
			// The text colour is taken from each font passed in, even when the font needs no
			// reload.
			m_textColor = aFont.getColor();
			// equalFont comes first in the condition, so it always runs and refreshes the cache
			// before the other tests.
			if (!equalFont(aFont) || iFontScale != m_iFontScale || iFontRes != m_iFontRes || getScale() != m_iLastScale) {
				m_iFontScale = iFontScale;
				m_iFontRes = iFontRes;
				m_iLastScale = getScale();
				setFnt(aFont, iFontScale, iFontRes);
			}
		}
	}

	/**
	 * With no font loaded, the resolution is the scaled logical pixels per inch in Y.
	 */
	public int getFontRes() {
		return m_iFontRes == -1 ? getLogPixelsY() : m_iFontRes;
	}

	public int getFontScale() {
		return m_iFontScale == -1 ? 100 : m_iFontScale;
	}

	//
	// Image Map
	//

	private ImageMapElement m_imageMap = null;

	/**
	 * Image map elements form a tree through getParent; isGeneratingImageMap is true while any
	 * element is set, and collapseImageMap steps back to the parent.
	 */
	public void setImageMap(ImageMapElement imageMap) {
		m_imageMap = imageMap;
	}

	public ImageMapElement getImageMap() {
		return m_imageMap;
	}

	public boolean isGeneratingImageMap() {
		return m_imageMap != null;
	}

	public void collapseImageMap() {
		// The current element must have a parent.
		assert m_imageMap != null && m_imageMap.getParent() != null;

		m_imageMap = m_imageMap.getParent();
	}

	//
	// Misc
	//

	private boolean m_bScaleBrushes = false;

	public boolean isScaleBrushes() {
		return m_bScaleBrushes;
	}

	public void setScaleBrushes(boolean bScaleBrushes) {
		m_bScaleBrushes = bScaleBrushes;
	}

	/**
	 * Base versions report no brush bitmap: null bytes and -1 sizes.
	 */
	public int[] getCurrentBrushBytes() {
		return null;
	}

	public int getCurrentBrushWidth() {
		return -1;
	}

	public int getCurrentBrushHeight() {
		return -1;
	}

	/**
	 * Base versions only assert: with assertions on, pieSlice fails unless a subclass overrides
	 * these, and with them off nothing is drawn.
	 */
	public void fillPieSlice(double xCen, double yCen, double xaRadius, double yaRadius, double ang1, double ang2) {
		assert false;
	}

	public void framePieSlice(double xCen, double yCen, double xaRadius, double yaRadius, double ang1, double ang2) {
		assert false;
	}

	public void pieSlice(double x, double y, double w, double h, double ang1, double ang2) {
		if (!m_curBrush.isHollow())
			fillPieSlice(x, y, w, h, ang1, ang2);
		if (!m_curPen.isNull())
			framePieSlice(x, y, w, h, ang1, ang2);
	}

	public Group getGroup() {
		return m_group;
	}

	/**
	 * Debug aid: labels each vertex of the polygon with its index (only when
	 * assertions are enabled).
	 */
	@SuppressWarnings("serial")
	public boolean debugVertexes(final Polygon p) {
		// The whole block sits inside an assert, so with assertions disabled it is not evaluated
		// and the method simply returns true, which lets a caller put the call itself in an
		// assert.
		assert new Debug.AssertBlock() {
			@Override
			protected void run() {
				assert p != null;
				for (int v = 0; v < p.npoints; v++) {
					CharBuffer indexBuffer = new CharBuffer();
					indexBuffer.append(String.valueOf(v));

					// Leaves text colour, brush and pen changed; each label box is 24 by 16,
					// starting 8 left of and 12 above its vertex.
					DC.this.setTextColor(UIColor.windowText);
					DC.this.setFill(UIColor.black);
					DC.this.setNullPen();
					DC.this.rectangle(p.xpoints[v] - 8, p.ypoints[v] - 12, 24, 16);
					DC.this.drawChars(indexBuffer, 0, indexBuffer.getLength(), p.xpoints[v], p.ypoints[v]);
				}
			}
		}.result();
		return true;
	}

	/**
	 * JFC draws at edges. Shift 1 pixel if needed. It's easy to mess up because
	 * e.g. 9 pixel line width is centered 4 pixels from edge. A 10 pixel line
	 * width is centered 5 pixels from edge. But an odd line width like 11 is
	 * centered 5.5 pixels from edge.
	 */
	public int getLineOffsetX(Pen aPen) {
		// Example: at a logical 96 dpi a 15-twip weight is 1 pixel, odd, giving 1; 30 twips is 2
		// pixels, giving 0; a weight rounding to 0 also gives 1.
		int iTrialWeightX = twips2DeviceX(aPen.getWeight());
		return ((iTrialWeightX > 0) && ((iTrialWeightX % 2) == 0)) ? 0 : 1;
	}

	/**
	 * JFC draws at edges. Shift 1 pixel if needed. It's easy to mess up because
	 * e.g. 9 pixel line width is centered 4 pixels from edge. A 10 pixel line
	 * width is centered 5 pixels from edge. But an odd line width like 11 is
	 * centered 5.5 pixels from edge.
	 */
	public int getLineOffsetY(Pen aPen) { // JFC
		int iTrialWeightY = twips2DeviceY(aPen.getWeight());
		return ((iTrialWeightY > 0) && ((iTrialWeightY % 2) == 0)) ? 0 : 1;
	}

	/**
	 * Multiplies in long so val * iScale cannot overflow int before dividing; division truncates
	 * toward zero, so 17 at 50 gives 8.
	 */
	private static int scaleNoRound(int val, int iScale) {
		return (int) (val * (long) iScale / 100L);
	}

	/**
	 * Scale 100 returns val untouched; bRound picks nearest rounding (17 at 50 is 8.5 before
	 * rounding) instead of truncation.
	 */
	protected static int scale(int val, int iScale, boolean bRound) {
		if (iScale == 100) {
			return val;
		}
		return bRound ? scaleRound(val, iScale) : scaleNoRound(val, iScale);
	}

	/**
	 * iPercent is a percentage of the current height: 50 of a 16-pixel height gives 8.
	 */
	public int getPercentOfTextHeight(int iPercent, boolean bRound) {
		return scale(getTextHeight(), iPercent, bRound);
	}

	public int getPercentOfTextAscent(int iPercent, boolean bRound) {
		return scale(getTextAscent(), iPercent, bRound);
	}

	/**
	 * bEnlarge rounds the half size instead of truncating, which matters for odd sizes: origin 10
	 * and size 7 give 13 when truncated, otherwise 10 plus round(3.5).
	 */
	public int getCenterX(int Origin, int dimension, boolean bEnlarge) { // JFC
		return Origin + (bEnlarge ? round(dimension / 2.0) : dimension / 2);
	}

	public int getCenterY(int Origin, int dimension, boolean bEnlarge) { // JFC
		return Origin + (bEnlarge ? round(dimension / 2.0) : dimension / 2);
	}

	public int getLeftFromCenter(int Center, int dimension, boolean bShrink) { // JFC
		return Center - (bShrink ? round(dimension / 2.0) : dimension / 2);
	}

	public int getTopFromCenter(int Center, int dimension, boolean bShrink) { // JFC
		return Center - (bShrink ? round(dimension / 2.0) : dimension / 2);
	}

	//
	// Drawing coordinate conversions
	//

	public double twips2DrawX(double val) {
		// In this base class drawing coordinates are device pixels: twips2Draw and draw2Twips go
		// through the device conversions, and device/draw conversions return their argument; an
		// override can supply a different drawing space.
		return twips2DeviceX(val);
	}

	public int twips2DrawX(int val) {
		return twips2DeviceX(val);
	}

	public double twips2DrawY(double val) {
		return twips2DeviceY(val);
	}

	public int twips2DrawY(int val) {
		return twips2DeviceY(val);
	}

	public double device2DrawX(double val) {
		return val;
	}

	public int device2DrawX(int val) {
		return val;
	}

	public double device2DrawY(double val) {
		return val;
	}

	public int device2DrawY(int val) {
		return val;
	}

	public double draw2TwipsX(double val) {
		return device2TwipsX(val);
	}

	public int draw2TwipsX(int val) {
		return device2TwipsX(val);
	}

	public double draw2TwipsY(double val) {
		return device2TwipsY(val);
	}

	public int draw2TwipsY(int val) {
		return device2TwipsY(val);
	}

	public double draw2DeviceX(double val) {
		return val;
	}

	public int draw2DeviceX(int val) {
		return val;
	}

	public double draw2DeviceY(double val) {
		return val;
	}

	public int draw2DeviceY(int val) {
		return val;
	}

	// convenience routine
	protected int getFontHeight(AbstractFont font, int iFontScale, int iResolution) {
		// Converts the font's twip height to pixels at iResolution, applying iFontScale as well
		// only when the resolution does not already include it. Example: 240 twips with logical 96
		// dpi and scale 150 give 24 both at resolution 144 (144 matches 96 scaled, just round) and
		// at 96 (16 scaled to 24).
		double twipsHeight = ((double) font.getHeightTwips()) * iResolution;
		return (iFontScale == 100 || scaleRound(getLogPixelsY(), iFontScale) == iResolution) ? round(twipsHeight / 1440)
				: scaleRound((twipsHeight / 1440), iFontScale);
	}

	//
	// Corner points of a tab (a rectangle with optionally cut corners)
	//

	private static Point[] getTopLeftPoints(int x, int y, int w, int h, int nTopLeftCut) {
		// Each corner helper returns one point for a square corner or two for a cut one, the cut
		// running nCut pixels along both adjoining edges.
		Point[] points;
		if (nTopLeftCut == 0) {
			points = new Point[1];
			points[0] = new Point(x, y);
		} else {
			points = new Point[2];
			points[0] = new Point(x, y + nTopLeftCut);
			points[1] = new Point(x + nTopLeftCut, y);
		}
		return points;
	}

	private static Point[] getTopRightPoints(int x, int y, int w, int h, int nTopRightCut) {
		Point[] points;
		if (nTopRightCut == 0) {
			points = new Point[1];
			points[0] = new Point(x + w, y);
		} else {
			points = new Point[2];
			points[0] = new Point(x + w - nTopRightCut, y);
			points[1] = new Point(x + w, y + nTopRightCut);
		}
		return points;
	}

	private static Point[] getBottomLeftPoints(int x, int y, int w, int h, int nBottomLeftCut) {
		Point[] points;
		if (nBottomLeftCut == 0) {
			points = new Point[1];
			points[0] = new Point(x, y + h);
		} else {
			points = new Point[2];
			points[0] = new Point(x + nBottomLeftCut, y + h);
			points[1] = new Point(x, y + h - nBottomLeftCut);
		}
		return points;
	}

	private static Point[] getBottomRightPoints(int x, int y, int w, int h, int nBottomRightCut) {
		Point[] points;
		if (nBottomRightCut == 0) {
			points = new Point[1];
			points[0] = new Point(x + w, y + h);
		} else {
			points = new Point[2];
			points[0] = new Point(x + w, y + h - nBottomRightCut);
			points[1] = new Point(x + w - nBottomRightCut, y + h);
		}
		return points;
	}

	/**
	 * Joins the corners in screen order top-left, top-right, bottom-right, bottom-left, giving 4
	 * to 8 vertices. Example: x 0, y 0, w 100, h 20 with only top-right cut by 5 give (0,0),
	 * (95,0), (100,5), (100,20), (0,20).
	 */
	public Point[] getTabPoints(int x, int y, int w, int h, int nTopLeftCut, int nTopRightCut, int nBottomLeftCut,
			int nBottomRightCut) {
		Point[] points1 = getTopLeftPoints(x, y, w, h, nTopLeftCut);
		Point[] points2 = getTopRightPoints(x, y, w, h, nTopRightCut);
		Point[] points3 = getBottomRightPoints(x, y, w, h, nBottomRightCut);
		Point[] points4 = getBottomLeftPoints(x, y, w, h, nBottomLeftCut);
		Point[] points = new Point[points1.length + points2.length + points3.length + points4.length];
		System.arraycopy(points1, 0, points, 0, points1.length);
		System.arraycopy(points2, 0, points, points1.length, points2.length);
		System.arraycopy(points3, 0, points, points1.length + points2.length, points3.length);
		System.arraycopy(points4, 0, points, points1.length + points2.length + points3.length, points4.length);
		return points;
	}

	/**
	 * Draws a plain rectangle when no corner is cut, otherwise a closed polygon; both follow the
	 * fill-then-frame rule.
	 */
	public void drawTab(int x, int y, int w, int h, int nTopLeftCut, int nTopRightCut, int nBottomLeftCut,
			int nBottomRightCut) {
		if (!m_curBrush.isHollow() || !m_curPen.isNull()) {
			if (nTopLeftCut == 0 && nTopRightCut == 0 && nBottomLeftCut == 0 && nBottomRightCut == 0) {
				rectangle(x, y, w, h);
			} else {
				Point[] points = getTabPoints(x, y, w, h, nTopLeftCut, nTopRightCut, nBottomLeftCut, nBottomRightCut);
				polygon(points, points.length, true);
			}
		}
	}

	public abstract void clip(int xPoints[], int yPoints[], int nPoints);

	/**
	 * Builds the same outline as drawTab, closes it in the shared scratch arrays, overwriting what
	 * a polygon call left there, and clips to it.
	 */
	public void clipTab(int x, int y, int w, int h, int nTopLeftCut, int nTopRightCut, int nBottomLeftCut,
			int nBottomRightCut) {
		Point points[] = getTabPoints(x, y, w, h, nTopLeftCut, nTopRightCut, nBottomLeftCut, nBottomRightCut);
		getPolyPoints(points, points.length, true);
		clip(m_polygonXPoints, m_polygonYPoints, m_iPolygonPoints);
	}
}
