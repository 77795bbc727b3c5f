/*
 * Base for grid-style pickers split into model, view and controller. The Model holds the border
 * flag and the palette source. The inner View lays out and paints one rectangle per item. The
 * inner Controller turns mouse and key events into focus moves and selections. Subclasses supply
 * the item count, place the items in layoutItems, and provide the selection state and item
 * drawing. The View and Controller reach the host through the enclosing instance's adapter, which
 * must also implement PickerAdapter, and they share one focus index where -1 means none.
 */
package com.f1j.stdgui.tools;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.Adapter;
import com.f1j.mvc.ModelImpl;
import com.f1j.ui.mvc.Component;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;
import com.f1j.util.Locale;

public abstract class PickerImpl
{
 	/**
 	 * Callbacks the picker needs from its host: whether it is shown as a popup, and how to report
 	 * a change and close it.
 	 */
 	public interface PickerAdapter
 	{
 		boolean 	isPopup						();
 		void 		notifyChanged				();
 		void 		hidePopup					();
 	   int         showColorDialog             (String pTitle, int nRGBA);
 	}
  	
 	public interface RendererAdapter
 	{
 		boolean		isEnabled		();
 		boolean		hasFocus			();
 		int			getWidth			();
 		int			getHeight		();
 	}
 	
   /**
    * Shared picker state; the palette comes from whatever source a subclass returns from
    * getPaletteSource, and the border starts out shown.
    */
   public static abstract class Model extends ModelImpl implements PaletteSource
   {
      protected Model(Group pGroup)
 		{
 			setGroup(pGroup);
         m_bShowBorder           = true;
 		}
      
      public	boolean isShowBorder ()					 	   { return m_bShowBorder; }
		public	void    setShowBorder (boolean bShowBorder)  { m_bShowBorder = bShowBorder; }
      
      
      // PaletteSource
      protected abstract PaletteSource getPaletteSource(); 
      
      /**
       * Looked up through getPaletteSource on each call rather than stored.
       */
      public final PaletteImpl getPalette()
      {
         return getPaletteSource().getPalette();
      }
 		
 		private	boolean	m_bShowBorder;
   }

   /**
    * Keeps one Rect per item in m_items, rebuilt by layoutView; the index-based methods below read
    * that array, so layout must have run first.
    */
   public abstract class View extends com.f1j.mvc.View<DC>
   {
      /**
       * Inset between the bounds and the items on each side; it is passed to setOrigin and added
       * twice to each preferred size.
       */
      public static final int kMargin                 = 4;

      
 		/**
 		 * The text item height set here is an estimate from the adapter, 1.5 times the font's text
 		 * height; layoutView recomputes it from the real drawing context.
 		 */
 		protected View(Model pModel, Adapter pAdapter)
 		{
 			super(pModel, pAdapter);
 			m_model = (Model)super.m_model;
 			setRepaint(true); 
 			invalidateLayout();
 			m_font               = getFont();
 			m_nTextItemHeight    = pAdapter.getTextHeight(m_font) * 3 / 2;
 			m_wantWrap           = true;
 		}
 		
      protected int getHorzMargin()      {  return kMargin;                  }
      protected int getVertMargin()      {  return kMargin;                  }
      
      protected final Rect getItemDirect   (int id)   {  return m_items[id]; }
      protected       int  getItemCount    ()         {  return 0;           }
      protected final int  getFocus        ()         {  return m_nFocus;    }
      
      protected Font getFont()
      {
         return new Font(getGroup(), Locale.getUIFont(getGroup().getUILocale()), 160, false, false);
      }
      
      /**
       * Receives the margins as the item origin during layout; the base ignores it.
       */
      protected void setOrigin (int x, int y) {}
      
      /**
       * When true, arrow navigation that finds no item in the given direction wraps to the far
       * side.
       */
      protected void setWantWrap (boolean bFlag)
      {
         m_wantWrap                    = bFlag;
      }

