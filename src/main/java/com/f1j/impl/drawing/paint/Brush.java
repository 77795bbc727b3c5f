package com.f1j.impl.drawing.paint;

import com.f1j.drawing.Cache;
import com.f1j.drawing.DrawingGroup;
import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.GroupClient;
import com.f1j.drawing.Helpers;
import com.f1j.drawing.PropertyConstants;
import com.f1j.drawing.PropertyContainer;
import com.f1j.drawing.Texture;
import com.f1j.impl.paint.AbstractBrush;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PresetColor;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.GUID;
import com.f1j.util.Mutable;

/**
 * Class describing brush for shape filling.
 *
 */
public class Brush extends AbstractBrush implements PropertyConstants {

    private DrawingGroup m_dgg;

    private int m_fillType;
    private ColorImpl m_fillColor;
    private double m_fillOpacity;
    private boolean m_fFilled;
    private ColorImpl m_fillBackColor;
    private double m_fillBackOpacity;
    private double m_fillAngle;
    private int m_fillFocus;
    private double m_fillToBottom;
    private double m_fillToLeft;
    private double m_fillToRight;
    private double m_fillToTop;
    private Texture m_texture;

    /**
     * Constructor.
     */
    public Brush() {}
    
    public Brush(DrawingGroup dgg, PropertyContainer s) {
        set(dgg, s);
    }

    /**
     * Creates a new instance of the class
     * @return
     */
    public Mutable newInstance(CopyInfo copyInfo){
    	// The new Brush has no drawing group and no colors; copy() or set() must fill it before
    	// use.
    	return new Brush();
    } 
    
    /**
     * Copies from the same class only 
     */
    public void copy(Const src, CopyInfo copyInfo) {
    	// Only Brush sources are accepted. Any other Const makes this cast throw a
    	// ClassCastException.
    	Brush copyFrom = (Brush)src;
    	copy(copyFrom);
    } 
    	
	/**
	 * Copies the content of the source brush
	 * @param src
	 */
	public void copy(Brush src) {
		// This is a shallow copy: the colors, the texture and the drawing group are shared with
		// src, not duplicated.
		this.m_dgg = src.m_dgg;
		this.m_fillType = src.m_fillType;
		this.m_fillColor = src.m_fillColor;
		this.m_fillOpacity = src.m_fillOpacity;
		this.m_fFilled = src.m_fFilled;
		this.m_fillBackColor = src.m_fillBackColor;
		this.m_fillBackOpacity = src.m_fillBackOpacity;
		this.m_fillAngle = src.m_fillAngle;
		this.m_fillFocus = src.m_fillFocus;
		this.m_fillToBottom = src.m_fillToBottom;
		this.m_fillToLeft = src.m_fillToLeft;
		this.m_fillToRight = src.m_fillToRight;
		this.m_fillToTop = src.m_fillToTop;
		this.m_texture = src.m_texture;
	}
    
	
    /**
     * 
     * @return
     */
    public Texture getTexture() {
        return m_texture;
    }
    
    /**
     * 
     * @param nTextureID
     */
    public void setTexture(int nTextureID) {
        m_texture = getCache().getTexture(nTextureID);
    }

    /**
     * 
     * @param nPatternTextureID
     */
    public void setPatternTexture(int nPatternTextureID) {
        m_texture = getCache().getPattern(nPatternTextureID);
    }
    
	/**
	 *  used during document streaming 
	 * @param dgg
	 * @param s
	 */
	public void set(DrawingGroup dgg, PropertyContainer s) {
		// m_dgg must be assigned before set(s), because texture lookups in set(s) go through
		// getCache(), which reads m_dgg.
		m_dgg = dgg;
		set(s);
	}	

    /**
     * Only solid (0) and pattern (1) fills are supported
     *
     * @param nFillType
     * @return
     */
    
    private static boolean isSupportedFillType(int nFillType) {
        boolean result = false;
        switch(nFillType) {
            case 0:
            case 1:
                result = true;
        }
        return result;
    }

