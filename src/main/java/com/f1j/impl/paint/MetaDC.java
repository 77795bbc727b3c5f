package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.io.ByteArrayStream;
import com.f1j.util.CopyInfo;

/**
 * Base class for DCs that record drawing calls (via the DC abstract class)
 * and write them as metafile data in a specific format.
 */
public abstract class MetaDC extends DC {
	/**
	 * construct a MetaDC associated with the specified DC.
	 * @param dc A DC to use for the draw methods.
	 * @param width Width of the image.
	 * @param height Height of the image.
	 * @param resX Image horizontal resolution (zero or negative means same as DC).
	 * @param resY Image vertical resolution (zero or negative means same as DC).
	 */
	public MetaDC(DC dc, int width, int height, double resX, double resY) {
		// If either resolution is zero or negative, both are taken from the wrapped DC, so a valid
		// resX is dropped when only resY is missing.
		if (resX <= 0 || resY <= 0) {
			resX = dc.getResolutionX();
			resY = dc.getResolutionY();
		}
		m_DC = dc;
        init(null, null, m_DC.getAdapter(), false, m_DC.getAdapter().getGroup());
		// m_DC must already be assigned, because setPixelRes forwards the resolution to the
		// wrapped DC.
		setPixelRes(resX, resY);
		m_os = new ByteArrayStream();
		// A scratch buffer shared by every write; the widest single write is 4 bytes, so 8 is
		// enough.
		m_buf = new byte[8];
		m_iNumRecs = 0;
		
	    m_iWidth = width;
	    m_iHeight = height;
	    
	    // writeHeader is an overridable call made from the constructor, so it runs before any
	    // subclass field initializers. Implementations may rely only on the state set above:
	    // stream, width, height and resolution.
	    writeHeader();
	}
	/**
	 * Set output stream for writing bytes.
	 * @param os Stream to write to.
	 * @return The previous output stream.
	 */
	protected ByteArrayStream setOutputStream(ByteArrayStream os) {
		// Returns the previous stream so a caller can write to a side stream and then restore the
		// original.
		ByteArrayStream ret = m_os;
		m_os = os;
		return ret;
	}
	
	/**
	 * Write the header records.
	 */
	protected abstract void writeHeader();
	
	/**
	 * Get an RGB color from a ColorImpl.
	 * @param color A ColorImpl to convert to RGB color.
	 */
	protected int getColor(ColorImpl color) {
		// Keeps only the low 24 bits of the RGBA value; for example, 0x80123456 becomes 0x123456.
		return (color.getRGBA(getPaletteSource()) & 0x00ffffff);
	}

	/**
	 * Get color with specified index
	 * @param index Index of the color in the palette. 
	 * If the index is "system", then the system color is used.
	 */
	protected int getColor(int index) {
		return (m_DC.getAdapter()).getRGB(index);
	}

	/**
	 * Write the byte array.
	 */
	private void writeBuf(int count) {
		// A failed write is not reported to the caller. Debug.logException is the assert
		// expression, so it runs only when assertions are enabled.
		try {
			m_os.write(m_buf, 0, count); 
		} catch (Exception e) {
			assert (Debug.logException(e));
		}
	}

	/**
	 * Seek in the stream.
	 * @param pos Position to seek to.
	 */
	protected void seek(int pos) {
		try {
			m_os.seek(pos);
		} catch (Exception e) {
			assert (Debug.logException(e));
		}
	}
	/**
	 * Get the number of bytes in the stream.
	 * @return Number of bytes in the stream.
	 */
	protected int getByteCount() {
		try {
			return (int)m_os.length();
		} catch (Exception e) {
			assert (Debug.logException(e));
			// -1 means the length could not be read.
			return -1;
		}
	}

	/**
	 * Get the complete byte array and dispose of this instance.
	 * @return Array of bytes as a <code>byte[]</code> 
	 */ 
	public byte[] getBytes() {
		// Get the stream as a byte array and dispose
		// of this instance
		try {
			m_os.flush();
		} catch (Exception e) {
			assert (Debug.logException(e));
		}
		// The array is taken before dispose releases the stream, so this must be the last call on
		// the instance.
		byte[] buf = m_os.toByteArray();
		dispose();
		return buf;
	}
	/**
	 * Write a single byte into the stream.
	 * @param ch Byte to write.
	 */
	protected void write(byte ch) {
		m_buf[0] = ch;
		writeBuf(1);
	}