     /**
      * Set while layoutView runs so a nested call returns at once instead of rebuilding m_items
      * midway.
      */
     private boolean m_bDoingLayout=false;
  
 		// View
 		public final void layoutView()
 		{
         // guard against re-entrant layout
         if (m_bDoingLayout)
            return;
         m_bDoingLayout = true;
         try
         {
            super.layoutView();
      
            int nItems = getItemCount();
            // The array is replaced, not resized, so a Rect fetched before this layout is stale;
            // each slot gets a fresh empty Rect for layoutItems to fill.
            m_items = new Rect[nItems];
      		while (nItems-- > 0)
      			m_items[nItems] = new Rect();

      			
            DC dc = getDC();
            try
            {
         		// Focus and click state are reset because old indexes may not fit the new item
         		// list.
         		setOrigin(getHorzMargin(), getVertMargin());
         		m_nFocus             = -1;
         		m_bClicking          = false;
         		dc.setFont(m_font);
         		m_nTextItemHeight    = dc.getTextHeight() * 3 / 2;
         		getClientRect(m_bounds);
            }
            finally
            {
                // The drawing context is released even if measuring throws.
                release(dc);
            }
               
   			// Runs only after m_items exists and m_bounds is filled, so subclasses can place each
   			// item.
   			layoutItems();
         }
         finally
         {
            m_bDoingLayout = false;
         }

 		} 
 		
 		protected void layoutItems()
 		{
 		}
 		
 		protected int getTextItemHeight()
 		{
 			return m_nTextItemHeight;
 		}
 		
 		protected int getPickerHeight()
 		{
 			checkLayout();
 			return 0;
 		}
 		
 		protected int getPickerWidth()
 		{
 			checkLayout();
 			return 0;
 		}

 		//Component
 		public final int getPreferredHeight()
 		{
 			// Example: a picker height of 200 with the margin of 4 gives 200 + 8 + 1 = 209.
 			return getPickerHeight() + getVertMargin() * 2 + 1;
 		}
 		
 		public final int getPreferredWidth()
 		{
 			return getPickerWidth() + getHorzMargin() * 2 + 1;
 		}

 		/**
 		 * Finds the nearest item above (bUp) or below nID whose horizontal span covers a probe x.
 		 * nTopWorst narrows to the closest candidate so far, so the item whose top is nearest in
 		 * the chosen direction wins. The probe is the right edge minus 2 going up and the left
 		 * edge going down. With no current item the probe starts at a margin and nTopBest at the
 		 * extreme, so the bottom or top item is picked. If nothing is found and wrapping is on, a
 		 * second pass picks the farthest item on the other side, possibly nID itself.
 		 */
 		protected int getVertical (int nID, boolean bUp)
 		{
 			int	nBest		= nID;
 			int	nTopBest	= bUp ? Integer.MAX_VALUE : Integer.MIN_VALUE;
 			int	nTopWorst= bUp ? Integer.MIN_VALUE : Integer.MAX_VALUE;
 			int	x			= bUp ? m_bounds.right() - getHorzMargin() - 3 : getHorzMargin() + 2;
 			
 			if (nID >= 0)
 			{
 				Rect	item	= m_items[nID];
 				nTopBest	= item.top;
 				x			= bUp ? item.right - 2 : item.left;
 			}
 		
      		for (int nPass = 0; nPass < 2; nPass++)
      		{
     			for (int n = getItemCount(); n-- > 0; )
     			{
     				Rect	item	= m_items[n];
     				int		top	= item.top;
     				if
     				( 
     					(
     						bUp
     					 ?		top <  nTopBest  && top  > nTopWorst
     					 : 	top >  nTopBest  && top  < nTopWorst
     					)
     				&&	item.left <= x && item.right > x
     				)
     				{
     					nBest			= n;
     					nTopWorst	= top;
     				}
     			}
         		// nBest still equal to nID means no move was found in this pass.
         		if (!m_wantWrap || nBest != nID)
         			break;
         			
         		// wrap
     			nTopBest	= bUp ? Integer.MAX_VALUE : Integer.MIN_VALUE;
       		nTopWorst= bUp ? Integer.MIN_VALUE : Integer.MAX_VALUE;
       	}
 			return nBest;
 		}

