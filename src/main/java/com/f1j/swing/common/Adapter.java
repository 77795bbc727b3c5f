/*
 * Connects a Swing container to the MVC view and controller. AWT mouse, key, focus, component and
 * drag-and-drop callbacks arrive here and, under the group lock, pass through getStatus or the key
 * handlers. These record modifier keys, the mouse button and container-relative coordinates, then
 * call the controller. Painting takes the container tree lock and then the group lock, and hands
 * the view a DC from the shared JDK adapter. Updates are merged: updateGUILater posts this object
 * to the Swing queue once, and only after canGetLock has confirmed the container is showing on the
 * event thread. Static setup picks the system colors, which initColors writes into the view's
 * palette; getColor caches AWT colors per index until a palette event drops them. setContainer
 * must run before most methods, because nearly all of them use the container.
 */
package com.f1j.swing.common;

import com.obvivio.util.Version;
import com.f1j.drawing.ShapeImpl;
import com.f1j.imagex.EFormat;
import com.f1j.impl.drawing.paint.Brush;
import com.f1j.impl.paint.AbstractFont;
import com.f1j.impl.paint.Icon;
import com.f1j.impl.paint.PaletteEvent;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.PaletteListener;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.mvc.Mouser;
import com.f1j.mvc.PrintCallback;
import com.f1j.mvc.TextAreaListener;
import com.f1j.mvc.View;
import com.f1j.ss.PDFOptions;
import com.f1j.stdgui.common.Resources;
import com.f1j.swing.tools.OptionPane;
import com.f1j.ui.drawing.MFTextArea;
import com.f1j.ui.mvc.Component;
import com.f1j.ui.mvc.TextArea;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Debug;
import com.f1j.util.Group;
import com.f1j.util.RscBase;
import com.f1j.util.ThreadPool;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

