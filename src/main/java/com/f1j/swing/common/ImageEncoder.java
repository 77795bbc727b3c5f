package com.f1j.swing.common;

import com.obvivio.util.Debug;
import com.obvivio.util.Version;
import com.f1j.image.GenericBitmap;
import com.f1j.image.GifRleEncoder;
import com.f1j.image.PngEncoder;
import com.f1j.impl.drawing.paint.DCDefaultInfo;
import com.f1j.impl.paint.EMFDC;
import com.f1j.impl.paint.EMFPlusDC;
import com.f1j.impl.paint.ImageMapElement;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.util.Array;
import com.f1j.util.CollateInfo;
import com.f1j.util.Const;
import com.f1j.util.F1Exception;
import com.f1j.util.Obj;
import com.f1j.util.ObjConst;
import com.f1j.util.SortedArray;
import com.f1j.util.array.IntegerArray;
import com.f1j.xml.dom.Document;
import com.f1j.xml.xslt.XSLTProcessor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Encodes the drawing of an {@link ImageDrawIF} into GIF, PNG, BMP, DIB, EPS, raw, PDF, EMF or SVG
* image data, optionally together with an image map.
* <br>
* Formats not handled by this class are written through an {@link ImageCompressionIF}
* that is looked up by the format name.
*/
public class ImageEncoder extends Obj
{
	/******************************************************************************
	***
	*** MEMBERS
	***
	******************************************************************************/
	private ImageMapElement	m_imageMap;
	private java.awt.Image			m_image;

	/******************************************************************************
	***
	*** IMAGE QUALITY
	***
	******************************************************************************/
	private int				m_iOptimizedPalette	= 256;
	private IntegerArray	m_iaUserDefinedPalette;
	private boolean			m_bUseAllColors		= false;
	private boolean			m_bUseStandardPalette	= false;
	private boolean			m_bUseGrayScalePalette	= false;

	public int[] getPalette()
	{
		// Holds the palette of the last bitmap built, or null for true color. It is the internal
		// array, not a copy.
		return m_iRetPalette;
	}

	private boolean m_bUseStandard16Colors	= true;
	private boolean m_bAntiAliased			= false;
	private boolean	m_bPackBits				= true;
	private boolean	m_bRLE					= false;
	private ImageDrawIF	m_drawIF;

	private Graphics	m_graphics = null;

	/**
	* Gets the current background color.  The returned color may be <code>null</code>.
	*
	* @return the current background color.
	*
	*/
	public Color getBackgroundColor()
	{
		return m_clrBackground;
	}

	/**
	* Gets the image that was drawn into or passed to a write call.
	*
	* @return the original image, or <code>null</code>.
	*
	*/
	public java.awt.Image getOriginalImage()
	{
		return m_image;
	}

	/**
	* Gets an image built from the encoded bitmap of the previous write.
	*
	* @return the image, or <code>null</code> if there is no bitmap.
	*
	*/
	public java.awt.Image getImage()
	{
		GenericBitmap	bmp	= getGenericBitmap();
		// Reading this consumes the stored pixels into the cached bitmap.
		return bmp == null ? null : Toolkit.getDefaultToolkit().createImage(new ImageSource(bmp));
	}

	/**
	* Determines if an image map will be created.
	*
	* @return an image map will be created.
	*
	*/
	public boolean isCreateImageMap()
	{
		return m_imageMap != null;
	}

	/**
	* Sets a flag specifying if antialiasing should be done or not.
	*<br><b>Note:</b> The default is <code>false</code>.
	*
	* @param bAntiAliased flag specifying if antialiasing should be done or not.
	*
	*/
	public void setAntiAliasing(boolean bAntiAliased)
	{
		m_bAntiAliased = bAntiAliased;
	}

	/**
	* Sets the background color to use for the image.
	*<br><b>Note:</b> The default is <code>null</code>.
	*
	* @param clr the background color to use for the image.
	*
	*/
	public void setBackgroundColor(Color clr)
	{
		m_clrBackground = clr;
	}

	/**
	* Sets the color fidelity for color reduction to absolute.
	* <br>Colors are not masked; the palette is reduced by merging the nearest colors.
	*
	*/
	public void setColorFidelityAbsolute()
	{
		setColorFidelity(8);
	}

	/**
	* Sets the color fidelity for color reduction to high.
	* <br>High is 7 bits per color.
	*
	*/
	public void setColorFidelityHigh()
	{
		setColorFidelity(7);
	}

	/**
	* Sets the color fidelity for color reduction to low.
	* <br>Low is down to 5 bits per color.
	*
	*/
	public void setColorFidelityLow()
	{
		setColorFidelity(5);
	}

	/**
	* Sets the color fidelity for color reduction to normal.
	* <br>Normal is down to 6 bits per color.
	*
	*/
	public void setColorFidelityNormal()
	{
		setColorFidelity(6);
	}

	private Color	m_clrBackground = null;
	/**
	* Sets a flag specifying if an image map will be created.
	*<br><b>Note:</b> The default is <code>false</code>.
	*
	* @param create flag specifying if an image map will be created.
	*
	*/
	public void setCreateImageMap(boolean create)
	{
		// Turning the map on always starts an empty map, and any earlier map is discarded.
		m_imageMap = create ? new ImageMapElement() : null;
	}

	private Color	m_clrFill	= null;
	private PaletteImpl	m_BookPalette	= null;

	/**
	* Sets a Graphics object to draw to directly instead of drawing into an image.
	*<br><b>Note:</b> A non-<code>null</code> graphics clears the stored image, palette,
	* pixels and image map.
	*
	* @param graphics the new Graphics object to use for drawing.
	*
	*/
	public void setGraphics(Graphics graphics)
	{
		m_graphics = graphics;
		// Drawing goes straight to the Graphics, so stored pixels and the cached bitmap are
		// dropped and a later writer cannot see an older image.
		if (graphics != null)
		{
			m_iaPalette = null;
			m_image = null;
			m_imageMap = null;
			m_bPixels = null;
			m_iPixels = null;
			m_bmpGeneric = null;
		}
	}

	/**
	* Sets the default URL of the image map.
	*
	* @param url the default url for the {@linkplain ImageMapElement ImageMapElement}
	*
	*/
	public void setImageMapDefaultUrl(String url) throws F1Exception
	{
		checkValidImageMap();
		m_imageMap.setUrlAttribute(url);
	}

	/**
	* Sets the name of the image map.
	*
	*/
	public void setImageMapName(String name) throws F1Exception
	{
		checkValidImageMap();
		m_imageMap.setNameAttribute(name);
	}

	/**
	* Sets the maximum number of entries in an optimized palette.
	* The default is 256.
	*
	* @param maxSize maximum number of entries. Must be in the range [1, 256].
	*
	*/
	public void setOptimizedPalette(int maxSize) throws F1Exception
	{
		if (maxSize <= 0 || maxSize > 256)
			throwF1BadArgument();
		// Selecting one palette mode clears all the others.
		turnOffAll();
		m_iOptimizedPalette = maxSize;
	}

	/**
	* Sets the user defined color palette.
	* <br>
	* Each entry is an RGB color: (red &lt;&lt; 16) | (green &lt;&lt; 8) | blue.
	* The alpha value is always set to 0xFF.
	*
	* @param colors the user defined color palette
	*
	*/
	public void setPalette(int colors[]) throws F1Exception
	{
		if (colors == null || colors.length == 0 || colors.length > 256)
			throwF1BadArgument();
		turnOffAll();
		// Entries are forced opaque so they compare equal to stored pixels: 0x336699 becomes
		// 0xFF336699.
		m_iaUserDefinedPalette = new IntegerArray(null, true, false, false);
		for (int i = 0; i < colors.length; i++)
			m_iaUserDefinedPalette.add(0xFF000000 | colors[i]);
		m_iaUserDefinedPalette.shrink();
	}

	/**
	* Sets the user defined color palette.
	*
	* @param red the red value for each entry in the palette.
	* @param green the green value for each entry in the palette.
	* @param blue the blue value for each entry in the palette.
	*
	*/
	public void setPalette(byte[] red, byte[] green, byte[] blue) throws F1Exception
	{
		if (red == null || green == null || blue == null ||
			red.length == 0 || green.length == 0 || blue.length == 0 ||
			red.length != green.length || red.length != blue.length)
			throwF1BadArgument();
		turnOffAll();
		m_iaUserDefinedPalette = new IntegerArray(null, true, false, false);
		for (int i = 0; i < red.length; i++)
			m_iaUserDefinedPalette.add(0xFF000000 | (((red[i] & 0xFF) << 16) | ((green[i] & 0xFF) << 8) | (blue[i] & 0xFF)));
		m_iaUserDefinedPalette.shrink();
	}

	/**
	* Sets a flag specifying if the 16 standard colors are kept when colors are reduced.
	*<br><b>Note:</b> The default is <code>true</code>.
	*
	* @param b flag specifying if the 16 standard colors are kept.
	*
	*/
	public void setUseStandard16Colors(boolean b)
	{
		m_bUseStandard16Colors = b;
	}

	/**
	* Uses true color (24 bit) images instead of a reduced palette.
	*
	*/
	public void useAllColors()
	{
		turnOffAll();
		m_bUseAllColors = true;
	}

	/**
	* Uses a 256 entry gray scale color palette.
	*/
	public void useGrayScalePalette()
	{
		turnOffAll();
		m_bUseGrayScalePalette = true;
	}

	/**
	* Uses an optimized color palette that supports at most 256 colors (8 bits).
	*/
	public void useOptimizedPalette()
	{
		turnOffAll();
		m_iOptimizedPalette = 256;
	}

	/**
	* Uses the standard 256 color palette.
	*/
	public void useStandardPalette()
	{
		turnOffAll();
		m_bUseStandardPalette = true;
	}

	/**
	* Writes a Windows BMP image to an output stream.
	*/
	public void writeBMP(OutputStream os) throws java.io.IOException, F1Exception
	{
		if (os == null)
			throwF1BadArgument();
		GenericBitmap	bmp	= getGenericBitmap();
		if (bmp == null)
			throwF1General();
		// 2 byte 'BM' - identifier
		// 4 byte int - total file size in bytes
		// 2 byte word - reserved
		// 2 byte word - reserved
		// 4 byte int - offset in bytes from here to bitmap bits
		F1ByteArrayOutputStream	barr	= new F1ByteArrayOutputStream(4096);
		// The DIB is built in memory first, so its length is known before the file header is
		// written.
		writeDIB(barr, bmp);
		barr.close();
		writeByte(os, 'B');
		writeByte(os, 'M');
		writeInt(os, 14 + barr.getLength());
		writeWord(os, 0);
		writeWord(os, 0);
		// The pixels start after the 14-byte file header, the 40-byte info header and 4 bytes per
		// palette entry: 16 colors give 14 + 40 + 64 = 118.
		writeInt(os, 14 + 40 + (getDIBBitCount(bmp) < 24 ? m_iRetPalette.length << 2 : 0));
		os.write(barr.getBuffer(), 0, barr.getLength());
	}

	/**
	* Writes a Windows DIB image to an output stream.
	*/
	public void writeDIB(OutputStream os) throws java.io.IOException, F1Exception
	{
		if (os == null)
			throwF1BadArgument();
		GenericBitmap	bmp	= getGenericBitmap();
		if (bmp == null)
			throwF1General();
		writeDIB(os, bmp);
	}

	/**
	* Writes an Encapsulated PostScript (EPS) image to an output stream.
	*
	* @param os the output stream.
	* @param nVersion the EPS version to write (1 - EPSIMG1, 2 - EPSIMG2, 3 - EPSIMG3).
	*
	*/
	public void writeEPSIMG(OutputStream os, int nVersion) throws java.io.IOException, F1Exception
	{
		if (os == null)
			throwF1BadArgument();
		GenericBitmap	bmp	= getGenericBitmap();
		if (bmp == null)
			throwF1General();
		switch (nVersion)
		{
			case 1:
				writeEPSIMG1(os, bmp);
				break;
			case 2:
				writeEPSIMG2(os, bmp);
				break;
			case 3:
				writeEPSIMG3(os, bmp);
				break;
			default:
				throwF1BadArgument();
				break;
		}
	}