 		protected final int getUp			(int nID)
 		{
 			return getVertical(nID, true);
 		}
 		
 		protected final int getDown		(int nID)
 		{
 			return getVertical(nID, false);
 		}

 		/**
 		 * Mirror of getVertical on the other axis: compares left edges and probes a y inside the
 		 * row, the bottom edge minus 2 going left and the top edge going right.
 		 */
 		private int getHorizontal (int nID, boolean bLeft)
 		{
 			int	nBest			= nID;
 			int	nLeftBest	= bLeft ? Integer.MAX_VALUE : Integer.MIN_VALUE;
 			int	nLeftWorst	= bLeft ? Integer.MIN_VALUE : Integer.MAX_VALUE;
 			int	y				= bLeft ? m_bounds.bottom() - getVertMargin() - 3 : getVertMargin() + 2;
 			
 			if (nID >= 0)
 			{
 				Rect	item		= m_items[nID];
 				nLeftBest	= item.left;
 				y				= bLeft ? item.bottom - 2 : item.top;
 			}
 		
      		for (int nPass = 0; nPass < 2; nPass++)
      		{
     			for (int n = getItemCount(); n-- > 0; )
     			{
     				Rect	item	= m_items[n];
     				int		left	= item.left;
     				if
     				( 
     					(
     						bLeft
     					 ?		left <  nLeftBest  && left  > nLeftWorst
     					 : 	left >  nLeftBest  && left  < nLeftWorst
     					)
     				&&	item.top <= y && item.bottom > y
     				)
     				{
     					nBest			= n;
     					nLeftWorst	= left;
     				}
     			}
        		
         		if (!m_wantWrap || nBest != nID)
         			break;
         			
         		// wrap
     			nLeftBest	= bLeft ? Integer.MAX_VALUE : Integer.MIN_VALUE;
       		nLeftWorst	= bLeft ? Integer.MIN_VALUE : Integer.MAX_VALUE;
       	}
 			return nBest;
 		}
 		
 		public final int getLeft		(int nID)
 		{
 			return getHorizontal(nID, true);
 		}
 		
 		public final int getRight		(int nID)
 		{
 			return getHorizontal(nID, false);
 		}
 		
 		/**
 		 * Repaints only the old and new item rectangles; -1 clears focus, and any other index must
 		 * be valid in m_items.
 		 */
 		public final void setFocus(int n)
 		{
 			if (n != m_nFocus)
 			{
 				int nOld = m_nFocus;
 				m_nFocus = n;
 				
 				if (nOld >= 0)
 					invalidate(m_items[nOld]);
 				if (n >= 0)
 					invalidate(m_items[n]);
 			}
 		}
 		
 		/**
 		 * Clicking only changes how the focused item is drawn, so only that item is repainted.
 		 */
 		public final void setClicking(boolean bClicking)
 		{
 			if (bClicking != m_bClicking)
 			{
 				m_bClicking = bClicking;
 				if (getFocus() >= 0)
 					invalidate(m_items[m_nFocus]);
 			}
 		}
 		
 		/**
 		 * Returns the highest index whose rectangle contains the point, or -1; the reverse scan
 		 * lets later items win where rectangles overlap.
 		 */
 		public final int getItem(int x, int y)
 		{
 			for (int n = getItemCount(); n-- > 0; )
 			{
 				if (m_items[n].contains(x, y))
 					return n;
 			}
 			return -1;
 		}
 	
 		public final int findSelection()
 		{
 			return findSelection(-1);
 		}
 		
 		/**
 		 * Returns the lowest selected index, or nDefault when nothing is selected or there are no
 		 * items.
 		 */
 		public final int findSelection(int nDefault)
 		{
 			for (int i = 0; i < getItemCount(); i++)
 			{
 				if (isSelected(i))
 					return i;
 			}
 			return nDefault;
 		}
 		
