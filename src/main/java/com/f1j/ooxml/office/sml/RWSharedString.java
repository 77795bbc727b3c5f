package com.f1j.ooxml.office.sml;

import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.util.CharBuffer;

/**
 * One entry of the shared string table: its text, its index and the fonts added at character
 * positions.
 */
public interface RWSharedString
{
	public CharBuffer getBuf();
	
	public int getIndex();
	
	public boolean isMultiFont();

	public int[] getPositions();
	
	public int findIndexForPosition(int pos);

	/**
	 * Get the font by index
	 * 
	 * @param index
	 * @return The font at the specified index
	 */
	public RWFont getFont(int index);
	
	public void addFont(RWFont font, int pos);

}
