/*
 * Describes a color picker: palette groups of colors, an automatic and a default color, and
 * whether arbitrary colors are allowed, with subclasses supplying each of these. getLegalColor
 * maps any requested color onto one the layout permits. Inner API classes expose the layout and
 * each group through the public ColorPickerLayout interfaces. They turn internal colors into
 * public ones with the layout's palette source, and turn public colors back through
 * ColorImpl.fromAPI.
 */
package com.f1j.impl.paint.color;

import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.OfficeColor;
import com.f1j.util.CharBuffer;

public abstract class ColorPickerLayoutImpl
{
    private final API m_api = new API();
    
    public abstract PaletteSource getPaletteSource();
    public abstract PaletteGroupImpl [] getPaletteGroups();
    public abstract int getLayoutWidth();

    public abstract ColorImpl getAutomaticColor();
    public abstract ColorImpl getDefaultColor();

    public abstract boolean allowCustomColor();
    
    /**
     * When custom colors are barred, the search order is: exact equality with the automatic color;
     * then, group by group, an equal color in the group followed by any color with the same RGBA;
     * then the automatic color by RGBA; then the default. An RGBA match in an earlier group wins
     * over an exact match in a later one.
     */
    public final ColorImpl getLegalColor(ColorImpl color)
    {
        ColorImpl defaultColor = getDefaultColor();
        if (allowCustomColor())
        {
            // A null request yields the default color, which may itself be null.
            return color == null ? defaultColor : color;
        }

        ColorImpl autoColor = getAutomaticColor();
        if (autoColor != null && autoColor.equals(color))
        {
            return autoColor;
        }

        // The -1 placeholder is never compared, because every RGBA test below also requires a
        // non-null color.
        int inputRGBA = color == null ? -1 : color.getRGBA(getPaletteSource());
        for (PaletteGroupImpl paletteGroup : getPaletteGroups())
        {
            int matchingIndex = paletteGroup.getMatchingColorIndex(color);
            if (matchingIndex >= 0)
            {
                return paletteGroup.getColors()[matchingIndex];
            }
            // See if we can find a palette color with the same RGBA values
            for (ColorImpl possibleColor : paletteGroup.getColors())
            {
                if (color != null && possibleColor.getRGBA(getPaletteSource()) == inputRGBA)
                {
                    return possibleColor;
                }
            }
        }
        if (autoColor != null && color != null && autoColor.getRGBA(getPaletteSource()) == inputRGBA)
        {
            return autoColor;
        }
        // we couldn't find a palette group which contains the given color, so use the default color.
        return defaultColor;
    }
    
    public final ColorPickerLayout getAPI()
    {
        return m_api;
    }

    public static ColorPickerLayoutImpl fromAPI(ColorPickerLayout colorPickerLayout)
    {
        // The argument must be an object returned by getAPI of some layout; any other
        // ColorPickerLayout implementation makes the cast throw ClassCastException.
        return colorPickerLayout == null ? null : ((API) colorPickerLayout).getColorPickerLayoutImpl();
    }
    
    private class API implements ColorPickerLayout
    {
        ColorPickerLayoutImpl getColorPickerLayoutImpl()
        {
            return ColorPickerLayoutImpl.this;
        }
        
        public ColorPickerLayout.PaletteGroup [] getPaletteGroups()
        {
            // A new public array is built on each call, so callers cannot replace entries of the
            // internal group array.
            ColorPickerLayoutImpl.PaletteGroupImpl [] localPaletteGroups = ColorPickerLayoutImpl.this.getPaletteGroups();
            ColorPickerLayout.PaletteGroup [] paletteGroups = new ColorPickerLayout.PaletteGroup[localPaletteGroups.length];
            for (int i = 0; i < localPaletteGroups.length; i++)
            {
                paletteGroups[i] = localPaletteGroups[i].getAPI();
            }
            return paletteGroups;
        }

        public int getLayoutWidth()
        {
            return ColorPickerLayoutImpl.this.getLayoutWidth();
        }

        public OfficeColor getAutomaticColor()
        {
            ColorImpl automaticColor = ColorPickerLayoutImpl.this.getAutomaticColor();
            return automaticColor == null
                    ? null
                    : automaticColor.getAPI(ColorPickerLayoutImpl.this.getPaletteSource())
                    ;
        }

        public OfficeColor getDefaultColor()
        {
            ColorImpl defaultColor = ColorPickerLayoutImpl.this.getDefaultColor();
            return defaultColor == null
                    ? null
                    : defaultColor.getAPI(ColorPickerLayoutImpl.this.getPaletteSource())
                    ;
        }
        
        public boolean allowCustomColor()
        {
            return ColorPickerLayoutImpl.this.allowCustomColor();
        }

        public OfficeColor getLegalColor(OfficeColor color)
        {
            // The public color is converted in, made legal, and converted back to a new public
            // color.
            ColorImpl legalColor = ColorPickerLayoutImpl.this.getLegalColor(ColorImpl.fromAPI(color));
            return legalColor == null
                    ? null
                    : legalColor.getAPI(ColorPickerLayoutImpl.this.getPaletteSource())
                    ;
        }
    }
    
    /**
     * As a non-static inner class, each group belongs to one layout instance, whose palette source
     * its public view uses to convert colors. The getters hand out the stored arrays themselves,
     * whereas the public view copies them.
     */
    public final class PaletteGroupImpl
    {
        private final CharBuffer m_caption;
        private final ColorImpl [] m_colors;
        private final int [] m_dividerRows;
        private final API m_api = new API(); 
        
        public PaletteGroupImpl(CharBuffer caption, ColorImpl [] colors, int [] dividerRows)
        {
            m_caption = caption;
            m_colors = colors;
            m_dividerRows = dividerRows;
        }
        
        public PaletteGroupImpl(String caption, ColorImpl [] colors, int [] dividerRows)
        {
            this(new CharBuffer(caption), colors, dividerRows); 
        }
        
        public CharBuffer getCaption()
        {
            return m_caption;
        }
        
        public ColorImpl [] getColors()
        {
            return m_colors;
        }
        
        public int [] getDividerRows()
        {
            return m_dividerRows;
        }
        
        /**
         * Returns the first index whose color equals the argument by ColorImpl.equals, or -1 when
         * none does.
         */
        public int getMatchingColorIndex(ColorImpl color)
        {
            for (int colorIndex = 0; colorIndex < m_colors.length; colorIndex++)
            {
                if (m_colors[colorIndex].equals(color))
                {
                    return colorIndex;
                }
            }
            return -1;
        }
        
        public ColorPickerLayout.PaletteGroup getAPI()
        {
            return m_api;
        }
        
        private class API implements ColorPickerLayout.PaletteGroup
        {
            public String getCaption()
            {
                return m_caption.toString();
            }
            
            public OfficeColor [] getColors()
            {
                OfficeColor [] colors = new OfficeColor[m_colors.length];
                for (int i = 0; i < m_colors.length; i++)
                {
                    colors[i] = m_colors[i].getAPI(ColorPickerLayoutImpl.this.getPaletteSource());
                }
                return colors;
            }
            
            public int [] getDividerRows()
            {
                // A copy is returned so callers cannot alter the group's divider rows.
                return m_dividerRows.clone();
            }
            
            public int getMatchingColorIndex(OfficeColor color)
            {
                return PaletteGroupImpl.this.getMatchingColorIndex(ColorImpl.fromAPI(color));
            }
        }
    }
}