 		public boolean isSelected(int nID)
 		{
 			return false;
 		}
 		
 		/**
 		 * The base has no items, so only a negative id is expected; subclasses override to record
 		 * the choice.
 		 */
 		public void selectItem(int nID)
 		{
 			assert nID < 0;
 		}
 		
 		/**
 		 * Reports the change first, then hides the popup.
 		 */
 		protected void finish()
 		{
 			m_pickerAdapter.notifyChanged();
 			m_pickerAdapter.hidePopup();
 		}

 		protected void cancel()
 		{
 			m_pickerAdapter.hidePopup();
 		}

 		protected final ColorImpl getBackgroundColor()
 		{
 			return m_pickerAdapter.isPopup() ? UIColor.controlLight : UIColor.control;
 		}
 		
 		protected final int getBorderColor()
 		{
 			// Returns one of two fixed colour values, chosen by whether the picker is a popup.
 			return m_pickerAdapter.isPopup() ? 32781 : 32782;
 		}

 		protected Rect getHighlightRect(int nID)
 		{
 		   return m_items[nID];
 		}
 		
 		/**
 		 * Sets fill and pen from the item's mode and draws its highlight rectangle; on a
 		 * non-opaque picker a mode-0 item is not drawn, so the background shows through. The mode
 		 * is returned so subclasses can draw their content to match.
 		 */
 		protected int paintItem(DC dc, int nID)
 		{
 			int      mode			= getPaintMode(nID);
 			ColorImpl fillColor	= getPaintItemFillColor(mode);
 			ColorImpl penColor	= getPaintItemBorderColor(mode);
 			dc.setFill(1, fillColor, fillColor);
 			dc.setPen(1, penColor.getRGBA(this));
 			
 			Rect r = getHighlightRect(nID);
 			if (mode != 0 || PickerImpl.this.isOpaque())
 				dc.rectangle(r.left, r.top, r.getWidth(), r.getHeight());
 			
 			return mode;
 		}
 		
 		/**
 		 * Mode bits: selected sets 1, focus sets 2, and clicking on the focused item ORs in 3,
 		 * giving 3. A focused selected item is also 1 | 2 = 3, so it matches kModeClicking in the
 		 * colour switches below.
 		 */
 		protected int getPaintMode(int nID)
 		{
 			int	mode		= 0;

 			if (isSelected(nID))
 	         mode			|= kModeSelected;                  		

 	      if (nID == getFocus())
          {
             // if mouse is moving, but no mouse button pressed, mode has to be one value
             // other than picker clicking. Otherwise, both returns clicking.
             mode |= kModeMousing;
             if (m_bClicking)
				    mode |= kModeClicking;
          }
     		return mode;			
 		}

 		protected ColorImpl getPaintItemFillColor(int nMode)
 		{
 			ColorImpl color = getBackgroundColor();
 			
 			// Any mode from 1 to 3 gets the light highlight fill; 0 keeps the background.
 			switch (nMode)
 			{
 				case 0:
 					break;
 				case kModeSelected:
 				case kModeMousing:
 				case kModeClicking:
 					color = UIColor.pickerHighlightLight;
 					break;
 			}
 			
 			return color;
 		}

 		protected ColorImpl getPaintItemBorderColor(int nMode)
 		{
 			ColorImpl color = getBackgroundColor();

 			// Selected and clicking get the dark border, focus alone the plain highlight, and 0
 			// blends the border into the background.
 			switch (nMode)
 			{
 				case 0:
 					break;
 				case kModeSelected:
 				case kModeClicking:
 					color = UIColor.pickerHighlightDark;
 					break;
 				case kModeMousing:
 					color = UIColor.pickerHighlight;
 					break;
 			}

 			return color;
 		}

