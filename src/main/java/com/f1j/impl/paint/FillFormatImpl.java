/*
 * Holds one fill: solid or patterned type, pattern, fore and back colors, and visibility, and
 * records which of these are defined through setDefineProp. Every public color or pattern setter
 * first calls setVisible(true), so setting any part of a fill also shows it. The add methods merge
 * one fill after another: a property already in use stays defined only while each new value
 * matches, and an unused property simply takes the new value. Short pattern codes map 0 to no
 * fill, 1 to solid, and other codes through getEPattern. The inner API forwards the FillFormat
 * interface to the enclosing object, and Final is the concrete subclass that creates it.
 */
package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.color.ColorPickerLayoutImpl;
import com.f1j.impl.paint.color.PaletteColorPickerLayout;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.paint.FillFormat;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

/**
 * Base class for objects like Brush that specify a fill.
 */
public abstract class FillFormatImpl<T extends FillFormatImpl<T, TAPI>, TAPI extends FillFormat> extends OldFormatBaseImpl<T, TAPI> {
   /**
    * Null after setSolid; init leaves it unset, so a new fill reports a null pattern.
    */
   private FillFormat.EPattern m_pattern;
   private FillFormat.EType m_type;
   /**
    * Both color fields hold either an RGB value with the top byte forced to 0xFF by the RGB
    * setters, or a palette index stored as given by the index setters.
    */
   private int m_backColor;
   private int m_foreColor;
   protected boolean m_isVisible;

   protected FillFormatImpl(T source, CopyInfo info) {
      super(source, info);
   }
   
   public FillFormatImpl(FormatHolder planner) {
      super(planner);
   }
   @Override
   public void init() {
      super.init();
      m_isVisible = false;
      m_type = FillFormat.eFillSolid;
      m_backColor = 32768;
      m_foreColor = 32769;
   }

   public int getBackColor() {
      // The stored value, index or RGB, is resolved through the palette of the format holder.
      return getRGB(m_backColor);
   }


   public int getBackColorIndex() {
      return getPalette().asPaletteIndex(m_backColor);
   }


   public int getForeColor() {
      return getRGB(m_foreColor);
   }


   public int getForeColorIndex() {
      return getPalette().asPaletteIndex(m_foreColor);
   }


   public FillFormat.EPattern getPattern() {
      return m_pattern;
   }


   public FillFormat.EType getType() {
      return m_type;
   }


   public boolean isAuto() {
      // True only while the fore color field holds exactly 64, the value setAuto(true) stores.
      return m_foreColor == 64;
   }


   public boolean isBackColorIndex() {
      return PaletteImpl.isPaletteColor(m_backColor);
   }


   public boolean isForeColorIndex() {
      return PaletteImpl.isPaletteColor(m_foreColor);
   }


   public boolean isSolid() {
      return m_type == FillFormat.eFillSolid;
   }


   public boolean isVisible() {
      return m_isVisible;
   }


   /**
    * Turning auto off on an auto fill stores the palette's current RGB for it; setForeColor forces
    * the top byte, so the field no longer equals 64 and isAuto becomes false. eAuto is marked
    * defined in every case.
    */
   public void setAuto(boolean autoColor) {
      setVisible(true);
      if (autoColor) {
         setForeColorIndex(64);
      }
      else if (isAuto()) {
         setForeColor(getPalette().getRGB(getForeColorIndex()));
      }
      setDefineProp(FillFormat.eAuto, true);
   }


   public void setBackColor(int color) {
      // setVisible must run first: showing a hidden fill rewrites the back color, which would
      // otherwise replace the value given here.
      setVisible(true);
      setBackColorNoSetVisible(color);
   }


   public void setBackColorIndex(int index) {
      setVisible(true);
      setBackColorIndexNoSetVisible(index);
   }


   public void setForeColor(int color) {
      setVisible(true);
      m_foreColor = color | 0xFF000000;
      setDefineProp(FillFormat.eForeColor, true);
   }