	/**
	* Writes the image in the named format to an output stream.
	* <br>GIF, PNG, RLEGIF, RAW, DIB, BMP, EPSIMG1, EPSIMG2, EPSIMG3 and PDFIMG are written
	* directly unless an {@link ImageCompressionIF} is mapped to the name.
	* Any other name must map to an {@link ImageCompressionIF} with a default constructor.
	*
	*/
	public void writeImage(OutputStream os, String compression) throws java.io.IOException, F1Exception,
	java.lang.ClassNotFoundException, java.lang.IllegalAccessException,
	java.lang.InstantiationException
	{
		assert Debug.logEnterMethod(this.getClass(), "writeImage("+compression+")");
		try
		{
			if (os == null || compression == null)
				throwF1BadArgument();
			// A compressor mapped to a built-in name overrides the built-in writer. "GIF" is
			// written by the RLE GIF encoder.
			if (compression.equalsIgnoreCase("GIF") || compression.equalsIgnoreCase("image/gif"))
			{
				Object o = ImageEncoder.getClass(compression);
				if (o == null || !(o instanceof ImageCompressionIF))
				{
					writeRLEGIF(os);
					return;
				}
			}
			if (compression.equalsIgnoreCase("PNG") || compression.equalsIgnoreCase("image/png"))
			{
				Object o = ImageEncoder.getClass(compression);
				if (o == null || !(o instanceof ImageCompressionIF))
				{
					writePNG(os);
					return;
				}
			}
			if (compression.equalsIgnoreCase("RLEGIF") || compression.equalsIgnoreCase("image/rlegif"))
			{
				Object o = ImageEncoder.getClass(compression);
				if (o == null || !(o instanceof ImageCompressionIF))
				{
					writeRLEGIF(os);
					return;
				}
			}
			if (compression.equalsIgnoreCase("RAW"))
			{
				Object o = ImageEncoder.getClass(compression);
				if (o == null || !(o instanceof ImageCompressionIF))
				{
					writeRaw(os);
					return;
				}
			}
			if (compression.equalsIgnoreCase("DIB"))
			{
				Object o = ImageEncoder.getClass(compression);
				if (o == null || !(o instanceof ImageCompressionIF))
				{
					writeDIB(os);
					return;
				}
			}
			if (compression.equalsIgnoreCase("BMP"))
			{
				Object o = ImageEncoder.getClass(compression);
				if (o == null || !(o instanceof ImageCompressionIF))
				{
					writeBMP(os);
					return;
				}
			}
			if (compression.equalsIgnoreCase("EPSIMG1"))
			{
				Object o = ImageEncoder.getClass(compression);
				if (o == null || !(o instanceof ImageCompressionIF))
				{
					writeEPSIMG(os, 1);
					return;
				}
			}
			if (compression.equalsIgnoreCase("EPSIMG2"))
			{
				Object o = ImageEncoder.getClass(compression);
				if (o == null || !(o instanceof ImageCompressionIF))
				{
					writeEPSIMG(os, 2);
					return;
				}
			}
			if (compression.equalsIgnoreCase("EPSIMG3"))
			{
				Object o = ImageEncoder.getClass(compression);
				if (o == null || !(o instanceof ImageCompressionIF))
				{
					writeEPSIMG(os, 3);
					return;
				}
			}
			if (compression.equalsIgnoreCase("PDFIMG"))
			{
				Object o = ImageEncoder.getClass(compression);
				if (o == null || !(o instanceof ImageCompressionIF))
				{
					writePDFIMG(os);
					return;
				}
			}
			// Other names must map to a compressor class. Failures to create it propagate, unlike
			// the lookups above.
			Class c = ImageEncoder.getMapperClass(compression);
			if (c == null)
				throwF1BadArgument();
			Object o = c.newInstance();
			if (o == null || !(o instanceof ImageCompressionIF))
				throwF1BadArgument();
			writeImage(os, (ImageCompressionIF)o);
			os.flush();
		}
		finally
		{
			assert Debug.logExitMethod(this.getClass(), "writeImage("+compression+")");
		}
	}

	/**
	* Writes the image map to an output stream.
	*
	* @see #setImageMapDefaultUrl
	* @see #setImageMapName
	*
	*/
	public void writeImageMap(OutputStream os) throws F1Exception
	{
		if (os == null)
			throwF1BadArgument();
		writeImageMapCore(null, os);
	}

	/**
	* Writes the image map to an output stream, transformed by the given stylesheet input.
	*
	* @see #setImageMapDefaultUrl
	* @see #setImageMapName
	*
	*/
	public void writeImageMap(InputStream is, OutputStream os) throws F1Exception
	{
		if (is == null || os == null)
			throwF1BadArgument();
		writeImageMapCore(is, os);
	}

	/**
	* Writes a PNG (Portable Network Graphics) image to an output stream.
	* <br><b>Note:</b> To write the optional image map, use {@link #writeImageMap(OutputStream)}
	*/
	public void writePNG(OutputStream os) throws java.io.IOException, F1Exception
	{
		if (os == null)
			throwF1BadArgument();
		GenericBitmap	bmp	= getGenericBitmap();
		if (bmp == null)
			throwF1General();
		os.write(getPNGEncoder().encode(bmp));
	}

	/**
	* Writes the raw bitmap data for the image to an output stream:
	* either the palette indices or the 32 bit pixels.
	*<br><b>Note:</b> To write the optional image map, use {@link #writeImageMap(OutputStream)}
	*
	*/
	public void writeRaw(OutputStream os) throws java.io.IOException, F1Exception
	{
		if (os == null)
			throwF1BadArgument();
		GenericBitmap	bmp	= getGenericBitmap();
		if (bmp == null)
			throwF1General();
		// A color type of 1 is written as the byte array, anything else as little-endian ints.
		if (bmp.m_nColorType == 1)
		{
			os.write(bmp.m_bImage);
		}
		else
		{
			for (int i = 0; i < bmp.m_iImage.length; i++)
				writeInt(os, bmp.m_iImage[i]);
		}
	}

	private boolean is24Bit()
	{
		// True color applies only when useAllColors is set and encode produced no fixed palette.
		return m_bUseAllColors && m_iaPalette == null;
	}

	/**
	* Writes a RLE GIF (Run-Length Encoding for Graphics Interchange Format) image to an output stream.
	*<br><b>Note:</b> To write the optional image map, use {@link #writeImageMap(OutputStream)}
	*
	*/
	public void writeRLEGIF(OutputStream os) throws java.io.IOException, F1Exception
	{
		if (os == null)
			throwF1BadArgument();
		// GIF allows at most 256 palette entries, so true color and larger palettes are rejected
		// before any pixels are read.
		if
		(
			is24Bit() ||
			m_iaPalette != null && m_iaPalette.getSize() > 256 ||
			m_iaUserDefinedPalette != null && m_iaUserDefinedPalette.getSize() > 256 ||
			!m_bUseStandardPalette && !m_bUseGrayScalePalette && m_iOptimizedPalette > 256
		)
		{
			throwF1Exception((short) 67);
		}
		GenericBitmap	bmp	= getGenericBitmap();
		if (bmp == null)
			throwF1General();
		os.write(getGIFRLEEncoder().encode(bmp));
	}

/**
* Writes an image from a Java (tm) image.
*
*
* @param os the output stream to write the image to.
* @param image the Java image to write to the output stream.
* @param compression the type of compression for the image be it GIF, PNG, BMP, DIB,
* or an extended name.
*
* @see #writeImage(java.io.OutputStream, String)
*/
	public void writeImage(OutputStream os, java.awt.Image image, String compression)
		throws java.io.IOException, F1Exception, java.lang.ClassNotFoundException,
		java.lang.IllegalAccessException, java.lang.InstantiationException
	{
		// The image is stored with the palette of the selected palette mode and written at its
		// own size.
		m_image = image;
		m_iaPalette	= m_bUseStandardPalette ? getPalette256() : m_iaUserDefinedPalette != null ?
			m_iaUserDefinedPalette : m_bUseGrayScalePalette ? getGrayScalePalette() : null;
		storeImage();
		if (image != null)
		{
			m_iWidth	= image.getWidth(null);
			m_iHeight	= image.getHeight(null);
		}
		writeImage(os, compression);
	}

/**
* Writes an image with an implementation of {@link ImageCompressionIF}.
*
*
* @param os the output stream to write the image to.
* @param c an implementation of {@link ImageCompressionIF}.
* @see #setGraphics
*/
	public void writeImage(OutputStream os, ImageCompressionIF c) throws java.io.IOException, F1Exception
	{
		if (c == null)
			throwF1BadArgument();
		// The compressor receives an image rebuilt from the encoded, palette-reduced bitmap, not
		// the drawn image.
		java.awt.Image	image	= getImage();
		if (image == null || !c.compress(os, image))
		{
			throwF1General();
		}
	}


	private int		m_iColorFidelity	= 6;

	/**
	* Sets the color fidelity, the lowest number of bits per color used when colors are mapped.
	* <br>Values of 8 or more reduce the palette by merging colors instead.
	*
	*/
	public void setColorFidelity(int iFidelity)
	{
		// Values below 8 select masking down to that many bits; any other value selects merging.
		m_iColorFidelity = iFidelity;//allow caller to set fidelity
	}

	/**
	* Gets the coordinates for an {@linkplain ImageMapElement ImageMapElement}
	*
	* @param type the type of the element
	* @param id the id of the element
	*
	*/
	public Polygon getImageMapCoordinates(ImageMapElement.EElementType type, String id) throws F1Exception
	{
		checkValidImageMap();
		com.f1j.impl.paint.Polygon	poly	= m_imageMap.getCoordinates(type, id);
		return new Polygon(poly.xpoints, poly.ypoints, poly.npoints);
	}

/**
* Gets the Polygon for a sub element of an {@linkplain ImageMapElement ImageMapElement}.
*
*/
	public Polygon getImageMapCoordinates(ImageMapElement.EElementType type1, String id1,
		ImageMapElement.EElementType type2, String id2) throws F1Exception
	{
		checkValidImageMap();
		com.f1j.impl.paint.Polygon	poly	= m_imageMap.getElement(type1, id1).getCoordinates(type2, id2);
		return new Polygon(poly.xpoints, poly.ypoints, poly.npoints);
	}

/**
* Gets an
* {@linkplain ImageMapElement ImageMapElement}.
*
*/
	public ImageMapElement getImageMapElement(ImageMapElement.EElementType type, String id)
		throws F1Exception
	{
		checkValidImageMap();
		return m_imageMap.getElement(type, id);
	}

/**
* Gets a sub element of an
* {@linkplain ImageMapElement ImageMapElement}.
* <br>
* The first type/id selects the element, the second type/id selects its sub element.
*
*/
	public ImageMapElement getImageMapElement(ImageMapElement.EElementType type1, String id1,
		ImageMapElement.EElementType type2, String id2) throws F1Exception
	{
		checkValidImageMap();
		return m_imageMap.getElement(type1, id1).getElement(type2, id2);
	}

/* convert from twips to device coords, use actual resolution. */
	protected int twips2Device(int twp_val)
	{
		// 1440 twips make an inch: 720 twips at 96 pixels per inch give 48 pixels. Adding 0.5
		// rounds non-negative values.
		return ((int)(twp_val * (m_iPixelsPerInch / 1440.0) + 0.5));
	}

	/**
	 * Captured once at construction from the screen resolution.
	 */
	private final int	m_iPixelsPerInch	= DC.getScreenResolution();

	private IntegerArray	m_iaPalette	= null;
	private IntegerArray	m_iaMustHavePalette	= null;

	protected void encode(Adapter adapter, int iWidth, int iHeight)
		throws F1Exception
	{
		encode(adapter, iWidth, iHeight, 0, 0);
	}

	/**
	 * Both stay 96 until an encode records a resolution.
	 */
	private int		m_iXDPI	= 96, m_iYDPI = 96;

	private boolean	m_bCountColors = true;
	/**
	* Sets a flag specifying if the colors of the drawing should be counted
	* to build the palette.
	*<br><b>Note:</b> The default is <code>true</code>.
	*
	* @param bCountColors flag specifying if the colors of the drawing should be counted.
	*
	*/
	public void setCountColors(boolean bCountColors)
	{
		m_bCountColors = bCountColors;
	}

	private int		m_iOffsetX	= 0;
	private int		m_iOffsetY	= 0;
	private int		m_iWidth, m_iHeight;
	public void setImageMapOffset(int x, int y)
	{
		m_iOffsetX	= x;
		m_iOffsetY	= y;
	}

	/**
	 * The fill color is used first, then the background color, then white.
	 */
	private Color getFillClr()
	{
		return m_clrFill != null ?  m_clrFill : m_clrBackground != null ? m_clrBackground : java.awt.Color.white;
	}

	private static IntegerArray getGrayScalePalette()
	{
		IntegerArray	palette	= new IntegerArray(null, true, false, false);
		for (int i = 0; i < 256; i++)
		{
			// Gray entry i has equal red, green and blue, for example 0xFF808080 at i = 128.
			palette.add(0xFF000000 | i << 16 | i << 8 | i);
		}
		palette.shrink();
		return palette;
	}