 		protected void drawItemText (DC dc, Rect r, CharBuffer text, int nMode)
 		{
 			if (text != null)
 			{
 				dc.setFont(m_font);
 				dc.setTextColor(UIColor.windowText);
 				// Shortening uses the average character width, not measured text. Example: a
 				// 60-wide rect at average width 6 fits 10 characters, so a 14-character name
 				// becomes its first 7 characters plus three dots; if fewer than 3 fit, only the
 				// dots remain.
 				int nCharWidth = dc.getAverageCharWidth();
 				int nMaxCharCountPerLine = r.getWidth() / nCharWidth;
 				if (text.length() > nMaxCharCountPerLine)
 				{
 					String strText = text.toString().substring(0, Math.max(0, nMaxCharCountPerLine - 3)) + "...";
 					text = new CharBuffer(strText);
 				}
 				dc.drawText(text, r, 34L);
 			}
 		}

 		protected void drawItemText (DC dc, Rect r, CharBuffer text, MFTextStyle textStyle, int nMode)
 		{
 			if (text != null)
 			{
 				dc.setFont(m_font);
 				// Only the exact clicking value switches to highlight text colour.
 				dc.setTextColor(nMode == kModeClicking ? UIColor.textHighlightText : UIColor.windowText);
 				dc.drawText(text, r, textStyle);
 			}
 		}

 		// com.f1j.mvc.View
 		public void paint (DC dc, int x, int y, int nWidth, int nHeight) 
 		{
 			// The bounds get a background fill only when the enclosing picker is opaque.
 			if (PickerImpl.this.isOpaque())
 			{
 				ColorImpl color = getBackgroundColor();
 				dc.setFill(1, color, color);
 			}
 			else
 			{
 				dc.setNullFill();
 			}
 			
 			if (m_model.isShowBorder())
 				dc.setPen(1, getBorderColor());
 			else
 				dc.setNullPen();
 			
 			dc.rectangle(m_bounds);

 			// Items are painted from last to first, after the bounds rectangle.
 			for (int n = getItemCount(); n-- > 0; )
 			{
 				paintItem(dc, n);
 			}
 		}
 		
 		public PaletteImpl getPalette()
 		{
 			return m_model.getPalette();
 		}
 		   		
   		protected Model   m_model;
   		/**
   		 * Mode values combined with bitwise OR in getPaintMode.
   		 */
   		protected static final int		kModeSelected		= 1;
   		protected static final int		kModeMousing		= 2;
   		protected static final int		kModeClicking		= 3;

   		private Rectangle				m_bounds			= new Rectangle();
   		private Rect					m_items[];
   		private int						m_nFocus;
   		private boolean					m_bClicking;
   		private Font					m_font;
   		private int						m_nTextItemHeight;
   		private boolean					m_wantWrap;
   }
   
   /**
    * Each handler first offers the event to the base controller and acts only if it was not
    * handled there.
    */
   public class Controller extends com.f1j.mvc.Controller
   {
 		public Controller(View view)
 		{
 			super(view);
 			m_view = view;
 		}
 		
 		/**
 		 * Clicking state is updated on every call, but focus changes only when the pointer moved;
 		 * m_x and m_y start at -1 so the first real position sets focus.
 		 */
 		private boolean mouseTrack(int x, int y)
 		{
 			m_view.setClicking(getMouseButton() != 0);
 			if (x != m_x || y != m_y)
 			{
       		    m_view.setFocus(m_view.getItem(x, y));
    		    m_x = x;
    		    m_y = y;
 			}
 			return true;
 		}
 		
	/**
	 * With nothing focused, focus goes to the selected item, or stays -1 if none; the view is
	 * repainted and true is returned whatever the base did.
	 */
	public boolean focusGained (Component c)
 	{
 		if (super.focusGained(c));
 		else
		{
 			if (m_view.getFocus() < 0)
 				m_view.setFocus(m_view.findSelection(-1));
 			m_view.invalidate();
		}
 		return true;
	}
	
	public boolean focusLost (Component c)
	{
		if (super.focusLost(c));
		else
 		{
 			m_view.invalidate();
		}
 		return true;
	}
	