   public void setForeColorIndex(int index) {
      setVisible(true);
      m_foreColor = index;
      setDefineProp(FillFormat.eForeColor, true);
   }


   public void setPattern(FillFormat.EPattern pattern) {
      setVisible(true);
      m_pattern = pattern;
      m_type = FillFormat.eFillPatterned;
      setDefineProp(FillFormat.eFillType, true);
   }


   public void setSolid() {
      setVisible(true);
      // Clearing the pattern keeps equals and hashCode from seeing a stale pattern on a solid
      // fill.
      m_pattern = null;
      m_type = FillFormat.eFillSolid;
      setDefineProp(FillFormat.eFillType, true);
   }


   /**
    * Hiding stores back color index 65. Showing a hidden fill turns its back index into an
    * explicit RGB, unless the palette calls that index automatic. m_isVisible is assigned after
    * this branch because the branch reads the old value, and eVisible is marked defined even when
    * nothing changes.
    */
   public void setVisible(boolean isVisible) {
      if (!isVisible) {
         setBackColorIndexNoSetVisible(65);
      }
      else if (!m_isVisible) {
         int index = getBackColorIndex();
         if (!PaletteImpl.isAutomaticColor(index)) {
            setBackColorNoSetVisible(getPalette().getRGB(index));
         }
      }
      m_isVisible = isVisible;
      setDefineProp(FillFormat.eVisible, true);
   }


   public ColorPickerLayoutImpl getForeColorPickerLayout() {
      // The fore color picker defaults to UIColor.window; the back picker in API uses
      // UIColor.windowText.
      return new PaletteColorPickerLayout(getGroup(), this, UIColor.window, UIColor.window, false);
   }


   /**
    * Merges the given pattern and colors into this fill; properties in use
    * stay defined only where they agree.
    */
   private void addPattern(FillFormat.EPattern pattern, int foreColor, int backColor) {
      // If the fill type is already in use, visibility and fill type stay defined only when both
      // were defined for this same pattern on a visible fill; any mismatch leaves both undefined.
      // An unused type takes the pattern.
      if (isUseProp(FillFormat.eFillType)) {
         boolean isDefine = isDefineProp(FillFormat.eFillType) && m_pattern == pattern && m_isVisible;
         setDefineProp(FillFormat.eVisible, isDefine);
         setDefineProp(FillFormat.eFillType, isDefine);
      }
      else {
         setPattern(pattern);
      }
      addColors(foreColor, backColor);
   }


   /**
    * Merges the given pattern code and colors into this fill.
    * Code 0 means no fill, code 1 a solid fill.
    */
   public void addPattern(short wrapperPattern, int foreColor, int backColor) throws InvalidArgumentException {
      // Colors are merged before visibility because the color setters call setVisible(true);
      // merging them afterwards would show a fill that code 0 must hide. For code 0 the visibility
      // stays defined only if it was already defined as invisible.
      if (wrapperPattern == 0) {
         addColors(foreColor, backColor);
         if (isUseProp(FillFormat.eVisible)) {
            boolean isDefine = isDefineProp(FillFormat.eVisible) && !m_isVisible;
            setDefineProp(FillFormat.eVisible, isDefine);
            setDefineProp(FillFormat.eFillType, isDefine);
         }
         else {
            setVisible(false);
         }
      }
      else {
         FillFormat.EPattern pattern;
         if (wrapperPattern == 1) {
            pattern = null;
         }
         else {
            pattern = getEPattern(wrapperPattern);
         }
         // A null pattern, from code 1 or from a valid code that getEPattern does not map, is
         // merged as a solid fill.
         if (pattern == null) {
            if (isUseProp(FillFormat.eFillType)) {
               boolean isDefine = isDefineProp(FillFormat.eFillType) && m_type == FillFormat.eFillSolid && m_isVisible;
               setDefineProp(FillFormat.eVisible, isDefine);
               setDefineProp(FillFormat.eFillType, isDefine);
            }
            else {
               setSolid();
            }
            addColors(foreColor, backColor);
         }
         else {
            addPattern(pattern, foreColor, backColor);
         }
      }
   }


