package com.f1j.swing.common;

import com.obvivio.util.Version;
import com.f1j.mvc.PrintCallback;
import com.f1j.util.Debug;
import com.f1j.util.Group;
import com.f1j.util.array.IntegerArray;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;

import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.RepaintManager;
import javax.swing.event.TreeSelectionListener;

/**
 * Provides compatibility across JDK versions; this base class is used before JDK 1.4.
 */
public class JDKAdapter
{
    public static final int NORMAL = 0;
    public static final int ICONIFIED = 1;
    public static final int MAXIMIZED_HORIZ = 2;
    public static final int MAXIMIZED_VERT = 4;
    public static final int MAXIMIZED_BOTH = 6;

    /**
     * Returns the JDKAdapter instance appropriate for the currently running JDK.
     */
    public static final JDKAdapter getJDKAdapter()
    {
        if (s_jdkAdapter == null)
        {
            // Loaded by name so this class needs no compile-time reference to the 1.4 subclass.
            // Any failure to load or instantiate it falls back to this base class.
            if (Version.isJava1dot4orBetter())
            {
                try
                {
                    s_jdkAdapter = (JDKAdapter) Class.forName("com.f1j.swing.common.JDKAdapter_1_4").newInstance();
                }
                catch (Throwable t)
                {
                    s_jdkAdapter = new JDKAdapter();
                }
            }
            else
                s_jdkAdapter = new JDKAdapter();
        }
        return s_jdkAdapter;
    }

    /**
     * The font family names available in the local environment.
     */
    private static String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();


	public java.awt.Image createImage(int modelType, int[] colorModel, int width, int height)
	{
		java.awt.Image img;
		// Palettes of at most 256 entries give an 8-bit indexed image, while null or larger
		// palettes give TYPE_INT_RGB. Each entry is read as 0xRRGGBB with its top byte ignored:
		// 0x00FF8040 gives r=0xFF, g=0x80, b=0x40.
		if (colorModel == null || colorModel.length > 256)
			img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		else
		{
			// we need to make three arrays
			byte [] r = new byte[colorModel.length];
			byte [] g = new byte[colorModel.length];
			byte [] b = new byte[colorModel.length];

			for (int i=0; i < colorModel.length; i++)
			{
				r[i] = (byte)getRed(colorModel[i]);
				g[i] = (byte)getGreen(colorModel[i]);
				b[i] = (byte)getBlue(colorModel[i]);
			}

			// IndexColorModel reads these bytes as unsigned, so the (byte) casts above lose
			// nothing.
			IndexColorModel cm = new IndexColorModel(8, r.length, r, g, b);
			img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
		}

		return img;
	}

    public java.awt.Image getImage(java.awt.Image image)
    {
        int width, height;

        if (image instanceof BufferedImage)
        {
            BufferedImage bi = (BufferedImage)image;
            DataBuffer db = bi.getRaster().getDataBuffer();

            // The input is returned unchanged only when it has a single bank and is either 8-bit
            // indexed over bytes or 24-bit RGB over ints with the standard masks. Anything else is
            // redrawn into a new TYPE_INT_RGB image.
            if (db.getNumBanks() == 1) 
            {                                                
                ColorModel cm = bi.getColorModel();
                
                if (bi.getType() == BufferedImage.TYPE_BYTE_INDEXED) // Type 13
                {
                    if(cm instanceof IndexColorModel
                            && db instanceof DataBufferByte)
                    {
                        IndexColorModel icm = (IndexColorModel)cm;
                        if (icm.getPixelSize() == 8)
                            return image; // already in the expected format
                    }
                }   
                else if (bi.getType() == BufferedImage.TYPE_INT_RGB) // Type 1
                {
                    if(cm instanceof DirectColorModel
                            && db instanceof DataBufferInt)
                    {
                        DirectColorModel dcm = (DirectColorModel)cm;
                        if (dcm.getPixelSize() == 24 &&
                              dcm.getRedMask() == 0xFF0000 &&
                              dcm.getGreenMask() == 0xFF00 &&
                              dcm.getBlueMask() == 0xFF &&
                              dcm.getAlphaMask() == 0)
                          return image; // already in the expected format
                    }
                }
            }

            width = bi.getWidth();
            height = bi.getHeight();
        }
        else // something unexpected
        {            
            // getWidth(null) and getHeight(null) return -1 for an image not yet loaded, and the
            // BufferedImage constructor below then throws. Images passed here must be fully
            // loaded.
            width = image.getWidth(null);
            height = image.getHeight(null);
        }

        BufferedImage cache = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics cacheGraphics = cache.getGraphics();
        cacheGraphics.drawImage(image, 0, 0, null);
        cacheGraphics.dispose();
        return cache;
    }