	public boolean keyPressed (Component c, int key)
  	{ 		
 		return (super.keyPressed(c, key) || handleKeyPress(key));
    }

	public boolean mouseMove (Component c, int x, int y)
 	{
 		boolean	bHandled 	= super.mouseMove(c, x, y);
 		if (!bHandled)
 			bHandled			= mouseTrack(x, y); 
 		return bHandled;
	}

	public boolean mouseDown (Component c, int x, int y)
 	{
 		boolean	bHandled	= super.mouseDown(c, x, y);
 		if (!bHandled)
 			bHandled			= mouseTrack(x, y);
 		return bHandled;
	}

	/**
	 * Releasing over an item selects it; releasing elsewhere only tracks the pointer.
	 */
	public boolean mouseUp (Component c, int x, int y)
 	{
 		boolean bHandled	= super.mouseUp(c, x, y);
 		if (!bHandled)
 		{
 			int nItem		= m_view.getItem(x, y);
 			if (nItem < 0)
 				bHandled		= mouseTrack(x, y);
 			else
 			{
 				m_view.selectItem(nItem);
 				bHandled			= true;
 			}
 		}
 		return bHandled;
	}

	/**
	 * Leaving the component clears focus so no item stays highlighted.
	 */
	public boolean mouseExited (Component c, int x, int y)
 	{
 		if (super.mouseExited(c, x, y));
 		else
			m_view.setFocus(-1); 
 		return true;
	}
	
   		/**
   		 * Enter and space select the focused item when there is one; with no focus they fall
   		 * through to escape and hide the popup. Arrow keys move focus through the view's
   		 * directional search, and any other key is left unhandled.
   		 */
   		protected boolean handleKeyPress (int keyCode)
   		{
	     	boolean		bHandled	= true;
    		int			nState	= getStateBeforeKeyPress();
    		
    		switch (keyCode)
    		{
    			case 10:	// enter
    			case 32:	// space
    				if (nState >= 0)
    				{
    					m_view.selectItem(nState);
    					break;
    				}
    				//else fall through
    			case 27:	// escape
    				m_pickerAdapter.hidePopup();
    				break;
    			case 40:	// down
    				nState	= m_view.getDown(nState);
    				break;
    			case 38:	// up
    				nState	= m_view.getUp(nState);
    				break;
    			case 37:	// left
    				nState	= m_view.getLeft(nState);
    				break;
    			case 39:	// right
    				nState	= m_view.getRight(nState);
    				break;
    			default:
    				bHandled	= false;
    		}
    		
    		// For enter, space and escape nState is unchanged, so setFocus sees the same index and
    		// does nothing.
    		if (bHandled)
    			setStateAfterKeyPress(nState);
    		
    		return bHandled;
		}

   	
   		/**
   		 * Hooks so a subclass can keep navigation state somewhere other than the view focus.
   		 */
   		protected int getStateBeforeKeyPress ()
   		{
   			return m_view.getFocus();
   		}

   		protected void setStateAfterKeyPress (int nState)
   		{
   			m_view.setFocus(nState);
   		}

   		private View	m_view;
   		private int		m_x   			= -1;
   		private int		m_y   			= -1;
  }

   	/**
   	 * The adapter must also implement PickerAdapter, since init casts it and a ClassCastException
   	 * follows otherwise.
   	 */
   	protected PickerImpl (Adapter adapter)
   	{
   		init(adapter);
   	}
  	
   	protected void init(Adapter adapter)
   	{
   		m_adapter			= adapter;
   		m_pickerAdapter	= (PickerAdapter)adapter;
   	}

   	protected Adapter getAdapter()
   	{
   		return m_adapter;
   	}
   	  	

   	/**
   	 * Read by the View's painting through the enclosing instance; subclasses override to draw
   	 * without a background.
   	 */
   	protected boolean isOpaque()
   	{
   		return true;
   	}

   	private Adapter				m_adapter;
   	protected PickerAdapter		m_pickerAdapter;
   }