   /**
    * The NoSetVisible setters leave visibility alone, which lets setVisible change the back color
    * without calling itself.
    */
   public void setBackColorNoSetVisible(int color) {
      m_backColor = color | 0xFF000000;
      setDefineProp(FillFormat.eBackColor, true);
   }


   public void setBackColorIndexNoSetVisible(int index) {
      m_backColor = index;
      setDefineProp(FillFormat.eBackColor, true);
   }


   public void setForeColorNoSetVisible(int color) {
      m_foreColor = color | 0xFF000000;
      setDefineProp(FillFormat.eForeColor, true);
   }


   public void setForeColorIndexNoSetVisible(int index) {
      m_foreColor = index;
      setDefineProp(FillFormat.eForeColor, true);
   }


   public void setPattern(FillFormat.EPattern pattern, int foreColor, int backColor) {
      setPattern(pattern);
      setColors(foreColor, backColor);
   }


   /**
    * Sets the fill from a pattern code. Code 0 means no fill, code 1 a solid fill.
    */
   public void setPattern(short wrapperPattern) throws InvalidArgumentException {
      if (wrapperPattern == 0) {
         setVisible(false);
         // Hiding marks only eVisible, so the fill type is marked defined here as well.
         setDefineProp(FillFormat.eFillType, true);
      }
      else {
         FillFormat.EPattern pattern;
         if (wrapperPattern == 1) {
            pattern = null;
         }
         else {
            pattern = getEPattern(wrapperPattern);
         }
         if (pattern == null) {
            setSolid();
         }
         else {
            setPattern(pattern);
         }
      }
   }


   /**
    * Sets the fill and colors from a pattern code. Code 0 means no fill, code 1 a solid fill.
    */
   public void setPattern(short wrapperPattern, int foreColor, int backColor) throws InvalidArgumentException {
      if (wrapperPattern == 0) {
         // The colors are set before hiding, but hiding then replaces the back color with index
         // 65, so only the given fore color survives.
         setVisible(false, foreColor, backColor);
         setDefineProp(FillFormat.eFillType, true);
      }
      else {
         FillFormat.EPattern pattern;
         if (wrapperPattern == 1) {
            pattern = null;
         }
         else {
            pattern = getEPattern(wrapperPattern);
         }
         if (pattern == null) {
            setSolid(foreColor, backColor);
         }
         else {
            setPattern(pattern, foreColor, backColor);
         }
      }
   }


   public void setSolid(int foreColor, int backColor) {
      setSolid();
      setColors(foreColor, backColor);
   }


   public void setVisible(boolean isVisible, int foreColor, int backColor) {
      setColors(foreColor, backColor);
      // Order matters: setColors shows the fill, and only the later setVisible decides the final
      // visibility.
      setVisible(isVisible);
   }
   /**
    * Override of Object.toString().
    */
   @Override
   public String toString() {
      // Returns super.toString() unless assertions are enabled, when the assert block swaps in a
      // brush dump. That dump prints the style as 1 for solid, the pattern value when a pattern is
      // set, and 0 otherwise.
      final IndirectValue<String> result = new IndirectValue<String>(super.toString());
      assert (new Debug.AssertBlock()
      {
         @Override
         protected void run()
         {
            result.set("BrushStyle: " + isUseProp(FillFormat.eFillType) + " " + isDefineProp(FillFormat.eFillType) + " " + ((m_type == FillFormat.eFillSolid) ? 1 : ((m_pattern != null) ? (int) m_pattern.getValue() : 0))
               + "\n" + "BrushFG: " + isUseProp(FillFormat.eForeColor) + " " + isDefineProp(FillFormat.eForeColor) + " " + m_foreColor + " Index: " + "BrushBG: " + isUseProp(FillFormat.eBackColor) + " " + isDefineProp(FillFormat.eBackColor) + " " + m_backColor + " Index: "
               + "BrushAuto: " + isUseProp(FillFormat.eAuto) + " " + isDefineProp(FillFormat.eAuto) + " " + isAuto() + "\n" + "\n");
         }
      }).result();
      return result.get();
   }