	public boolean isByteImage(java.awt.Image image)
	{
		return (image instanceof BufferedImage) &&
				((BufferedImage)image).getType() == BufferedImage.TYPE_BYTE_INDEXED;
	}

    /**
     * Allocates and returns a PrintJob object.
     * @param callback the print callback.
     * @param printer the printer.
     * @param viewAdapter the viewAdapter.
     * @param group the group.
     * @param printJob the printJob.
     * @return the PrintJob created by the passed parameters, or null for an invalid print job type.
     */
    public com.f1j.mvc.PrintJob createPrintJob(PrintCallback callback, Object printer, com.f1j.mvc.Adapter viewAdapter, Group group, Object printJob)
    {
        // With assertions disabled, a non-null printJob that is not a PrinterJob yields null. Null
        // or a PrinterJob always yields a new PrintJob.
        if (printJob != null &&
            !(printJob instanceof PrinterJob)
            )
            assert false : "Invalid print job type";
        else
            return new PrintJob(callback, printer, viewAdapter, group, printJob);

        return null;
    }

    /**
     * Destroys this JDKAdapter instance
     */
    public synchronized void destroy()
    {
        // Drops the pool of released DCs, so later getDC calls create new ones.
        m_firstDC = null;
    }

    /**
     * Returns the array of available fonts in the enviroment.
     * @return the array of available fonts in the enviroment.
     */
    public static String[] getAvailableFonts()
    {
        return fonts;
    }

    /**
     * Factory method for obtaining device contexts. Creates DC if all DCs created up to the current time
     * have been released, otherwise returns an existing DC that is no longer used.
     * @param component the component to which the returned DC will be associated (as the owner component)
     * @param g the graphics object representing the device context
	 * @param adapter the adapter object
	 * @param useTransform use graphics transform
	 * @param group the group
     * @return the requested DC
     */
    public synchronized DC getDC(Component component, Graphics g, com.f1j.mvc.Adapter adapter, boolean useTransform, Group group)
    {
        assert group != null && group.hasLock();
        assert g != null;
        assert g instanceof Graphics2D;

		// Callers must hold the group's lock. This null check is reached only with assertions
		// disabled.
		if (g == null)
			return null;

        // DCs handed back through releaseDC sit in a list linked by m_next. One is reused if
        // available, otherwise a new one is made, and either way it is initialized before
        // returning.
        DC retv = m_firstDC;
        if (retv != null)
        {
            m_firstDC = (DC) retv.m_next;
            retv.m_next = null;
        }
        else
            retv = new DC();
        retv.init(component, g, adapter, useTransform, group);
        return retv;
    }

    /**
     * Creates and returns a Graphics drawing into a 1x1 scratch image.
     * @param component the component (not used).
     * @return the new Graphics or NULL if it could not be created.
     */
    public Graphics getGraphics(Component component)
    {
        // may throw java.awt.HeadlessException - must catch
        Graphics graphics = null;
        // Catches Throwable so a headless environment gets null instead of an exception. The trace
        // runs only with assertions enabled.
        try
        {
            BufferedImage image = new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
            graphics = image.getGraphics();
        }
        catch(java.lang.Throwable e)
        {
            assert Debug.actrace("JDKAdapter.getGraphics(Component) get exception e=" + e);
        }
        return graphics;
    }

