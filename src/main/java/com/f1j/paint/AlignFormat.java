/*
 * Declares the alignment part of a cell format: horizontal and vertical alignment, text
 * orientation with a separate rotation value, reading order and word wrap. Each setting is a
 * get/set pair. Apart from word wrap and rotation, the values are instances of a nested F1Enum
 * subclass built from a short code. A nested EProperty subclass supplies the advise IDs that stand
 * for these properties.
 */
package com.f1j.paint;

import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

public interface AlignFormat extends FormatBase
{
    /**
    * This class stores the advise connection identifier for
    * a particular property. This guarantees that properties
    * belonging to different UI components are unique in the
    * numbering scheme.
    **/
    public final class EProperty extends FormatBase.EProperty
    {
        /**
         * This counter is static and private to this nested class, so it runs independently of the
         * EProperty counters in FillFormat and FontFormat. Each getNextPosition call returns the
         * current value and then increments it, giving 0, 1, 2 on successive calls.
         */
        private static int m_nCounter = 0;
        @Override
        public int getNextPosition() { return m_nCounter++; }
    }

    /**
    * Horizontal alignment enumeration
    **/
    public final class EHorizontal extends F1Enum
    {
        public EHorizontal (short n)
        {
            super (n);
        }
    }

    /**
    * Properties advise ID
    **/
    public static final EProperty eHorizontalAlignment = new EProperty ();
    /**
     * Interface fields are initialized in textual order, so inserting or reordering these
     * constants changes the order in which the EProperty instances are constructed.
     */
    public static final EProperty eOrientation = new EProperty ();
    public static final EProperty eReadingOrder = new EProperty ();
    public static final EProperty eWordWrap = new EProperty ();
    public static final EProperty eVerticalAlignment = new EProperty();

    /**
    * Horiziontal alignment
    **/
    public static final EHorizontal eHorizontalLeft = new EHorizontal ((short)1);
    /**
     * Horizontal codes are 1, 2, 3, 5 and 7. They are not consecutive, so they cannot double as an
     * array index.
     */
    public static final EHorizontal eHorizontalCenter = new EHorizontal ((short)2);
    public static final EHorizontal eHorizontalRight = new EHorizontal ((short)3);
    public static final EHorizontal eHorizontalJustify = new EHorizontal ((short)5);
    public static final EHorizontal eHorizontalDistributed = new EHorizontal ((short)7);

    public EHorizontal getHorizontalAlignment();
    public void setHorizontalAlignment(EHorizontal alignment);

    /**
    * Verical alignment enumeration
    **/
    public final class EVertical extends F1Enum
    {
        public EVertical (short n)
        {
            super (n);
        }
    }

    /**
    * Vertical alignment
    **/
    public static final EVertical eVerticalTop = new EVertical ((short)0);
    /**
     * Vertical codes run from 0 through 4 with no gaps, unlike the horizontal codes.
     */
    public static final EVertical eVerticalCenter = new EVertical ((short)1);
    public static final EVertical eVerticalBottom = new EVertical ((short)2);
    public static final EVertical eVerticalJustify = new EVertical ((short)3);
    public static final EVertical eVerticalDistributed = new EVertical ((short)4);

    public EVertical getVerticalAlignment();
    public void setVerticalAlignment(EVertical alignment);

    /**
    * Cell orientation enumeration
    **/
    public final class EOrientation extends F1Enum
    {
        public EOrientation (short n)
        {
            super (n);
        }
    }

    /**
    * Cell orientation.
    **/
    public static final EOrientation eOrientationNone = new EOrientation ((short)0);
    /**
     * Orientation codes are 0, 91, 90, -90 and 93, so they are neither consecutive nor listed in
     * numeric order.
     */
    public static final EOrientation eOrientationTopToBottom = new EOrientation ((short)91);
    public static final EOrientation eOrientationCounterClockwise = new EOrientation ((short)90);
    public static final EOrientation eOrientationClockwise = new EOrientation ((short)-90);
	public static final EOrientation eOrientationCustom = new EOrientation ((short) 93);

    public EOrientation getOrientation();
    public void setOrientation(EOrientation orientation);
	/**
	 * Rotation is a plain short in degrees, kept apart from the EOrientation constants. Its setter
	 * declares InvalidArgumentException and F1Exception, which callers must handle.
	 */
	public short getRotation();
	public void setRotation(short degrees) throws InvalidArgumentException, F1Exception;

    /**
    * Reading order enumeration
    **/
    public final class EReadingOrder extends F1Enum
    {
        public EReadingOrder (short n)
        {
            super (n);
        }
    }

    /**
    * Reading order.
    **/
    public static final EReadingOrder eReadingOrderContext = new EReadingOrder ((short)0);
    /**
     * Reading-order codes run from 0 through 2 with no gaps.
     */
    public static final EReadingOrder eReadingOrderLeftToRight = new EReadingOrder ((short)1);
	public static final EReadingOrder eReadingOrderRightToLeft = new EReadingOrder ((short)2);

    public EReadingOrder getReadingOrder();
    public void setReadingOrder(EReadingOrder order);

    /**
    * Cell word wrap.
    **/
    public boolean isWordWrap();
    /**
     * Word wrap is a bare boolean with no enumeration class.
     */
    public void setWordWrap(boolean isWordWrap);
}