    /**
     * Override of FormatBase.validateProperty().
     */
    @Override
    public void validateProperty(FormatBase.EProperty eProp) throws InvalidArgumentException {
        // Only FillFormat properties may be validated for a fill; anything else is rejected.
        if (!(eProp instanceof FillFormat.EProperty)) {
            throw new InvalidArgumentException();
        }
    }

   /**
    * Converts the fore and back colors to palette indexes.
    */
   public void values2Indexes() {
      // The fallback argument differs per field: 65 for the fore color, 64 for the back color.
      m_foreColor = getPalette().asPaletteIndex(m_foreColor, 65);
      m_backColor = getPalette().asPaletteIndex(m_backColor, 64);
   }


   /**
    * Return an EPattern for a special set of pre-defined wrapper pattern codes.
    *
    * @param wrapperPattern pattern code
    * @return EPattern used in the paint package
    * @exception InvalidArgumentException if the wrapper pattern is invalid
    */
   public FillFormat.EPattern getEPattern(short wrapperPattern) throws InvalidArgumentException {
      // A code outside the valid set throws. A valid code with no case below returns null, which
      // callers treat as solid.
      if (!Brush.isValidPattern(wrapperPattern)) {
         throw new InvalidArgumentException();
      }
      switch (wrapperPattern) {
         case 2:
            return FillFormat.ePattern50Percent;
         case 3:
            return FillFormat.ePattern70Percent;
         case 4:
            return FillFormat.ePattern25Percent;
         case 5:
            return FillFormat.ePatternDarkHorizontal;
         case 6:
            return FillFormat.ePatternDarkVertical;
         case 7:
            return FillFormat.ePatternDarkDownwardDiagonal;
         case 8:
            return FillFormat.ePatternDarkUpwardDiagonal;
         case 9:
            return FillFormat.ePatternSmallCheckerBoard;
         case 10:
            return FillFormat.ePatternTrellis;
         case 11:
            return FillFormat.ePatternLightHorizontal;
         case 12:
            return FillFormat.ePatternLightVertical;
         case 13:
            return FillFormat.ePatternLightDownwardDiagonal;
         case 14:
            return FillFormat.ePatternLightUpwardDiagonal;
         case 15:
            return FillFormat.ePatternSmallGrid;
         case 16:
            return FillFormat.ePattern30Percent;
         case 17:
            return FillFormat.ePattern20Percent;
         case 18:
            return FillFormat.ePattern10Percent;
         default:
            assert (Debug.actrace("Bad Pattern: " + wrapperPattern));
            return null;
      }
   }


   /**
    * Values are compared raw, so an index argument matches a color stored as RGB only if the two
    * ints happen to be equal. An unused color is set, which also shows the fill.
    */
   protected void addColors(int foreColor, int backColor) {
      if (isUseProp(FillFormat.eForeColor)) {
         setDefineProp(FillFormat.eForeColor, isDefineProp(FillFormat.eForeColor) && m_foreColor == foreColor);
      }
      else {
         setForeColorIndex(foreColor);
      }
      if (isUseProp(FillFormat.eBackColor)) {
         setDefineProp(FillFormat.eBackColor, isDefineProp(FillFormat.eBackColor) && m_backColor == backColor);
      }
      else {
         setBackColorIndex(backColor);
      }
   }


   protected void setColors(int foreColor, int backColor) {
      // Both arguments are palette indexes, and each setter shows the fill.
      setForeColorIndex(foreColor);
      setBackColorIndex(backColor);
   }
   //---------------------------------------------------------

