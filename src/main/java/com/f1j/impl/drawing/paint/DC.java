package com.f1j.impl.drawing.paint;

import com.f1j.drawing.mvc.View;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.paint.AbstractBrush;
import com.f1j.impl.paint.AbstractPen;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.Adapter;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;

/**
 * Base ( and abstract ) device context class
 *
 */
public abstract class DC extends com.f1j.impl.paint.DC {

	// Current drawing pen
    private Pen m_pen;
    // Current brush
    private Brush m_brush;	
    	
	/**
	 * number of nested final rendering sections
	 */
	protected int m_nFinalRendering;

    private MFTextView m_txtView;
    
    /**
     * Constructor.
     */
    public DC() {
        // Create the pen and brush holders
        m_pen = new Pen();
        m_brush = new Brush();
        m_nFinalRendering = 0;
        
        // We don't create the text view here but lazily when it's actually needed. 
        m_txtView = null;
    }

	/**
	 * Starts a final rendering (printing) section
	 */
	void beginFinalRendering() {
		// Sections can nest, so a counter is used instead of a flag. Each begin must be paired
		// with one end.
		m_nFinalRendering++;
	}

	/**
	 * Ends a final rendering (printing) section
	 */
	void endFinalRendering() {
		m_nFinalRendering--;
	}

	/** 
	 * {@inheritDoc}
	 */
	public void init(Object pps, Object pom, Adapter adapter, boolean bFinalRender, Group group) {
    	// The base class init
    	super.init(pps, pom, adapter, bFinalRender, group);
        // Reset the multi-font text view 
    	m_txtView = null;
    }

	public ThemeImpl getTheme() {
		assert this.m_Adapter!=null && this.m_Adapter.getView()!=null && this.m_Adapter.getView() instanceof View && 
		((View) this.m_Adapter.getView()).getTheme() != null; 		
		return ((View) this.m_Adapter.getView()).getTheme();
	}
    
	/************************************************************************************************************
	 * 
	 *  Generic drawing methods (shapes, images...)
	 * 
	 ************************************************************************************************************
	 */
	
    public abstract void drawImage(ImageAdapter adapterImage, Rect dstRect);

    public abstract void drawShape(ShapeAdapter shape, Rect rect);
    
	// Fill a shape
	public abstract void fillShape(ShapeAdapter shape, Rect rect);

	/************************************************************************************************************
	 * 
	 *  Specific DrawingML pen and brush methods
	 * 
	 ************************************************************************************************************
	 */
   
    @Override
	public void setPen(AbstractPen pen) {
    	if (pen instanceof Pen)
    		setPen((Pen)pen);
    	else
    		super.setPen(pen);
	}

    /**
     * Set a new (DrawingML) pen
     * @param d
     */
    public void setPen(Pen d) {
    	// The pen is copied into the DC's own instance, so m_curPen always refers to m_pen and
    	// never to the caller's object.
    	this.m_pen.copy(d);
        this.m_curPen = m_pen;
    }
    
    
    
    @Override
	public void setFill(AbstractBrush brush) {
    	
    	if (brush instanceof Brush)
    		setFill((Brush)brush);
    	else
    		super.setFill(brush);
	}

	/**
     * Set a new (DrawingML) brush
     * @param b
     */
    public void setFill(Brush b) {
    	// The brush is copied rather than referenced
    	this.m_brush.copy(b);
        // As with the pen, m_curBrush always refers to the DC-owned m_brush.
        this.m_curBrush = m_brush;
    }
 
    /************************************************************************************************************
	 * 
	 *  TEXT DRAWING METHDOS USING MULTIFONT TEXT VIEW
	 * 
	 ************************************************************************************************************
	 */

	public void textOut(int x, int y, boolean syncX, Rect clipRect, CharBuffer text, int start, int len,
    		MFTextRuns formatRuns, long flags) {
    	
		// Only the two flags produced by getComplexFormatting are allowed here. 0x30000000 is
		// 0x10000000 (left-to-right) ORed with 0x20000000 (right-to-left).
		assert (flags & ~0x30000000L) == 0;

        if (len > 0) {
        	
        	boolean restoreClipRgn = false; 
        	if (syncX) {
                restoreClipRgn = checkClipRect(text, start, len, x, y, clipRect);
            }
            
        	// Runs or flags require the multi-font view. Plain text without them is drawn
        	// directly.
        	if (formatRuns != null || flags != 0) {
        		
        		// Default solution for non-trivial case (multi-font or right-to-left)
                getMultiFontTextView().textOut(this, x, y, text, start, len, formatRuns, flags);
            
            } else {
            	
            	// Simplified case (no multi-font and right-to-left)
            	y += getTextAscent() + (int) (getLeading() / 2.0 + 0.5);
            	
            	drawChars(text, start, len, x, y);
            
            }
        	
        	// The clip is restored only when checkClipRect changed it, which can happen only when
        	// syncX is true.
        	if (restoreClipRgn) {
                restoreClip();
            }
        }
    }

