/*
 * Contract for a disposable shared-string table: strings go in as character buffers, optionally
 * with fonts and their extents, each add returns an int, and entries come back by index or as a
 * list.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.util.CharBuffer;
import com.f1j.util.Disposable;

import java.util.List;

public interface RWSharedStrings extends Disposable
{
	int add(CharBuffer buf);

	int add(CharBuffer buf, List<RWFont> fonts, List<Integer> fontExtents);
	
	int addIfNew(CharBuffer buf);

	int addIfNew(CharBuffer buf, List<RWFont> fonts, List<Integer> fontExtents);
	
	int getCount();
	
	int getUniqueCount();
	
	RWFont createRWFont();

	//Table operations
	
	RWSharedString getSharedString(int index);
	
	List<RWSharedString> getSharedStrings();
}