   /**
    * {@inheritDoc}
    * 
    * <p>Copies the given FillFormatImpl object into this one.
    */
    @Override
    public void copy(T fillFormat, CopyInfo info) {
    	// The fields are copied before super.copy runs, and the colors keep whichever form, index
    	// or RGB, the source used.
    	m_type = ((FillFormatImpl) fillFormat).m_type;
    	m_foreColor = ((FillFormatImpl) fillFormat).m_foreColor;
    	m_backColor = ((FillFormatImpl) fillFormat).m_backColor;
    	m_pattern = ((FillFormatImpl) fillFormat).m_pattern;
        m_isVisible = fillFormat.m_isVisible;
    	
    	super.copy(fillFormat, info);
    }

    public void combine(FillFormatImpl fillFormat)
    {
        // Only the source's defined properties are applied: type, then fore color, then back
        // color, then visibility. Visibility comes last because each earlier setter forces the
        // fill visible, so a source defined as invisible still ends hidden.
        if (fillFormat.isDefined())
        {
            if (fillFormat.isDefined(FillFormat.eFillType))
            {
                if (fillFormat.isSolid())
                {
                    setSolid();
                }
                else
                {
                    setPattern(fillFormat.getPattern());
                }
            }
            if (fillFormat.isDefined(FillFormat.eForeColor))
            {
                if (fillFormat.isForeColorIndex())
                {
                    setForeColorIndex(fillFormat.getForeColorIndex());
                }
                else
                {
                    setForeColor(fillFormat.getForeColor());
                }
            }
            if (fillFormat.isDefined(FillFormat.eBackColor))
            {
                if (fillFormat.isBackColorIndex())
                {
                    setBackColorIndex(fillFormat.getBackColorIndex());
                }
                else
                {
                    setBackColor(fillFormat.getBackColor());
                }
            }
            if (fillFormat.isDefined(FillFormat.eVisible))
            {
                setVisible(fillFormat.isVisible());
            }
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p>Determines whether this FillFormatImpl object is equal to the given one.
	 */
	@Override
	public boolean equals(T fillFormat, CopyInfo info) {
		// The back color is ignored for solid fills, so two solid fills that differ only in back
		// color count as equal.
		return super.equals(fillFormat, info)
				&& m_type == ((FillFormatImpl) fillFormat).m_type
				&& m_foreColor == ((FillFormatImpl) fillFormat).m_foreColor
				&& (m_type == FillFormat.eFillSolid  ||  m_backColor == ((FillFormatImpl) fillFormat).m_backColor)
				&& m_pattern == ((FillFormatImpl) fillFormat).m_pattern
		        && m_isVisible == fillFormat.m_isVisible;
	}

	/**
     * {@inheritDoc}
     * 
     * <p>Returns the hash code for this FillFormatImpl object.
	 */
	@Override
	public int hashCode() {
		// The back color is left out for solid fills, matching equals so that equal fills hash
		// alike.
		return (super.hashCode()
			^ (m_type != null ? m_type.hashCode() : 0)
			^ Helpers.hashCode(m_pattern))
			+ m_foreColor
			+ (m_type == FillFormat.eFillSolid ? 0 : m_backColor)
			+ Helpers.getInteger(m_isVisible);
	}

    //---------------------------------------------------------

    /**
     * Convert a FillFormat object to FillFormatImpl and returns it.
     * 
     * @param fillFormat
     *            an FillFormat object; or {@code null}
     * @return the FillFormatImpl object of the given FillFormat object; or
     *         {@code null}
     */
    public static FillFormatImpl<?, FillFormat> fromAPI(FillFormat fillFormat) {
        // The cast succeeds only for FillFormat objects made by this class's API; any other
        // implementation throws ClassCastException.
        return fillFormat == null ? null : ((FillFormatImpl.API)fillFormat).getFillFormatImpl();
    }

    /**
     * Changes only the type; the pattern, visibility and defined flags are untouched.
     */
    protected void setType(FillFormat.EType type) {
        m_type = type;
    }
    
    //---------------------------------------------------------

    protected class API extends OldFormatBaseImpl<T, TAPI>.API implements FillFormat {

        protected API() {
        }
        
        /**
         * Lets fromAPI get from an interface object back to the implementation that created it.
         */
        FillFormatImpl getFillFormatImpl() {
            return FillFormatImpl.this;
        }
        
        //---------------------------------------------------------
        // Implementation of com.f1j.paint.FillFormat interface
        //---------------------------------------------------------

        public int getBackColor() {
            // Each interface method from here on delegates to the same-named method of the
            // enclosing fill.
            return FillFormatImpl.this.getBackColor();
        }

        public int getBackColorIndex() {
            return FillFormatImpl.this.getBackColorIndex();
        }

        public int getForeColor() {
            return FillFormatImpl.this.getForeColor();
        }

        public int getForeColorIndex() {
            return FillFormatImpl.this.getForeColorIndex();
        }

        public EPattern getPattern() {
            return FillFormatImpl.this.getPattern();
        }

        public EType getType() {
            return FillFormatImpl.this.getType();
        }

        public boolean isAuto() {
            return FillFormatImpl.this.isAuto();
        }

        public boolean isBackColorIndex() {
            return FillFormatImpl.this.isBackColorIndex();
        }

        public boolean isForeColorIndex() {
            return FillFormatImpl.this.isForeColorIndex();
        }

        public boolean isSolid() {
            return FillFormatImpl.this.isSolid();
        }

        public boolean isVisible() {
            return FillFormatImpl.this.isVisible();
        }

        public void setAuto(boolean autoColor) {
            FillFormatImpl.this.setAuto(autoColor);
        }

        public void setBackColor(int color) {
            FillFormatImpl.this.setBackColor(color);
        }

        public void setBackColorIndex(int index) {
            FillFormatImpl.this.setBackColorIndex(index);
        }

        public void setForeColor(int color) {
            FillFormatImpl.this.setForeColor(color);
        }

        public void setForeColorIndex(int index) {
            FillFormatImpl.this.setForeColorIndex(index);
        }

        public void setPattern(EPattern pattern) {
            FillFormatImpl.this.setPattern(pattern);
        }

        public void setSolid() {
            FillFormatImpl.this.setSolid();
        }

        public void setVisible(boolean isVisible) {
            FillFormatImpl.this.setVisible(isVisible);
        }

        
        /**
         * {@inheritDoc}
         * 
         * <p>Gets the fore color picker layout of the enclosing FillFormatImpl.
         */
        @Override
        public ColorPickerLayout getForeColorPickerLayout() {
           return FillFormatImpl.this.getForeColorPickerLayout().getAPI();
        }

        @Override
        public ColorPickerLayout getBackColorPickerLayout() {
           // Built on each call, with window-text defaults, in contrast to the window defaults the
           // fore picker uses.
           return new PaletteColorPickerLayout(getGroup(), FillFormatImpl.this, UIColor.windowText, UIColor.windowText, false).getAPI();
        }
    }
    
    //---------------------------------------------------------

    public static class Final extends FillFormatImpl<Final, FillFormat> {

        public Final(FormatHolder planner) {
            super(planner);
        }
        
        protected Final(Final source, CopyInfo info) {
            super(source, info);
        }

        //---------------------------------------------------------

        @Override
        public Final newInstance(CopyInfo info) {
            // Copies through the copy constructor, so the new object takes its format holder from
            // the CopyInfo mapping.
            return new Final(this, info);
        }

        @Override
        protected FillFormat createAPI() {
            // Each API object is bound to this Final instance, and all of its calls act on it.
            return new API();
        }
    }
}