    public final void textOut(int x, int y, boolean syncX, Rect clipRect, CharBuffer text, int start, int len,
    		MFTextRuns formatRuns) {
    	// pas de flag si on n'a pas demande explicitement
    	textOut(x, y, syncX, clipRect, text, start, len, formatRuns, 0);
    }
    
    public final void textOut(int x, int y, boolean syncX, Rect clipRect, CharBuffer text, MFTextRuns formatRuns) {
    	// pas de flag si on n'a pas demande explicitement
    	textOut(x, y, syncX, clipRect, text, 0, text.length(), formatRuns);
    }

    public final void textOut(CharBuffer text, Rect targetRect, Rect clipRect, MFTextRuns formatRuns) {
    	// pas de flag si on n'a pas demande explicitement    	
        textOut(targetRect.left, targetRect.top, true, clipRect, text, formatRuns);
    }

    public void drawText(CharBuffer text, Rectangle rect, MFTextStyle fs) {
        tmpRect.set(rect);
        drawText(text, tmpRect, fs);
        // Only width and height are written back. The rectangle's position is left as passed in.
        rect.width = tmpRect.getWidth();
        rect.height = tmpRect.getHeight();
    }
    
    /**
     * Draws a string of text with the specified style within the specified rectangle.
     */
    public void drawText(CharBuffer text, Rectangle rect, MFTextStyle fs, long flags) {
        tmpRect.set(rect);
        drawText(text, tmpRect, fs, flags);
        rect.width = tmpRect.getWidth();
        rect.height = tmpRect.getHeight();
    }

    /**
     * Returns the MultiFontTextView for this DC, creating it if necessary.
     */
    protected MFTextView getMultiFontTextView() {
        // The view is created lazily with the current group, and init() clears it so that it is
        // rebuilt on next use.
        if (m_txtView == null) {
            m_txtView = new MFTextView(m_group);
        }
        return m_txtView;
    }
    
	/**
	 * Answer a flags value that describes the reading order of the context and indicates whether complex formatting
	 * should be used for rendering the text. complex formatting may be necessary for right-to-left context or to
	 * swap European 0-9 digits with Arabic digits. This value can be send to textOut. The method has to be called with
	 * the same text buffer range that is used for the textOut call. Returns 0 if the range contains no digits.
	 */
	protected final long getComplexFormatting(char[] text, int ofs, int len) {

		// Digit substitution is skipped during final rendering, so this must be called only
		// outside any begin/end final-rendering section.
		assert (m_iFlags & 4) != 0 && m_nFinalRendering == 0 : "Shouldn't call this when there is no possibility of digit substitution";

		// left-to-right flag
		long propFlags = 268435456L;
		
		// A resolved reading order of 2 selects the right-to-left flag. Every other value keeps
		// left-to-right.
		final int readingOrder = getMultiFontTextView().getTextLayoutInfo().resolveContextReadingOrder(text, ofs, len);
		if (readingOrder == 2) {
			// right-to-left flag
			propFlags = 536870912L;
		}

		// test for numbers
		int rangeEnd = ofs + len;
		// The flag is returned only if the range holds an ASCII digit 0 to 9. Otherwise the result
		// is 0, meaning no complex formatting is needed.
		for (int i = ofs; i < rangeEnd; ++i) {
			int c = text[i];
			if (c <= '9' && c >= '0') {
				return propFlags;
			}
		}

		return 0;
	}

    public void drawText(CharBuffer text, Rect rect, MFTextStyle fs) {
    	// pas de flag si on n'a pas demande explicitement
        getMultiFontTextView().drawText(this, text, rect, fs, 0);
    }
    
    public void drawText(CharBuffer text, Rect rect, MFTextStyle fs, long flags) {
        getMultiFontTextView().drawText(this, text, rect, fs, flags);
    }
    
	public void drawText(MFText text, Rect rect, long flags) {
		getMultiFontTextView().drawText(this, text, rect, flags);
	}

    public void drawText(CharBuffer text, Rect rect, long flags){    	
    	// pas de flag si on n'a pas demande explicitement
    	drawText(text, rect, flags, null);
    }
    
    public void drawText( CharBuffer text, Rect rect, long flags,  MFTextRuns formatRuns){
		getMultiFontTextView().drawText(this, text, rect, flags, formatRuns);

    };



}