	/**
	 * Write a 16 bit value to the stream.
	 * @param val Value to write to output.
	 */
	protected void write(short val) {
		// Little-endian, low byte first: 0x1234 is written as 0x34, 0x12.
		m_buf[0] = (byte)val;
		m_buf[1] = (byte)(val >> 8);
		writeBuf(2);
	}

	/**
	 * Write a 32 bit value to the stream
	 * @param val Value to write to output.
	 */
	protected void write(int val) {
		// Little-endian: 0x11223344 is written as 0x44, 0x33, 0x22, 0x11.
		m_buf[0] = (byte)val;
		m_buf[1] = (byte)(val >> 8);
		m_buf[2] = (byte)(val >> 16);
		m_buf[3] = (byte)(val >> 24);
		writeBuf(4);
	}
	/**
	 * Write a null terminated string of 16 bit characters to output.
	 * @param s String to write to output.
	 */
	protected void writeUnicode(String s) {
		// A null string and an empty string produce the same output, a lone 16-bit zero
		// terminator.
		if (s != null) {
			int len = s.length();
			for (int iPos=0;iPos<len;iPos++) {
				write((short)s.charAt(iPos));
			}
		}
		write((short)0);
	}
	/**
	 * Write a null terminated string to output.
	 * @param s String to write to output.
	 */
	protected void write(String s) {
		if (s != null) {
			int len = s.length();
			for (int iPos=0;iPos<len;iPos++) {
				// The char-to-byte cast keeps only the low 8 bits; for example, 0x0141 is written
				// as 0x41.
				write((byte)s.charAt(iPos));
			}
		}
		write((byte)0);
	}
	/**
	 * Write a null terminated string to output with a maximum length.
	 * If the string is longer than the maximum, it is cropped.
	 * @param s String to write to output.
	 * @param maxLen Maximum number of bytes to write.
	 */
	protected void write(String s, int maxLen) {
		// s must not be null, and maxLen must be at least 1. The output is always exactly maxLen
		// bytes including the terminator: with maxLen 4, "abcdef" gives "abc\0" and "ab" gives
		// "ab\0\0".
		int len = s.length();
		if (len >= maxLen) {
			write(s.substring(0, maxLen - 1));
		} else {
			write(s);
			// zero fill to the maximum length
			for (int iPos = len + 1;iPos < maxLen;iPos++) {
				write((byte)0);
			}
		}
	}
	/**
	 * Write a string with a maximum length.
	 * If the string is longer than the maximum, it is cropped.
	 * @param s String to write to output.
	 * @param maxLen Maximum number of characters to write.
	 */
	protected void writeUnicode(String s, int maxLen) {
		// Same rule as write(String, int), counted in 16-bit units, so the output is always 2 *
		// maxLen bytes.
		int len = s.length();
		if (len >= maxLen) {
			writeUnicode(s.substring(0, maxLen - 1));
		} else {
			writeUnicode(s);
			// zero fill to the maximum length
			for (int iPos = len + 1;iPos < maxLen;iPos++) {
				write((short)0);
			}
		}
	}
	/**
	 * Write a float as an int 
	 */
	protected void write(float f) {
		// Writes the raw IEEE 754 bit pattern, little-endian, like any int.
		write(Float.floatToIntBits(f));
	}

	/**
	 * Write a value multiple times.
	 * @param val Value to write to output.
	 * @param count Number of times to write the value.
	 */
	protected void write(byte val, int count) {
		// A count of zero or less writes nothing.
		while (count > 0) {
			count--;
			write(val);
		}
	}
	
	/**
	 * Write a value multiple times.
	 * @param val Value to write to output.
	 * @param count Number of times to write the value.
	 */
	protected void write(short val, int count) {
		while (count > 0) {
			count--;
			write(val);
		}
	}
	
	/**
	 * Write a value multiple times.
	 * @param val Value to write to output.
	 * @param count Number of times to write the value.
	 */
	protected void write(int val, int count) {
		while (count > 0) {
			count--;
			write(val);
		}
	}

