package com.f1j.drawing;

import com.f1j.impl.drawing.paint.FormatHolder;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.LSize;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.FormatBaseImpl;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.OldFormatBaseImpl;

/**
 * Placement (size, scale, aspect lock, rotation) of a top-level drawing shape. Sizes are kept in
 * points; the shape anchor stores EMUs. Each property carries a define flag that says whether the
 * value holds and will be written back.
 */
public abstract class PlacementFormatImpl<
		T extends PlacementFormatImpl<T, TAPI>, 
		TAPI extends PlacementFormat>
		extends OldFormatBaseImpl<T, TAPI> 
		implements PropertyConstants
{	
	public PlacementFormatImpl(FormatHolder cellHolder)
	{
		super(cellHolder);
		// Runs after the superclass constructor so the 100 percent scale defaults are in place
		// before first use.
		init();
	}

	protected double		m_dHeight;
	protected boolean		m_bLockAspectRatio;
	protected double		m_dOriginalHeight;
	protected double		m_dOriginalWidth;
	protected int			m_iRotation;
	protected boolean		m_bScaleRelativeToOriginalSize;
	protected int			m_iScaleHeight;
	protected int			m_iScaleWidth;
	protected double		m_dWidth;


	
	
    public T newInstance(CopyInfo ci)
	{
		throw new UnsupportedOperationException();
	}

	public void copy(T f, CopyInfo ci)
	{
		throw new UnsupportedOperationException();
	}
	
	public void init()
	{
		super.init();
		// 100 percent means unscaled, which keeps the scale multiplications in get() neutral.
		m_iScaleHeight = 100;
		m_iScaleWidth = 100;
	}

	/**
	 * Returns the height of a drawing object, in points.
	 * @return This format's height, in points.
	 */
	public double getHeight()
	{
		return m_dHeight;
	}
	
	/**
	 * Returns the original height of a drawing object, in points, before any formatting has been applied.
	 * @return This format's original height, in points.
	 */
	public double getOriginalHeight()
	{
		return m_dOriginalHeight;
	}
	
	/**
	 * Returns the original width of a drawing object, in points, before any formatting has been applied.
	 * @return This format's original width, in points.
	 */
	public double getOriginalWidth()
	{
		return m_dOriginalWidth;
	}
	
	/**
	 * Returns the rotation angle, in degrees, of a drawing object.
	 * @return This format's rotation.
	 */
	public int getRotation()
	{
		return m_iRotation;
	}
	
	/**
	 * Returns the amount by which the object is scaled relative to its original height, as a percentage.
	 * @return This format's scale height.
	 */
	public int getScaleHeight()
	{
		// Derived from the current and original heights, not from m_iScaleHeight. The int cast
		// truncates: height 50 over original 150 gives 33.
		return (m_bScaleRelativeToOriginalSize) ? ((int)(m_dHeight * 100.0 / m_dOriginalHeight)) : 100; 
	}
	
	/**
	 * Returns the amount by which the object is scaled relative to its original width, as a percentage.
	 * @return This format's scale width.
	 */
	public int getScaleWidth()
	{
		// Derived like getScaleHeight. Width 300 over original 200 gives 150.
		return (m_bScaleRelativeToOriginalSize) ? ((int)(m_dWidth * 100.0 / m_dOriginalWidth)) : 100; 
	}
	
	/**
	 * Returns the width of a drawing object, in points.
	 * @return This format's width.
	 */
	public double getWidth()
	{
		return m_dWidth;
	}
	
	/**
	 * Determines whether the drawing object is locked so that its aspect ratio remains the same.
	 * @return Whether this object is sized to lock its aspect ratio.
	 */
	public boolean isLockAspectRatio()
	{
		return m_bLockAspectRatio;
	}
	
	/**
	 * Determines whether the height and width of the object are set relative to the drawing object's original size.
	 * @return Whether this object is sized relative to its original size.
	 */
	public boolean isScaleRelativeToOriginalSize()
	{
		return m_bScaleRelativeToOriginalSize; 
	}
	
	/**
	 * Set the height of a drawing object, in points.
	 * @param newVal The new height of this format.
	 * @throws InvalidArgumentException If the argument is not a valid shape height.
	 */
	public void setHeight(double newVal) throws InvalidArgumentException
	{ 
		if (!Helpers.checkShapeHeight(newVal))
			throw new InvalidArgumentException(); 
		if (m_bLockAspectRatio)
		{
			// Must run before m_dHeight is overwritten, because it scales by the old height. Width
			// 40 at height 20, new height 30, gives width 60.
			m_dWidth = newVal * m_dWidth / m_dHeight;
			// Width becomes undefined so that get() derives it from the anchor's ratio instead of
			// writing the stored value.
			setDefineProp(PlacementFormat.eWidth, false); 
		}
		m_dHeight = newVal;
		setDefineProp(PlacementFormat.eHeight, true);
		// An explicit height replaces any scale, so get() uses the absolute height.
		setDefineProp(PlacementFormat.eScaleHeight, false);
	}
	
	/**
	 * Set whether the drawing object is locked so that its aspect ratio remains the same.
	 * @param newVal The new value for this object's lock aspect ratio property.
	 */
	public void setLockAspectRatio(boolean newVal)
	{
		m_bLockAspectRatio = newVal;
		setDefineProp(PlacementFormat.eLockAspectRatio, true);
	}
	
	/**
	 * Set the rotation angle, in degrees, of a drawing object.
	 * @param newVal The new rotation angle of the object.
	 * @throws InvalidArgumentException If the argument is not a valid rotation.
	 */
	public void setRotation(int newVal) throws InvalidArgumentException
	{ 
		if (!Helpers.checkRotation(newVal))
			throw new InvalidArgumentException(); 
		m_iRotation = newVal;
		setDefineProp(PlacementFormat.eRotation, true);
	}
	
	/**
	 * Set the amount by which to scale relative to the drawing object's
	 * original height, as a percentage.  If the aspect ratio is locked,
	 * the width will be scaled by the same amount.
	 * @param newVal The new scale height.
	 * @throws InvalidArgumentException If the scale height is not valid. 
	 */
	public void setScaleHeight(int newVal) throws InvalidArgumentException
	{ 
		if (!Helpers.checkShapeScaleHeight(newVal))
			throw new InvalidArgumentException(); 
		// When relative to original size, the base is the original height; otherwise it is the
		// current height, so repeated calls compound. 200 at 50 percent gives 100.
		double newHeight = ((m_bScaleRelativeToOriginalSize) ? 
				m_dOriginalHeight : m_dHeight) * newVal / 100;
		if (m_bLockAspectRatio)
		{
			// Uses the old height, so this must come before m_dHeight is assigned.
			m_dWidth = newHeight * m_dWidth / m_dHeight;
			setDefineProp(PlacementFormat.eWidth, false); 
		}
		m_dHeight = newHeight;
		m_iScaleHeight = newVal;
		setDefineProp(PlacementFormat.eScaleHeight, true);	
	}
	
	/**
	 * Set whether this object's height and width are relative to the drawing object's original size.
	 * @param newVal The new scale relative to original size value for this object
	 */
	public void setScaleRelativeToOriginalSize(boolean newVal)
	{
		m_bScaleRelativeToOriginalSize = newVal;			
		setDefineProp(PlacementFormat.eScaleRelativeToOriginalSize, true);
	}
		
	/**
	 * Set the amount by which to scale relative to the drawing object's
	 * original width, as a percentage.  If the aspect ratio is locked,
	 * the height will be scaled by the same amount.
	 * @param newVal The new scale width.
	 * @throws InvalidArgumentException If the scale width is not valid. 
	 */
	public void setScaleWidth(int newVal) throws InvalidArgumentException
	{
		if (!Helpers.checkShapeScaleWidth(newVal))
			throw new InvalidArgumentException(); 
		// Same base rule as setScaleHeight, applied to width.
		double newWidth = ((m_bScaleRelativeToOriginalSize) ? m_dOriginalWidth : m_dWidth) * newVal / 100;
		if (m_bLockAspectRatio)
		{ 
			// Uses the old width, so this must come before m_dWidth is assigned.
			m_dHeight = newWidth * m_dHeight / m_dWidth;
			setDefineProp(PlacementFormat.eHeight, false); 
		}
		m_dWidth = newWidth;
		m_iScaleWidth = newVal;
		setDefineProp(PlacementFormat.eScaleWidth, true);
	}
	
	/**
	 * Set the width of a drawing object, in points.
	 * @param newVal The new width of this format.
	 * @throws InvalidArgumentException If the argument is not a valid shape width.
	 */
	public void setWidth(double newVal) throws InvalidArgumentException
	{
		if (!Helpers.checkShapeWidth(newVal))
			throw new InvalidArgumentException(); 
		if (m_bLockAspectRatio)
		{ 
			// Uses the old width, so this must come before m_dWidth is assigned. Height 20 at
			// width 40, new width 10, gives height 5.
			m_dHeight = newVal * m_dHeight / m_dWidth;
			setDefineProp(PlacementFormat.eHeight, false); 
		}
		m_dWidth = newVal;
		setDefineProp(PlacementFormat.eWidth, true);
		setDefineProp(PlacementFormat.eScaleWidth, false);
	}

    @Override
    public void validateProperty(FormatBase.EProperty p) throws InvalidArgumentException {
        // Only placement properties may be validated on this format.
        if (!(p instanceof PlacementFormat.EProperty)) {
            throw new InvalidArgumentException();
        }
    }

    /**
     * Writes the defined properties of this format onto the shape. Shapes that are not top level,
     * or that do not use a placement format, are left untouched.
     */
    public void get(ShapeImpl si)
	{
		if (si.isTopLevel() && si.usesPlacementFormat())
		{
            LRect clientRect = new LRect();
            si.m_dg.getClient().getRectEMUs(si.getClientAnchorReadOnly(), clientRect);

            // Both sizes are in EMUs and start from the current
            // anchor so that undefined dimensions stay unchanged.
            long height = clientRect.getHeight();
            long width = clientRect.getWidth();

            // 12700 EMUs per point
            if (isDefineProp(PlacementFormat.eHeight)) {
                // Adding 0.5 before the cast rounds to nearest: 10.5 pt gives 133350 EMUs.
                height = (long)(m_dHeight * 12700.0 + 0.5);

                if (m_bLockAspectRatio && (!isDefineProp(PlacementFormat.eWidth))) {
                    // With only height defined and the aspect ratio locked, width follows the
                    // anchor's current width to height ratio.
                    width = (long) ((((double)clientRect.getWidth()) / clientRect.getHeight()) * (m_dHeight * 12700.0) + 0.5);
                }
            }

            if (isDefineProp(PlacementFormat.eWidth)) {
                width = (long)(m_dWidth * 12700.0 + 0.5);

                if (m_bLockAspectRatio && (!isDefineProp(PlacementFormat.eHeight))) {
                    height = (long) ((((double)clientRect.getHeight()) / clientRect.getWidth()) * (m_dWidth * 12700.0) + 0.5);
                }
            }

            // Scale applies only when no absolute size is defined. The long division truncates:
            // 127000 at 150 percent gives 190500.
            if (isDefineProp(PlacementFormat.eScaleHeight) && (!isDefineProp(PlacementFormat.eHeight))) {
                height = (height * m_iScaleHeight) / 100;
            }
                
            if (isDefineProp(PlacementFormat.eScaleWidth) && (!isDefineProp(PlacementFormat.eWidth))) {
                width = (width * m_iScaleWidth) / 100;
            }

            // The anchor is rewritten only when the size actually changes.
            if (width != clientRect.getWidth() ||
                height != clientRect.getHeight()) 
            {
                ClientAnchor ca = si.getClientAnchor();
                        
                try {
                    si.m_dg.getClient().setSizeEMUs(ca, width, height);
                }
                finally {
                    // Pairs with getClientAnchor even if setSizeEMUs throws.
                    si.releaseClientAnchor();
                }
            }
                    
            if (isDefineProp(PlacementFormat.eLockAspectRatio)) {
                si.putBool((short)0x78, m_bLockAspectRatio);
            }
                    
            if (isDefineProp(PlacementFormat.eScaleRelativeToOriginalSize)) {
                si.putBool((short)0x33b, m_bScaleRelativeToOriginalSize);
            }
                    
            if (isDefineProp(PlacementFormat.eRotation)) {
                si.setRotationInDegrees(m_iRotation);
            }

			si.invalidateObjLayout();
		}
	}

	/**
	 * Reads the shape's placement into this format and marks every property as defined. The scale
	 * fields are not read; the scale getters derive them from the sizes.
	 */
	public void put(ShapeImpl si)
	{
		if (si.isTopLevel() && si.usesPlacementFormat())
		{
            setDefineProp(PlacementFormat.eHeight, true);
            setDefineProp(PlacementFormat.eWidth, true);
            setDefineProp(PlacementFormat.eOriginalHeight, true);
            setDefineProp(PlacementFormat.eOriginalWidth, true);
            setDefineProp(PlacementFormat.eScaleHeight, true);
            setDefineProp(PlacementFormat.eScaleWidth, true);
            setDefineProp(PlacementFormat.eLockAspectRatio, true);
            setDefineProp(PlacementFormat.eScaleRelativeToOriginalSize, true);
            setDefineProp(PlacementFormat.eRotation, true);
                    
            LSize s = new LSize();
                    
            si.m_dg.getClient().getSizeEMUs(si.getClientAnchorReadOnly(), s);
            m_dWidth = s.cx / 12700.0;
            m_dHeight = s.cy / 12700.0;
            si.getOriginalSizeEMUs(s);
            m_dOriginalWidth = s.cx / 12700.0;
            m_dOriginalHeight = s.cy / 12700.0;
                    
            m_bLockAspectRatio = si.getBool((short)0x78);
            m_bScaleRelativeToOriginalSize = si.getBool((short)0x33b);

            m_iRotation = (int)si.getRotationInDegrees();	
		}
	}

	/**
	 * Merges one more shape into this format. A property stays defined only while this shape's
	 * value exactly equals the stored one. Once undefined, it stays undefined.
	 */
	public void add(ShapeImpl si)
	{
		if (si.isTopLevel() && si.usesPlacementFormat())
		{
	        LSize s = new LSize();
	        
	        si.m_dg.getClient().getSizeEMUs(si.getClientAnchorReadOnly(), s);
	        
            if (isDefineProp(PlacementFormat.eHeight)) {
                // Exact double comparison: sizes that differ only by conversion rounding count as
                // different.
                setDefineProp(PlacementFormat.eHeight, m_dHeight == s.cy / 12700.0);
            }
    
            if (isDefineProp(PlacementFormat.eWidth)) {
                setDefineProp(PlacementFormat.eWidth, m_dWidth == s.cx / 12700.0);
            }
                
            si.getOriginalSizeEMUs(s);
    
            if (isDefineProp(PlacementFormat.eOriginalHeight)) {
                setDefineProp(PlacementFormat.eOriginalHeight, m_dOriginalHeight == s.cy / 12700.0);
            }
    
            if (isDefineProp(PlacementFormat.eOriginalWidth)) {
                setDefineProp(PlacementFormat.eOriginalWidth, m_dOriginalWidth == s.cx / 12700.0);
            }
    
            if (isDefineProp(PlacementFormat.eScaleHeight)) {
                // When the shape scales relative to its original size, scale height stays defined
                // only if the original height does. Otherwise it is left defined.
                setDefineProp(PlacementFormat.eScaleHeight, (si.getBool((short)0x33b)) ? isDefineProp(PlacementFormat.eOriginalHeight) : true);
            }
            
            if (isDefineProp(PlacementFormat.eScaleWidth)) {
                setDefineProp(PlacementFormat.eScaleWidth, (si.getBool((short)0x33b)) ? isDefineProp(PlacementFormat.eOriginalWidth) : true);
            }
    
            if (isDefineProp(PlacementFormat.eLockAspectRatio)) {
                setDefineProp(PlacementFormat.eLockAspectRatio, m_bLockAspectRatio == si.getBool((short)0x78));
            }
    
            if (isDefineProp(PlacementFormat.eScaleRelativeToOriginalSize)) {
                setDefineProp(PlacementFormat.eScaleRelativeToOriginalSize, m_bScaleRelativeToOriginalSize == si.getBool((short)0x33b));
            }
    
            if (isDefineProp(PlacementFormat.eRotation)) {
                setDefineProp(PlacementFormat.eRotation, m_iRotation == (int)si.getRotationInDegrees());
            }	
		}
	}

    public static PlacementFormatImpl<?, PlacementFormat> fromAPI(PlacementFormat pf) {
        // Null maps to null. Any other argument must be an API object of this class, or the cast
        // throws ClassCastException.
        return (pf == null) ? null : ((PlacementFormatImpl.API) pf).getPlacementFormatImpl();
    }



    /**
     * Public view that forwards every call to the enclosing format.
     */
    protected class API extends FormatBaseImpl.API implements PlacementFormat {

        protected API() {
            super();
        }

        PlacementFormatImpl getPlacementFormatImpl() {
            return PlacementFormatImpl.this;
        }

        public double getHeight()
        {
            return PlacementFormatImpl.this.getHeight();
        }

        public double getOriginalHeight()
        {
            return PlacementFormatImpl.this.getOriginalHeight();
        }
        
        public double getOriginalWidth()
        {
            return PlacementFormatImpl.this.getOriginalWidth();
        }

        public int getRotation()
        {
            return PlacementFormatImpl.this.getRotation();
        }

        public int getScaleHeight()
        {
            return PlacementFormatImpl.this.getScaleHeight();
        }

        public int getScaleWidth()
        {
            return PlacementFormatImpl.this.getScaleWidth();
        }

        public double getWidth()
        {
            return PlacementFormatImpl.this.getWidth();
        }

        public boolean isLockAspectRatio()
        {
            return PlacementFormatImpl.this.isLockAspectRatio();
        }

        public boolean isScaleRelativeToOriginalSize()
        {
            return PlacementFormatImpl.this.isScaleRelativeToOriginalSize();
        }

        public void setHeight(double newVal) throws InvalidArgumentException, F1Exception
        {
            PlacementFormatImpl.this.setHeight(newVal);
        }

        public void setLockAspectRatio(boolean newVal)
        {
            PlacementFormatImpl.this.setLockAspectRatio(newVal);
        }

        public void setScaleRelativeToOriginalSize(boolean newVal)
        {
            PlacementFormatImpl.this.setScaleRelativeToOriginalSize(newVal);
        }

        public void setRotation(int newVal) throws InvalidArgumentException, F1Exception
        {
            PlacementFormatImpl.this.setRotation(newVal);
        }

        public void setScaleHeight(int newVal) throws InvalidArgumentException, F1Exception
        {
            PlacementFormatImpl.this.setScaleHeight(newVal);
        }

        public void setScaleWidth(int newVal) throws InvalidArgumentException, F1Exception
        {
            PlacementFormatImpl.this.setScaleWidth(newVal);
        }

        public void setWidth(double newVal) throws InvalidArgumentException, F1Exception
        {
            PlacementFormatImpl.this.setWidth(newVal);
        }
    }

	// Concrete subclass to allow instantiation.
	public static class Final extends PlacementFormatImpl<Final, PlacementFormat>
	{		
		public Final(FormatHolder cellHolder) {
			super(cellHolder);
		}

        @Override
        protected PlacementFormat createAPI() {
            return new API();
        }
	}
}
