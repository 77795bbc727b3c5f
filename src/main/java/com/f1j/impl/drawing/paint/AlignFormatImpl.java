/*
 * Converts cell alignment between the inherited alignment format state and a multi-font text style
 * (MFTextStyle). get writes each defined property onto a style, but only while the format is in
 * use. set overwrites all five properties from a style. add merges several styles, so a property
 * stays defined only while every merged style agrees on it. The fields it compares (m_horz,
 * m_vert, m_orientation, m_sRotation, m_readingOrder, m_bWordWrap) and the used/defined flags come
 * from the superclass. Final is a concrete subclass that supplies the API object.
 */
package com.f1j.impl.drawing.paint;

import com.f1j.paint.AlignFormat;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidArgumentException;

/**
 * Base class for cell alignment formatting impl. 
 * Converts between multi-font text styles and the cell alignment API. 
 */
public abstract class AlignFormatImpl<T extends AlignFormatImpl<T,TAPI>, TAPI extends AlignFormat> extends com.f1j.impl.paint.AlignFormatImpl<T,TAPI> {

    /**
     * Constructor.
     * 
     * @param holder
     *            The field parent object implementing the <code>FormatHolder</code> interface. 
     */
    public AlignFormatImpl(FormatHolder holder) {
        super(holder);        
    }
    
    protected AlignFormatImpl(T impl, CopyInfo info) {
        super(impl,info);
    }

	/**
	 * Copies the defined alignment properties into the given text style.
	 * @param fs
	 */
	public void get(MFTextStyle fs) {
        if (isUsed()) {            
            if (isDefineProp(AlignFormat.eOrientation)) {
                // A custom orientation is carried by its rotation. Any other orientation is passed
                // as its enum's numeric value.
                short value =  (getOrientation()==AlignFormat.eOrientationCustom ? getRotation() : getOrientation().getValue());
            	// A value rejected here leaves the style's orientation, including its auto flag,
            	// as it was.
            	if (isValidRotation(value)) {
                    // Auto is switched off so the style uses the explicit value set next.
                    fs.setOrientationAuto(false);
                    fs.setOrientationValue(value);
                }
            }
            if (isDefineProp(AlignFormat.eHorizontalAlignment)) {
                fs.setHorizontalAlignment(getHorizontalAlignment().getValue());
            }
            if (isDefineProp(AlignFormat.eVerticalAlignment)) {
                fs.setVerticalAlignment(getVerticalAlignment().getValue());
            }
            if (isDefineProp(AlignFormat.eReadingOrder)) {
                fs.setReadingOrder(getReadingOrder().getValue());
            }
            if (isDefineProp(AlignFormat.eWordWrap)) {
                fs.setWordWrap(isWordWrap());
            }

        }
    }
	

	/**
	 * Sets all alignment properties from the given text style.
	 * @param fs
	 * @throws F1Exception 
	 * @throws InvalidArgumentException 
	 */
	public void set(MFTextStyle fs) throws InvalidArgumentException, F1Exception {
		// Each raw style value is cast to short and mapped to its enum. Unlike add, set ignores
		// the used flags and replaces whatever was there.
		setHorizontalAlignment(getEHorizontal((short) fs.getHorizontalAlignment()));
		setVerticalAlignment(getEVertical((short) fs.getVerticalAlignment()));
		short rotation = (short) fs.getOrientationValue();
		// The same raw value chooses the orientation enum and is kept as the rotation, which
		// matters only when the enum is custom.
		setOrientationOrRotation(getEOrientation(rotation), rotation);
		setReadingOrder(getEReadingOrder((short) fs.getReadingOrder()));
		setWordWrap(fs.isWordWrap());
	}
	

	/**
	 * Merges the given text style into this format; properties that differ become undefined.
	 * @param fs
	 * @throws F1Exception 
	 * @throws InvalidArgumentException 
	 */
	public void add(MFTextStyle fs) throws InvalidArgumentException, F1Exception {
		
	    AlignFormat.EHorizontal horizontalEH = getEHorizontal((short)fs.getHorizontalAlignment());
        // The first merged style simply sets the property (else branch), which marks it used.
        // Later styles keep it defined only if it was still defined and the value matches.
        // Example: left then left stays defined; a third style with center makes it undefined, and
        // it stays undefined for all later styles.
        if (isUseProp(AlignFormat.eHorizontalAlignment)) {
            setDefineProp(AlignFormat.eHorizontalAlignment, isDefineProp(AlignFormat.eHorizontalAlignment) && m_horz==horizontalEH);
        } else {
        	setHorizontalAlignment(horizontalEH);
        }
        
        AlignFormat.EVertical verticalEH = getEVertical((short) fs.getVerticalAlignment());
        if (isUseProp(AlignFormat.eVerticalAlignment)) {
            setDefineProp(AlignFormat.eVerticalAlignment, isDefineProp(AlignFormat.eVerticalAlignment) && m_vert==verticalEH);
        } else {
            setVerticalAlignment(verticalEH);
        }
        
        short rotation = (short) fs.getOrientationValue();
        AlignFormat.EOrientation orientationEH = getEOrientation(rotation);
        if (isUseProp(AlignFormat.eOrientation)) {
            boolean sameOrientation = m_orientation==orientationEH;
            // Two custom orientations are equal only when their rotations also match.
            if (sameOrientation && orientationEH==AlignFormat.eOrientationCustom) {
                sameOrientation = m_sRotation == rotation;
            }

            setDefineProp(AlignFormat.eOrientation, isDefineProp(AlignFormat.eOrientation) && sameOrientation);             
        } else {
        	setOrientationOrRotation(orientationEH, rotation);
        }
        
        AlignFormat.EReadingOrder readingOrderEH = getEReadingOrder((short)fs.getReadingOrder()); 
        if (isUseProp(AlignFormat.eReadingOrder)) {
            setDefineProp(AlignFormat.eReadingOrder, isDefineProp(AlignFormat.eReadingOrder) && m_readingOrder==readingOrderEH);
        } else {
            setReadingOrder(readingOrderEH);
        }
        
        boolean isWordWrap = fs.isWordWrap();
        if (isUseProp(AlignFormat.eWordWrap)) {
            setDefineProp(AlignFormat.eWordWrap, isDefineProp(AlignFormat.eWordWrap) && m_bWordWrap==isWordWrap);
        } else {
            setWordWrap(isWordWrap);
        }
    }
	
	/**
	 * A non-static inner class, so each instance is bound to the format that creates it.
	 * Final.createAPI builds one this way.
	 */
	protected class API extends com.f1j.impl.paint.AlignFormatImpl.API {
		
	}
	
    /**
     * A final front end for this implementation 
     *
     */
    public static class Final extends AlignFormatImpl<Final, AlignFormat> {
        
        public Final(FormatHolder holder) {
            super(holder);
        }

		@Override
		protected AlignFormat createAPI() {
			return new AlignFormatImpl.API();
		}
    	
        
    }

}