	public byte [] getPixelBytes(java.awt.Image image)
	{
		byte [] pixels = null;

		assert image instanceof BufferedImage;
		BufferedImage bi = (BufferedImage)image;

		if (bi.getType() == BufferedImage.TYPE_BYTE_INDEXED)
		{
			DataBuffer db = bi.getRaster().getDataBuffer();

            if (db.getNumBanks() == 1 && db instanceof DataBufferByte) 
            {
				DataBufferByte dbb = (DataBufferByte)db;

				// This is the raster's live array, not a copy. Returns null when the image is not
				// a single-bank TYPE_BYTE_INDEXED image.
				pixels = dbb.getData();
			}
		} 

		assert pixels != null;

		return pixels;
	}

	public IntegerArray getImagePalette(java.awt.Image image)
	{
		IntegerArray palette = null;

		assert (image instanceof BufferedImage);
		BufferedImage bi = (BufferedImage)image;

		if (bi.getType() == BufferedImage.TYPE_BYTE_INDEXED)
		{
			DataBuffer db = bi.getRaster().getDataBuffer();

            if (db.getNumBanks() == 1 && db instanceof DataBufferByte)
            {
				ColorModel cm = bi.getColorModel();
				if (cm instanceof IndexColorModel)
				{
					IndexColorModel icm = (IndexColorModel)cm;
					palette = new IntegerArray();
					for ( int i = 0; i < icm.getMapSize(); i ++ )
						palette.add(0xFF000000 | (icm.getRed(i) << 16) | (icm.getGreen(i) << 8) | icm.getBlue(i));
				}
			}
		}

		assert palette != null;

		return palette;
	}

    public int[] getPixels(java.awt.Image image)
    {
        int []pixels = null;

        assert image instanceof BufferedImage;
        BufferedImage bi = (BufferedImage)image;

        if (bi.getType() == BufferedImage.TYPE_INT_RGB)
        {
            DataBuffer db = bi.getRaster().getDataBuffer();

            if (db.getNumBanks() == 1 && db instanceof DataBufferInt)
            {
                DataBufferInt dbi = (DataBufferInt)db;
                // When the sizes match, this is the image's own backing array, so writes to it
                // change the image. Otherwise the caller gets a copy.
                pixels = dbi.getData();
                // A 10x10 image backed by 150 ints yields a new array holding the first 100.
                if (pixels.length > bi.getWidth() * bi.getHeight())
                {
                    // Sometimes the pixel array is way bigger than the image,
                    // so we copy the ints to a smaller array.
                    int []tmp = new int[bi.getWidth() * bi.getHeight()];
                    System.arraycopy(pixels, 0, tmp, 0, tmp.length);
                    pixels = tmp;
                }
            }
        }

        // Fallback for other image types: getRGB returns default ARGB values for every pixel.
        if (pixels == null)
            pixels = bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());

