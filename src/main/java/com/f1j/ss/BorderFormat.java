package com.f1j.ss;

import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.OfficeColor;
import com.f1j.util.FormatBase;

/**
 * The BorderFormat Interface provides access to individual border properties.
 */
public interface BorderFormat extends FormatBase
{

    /** Bottom border. */
    public static final EProperty eBorderBottom             = new EProperty( ( short )0 );

    /** Diagonal down border - left to right. */
    public static final EProperty eBorderDiagDown          = new EProperty( ( short )1 );

    /** Diagonal up border - left to right. */
    public static final EProperty eBorderDiagUp          = new EProperty( ( short )1 );

    /** Inside horizontal border. */
    public static final EProperty eBorderInsideHoriz           = new EProperty( ( short )2 );

    /** Inside vertical border. */
    public static final EProperty eBorderInsideVert        = new EProperty( ( short )3 );

    /** Left border. */
    public static final EProperty eBorderLeft           = new EProperty( ( short )4 );

    /** Right border. */
    public static final EProperty eBorderRight           = new EProperty( ( short )5 );

    /** Top border. */
    public static final EProperty eBorderTop            = new EProperty( ( short )6 );
    
    /** No border. */
    public static final EStyle eBorderNone = EStyle.NONE;

    /** Thin border style. */
    public static final EStyle eBorderThin = EStyle.THIN;

    /** Medium border style. */
    public static final EStyle eBorderMedium = EStyle.MEDIUM;

    /** Dashed border style. */
    public static final EStyle eBorderDashed = EStyle.DASHED;
    
    /** Dotted border style. */
    public static final EStyle eBorderDotted = EStyle.DOTTED;

    /** Thick border style. */
    public static final EStyle eBorderThick = EStyle.THICK;

    /** Double border style. */
    public static final EStyle eBorderDouble = EStyle.DOUBLE;
    
    /** Hair border style. */
    public static final EStyle eBorderHair = EStyle.HAIR;

    /** Medium dashed border style. */
    public static final EStyle eBorderMediumDashed = EStyle.MEDIUM_DASHED;
    
    /** Dash-dot border style. */
    public static final EStyle eBorderDashDot = EStyle.DASH_DOT;
    
    /** Medium dash-dot border style. */
    public static final EStyle eBorderMediumDashDot = EStyle.MEDIUM_DASH_DOT;

    /** Dash-dot-dot border style. */
    public static final EStyle eBorderDashDotDot = EStyle.DASH_DOT_DOT;
    
    /** Medium dash-dot-dot border style. */
    public static final EStyle eBorderMediumDashDotDot = EStyle.MEDIUM_DASH_DOT_DOT;
    
    /** Slanted dash-dot border style. */
    public static final EStyle eBorderSlantedDashDot = EStyle.SLANTED_DASH_DOT;

    /**
     * The <code>EProperty</code> class involves individual border properties. Instances of
     * this class are static objects used as the parameters for various property-accessing methods.
     * 
     * @see BorderFormat
     */
    final class EProperty extends FormatBase.EProperty
    {

        /**
         * Static, so one counter is shared by every EProperty rather than kept per instance.
         */
        private static int m_nCounter = 0;

        public EProperty( short eType )
        {
            // The short type code is passed unchanged to FormatBase.EProperty.
            super( eType );

        }

        public int getNextPosition()
        {
            // Returns the current value and then increments it. The first call on any property
            // returns 0, and each later call returns one more, whichever property it is made on.
            return m_nCounter++;
        }

    }

    /**
     * The <code>EStyle</code> enumeration constants involve border styles.
     * 
     */
    enum EStyle {
        /** No border */
        NONE,

        /** Thin border style */
        THIN,

        /** Medium border style */
        MEDIUM,

        /** Dashed border style */
        DASHED,

        /** Dotted border style */
        DOTTED,

        /** Thick border style */
        THICK,

        /** Double border style */
        DOUBLE,

        /** Hair border style */
        HAIR,

        /** Medium dashed border style */
        MEDIUM_DASHED,

        /** Dash-dot border style */
        DASH_DOT,

        /** Medium dash-dot border style */
        MEDIUM_DASH_DOT,

        /** Dash-dot-dot border style */
        DASH_DOT_DOT,

        /** Medium dash-dot-dot border style */
        MEDIUM_DASH_DOT_DOT,

        /** Slanted dash-dot border style */
        SLANTED_DASH_DOT,
    };

	public void clearAll();

	public void clear(EProperty propertyID);

	public int getColor(EProperty propertyID);

	public OfficeColor getBorderColor(EProperty propertyID);

	/**
	 * The eBorder style constants are the same objects as the EStyle values, so a result compares
	 * equal by == with either name.
	 */
	public EStyle getStyle(EProperty propertyID);

	/**
	 * One overload takes the colour as an int and the other as an OfficeColor, matching getColor
	 * and getBorderColor.
	 */
	public void setStyleAndColor(EProperty propertyID,
			EStyle newStyleID, int newColor);
	public void setStyle(EProperty propertyID, EStyle newStyleID);

	public void setStyleAndColor(EProperty propertyID,
			EStyle newStyleID, OfficeColor newColor);

	public ColorPickerLayout getBorderColorPickerLayout();

}