	/**
	 * Get the current stream position.
	 * @return Stream position as a <code>long</code> 
	 */
	protected long getPosition() {
		try {
			return m_os.getPosition();
		} catch (Exception e) {
			assert (Debug.logException(e));
			return -1;
		}
	}
	/**
	 * set the current brush as things have been written to.
	 */
	private AbstractBrush m_lastBrush = null;
	/**
	 * Returns null when the brush equals the one last returned, so no new brush record is needed.
	 * When the class matches, the cached copy is overwritten in place; otherwise it is replaced by
	 * a clone.
	 */
	protected AbstractBrush updateBrush() {
		if ( (m_lastBrush != null) && (m_lastBrush.equals(m_curBrush)) ) {
			return null;
		} else if (m_lastBrush != null && m_lastBrush.getClass() == m_curBrush.getClass()) {
			m_lastBrush.copy(m_curBrush, null);
		} else {
			m_lastBrush = (AbstractBrush)m_curBrush.clone((CopyInfo)null);
		}
		return m_curBrush;
	}

	/**
	 * set the current pen as things have been written to.
	 */
	private AbstractPen m_lastPen = null;
	/**
	 * Same caching rule as updateBrush, applied to the pen.
	 */
	protected AbstractPen updatePen() {
		if ( (m_lastPen != null) && (m_lastPen.equals(m_curPen)) ) {
			return null;
		} else if (m_lastPen != null && m_lastPen.getClass() == m_curPen.getClass()) {
			m_lastPen.copy(m_curPen, null);
		} else {
			m_lastPen = (AbstractPen)m_curPen.clone((CopyInfo)null);
		}
		return m_curPen;
	}

	/**
	 * Set the current font as things have been written to.
	 */
	private Font m_lastFont = null;
	protected AbstractFont updateFont() {
		// Every call counts one record, and a changed font counts a second. updateBrush and
		// updatePen do not touch m_iNumRecs.
		m_iNumRecs++;
		if ( (m_lastFont != null) && (m_lastFont.equals(m_curFont)) ) {
			return null;
		} else {
			m_iNumRecs++;
			if (m_lastFont == null) {
				// The cached font is created lazily, on the first change only, and bound to the
				// wrapped DC.
				m_lastFont = new Font(m_DC);
			}
            m_lastFont.copy(m_curFont, null);
			return m_curFont;
		}
	}

	/**
	 * Set the clipping rectangle to the specified values.
	 * @param x        Left coordinate of the Rectangle.
	 * @param y        Bottom coordinate of the Rectangle.
	 * @param width    Width of the Rectangle.
	 * @param height   Height of the Rectangle.
	 */
	public void setClipRect(int x, int y, int width, int height) {
		// The clip is only stored here; it is not forwarded to the wrapped DC.
		m_rctClip.x = x;
		m_rctClip.y = y;
		m_rctClip.width = width;
		m_rctClip.height = height;
	}

