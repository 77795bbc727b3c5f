/*
 * Holds a theme's font scheme, with one SchemeFontDef per SchemeFontValue indexed by ordinal, and
 * adds value equality, hashing and cloning on top of ThemeElement's. Entries start null until set.
 * Clone copies the array, so later sets on either copy stay separate, while the SchemeFontDef
 * objects stay shared.
 */
package com.f1j.impl.drawing.theme;

import com.f1j.impl.drawing.font.SchemeFontDef;
import com.f1j.impl.drawing.font.SchemeFontValue;

import java.util.Arrays;

public class FontSchemeImpl extends ThemeElement
{
    @Override
    public boolean equals(Object o)
	{
		// Because classes are compared with getClass, subclasses never compare equal to this
		// class.
		if(o == null || getClass() != o.getClass())
        {
            return false;
        }
        
        FontSchemeImpl other = (FontSchemeImpl)o;
        
        return super.equals(other)
            && Arrays.deepEquals(m_fonts, other.m_fonts);
	}

    @Override
    public int hashCode()
    {
        return super.hashCode()
            ^ Arrays.deepHashCode(m_fonts);
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	final FontSchemeImpl clone = (FontSchemeImpl)super.clone();
    	clone.m_fonts = m_fonts.clone();
    	return clone;
    }
    
    private SchemeFontDef[] m_fonts = new SchemeFontDef[SchemeFontValue.values().length];
    
    public SchemeFontDef getSchemeFontDef(SchemeFontValue entry)
    {
       return m_fonts[entry.ordinal()];
    }
    
    public void setSchemeFontDef(SchemeFontDef font, SchemeFontValue value)
    {
    	m_fonts[value.ordinal()] = font;
    }
}
