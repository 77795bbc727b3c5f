/*
 * Declares the font part of a cell format: bold, italic, outline, shadow, strikethrough, subscript
 * and superscript flags, plus the font name. It also covers size in twips or points, an underline
 * style, and text color in int, index, automatic or OfficeColor form. EUnderline is a Java enum
 * whose constants carry an accounting flag, and nested EProperty constants identify the font
 * properties.
 */
package com.f1j.paint;

import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.OfficeColor;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

public interface FontFormat extends FormatBase 
{
	// Set the possible values of Underline
	enum EUnderline
	{
		NONE(false),
		SINGLE(false),
		DOUBLE(false),
		SINGLE_ACCOUNTING(true),
		DOUBLE_ACCOUNTING(true);
		
		/**
		 * This flag is true only for SINGLE_ACCOUNTING and DOUBLE_ACCOUNTING; the other three
		 * styles pass false.
		 */
		private final boolean m_isAccounting;
		
		private EUnderline(boolean isAccounting)
		{
			m_isAccounting = isAccounting;
		}
		
		public boolean isAccounting()
		{
			return m_isAccounting;
		}
	}

    /**
    * This class stores the advise connection identifier for
    * a particular property. This guarantees that properties
    * belonging to different UI components are unique in the
    * numbering scheme.
    **/
    public final class EProperty extends FormatBase.EProperty
    {
        /**
         * This class has its own static counter. getNextPosition yields 0, 1, 2 and so on across
         * successive calls, independent of the counters in the other format interfaces.
         */
        private static int m_nCounter = 0;
        @Override
        public int getNextPosition() { return m_nCounter++; }
    }

    /**
    * This identifiers below are used to determine what part of a <c>Format</c>
    * object was changed.
    **/
    public static final EProperty eBold = new EProperty ();
    /**
     * These are built in textual order at interface initialization, beginning with eBold. eCharSet
     * has a property ID but no accessor is declared here.
     */
    public static final EProperty eColor = new EProperty();
    public static final EProperty eItalic = new EProperty ();
    public static final EProperty eName = new EProperty ();
    public static final EProperty eOutline = new EProperty ();
    public static final EProperty eShadow = new EProperty ();
    public static final EProperty eCharSet = new EProperty ();
    public static final EProperty eSize = new EProperty ();
    public static final EProperty eStrikethrough = new EProperty ();
    public static final EProperty eUnderline = new EProperty ();
    public static final EProperty eSubscript = new EProperty ();
    public static final EProperty eSuperscript = new EProperty ();

    public boolean isBold();
    public void setBold(boolean isBold);
    public int getColor();
    public void setColor(int color);
    public int getColorIndex();
    public void setColorIndex(int index);
    public boolean isColorIndex();
    public boolean isColorAuto();
    public void setColorAuto();
    
    public OfficeColor getTextColor();
    public void setTextColor(OfficeColor color);
    
    public boolean isItalic();
    public void setItalic(boolean isItalic);
    public String getName();
    public void setName(String name);
    public boolean isOutline();
    public void setOutline(boolean isOutline);
    public boolean isShadow();
    public void setShadow(boolean isShadow);
    /**
     * A twip is a twentieth of a point, so a 12-point size is 240 twips. Both size setters declare
     * InvalidArgumentException and F1Exception, which callers must handle.
     */
    public int getSizeTwips() ;
    public void setSizeTwips(int point) throws InvalidArgumentException, F1Exception;
    public double getSizePoints();
    public void setSizePoints(double sizePoints) throws InvalidArgumentException, F1Exception;
    public EUnderline getUnderline();
    public void setUnderline(EUnderline eUnderline);
    public boolean isSubscript();
    public void setSubscript(boolean isSubscript);
    public boolean isSuperscript();
    public void setSuperscript(boolean isSuperscript);
    public boolean isStrikethrough();
    public void setStrikethrough(boolean isStrikethrough);

    /**
    * Shorthand underline constants.
    **/
    public static final EUnderline eUnderlineNone = EUnderline.NONE;
    /**
     * Only NONE, SINGLE and DOUBLE get shorthand aliases; the two accounting styles are reached
     * through EUnderline directly.
     */
    public static final EUnderline eUnderlineSingle = EUnderline.SINGLE;
    public static final EUnderline eUnderlineDouble = EUnderline.DOUBLE;
    
    public ColorPickerLayout getTextColorPickerLayout();
}
