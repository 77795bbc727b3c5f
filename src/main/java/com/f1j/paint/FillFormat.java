/*
 * Declares the fill part of a cell format: an automatic flag, background and foreground colors, a
 * pattern, a solid or patterned fill type, and visibility. Each color can be read and set either
 * as an int value or through index accessors, and each of the two colors has its own color-picker
 * layout. Nested EProperty constants identify the fill properties, while EPattern and EType supply
 * the pattern and fill-type values.
 */
package com.f1j.paint;

import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.util.F1Enum;
import com.f1j.util.FormatBase;

public interface FillFormat extends FormatBase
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
         * This counter is separate from the ones in the other format interfaces. Each
         * getNextPosition call returns the current value and then increments it.
         */
        private static int m_nCounter = 0;
        @Override
        public int getNextPosition() { return m_nCounter++; }
    }

    /**
    * Fill pattern enumeration
    **/
    public final class EPattern extends F1Enum
    {
        public EPattern (short n)
        {
            super (n);
        }
    }

    /**
    * This identifiers below are used to determine what part of a <c>Format</c>
    * object was changed.
    **/
    public static final EProperty eAuto = new EProperty ();

    /**
     * These constants are constructed in textual order during interface initialization, starting
     * with eAuto above.
     */
    public static final EProperty eBackColor = new EProperty ();
    public static final EProperty eForeColor = new EProperty ();
    public static final EProperty eFillType = new EProperty ();
    public static final EProperty eVisible = new EProperty();

    /**
     * Pattern codes cover each value from 2 through 18 exactly once, and 1 is unused. The
     * constants are listed by name, not in code order.
     */
    public static final EPattern ePattern10Percent = new EPattern ((short)18);
    public static final EPattern ePattern20Percent = new EPattern ((short)17);
    public static final EPattern ePattern25Percent = new EPattern ((short)4);
    public static final EPattern ePattern30Percent = new EPattern ((short)16);
    public static final EPattern ePattern50Percent = new EPattern ((short)2);
    public static final EPattern ePattern70Percent = new EPattern ((short)3);
    public static final EPattern ePatternDarkDownwardDiagonal = new EPattern ((short)7);
    public static final EPattern ePatternDarkHorizontal = new EPattern ((short)5);
    public static final EPattern ePatternDarkUpwardDiagonal = new EPattern ((short)8);
    public static final EPattern ePatternDarkVertical = new EPattern ((short)6);
    public static final EPattern ePatternLightDownwardDiagonal = new EPattern ((short)13);
    public static final EPattern ePatternLightHorizontal = new EPattern ((short)11);
    public static final EPattern ePatternLightUpwardDiagonal = new EPattern ((short)14);
    public static final EPattern ePatternLightVertical = new EPattern ((short)12);
    public static final EPattern ePatternSmallCheckerBoard = new EPattern ((short)9);
    public static final EPattern ePatternSmallGrid = new EPattern ((short)15);
    public static final EPattern ePatternTrellis = new EPattern ((short)10);

    public boolean isAuto();
    public void setAuto(boolean auto);
    public int getBackColor();
    public void setBackColor(int color);
    public int getForeColor();
    public void setForeColor(int color);
    public int getBackColorIndex();
    public void setBackColorIndex(int index);
    public int getForeColorIndex();
    public void setForeColorIndex(int index);
    public EType getType();
    public boolean isBackColorIndex();
    public boolean isForeColorIndex();

    public boolean isSolid();
    public void setSolid();
    public boolean isVisible();
    public void setVisible(boolean visible);
    public EPattern getPattern();
    public void setPattern(EPattern pattern);

    /**
    * Fill type.
    **/
    public final class EType extends F1Enum
    {

    }

    /**
     * EType declares no constructor, so these two constants are built through F1Enum's no-argument
     * constructor and receive no code here.
     */
    public static final EType eFillPatterned = new EType();
    public static final EType eFillSolid = new EType();

    public ColorPickerLayout getForeColorPickerLayout();
    public ColorPickerLayout getBackColorPickerLayout();
}