	/**
	 * Draws m_drawIF either into a new image, whose pixels are then stored for the writers, or
	 * directly onto the Graphics given by setGraphics. In the direct case nothing is stored.
	 */
	void encode(Adapter adapter, int iWidth, int iHeight, double xDPI, double yDPI)
		throws F1Exception
	{
		if (m_drawIF == null)
			throwF1General();
		if (m_graphics == null)
		{
			// A palette left over from an earlier encode must not carry into this one.
			m_iaPalette = null;
			adapter.initColors();
			m_BookPalette = adapter.getPalette();
			// The book palette may have changed, so its cached form is rebuilt on first use.
			m_iaBookPalette = null;
			// The order of precedence is the standard palette, then a user palette, then gray
			// scale, then colors counted from a dry-run draw.
			if (m_bUseStandardPalette)	// if user says use standard palette
				m_iaPalette = getPalette256();
			else if (m_iaUserDefinedPalette != null)	// if user has defined palette
			{
				m_iaPalette = m_iaUserDefinedPalette;
			}
			else if (m_bUseGrayScalePalette)// if user says use gray scale palette
			{
				m_iaPalette = getGrayScalePalette();
			}
			else					// otherwise figure it out
			{
				DCDefaultInfo	ci	= new DCDefaultInfo(adapter.getGroup());
				// The counting pass only needs the colors drawn, so text layout is turned off.
				ci.setDoTextLayout(false);
				if (xDPI > 0 && yDPI > 0)
				{
					ci.setPixelRes(xDPI, yDPI);
				}
				ci.setCountColors(adapter.getView());
				if (m_drawIF.encodeDraw(ci))
				{
					m_iaPalette = ci.getColors();
					if (m_iaPalette != null)
					{
						// More than 256 counted colors cannot form a palette, so the image is
						// drawn without one and the colors are optimized later.
						if (m_iaPalette.getSize() > 256)
						{
							m_iaPalette = null;
						}
						else
						{
							// fillRect paints the fill color over the whole image, so it must be
							// in the palette. If adding it would make 257 entries, the palette is
							// dropped.
							int	nColor	= getFillClr().getRGB();
							if (m_iaPalette.find(nColor) < 0)
							{
								if (m_iaPalette.getSize() >= 256)
									m_iaPalette = null;
								else
									m_iaPalette.add(nColor);
							}
							if (m_iaPalette != null)
								m_iaPalette.shrink();
						}
					}
				}
				// When colors are not counted, or antialiasing blends new colors, the counted
				// colors become the must-have set that reduction keeps exact, and the image is
				// drawn without a fixed palette.
				if (m_iaPalette != null && (!m_bCountColors || m_bAntiAliased))
				{
					m_iaMustHavePalette = m_iaPalette;
					m_iaMustHavePalette.setSorted(true);
					m_iaPalette = null;
				}
			}
			// Older JVMs get a 24-bit image; the palette is restored afterwards.
			IntegerArray	palette	= m_iaPalette;
			// The 24-bit image is only for creation. The palette is restored right after, so
			// stored pixels are still mapped to it.
			if (m_iaPalette != null && !Version.isJava1dot3orBetter())
			{
				m_iaPalette = null;
			}
			createImage(iWidth, iHeight);
			m_iaPalette	= palette;
			if (m_image != null)
			{
				Graphics	g	= getGraphics();
				// The whole image is filled first, so undrawn areas get the fill color rather than
				// the image's initial pixels.
				g.setColor(getFillClr());
				g.fillRect(0, 0, iWidth, iHeight);
				DC	dc	= adapter.getDC(g);
				dc.setScaleBrushes(true);
				// The DPI recorded here sets the EPS scale and bounding box. An explicit
				// resolution wins over the device's own.
				if (xDPI > 0 && yDPI > 0)
				{
					dc.setPixelRes(xDPI, yDPI);
					m_iXDPI	= DC.round(xDPI);
					m_iYDPI	= DC.round(yDPI);
				}
				else
				{
					m_iXDPI	= dc.getActualPixelsX();
					m_iYDPI	= dc.getActualPixelsY();
				}
				dc.setAntialiasing(m_bAntiAliased ? (short)1 : 0);
				// The image map must be attached before drawing, since the DC records the map
				// areas while it draws.
				checkImageMap(dc, m_iOffsetX, m_iOffsetY);
				boolean	encodeDraw	= m_drawIF.encodeDraw(dc);
				// The DC is released before the pixels are read.
				adapter.release(dc);
				storeImage();
				g.dispose();
				// If the drawer cannot draw through the DC, it draws with plain Graphics. The
				// pixels are stored again to replace the first capture.
				if (!encodeDraw)
				{
					g = getGraphics();
					if (g instanceof Graphics2D)
						((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, m_bAntiAliased ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
					m_drawIF.encodeDraw(g);
					storeImage();
					g.dispose();
				}
			}
		}
		else
		{
			// In direct mode no image map is attached and no pixels are stored.
			DC	dc	= adapter.getDC(m_graphics);
			if (xDPI > 0 && yDPI > 0)
			{
				dc.setPixelRes(xDPI, yDPI);
				m_iXDPI	= DC.round(xDPI);
				m_iYDPI	= DC.round(yDPI);
			}
			else
			{
				m_iXDPI	= dc.getActualPixelsX();
				m_iYDPI	= dc.getActualPixelsY();
			}
			dc.setAntialiasing(m_bAntiAliased ? (short)1 : 0);
			boolean	encodeDraw	= m_drawIF.encodeDraw(dc);
			adapter.release(dc);
			if (!encodeDraw)
			{
				if (m_graphics instanceof Graphics2D)
					((Graphics2D)m_graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, m_bAntiAliased ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
				m_drawIF.encodeDraw(m_graphics);
			}
		}
	}

	private Graphics getGraphics()
	{
		assert Debug.logEnterMethod(this.getClass(), "getGraphics()");
		try
		{
			return m_image.getGraphics();
		}
		finally
		{
			assert Debug.logExitMethod(this.getClass(), "getGraphics()");
		}
	}

	private void encodeEMF(Adapter adapter, int iWidth, int iHeight, double xRes, double yRes, OutputStream os, OutputStream online) throws java.io.IOException, F1Exception
	{
		if (os == null && online == null)
			return;
		adapter.initColors();
		DC	dc	= null;
		// The 1×1 image only provides a Graphics to create a DC; its pixels are never read.
		Graphics2D	g	= (new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)).createGraphics();
		if (g != null)
			dc	= adapter.getDC(g);
		EMFDC	pdc	= new EMFDC(dc, iWidth, iHeight, 96.0, 96.0);
		// With a map stream, a map already on is kept with its name and default URL, else one is
		// started; without one the map is cleared. writeImageMap below runs only with a stream.
		if (online == null || !isCreateImageMap())
			setCreateImageMap(online != null);
		if (isCreateImageMap())
		{
			m_imageMap.init(m_iOffsetX, m_iOffsetY);
			pdc.setImageMap(m_imageMap);
		}
		m_drawIF.encodeDraw(pdc);
		if (os != null)
			os.write(pdc.getBytes());
		if (online != null)
			writeImageMap(online);
	}

	private void encodeEMFPlus(Adapter adapter, int iWidth, int iHeight, double xRes, double yRes, OutputStream os, OutputStream online) throws java.io.IOException, F1Exception
	{
		if (os == null && online == null)
			return;
		adapter.initColors();
		DC	dc	= null;
		Graphics2D	g	= (new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)).createGraphics();
		if (g != null)
			dc	= adapter.getDC(g);
		EMFDC	pdc	= new EMFPlusDC(dc, iWidth, iHeight, 96.0, 96.0);
		if (online == null || !isCreateImageMap())
			setCreateImageMap(online != null);
		if (isCreateImageMap())
		{
			m_imageMap.init(m_iOffsetX, m_iOffsetY);
			pdc.setImageMap(m_imageMap);
		}
		m_drawIF.encodeDraw(pdc);
		if (os != null)
			os.write(pdc.getBytes());
		if (online != null)
			writeImageMap(online);
	}

	private void encodeSVG(Adapter adapter, int iWidth, int iHeight, double xRes, double yRes, OutputStream os, OutputStream online) throws F1Exception
	{
		if (os == null && online == null)
			return;
		adapter.initColors();
		DC	dc	= null;
		Graphics	g	= SVGManager.createSVGGraphics(iWidth, iHeight);
		if (g != null)
			dc	= adapter.getDC(g);
		dc.setPixelRes(xRes, yRes);
		if (online == null || !isCreateImageMap())
			setCreateImageMap(online != null);
		checkImageMap(dc, m_iOffsetX, m_iOffsetY);
		m_drawIF.encodeDraw(dc);
		if (os != null)
			SVGManager.getSVG(g, os);
		if (online != null)
			writeImageMap(online);
	}

	/**
	* Writes an image in the given format and/or its image map.
	* <br>
	* EMF, EMF+ and SVG are drawn to vector output; any other format is drawn to an image
	* and written with {@link #writeImage(java.io.OutputStream, String)}.
	*/
	public void encode
	(Adapter adapter, int iWidth, int iHeight, double xRes, double yRes, String compression, OutputStream os, OutputStream online)
		throws java.io.IOException, F1Exception, java.lang.ClassNotFoundException,
		java.lang.IllegalAccessException, java.lang.InstantiationException
	{
		// With neither stream there is nothing to produce, so nothing is drawn.
		if (os == null && online == null)
			return;
		if (compression.equalsIgnoreCase("emf"))
		{
			encodeEMF(adapter, iWidth, iHeight, xRes, yRes, os, online);
		}
		else if (compression.equalsIgnoreCase("emf+"))
		{
			encodeEMFPlus(adapter, iWidth, iHeight, xRes, yRes, os, online);
		}
		else if (compression.equalsIgnoreCase("svg"))
		{
			encodeSVG(adapter, iWidth, iHeight, xRes, yRes, os, online);
		}
		else
		{
			if (online == null || !isCreateImageMap())
				setCreateImageMap(online != null);
			// When only the image map is wanted, pixels are not captured.
			m_bStoreImage	= os != null;
			try
			{
				encode(adapter, iWidth, iHeight, xRes, yRes);
			}
			finally
			{
				m_bStoreImage	= true;
			}
			if (os != null)
				writeImage(os, compression);
			if (online != null)
				writeImageMap(online);
		}
	}

	private void writeImageMapCore(InputStream is, OutputStream os) throws F1Exception
	{
		checkValidImageMap();
		com.f1j.xml.Adapter	adapter	= new com.f1j.xml.Adapter();
		XSLTProcessor	proc	= adapter.getProcessor();
		Document	doc	= adapter.getDocumentBuilder().createDocument();
		m_imageMap.toXML(doc, doc);
		// writeImageMap(OutputStream) passes a null stylesheet stream here.
		proc.process(doc, is, os);
	}

	/**
	 * Restarts the map at the given offset on every draw, so areas from an earlier draw do not
	 * accumulate.
	 */
	protected void checkImageMap(DC dc, int x, int y)
	{
		if (isCreateImageMap())
		{
			m_imageMap.init(x, y);
			dc.setImageMap(m_imageMap);
		}
		else
			dc.setImageMap(null);
	}

	private void checkValidImageMap() throws F1Exception
	{
		if (!isCreateImageMap())
		{
			throwF1General();
		}
	}

	private static int getImageBitCount()
	{
		return 8;
	}

	private void createImage(int iWidth, int iHeight)
	{
		assert Debug.logEnterMethod(this.getClass(), "createImage("+iWidth+", "+iHeight+")");
		try
		{
			//...try to create an image for the specified palette, otherwise
			//	create an image for 24bits/pixel
			m_iWidth	= iWidth;
			// m_iWidth and m_iHeight keep the requested size, which every later bitmap uses.
			m_iHeight	= iHeight;
			int[]	colorArr	= m_iaPalette == null ? null : m_iaPalette.getArray();
			assert colorArr != null || actrace("Encoding a 24-bit image.");
			int iBitCount	= getImageBitCount();
			// getImageBitCount always returns 8, so the width is never adjusted. At 4 bits a width
			// of 5 would become 3 bytes × 2 = 6 pixels.
			if (iBitCount < 8)
				iWidth	= getByteWidth(iBitCount, iWidth) * (8 / iBitCount);
			m_image = Adapter.getJDKAdapter().createImage(iBitCount, colorArr, iWidth, iHeight);
		}
		finally
		{
			assert Debug.logExitMethod(this.getClass(), "createImage("+iWidth+", "+iHeight+")");
		}
	}

	private static int[]	m_iStandardColors	=
	{
		0xFF000000,	//    <0>    Black
		0xFF0000FF,	//    <1>    Blue
		0xFF00FF00,	//    <2>    Green
		0xFF00FFFF,	//    <3>    Cyan
		0xFFFF0000,	//    <4>    Red
		0xFFFF00FF,	//    <5>    Magenta
		0xFFFFFF00,	//    <6>    Yellow
		0xFFFFFFFF,	//    <7>    White
		0xFF000080,	//    <8>    Navy
		0xFF008000,	//    <9>    Dark green
		0xFF008080,	//    <10>   Dark cyan
		0xFF800000,	//    <11>   Dark red
		0xFF800080,	//    <12>   Dark magenta
		0xFF808000,	//    <13>   Brown
		0xFF808080,	//    <14>   Dark gray
		0xFFC0C0C0,	//    <15>   Light gray
	};
	private static int[]	m_iStandardPalette	=
	{
		0xFFFFFFFF, 0xFFFFFFCC, 0xFFFFFF99, 0xFFFFFF66, 0xFFFFFF33, 0xFFFFFF00,
		0xFFFFCCFF, 0xFFFFCCCC, 0xFFFFCC99, 0xFFFFCC66, 0xFFFFCC33, 0xFFFFCC00,
		0xFFFF99FF, 0xFFFF99CC, 0xFFFF9999, 0xFFFF9966, 0xFFFF9933, 0xFFFF9900,
		0xFFFF8080,
		0xFFFF66FF, 0xFFFF66CC, 0xFFFF6699, 0xFFFF6666, 0xFFFF6633, 0xFFFF6600,
		0xFFFF33FF, 0xFFFF33CC, 0xFFFF3399, 0xFFFF3366, 0xFFFF3333, 0xFFFF3300,
		0xFFFF00FF, 0xFFFF00CC, 0xFFFF0099, 0xFFFF0066, 0xFFFF0033, 0xFFFF0000,
		0xFFCCFFFF, 0xFFCCFFCC, 0xFFCCFF99, 0xFFCCFF66, 0xFFCCFF33, 0xFFCCFF00,
		0xFFCCCCFF, 0xFFCCCCCC, 0xFFCCCC99, 0xFFCCCC66, 0xFFCCCC33, 0xFFCCCC00,
		0xFFCC99FF, 0xFFCC99CC, 0xFFCC9999, 0xFFCC9966, 0xFFCC9933, 0xFFCC9900,
		0xFFCC66FF, 0xFFCC66CC, 0xFFCC6699, 0xFFCC6666, 0xFFCC6633, 0xFFCC6600,
		0xFFCC33FF, 0xFFCC33CC, 0xFFCC3399, 0xFFCC3366, 0xFFCC3333, 0xFFCC3300,
		0xFFCC00FF, 0xFFCC00CC, 0xFFCC0099, 0xFFCC0066, 0xFFCC0033, 0xFFCC0000,
		0xFFC0C0C0,
		0xFF99FFFF, 0xFF99FFCC, 0xFF99FF99, 0xFF99FF66, 0xFF99FF33, 0xFF99FF00,
		0xFF99CCFF, 0xFF99CCCC, 0xFF99CC99, 0xFF99CC66, 0xFF99CC33, 0xFF99CC00,
		0xFF9999FF, 0xFF9999CC, 0xFF999999, 0xFF999966, 0xFF999933, 0xFF999900,
		0xFF9966FF, 0xFF9966CC, 0xFF996699, 0xFF996666, 0xFF996633, 0xFF996600,
		0xFF9933FF, 0xFF9933CC, 0xFF993399, 0xFF993366, 0xFF993333, 0xFF993300,
		0xFF9900FF, 0xFF9900CC, 0xFF990099, 0xFF990066, 0xFF990033, 0xFF990000,
		0xFF969696, 0xFF808080, 0xFF808000, 0xFF800080, 0xFF800000,
		0xFF66FFFF, 0xFF66FFCC, 0xFF66FF99, 0xFF66FF66, 0xFF66FF33, 0xFF66FF00,
		0xFF66CCFF, 0xFF66CCCC, 0xFF66CC99, 0xFF66CC66, 0xFF66CC33, 0xFF66CC00,
		0xFF6699FF, 0xFF6699CC, 0xFF669999, 0xFF669966, 0xFF669933, 0xFF669900,
		0xFF6666FF, 0xFF6666CC, 0xFF666699, 0xFF666666, 0xFF666633, 0xFF666600,
		0xFF6633FF, 0xFF6633CC, 0xFF663399, 0xFF663366, 0xFF663333, 0xFF663300,
		0xFF6600FF, 0xFF6600CC, 0xFF660099, 0xFF660066, 0xFF660033, 0xFF660000,
		0xFF404040,
		0xFF33FFFF, 0xFF33FFCC, 0xFF33FF99, 0xFF33FF66, 0xFF33FF33, 0xFF33FF00,
		0xFF33CCFF, 0xFF33CCCC, 0xFF33CC99, 0xFF33CC66, 0xFF33CC33, 0xFF33CC00,
		0xFF3399FF, 0xFF3399CC, 0xFF339999, 0xFF339966, 0xFF339933, 0xFF339900,
		0xFF3366FF, 0xFF3366CC, 0xFF336699, 0xFF336666, 0xFF336633, 0xFF336600,
		0xFF3333FF, 0xFF3333CC, 0xFF333399, 0xFF333366, 0xFF333333, 0xFF333300,
		0xFF3300FF, 0xFF3300CC, 0xFF330099, 0xFF330066, 0xFF330033, 0xFF330000,
		0xFF00FFFF, 0xFF00FFCC, 0xFF00FF99, 0xFF00FF66, 0xFF00FF33, 0xFF00FF00,
		0xFF00CCFF, 0xFF00CCCC, 0xFF00CC99, 0xFF00CC66, 0xFF00CC33, 0xFF00CC00,
		0xFF0099FF, 0xFF0099CC, 0xFF009999, 0xFF009966, 0xFF009933, 0xFF009900,
		0xFF008080, 0xFF008000,
		0xFF0066FF, 0xFF0066CC, 0xFF006699, 0xFF006666, 0xFF006633, 0xFF006600,
		0xFF0033FF, 0xFF0033CC, 0xFF003399, 0xFF003366, 0xFF003333, 0xFF003300,
		0xFF0000FF, 0xFF0000CC, 0xFF000099, 0xFF000080, 0xFF000066, 0xFF000033,
		0xFF000000
	};

	private IntegerArray	m_iaBookPalette	= null;
	/**
	 * Built lazily from the book palette and forced opaque so it compares equal to stored pixels.
	 * encode resets it.
	 */
	private IntegerArray getBookPalette()
	{
		if (m_iaBookPalette == null && m_BookPalette != null)
		{
			m_iaBookPalette	= new IntegerArray(null, true, false, false);
			for (int color : m_BookPalette.rgbValues())
			{
				m_iaBookPalette.add(0xFF000000 | color);
			}
			m_iaBookPalette.add(0xFF000000 | m_BookPalette.getRGB(32767));
			m_iaBookPalette.shrink();
		}
		return m_iaBookPalette;
	}

	private IntegerArray	m_iaPalette16	= null;
	private IntegerArray getPalette16()
	{
		if (m_iaPalette16 == null)
		{
			m_iaPalette16	= new IntegerArray(m_iStandardColors, true, false, false);
			m_iaPalette16.shrink();
		}
		return m_iaPalette16;
	}

	private IntegerArray	m_iaPalette256	= null;
	private IntegerArray getPalette256()
	{
		if (m_iaPalette256 == null)
		{
			m_iaPalette256	= new IntegerArray(m_iStandardPalette, true, false, false);
			m_iaPalette256.shrink();
		}
		return m_iaPalette256;
	}

	private static final int getAlpha
	(
		int iColor
	)
	{
		return ( iColor >>> 24 ) & 0xFF;
	}

	private static final int getRed
	(
		int iColor
	)
	{
		return ( iColor >> 16 ) & 0xFF;
	}

	private static final int getGreen
	(
		int iColor
	)
	{
		return ( iColor >> 8  ) & 0xFF;
	}

	private static final int getBlue
	(
		int iColor
	)
	{
		return iColor & 0xFF;
	}

	/**
	 * Sum of the absolute channel differences, with alpha ignored. 0xFF102030 against 0xFF000000
	 * gives 16 + 32 + 48 = 96.
	 */
	private static final int getDiff
	(
		int iColor1,
		int iColor2
	)
	{
		return Math.abs(getRed(iColor1)-getRed(iColor2)) +
			Math.abs(getGreen(iColor1)-getGreen(iColor2)) +
			Math.abs(getBlue(iColor1)-getBlue(iColor2));
	}

	// returns the index of the color, or of the nearest palette color
	private static int getColorIndex
	(
		IntegerArray	iaPalette,
		int iColor
	)
	{
		int	iColorIndex	=	iaPalette.find(iColor);
		if (iColorIndex >= 0)
			return iColorIndex;
		// The palette must hold at least one entry. The scan keeps the lowest index among equally
		// near colors.
		int	iMinDiff	= getDiff(iColor, iaPalette.get(0)),
			iDiff;
		iColorIndex = 0;
		for (int i = 1; i < iaPalette.getSize(); i++)
		{
			if ((iDiff = getDiff(iColor, iaPalette.get(i))) < iMinDiff)
			{
				iMinDiff = iDiff;
				iColorIndex = i;
			}
		}
		return iColorIndex;
	}

	private static final int round
	(
		int iVal,
		int iSum
	)
	{
		int	iRound = 5;
		// Multiplying by 10 before dividing gives one decimal digit for half-up rounding:
		// round(25, 10) = 3, round(24, 10) = 2. The product is computed as a long.
		long	lVal	= iVal * 10L;
		lVal /= iSum;
		lVal += iRound;
		lVal /= 10;
		return (int)lVal;
	}

	/**
	 * Returns the entry among the first iEnd that is nearest to entry iRef, never iRef itself. On
	 * equal distance the less frequent entry wins, so rare colors are merged first.
	 */
	private static int getMinPos
	(
		IntegerArray	iaPalette,
		int iEnd,
		int iRef
	)
	{
		int	iMinDiff	= Integer.MAX_VALUE,
			iDiff;
		int	iMinPos	= 0;
		int iFreq = 0;
		int	iColor	= iaPalette.get(iRef);
		/*
		 * We are interested in less-freq positions.
		 */
		for (int i = 0; i < iEnd; i++)
		{
			if (iRef != i) //skip nearest if it is itself
			{
				if (	((iDiff = getDiff(iColor, iaPalette.get(i))) < iMinDiff) ||
						(iDiff == iMinDiff && iFreq > iaPalette.getFrequency(i)))
				{
					iMinDiff = iDiff;
					iMinPos = i;
					iFreq = iaPalette.getFrequency(iMinPos);
				}
			}
		}
		return iMinPos;
	}

	/**
	 * Merges palette entries pairwise until iTo entries remain. Background, standard-16, book
	 * palette and must-have colors are set aside first and added back at the end, so they survive
	 * unchanged. Each pass recomputes every nearest neighbour, which is quadratic in the palette
	 * size.
	 */
	private void reduceColors
	(
		IntegerArray	iaPalette,
		int				iTo
	)
	{
		assert Debug.logEnterMethod(this.getClass(), "reduceColors(IntegerArray, "+iTo+")");
		try
		{
			if (iTo < iaPalette.getSize())
			{
				//first we separate non allowed reduceable colors
				//they should not receive an index by mistake
				int	iCurNumClrs	=	iTo;
				IntegerArray	iaReservedClrs	= new IntegerArray(null, false, true, false);
				//to avoid index confusions, we do the separation from the end.
				for (int iPos = iaPalette.getSize() - 1; iPos >= 0; iPos--)
				{
					if (isReduceableColor(iaPalette.get(iPos)) == false)
					{
						iaReservedClrs.add(iaPalette.get(iPos));
						iaPalette.removePos(iPos);
						iCurNumClrs--;
					}
				}
				int	iPalSize	= iaPalette.getSize();
				// Merging replaces entries in place and removes others, which breaks the order.
				// The array is marked unsorted until the loop ends.
				iaPalette.setSorted(false);
				int[]	iDiffs	= new int[iPalSize];
				int[]	iNearests	= new int[iPalSize];
				int	iStart	= 1;
				for (int iCalSize = iPalSize; iCalSize > iCurNumClrs; iCalSize--)
				{
					// First of all, calculate the differences and the nearest ones.
					for (int i = 0; i < iCalSize; i++)
					{
						// Only the first iCalSize entries are live; entries past it were already
						// removed in earlier passes.
						iNearests[i]	= getMinPos(iaPalette, iCalSize, i);
						iDiffs[i]	= getDiff(iaPalette.get(i), iaPalette.get(iNearests[i]));
					}
					int	iCandidate	= 0;
					int	iMinDiff;
					int	iFreq;
					// Now find out which diff is the least, alternating the scan direction.
					if (iStart != 0)
					{
						// start is at beginning of candidates
						iMinDiff = iDiffs[0];
						iCandidate = 0;
						iFreq = iaPalette.getFrequency(0);
						for (int i = 1; i < iCalSize; i++)
						{
							if (iMinDiff > iDiffs[i] ||(iMinDiff == iDiffs[i] && iFreq > iaPalette.getFrequency(i)))
							{
								iMinDiff = iDiffs[i];
								iCandidate = i;
								iFreq = iaPalette.getFrequency(i);
							}
						}
					}
					else
					{
						// start is at end of candidates
						iMinDiff	= iDiffs[iCalSize - 1];
						iCandidate = iCalSize - 1;
						iFreq = iaPalette.getFrequency(iCalSize - 1);
						for (int i = iCalSize - 2; i >= 0; i--)
						{
							if (iMinDiff > iDiffs[i] ||(iMinDiff == iDiffs[i] && iFreq > iaPalette.getFrequency(i)))
							{
								iMinDiff	= iDiffs[i];
								iCandidate	= i;
								iFreq = iaPalette.getFrequency(i);
							}
						}
					}
					// The scan direction alternates between passes, so ties between equal
					// differences and frequencies do not always resolve toward the same end of the
					// palette.
					iStart	= iStart != 0 ? 0 : 1;
					/*
					* In this section we merge our candidate with its nearest color
					* into a frequency weighted average.
					*/
					int	iTake	= Math.min(iCandidate, iNearests[iCandidate]);
					// The merged color is stored at the lower index and the higher one is removed.
					// That keeps iTake valid, because removePos only shifts later entries.
					int	iSkip	= Math.max(iCandidate, iNearests[iCandidate]);
					// now calculate new color as average of both
					int	iClrTake	= iaPalette.get(iTake);
					int	iClrSkip	= iaPalette.get(iSkip);
					int	iFreqTake	= iaPalette.getFrequency(iTake);
					int	iFreqSkip	= iaPalette.getFrequency(iSkip);
					int	iNewFreq	= iFreqTake + iFreqSkip;
					// Each channel is averaged with the pixel counts as weights. For red 200 with
					// frequency 3 and red 100 with frequency 1: (600 + 100) / 4 = 175.
					int	iNewColor	=
					(
						round(getAlpha(iClrTake) * iFreqTake + getAlpha(iClrSkip) * iFreqSkip, iNewFreq) << 24
					)
					|
					(
						round(getRed(iClrTake) * iFreqTake + getRed(iClrSkip) * iFreqSkip, iNewFreq) << 16
					)
					|
					(
						round(getGreen(iClrTake) * iFreqTake + getGreen(iClrSkip) * iFreqSkip, iNewFreq) << 8
					)
					|
					(
						round(getBlue(iClrTake) * iFreqTake + getBlue(iClrSkip) * iFreqSkip, iNewFreq)
					);
					iaPalette.put(iTake, iNewColor);
					iaPalette.setFrequency(iTake, iNewFreq);
					//skip the guy
					iaPalette.removePos(iSkip);
				}
				iaPalette.setSorted(true);
				//now we restore the reserved colors
				for (int iPos = 0; iPos < iaReservedClrs.getSize(); iPos++)
				{
					iaPalette.add(iaReservedClrs.get(iPos));
				}
				iaPalette.shrink();
			}
		}
		finally
		{
			assert Debug.logExitMethod(this.getClass(), "reduceColors(IntegerArray, "+iTo+")");
		}
	}

	private GenericBitmap getGenericBitmap(IntegerArray iaColors, byte[] bImage)
	{
		assert Debug.logEnterMethod(this.getClass(), "getGenericBitmap(IntegerArray, "+bImage+" )");
		try
		{
			// The palette is kept in m_iRetPalette, which the DIB, EPS, PDF and raw writers read
			// afterwards. Any call that builds a bitmap replaces it.
			m_iRetPalette	= iaColors.getArray();
			GenericBitmap	bmp;
			byte[]	rBytes1	= new byte[m_iRetPalette.length];
			byte[]	gBytes1	= new byte[m_iRetPalette.length];
			byte[]	bBytes1	= new byte[m_iRetPalette.length];
			int	idx0	= -1;
			for (int i = 0; i < m_iRetPalette.length; i++)
			{
				int	color	= m_iRetPalette[i];
				rBytes1[i] = (byte)getRed(color);
				gBytes1[i] = (byte)getGreen(color);
				bBytes1[i] = (byte)getBlue(color);
				// Only the first palette entry whose RGB equals the background color is passed on,
				// and alpha is not compared. With no match, null is passed.
				if (m_clrBackground != null && idx0 == -1 &&
					m_clrBackground.getRed() == getRed(color) &&
					m_clrBackground.getGreen() == getGreen(color) &&
					m_clrBackground.getBlue() == getBlue(color)
				)
				{
					idx0	= i;
				}
			}
			// The index size is the smallest of 1, 2, 4 or 8 that holds every palette index: 2
			// entries give 1, 4 give 2, 10 give 4 and 17 give 8.
			int	nColorSize	= 1;
			if (m_iRetPalette.length > 16)
				nColorSize	= 8;
			else if (m_iRetPalette.length > 4)
				nColorSize	= 4;
			else if (m_iRetPalette.length > 2)
				nColorSize	= 2;
			bmp	= idx0 == -1 ?
				new GenericBitmap(m_iWidth, m_iHeight, nColorSize, rBytes1, gBytes1, bBytes1, null, bImage):
				new GenericBitmap(m_iWidth, m_iHeight, nColorSize, rBytes1, gBytes1, bBytes1, idx0, bImage);
			return bmp;
		}
		finally
		{
			assert Debug.logExitMethod(this.getClass(), "getGenericBitmap(IntegerArray, "+bImage+" )");
		}
	}

/**
* Creates a com.f1j.image.GenericBitmap by mapping each pixel to its nearest palette entry.
*
*/
	private GenericBitmap getGenericBitmap(IntegerArray iaColors, int[] iImage)
	{
		assert Debug.logEnterMethod(this.getClass(), "getGenericBitmap(IntegerArray, "+iImage+" )");
		try
		{
			byte[]	bImage	= new byte[iImage.length];
			for (int i = 0; i < iImage.length; i++)
			{
				// Each pixel becomes the index of its exact or nearest palette color. The palette
				// must not exceed 256 entries, or the byte cast wraps the index.
				bImage[i] = (byte)(getColorIndex(iaColors, iImage[i]));
			}
			return getGenericBitmap(iaColors, bImage);
		}
		finally
		{
			assert Debug.logExitMethod(this.getClass(), "getGenericBitmap(IntegerArray, "+iImage+" )");
		}
	}

	private int[]	m_iRetPalette	= null;
	private GenericBitmap m_bmpGeneric;

	/**
	 * A true color bitmap has no palette, so m_iRetPalette is cleared and getPalette returns null
	 * afterwards.
	 */
	private GenericBitmap getTrueColorGenericBitmap(int[] iImage)
	{
		assert Debug.logEnterMethod(this.getClass(), "getTrueColorGenericBitmap("+iImage+" )");
		try
		{
			m_iRetPalette	= null;
			return
				m_clrBackground == null ?
				new GenericBitmap(m_iWidth, m_iHeight, false, iImage) :
				new GenericBitmap(m_iWidth, m_iHeight, m_clrBackground.getRGB(), iImage);
		}

		finally
		{
			assert Debug.logExitMethod(this.getClass(), "getTrueColorGenericBitmap("+iImage+" )");
		}
	}

	/**
	 * Stored pixels are turned into a bitmap once and the pixel fields are then cleared. A cached
	 * bitmap is returned only while no new pixels have been stored.
	 */
	private GenericBitmap getGenericBitmap()
	{
		assert Debug.logEnterMethod(this.getClass(), "getGenericBitmap()");
		try
		{
			if (m_bPixels != null || m_iPixels != null || m_bmpGeneric == null)
			{
				if (m_bDestroyImage)
				{
					m_image = null;
				}
			}
			else
			{
				return m_bmpGeneric;
			}
			m_bmpGeneric = null;
			// Take the stored pixel arrays and clear the fields.
			byte[]	bPixels	= m_bPixels;
			int[]	iPixels	= m_iPixels;
			if (bPixels != null || iPixels != null)
			{
				m_bPixels = null;
				m_iPixels = null;
				// The order of precedence is a fixed palette from encode, then true color, then an
				// optimized palette built from the pixels.
				if (m_iaPalette != null)
				{
					m_bmpGeneric = bPixels == null ? getGenericBitmap(m_iaPalette, iPixels) : getGenericBitmap(m_iaPalette, bPixels);
				}
				else if (m_bUseAllColors)
				{
					m_bmpGeneric = getTrueColorGenericBitmap(iPixels);
				}
				else
				{
					// Without a palette, storeImage stores only int pixels, so iPixels is the
					// array used from here on.
					assert m_iOptimizedPalette > 0;
					Pixels	pxs	= new Pixels();
					byte[]	refArr	= new byte[iPixels.length];
					int	k;
					// The scan stops as soon as the distinct color count passes the limit, so at
					// most limit + 1 colors are collected before falling back.
					for (k = 0; k < iPixels.length && pxs.getSize() <= m_iOptimizedPalette; k++)
					{
						// The palette index is narrowed to a byte. Indices up to 255 fit, and
						// readers mask them back with 0xFF.
						refArr[k] = (byte)pxs.add(iPixels[k]);
					}
					if (pxs.getSize() <= m_iOptimizedPalette)
						return m_bmpGeneric = getGenericBitmap(pxs.getPalette(), refArr);
					// A fidelity below 8 masks low color bits first. A fidelity of 8 or more
					// merges the nearest colors instead.
					if (m_iColorFidelity < 8)
						m_bmpGeneric	= getMappedGenericBitmap(iPixels);
					else
					{
						IntegerArray	iaColors	= pxs.getPalette();
						iaColors.setSorted(true);
						// The remaining pixels are added so the palette covers every color before
						// reduction.
						for (; k < iPixels.length; ++k)
							iaColors.add(iPixels[k]);
						// now reduce number of colors
						reduceColors(iaColors, m_iOptimizedPalette);
						m_bmpGeneric	= getGenericBitmap(iaColors, iPixels);
					}
				}
			}
		}
		finally
		{
			assert Debug.logExitMethod(this.getClass(), "getGenericBitmap()");
		}
		return m_bmpGeneric;
	}

	/**
	 * Maps each distinct pixel color to a stable palette index and counts how often each index is
	 * used. The position stored in each PixelItem must equal the color's index in m_iaPalette.
	 */
	private static class Pixels
	{
		private final IntegerArray m_iaPalette = new IntegerArray(null, false, false, true);

		private int add(int color)
		{
			// One finder object is reused for lookups, so no item is allocated per pixel; a new
			// item is created only for a new color.
			m_piFinder.setColor(color);
			int pos = m_Pixels.findItem(m_piFinder);
			if (pos >= 0) // found an existing item
			{
				PixelItem pi = (PixelItem)m_Pixels.getObjectFast(pos);
				pos = pi.getPosition();
				m_iaPalette.increaseFrequency(pos);
			}
			else
			{
				pos = m_iaPalette.add(color);
				m_Pixels.addItem(new PixelItem(color, pos));
			}
			return pos;
		}

		private IntegerArray getPalette()
		{
			return m_iaPalette;
		}

		private int getSize()
		{
			return m_iaPalette.getSize();
		}

		private static class PixelItem extends ObjConst
		{
			private int m_iColor;
			private final int m_iPos;

			private PixelItem(int color, int pos)
			{
				m_iColor = color;
				m_iPos = pos;
			}

			/**
			 * Orders items by color as signed ints, which is the order the sorted lookup depends
			 * on.
			 */
			@Override
			public final int compare(Const obj, CollateInfo cs)
			{
				int col = ((PixelItem)obj).m_iColor;
				return (m_iColor == col ? 0 : (m_iColor < col ? -1 : 1));
			}

			private int getPosition()
			{
				return m_iPos;
			}

			private void setColor(int color)
			{
				m_iColor = color;
			}
		}

		private final SortedArray m_Pixels = new SortedArray(Pixels.PixelItem.class);
		private final PixelItem m_piFinder = new PixelItem(-1, -1);
	}

	/**
	 * The palette modes exclude each other. A value of -1 turns the optimized palette off until
	 * useOptimizedPalette or setOptimizedPalette sets it again.
	 */
	private void turnOffAll()
	{
		m_bUseAllColors = false;
		m_bUseStandardPalette = false;
		m_iOptimizedPalette = -1;
		m_iaUserDefinedPalette = null;
		m_bUseGrayScalePalette = false;
	}

	/**
	 * Any failure to find or construct a mapped class gives null, so the built-in writer is used.
	 */
	private static Object getClass(String extension)
	{
		try
		{
			Class	c	= ImageEncoder.getMapperClass(extension);
			if (c == null)
				return null;
			return c.newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static void writeByte(OutputStream os, int b)
		throws java.io.IOException
	{
		os.write((byte)b);
	}

	private static void writeWord(OutputStream os, int b)
		throws java.io.IOException
	{
		os.write((byte)b);
		os.write((byte)(b >> 8));
	}

	/**
	 * Little-endian, as BMP headers need: 0x12345678 is written as 78 56 34 12.
	 */
	private static void writeInt(OutputStream os, int b)
		throws java.io.IOException
	{
		os.write((byte)b);
		os.write((byte)(b >> 8));
		os.write((byte)(b >> 16));
		os.write((byte)(b >>>24));
	}

	/**
	* @return <code>true</code> if the color is in the standard 16 color palette.
	*/
	private boolean isStandard16Color(int iColor)
	{
		// With setUseStandard16Colors(false) the standard colors are treated like any other color.
		return m_bUseStandard16Colors ? getPalette16().find(iColor) >= 0L : false;
	}

	/**
	* @return <code>true</code> if the color is in the book palette
	*/
	private boolean isBookPaletteColor
	(
			int iColor
	)
	{
		IntegerArray	iaBookPalette	= getBookPalette();
		return iaBookPalette != null && iaBookPalette.find(iColor) >= 0;
	}

	/**
	* @return <code>true</code> if the color is the background color
	*/
	private boolean isBackgroundColor
	(
			int iColor
	)
	{
		return m_clrBackground != null && m_clrBackground.getRGB() == iColor;
	}

	/**
	* @return <code>true</code> if the color is in the "must have" palette
	*/
	private boolean isMustHaveColor
	(
			int iColor
	)
	{
		return m_iaMustHavePalette != null && m_iaMustHavePalette.find(iColor) >= 0L;
	}

	/**
	* @return <code>true</code> if the color is not the background color, not a standard 16 color,
	*	not a book palette color and not a must have palette color.
	*/
	private boolean isReduceableColor
	(
		int iColor
	)
	{
		// Exempt colors are neither masked nor merged, so the background, the standard 16 (when
		// enabled), book palette and must-have colors keep their exact values.
		return !isBackgroundColor(iColor) && !isStandard16Color(iColor) && !isBookPaletteColor(iColor)
		&& !isMustHaveColor(iColor);
	}

	/**
	* Masks the reduceable pixels to nColorFidelity bits per color and
	* returns the palette of the resulting pixels.
	*/
	private IntegerArray getMappedPalette(final int[] iPixels, final int nColorFidelity)
	{
		// The pixel array is changed in place. The next, coarser pass in getMappedGenericBitmap
		// starts from already masked pixels, which gives the same result because each coarser mask
		// removes a superset of bits.
		IntegerArray	iaPalette	= new IntegerArray(null, true, false, true);
		// The mask keeps the top nColorFidelity bits of each channel and all of alpha. At 6 bits
		// the mask is 0xFFFCFCFC, so 0xFF123457 becomes 0xFF103454.
		int clr = 0xFF000000 | ((255 >> (8 - nColorFidelity)) << (8 - nColorFidelity)) << 16 |
							((255 >> (8 - nColorFidelity)) << (8 - nColorFidelity)) << 8 |
							((255 >> (8 - nColorFidelity)) << (8 - nColorFidelity));
		for (int i = 0; i < iPixels.length; i++)
		{
			int	iColor	= iPixels[i];
			if (isReduceableColor(iColor))
            {
                iColor &= clr;
 				iPixels[i] = iColor;
            }

			// Colors exempt from reduction are still added so the palette covers every pixel.
			iaPalette.add(iColor);
		}
		return iaPalette;
	}

	/**
	* Maps the reduceable colors down to fewer bits per color, from 7 down to the
	* current fidelity, until the palette fits.
	*/
	private GenericBitmap getMappedGenericBitmap(int[] iPixels)
	{
		assert Debug.logEnterMethod(this.getClass(), "getMappedGenericBitmap("+iPixels+")");
		try
		{
			// This must only be called with a fidelity below 8. Otherwise the loop does not run
			// and iaPalette stays null.
			IntegerArray	iaPalette	= null;
			// Tries 7 bits per channel first and coarsens one bit at a time down to the set
			// fidelity, stopping at the first palette that fits.
			for (int loopFidelity = 7; loopFidelity >= m_iColorFidelity; loopFidelity--)
			{
				iaPalette = getMappedPalette(iPixels, loopFidelity);
				if (iaPalette.getSize() <= m_iOptimizedPalette)
					return getGenericBitmap(iaPalette, iPixels);
			}
			// did not fit so reduce the colors
			reduceColors(iaPalette, m_iOptimizedPalette);
			// If even the coarsest mask leaves too many colors, that palette is merged down to the
			// limit.
			return getGenericBitmap(iaPalette, iPixels);
		}
		finally
		{
			assert Debug.logExitMethod(this.getClass(), "getMappedGenericBitmap("+iPixels+")");
		}
	}

  public void setImageDrawer
	(
		ImageDrawIF drawIF
	)
	{
		m_drawIF	= drawIF;
	}

	//----------------------------------------------------------------
	//
	// methods for Windows DIB and BMP file formats
	//
	//----------------------------------------------------------------

	private int getDIBBitCount
	(
		GenericBitmap	bmp
	)
	{
		//...for windows DIBs, bit counts supported are: 1,4,8,24
		if (	bmp.m_iImage != null
				&& bmp.m_bImage == null
				|| m_iRetPalette == null
				|| m_bUseAllColors)
		{
			// DIBs support 1, 4, 8 or 24 bits. A true color bitmap, a missing palette or
			// useAllColors gives 24.
			return 24;
		}
		else if
		(
			m_bPackBits &&
			m_iRetPalette.length <= 2
		)
		{
			// DIBs have no 2-bit form, so 3 to 16 colors use 4 bits when bits are packed.
			return 1;
		}
		else if
		(
			m_bPackBits &&
			m_iRetPalette.length <= 16
		)
		{
			return 4;
		}
		else
		{
			return 8;
		}
	}

	private static int getByteWidth
	(
		int	iBitCount,
		int	iLineWidth
	)
	{
		if (iBitCount >= 8)
		{
			return iLineWidth;
		}
		// A partial byte at the end of a row counts as a whole byte: 5 pixels at 4 bits need 3
		// bytes.
		int	iPixelsPerByte	= 8 / iBitCount;
		int	iNumBytesPerLine	= iLineWidth / iPixelsPerByte;
		if (iLineWidth % iPixelsPerByte != 0)
			iNumBytesPerLine++;
		return iNumBytesPerLine;
	}

	private int getNumExtra
	(
		int	iBitCount,
		int	iLineWidth
	)
	{
		int	iNumBytesPerLine	= getByteWidth(iBitCount, iLineWidth);

		// padding needed for 4-byte line alignment
		int	iNumExtra = iNumBytesPerLine % 4;
		// Rows are padded to a multiple of 4 bytes: a 5-byte row gets 3 pad bytes and a 3-byte row
		// gets 1.
		if (iNumExtra != 0)
			iNumExtra = 4-iNumExtra;

		return iNumExtra;
	}

	private void writeDIBNoReduce
	(
		OutputStream	os,
		GenericBitmap	bmp,
		int	iBitCount
	)
	throws IOException
	{
		//...the source data is already in DIB (or very nearly DIB) format,
		//  just have to add some padding bytes.
		int	iSrcPos;
		int	iNumBytesPerLine	= getByteWidth(iBitCount, bmp.m_nWidth);
		int	iNumExtra	= getNumExtra(iBitCount, bmp.m_nWidth);

		// A positive height in the header means bottom-up order, so the last row is written first.
		for (int i = bmp.m_nHeight - 1; i >= 0; i--)
		{
			iSrcPos	= i * iNumBytesPerLine;
			os.write(bmp.m_bImage, iSrcPos, iNumBytesPerLine);

			if (iNumExtra > 0)
			{
				for (int j = 0; j < iNumExtra; j++)
				{
					writeByte(os, (byte)0x00); // for 4-byte alignment
				}
			}
		}
	}

	private void writeDIBReduce
	(
		OutputStream	os,
		GenericBitmap	bmp,
		int	iBitCount
	)
	throws IOException
	{
		//...need to reduce bitmap size here, source bitmap will have 1 byte per pixel,
		//  so need to reduce this to 1-4 bits per pixel.
		int	iSrcPos;
		int	iSrcLineStart;
		int	iNumExtra	= getNumExtra(iBitCount, bmp.m_nWidth);
		int	iBitPos;
		int	iByte;

		// Pixels fill each byte from the high bits down. At 4 bits the first pixel goes to bits 4
		// to 7 and the second to bits 0 to 3.
		int	iBitPosStart	= 8 - iBitCount;
		for (int i = bmp.m_nHeight - 1; i >= 0; i--)
		{
			iSrcLineStart	= i * bmp.m_nWidth;
			iSrcPos	= iSrcLineStart;
			iBitPos	= iBitPosStart;
			iByte	= 0;
			for (int j = 0; j < bmp.m_nWidth; j++)
			{
				iByte	|= (bmp.m_bImage[iSrcPos++] & 0xff) << iBitPos;

				if (iBitPos == 0)
				{
					writeByte(os, iByte);
					iBitPos	= iBitPosStart;
					iByte	= 0;
				}
				else
				{
					iBitPos	-= iBitCount;
				}
			}
			// A row that ends mid-byte still writes its partial byte before the padding.
			if (iBitPos != iBitPosStart)
				writeByte(os, iByte);

			if (iNumExtra > 0)
			{
				for (int j = 0; j < iNumExtra; j++)
				{
					writeByte(os, (byte)0);
				}
			}
		}
	}

	private void writeDIB24
	(
		OutputStream	os,
		GenericBitmap	bmp
	)
	throws IOException
	{
		//...RGB values must be flipped, and only need 3 bytes per pixel here,
		//  not 4 as in GenericBitmap image.  Also need to write padding bytes.
		int	iSrcPos, iSrcLineStart, iColor;
		int i;

		// Each pixel takes 3 bytes: a width of 5 gives 15 bytes plus 1 pad byte.
		int	iNumExtra	= bmp.m_nWidth * 3 % 4;
		if (iNumExtra != 0)
			iNumExtra	= 4 - iNumExtra;

		for (i = bmp.m_nHeight - 1; i >= 0; i--)
		{
			iSrcLineStart	= i * bmp.m_nWidth;
			iSrcPos	= iSrcLineStart;
			for (int j = 0; j < bmp.m_nWidth; j++)
			{
				iColor	= getRGB(bmp, iSrcPos++);
				// DIB stores each color as blue, green, red.
				writeByte(os, getBlue(iColor));
				writeByte(os, getGreen(iColor));
				writeByte(os, getRed(iColor));
			}
			if (iNumExtra > 0)
			{
				for (int j = 0; j < iNumExtra; j++)
				{
					writeByte(os, (byte)0x00); // for 4-byte alignment
				}
			}
		}
	}

	//...In this method we have to build a DIB (device-independent bitmap),
	//		which is nothing more than a bitmap along with any other data we want
	//		to write that helps to describe and display that bitmap.

	private void writeDIB
	(
		OutputStream	os,
		GenericBitmap	bmp
	)
	throws IOException
	{
		// first, write relavent BITMAPINFOHEADER values
		int	iBitCount	= getDIBBitCount(bmp);
		// RLE applies only to palette images. writeRLEDIB always writes 8 bits per pixel, even
		// when 1 or 4 would fit.
		if (iBitCount <= 8 && m_bRLE)
		{
			writeRLEDIB(os, bmp);
			return;
		}
		int	iHeaderSize	= 40;
		writeInt(os, iHeaderSize);									// Header Size
		writeInt(os, bmp.m_nWidth);														// Image Width
		writeInt(os, bmp.m_nHeight);											// Image Height
		writeWord(os, (byte)1);															// Image Planes
		writeWord(os, iBitCount);					// Image Bits Per Pixel
		// Compression 0 is uncompressed BI_RGB, for which an image size of 0 is allowed.
		writeInt(os, 0);										// Image Compression
		writeInt(os, 0);									// Image Size in Bytes
		writeInt(os, 2835);										// No Pixels/Meter in X Direction
		writeInt(os, 2835);										// No Pixels/Meter in Y Direction
		if (iBitCount <= 8)
		{
			// Each palette entry takes 4 bytes (blue, green, red, 0), which is the palette size
			// writeBMP adds to the pixel offset.
			writeInt(os, m_iRetPalette.length);						// Colors Used
			writeInt(os, m_iRetPalette.length);						// Colors Important
			//...write palette rgb values.
			for (int i = 0; i < m_iRetPalette.length; i++)
			{
				writeByte(os, getBlue(m_iRetPalette[i]));		// gen blue
				writeByte(os, getGreen(m_iRetPalette[i]));		// gen grn
				writeByte(os, getRed(m_iRetPalette[i]));				// gen rd
				writeByte(os, (byte)0);							// (unused)
			}
			// The bitmap holds one byte per pixel, so at 8 bits the rows are copied and only
			// padded.
			if (getImageBitCount() == iBitCount)
			{
				writeDIBNoReduce(os, bmp, iBitCount);
			}
			else
			{
				writeDIBReduce(os, bmp, iBitCount);
			}
		}
		else
		{
			//...write the pixels
			writeInt(os, 0);												// No. used colors
			writeInt(os, 0);								// No. important colors
			writeDIB24(os, bmp);
		}
	}

	//...used to write RLE encoded DIBs
	private void writeRLEDIB(OutputStream os, GenericBitmap bmp)
		throws IOException
	{
		F1ByteArrayOutputStream	barr	= getRLE8(bmp);
		int	iBitCount	= 8;
		// first, write relavent BITMAPINFOHEADER values
		int	iHeaderSize	= 40;
		writeInt(os, iHeaderSize);									// Header Size
		writeInt(os, bmp.m_nWidth);														// Image Width
		writeInt(os, bmp.m_nHeight);											// Image Height
		writeWord(os, (byte)1);															// Image Planes
		writeWord(os, iBitCount);					// Image Bits Per Pixel
		// Compression 1 is BI_RLE8, and the size field holds the encoded length.
		writeInt(os, 1);										// Image Compression
		writeInt(os, barr.getLength());											// Image Size in Bytes
		writeInt(os, 2835);										// No Pixels/Meter in X Direction
		writeInt(os, 2835);										// No Pixels/Meter in Y Direction
		writeInt(os, m_iRetPalette.length);
		writeInt(os, m_iRetPalette.length);
		//...write palette rgb values.
		for (int i = 0; i < m_iRetPalette.length; i++)
		{
			writeByte(os, getBlue(m_iRetPalette[i]));		// gen blue
			writeByte(os, getGreen(m_iRetPalette[i]));		// gen grn
			writeByte(os, getRed(m_iRetPalette[i]));				// gen rd
			writeByte(os, (byte)0);							// (unused)
		}
		os.write(barr.getBuffer(), 0, barr.getLength());
	}

	/**
	 * Length of the run of equal bytes at iStart, with iEnd inclusive. It is always at least 1; 5
	 * 5 5 7 gives 3.
	 */
	private static int getNumEqual(byte[] pBytes, int iStart, int iEnd)
	{
		int	iNum	= 1;
		byte cur = pBytes[iStart++];
		while (iStart <= iEnd && cur == pBytes[iStart++])
		{
			iNum++;
		}
		return iNum;
	}

	/**
	 * Counts the leading bytes up to the first repeated pair, so the repeat is left for encoded
	 * mode. For 1 2 3 3 it returns 2. If the end is reached with no repeat, the last byte is
	 * included: 1 2 3 gives 3.
	 */
	private static int getNumNotEqual(byte[] pBytes, int iStart, int iEnd)
	{
		int	iNum	= 0;
		byte cur = pBytes[iStart];
		while (iStart < iEnd)
		{
			byte last = cur;
			cur = pBytes[++iStart];
			if (last == cur)
				return iNum;
			iNum++;
		}
		return iNum+1;
	}

	private void writeRLE8Line
	(
		F1ByteArrayOutputStream	barr,
		byte[]	pBytes,
		int iStart,
		int	iLineWidth
	)
	throws java.io.IOException
	{
		// Every row except the one that starts at offset 0 ends with an end-of-line pair (0, 0).
		// Rows are written bottom-up, so that row is the top one and is written last; getRLE8
		// follows it with the end-of-bitmap pair (0, 1).
		boolean	bNeedPad	= iStart != 0;
		// first write one line of RLE codes
		int	iEnd	= iStart + iLineWidth - 1;
		int	iSkip;
		do
		{
			// A run of 2 or more equal bytes goes to encoded mode as (count, value) pairs. Counts
			// are limited to 255, so longer runs are split.
			iSkip = getNumEqual(pBytes, iStart, iEnd);
			if (iSkip > 1)
			{
				// write equal bytes using encoded mode
				byte	iRepeat	= pBytes[iStart];
				while (iSkip > 255)
				{
					writeByte(barr, (byte)255);
					writeByte(barr, iRepeat);
					iStart	+= 255;
					iSkip	-= 255;
				}
				if (iSkip > 0)
				{
					writeByte(barr, iSkip);
					writeByte(barr, iRepeat);
					iStart	+= iSkip;
				}
			}
			else
			{
				// write using absolute mode
				iSkip	= getNumNotEqual(pBytes, iStart, iEnd);
				// In RLE8 a leading 0 followed by 0, 1 or 2 is an escape code. Absolute mode
				// therefore needs at least 3 bytes, and runs of 1 or 2 distinct bytes are written
				// as count-1 encoded pairs.
				if (iSkip <= 2)
				{
					for (int i = 0; i < iSkip; i++)
					{
						writeByte(barr, (byte)1);
						writeByte(barr, pBytes[iStart++]);
					}
				}
				else
				{
					while (iSkip > 255)
					{
						writeByte(barr, (byte)0);
						writeByte(barr, (byte)255);
						barr.write(pBytes, iStart, 255);
						writeByte(barr, (byte)0);
						iStart	+= 255;
						iSkip	-= 255;
					}
					for (; iSkip > 0 && iSkip <= 2; iSkip--)
					{
						writeByte(barr, (byte)1);
						writeByte(barr, pBytes[iStart++]);
					}
					if (iSkip > 0)
					{
						writeByte(barr, (byte)0);
						writeByte(barr, iSkip);
						barr.write(pBytes, iStart, iSkip);
						// Absolute runs must end on a 16-bit boundary, so an odd count gets one
						// zero pad byte. The 255-byte chunks above are odd for the same reason and
						// always get their pad.
						if (iSkip % 2 != 0)
							writeByte(barr, (byte)0);
						iStart	+= iSkip;
					}
				}
			}
		} while (iStart <= iEnd);
		if (bNeedPad)
		{
			writeByte(barr, (byte)0);
			// EndOfLine
			writeByte(barr, (byte)0);
		}
	}

	private F1ByteArrayOutputStream getRLE8
	(
		GenericBitmap	bmp
	)
	throws java.io.IOException
	{
		// write RLE encoded byte array
		int	iStart	= 0;
		F1ByteArrayOutputStream	barr	= new F1ByteArrayOutputStream(4096);
		for (int i = bmp.m_nHeight - 1; i >= 0; i--)
		{
			iStart	= i * bmp.m_nWidth;
			writeRLE8Line(barr, bmp.m_bImage, iStart, bmp.m_nWidth);
		}
// EndOfBitmap
		writeByte(barr, (byte)0);
		writeByte(barr, (byte)1);
		return barr;
	}

	private byte[]	m_bHexChars	=
	{
		(byte)'0',
		(byte)'1',
		(byte)'2',
		(byte)'3',
		(byte)'4',
		(byte)'5',
		(byte)'6',
		(byte)'7',
		(byte)'8',
		(byte)'9',
		(byte)'A',
		(byte)'B',
		(byte)'C',
		(byte)'D',
		(byte)'E',
		(byte)'F'
	};

	private void writeHexByte
	(
		OutputStream	os,
		int	val
	)
	throws IOException
	{
		// Writes two uppercase hex digits; val must be in 0..255, so 0xA7 gives "A7".
		os.write(m_bHexChars[val >> 4]);
		os.write(m_bHexChars[val % 16]);
	}

	/**
	* Returns the number of bits to use with the EPS image.
	* <br>
	* 1, 2, 4, 8, 24
	*
	*/
	private int getEPSBitCount()
	{
		// PostScript images take 1, 2, 4 or 8 bits per sample. Without a palette, 24 is returned.
		if (m_iRetPalette != null)
		{
			if (m_bPackBits)
			{
				if (m_iRetPalette.length <= 2)
					return 1;
				else if (m_iRetPalette.length <= 4)
					return 2;
				else if (m_iRetPalette.length <= 16)
					return 4;
			}
			if (m_iRetPalette.length <= 256)
				return 8;
		}
		return 24;
	}

	/**
	* Maps a 24 bit color to nMapTo bits.
	*
	*/
	private static int getColorEPS1
	(
		int	c,
		int	nMapTo
	)
	{
		// Scales the whole 24-bit value as one number, not per channel. At 8 bits 0x808080 gives
		// 128. At 1 bit 0x7FFFFF gives 0 and 0x800000 gives 1.
		return (int)
		(
			((double)((1 << nMapTo) - 1))
			*
			(double)(c & 0x00FFFFFF)
			/
			(double)(0x00FFFFFF)
			+
			0.5
		);
	}

	/**
	 * PostScript numbers need '.' as the decimal separator.
	 */
	private static String toString(double d)
	{
		String str = Double.toString(d);
		int i = str.lastIndexOf(',');
		if (i >= 0)// replace ',' with '.'
            str = str.substring(0, i) + "." + str.substring(i + 1);
        return str;
	}

	private void writeEPSStart(OutputStream os, GenericBitmap bmp, String start)
		throws IOException
	{
		writeAsciiString(os, start);
		// The size in points at 72 per inch: 192 pixels at 96 DPI give 144.
		double xScale	= bmp.m_nWidth * 72 / (double)m_iXDPI,
			yScale	= bmp.m_nHeight * 72 / (double)m_iYDPI;
		writeAsciiString(os, "%%BoundingBox: 0 0 " + (int)(xScale + 0.5) + " " + (int)(yScale + 0.5) +
			"\n");
        writeAsciiString(os, "gsave\n");
        // The unit square is scaled to the image size. The image matrices map pixels into that
        // square, and the clip path is written in unit coordinates. Every writer closes this gsave
        // with grestore.
        writeAsciiString(os, toString(xScale) + " " + toString(yScale) + " scale\n");
		// Create the clipping path.
        writeEPSClipPath(os, bmp);
	}

	/**
	* Writes an EPS image at Level 1.
	*/
	private void writeEPSIMG1
	(
		OutputStream	os,
		GenericBitmap	bmp
	)
	throws java.io.IOException
	{
		writeEPSStart(os, bmp, "%!PS-Adobe-1.0 EPSF-1.2\n");
		// Set up the stroke image procedure.
		writeAsciiString(os, "/picstr " + bmp.m_nWidth + " string def\n");
		// Set up the image parameters.
		int	nBitCount	= getEPSBitCount();
		// The matrix [w 0 0 -h 0 h] flips rows, so data is written top row first.
		writeAsciiString(os,
			bmp.m_nWidth + " " + bmp.m_nHeight + " " +
			(nBitCount > 8 ? 8 : nBitCount) + " [" +
			bmp.m_nWidth + " 0 0 -" + bmp.m_nHeight + " 0 " + bmp.m_nHeight + "]\n");
		// Output the PostScript code, fancy footwork for nBitCount < 8.
		writeAsciiString(os, "{currentfile picstr readhexstring pop}\n");
        writeAsciiString(os, "image\n");
		// A 24-bit image is written as one 8-bit value per pixel, from getColorEPS1.
		if (nBitCount == 24)
		{
			for (int i = 0, pos = 0; i < bmp.m_nHeight; i++)
			{
				pos	= i * bmp.m_nWidth;
				for (int j = 0; j < bmp.m_nWidth; ++j)
				{
					int	nColor	= bmp.m_iImage[pos++];
					writeHexByte(os, getColorEPS1(nColor, 8));
				}
				os.write(0x0A);
			}
		}
		else
		{
			int[]	nMapped	= new int[m_iRetPalette.length];
			for (int i = 0; i < nMapped.length; i++)
			{
				nMapped[i] = getColorEPS1(m_iRetPalette[i], nBitCount);
			}
			if (nBitCount == 8)
			{
				int i, j, pos;
				for (i = 0, pos = 0; i < bmp.m_nHeight; i++)
				{
					pos	= i * bmp.m_nWidth;
					for (j = 0; j < bmp.m_nWidth; j++)
					{
						int	nColor	= 0xFF & (int)(bmp.m_bImage[pos++]);
						writeHexByte(os, nMapped[nColor]);
					}
					os.write(0x0A);
				}
			}
			else
			{
				// Packed the same way as DIB rows, high bits first, with a partial byte at row
				// end.
				int	nShift0	= 8 - nBitCount;
				int	nShift	= nShift0;
				int	nByte	= 0;
				int i, j, pos;
				for (i = 0; i < bmp.m_nHeight; i++)
				{
					pos	= i * bmp.m_nWidth;
					nShift	= nShift0;
					nByte	= 0;
					for (j = 0; j < bmp.m_nWidth ; j++)
					{
						int	nColor	= 0xFF & (int)(bmp.m_bImage[pos++]);
						nByte	|= nMapped[nColor] << nShift;
						if (nShift == 0)
						{
							writeHexByte(os, nByte);
							nShift	= nShift0;
							nByte	= 0;
						}
						else
							nShift	-= nBitCount;
					}
					if (nShift != nShift0)
						writeHexByte(os, nByte);
					os.write(0x0A);
				}
			}
		}
		writeAsciiString(os, "grestore\n");
	}

	private int		m_iNumCharsWritten	= 0;

	private static void writeAsciiString
	(
		OutputStream	os,
		String			str
	)
	throws IOException
	{
		int	n	= str.length();
		for (int i = 0; i < n; i++)
		{
			os.write(str.charAt(i));
		}
	}

	private int		m_iNumNonAscii85	= 0;

	private long m_lAscii85;
	private static final long m_l85p1 = 85L,
		m_l85p2 = 85L * 85L,
		m_l85p3 = 85L * 85L * 85L,
		m_l85p4 = 85L * 85L * 85L * 85L;

	/**
	 * Collects bytes big-endian into a 32-bit group and emits it once the fourth byte arrives. The
	 * count is reset only after writeAscii85Long returns, so a full group reaches it with the
	 * count 3.
	 */
	private void writeAscii85Byte
	(
		OutputStream	os,
		byte			b
	)
	throws IOException
	{
		long lByte = 0xFF & (long)b;
		switch (m_iNumNonAscii85)
		{
			case 0:
				m_lAscii85	= (lByte) << 24;
				m_iNumNonAscii85	= 1;
				break;
			case 1:
				m_lAscii85	|= (lByte) << 16;
				m_iNumNonAscii85	= 2;
				break;
			case 2:
				m_lAscii85	|= (lByte) << 8;
				m_iNumNonAscii85	= 3;
				break;
			case 3:
				m_lAscii85	|= (lByte);
				writeAscii85Long(os, m_lAscii85);
				m_iNumNonAscii85	= 0;
				break;
		}
	}

	/**
	 * Flushes a partial group, then writes the "~>" end-of-data marker. Every ASCII85 stream
	 * started by writeEPSRLE ends here.
	 */
	public void finishAscii85
	(
		OutputStream	os
	)
	throws IOException
	{
		if (m_iNumNonAscii85 > 0)
		{
			writeAscii85Long(os, m_lAscii85);
			m_iNumNonAscii85	= 0;
		}
		// finish with an EOD
		writeAscii85Int(os, (int)'~');
		writeAscii85Int(os, (int)'>');
	}

	private void writeAscii85Long(OutputStream os, long l)
	throws IOException
	{
		// The 32-bit group is written as five base-85 digits, most significant first, each offset
		// by '!'. Four zero bytes give "!!!!!", which is written as a single 'z' below.
		int	iChr0	= (int)(l / m_l85p4) + (int)'!';
		l	= l % m_l85p4;
		int	iChr1	= (int)(l / m_l85p3) + (int)'!';
		l	= l % m_l85p3;
		int	iChr2	= (int)(l / m_l85p2) + (int)'!';
		l	= l % m_l85p2;
		int	iChr3	= (int)(l / m_l85p1) + (int)'!';
		l	= l % m_l85p1;
		int	iChr4	= (int)(l) + (int)'!';
		// if at least 3 bytes were collected and all are zero, then write "z" instead.
		if (m_iNumNonAscii85 >= 3 &&
			iChr0 == (int)'!' &&
			iChr1 == (int)'!' &&
			iChr2 == (int)'!' &&
			iChr3 == (int)'!' &&
			iChr4 == (int)'!')
		{
			writeAscii85Int(os, (int)'z');
		}
		else
		{
			writeAscii85Int(os, iChr0);
			writeAscii85Int(os, iChr1);
			writeAscii85Int(os, iChr2);
			writeAscii85Int(os, iChr3);
			writeAscii85Int(os, iChr4);
		}
	}

	/**
	 * Output lines are broken after 80 characters. The counter is shared by all streams of one EPS
	 * image and is reset in writeEPSIMG2.
	 */
	private void writeAscii85Int(OutputStream os, int n)
		throws IOException
	{
		if (m_iNumCharsWritten >= 80)
		{
			// write return
			m_iNumCharsWritten	= 0;
			writeByte(os, (byte)0x0A);
		}
		m_iNumCharsWritten++;
		writeByte(os, n);
	}

	/**
	 * Each call is a self-contained ASCII85 stream with its own state and end marker. This matches
	 * the PostScript procedures, which open a new filter for every row string.
	 */
	private void writeEPSRLE(OutputStream os, byte[] bArr, int iStart, int n)
		throws IOException
	{
		m_iNumNonAscii85	= 0;
		m_lAscii85	= 0;
		int	iEnd	= iStart + n - 1;
		int	nSkip;
		if (m_bRLE)
		{
		do
		{
			nSkip = getNumEqual(bArr, iStart, iEnd);
			if (nSkip > 1)
			{
				// write equal bytes using encoded mode
				byte	iRepeat	= bArr[iStart];
				iStart	+= nSkip;
				// A PostScript RunLengthDecode repeat covers at most 128 bytes. The length byte is
				// 257 minus the count, so a run of 5 is coded as 252 and a run of 128 as 129.
				while (nSkip > 128)
				{
					// 257 - 128 = 129: run of 128 bytes
					writeAscii85Byte(os, (byte)(257 - 128));
					writeAscii85Byte(os, iRepeat);
					nSkip	-= 128;
				}
				if (nSkip > 0)
				{
					writeAscii85Byte(os, (byte)(257 - nSkip));
					writeAscii85Byte(os, iRepeat);
				}
			}
			else
			{
				// write using absolute mode
				nSkip	= getNumNotEqual(bArr, iStart, iEnd);
				// A literal block holds at most 128 bytes, and its length byte is the count minus
				// one (0..127).
				while (nSkip > 128)
				{
					// 127: 128 literal bytes follow
					writeAscii85Byte(os, (byte)127);
					for (int i = 0; i < 128; i++)
					{
						writeAscii85Byte(os, bArr[iStart++]);
					}
					nSkip	-= 128;
				}
				if (nSkip > 0)
				{
					writeAscii85Byte(os, (byte)(nSkip - 1));
					for (int i = 0; i < nSkip; i++)
					{
						writeAscii85Byte(os, bArr[iStart++]);
					}
				}
			}
		} while (iStart <= iEnd);
		// write eod
		writeAscii85Byte(os, (byte)0);
		writeAscii85Byte(os, (byte)128);
		}
		else
		{
			// Without RLE the bytes go through the ASCII85 encoder unchanged.
			for (int i = iStart; i <= iEnd; i++)
				writeAscii85Byte(os, bArr[i]);
		}
		finishAscii85(os);
	}

	/**
	* Writes an EPS image at Level 2.
	*/
	private void writeEPSIMG2
	(
		OutputStream	os,
		GenericBitmap	bmp
	)
	throws java.io.IOException
	{
		m_iNumCharsWritten	= 0;
		writeEPSStart(os, bmp, "%!PS-Adobe-2.0 EPSF-2.0\n");
		int	nBitCount	= getEPSBitCount();
		int	i, j, pos;
		// Three row strings are read per row, red then green then blue, in the order of the three
		// colorimage procedures.
		if (nBitCount == 24)
		{
			// Define the red, green, blue strings.
			writeAsciiString(os, "/redstring " + bmp.m_nWidth + " string def\n");
			writeAsciiString(os, "/greenstring " + bmp.m_nWidth + " string def\n");
			writeAsciiString(os, "/bluestring " + bmp.m_nWidth + " string def\n");
			// Set up the image parameters.
			writeAsciiString(os,
				bmp.m_nWidth + " " + bmp.m_nHeight +
				" 8 [" + bmp.m_nWidth + " 0 0 -" + bmp.m_nHeight + " 0 " + bmp.m_nHeight + "]\n");
			writeAsciiString(os,
				"{currentfile /ASCII85Decode filter" + (m_bRLE ? " /RunLengthDecode filter" : "") + " redstring readstring pop}\n");
			writeAsciiString(os,
				"{currentfile /ASCII85Decode filter" + (m_bRLE ? " /RunLengthDecode filter" : "") + " greenstring readstring pop}\n");
			writeAsciiString(os,
				"{currentfile /ASCII85Decode filter" + (m_bRLE ? " /RunLengthDecode filter" : "") + " bluestring readstring pop}\n");
            // Output the PostScript code.
			writeAsciiString(os, "true 3 colorimage\n");
			byte[]	rBytes1	= new byte[bmp.m_nWidth];
			byte[]	gBytes1	= new byte[bmp.m_nWidth];
			byte[]	bBytes1	= new byte[bmp.m_nWidth];
			for (i = 0, pos = 0; i < bmp.m_nHeight; i++)
			{
				for (j = 0; j < bmp.m_nWidth; j++)
				{
					int	nColor	= bmp.m_iImage[pos++];
					rBytes1[j] = (byte)getRed(nColor);
					gBytes1[j] = (byte)getGreen(nColor);
					bBytes1[j] = (byte)getBlue(nColor);
				}
				writeEPSRLE(os, rBytes1, 0, rBytes1.length);
				writeEPSRLE(os, gBytes1, 0, rBytes1.length);
				writeEPSRLE(os, bBytes1, 0, rBytes1.length);
			}
		}
		else
		{
			// The lookup table always has 2^n entries, with white past the palette end. At 4 bits
			// hival is 15 and 16 entries are written.
			writeAsciiString(os, "[/Indexed /DeviceRGB " + ((1 << nBitCount) - 1) + "\n <");
			for (i = 0; i < (1 << nBitCount); i++)
			{
				// A line break follows every 10 entries.
				if (i != 0)
					os.write(i % 10 == 0 ? 10 : ' ');
				if (i < m_iRetPalette.length)
				{
					int	nColor	= m_iRetPalette[i];
					writeHexByte(os, getRed(nColor));
					writeHexByte(os, getGreen(nColor));
					writeHexByte(os, getBlue(nColor));
				}
				else
				{
					writeHexByte(os, 0xFF);
					writeHexByte(os, 0xFF);
					writeHexByte(os, 0xFF);
				}
			}
			writeAsciiString(os, ">\n] setcolorspace\n<<\n");
            writeAsciiString(os, "/ImageType 1\n");
            writeAsciiString(os, "/Width " + bmp.m_nWidth + "\n");
            writeAsciiString(os, "/Height " + bmp.m_nHeight + "\n");
            writeAsciiString(os, "/BitsPerComponent " + nBitCount + "\n");
            writeAsciiString(os, "/MultipleDataSources false\n");
            // The decode range maps sample values directly to table indices.
            writeAsciiString(os, "/Decode [0 " + ((1 << nBitCount) - 1) + "]\n");
            writeAsciiString(os,
				"/ImageMatrix [" +
						bmp.m_nWidth + " 0 0 -" + bmp.m_nHeight + " 0 " + bmp.m_nHeight + "]\n");
            writeAsciiString(os, "/DataSource currentfile /ASCII85Decode filter");
			if (m_bRLE)
                writeAsciiString(os, " /RunLengthDecode filter");
            writeAsciiString(os, "\n>>\nimage\n");
			if (nBitCount == 8)
				writeEPSRLE(os, bmp.m_bImage, 0, bmp.m_nWidth * bmp.m_nHeight);
			else
			{
				// pack bits
				int	nPerByte	= 8 / nBitCount;
				// Each row starts on a byte boundary: 5 pixels at 2 bits take 2 bytes.
				int	nBytesPerLine	= bmp.m_nWidth / nPerByte;
				if (bmp.m_nWidth % nPerByte != 0)
					nBytesPerLine++;
				byte[]	rBytes2	= new byte[nBytesPerLine * bmp.m_nHeight];
				int	k = 0, l = 0;
				for (i = 0; i < bmp.m_nHeight; i++)
				{
					int	nShift	= 8 - nBitCount;
					int	nByte	= 0;
					for (j = 0; j < bmp.m_nWidth; j++)
					{
						nByte |= (0x000000FF & (int)bmp.m_bImage[k++]) << nShift;
						if (nShift == 0)
						{
							rBytes2[l++] = ((byte)nByte);
							nShift	= 8 - nBitCount;
							nByte	= 0;
						}
						else
							nShift	-= nBitCount;
					}
					if (nShift != 8 - nBitCount)
					{
						rBytes2[l++] = ((byte)nByte);
					}
				}
				writeEPSRLE(os, rBytes2, 0, rBytes2.length);
			}
		}
		writeAsciiString(os, "\ngrestore\n");
	}

	/**
	* Writes an EPS image at Level 3.
	*/
	private void writeEPSIMG3
	(
		OutputStream	os,
		GenericBitmap	bmp
	)
	throws java.io.IOException
	{
		writeEPSIMG2(os, bmp);
	}

	/******************************************************************************
	***
	*** PNG ENCODER
	***
	******************************************************************************/

	private PngEncoder	m_encPNG	= null;
	private PngEncoder getPNGEncoder()
	{
		if (m_encPNG == null)
			m_encPNG = new PngEncoder();
		return m_encPNG;
	}

	/******************************************************************************
	***
	*** GIF RLE encoder
	***
	******************************************************************************/

	private GifRleEncoder	m_encGIFRLE	= null;
	private GifRleEncoder getGIFRLEEncoder()
	{
		if (m_encGIFRLE == null)
			m_encGIFRLE = new GifRleEncoder();
		return m_encGIFRLE;
	}

	/**
	* Sets a flag specifying if pack bits will be used.
	*<br><b>Note:</b> The default is <code>true</code>.
	* Pack bits may create a smaller image.
	*
	* @param bPackBits flag specifying if pack bits will be used.
	*
	*/
	public void setPackBits(boolean bPackBits)
	{
		m_bPackBits = bPackBits;
	}

	/**
	* Sets a flag specifying if the image can use run-length encoding or not.
	* <br>
	* <br><b>Note:</b> The default is <code>false</code>.
	*
	* @param bRLE flag specifying if run-length encoding is to be applied.
	*
	*/
	public void setRLE(boolean bRLE)
	{
		m_bRLE = bRLE;
	}

	private boolean	hasBackgroundColor
	(
		GenericBitmap	bmp
	)
	{
		if (m_clrBackground == null)
		{
			return false;
		}
		int	n	= bmp.m_nWidth * bmp.m_nHeight;
		// Pixels are stored opaque, so the background is compared with alpha forced on.
		int	iBackColor	= m_clrBackground.getRGB() | 0xFF000000;
		if (bmp.m_iImage != null)	// All the colors.
		{
			for (int i = 0; i < n; i++)
			{
				if (bmp.m_iImage[i] == iBackColor)
					return true;
			}
		}
		else if (bmp.m_bImage != null)	// A formatted color array
		{
			// For index images the background is found through its palette index. No matching
			// entry means no background pixels.
			int	nBackPos	= getBackPos();
			if (nBackPos < 0)
				return false;
			for (int i = 0; i < n; i++)
			{
				if (((int)bmp.m_bImage[i] & 0x00FF) == nBackPos)
					return true;
			}
		}
		return false;
	}

	private int getBackPos()
	{
		if (m_clrBackground == null)
		{
			return -1;
		}
		int	iBackColor	= m_clrBackground.getRGB() | 0xFF000000;
		for (int i = 0; i < m_iRetPalette.length; i++)
		{
			if (m_iRetPalette[i] == iBackColor)
				return i;
		}
		return -1;
	}

	/**
	 * A span that continues a rectangle ending on the row just above extends it down by one row.
	 * Right and bottom are exclusive: span 2..5 on rows 0 and 1 becomes Rect(2, 0, 5, 2).
	 */
	private static void addLine(Array	rects, int nLine, int nStart, int nEnd)
	{
		// check if can be appended
		for (int i = rects.getSize() - 1; i >= 0; i--)
		{
			Rect	rect	= (Rect)rects.getObject(i);
			if (rect.bottom == nLine && rect.left == nStart &&
				rect.right == nEnd)
			{
				rect.bottom++;
				return;
			}
		}
		rects.add(new Rect(nStart, nLine, nEnd, nLine + 1));
	}

	/**
	 * Clips to the non-background pixels, so areas in the background color are not painted.
	 * Nothing is written when the background color does not appear.
	 */
	private void writeEPSClipPath(OutputStream os, GenericBitmap bmp)
		throws IOException
	{
		if (hasBackgroundColor(bmp))
		{
			Array	rects	= new Array(Rect.class);
			int	pos = 0;
			boolean	inBackground;
			int	start;
			if (bmp.m_iImage == null)
			{
				int	nBackPos	= getBackPos();
				for (int i = 0; i < bmp.m_nHeight; i++)
				{
					inBackground = (bmp.m_bImage[pos++] & 0xFF) == nBackPos;
					start = 0;
					// Pixel 0 was read before this loop, so it starts at 1. A span closes at the
					// first background pixel, exclusive.
					for (int j = 1; j < bmp.m_nWidth; j++)
					{
						if ((bmp.m_bImage[pos++] & 0xFF) == nBackPos)
						{
							if (!inBackground)
							{
								addLine(rects, i, start, j);
								inBackground = true;
							}
						}
						else
						{
							if (inBackground)
							{
								inBackground = false;
								start = j;
							}
						}
					}
					if (!inBackground)
						addLine(rects, i, start, bmp.m_nWidth);
				}
			}
			else
			{
				int	iBackColor	= m_clrBackground.getRGB() | 0xFF000000;
				for (int i = 0; i < bmp.m_nHeight; i++)
				{
					inBackground = bmp.m_iImage[pos++] == iBackColor;
					start = 0;
					for (int j = 1; j < bmp.m_nWidth; j++)
					{
						if (bmp.m_iImage[pos++] == iBackColor)
						{
							if (!inBackground)
							{
								addLine(rects, i, start, j);
								inBackground = true;
							}
						}
						else
						{
							if (inBackground)
							{
								inBackground = false;
								start = j;
							}
						}
					}
					if (!inBackground)
						addLine(rects, i, start, bmp.m_nWidth);
				}
			}
            writeAsciiString(os, "newpath\n");
			int	nSize	= rects.getSize();
			double	xScale = 1 / (double)bmp.m_nWidth, yScale = 1 / (double)bmp.m_nHeight;
			for (int i = 0; i < nSize; i++)
			{
				Rect	rect	= (Rect)rects.getObject(i);
				double xLeft = (double)rect.left * xScale, xRight = (double)rect.right * xScale;
				// PostScript y points up, so rows are flipped: with height 10, rows 2..4 give y
				// from 0.6 to 0.8.
				double yTop = (double)(bmp.m_nHeight - rect.top) * yScale,
					yBottom = (double)(bmp.m_nHeight - rect.bottom) * yScale;
				writeAsciiString(os, xLeft + " " + yBottom + " moveto ");
				writeAsciiString(os, xRight + " " + yBottom + " lineto ");
				writeAsciiString(os, xRight + " " + yTop + " lineto ");
				writeAsciiString(os, xLeft + " " + yTop + " lineto ");
				writeAsciiString(os, xLeft + " " + yBottom + " lineto\n");
			}
			writeAsciiString(os, "0 0 moveto\nclosepath\nclip\n");
		}
	}

	/**
	 * Index bitmaps are looked up in m_iRetPalette, with the index masked to 0..255.
	 */
	private int getRGB
	(
		GenericBitmap	bmp,
		int	nPos
	)
	{
		return bmp.m_iImage == null ? m_iRetPalette[
			// Get the color index.
			0x000000FF & (int)bmp.m_bImage[nPos]] :
			// Get the rgb value directly.
			bmp.m_iImage[nPos];
	}

	private void writePDFIMG(OutputStream os)
	throws java.io.IOException, F1Exception
	{
		if (os == null)
			throwF1BadArgument();
		GenericBitmap	bmp	= getGenericBitmap();
		if (bmp == null)
			throwF1General();
		// Output is bare RGB triples, top row first, with no header.
		for (int i = 0, pos = 0; i < bmp.m_nHeight; i++)
		{
			for (int j = 0; j < bmp.m_nWidth; j++)
			{
				int	nRgb	= getRGB(bmp, pos++);
				writeByte(os, getRed(nRgb));
				writeByte(os, getGreen(nRgb));
				writeByte(os, getBlue(nRgb));
			}
		}
	}

	/**
	 * Sets the shared size fields and m_iRetPalette as a side effect. More than 256 distinct
	 * colors give a true color bitmap.
	 */
	public byte[] encodePNG(java.awt.Image image)
	{
		image	= Adapter.getJDKAdapter().getImage(image);
		m_iWidth	= image.getWidth(null);
		m_iHeight	= image.getHeight(null);
		GenericBitmap	bmp;
		if (Adapter.getJDKAdapter().isByteImage(image))
		{
			bmp = getGenericBitmap(Adapter.getJDKAdapter().getImagePalette(image), Adapter.getJDKAdapter().getPixelBytes(image));
		}
		else
		{
			int[]	nImage	= Adapter.getJDKAdapter().getPixels(image);
			IntegerArray	iaPalette	= new IntegerArray(null, true, false, true);
			// Counting stops once 257 colors are found, which is enough to rule out a palette.
			for (int i = 0; i < nImage.length && iaPalette.getSize() <= 256; i++)
				iaPalette.add(nImage[i]);
			bmp = iaPalette.getSize() <= 256 ? getGenericBitmap(iaPalette, nImage) : getTrueColorGenericBitmap(nImage);
		}
		return getPNGEncoder().encode(bmp);
	}

	private boolean m_bStoreImage = true;
	private void storeImage()
	{
		assert Debug.logEnterMethod(this.getClass(), "storeImage()");
		try
		{
			// Old pixels are always dropped, so they are never mapped with a new palette.
			m_bPixels = null;
			m_iPixels = null;
			if (m_bStoreImage)
			{
				if (m_iaPalette != null)
				{
					m_bPixels = m_image == null ? null : Adapter.getJDKAdapter().getPixelBytes(m_image);
					if (m_bPixels == null)
					{
						m_iPixels = m_image == null ? null : Adapter.getJDKAdapter().getPixels(m_image);
					}
				}
				else
				{
						m_iPixels = m_image == null ? null : Adapter.getJDKAdapter().getPixels(m_image);
				}
				if (m_iPixels != null)
				{
					for (int i = 0; i < m_iPixels.length; i++)
					{
						// Alpha is forced on so pixels match palette entries, which are all stored
						// opaque.
						m_iPixels[i] |= 0xFF000000;
					}
				}
			}
			// With setDestroyImage(true) only the stored pixels remain, and getOriginalImage
			// returns null.
			if (m_bDestroyImage)
			{
				m_image = null;
			}
		}
		finally
		{
			assert Debug.logExitMethod(this.getClass(), "storeImage()");
		}
	}

	private byte[] m_bPixels;
	private int[]	m_iPixels;
	private boolean m_bDestroyImage = false;
	/**
	* Sets a flag specifying if the original image is released once its pixels are stored.
	* <br><b>Note:</b> The default is {@code false}.
	*
	* @param destroyImage flag specifying if the image is to be released.
	*
	*/
	public void setDestroyImage(boolean destroyImage)
	{
		m_bDestroyImage = destroyImage;
	}

/**
* Sets the fill color to use for the image.
*<br><b>Note:</b> If no fill color is set, the background color set by
* {@link #setBackgroundColor} is used, and if that is not set either, white.
*
* @param fillClr the fill color to use for the image.
*
*/
	public void setFillColor(Color fillClr)
	{
		m_clrFill	= fillClr;
	}

}