	/**
	 * Until setClipRect is called, the clip is effectively unbounded.
	 */
	private Rectangle m_rctClip = new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);

	/**
	 * Get the clipping rectangle.
	 * @return   The clip rectangle last set with setClipRect.
	 *           This should not be changed.
	 */
	public Rectangle getClipBounds() {
		// Returns the live field, so any change a caller makes alters this DC's clip.
		return m_rctClip;
	} 

	/**
	 * Average character width.
	 */
	public int getAverageCharWidth() {
		return m_DC.getAverageCharWidth();
	}
	/**
	 * Get the text width with to fit in a space.
	 */
	public int getTextWidth(String sText) {
		return m_DC.getTextWidth(sText);
	}
	/**
	 * Get the text width with to fit in a space.
	 */
	public int getTextWidth(char[] data, int offset, int length) {
		return m_DC.getTextWidth(data, offset, length);
	}
	/**
	 * Get the text width that the character occupies
	 */
	public int getTextWidth(char c) {
		return m_DC.getTextWidth(c);
	}
	/**
	 * Get the Text Height.
	 */
	public int getTextHeight() {
		return m_DC.getTextHeight();
	}
	/**
	 * Get the text ascent ( height above the baseline of most characters ).
	 */
	public int getTextAscent() {
		return m_DC.getTextAscent();
	}
	/**
	 * Get the Leading ( extra space between rows ).
	 * leading = textHeight - textAscent - textDescent
	 */
	public int getLeading() {
		return m_DC.getLeading();
	}
	/**
	 * Get the text descent ( depth below the baseline that the characters extend ).
	 */
	public int getTextDescent() {
		return m_DC.getTextDescent();
	}
	/**
	 * Copies an area of this component.
	 */
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
	}
	/**
	 * Get the Graphics object for this drawing.
	 */
	public Object getGraphics() {
		return null;
	}
	/**
	 * Set the font properties on the wrapped DC.  See <code>Font</code> for details on size, name, etc.
	 * @param f Font object to select into the DC.
	 */
	protected void setFnt(AbstractFont f, int iFontScale, int iFontRes) {
		m_DC.setFnt(f, iFontScale, iFontRes);
	}
	/**
	 * Get the text width with to fit in a space.
	 */
	public int getTextWidthWithRotation(char[] data, int offset, int length, int rotation) {
		return m_DC.getTextWidthWithRotation(data, offset, length, rotation);
	}
	
	@Override
	public DC createBufferedImageDC() {
		return m_DC.createBufferedImageDC();
	}
	
	/**
	 * Set the pixel resolution for pixel units used in drawing methods (drawLine, drawString, etc.).
	 */
	public void setPixelRes(double resX, double resY) {
		super.setPixelRes(resX, resY);
		m_DC.setPixelRes(resX, resY);
	}
	
	/**
	 * Dispose of this instance. After calling this instance may no longer be used.
	 */
	public void dispose() {
		super.dispose();
		// Also disposes the DC passed to the constructor, so that DC must not be used after this
		// call.
		m_DC.dispose();
		try {
			m_os.release();
		} catch (Exception e) {
			assert (Debug.logException(e));
		}
	}

	/**
	 * return true if this DC supports rotation of text
	 */
	public boolean canRotateText() {
		return m_DC.canRotateText();
	}
	/**
	 * get boolean that is true if we are drawing to a printer.
	 * @return TRUE indicates printing.
	 */
	public boolean isPrinting() {
		// Always false, whatever the wrapped DC reports.
		return false;
	}
	/**
	 * Set the scale that is used for drawing.  This allows objects to be
	 * drawn at an arbitrary scale on the drawing object.
	 * @param scal The scale in percent ( 100 = 100 percent ).
	 */
	public void setScale(int scal) {
		super.setScale(scal);
		m_DC.setScale(scal);
	}

	/**
	 * Get the bytes used for the brush pattern.
	 */
	protected int[] getCurrentBrushBytes(Brush brush) {
		// Hollow, solid and gradient brushes have no pattern, so the result is null. Otherwise the
		// brush is selected into the wrapped DC as a side effect.
		if (brush.isHollow() || brush.isSolid() || brush.isGradient()) {
			return null;
		} else {
			m_DC.setFill(brush);
			return m_DC.getCurrentBrushBytes();
		}
	}
	/**
	 * Get the brush pattern width.
	 */
	protected int getCurrentBrushWidth(Brush brush) {
		// Returns -1 for brushes that have no pattern, matching the null from
		// getCurrentBrushBytes.
		if (brush.isHollow() || brush.isSolid() || brush.isGradient()) {
			return -1;
		} else {
			m_DC.setFill(brush);
			return m_DC.getCurrentBrushWidth();
		}
	}
	/**
	 * Get the brush pattern height.
	 */
	protected int getCurrentBrushHeight(Brush brush) {
		if (brush.isHollow() || brush.isSolid() || brush.isGradient()) {
			return -1;
		} else {
			m_DC.setFill(brush);
			return m_DC.getCurrentBrushHeight();
		}
	}

	@Override
	public Transform getTransform() {
		return m_DC.getTransform();
	}

	@Override
	public Transform setTransform(Transform tr) {
		return m_DC.setTransform(tr);
	}

	@Override
	public float getOpacity() {
		return m_DC.getOpacity();
	}

	@Override
	public float setOpacity(float opacity) {
		return m_DC.setOpacity(opacity);
	}

	@Override
	public short getAntialiasing() {
		return m_DC.getAntialiasing();
	}

	@Override
	public short setAntialiasing(short mode) {
		return m_DC.setAntialiasing(mode);
	}

	@Override
	public void drawImage(Image img, Rect bounds) {
		m_DC.drawImage(img, bounds);
	}

	@Override
	public void drawImage(byte[] data, Rect bounds) {
		m_DC.drawImage(data, bounds);
	}

	@Override 
	public void drawIcon(Icon icon, int x, int y) {
		m_DC.drawIcon(icon, x, y);
	}
	
	/**
	 * Protected and replaceable through setOutputStream; every write goes to whichever stream is
	 * current.
	 */
	protected ByteArrayStream m_os;
	private byte[] m_buf;
	private DC m_DC;
	
	protected int m_iNumRecs;
	protected int m_iWidth;
	protected int m_iHeight;
}