    private void set(PropertyContainer fopt) {

        // fill type
        m_fillType = fopt.getInt((short) 384);
        // Any fill type other than solid (0) or pattern (1) falls back to solid, so after
        // streaming, m_fillType is 0 or 1.
        if (!isSupportedFillType(m_fillType)) {
            m_fillType = 0;
        }
        
        m_fillColor = Helpers.getColorImpl(fopt.getInt((short) 385), PresetColor.white);

        m_fillOpacity = fopt.getDouble((short) 386);
        m_fFilled = fopt.getBool((short) 443);
        
        m_fillBackColor = Helpers.getColorImpl(fopt.getInt((short) 387), PresetColor.white);
        
        m_fillBackOpacity = fopt.getDouble((short) 388);
        
        m_fillAngle = fopt.getDouble((short) 395);
        m_fillFocus = fopt.getInt((short) 396);
        m_fillToBottom = fopt.getDouble((short) 400);
        m_fillToLeft = fopt.getDouble((short) 397);
        m_fillToRight = fopt.getDouble((short) 399);
        m_fillToTop = fopt.getDouble((short) 398);

        // fill blip
        if (fopt.isComplexValue((short) 390)) {
            // Retrieve the native guid
            byte[] data = fopt.getByteBufferDirect((short) 390).array();
            
            if (data.length > 0)
            {
            	// The GUID is read from the blip data starting at offset 8.
            	GUID guid = new GUID(data, 8);
            	
            	// Check if the GUID is already in the document, otherwise create a new one
            	m_texture = getCache().getTexture(guid);
            	
            	// Textures are shared per cache through their GUID. A new one is registered only
            	// when no texture with that GUID exists, so identical blips are not duplicated.
            	if (m_texture == null)
            	{
		            // Add patern to the document
		            byte[] textureData = new byte[data.length - 25];
		            // The texture bytes are everything from offset 25 to the end of the blip data.
		            System.arraycopy(data, 25, textureData, 0, textureData.length);
		            m_texture = new Texture(fopt.getString((short) 391), textureData, guid, 0xFF);
		            getCache().addTexture(m_texture);
            	}
            }
        } else if (fopt.isBlipIDValue((short) 390)) {
            // The blip ID is 1-based, while the image table index is 0-based.
            m_texture = ((DrawingGroupImpl) m_dgg).m_imageTable.getImage(
                                                                     fopt.getInt((short) 390) - 1).getTexture();
        }
    }

    /**
     * Answer the RGBA color of this brush
     * When an brush is filled with a 'gradient' or a 'pattern' then the fillColor is the color that is used to fill that gradient or pattern
     * @return
     */
    public final int msofillColorAsRGBA() {
      // The RGB comes from the color and the alpha from the opacity, truncated. For example,
      // opacity 1.0 gives alpha 0xFF, and opacity 0.5 gives 127, which is 0x7F000000.
      return m_fillColor.getRGBA((DrawingGroupImpl) m_dgg) & 0x00FFFFFF | (((int) (m_fillOpacity * 255)) << 24);
    }

    /**
     * Answer the RGBA color of this brush
     * @return
     */
    public final int msofillBackColorAsRGBA() {
      return m_fillBackColor.getRGBA((DrawingGroupImpl) m_dgg) & 0x00FFFFFF | (((int) (m_fillBackOpacity * 255)) << 24);
    }
    
    /**
     * 
     * @return
     */
    public final double msofillAngle() {
        return m_fillAngle;
    }

    /**
     * 
     * @return
     */
    public final int msofillFocus() {
        return m_fillFocus;
    }

    /**
     * 
     * @return
     */
    public final boolean msofFilled() {
        return m_fFilled;
    }
    
    /**
     * Answer the type of the fill (solid?, pattern?, drawing?)
     * @return
     */
    public final int msofillType() {
        return m_fillType;
    }

	/************************************************************************************************************
	 * 
	 *  ABSTRACT METHOD IMPLEMENTATION 
	 * 
	 ************************************************************************************************************
	 */
	
	@Override
	public boolean isGradient() {
		return false;
	}

	@Override
	public boolean isNamedTexture() {
		return false;
	}

	@Override
	public boolean isSolid() {
		return m_fillType == 0;
	} 

	@Override
	public boolean isPattern() {
		return m_fillType == 1;		
	}

	@Override
	public boolean isTexture() {
		return m_fillType == 2;
	}

	@Override
	public boolean isHollow() {
		return !msofFilled();
	}
	
	@Override
	public void setSolid() {
		m_fillType = 0;
	}
	
	@Override
	public ColorImpl getFillColor() {
		return this.m_fillColor;		
	}
	
	@Override
	public boolean setFillColor(ColorImpl c) {
		// Returns whether the fill color was changed
		boolean wasModified = false;
		
		// Returns true only when the new color differs according to equals().
		if (!m_fillColor.equals(c)) {
			
			// Changes the fill color
			this.m_fillColor = c;
			
			wasModified = true;
			
		}
		
		return wasModified;
	}
	
	@Override
	public ColorImpl getPatternColor() {
		return this.m_fillBackColor; 
	}
	
	@Override
	public boolean setPatternColor(ColorImpl c) {
		boolean wasModified = false;
		
		if (!m_fillBackColor.equals(c)) {
			
			// Changes the pattern color
			this.m_fillBackColor = c;
			
			wasModified = true;
			
		}
		
		return wasModified;
	}
	
	@Override
	public void invert() {
		// Only the two colors swap. Each opacity stays with its slot.
		ColorImpl buf = m_fillColor;
		m_fillColor = m_fillBackColor;
		m_fillBackColor = buf;
	}
	
	
	/************************************************************************************************************
	 * 
	 *  HELPER METHODS 
	 * 
	 ************************************************************************************************************
	 */
	
	/**
	 * Answer the GroupClient of the container where this brush is defined 
	 */
	protected final GroupClient getClient() {
		return ((DrawingGroupImpl) m_dgg).m_client;
	}
	
	/**
	 * Answer the Cache of the container where this brush is defined 
	 */
	protected final Cache getCache() {
		return Cache.getCache(((DrawingGroupImpl) m_dgg).getGroup());
	}
	
	
}