		return pixels;
    }
	
	public void invokeLater(Adapter adapter)
	{
		java.awt.EventQueue.invokeLater(adapter);
	}
	
	public boolean isDispatchThread()
	{
		return java.awt.EventQueue.isDispatchThread();
	}
	
	public void refreshCachedBrush(String foregroundColor)
	{
		Cache.refreshCachedBrush(foregroundColor);
	}
	
    /**
     * Used to release the passed DC.
     * @param dc the DC to be released.
     */
    public synchronized void releaseDC(DC dc)
    {
        assert dc.getGroup().hasLock();
        dc.dispose();
        // Disposed before being pushed onto the free list, so getDC always reinitializes a reused
        // DC.
        dc.m_next = m_firstDC;
        m_firstDC = dc;
    }
    
    public void requestFocusInWindow(Component comp)
    {
    	comp.requestFocus();
    }
    
    // no-op before JDK 1.4
    public void setFocusable(Component component, boolean focusable)
    {
    }

    // no-op before JDK 1.4
    public void setRollover(boolean rollover, JToolBar toolbar)
    {
    }

	public int getExtendedState(Frame frame)
	{
		return frame.getState();
	}

	public void setExtendedState(Frame frame, int extendedState)
	{
		// Before JDK 1.4 only NORMAL and ICONIFIED are applied, and the maximized values are
		// ignored. These constants equal the matching java.awt.Frame values.
		if (extendedState == JDKAdapter.NORMAL || extendedState == JDKAdapter.ICONIFIED)
			frame.setState(extendedState);
	}

	/**
	 * Returns the blue component for the passed pixel
	 * @param pixel the pixel.
	 * @return the blue component for the passed pixel
	 */
	static private final int getBlue(int pixel) 
	{
		return (pixel) & 0xff; 
	}
	
	/**
	 * Returns the green component for the passed pixel
	 * @param pixel the pixel.
	 * @return the green component for the passed pixel
	 */
	static private final int getGreen(int pixel)
	{
		return (pixel >> 8) & 0xff; 
	}
	
	/**
	 * Returns the red component for the passed pixel.
	 * @param pixel the pixel.
	 * @return the red component for the passed pixel.
	 */
	static private final int getRed(int pixel)
	{
		return (pixel >> 16) & 0xff; 
	}
	
	/**
	 * Creates a DataFlavor.
	 * @param flavor the String type of the flavor.
	 * @param humanPresentableName the String human presentable name. 
	 * @return the DataFlavor that was created or null.
	 */
	private static DataFlavor createConstant(String flavor, String humanPresentableName)
	{
	   try
	   {
	      return new DataFlavor(flavor,humanPresentableName);
	   }
	   catch (Exception e)
	   {
	      // Returns null when the flavor cannot be created, so getImageFlavor may return null.
	      return null;
	   }
	}
	
	/** 
	 * Represents an Image flavor 
	 */
	private final static DataFlavor F1ImageFlavor = createConstant
			("image/x-java-image; class=java.awt.Image",
			"Image");  

	public DataFlavor getImageFlavor()
	{
		return F1ImageFlavor;
	}
	
	public boolean isCursorSet(Component component)
	{
		return true; // always true before JDK 1.4
	}
	
	public int getButton(MouseEvent event)
	{
		// Always BUTTON1 before JDK 1.4, whichever button was pressed.
		return MouseEvent.BUTTON1;
	}

	public MouseEvent createMouseEvent(Component component, int eventType, MouseEvent srcEvent, int nRight, int nTop)
	{
		return new MouseEvent(component, eventType, srcEvent.getWhen(), srcEvent.getModifiers(), 
			nRight, nTop, srcEvent.getClickCount(), srcEvent.isPopupTrigger());
	}

	public void setFocusableWindowState(Window window, boolean focusable)
	{
	}

	public boolean isActive(Window window)
	{
		return true; //always return true before JDK 1.4
	}

	public Insets getScreenInsets(GraphicsConfiguration gc)
	{
		return new Insets(0, 0, 0, 0);
	}

	public void addKeyboardFocusListener(String propertiesName, PropertyChangeListener listener)
	{
	}
	
	public Component getKeyboardFocusOwner()
	{
		return null; //always return null before JDK 1.4
	}

	public Component getKeyboardFocusedWindow()
	{
		return null; //always return null before JDK 1.4
	}
	
	public boolean isControlKeyDown(KeyEvent event)
	{
		return false; //always return false before JDK 1.4
	}

	public void addInvalidComponent(RepaintManager rm, Object component)
	{
	}
	
	public TreeSelectionListener[] getTreeSelectionListeners(JTree tree)
	{
		return null; //always return null before JDK 1.4
	}
	
    // cache the one instance of this object to avoid having to recreate it
    private static JDKAdapter s_jdkAdapter;

    private DC m_firstDC;           // first device context.

}
