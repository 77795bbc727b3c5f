/*
 * Renders an ordered list of elements, either SVG fragments or charts read from XML, into a single
 * image or vector stream. Each element has a position and size in twips (1440 per inch), which are
 * converted to device pixels using the canvas DPI and scale. Charts are laid out at a fixed layout
 * resolution instead. The draw methods build an ImageEncoder from the current settings, and that
 * encoder is handed this canvas as its drawer. encodeDraw paints each element in turn and records
 * any failure in m_exception, which encode rethrows once the adapter lock is released. All setters
 * must therefore be called before draw.
 */
package com.f1j.swing.engine.chart;

import com.obvivio.util.IndirectValue;
import com.f1j.chart.ChartImpl;
import com.f1j.chart.XMLReader;
import com.f1j.chart.XMLSetupInfo;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.ImageMapElement;
import com.f1j.office.CompatibilityMode;
import com.f1j.office.GroupCompatibilityOptions;
import com.f1j.office.PaletteMode;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.F1ByteArrayOutputStream;
import com.f1j.swing.common.ImageDrawIF;
import com.f1j.swing.common.ImageEncoder;
import com.f1j.swing.common.SVGManager;
import com.f1j.util.Debug;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Locale;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.Deflater;

public class Canvas extends Debug implements ImageDrawIF<DC>
  {

  /**
   * Draw an image map of the chart to the stream.
   */
  public void imageMap(OutputStream stream) throws F1Exception
    {
		// imageMap, describeModel and describeLayout all use the same XMLDescriptionWriter on this
		// canvas and differ only in the mode value passed (2, 0 and 1).
		new XMLDescriptionWriter(this, (short) 2).write(stream);
    }

  /**
   * Draw the model description of the chart to the stream.
   */
  public void describeModel(OutputStream stream) throws F1Exception
    {
		new XMLDescriptionWriter(this, (short) 0).write(stream);
    }

  /**
   * Draw the layout description of the chart to the stream.
   */
  public void describeLayout(OutputStream stream) throws F1Exception
    {
		new XMLDescriptionWriter(this, (short) 1).write(stream);
    }

  
  /**
   * Draw the chart to the stream.
   */
  public void draw(OutputStream stream) throws F1Exception
    {
    // In header mode the whole result is first built in memory by draw(), because the header needs
    // the palette and the image length ahead of the image bytes. Otherwise encode streams straight
    // into the caller's stream, wrapped in a deflater when zipping.
    try
      {
      if (m_bHeader) 
        stream.write(draw());
      else
        {
        OutputStream is = getEncodeOutputStream(stream);
        try
          {
          encode(is);
          }
        finally 
          { 
          // finish() writes the remaining compressed data and trailer without closing the caller's
          // stream, and flush pushes it through. The caller keeps ownership of the stream.
          if ((is instanceof DeflaterOutputStream)) 
            ((DeflaterOutputStream)is).finish(); 
          is.flush();
          }
        }
      }
    catch(IOException e)
      {
      F1Exception.throwF1Exception(e);
      }
    }
	
  /**
   * Draw the chart to the returned byte array.
   */
  public byte[] draw() throws F1Exception
    {
    try
      {
      // Encodes into a 4 KB growable in-memory buffer, wrapped in this class's deflater only when
      // zipping without a header.
      OutputStream os = getEncodeOutputStream();
      
      int[] palette = null;
      
      try
        {
        // encode returns a palette only in header mode. The finally below closes the stream, which
        // for a deflater completes compression so the buffer is whole before it is read.
        palette = encode(os);
        }
      finally {os.close();}
      
      // A non-null palette means header mode, so the bytes are framed by writeHeader. Otherwise
      // the buffer bytes are returned as they are, unwrapped from the deflater if there is one.
      return palette != null ? writeHeader(os, palette) : toByteArray(os); 
      }
    catch (IOException e)
      {
      F1Exception.throwF1Exception(e);
      }
    // Reached only if the catch block returns without throwing.
    return null;
    }
  
  //----------------------------------------------------------------------------------------
  private static byte[] toByteArray(OutputStream os) {return getF1ByteArrayOutputStream(os).toByteArray();}
  
  /**
   * Get the output stream to use.  This could be the parameter os or
   * a stream that wraps the os.
   *
   */
  private OutputStream getEncodeOutputStream() {return getEncodeOutputStream(new F1ByteArrayOutputStream(4*1024));}
  /**
   * Wraps only when zipping without a header, and never wraps a stream that is already a
   * java.util.zip.DeflaterOutputStream, so data is not compressed twice. In header mode,
   * writeHeader applies the zip to the framed output instead.
   */
  private OutputStream getEncodeOutputStream(OutputStream os)
    {
    return m_bZip && !m_bHeader && !(os instanceof java.util.zip.DeflaterOutputStream) ? new Canvas.DeflaterOutputStream(os) : os;
    }

  //----------------------------------------------------------------------------------------
  private static class DeflaterOutputStream extends java.util.zip.DeflaterOutputStream
    {
    /**
     * Deflater level 9 is the highest compression level.
     */
    private DeflaterOutputStream(OutputStream os) 
      {
      // use the best compression
      super(os,new Deflater(9));
      }
		/**
		 * Exposes the protected underlying stream so the buffered bytes beneath the compressor can
		 * be read back after finishing.
		 */
		private OutputStream getOutputStream() {return out;}
    }
  
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  private static void writeByte(OutputStream os, int b) throws IOException {os.write((byte)b);}
  /**
   * Writes a 32-bit value little-endian, low byte first. For example, 0x01020304 produces the
   * bytes 04 03 02 01.
   */
  private static void writeDWord(OutputStream os, int i) throws IOException
    {
    os.write((byte)i); os.write((byte)(i>>8)); os.write((byte)(i>>16)); os.write((byte)(i>>>24));
    }
  /**
   * Writes a DWORD entry count followed by 4 bytes per colour in blue, green, red, zero order. For
   * example, 0xFF8000 is written as 00 80 FF 00, and a two-colour palette takes 4 + 8 = 12 bytes.
   */
  private static void writePalette(OutputStream os, int[] a) throws IOException
    {
    writeDWord(os,a.length);
    for (int i=0;i<a.length;i++) 
      {
      writeByte(os,getBlue(a[i])); writeByte(os,getGreen(a[i])); writeByte(os,getRed(a[i])); writeByte(os,0);
      }
    }
  /**
   * Colours are packed as 0xRRGGBB; each getter shifts its channel down and masks to 0..255.
   */
  private static final int getRed(int i) {return (i >> 16) & 0xFF;}
  private static final int getGreen(int i) {return (i >> 8) & 0xFF;}
  private static final int getBlue(int i) {return i & 0xFF;}
  
  /**
   * Accepts either the buffer itself or this class's deflater wrapping a buffer. Those are the
   * only stream shapes that getEncodeOutputStream() and writeHeader create.
   */
  private static F1ByteArrayOutputStream getF1ByteArrayOutputStream(OutputStream os)
    {
    if ((os instanceof F1ByteArrayOutputStream)) return (F1ByteArrayOutputStream)os;
    else return (F1ByteArrayOutputStream)((Canvas.DeflaterOutputStream)os).getOutputStream();
    }
  
  //--
  // returns a byte[] with the header information palette and image data.
  private byte[] writeHeader(OutputStream os, int[] palette) throws IOException
    {
    // Frame layout: palette count and entries, an image map size (always written as 0), the image
    // data length, then the image bytes. With no palette and a 100-byte image, this gives 4 + 4 +
    // 4 + 100 = 112 bytes before any compression.
    if (m_bHeader)
      {
      // The image is read directly from the buffer. getLength gives the number of valid bytes,
      // since the backing array may be larger.
      F1ByteArrayOutputStream image = getF1ByteArrayOutputStream(os);

      int nPaletteSize = palette == null ? 0 : palette.length;
                         
      OutputStream header = new F1ByteArrayOutputStream(4096);
			// Header mode skips the zip wrapper in getEncodeOutputStream, so compression is
			// applied here and covers the palette and image together.
			if (m_bZip) header = new DeflaterOutputStream(header);

      // write the palette size
      if (nPaletteSize > 0)
        {
        // write the palette
        writePalette(header,palette);
        }
      else  // no palette
        writeDWord(header,0); // palette count

      // write the image map size
      writeDWord(header,0);

      // write the image data size
      writeDWord(header,image.getLength());
      // write the image data
      header.write(image.getBuffer(), 0, image.getLength());
  
      // Closing finishes a deflater, so the underlying buffer holds the complete frame before
      // toByteArray unwraps it.
      header.close();
      return toByteArray(header);
      }
    // Used only when the header is off. draw() calls this method only with a palette, and encode
    // returns one only in header mode.
    return toByteArray(os);
    }
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  /**
   * Access the elements that compose the canvas.
   */
  public Element getElement(int index) {return (Element)m_elements.get(index);}
  
  /**
   * Get the number of items in the elements array.
   */
  public int getElementCount() {return m_elements.size();}
  
  /**
   * Delete the available resources.
   */
  public void destroy()
    {
    // Releases each element's resources but leaves the elements in the list.
    for (int i=0;i<getElementCount();i++)
	  	getElement(i).destroy();
    }
  
  /**
   * Set the antialias property.
   */
  public void setAntiAliasing(boolean bAntiAliasing) {m_bAntialias = bAntiAliasing;}  
  
  /**
   * Set the size of the image in twips.
   */
  public void setSize(int width, int height)
    {
    // Values are in twips. The defaults of 8640 by 5760 are 6 by 4 inches.
    m_iWidth = width; m_iHeight = height;
    }
  
  /**
   * Set the DPI of the device.
   */
  public void setDPI(double dXDPI, double dYDPI)
    {
    // Combined with the scale in getDeviceX, getDeviceY and getDeviceDPIX/Y.
    m_dXDPI = dXDPI;  
    m_dYDPI = dYDPI;
    }
  /**
   * Set the multiplier to adjust the resolution by. Defaults to 1.0.
   */
  public void setScale(double dScale)
    {
    // The scale multiplies the DPI, so 96 DPI at scale 2 renders as 192 DPI.
    m_dScale = dScale;
    }
    
  /**
   * Sets the image output type to one identified by the image type
   */
  public void setReturnType(String strType)
    {
    // Matching is case-insensitive through eEnumBase.equals(String), so "png" selects ePNG. An
    // unmatched or null string leaves the current type unchanged.
    if (eBMP.equals(strType)) setReturnType(Canvas.eBMP);
    else if (eDIB.equals(strType)) setReturnType(Canvas.eDIB);
    else if (eGIF.equals(strType)) setReturnType(Canvas.eGIF);
    else if (ePNG.equals(strType)) setReturnType(Canvas.ePNG);
    else if (eEPSIMG1.equals(strType)) setReturnType(Canvas.eEPSIMG1);
    else if (eEPSIMG2.equals(strType)) setReturnType(Canvas.eEPSIMG2);
    else if (eEPSIMG3.equals(strType)) setReturnType(Canvas.eEPSIMG3);
    else if (eEMF.equals(strType)) setReturnType(Canvas.eEMF);
    else if (eSVG.equals(strType)) setReturnType(Canvas.eSVG);
    else if (eEMFPLUS.equals(strType)) setReturnType(Canvas.eEMFPLUS);
    }
  
  /**
   * Sets the image output type, defaults to SVG
   */
  public void setReturnType(EReturnType t) {m_eReturnType = t;}

  /**
   * Turn the RLE encoding on or off, defaults to ON
   */
  public void setRunLengthEncode(boolean b) {m_bRunLengthEncode = b;}
  
  /**
   * Turn the PackBits compression on or off, defaults to ON
   */
  public void setPackBits(boolean b) {m_bPackBits = b;}
  
  /**
   * Use all 24 bit colors. Ignored for GIF. Defaults to OFF.
   */
  public void setUse24Bit(boolean b) {m_bUse24Bit = b;}
  
  /**
   * Turn transparency on or off, defaults off.  The transparent color 
   * will be off white (255,255,254).
   */
  public void setTransparent(boolean b) {m_bIsTransparent = b;}
  
  /**
   * Sets whether or not the canvas should zip its output.  Defaults to false.
   */
  public void setZip(boolean b) {m_bZip = b;}
	  
  /**
   * If true, causes all image data to be written with a header. Defaults to
   * false
   */
  public void setHeader(boolean b) {m_bHeader = b;}
  
  /**
   * Sets the background color of the canvas.
   */
  public void setBackColor(Color cBackColor)
    {
    m_backColor = cBackColor;
    }
  
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  public SVGElement insertSVGElement(int index)
    {
    // A negative index appends. The element draws nothing until a stream is supplied with
    // setByteArrayInputStream.
    SVGElement svg = new SVGElement();
    insertElement(svg,index);
    return svg;
    }
  
  public ChartElement insertChartElement(int index)
    {
    // The chart is built from the element's XML stream only when it is first needed.
    ChartElement svg = new ChartElement();
    insertElement(svg,index);
    return svg;
    }

  /**
   * Queries the canvas for the first chart element, or null if there is none.
   */
  public ChartElement getFirstChartElement()
    {
    // Scans in list order, so the element with the lowest index wins.
    Element e;
    for (int i=0;i<getElementCount();i++)
			if ((e = getElement(i)) instanceof ChartElement)
				return (ChartElement)e;
    return null; 
    }
  
  /**
   * Creates an image map on the first chart element, which is filled when 
   * the chart is drawn.
   */
  public void createChartImageMapWithDraw()
    {
    // Does nothing when the canvas has no chart element.
    ChartElement chartElem = getFirstChartElement();
    if (chartElem != null) chartElem.createImageMap();
    }
  
  /**
   * String representation of the assembly.
   */
  public String toString() 
    {
		// The field dump is appended only when assertions are enabled; otherwise only
		// super.toString() is returned.
		final IndirectValue result = new IndirectValue(super.toString());							
		assert new com.obvivio.util.Debug.AssertBlock()
			{
			protected void run()
				{
				result.set(result.get()+"\n"+"   "+"m_iWidth:"+m_iWidth+"\n"+"   "+"m_iHeight:"+m_iHeight+"\n"+
								"   "+"m_eType:"+m_eReturnType.toString()+"\n"+"   "+"m_bRunLengthEncode:"+m_bRunLengthEncode+"\n"+
								"   "+"m_bPackBits:"+m_bPackBits+"\n"+
								"   "+"m_bUse24Bit:"+m_bUse24Bit+"\n"+"   "+"m_bIsTransparent:"+m_bIsTransparent+"\n"+
								"   "+"m_bZip:"+m_bZip+"\n"+
								"   "+"m_bHeader:"+m_bHeader);
				}
			}.result();
		return (String)result.get();
    }
  
  
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  public static class EReturnType extends eEnumBase
    {
    /**
     * The private constructor limits the instances to the constants declared below.
     */
    private EReturnType(int i, String type) {super(i,type);}
    }
  
  /**
   * Pairs the F1Enum ordinal with the format name that encode passes to the ImageEncoder.
   */
  public static class eEnumBase extends F1Enum
    {
    private final String m_strType;
    private eEnumBase(int i, String type)
      {
      super((short)i);
      m_strType = type; 
      }
    public String getTypeString() {return m_strType;}
    /**
     * This overloads equals rather than overriding Object.equals, and compares case-insensitively
     * against the type string.
     */
    public boolean equals(String strType) {return m_strType.equalsIgnoreCase(strType);}
    /**
     * String representation.
     */
    public String toString() 
	    {
	    final IndirectValue result = new IndirectValue(super.toString());
	    assert new com.obvivio.util.Debug.AssertBlock()
		    {
		    protected void run()
		      {
		      result.set(result.get()+" - "+m_strType);
		      }
	      }.result();
	    return (String)result.get();
	    }
    }
  
  /**
   * Ordinals run from 0 to 9. getTypeString values such as "EMF+" are the names
   * setReturnType(String) accepts.
   */
  public static final EReturnType eBMP = new EReturnType(0,"BMP");
  public static final EReturnType eDIB = new EReturnType(1,"DIB");
  public static final EReturnType eGIF = new EReturnType(2,"GIF");
  public static final EReturnType ePNG = new EReturnType(3,"PNG");
  public static final EReturnType eEPSIMG1 = new EReturnType(4,"EPSIMG1");
  public static final EReturnType eEPSIMG2 = new EReturnType(5,"EPSIMG2");
  public static final EReturnType eEPSIMG3 = new EReturnType(6,"EPSIMG3");
  public static final EReturnType eEMF = new EReturnType(7,"EMF");
  public static final EReturnType eSVG = new EReturnType(8,"SVG");
  public static final EReturnType eEMFPLUS = new EReturnType(9,"EMF+");

  /**
   * 720 twips is half an inch, so 12*720 = 8640 twips is 6 inches.
   */
  public static final int kDefaultWidth = 12*720;  // 8640 twips
  public static final int kDefaultHeight = 8*720;  // 5760 twips
  public static final double kDefaultDPI = 96.0;
  public static final double kDefaultScale = 1.0;
  public static final EReturnType kDefaultReturnType = eSVG;
  public static final boolean kDefaultRunLengthEncode = true;
  public static final boolean kDefaultPackBits = true;
  public static final boolean kDefaultUse24Bit = false;
  public static final boolean kDefaultTransparent = false;
  public static final boolean kDefaultZip = false;
  public static final boolean kDefaultHeader = false;
  public static final boolean kDefaultAntialias = false;
	
  /**
   * Chart layout units per inch: 800*14400/1000 = 11520 exactly. Charts are sized in these units
   * regardless of device DPI; a 6-inch width becomes 69120.
   */
  private static final int kLayoutResolutionX = 800*14400/1000;
  private static final int kLayoutResolutionY = 800*14400/1000;

	
  /**
   * These initial values match the kDefault constants above.
   */
  private int m_iWidth = 12*720;  // 8640 twips
  private int m_iHeight = 8*720;  // 5760 twips
  private double m_dXDPI = 96.0;
  private double m_dYDPI = 96.0;
  private double m_dScale = 1.0;

  private EReturnType m_eReturnType = kDefaultReturnType;
  private boolean m_bRunLengthEncode = kDefaultRunLengthEncode;
  private boolean m_bPackBits = kDefaultPackBits;
  private boolean m_bUse24Bit = kDefaultUse24Bit;
  private boolean m_bIsTransparent = kDefaultTransparent;
  private boolean m_bZip = kDefaultZip;
  private boolean m_bHeader = kDefaultHeader;
	private boolean m_bAntialias = kDefaultAntialias;
  /**
   * null leaves the encoder's fill colour unset.
   */
  private Color m_backColor;

  /**
   * Elements are painted in index order by encodeDraw.
   */
  private final ArrayList m_elements = new ArrayList();
  /**
   * Set by encodeDraw, which cannot throw because the encoder calls it. encode clears it before
   * each run and rethrows it afterwards.
   */
  private F1Exception m_exception;
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  public abstract class Element
    {
    /**
     * The stream is reset and re-read several times, so it must stay positioned at its mark
     * between uses.
     */
    protected ByteArrayInputStream m_is;
    private int m_iXPos = 0;
    private int m_iYPos = 0;
    /**
     * Negative values mean the canvas width or height is used instead.
     */
    private int m_iWidth = -1;
    private int m_iHeight = -1;
    
    public void setByteArrayInputStream(ByteArrayInputStream is) {m_is = is;}
    
    /**
     * Set the location of the element's bounding box.
     */
    public void setPosition(int x, int y) {m_iXPos = x; m_iYPos = y;}
    
    /**
     * Set the size of the element's bounding box. If the width or height
     * are set to less than zero, then the full size of the canvas will
     * be used.
     */
    public void setSize(int w, int h) {m_iWidth = w; m_iHeight = h;}
    
    // the positions we return are used for actual drawing, so we adjust them for resolution.
    protected int getDeviceX() {return Canvas.this.getDeviceX(m_iXPos);}
    /**
     * Position converted with the canvas DPI and scale: 1440 twips at 96 DPI and scale 1 gives 96
     * pixels.
     */
    protected int getDeviceY() {return Canvas.this.getDeviceY(m_iYPos);}

    // the dimensions we return are used for sizing information, so we don't adjust them for resolution.
    protected int getWidth() {return m_iWidth < 0 ? Canvas.this.m_iWidth : m_iWidth;}
    /**
     * Returns twips, falling back to the canvas size while the element size is negative.
     */
    protected int getHeight() {return m_iHeight < 0 ? Canvas.this.m_iHeight : m_iHeight;}

    protected int getDeviceWidth() {return Canvas.this.getDeviceX(getWidth());}
    protected int getDeviceHeight() {return Canvas.this.getDeviceY(getHeight());}

    /**
     * 1440 twips per inch.
     */
    protected double getWidthInches() {return getWidth()/1440.0;}
    protected double getHeightInches() {return getHeight()/1440.0;}

		/**
		 * Twips to layout units: an x of 720 twips is 0.5 inch, which is 5760 layout units.
		 */
		protected int getLayoutX() {return round(m_iXPos/1440.0*kLayoutResolutionX);}
		protected int getLayoutY() {return round(m_iYPos/1440.0*kLayoutResolutionY);}
		protected int getLayoutWidth() {return round(getWidthInches()*kLayoutResolutionX);}
		protected int getLayoutHeight() {return round(getHeightInches()*kLayoutResolutionY);}

    /**
     * The transform is saved first, then the clip is limited to the element's device rectangle and
     * the origin moved to its top-left corner, so draw works from 0,0. The finally block undoes
     * these steps in reverse, so the next element sees the original state even if drawing throws.
     */
    private void paint(DC dc) throws F1Exception
			{
			AffineTransform at = getTransform(dc);
      dc.saveClipArea();
      assert com.obvivio.util.Debug.dumpLine("dc.setClipRect("+getDeviceX()+", "+getDeviceY()+", "+getDeviceWidth()+", "+getDeviceHeight());
			dc.setClipRect(getDeviceX(),getDeviceY(),getDeviceWidth(),getDeviceHeight());
			dc.translate(getDeviceX(),getDeviceY());
			assert com.obvivio.util.Debug.logEnterMethod( getClass(), "paint(" + dc + ")" );
      try { draw(dc); }
      finally
        { 
        dc.translate(-getDeviceX(),-getDeviceY());
        dc.restoreClipArea();
        setTransform(dc,at);
        assert com.obvivio.util.Debug.logExitMethod( getClass(), "paint(" + dc + ")" );
        }
			}
    
    
    /**
     * A close failure is ignored, and the stream is dropped either way.
     */
    protected void destroy()
      {
      if (m_is != null)
        { 
        try {m_is.close();}
        catch(IOException e){}
        m_is = null;
        }
      }
    
    /**
     * If any element returns false, the encoder is told not to count colours.
     */
    protected abstract boolean canCountColors();
    protected abstract void draw(DC dc) throws F1Exception;
    /**
     * Only chart elements supply an adapter; the canvas falls back to a new one when none does.
     */
    protected Adapter getAdapter() throws F1Exception {return null;}
		
		public String toString() 
      {
      final IndirectValue result = new IndirectValue(super.toString());							
		  assert new com.obvivio.util.Debug.AssertBlock()
        {
        protected void run()
          {
          result.set(result.get()+"\n"+"   Rect: "+getDeviceX()+", "+getDeviceY()+", "+getDeviceWidth()+", "+getDeviceHeight()+"\n");
          }
        }.result();
	    return (String)result.get();
      }
    }
  
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  public class SVGElement extends Element
    {
    protected boolean canCountColors()
      {
      // True only when there is no SVG data left to draw.
      return m_is == null || m_is.available() <= 0;
      }
    
    /**
     * The SVG is sized in screen pixels. For example, 6 inches at 96 DPI is 576 pixels.
     */
    private int getSVGWidth() {return round(getWidthInches()*com.f1j.swing.common.DC.getScreenResolution());}
    private int getSVGHeight() {return round(getHeightInches()*com.f1j.swing.common.DC.getScreenResolution());}	    

    protected void draw(DC dc) throws F1Exception 
			{
			// Skips empty streams and default-info device contexts, which getGraphics2D treats as
			// having no Graphics2D.
			if (m_is.available() > 0 && !dc.isDefaultInfo())
			  {
			  Graphics2D g2 = getGraphics2D(dc);
			  if (g2 != null)
				  {
				  AffineTransform at = null;
				  try
            {
				    int dpi = com.f1j.swing.common.DC.getScreenResolution();
				    // When the device DPI differs from the screen DPI used to size the SVG, the
				    // graphics are scaled by the ratio. A 192 DPI device with a 96 DPI screen
				    // gives a scale of 2.
				    if (dpi != getDeviceDPIX() || dpi != getDeviceDPIY())
              {
				      // The transform is saved only when scaling; otherwise at stays null and the
				      // restore in finally does nothing.
				      at = g2.getTransform();
					    double xscale = getDeviceDPIX()/dpi;
				      double yscale = getDeviceDPIY()/dpi;
              g2.scale(xscale,yscale);
						  }
				    SVGManager.paint(g2, m_is, getSVGWidth(), getSVGHeight());
						}
				  finally { setTransform(dc,at); }
					}
			  }
			}
    
    /**
     * Reads to the end, then resets so later draws still see the whole stream. Bytes are decoded
     * with the platform default charset.
     */
    private String getSVG()
      {
      ByteArrayOutputStream s = new ByteArrayOutputStream();
      for (int i=m_is.read();i!=-1;i=m_is.read())
        s.write(i);

      m_is.reset();
      return new String(s.toByteArray());
      }
    
    /**
     * String representation of the assembly.
     */
    public String toString() 
	    {
	    final IndirectValue result = new IndirectValue(super.toString());
	    assert new com.obvivio.util.Debug.AssertBlock()
		    {
		    protected void run()
		      {
		      result.set(result.get()+"\n"+"   SVG: "+getSVG()+"\n");
		      }
	      }.result();
	    return (String)result.get();
	    }
    }
  
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  public class ChartElement extends Element
    {
    /**
     * Created by checkCreateJChart and discarded by destroy or on a failed build.
     */
    private JChart m_jChart;
    private ImageMapElement m_imageMap;
    
    public JChart getJChart() throws F1Exception {checkCreateJChart(); return m_jChart;}
    
    /**
     * The offset is the element's position in layout units, so map areas line up with the canvas
     * layout space.
     */
    protected void createImageMap() {m_imageMap = new ImageMapElement(); m_imageMap.setOffset(getLayoutX(),getLayoutY());}
    
    protected ImageMapElement getImageMap(boolean bIsDefaultInfo) throws F1Exception {checkCreateImageMap(bIsDefaultInfo); return m_imageMap;} 
    
    protected boolean canCountColors()
      {
      return true; 
      }
    
    /**
     * A default-info pass sizes the chart from the DC's logical resolution and passes -1,-1 as the
     * layout resolution. A real pass uses the fixed layout resolution, attaches any image map, and
     * afterwards rescales that map to device DPI.
     */
    protected void draw(DC dc) throws F1Exception
			{
      checkCreateJChart();
      // The lock is held across sizing and drawing so the chart's size and resolution cannot
      // change between them.
      m_jChart.getLock();
      try
				{
        if (dc.isDefaultInfo()) 
          {
          // make the chart think that the pixels per inch are those of default info
					m_jChart.setSize(DC.round(getWidthInches()*dc.getLogicalResolutionX()),DC.round(getHeightInches()*dc.getLogicalResolutionY()));
					m_jChart.setLayoutResolution(-1,-1);
          }
        else
          {
					if (hasImageMap()) dc.setImageMap(m_imageMap);
          m_jChart.setSize(getLayoutWidth(),getLayoutHeight());
          m_jChart.setLayoutResolution(kLayoutResolutionX,kLayoutResolutionY);
          }
				m_jChart.encodeDraw(dc);
        if (hasImageMap() && !dc.isDefaultInfo()) imageMapToDevice(getDeviceDPIX(),getDeviceDPIY());
				}
			finally {m_jChart.releaseLock();}
			}
    
		protected Adapter getAdapter() throws F1Exception {checkCreateJChart(); return (Adapter)m_jChart.getAdapter();}

		protected void destroy() 
      {
      super.destroy();
      if (hasJChart()) 
        {
        m_jChart.destroy();
        m_jChart = null; 
        }
      if (hasImageMap())
        {
        m_imageMap = null;
        }
      }

    //--
    private void checkCreateJChart() throws F1Exception
      {
      // Builds the chart lazily from m_is: setup info first, then the chart body, each read from
      // the start of the same stream. A failure drops the chart and is thrown, so the next call
      // reads the stream again.
      if (!hasJChart())
        {
        try
          {
          XMLReader xmlReader = new XMLReader();
          // Each read starts from the stream's mark. The first read takes only the setup info; the
          // second, below, reads the full chart body.
          m_is.reset();
          XMLSetupInfo si = xmlReader.readSetupInfo(m_is);

          int uiLocaleID = Locale.language2LocaleID(si.m_strUILocale);
          int defaultFormatLocaleID = Locale.language2LocaleID(si.m_strFormatLocale);
          int digitSubstitution = si.m_sDigitSubstitution;

          // Assigned before getAdapter() runs, so the nested checkCreateJChart inside the
          // element's getAdapter sees the chart and returns immediately.
          m_jChart = new JChart(createGroup(uiLocaleID,defaultFormatLocaleID,(short)digitSubstitution));
          m_jChart.getLock();
          try
            {
            ChartImpl chart = (ChartImpl)m_jChart.getChartModel().getChart();
            m_jChart.setLayoutResolution(kLayoutResolutionX,kLayoutResolutionY);
            getAdapter().initColors();
            xmlReader.init(chart,true);
            m_is.reset();
            xmlReader.read(m_is); 
            xmlReader.uninit();
			      // The chart's own anti-aliasing flag is copied only at build time. A later
			      // setAntiAliasing still reaches the encoder but not an already built chart.
			      chart.m_bAntiAliasing = m_bAntialias;
            }
          finally {m_jChart.releaseLock();}
          }
        catch(F1Exception e)
          { 
          // Dropping the half-built chart makes the next call rebuild it from scratch.
          m_jChart = null;
          throw e;
          }
        }
      }
    
    /**
     * Each chart gets its own Group, using the locales and digit substitution from the setup info
     * and a legacy default palette.
     */
    private Group createGroup(int uiLocaleID, int defLocaleID, short defaultTS) throws F1Exception
      {
      Group g = new Group(uiLocaleID, defLocaleID, defaultTS);
      GroupCompatibilityOptions cOptions = GroupCompatibilityOptions.getInstance(g);
      cOptions.setCompatibilityMode(CompatibilityMode.ACTUATE_CURRENT_VERSION);
      cOptions.setDefaultPaletteMode(PaletteMode.LEGACY);
      return g;
      }
    
    private void imageMapToDevice(double dXDPI, double dYDPI)
      {
      // Scales map coordinates from layout units to device units. At 96 DPI the factor is 96/11520
      // = 1/120.
      if (hasImageMap() && (dXDPI != kLayoutResolutionX || dYDPI != kLayoutResolutionY))
        m_imageMap.toDevice(dXDPI/kLayoutResolutionX,dYDPI/kLayoutResolutionY);
      }
		
    /**
     * If no map exists yet, draws the chart once onto a throwaway 1x1 image only to fill a new
     * image map. Default-info requests use 1440 units per inch, which is twips.
     */
    private void checkCreateImageMap(boolean bIsDefaultInfo) throws F1Exception
      {
      if (!hasImageMap())
        {
        checkCreateJChart();
        m_jChart.getLock();
        try
          {
          Adapter a = getAdapter();
          BufferedImage img = new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
          Graphics g = img.createGraphics();
          com.f1j.swing.common.DC dc = a.getDC(g);
          
					m_jChart.setSize(getLayoutWidth(),getLayoutHeight());
          m_jChart.setLayoutResolution(kLayoutResolutionX,kLayoutResolutionY);
          if (bIsDefaultInfo)
            dc.setPixelRes(1440.0,1440.0);
          else
            dc.setPixelRes(getDeviceDPIX(),getDeviceDPIY());
          
          createImageMap();
          dc.setImageMap(m_imageMap);
          m_jChart.encodeDraw(dc);
		      
          if (bIsDefaultInfo)
            imageMapToDevice(1440.0,1440.0);
          else
            imageMapToDevice(getDeviceDPIX(),getDeviceDPIY());

          a.release(dc);
          g.dispose();
          }
        finally {m_jChart.releaseLock();}
        }
      }
    
    private boolean hasJChart() {return m_jChart != null;} 
    private boolean hasImageMap() {return m_imageMap != null;} 
    }
  
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------
  private void insertElement(Element e, int pos) {if (pos < 0) m_elements.add(e); else m_elements.add(pos,e);}
  
  /**
   * Twips to device pixels: 8640 twips at 96 DPI and scale 1.5 gives 6 * 96 * 1.5 = 864.
   */
  private int getDeviceX(int x) {return round(x/1440.0*m_dXDPI*m_dScale);}
  private int getDeviceY(int y) {return round(y/1440.0*m_dYDPI*m_dScale);}

  private int getDeviceWidth() {return getDeviceX(m_iWidth);}
  private int getDeviceHeight() {return getDeviceY(m_iHeight);}
  
  private double getDeviceDPIX() {return m_dXDPI*m_dScale;}
  private double getDeviceDPIY() {return m_dYDPI*m_dScale;}

	/**
	 * Adds 0.5 and truncates, so 2.5 becomes 3 and 2.4 becomes 2. Truncation is toward zero, so
	 * -1.7 becomes -1.
	 */
	private static int round(double d) {return (int)(d+0.5);}
	
  /**
   * Takes the first element adapter in list order. If no element supplies one, a new JChart's
   * adapter is used.
   */
  private Adapter getAdapter() throws F1Exception
    {
    Adapter a = null;
    for (int i=0;i<getElementCount();i++) if ((a = getElement(i).getAdapter()) != null) return a;
		// create adapter in which to render the chart if the canvas is empty
	  return (Adapter)new JChart().getAdapter();
    }
  
  //----------------------------------------------------------------------------------------
  // Paints the canvas onto the Device Context, renders the bitmap, encodes it to the given
  // OutputStream, and returns an int[] representing the bitmap's palette (NULL when no header is used).
  //
  private int[] encode(OutputStream os) throws F1Exception
    {
    try
      {
      ImageEncoder e = getImageEncoder();
      // Cleared so that a failure from an earlier draw is not rethrown.
      m_exception = null;
      Adapter a = getAdapter();
      a.getLock();
      try
        {
        // The encoder was set up with this canvas as its drawer, and painting failures inside it
        // come back through m_exception rather than as exceptions.
        e.encode(a, 
                 getDeviceWidth(), 
                 getDeviceHeight(), 
                 getDeviceDPIX(), 
                 getDeviceDPIY(),                 
                 m_eReturnType.getTypeString(), 
                 os, 
                 null);
        }
      finally
        {
        a.releaseLock(); 
        }
      // Rethrown only after the adapter lock has been released.
      if (m_exception != null) throw m_exception;
      return m_bHeader ? e.getPalette() : null;
      }
    catch(IOException e){F1Exception.throwF1Exception(e);}
    catch(ClassNotFoundException e){F1Exception.throwF1Exception(e);}
    catch(IllegalAccessException e){F1Exception.throwF1Exception(e);}
    catch(InstantiationException e){F1Exception.throwF1Exception(e);}
    return null;
    }
  
  //----------------------------------------------------------------------------------------
  private ImageEncoder getImageEncoder()
    {
    ImageEncoder e = new ImageEncoder();
    e.setDestroyImage(true);
	  e.setAntiAliasing(m_bAntialias);
    e.setPackBits(m_bPackBits);
    e.setRLE(m_bRunLengthEncode);
    // The transparent background uses off-white (255,255,254), as the setter documents.
    if (m_bIsTransparent)
      e.setBackgroundColor(new Color(255,255,254));
    if (m_backColor != null)
      e.setFillColor(m_backColor);
    e.setImageDrawer(this);
    e.setCountColors(canCountColors());
    // GIF always gets an optimised palette of at most 256 colours, even when 24-bit output is
    // requested.
    if (m_bUse24Bit && m_eReturnType != eGIF)
      e.useAllColors();
    else
      try { e.setOptimizedPalette(256); }
      catch(F1Exception ex){assert dumpDebugInfo(ex,"Should never happen.");} // should never happen
    return e;
    }
  
  //----------------------------------------------------------------------------------------
  private boolean canCountColors()
    {
    // Returns false as soon as any element cannot count colours; an empty canvas returns true.
    for (int i=getElementCount()-1;i>=0;i--) if (!getElement(i).canCountColors()) return false;
    return true;
    }
  
  //----------------------------------------------------------------------------------------
  // ImageDrawer
	public boolean encodeDraw(DC dc) 
		{
    assert com.obvivio.util.Debug.logEnterMethod( getClass(), "encodeDraw(" + dc + ")" );
    try
      {
      // Vector formats are clipped to the full canvas device bounds before any element paints.
      if (m_eReturnType == eEMF || m_eReturnType == eSVG || m_eReturnType == eEMFPLUS)
        dc.setClipRect(0,0,getDeviceWidth(),getDeviceHeight());
      for (int i=0,c=getElementCount();i<c;i++) 
        {
        assert dumpLine("Painting element: "+i);
	      assert dumpLine(getElement(i).toString());
        getElement(i).paint(dc);
        assert dumpLine("Done painting element: "+i);
        }
      }
    catch(F1Exception e) 
      { 
      // Errors are stored instead of thrown, and the method still returns true. encode rethrows
      // the stored error.
      m_exception = e; 
      assert dumpDebugInfo(e,"Exception while painting.");
      assert dumpException(e);
      }
    catch(Throwable e) 
      { 
      // Any other throwable is wrapped so that encode can rethrow it as an F1Exception.
      m_exception = new F1Exception(e); 
      assert dumpDebugInfo(e,"Exception while painting.");
      assert dumpException(e);
      }
    finally 
      { 
        assert com.obvivio.util.Debug.logExitMethod( getClass(), "encodeDraw(" + dc + ")" );
      }
    return true;
    }
	
  /**
   * The Graphics overload draws nothing and returns false.
   */
  public boolean encodeDraw( Graphics g2d )
    {
    return false;
    }
  
  /**
   * Returns null for a null or default-info DC, or when the graphics are not a Graphics2D. In
   * those cases getTransform and setTransform do nothing.
   */
  private static Graphics2D getGraphics2D(DC dc) 
    {
    if (dc != null && !dc.isDefaultInfo())
      {
      Object g = dc.getGraphics();
      return g instanceof Graphics2D ? (Graphics2D)g : null;
      }
    return null;
    }
  
  private static AffineTransform getTransform(DC dc) 
    {
    Graphics2D g = getGraphics2D(dc);
    return g == null ? null : g.getTransform();
    }
  
  private static void setTransform(DC dc, AffineTransform at)
    {
    // A null transform means nothing was saved, so nothing is restored.
    if (at != null)
      {
      Graphics2D g = getGraphics2D(dc);
      if (g != null) g.setTransform(at);
      }
    }
  }