// Swing implementation of the MVC adapter
public abstract class Adapter
    extends com.f1j.mvc.Adapter<DC> implements com.f1j.drawing.mvc.Adapter,
        PaletteListener, Runnable
{
    public static final long serialVersionUID = 1L;

    /**
     * Set to true only in the Unix-like branch of the static initializer. checkActive ORs it in,
     * so on those platforms the adapter counts as active whatever the focus state is.
     */
    static public boolean s_bChildIsAlwaysActive;

    /**
     * Chosen once when the class loads: fixed values on Unix-like systems, otherwise taken from
     * SystemColor. initColors copies them into each bound palette.
     */
    static public Color scWindow, scWindowText, scChartBorderText, scChartAreaBackground, scFontText, scTextHighlight, scTextHighlightText,
    scControl, scControlText, scText, scTextText, scControlHighlight,
    scControlLtHighlight, scControlShadow, scControlDkShadow,
    scControlBorder, scActiveCaption;

    /**
     * Derived from scWindow after either color branch has run. It decides whether initColors
     * writes blended highlight entries.
     */
    static public boolean s_bInvertedColorScheme;

    /**
     * The starting value of the RGB in getColor, before the palette is read.
     */
    final static private int kInvalidColor = 0;

    static
    {
        // Runs once when the class loads, before any adapter instance exists.
        RepaintManager.setRepaintManager();

        String fileSeparator = System.getProperty("file.separator");
        String pathSeparator = System.getProperty("path.separator");
        String lineSeparator = System.getProperty("line.separator");
          
        // All three separators must be present and equal to "\n", ":" and "/". Any other
        // combination, such as ";" and "\\", takes the SystemColor branch.
        if (fileSeparator != null && pathSeparator != null &&
            lineSeparator != null && lineSeparator.equals("\n") &&
            pathSeparator.equals(":") && fileSeparator.equals("/"))
        {
            //
            // Linux/Unix
            //
            s_bChildIsAlwaysActive = true;
            scWindow = Color.white;
            scWindowText = Color.black;
            scFontText = Color.black;
            scChartAreaBackground = Color.white;
            scChartBorderText = Color.black;
            // Also reused as the active caption color at the end of this branch.
            scTextHighlight = new Color(49, 106, 197);
            scTextHighlightText = Color.white;
            scControl = Color.lightGray;
            scControlText = Color.black;
            scText = Color.white;
            scTextText = Color.black;
            scControlHighlight = Color.white;
            scControlLtHighlight = new Color(224, 224, 224);
            scControlShadow = Color.gray;
            scControlDkShadow = Color.black;
            scControlBorder = Color.black;
            scActiveCaption = scTextHighlight;
        }
        else
        {
            scWindow = SystemColor.window;
            scWindowText = SystemColor.windowText;
            scChartBorderText =  SystemColor.windowText;
            scChartAreaBackground = SystemColor.window;
            scFontText = SystemColor.windowText;
            scTextHighlight = SystemColor.textHighlight;
            scTextHighlightText = SystemColor.textHighlightText;
            scControl = SystemColor.control;
            scControlText = SystemColor.controlText;
            scText = SystemColor.text;
            scTextText = SystemColor.textText;
            scControlHighlight = SystemColor.controlHighlight;
            scControlLtHighlight = SystemColor.controlLtHighlight;
            scControlShadow = SystemColor.controlShadow;
            scControlDkShadow = SystemColor.controlDkShadow;
            Border border = UIManager.getBorder("TextField.border");
            // Uses the line color of the look-and-feel text field border when that border is a
            // LineBorder. Any other border type falls back to the window border color.
            scControlBorder = border instanceof LineBorder ? ((LineBorder) border).getLineColor() : SystemColor.windowBorder;
            scActiveCaption = SystemColor.activeCaption;
        }

        s_bInvertedColorScheme = ContrastFilter.needsFiltered(Adapter.scWindow); 

        // Any Throwable, including a missing class, is swallowed, so a missing customization class
        // is silent. The instance is created only for what its construction does and is then
        // dropped.
        try
        {
            // Load the optional customization class, if present
            Class.forName( "com.f1j.patch.Custom" ).newInstance();
        }
        catch( Throwable ignored )
        {
        }

        // If loading or creating the newer adapter fails, the base JDKAdapter is used, so
        // s_jdkAdapter is never null once the class has loaded.
        if (Version.isJava1dot4orBetter()) {
            try {
                s_jdkAdapter = (JDKAdapter)Class.forName(
                    "com.f1j.swing.common.JDKAdapter_1_4").newInstance();
            }
            catch(Throwable t) {
                s_jdkAdapter = new JDKAdapter();
            }
        }
        else s_jdkAdapter = new JDKAdapter();

        // A single clipboard adapter is shared by every instance and returned by
        // getClipboardAdapter.
        s_clipboardAdapter = new ClipboardAdapter();
    }

    /**
     * Shared by all instances. DCs, print jobs, fonts and cached brushes all go through it.
     */
    static private JDKAdapter s_jdkAdapter;

    static public JDKAdapter getJDKAdapter()
    {
        return s_jdkAdapter;
    }
    
    static public ClipboardAdapter s_clipboardAdapter;

    // ------------------------------------------------------------------------------------------------------------------------

	private transient boolean m_bChildIsActive, m_bAltDown, m_bShiftDown,
        m_bCtrlDown, m_bPopup, m_bFocus,
		m_bActive, m_bNeedsLayout;

	/**
	 * Volatile because the runnables on the thread pool read these flags: the mouse-down poll loop
	 * reads m_bMouseDown, and LayoutRunnable reaches updateGUILater.
	 */
	private transient volatile boolean m_bOkToUpdateGUI, m_bInInvocationQue, m_bMouseDown;

    /**
     * Gates mouseDragged. Every mouse release sets it back to true.
     */
    private transient boolean m_bAllowChangeSelection = true;

	/**
	 * Mouse positions in container coordinates, as computed by getStatus. The down position and
	 * down time feed isMouseClick.
	 */
	private transient int m_iMouseX, m_iMouseY, m_iMouseDownX,
        m_iMouseDownY, m_iMouseButton, m_iScreenMouseX, m_iScreenMouseY;

    /**
     * Refreshed only while the container is showing. getStatus keeps the last value when the
     * container is hidden.
     */
    private transient Point m_ptLocationOnScreen = null;

	/**
	 * The down time comes from event timestamps. The last-drag time is wall-clock milliseconds,
	 * and 0 means no press has started since makeMouseUp.
	 */
	private transient long m_iMouseDownTime, m_iLastMouseDrag;

    /**
     * -1 means no cursor. m_eCursor is the index last applied to the container, while a requested
     * value other than -1 overrides the mouser's cursor.
     */
    private transient short m_eCursor = (short)-1;   // current cursor
	private transient short m_eRequestedCursor = (short)-1;  // requested cursor

    /**
     * Minimum number of milliseconds between replayed drag events in run().
     */
    final static private int kMouseDragDelay = 100;

	private transient Container m_container;

	/**
	 * The drag-drop event that goes with the stored drag event. run() replays both together while
	 * the button stays down.
	 */
	private transient DragDropEvent m_dragDropEvent;
    
    /**
     * A MOUSE_DRAGGED copy of the last mouse event seen while the button was down. run() replays
     * it and beginDrag hands it to the drag manager.
     */
    private transient InputEvent m_mouseDragEvent;

	/**
	 * Maps palette index to an AWT Color. initColors creates it, and modified() drops entries from
	 * it.
	 */
	private transient Map<Integer, Color> m_awtColorMap;
    
    private transient boolean m_bInvertedColorScheme = false;
	
	/**
	 * Slots 0 to 38 are built-in and filled by checkCursors. createCursor adds user-defined
	 * cursors from slot 39 upward.
	 */
	private transient Cursor [] m_cursors; // array of Cursors

	/**
	 * Taken from the container in setContainer and used by updateView to paint dirty regions at
	 * once.
	 */
	private transient javax.swing.RepaintManager m_repaintManager;

	private transient com.f1j.ui.mvc.Component m_mouseComponent;

	/**
	 * The palette bound by initColors. This adapter listens to it for modifications.
	 */
	private transient PaletteImpl m_pltRGBs;
	/**
	 * Created on the first doLayout call.
	 */
	private transient LayoutRunnable m_layoutRunnable;

	/**
	 * These probe keys are reused for every cache lookup instead of allocating a new key each
	 * time.
	 */
	private transient ShapeKey m_tmpShapeKey = new ShapeKey();
	private transient CacheableColor m_colorKey = new CacheableColor();
	/**
	 * Both caches are created lazily for the current group and destroyed in destroy().
	 */
	private transient com.f1j.util.Cache m_shapeAdapterCache;
	private transient com.f1j.util.Cache m_colorCache;
	
	/**
	 * Pen and brush caches tied to this adapter, destroyed together with it.
	 */
	private transient PenCache  m_penCache  = new PenCache(this);
	private transient BrushCache m_brushCache = new BrushCache(this);

	// object creation
    public Adapter() 
    {
        // The event adapter is chosen the same way as the static JDK adapter: try the newer class
        // first, and fall back to the base class if it fails.
        if (Version.isJava1dot4orBetter())
            try {
                m_eventAdapter = (JDKEventAdapter)Class.forName(
                    "com.f1j.swing.common.JDKEventAdapter_1_4").newInstance();
            }
            catch(Throwable t) {
                m_eventAdapter = new JDKEventAdapter();
            }
        else
            m_eventAdapter = new JDKEventAdapter();
        
        // Event listeners registered through this event adapter route back to this instance.
        m_eventAdapter.setAdapter(this);
    }

    // addChild listeners
    public void addListeners(Object obj) {
        // Objects that are not AWT components are ignored.
        if (obj instanceof java.awt.Component)
            addListeners((java.awt.Component)obj);
    }

	/**
	 * pObject is either an AWT component or a View whose adapter is this Swing Adapter; for a
	 * View, its container is what gets added. Any other type fails on the casts. The flag decides
	 * whether listeners are attached.
	 */
	public void add(Object pObject, boolean c, int constraints)
	{
		assert checkSafeThread();

		// Child could be a Swing component or a view, whose container is added
		java.awt.Component pChild;
		if (pObject instanceof java.awt.Component)
			pChild = (java.awt.Component)pObject;		
		else
		{
			View pView = (View) pObject;
			Adapter adapter = (Adapter)pView.getAdapter();
			pChild = adapter.m_container;
		}
				
		add(pChild, c, constraints);
	}

	private void add(java.awt.Component pChild, boolean bStart,
			int constraints) {
		assert checkSafeThread();

		if (bStart) {
			// add listeners to the child
			addListeners(pChild);
		}

		// The constraint is a child index. One at or beyond the child count becomes -1, which AWT
		// treats as append: with 3 children, index 5 is added last.
		if ((constraints != -1) && (constraints >= m_container.getComponentCount())) {
			constraints = -1;
		}
		m_container.add(pChild, constraints);
	}

	/**
	 * A Swing scrollbar, which the view adds to its window.
	 */
	public com.f1j.ui.mvc.Scrollbar createScrollbar(boolean bVertical) {
		return new Scrollbar(bVertical);
	}

	/**
	 * Does nothing except assert which thread it runs on.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		assert checkSafeThread();
	}

	/**
	 * Returns null until setCursor has applied an index.
	 */
	private Cursor currentCursor() {
		return m_eCursor != (short)-1 ? m_cursors[m_eCursor] : null;
	}

	/**
	 * Always returns true so it can sit inside an assert. The inner assert fails only once GUI
	 * updates are enabled and the caller is off the event dispatch thread; before that, any thread
	 * passes.
	 */
	public boolean checkSafeThread() {
		assert m_bOkToUpdateGUI == false || SwingUtilities.isEventDispatchThread();
		return true;
	}

	/**
	 * When the lock cannot be taken (destroyed or no group), the flag stays unchanged.
	 */
	public void childIsActive() {
		assert checkSafeThread();
		if (canGetLock()) try {
			m_bChildIsActive = true;
			checkActive();
		} finally {
			releaseLock();
		}
	}

	public com.f1j.mvc.PrintJob createPreviewJob(PrintCallback pPrintCallback) {
		assert checkSafeThread();
	    return new PreviewJob(pPrintCallback, m_container, this, getGroup());
	}

	public com.f1j.mvc.PrintJob createPrintJob( PrintCallback pPrintCallback,
			Object params) {
	    assert checkSafeThread();
	    return s_jdkAdapter.createPrintJob( 
				pPrintCallback, m_container, this, getGroup(), params);
	}

	public com.f1j.impl.drawing.paint.TextLayout createTextLayout() {
		return new TextLayout(this);
	}

	public Transform createTransform() {
		return new Transform();
	}

	/**
	 * Tears down in this order: thread pool threads, then the base class, the palette listener and
	 * color map, the shared JDK adapter, the lazy caches, and finally the pen and brush caches.
	 */
	public void destroy() {
		Group group = getGroup();
		if (group != null) {
			ThreadPool tp = group.getThreadPool();
			if (tp != null)
				tp.killThreads();
		}

        super.destroy();

		if (m_pltRGBs != null) {
			m_pltRGBs.removePaletteListener(this);
			m_pltRGBs = null;
			// Dropping the map means getColor's asserts fail until initColors binds a palette
			// again.
			m_awtColorMap = null;
		}
		
		s_jdkAdapter.destroy();

        if (m_shapeAdapterCache != null) {
            m_shapeAdapterCache.destroy();
        }
        if (m_colorCache != null) {
	        m_colorCache.destroy();
        }
        
        m_penCache.destroy();
        m_brushCache.destroy();
	}

	// Runs on the group's thread pool and schedules a GUI update
	class LayoutRunnable implements Runnable {
		transient boolean m_bLayoutInInvocationQue;
		public void run() {
			for (;;) {
				synchronized (this) {
					// doLayout sets the flag before posting, so it must be set here.
					assert m_bLayoutInInvocationQue;
					m_bLayoutInInvocationQue = false;
				}
				Group group = getGroup();
				if (group == null) 
					return;
				group.getLock();
				try {
					// The group changed while this thread waited for the old group's lock, so the
					// loop reads it again.
					if (group != getGroup())
					    continue;
					updateGUILater();
				} finally {
					group.releaseLock();
				}
				return;
			}
		}				
	}	

	/**
	 * Only sets the flag and queues work; the size check happens in checkLayout under the lock.
	 * With no group or no thread pool, the flag waits for the next canGetLock.
	 */
	public void doLayout()
	{
		// mark the layout as needed and post a LayoutRunnable once
		m_bNeedsLayout = true;
		if (m_layoutRunnable == null)
			m_layoutRunnable = new LayoutRunnable();
		Group group = getGroup();
		if (group != null) {
			ThreadPool tp = group.getThreadPool();
			if (tp != null) {
				boolean bPostRunnable = false;
				// This test-and-set pairs with the clear in LayoutRunnable.run, so at most one
				// runnable is queued at a time.
				synchronized (m_layoutRunnable) {
					if (m_layoutRunnable.m_bLayoutInInvocationQue == false) {
						bPostRunnable = true;
						m_layoutRunnable.m_bLayoutInInvocationQue = true;
					}
				}
				if (bPostRunnable)
					tp.invokeLater(m_layoutRunnable);
			}
		}
	}

	/**
	 * Marks a child active so the adapter stays active while the dialog has focus, and ends any
	 * held press so the mouse-down poll loop stops. The group lock is fully unwound while the
	 * blocking dialog is shown so other threads can run; its recursion count, the previous child
	 * flag and the active state are restored afterwards. A group must exist.
	 */
	public void doModal(Dialog pDlg) {
	    assert checkSafeThread();
		boolean bChildActive = m_bChildIsActive;
		m_bChildIsActive = true;
		makeMouseUp();
			
		int iRecursionCount = getGroup().unwindLock();
		try {
			pDlg.setVisible(true);
		} finally {
			rewindLock(iRecursionCount);
			m_bChildIsActive = bChildActive;
			checkActive();
		}
	}

	/**
	 * Takes the tree lock before the group lock, the same order as painting. Focus on the
	 * container itself sets m_bFocus and clears the child flag; focus on any other component marks
	 * a child active.
	 */
	public void focusGained(FocusEvent evt) {
		assert checkSafeThread( );

		synchronized (m_container.getTreeLock( )) {
			if (canGetLock( )) {
				try {
					java.awt.Component pComp = evt
							.getComponent( );
					if (pComp == m_container) {
						m_bFocus = true;
						m_bChildIsActive = false;
					} else {
						m_bChildIsActive = true;
					}

					checkActive( );

					if (controller != null && !controller.focusGained(getUIComponent(pComp))) {
						JDKAdapter.getJDKAdapter( ).setFocusable(pComp,
								false);
						JDKAdapter.getJDKAdapter( ).setFocusable(pComp,
								true);
					}
				} finally {
					releaseLock( );
				}
			}
		}
	}

	/**
	 * Only a focus loss by the container clears m_bFocus. A child losing focus leaves the
	 * child-active flag as it was.
	 */
	public void focusLost(FocusEvent evt) {
		assert checkSafeThread();

		synchronized (m_container.getTreeLock()) {
			if (canGetLock()) {
				try {
					java.awt.Component pComp = evt.getComponent();
					if (pComp == m_container) {
						m_bFocus = false;
					}
					checkActive();
	                
	                if (controller != null) 
	                {
	                    Component glue = getUIComponent(pComp);
	                    controller.focusLost(glue);
	                }
				} finally {
					releaseLock();
				}
			}
		}
	}

	/**
	 * Unpacks ARGB. The unsigned shift keeps alpha in 0..255; for example, 0x80FF0000 gives a=128,
	 * r=255, g=0, b=0.
	 */
	public Color getAlphaColor(int rgb)
	{
		return getAlphaColor(rgb >>> 24, (rgb >>> 16) & 0xff, (rgb >>> 8) & 0xff, rgb & 0xff);
	}

	/**
	 * Looks up the shared probe key in the color cache. On a miss it builds a CacheableColor,
	 * gives it the probe's key and adds it, so later calls with the same components return the
	 * same instance while it stays cached.
	 */
	public Color getAlphaColor(int a, int r, int g, int b)
	{
	    m_colorKey.makeKey(r, g, b, a);
		com.f1j.util.Cache colorCache = getColorCache();
		CacheableColor color = (CacheableColor)colorCache.get(m_colorKey);
		if(color == null)
		{
			color = new CacheableColor(r, g, b, a);
			color.makeKey(m_colorKey);
			colorCache.add(color);
		}

		return color;
	}
	
	public String[] getAvailableFonts() {
	    return s_jdkAdapter.getAvailableFonts();
	}

	/**
	 * The installed font whose name matches the family, case aside, or null if none does.
	 */
	public String findFontName(String family) {
		// A null font list gives null. Otherwise the first case-insensitive match in list order
		// wins.
		String[] names = getAvailableFonts();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equalsIgnoreCase(family))
				return names[i];
		return null;
	}

	public BasicLocaleInfo getBasicLocaleInfo() {
		return getGroup().getBasicLocaleInfo();
	}

	public void getBounds(Rectangle pBounds) {
	    assert checkSafeThread();
		java.awt.Rectangle rect = m_container.getBounds();
		pBounds.setBounds(rect.x, rect.y, rect.width, rect.height);
	}

	public Color getColor( ColorImpl pColor) {
		return pColor.getAWTColor( getView() );
	}

	/***
	 * Get a Color object for a palette color or an alpha/RGB value.
	 */
	public Color getColor( int iIndex) {
		assert ( (m_awtColorMap != null) );
		assert ( m_pltRGBs != null);

		int iRGB = kInvalidColor;

		if (PaletteImpl.isPaletteColor(iIndex)) {
			Color pColor = m_awtColorMap.get(iIndex);
			if ( pColor != null) return pColor;

			iRGB = m_pltRGBs.getRGB(iIndex);
			pColor = new Color( PaletteImpl.getRValue( iRGB), 
					            PaletteImpl.getGValue( iRGB), 
				                PaletteImpl.getBValue( iRGB));

			m_awtColorMap.put(iIndex, pColor);
			return pColor;
		}
		int iColor = iIndex & 0xffffff; // mask off alpha channel
		int iAlpha = iIndex >>> 24; // get alpha channel
		// For example, alpha 1 with a palette color in the low bits becomes alpha 0, so the result
		// is fully transparent.
		if(iAlpha == 1 && PaletteImpl.isPaletteColor(iColor))
			iAlpha--; // we only support 0-255 so we reserve the first entry
		return getAlphaColor(iAlpha, m_pltRGBs.getRValue(iColor),
				m_pltRGBs.getGValue(iColor), m_pltRGBs.getBValue(iColor));
	}

	public Container getContainer() {
		return m_container;
	}

	public boolean isDisplayable() {
		return m_container.isDisplayable();
	}

	/**
	 * If the container has no graphics yet, the scratch image's graphics are used instead.
	 */
	public com.f1j.swing.common.DC getDC() {
	    assert checkSafeThread();
		Graphics g = m_container.getGraphics();
		// A container not shown yet has no graphics; a scratch image's serve for measuring, as
		// when a picker is sized before its popup opens.
		if (g == null)
			g = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB).createGraphics();
		return getDC(m_container, g, this, true);
	}

	/**
	 * Differs from getDC() only in using the caller's graphics and passing false as the flag.
	 */
	public com.f1j.swing.common.DC getDC(Graphics pGraphics)
	{
		return getDC(m_container, pGraphics, this, false);
	}

	public com.f1j.swing.common.DC getDC(java.awt.Component pComponent,
			Graphics pGraphics, boolean b) {
	    assert checkSafeThread();
		return s_jdkAdapter.getDC(pComponent, pGraphics,
				this, b, getGroup());
	}

	public com.f1j.swing.common.DC getDC( Container pComponent, Graphics pGraphics,
			com.f1j.mvc.Adapter pControl, boolean b) {
	    assert checkSafeThread();
		return s_jdkAdapter.getDC(pComponent, pGraphics, pControl, b,
				getGroup());
	}

	public int getMouseButton() {
		return m_iMouseButton;
	}

	/**
	 * The UI component under the last event, as recorded by getStatus.
	 */
	public Component getMouseComponent() {
	    assert checkSafeThread();
		return m_mouseComponent;
	}

	/**
	 * In container coordinates, after getStatus has added the ancestor offsets.
	 */
	public int getMouseX() {
	    assert checkSafeThread();
		return m_iMouseX;
	}

	public int getMouseY() {
	    assert checkSafeThread();
		return m_iMouseY;
	}

	/**
	 * <p>Returns the Adapter's palette.
	 *
	 * <p>The palette returned by this method is the View's palette
	 * @return PaletteImpl
	 */
	public PaletteImpl getPalette() {
		return getView().getPalette();
	}

	/**
	 * The container must implement Panel, or this cast throws.
	 */
	public com.f1j.ui.mvc.Panel getPanel() {
		return (com.f1j.ui.mvc.Panel) m_container;
	}

	/**
	 * Returns the nearest Frame at or above the component, or null if there is none.
	 */
	public Frame getParentFrame(java.awt.Component pComponent) {
		while (( pComponent != null) && !(pComponent instanceof Frame)) {
			pComponent = pComponent.getParent();
		}
		return (Frame) pComponent;
	}

	public Dimension getPreferredSize() {
	    assert checkSafeThread();
		return m_container.getPreferredSize();
	}

	/**
	 * Returns the same static value for every instance.
	 */
	public boolean isInvertedColorScheme() {
       return s_bInvertedColorScheme;
    }
    
	public int getRGB( int iIndex) {
		return getColor( iIndex).getRGB();
	}

	public int getScreenMouseX() {
	    assert checkSafeThread();
		return m_iScreenMouseX;
	}

	public int getScreenMouseY() {
	    assert checkSafeThread();
		return m_iScreenMouseY;
	}

	/**
	 * Central input dispatcher. Under the lock it records modifiers, the mouse button, down state
	 * and container coordinates, dispatches to the controller by event ID, and keeps the mouser
	 * and cursor in step before and after. It returns true only when the controller or mouser asks
	 * to stop processing; it returns false when the lock is unavailable or there is no controller.
	 */
	public boolean getStatus( DragDropEvent pDropEvent, InputEvent inputEvent)
	{
        assert checkSafeThread();
		boolean bStopProcessing = false;
		// Reset on every call, so isPopupTrigger reflects only the latest event.
		m_bPopup = false;
		
		if (canGetLock()) try {
			int iModifiers;
			
			if (controller != null)
			{
	            // Recorded for every event. It is null unless the event came from drag-and-drop.
	            controller.setDragSource(pDropEvent == null ? null : pDropEvent.getSource());

				m_bAltDown = inputEvent.isAltDown();
				m_bCtrlDown = inputEvent.isControlDown();
				m_bShiftDown = inputEvent.isShiftDown();

				// Down state before this event. The first checkMouser call uses it, and a release
				// is sent as mouseUp only if a press was recorded.
				boolean bMouseDown = m_bMouseDown;
				
				com.f1j.ui.mvc.Component gl = getUIComponent((java.awt.Component)inputEvent.getSource());
				m_mouseComponent = gl;
				
				iModifiers = inputEvent.getModifiers();
				boolean bWasDown = false;
				// The first of buttons 1, 2 and 3 present in the modifiers wins; 0 means no
				// button, as on a plain move.
				if (inputEvent instanceof MouseEvent) {
					if ((iModifiers & InputEvent.BUTTON1_MASK) != 0) {
						m_iMouseButton = 1;
					} else {
						if ((iModifiers & InputEvent.BUTTON2_MASK) != 0) {
							m_iMouseButton = 2;
						} else {
							if ((iModifiers & InputEvent.BUTTON3_MASK) != 0) {
								m_iMouseButton = 3;
							} else {
								m_iMouseButton = 0;
							}
						}
					}

					switch (inputEvent.getID()) {
						case java.awt.event.MouseEvent.MOUSE_ENTERED: 
							break;
						case java.awt.event.MouseEvent.MOUSE_EXITED: 
							break;
						case java.awt.event.MouseEvent.MOUSE_PRESSED: 
						case java.awt.event.MouseEvent.MOUSE_DRAGGED:
							// A press or drag while already down sets bWasDown, so the press
							// branch below does not restart the click timing.
							if (m_bMouseDown) bWasDown = true;
							m_bMouseDown = true;
							break;
						case java.awt.event.MouseEvent.MOUSE_RELEASED: 
							m_bMouseDown = false;
							m_bAllowChangeSelection = true;
							break;

						// Any other mouse ID, such as moved or clicked, that reports no button
						// clears a stale down state.
						default: if (m_bMouseDown) {
								if (m_iMouseButton == 0) {
									m_bMouseDown = false;
								}
							}
							break;
					}
					MouseEvent pMouseEvent = (MouseEvent) inputEvent;

					if (m_bMouseDown) {
						if (pMouseEvent.isPopupTrigger()) {
							m_bPopup = true;
						} else {
							// Skipped when run() is replaying the stored copy itself, so the
							// replay does not copy itself again.
							if (m_mouseDragEvent != inputEvent) {
								m_dragDropEvent = pDropEvent;									
								m_mouseDragEvent = new MouseEvent(
	                                (java.awt.Component)pMouseEvent.getSource(),
	                                MouseEvent.MOUSE_DRAGGED,
		                            pMouseEvent.getWhen(),
		                            pMouseEvent.getModifiers(), pMouseEvent.getX(),
		                            pMouseEvent.getY(), pMouseEvent.getClickCount(),
		                            pMouseEvent.isPopupTrigger());
							}
						}
					} else {
						// With the button up, nothing is left to replay.
						m_dragDropEvent = null;
						m_mouseDragEvent = null;
					}
					
					m_iMouseX = pMouseEvent.getX();
					m_iMouseY = pMouseEvent.getY();

					java.awt.Component pComponent = (java.awt.Component)inputEvent.getSource();
					// Converts to container coordinates by adding each ancestor's origin. For
					// example, (5,7) in a child placed at (100,20) directly in the container
					// becomes (105,27).
					while (pComponent != m_container) {
						if (pComponent == null) {
							assert Debug.actrace("Adapter.getStatus() got inputEvent from non-child Component");
							// The event came from outside this container. It returns without
							// dispatching; the finally still releases the lock.
							return false;
						} else {
							java.awt.Rectangle rcBounds = pComponent.getBounds();
							m_iMouseX += rcBounds.x;
							m_iMouseY += rcBounds.y;
							pComponent = pComponent.getParent();
						}
					}
				
					if (m_container.isShowing()) {
						m_ptLocationOnScreen = m_container.getLocationOnScreen();
					} else {
						// reuse the last known location on screen
						assert m_ptLocationOnScreen != null;
					}
	                m_iScreenMouseX = m_iMouseX + m_ptLocationOnScreen.x;
		            m_iScreenMouseY = m_iMouseY + m_ptLocationOnScreen.y;
	                
	                
	                // iModifiers now holds the click count for the double-click test below.
	                iModifiers = pMouseEvent.getClickCount();
				}
				if (!m_bMouseDown) makeMouseUp();

				checkMouser(bMouseDown); // explicit call necessary for mouser state update

				// The default mouser does not accept drops, so any pending drop is rejected.
				if (controller.isDefaultMouser()) {
					if (pDropEvent != null) {
						pDropEvent.reject();  // cancel the drop source
					}
				}
				setCursor();
				switch (inputEvent.getID()) {
					case MouseEvent.MOUSE_PRESSED: // was pressed
					{
						// A second press while already down is ignored.
						if (!bWasDown) {
							m_iMouseDownTime = inputEvent.getWhen();
							m_iMouseDownX = m_iMouseX;
							m_iMouseDownY = m_iMouseY;
							// On a second click with a mouser that wants double clicks, the press
							// ends at once, so neither a drag nor the poll loop follows. In each
							// of these branches the controller's result is kept only when the
							// mouser's hook returns true.
							if (iModifiers == 2 && curMouser().wantDblClk()) {
        						if (curMouser().dblClk()) {
									bStopProcessing = controller.mouseDblClk(gl,
											m_iMouseX, m_iMouseY);
								} else {
									controller.mouseDblClk(gl, m_iMouseX, m_iMouseY);
								}
								m_bMouseDown = false;
							} else {
								// Starts drag timing; mouseDragged and run() compare against this
								// time.
								m_iLastMouseDrag = System.currentTimeMillis();
								if (curMouser().wantsFocusOnDown())
									requestFocus();
								if (curMouser().down()) {
									bStopProcessing = controller.mouseDown(gl,
											m_iMouseX, m_iMouseY);
								} else {
									controller.mouseDown(gl, m_iMouseX,
											m_iMouseY);
								}

								// request GUI updates while the mouse button is down
								getGroup().getThreadPool().invokeLater(
										new Runnable() {
											public void run() {
												try {
													// loop while mouse is down
													while (m_bMouseDown == true) {
														// pause every 100ms
														java.lang.Thread.sleep(100);
														// update images, etc.
														updateGUILater();
													}
												} catch (Throwable e) {
													assert Debug
															.actrace("Adapter.Runnable.run() got exception e="
																	+ e);
													assert com.obvivio.util.Debug.logException(e);
												}
											}
										});
							}
						}
					}
						break;
					case MouseEvent.MOUSE_RELEASED: // mouseUp
					{
						// A release is forwarded only if a press was seen before this event.
						if (bMouseDown) {
							Adapter.this.getView().invalidateCheckScroll();
							if (curMouser().up()) {
								bStopProcessing = controller.mouseUp(gl,
										m_iMouseX, m_iMouseY);
							} else {
								controller.mouseUp(gl, m_iMouseX, m_iMouseY);
							}
						}
					}
						break;
					case MouseEvent.MOUSE_MOVED: // mouseMove
					case MouseEvent.MOUSE_DRAGGED: // mouseDragged
						// The non-short-circuit & makes the controller's mouseMove always run;
						// processing stops only if both return true.
						bStopProcessing = mouseDragged() & controller.mouseMove(gl, m_iMouseX, m_iMouseY);
						break;
					case MouseEvent.MOUSE_ENTERED: // mouseIn
						bStopProcessing = controller.mouseEntered(gl, m_iMouseX, m_iMouseY);
						break;
					case MouseEvent.MOUSE_EXITED: // mouseOut
						bStopProcessing = controller.mouseExited(gl, m_iMouseX, m_iMouseY);
						break;
					default:
						break;
				}
				
				// Syncs again with the down state after dispatch, which may have changed it, for
				// example after a double click.
				checkMouser(m_bMouseDown); // explicit call necessary for mouser state update
				setCursor();
			}
		} finally {
			releaseLock( );
		}

		return bStopProcessing;
	}	

	public com.f1j.mvc.ClipboardAdapter getClipboardAdapter() {
		return s_clipboardAdapter;
	}

	/**
	 * getStatus first updates the mouse position and component. The text is then read under its
	 * own lock, and null is returned if the lock cannot be taken.
	 */
	public String getToolTipText(MouseEvent pEvent) {
		getStatus(null, pEvent);
		if (canGetLock()) try {
			return getToolTipText();
		} finally {
			releaseLock();
		}
		return null;
	}

	// walks up to the nearest UI component that is not a ghost
	public Component getUIComponent(java.awt.Component obj)
	{
		while (!(obj instanceof Component) || obj instanceof GhostComponent)
		{
			obj = obj.getParent();
		}

		return (Component) obj;
	}

	public int getUILocale() {
		return getGroup().getUILocale();
	}

	/**
	 * Rounds half up for non-negative values: round(7,2) = (7+1)/2 = 4. A divisor of zero throws
	 * ArithmeticException.
	 */
	public static final int round(int iValue, int iDivisor) {
		return (iValue + iDivisor / 2) / iDivisor;
	}

	/**
	 * Converts twips to pixels at screen resolution, rounded. For example, 240 twips at 96 dpi
	 * gives (23040+720)/1440 = 16. The height is then max ascent + max descent + leading from that
	 * font's metrics.
	 */
	public int getTextHeight(AbstractFont font) {
		// font height is in twips (1440 per inch)
		CachedFont cachedFont = Cache.getCache(getGroup()).getCachedFont(font.getName(),
				round(font.getHeightTwips() * com.f1j.swing.common.DC.getScreenResolution(), 1440),
				font.isBold(), font.isItalic());
		FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(cachedFont.m_font);
		return fm.getMaxAscent() + fm.getMaxDescent() + fm.getLeading();
	}

	public int getWidth() {
		return m_container.getWidth();
	}

	public int getHeight() {
		return m_container.getHeight();
	}

	public void keyPressed(KeyEvent e) 
	{
		assert checkSafeThread();
		// Events already consumed are skipped. getStatus takes the group lock again inside this
		// one to refresh modifier state.
		if (e.isConsumed( ) == false) {
			if (controller != null) {
				if (canGetLock()) try {
					getStatus(null, e);
					if (controller.keyPressed(getUIComponent((java.awt.Component)e.getSource()),
													e.getKeyCode())) {
						e.consume();
					}
				} finally {
					releaseLock( );
				}
			}
		}
	}

	/**
	 * Unlike keyPressed, this does not check whether the event is already consumed.
	 */
	public void keyReleased(KeyEvent e) {
	    assert checkSafeThread();
		if (controller != null) {
			if (canGetLock()) try {
				getStatus(null, e);
				if (controller.keyReleased(getUIComponent((java.awt.Component) e.getSource()), e.getKeyCode()))
					e.consume();
			} finally {
				releaseLock();
			}
		}
	}

	public void keyTyped(KeyEvent e) {
	    assert checkSafeThread();
		if (controller != null) {
			if (canGetLock()) try {
				getStatus(null, e);
				com.f1j.ui.mvc.Component glueComponent = getUIComponent((java.awt.Component) e.getSource());
				if (controller.keyTyped(glueComponent, e.getKeyChar()))
					e.consume();
			} finally {
				releaseLock();
			}
		}
	}

	/**
	 * Drops cached Colors whose index lies in the inclusive range; for start 8 and end 10, keys 8,
	 * 9 and 10 go. getColor rebuilds them on demand after the repaint.
	 */
	public void modified( PaletteEvent paletteEvent) {
		if (m_awtColorMap != null) {
	        int iStart = paletteEvent.getStartIndex();
	        int iEnd = paletteEvent.getEndIndex();
	        for (Iterator awtColorsIterator = m_awtColorMap.keySet().iterator();awtColorsIterator.hasNext();) {
	        	int iI = (Integer) awtColorsIterator.next();
	            if (iI >= iStart && iI <= iEnd)
	            	awtColorsIterator.remove();
	        }
	        m_container.repaint();
		}
	}

	/**
	 * Maps drag-drop IDs to mouse IDs so getStatus can handle them: a drop acts as a release and
	 * enter and exit map directly, while any other ID, drag over among them, acts as a drag. The
	 * source is the target if it is an AWT component, otherwise the container.
	 */
	private MouseEvent simulateMouseEvent(DragDropEvent event) {
		int ev;
		switch(event.getID()) {
			case 1: // drop
				ev = MouseEvent.MOUSE_RELEASED;
				break;
			case 3: // enter
				ev = MouseEvent.MOUSE_ENTERED;
				break;
			case 4: // exit
				ev = MouseEvent.MOUSE_EXITED;
				break;
			default:
				ev = MouseEvent.MOUSE_DRAGGED;
		}
		
		MouseEvent cause = event.getCause();
		DropTarget target = event.getTarget();
		return JDKAdapter.getJDKAdapter().createMouseEvent( 
			target instanceof java.awt.Component ? (java.awt.Component)target : getContainer(),
				ev, cause, event.getX(), event.getY());
	}

	/**
	 * Returns the applied cursor only when a controller and mouser exist, otherwise null.
	 */
	public Cursor dragOver(DragDropEvent event) {
	    if(controller != null) {
			getStatus(event, simulateMouseEvent(event));
			if(curMouser() != null)
				return currentCursor();
	    }
	    return null;
	}

	public Cursor drop(DragDropEvent event) {
	    if(controller != null)
		{
			// When the drop was not rejected in getStatus, the container takes focus afterwards.
			getStatus(event, simulateMouseEvent(event));
			if (!event.isRejected())
				getContainer().requestFocus();
			if(curMouser() != null)
				return currentCursor();
	    }
	    return null;
	}

	public Cursor dragEnter(DragDropEvent event) {
	    if(controller != null) {
			getStatus(event, simulateMouseEvent(event));
			if(curMouser() != null)
				return currentCursor();
	    }
	    return null;
	}

	/**
	 * Always returns null; only the mouser state is updated.
	 */
	public Cursor dragExit(DragDropEvent event) {
	    if(controller != null) 
		{
			getStatus(event, simulateMouseEvent(event));
	    }
	    return null;
	}

    /*
     * Component methods
     */
	public void componentResized(ComponentEvent e) {
		// These handlers forward straight to the view, which must be set.
		view.onResize();
	}

	public void componentMoved(ComponentEvent e) {
		view.onMove();
	}

	public void componentShown(ComponentEvent e) {
		view.onShow();
	}

	public void componentHidden(ComponentEvent e) {
		view.onHide();
	}

	// fOptions: high byte selects the icon, low byte the button style
	public int messageBox( String sText, String sCaption, short fOptions) {
	    assert checkSafeThread();
		getLock();
		try {
	        // Remember focus and active state
	        boolean bFocus = isFocus();
			Group pGroup = getGroup();
			int iRecursionCount = pGroup.unwindLock();
			boolean bActive = isChildActive();
			try {
				int iButtons = (short) (fOptions & 0xff);
				int iIcon = -1;
				switch (fOptions & 0xff00) {
				case 0x100:
					iIcon = JOptionPane.INFORMATION_MESSAGE;
					break;
				case 0x200:
					iIcon = JOptionPane.ERROR_MESSAGE;
					break;
				case 0x300:
					iIcon = JOptionPane.QUESTION_MESSAGE;
					break;
				case 0x400:
					iIcon = JOptionPane.WARNING_MESSAGE;
					break;
				default:
					break;
		        }
		        // Without an icon option, OK alone gets the information icon and every other style
		        // gets the question icon.
		        if( iIcon == -1 )
		        {
		            // no icon requested: choose one from the button style
		            iIcon = (iButtons == 1) ? 
							JOptionPane.INFORMATION_MESSAGE : JOptionPane.QUESTION_MESSAGE;
		        }
				// Takes the group lock again briefly to mark a child active, so the adapter stays
				// active while the dialog holds focus.
				childIsActive();
				// results: 1 = OK, 2 = Cancel, 4 = Yes, 8 = No
				switch (iButtons) {
				case 1: { // OK
					showMessage(sText, sCaption, JOptionPane.DEFAULT_OPTION, iIcon);
					return 1;
				}
				case 3: { // OK/Cancel
					if (showMessage(sText, sCaption, JOptionPane.OK_CANCEL_OPTION, iIcon) == JOptionPane.OK_OPTION) {
						return 1;
					}
					else {
						return 2;
					}
				}
				case 12: { // Yes/No
					if (showMessage(sText, sCaption, JOptionPane.YES_NO_OPTION, iIcon) == JOptionPane.YES_OPTION) {
						return 4;
					}
					else {
						return 8;
					}
				}
				case 14: { // Yes/No/Cancel
					switch (showMessage(sText, sCaption, JOptionPane.YES_NO_CANCEL_OPTION, iIcon)) {
					case JOptionPane.YES_OPTION: {
						return 4;
					}
					case JOptionPane.NO_OPTION: {
						return 8;
					}
					
					// Any other result, including closing the dialog, counts as Cancel.
					default:
						return 2;
					}
				}
				
				default:
					break;
		        }
				// Reached for button styles other than 1, 3, 12 and 14.
				throw new IllegalArgumentException("Invalid Message Box Style: " + iButtons); 
		    } finally {
				pGroup.rewindLock(iRecursionCount);
				setChildActive(bActive);
	            // Restore focus and active state
	            if( bFocus )
	                requestFocus();
	            else
	                checkActive();
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Beeps first. A plain message dialog returns 0, which messageBox ignores; other option types
	 * return the confirm dialog's result.
	 */
	private int showMessage(String sText, String sCaption, int nOptionType, int nMessageType)
	{

		Toolkit pToolkit = Toolkit.getDefaultToolkit();
		pToolkit.beep();
		if (nOptionType != JOptionPane.DEFAULT_OPTION) return OptionPane.showConfirmDialog( getContainer(), sText, sCaption, nOptionType, nMessageType);
		OptionPane.showMessageDialog(getContainer(), sText, sCaption, nMessageType);
		return 0;
	}

	/**
	 * All mouse callbacks funnel into getStatus, where the event ID picks the handling. A click ID
	 * reaches none of the dispatch cases.
	 */
	public void mouseClicked(MouseEvent e) {
		getStatus(null, e);
	}

	public void mouseDragged(MouseEvent e) {
		getStatus(null, e);
	}

	public void mouseEntered(MouseEvent e) {
		getStatus(null, e);
	}

	public void mouseExited(MouseEvent e) {
		getStatus(null, e);
	}

	public void mouseMoved(MouseEvent e) {
		getStatus(null, e);
	}

	public void mousePressed(MouseEvent e) {
		getStatus(null, e);
	}

	public void mouseReleased(MouseEvent e) {
		getStatus(null, e);
	}

	/**
	 * The controller is not checked here, so it must be set before wheel events arrive.
	 */
	public void mouseWheelMoved(int notchAmount) {
	    assert checkSafeThread();
	    if (canGetLock()) try {
	    	controller.scrollWheel(notchAmount, 1, 1);
		} finally {
			releaseLock();
		}
	}

	//	Paint the client area
	public void paint(Graphics g)
	{
        assert checkSafeThread();
        if (!isRepaint())
        {
            return;
        }

		java.awt.Rectangle rect = g.getClipBounds();

		synchronized (m_container.getTreeLock())
		{
			if (canGetLock())
			{
				try
				{
			        view.checkLayout();

					DC dc = getDC( m_container, g, this, false );
					try
					{
						view.paint(dc, rect.x, rect.y, rect.width, rect.height);
					}
					finally
					{
						s_jdkAdapter.releaseDC(dc);
					}
				}
				catch (Throwable e)
				{
				    assert Debug.actrace("com.f1j.swing.common.Adapter.paint(Graphics) got exception: " + e);
				    assert logException(e);
				}
				finally
				{
					releaseLock();
				}
				
			}
		}
	}

	/**
	 * Paints a single component, with no isRepaint or layout check.
	 */
	public void paint(Graphics pGraphics, Component pComponent)
	{
	    assert checkSafeThread();
		synchronized (m_container.getTreeLock()) {
			if (canGetLock()) {
				try {
					com.f1j.swing.common.DC dc = getDC(m_container, pGraphics,
							this, false);
					try {
						view.paint(dc, pComponent);
					} finally {
						s_jdkAdapter.releaseDC(dc);
					}
				} catch (Throwable e) {
					assert Debug.actrace("com.f1j.swing.common.Adapter.paint(Graphics) got exception: " + e);
					assert logException(e);
				}
				finally {
					releaseLock();
				}
			}
		}
	}

	/**
	 * Same locking and DC handling as paint, but draws only the selections in the clip region.
	 */
	public void paintSelections(Graphics g)
	{
	    assert checkSafeThread();
	    if (!isRepaint())
	        return;

		java.awt.Rectangle rect = g.getClipBounds( );

		synchronized (m_container.getTreeLock( )) {
			if (canGetLock( )) {
				try {
				    view.checkLayout();
					
					DC dc = getDC( m_container, g, this, false );
					try {
						view.paintSelections( dc, rect.x, rect.y, rect.width, rect.height);
					}
					finally {
						s_jdkAdapter.releaseDC(dc);
					}
				} catch (Throwable e) {
					assert Debug.actrace("com.f1j.swing.common.Adapter.paintSelections(Graphics) got exception: " + e);
					assert logException(e);
				}
				finally
				{
					releaseLock( );
				}				
			}
		}
	}

	public void refreshCachedBrush(String sName) {
		s_jdkAdapter.refreshCachedBrush(sName);
	}
	
	public void release(DC dc) {
		assert checkSafeThread();
		s_jdkAdapter.releaseDC(dc);
	}

	/**
	 * Same dispatch as add: an AWT component, or a View whose Swing container is removed.
	 */
	public void remove(Object pObject, boolean b)
	{
		assert checkSafeThread();
		java.awt.Component pChild;

		// Child could be a Swing component or a view, whose container is removed
		if (pObject instanceof java.awt.Component)
			pChild = (java.awt.Component)pObject;
		else
		{
			View pView = (View) pObject;
			Adapter adapter = (Adapter) pView.getAdapter();
			pChild = adapter.m_container;
		}

		remove(pChild, b);
	}

	// Removes the listeners from the object if it is an AWT component
	public void removeListeners(Object obj) {
        if (obj instanceof java.awt.Component)
            removeListeners((java.awt.Component)obj);
    }

	private void remove(java.awt.Component pChild, boolean b) {
		assert checkSafeThread(); 
		// Read before removal so the area the child covered can be repainted.
		java.awt.Rectangle rcBoundsToRepaint = pChild.getBounds();
		m_container.remove(pChild);

		if (b) {
			removeListeners(pChild); // stop listening for component's events
		}
		m_container.repaint(rcBoundsToRepaint.x, rcBoundsToRepaint.y, rcBoundsToRepaint.width, rcBoundsToRepaint.height);
		
		// UI components are destroyed after removal, by way of getUIComponent.
		if(pChild instanceof Component)
			getUIComponent(pChild).destroy();
	}

	/**
	 * Does nothing when the container already holds focus.
	 */
	public void requestFocus() {	
		assert checkSafeThread();
		if (!isFocus( )) m_container.requestFocus(); // transfer input focus providing we don't already have it
	}

	public void repaint(int nX, int nY, int nWidth, int nHeight) {
		m_container.repaint( nX, nY, nWidth, nHeight);
	}

	// Runnable methods
    // posted to the Swing event queue by updateGUILater()
	public void run() {
		assert checkSafeThread();
		assert m_bOkToUpdateGUI;
		synchronized (m_container.getTreeLock( )) {
			if (canGetLock( )) try {
				if (m_bInInvocationQue) {
					// Replays at most once per kMouseDragDelay. For example, with the last drag at
					// 1000 ms, a run at 1050 skips the replay and one at 1120 replays it and
					// stores 1120.
					if ((m_bMouseDown == true)
							&& (System.currentTimeMillis() - m_iLastMouseDrag >= kMouseDragDelay) && m_mouseDragEvent != null) {
						m_iLastMouseDrag = System.currentTimeMillis();
						getStatus(m_dragDropEvent, m_mouseDragEvent); // replay the last drag while the mouse is down
					}

					if (view != null) {
						view.updateGUI();				
					}
					
				}
			} catch (Throwable e) {
				assert Debug.actrace("com.f1j.swing.common.Adapter.run() got exception e=" + e);
				assert logException(e);
			}
			finally
			{
				m_bInInvocationQue = false;
				releaseLock( );
			}
			else m_bInInvocationQue = false;
		}
	}

	/**
	 * False blocks mouseDragged until the next mouse release sets it back.
	 */
	public void setAllowChangeSelection(boolean b) {
		m_bAllowChangeSelection = b;
	}

    public void setBounds(int x, int y, int width, int height) 
    {
        assert checkSafeThread();
    	m_container.setBounds(x, y, width, height);
    }

	/**
	 * Unlike childIsActive, this does not re-check the active state.
	 */
	public void setChildActive(boolean b) {
		m_bChildIsActive = b;
	}

	/**
	 * The repaint manager is refreshed for any non-null container, even the same one. Listeners
	 * move from the old container to the new one, and null simply detaches.
	 */
	public void setContainer( Container pContainer) {
		if ( pContainer != null ) 
			m_repaintManager = javax.swing.RepaintManager.currentManager(pContainer);
		if ( m_container != pContainer) {
			if ( m_container != null) removeListeners( m_container);
			m_container = pContainer;
			if ( pContainer != null) addListeners( pContainer);
		}
	}

	/**
	 * -1 hands the cursor back to the mouser. Returns the previous request.
	 */
	public short setCursor(short eCursor) {
		assert checkSafeThread();
		checkCursors();
		
		short oldCursor = m_eRequestedCursor;
		m_eRequestedCursor = eCursor;
		
		setCursor();

		return oldCursor;
	}

	public void setVisible(boolean b) {
		m_container.setVisible(b);
	}

	public void textValueChanged(TextEvent e) {
	    assert checkSafeThread();
		if ( controller != null ) controller.textValueChanged( (TextArea) e.getSource());
	}

	/**
	 * Merges calls: only the first call while the flag is clear posts. If updates are not yet
	 * allowed, the flag stays set and canGetLock posts it once they are.
	 */
	public void updateGUILater() {
		if (m_bInInvocationQue == false) 
		{	
			m_bInInvocationQue = true;
			if (m_bOkToUpdateGUI) 
			{
				SwingUtilities.invokeLater(this);
			}
		}
	}

	/**
	 * Needs a non-null container set earlier through setContainer.
	 */
	public void updateView() { // immediately update the view
		m_repaintManager.paintDirtyRegions();
	}

	/**
	 * Loops until it holds the lock of the group that is current after locking. If the group
	 * changed or the adapter was destroyed meanwhile, it releases and retries; it returns false
	 * once destroyed or without a group. On success it turns on GUI updates when possible, moves
	 * any pending update onto the Swing queue, and runs a pending layout. Callers call releaseLock
	 * only after true.
	 */
	boolean canGetLock() {
		while (destroyed != true) {
			Group g = getGroup();
			if (g == null) {
				return false;
			}

			g.getLock();

			if ((g != getGroup()) || destroyed) {
				g.releaseLock();
			} else {
				g.useThreadPool();
				
				if (!m_bOkToUpdateGUI) // if not ok to update GUI before, check now
				{
					m_bOkToUpdateGUI = isOkToUpdateGUI();
					if (m_bOkToUpdateGUI) // if now ok to update GUI
					{
						if (m_bInInvocationQue) // and a change was pending,
												// transfer it to the Swing
												// invocation queue
						{
							// Cleared first so updateGUILater passes its own check and posts.
							m_bInInvocationQue = false;
							updateGUILater();
						}
					}
				}
				checkLayout();
				return true;
			}
		}
		return false;
	}

	/**
	 * Active means focus, an active child, or the platform flag. A GUI update is scheduled only
	 * when that value changes.
	 */
	public void checkActive()
	{
		if ((m_bFocus | m_bChildIsActive | s_bChildIsAlwaysActive) != m_bActive)
		{
			m_bActive = m_bFocus | m_bChildIsActive | s_bChildIsAlwaysActive;
			updateGUILater();
		}
	}

	/**
	 * Clearing the flag ends the mouse-down poll loop. A zero drag time stops mouseDragged from
	 * refreshing it.
	 */
	void makeMouseUp() {
		assert checkSafeThread();
		m_bMouseDown = false;
		if (m_iLastMouseDrag != 0)
			m_iLastMouseDrag = 0;
	}

	
	private com.f1j.util.Cache getShapeAdapterCache() {
		if (m_shapeAdapterCache == null) {
			m_shapeAdapterCache = new com.f1j.util.Cache( getGroup());
		}
		return m_shapeAdapterCache;
	}	
	
	private com.f1j.util.Cache getColorCache() {
		if (m_colorCache == null) {
			m_colorCache = new com.f1j.util.Cache( getGroup());
		}
		return m_colorCache;
	}

	PenCache getPenCache() {
		return m_penCache;
	}
	
	BrushCache getBrushCache() {
		return m_brushCache;
	}

	// Binds the view's palette and fills its system color entries
	public void initColors() {
		PaletteImpl palette = getPalette();
		if (palette == m_pltRGBs)
			return;
		if (m_pltRGBs != null) {
			m_pltRGBs.removePaletteListener(this);
			m_pltRGBs = null;
		}
		if (m_awtColorMap != null)
			m_awtColorMap.clear();
		if (palette == null)
			return;
		m_pltRGBs = palette;
		if (m_awtColorMap == null) {
			m_awtColorMap = new HashMap<>();
			m_pltRGBs.setRGB(65, AWT2RGB(scWindow));
			m_pltRGBs.setRGB(64, AWT2RGB(scWindowText));
			m_pltRGBs.setRGB(64, AWT2RGB(scChartBorderText));
			m_pltRGBs.setRGB(78, AWT2RGB(scChartAreaBackground));
			m_pltRGBs.setRGB(64, AWT2RGB(scFontText));
			m_pltRGBs.setRGB(67, AWT2RGB(scControl));
			m_pltRGBs.setRGB(32779, AWT2RGB(scControlText));
			m_pltRGBs.setRGB(32780, AWT2RGB(scControlLtHighlight));
			// The fixed colors are also cached directly, so getColor returns these exact Color
			// constants.
			m_awtColorMap.put(32768, Color.black);
			m_pltRGBs.setRGB(32768, AWT2RGB(Color.black));
			m_awtColorMap.put(32769, Color.white);
			m_pltRGBs.setRGB(32769, AWT2RGB(Color.white));
			m_awtColorMap.put(32770, Color.red);
			m_pltRGBs.setRGB(32770, AWT2RGB(Color.red));
			m_awtColorMap.put(32771, Color.green);
			m_pltRGBs.setRGB(32771, AWT2RGB(Color.green));
			m_awtColorMap.put(32772, Color.blue);
			m_pltRGBs.setRGB(32772, AWT2RGB(Color.blue));
			m_awtColorMap.put(32773, Color.gray);
			m_pltRGBs.setRGB(32773, AWT2RGB(Color.gray));
			m_awtColorMap.put(32774, Color.lightGray);
			m_pltRGBs.setRGB(32774, AWT2RGB(Color.lightGray));
			m_awtColorMap.put(32775, Color.yellow);
			m_pltRGBs.setRGB(32775, AWT2RGB(Color.yellow));
			m_awtColorMap.put(32776, Color.cyan);
			m_pltRGBs.setRGB(32776, AWT2RGB(Color.cyan));
			m_awtColorMap.put(32777, Color.magenta);
			m_pltRGBs.setRGB(32777, AWT2RGB(Color.magenta));
			m_pltRGBs.setRGB(32781, AWT2RGB(scControlDkShadow));
			m_pltRGBs.setRGB(32782, AWT2RGB(scControlShadow));
			m_pltRGBs.setRGB(32783, AWT2RGB(scControlHighlight));
			m_pltRGBs.setRGB(32784, AWT2RGB(scTextHighlight));
			m_pltRGBs.setRGB(32787, AWT2RGB(scTextHighlightText));
			// Order matters: this entry is written before getColor(32789) reads it, and 32793 is
			// written before 32794 blends it. getColor also caches 32789 in the map.
			m_pltRGBs.setRGB(32789,
					isInvertedColorScheme() ? CompositeRGB(scTextHighlight, scTextHighlightText, 0.35F)
							: AWT2RGB(scTextHighlight));
			m_pltRGBs.setRGB(32785, CompositeRGB(getColor(32789), scWindow, 0.35F));
			m_pltRGBs.setRGB(32788, CompositeRGB(scControl, scWindow, 0.15F));
			if (isInvertedColorScheme()) {
				m_pltRGBs.setRGB(32786, CompositeRGB(getColor(32789), scWindow, 0.35F));
				m_pltRGBs.setRGB(32790, CompositeRGB(getColor(32789), scWindow, 0.2F));
				m_pltRGBs.setRGB(32791, CompositeRGB(getColor(32789), scWindow, 0.65F));
			}
			m_pltRGBs.setRGB(32792, AWT2RGB(scControlBorder));
			m_pltRGBs.setRGB(32793, CompositeRGB(scActiveCaption, scWindow, 0.15F));
			m_pltRGBs.setRGB(32794, CompositeRGB(getColor(32793), scControl, 0.5F));
		}
		// Registered on every new binding, and removed again by the next binding or by destroy.
		m_pltRGBs.addPaletteListener(this);
	}
	
	
	///////////////////////////////////////////////////////////////////////	
	// private methods
	//
	//

	// blends two colors; fWeight is the share of the first color
	private int CompositeRGB(Color color1, Color color2, float fWeight) {
		float fRest = 1.0F - fWeight;
		return PaletteImpl.RGB((int) (color1.getRed() * fWeight + color2.getRed() * fRest + 0.5),
				(int) (color1.getGreen() * fWeight + color2.getGreen() * fRest + 0.5),
				(int) (color1.getBlue() * fWeight + color2.getBlue() * fRest + 0.5));
	}

	/**
	 * Alpha is dropped.
	 */
	private int AWT2RGB(Color color) {
		return PaletteImpl.RGB(color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Builds the table once. Slots 0 to 13 are predefined AWT cursors (10 and 11 repeat N and W
	 * resize), and 14 to 38 come from resources.
	 */
	private void checkCursors() {
		if (m_cursors == null) {
			Resources res = Resources.lockAndGetResources(getGroup());

			m_cursors = new Cursor [39];

			m_cursors [0] = Cursor.getDefaultCursor();

			m_cursors [1] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			m_cursors [2] = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			m_cursors [3] = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			m_cursors [4] = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
			m_cursors [5] = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			m_cursors [6] = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
			m_cursors [7] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			m_cursors [8] = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			m_cursors [9] = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
			m_cursors [10] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			m_cursors [11] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			m_cursors [12] = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			m_cursors [13] = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
			// cursors loaded from resources
			m_cursors [14] = RscImageFactory.getCursor(res, 1073741843);
			m_cursors [15] = RscImageFactory.getCursor(res, 1073741824);
			m_cursors [16] = RscImageFactory.getCursor(res, 1073741825);
			m_cursors [17] = RscImageFactory.getCursor(res, 1073741826);
			m_cursors [18] = RscImageFactory.getCursor(res, 1073741827);
			m_cursors [19] = RscImageFactory.getCursor(res, 1073741828);
			m_cursors [20] = RscImageFactory.getCursor(res, 1073741829);
			m_cursors [21] = RscImageFactory.getCursor(res, 1073741830);
			m_cursors [22] = RscImageFactory.getCursor(res, 1073741831);
			m_cursors [23] = RscImageFactory.getCursor(res, 1073741832);
			m_cursors [24] = RscImageFactory.getCursor(res, 1073741833);
			m_cursors [25] = RscImageFactory.getCursor(res, 1073741834);
			m_cursors [26] = RscImageFactory.getCursor(res, 1073741835);
			m_cursors [27] = RscImageFactory.getCursor(res, 1073741837);
			m_cursors [28] = RscImageFactory.getCursor(res, 1073741839);
			m_cursors [29] = RscImageFactory.getCursor(res, 1073741840);
			m_cursors [30] = RscImageFactory.getCursor(res, 1073741841);
			m_cursors [31] = RscImageFactory.getCursor(res, 1073741842);
			m_cursors [32] = RscImageFactory.getCursor(res, 1073741844);
			m_cursors [33] = RscImageFactory.getCursor(res, 1073741845);
			m_cursors [34] = RscImageFactory.getCursor(res, 1073741846);
			m_cursors [35] = RscImageFactory.getCursor(res, 1073741836);
			m_cursors [36] = RscImageFactory.getCursor(res, 1073741838);
			m_cursors [37] = RscImageFactory.getCursor(res, 1073741847);
			m_cursors [38] = RscImageFactory.getCursor(res, 1073741848);
		}
	}

	// must have lock at this time
	private void checkLayout() {
		assert getGroup().hasLock();
		if (m_bNeedsLayout) {
			m_bNeedsLayout = false;
			try {
				java.awt.Rectangle R = m_container.getBounds();

				if ( (width != R.width) || (height != R.height)) {
					width = R.width;
					height = R.height;				
					invalidateLayout();
					view.checkLayout();
				}
			} catch (Throwable e) {
				assert Debug.actrace("com.f1j.swing.common.Adapter.doLayout() got exception: " + e);
				assert logException(e);
			}
		}
	}

	private Mouser curMouser() {
		return controller.getMouser();
	}

	private Object curDragSource() {
		return controller.getDragSource();
	}

	/**
	 * Needs a positive size, a showing container and the event dispatch thread. So canGetLock
	 * called from any other thread never turns updates on.
	 */
	private boolean isOkToUpdateGUI() {
	    return width > 0 && height > 0 && m_container != null
            && m_container.isShowing()
            && SwingUtilities.isEventDispatchThread();
	}

	// Java doesn't generate mouseDragged events if cursor moves outside of window
	// make our own mouseDragged events in such a case
	private boolean mouseDragged() 
	{
        assert checkSafeThread();
		boolean bStopProcessing = false;
		if (m_iLastMouseDrag != 0) m_iLastMouseDrag = System.currentTimeMillis();

		Object pDragSource = curDragSource();
		Mouser pMouser = curMouser();

		if (m_bAllowChangeSelection) 
			if (m_bMouseDown || pMouser.wantMovesWithMouseUp()) {
				if (pMouser.wantViewAutoScrolling()) {
					// auto-scroll with the drag source's mouser if there is one
					view.checkScroll((pDragSource != null) && (pDragSource instanceof Mouser)
							? (Mouser) pDragSource : pMouser, m_iMouseX, m_iMouseY);
				}
				bStopProcessing = pMouser.move();
			}

		return bStopProcessing;
	}


	private void checkMouser(boolean bMouseDown)
	{
        if (controller != null)
            controller.checkMouser(bMouseDown);
	}
	/**
	 * Anything that is not a TextArea always wants mouse events.
	 */
	private boolean wantsMouseEvents( Object focused) {
		return ( !(focused instanceof TextArea) || ((TextArea)focused).wantsMouseEvents());
	}

	/**
	 * Brings the mouser and cursor into line with the current down state.
	 */
	public void checkController() {
		checkMouser(m_bMouseDown);
		setCursor();
	}

	public com.f1j.impl.drawing.paint.ImageAdapter createImageAdapter(ByteBuffer byteBuffer, EFormat eFormat)
	{
		return new ImageAdapter(byteBuffer, eFormat);
	}

	/**
	 * A requested cursor wins over the mouser's. The container cursor changes only when the index
	 * changes; -1 is recorded but leaves the container cursor as it was.
	 */
	private void setCursor()
	{
	    assert checkSafeThread();
		checkCursors(); // we need an array of Cursor instances

		short eCursor = m_eRequestedCursor;
		if (eCursor == (short)-1) eCursor = curMouser().getCursor(); 
		
		if ((eCursor != m_eCursor) && (m_container != null))
		{
			m_eCursor = eCursor;
			if (eCursor != (short)-1)
				m_container.setCursor(m_cursors[eCursor]);
		}
	}

	/**
	 * Headless environments get 0. Otherwise it takes the first free slot at 39 or above, growing
	 * the table by 8 when full: at length 39, the table grows to 47 and slot 39 is returned. The
	 * returned index is what setCursor and deleteCursor take.
	 */
	public short createCursor(RscBase rscPool, int nResourceId)
	{
		if ( GraphicsEnvironment.isHeadless( )) return 0;
		checkCursors();

		// find an unused user-defined entry, growing the table when it is full
		short i;
		for (i = 39; i < m_cursors.length && m_cursors[i] != null; i++) {
		}
		assert i <= m_cursors.length;
		if (i == m_cursors.length) {
			Cursor []workCursors = new Cursor [m_cursors.length + 8];
			System.arraycopy(m_cursors, 0, workCursors, 0, m_cursors.length);
			m_cursors = workCursors;
		}
		
		m_cursors[i] = RscImageFactory.getCursor(rscPool, nResourceId);
		return i;
	}

	/**
	 * The freed slot can be reused by a later createCursor.
	 */
	public void deleteCursor(short eCursor)
	{
		// only user-defined cursors can be deleted
		if (eCursor >= 39)
			m_cursors[eCursor] = null;
		else assert false;
	}

	/**
	 * Color(int) ignores the top byte, so the color passed on is opaque.
	 */
	public Icon createImageIcon(RscBase rscPool, int nResId, int rgbColor)
	{
		return new com.f1j.swing.common.IconAdapter ( RscImageFactory.getImageIcon(rscPool, nResId, new Color(rgbColor)));
	}

    /**
     * Delegates to the event adapter chosen in the constructor.
     */
    public void addListeners( java.awt.Component obj )
    {
    	m_eventAdapter.addListeners(obj);
	}

	public void removeListeners( java.awt.Component obj )
	{
		m_eventAdapter.removeListeners(obj);
	}
	
	/**
	 * Passes the applied cursor and the stored drag event, which is null if no drag was recorded.
	 * A default drop target is wrapped only when the mouser supplies one.
	 */
	public void beginDrag(Mouser mouser) {
	    Object target = mouser.getDefaultDropTarget();
	    DefaultDropTarget defaultDropTarget = target == null ? null : new DefaultDropTarget((com.f1j.mvc.DropTarget)target);
        DnDManager.beginDrag(
    	    mouser, 
    	    currentCursor(),
    	    defaultDropTarget, 
    	    (MouseEvent)m_mouseDragEvent);
	}

	/**
	 * Routes drag-drop events back through this adapter with the wrapped target forced as the
	 * controller's mouser. endForcedMouser runs in finally, so it pairs with begin even on
	 * exceptions.
	 */
	class DefaultDropTarget implements DropTarget {
    	com.f1j.mvc.DropTarget m_target;
    	
    	DefaultDropTarget(com.f1j.mvc.DropTarget target)
    	{
    		m_target = target;
    	}
    	public void addDragDropListener(DragDropListener listener) {
    		assert false : "com.f1j.swing.common.Adapter.DefaultDropTarget.addDragDropListener not implemented";
    	}  	
    	public void removeDragDropListener(DragDropListener listener) {
    		assert false : "com.f1j.swing.common.Adapter.DefaultDropTarget.removeDragDropListener not implemented";
    	}
    	public Cursor processDragDropEvent(DragDropEvent event) {
       		try {
       			controller.beginForcedMouser(m_target);
       			switch(event.getID()) {
       				case 1: // drop
       					return drop(event);
       				case 2: // drag over
       					return dragOver(event);
       				case 3: // enter
       					return dragEnter(event);
       				case 4: // exit
       					return dragExit(event);
       				// IDs other than 1 to 4 return null.
       				default:
       	       	    	assert false;
       	       	    	return null;
       			}
       		} finally {
   				controller.endForcedMouser();
       		}
       	}
       	public Point getLocationOnScreen() {
       		return getContainer().getLocationOnScreen();
       	}
    }
    
    /**
     * The key uses the shape's m_eShape when its type is 1, otherwise the shape itself. Hits
     * return the cached adapter. The probe is cleared in finally so it keeps no references between
     * calls.
     */
    public com.f1j.impl.drawing.paint.ShapeAdapter getShapeAdapter(ShapeImpl shape, Rect clientRect)
    {
    	ShapeAdapter shapeImpl;
    	
    	if (shape.m_eType == 1)
    		m_tmpShapeKey.set(shape.m_eShape, shape, clientRect);
    	else
    		m_tmpShapeKey.set(shape, clientRect);
    	
    	try 
    	{
    		com.f1j.util.Cache shapeImplCache = getShapeAdapterCache();
    		shapeImpl = (ShapeAdapter)shapeImplCache.get(m_tmpShapeKey);
            if(shapeImpl == null)
            {
            	shapeImplCache.add(shapeImpl = new ShapeAdapter(shape, clientRect));
            }
    	}
    	finally
    	{
    		m_tmpShapeKey.clear();
    	}
    	return shapeImpl;
    }

    /**
     * Fill types 4 and 7 give point-to-point gradients that differ only in the last flag. Any
     * other type gives a solid Color of the fill color with its alpha kept.
     */
    public Paint getGradient(Brush brush, int x, int y, int w, int h)
    {
    	switch(brush.msofillType())
   		{
	   		case 4:
	       		return Gradient.createPointToPoint(brush.msofillColorAsRGBA(), brush.msofillBackColorAsRGBA(), brush.msofillAngle(), brush.msofillFocus(), false);
	   		case 7:
	       		return Gradient.createPointToPoint(brush.msofillColorAsRGBA(), brush.msofillBackColorAsRGBA(), brush.msofillAngle(), brush.msofillFocus(), true);
	       	default:
	       	    assert false : "Unsupported gradient type";
	   	        return new Color( brush.msofillColorAsRGBA(), true );
   		}                	
    }
    
	/**
	 * A multi-font text area on a Swing text pane; its callers ask for no scroll bars. The listener
	 * is told of right clicks, and of the changes when it listens to text areas.
	 */
	public MFTextArea createMultiFontTextArea(TextAreaListener listener, int scrollbars, boolean wrapText) {
		// The wrapper is built around the Swing text pane; listener registration follows it.
		MultiFontTextArea area = new MultiFontTextArea(this, wrapText);
		MFTextArea textArea = new MFTextArea(this, area, null);
		// added after the wrapper, so the wrapper has taken each change in first
		area.addAssociate(listener);
		return textArea;
	}

	/**
	 * Set once in the constructor and used for every listener change.
	 */
	private transient JDKEventAdapter m_eventAdapter;
	/**
	 * @param file
	 * @param options
	 *            pdf options
	 * @return the PDF print job
	 */
	public Object createPDFPrintJob(OutputStream file, Object options)
	{
		return new PDFPrinterJob(file, (PDFOptions)options);
	}

	/**
	 * True when the pointer is within 4 pixels of the press point on both axes and under 200 ms
	 * have passed. For example, a press at (10,10) at 1000 ms and a pointer at (13,9) at 1150 ms
	 * counts; at 1200 ms it does not.
	 */
	public boolean isMouseClick()
	{
		assert checkSafeThread();
		return (Math.abs(m_iMouseX - m_iMouseDownX) <= 4
		     && Math.abs(m_iMouseY - m_iMouseDownY) <= 4
		     && System.currentTimeMillis() - m_iMouseDownTime < 200);
	}

	/**
	 * @return boolean
	 */
	public boolean isAltDown()
	{
		return m_bAltDown;
	}

	/**
	 * @return boolean
	 */
	public boolean isChildActive()
	{
		return m_bChildIsActive;
	}

	/**
	 * @return boolean
	 */
	public boolean isControlDown()
	{
		return m_bCtrlDown;
	}

	/**
	 * @return boolean
	 */
	public boolean isFocus()
	{
		return m_bFocus;
	}

	public boolean isActive()
	{
		return m_bActive;
	}

	public boolean isInvertOnDrag()
	{
		return true;
	}

	/**
	 * @return boolean
	 */
	public boolean isMouseDown()
	{
		return m_bMouseDown;
	}

	/**
	 * @return boolean
	 */
	public boolean isPopupTrigger()
	{
		// True for a popup gesture seen while down, or whenever button 3 was the last button.
		return m_bPopup || m_iMouseButton == 3;
	}

	/**
	 * @return boolean
	 */
	public boolean isScrollLock()
	{
		return false;
	}

	/**
	 * @return boolean
	 */
	public boolean isShiftDown()
	{
		return m_bShiftDown;
	}

	/**
	 * @return boolean
	 */
	public boolean isShowing()
	{
		// Delegates to the container, which must be set.
		return m_container.isShowing();
	}

}
