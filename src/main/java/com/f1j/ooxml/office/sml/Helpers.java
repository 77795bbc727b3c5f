/*
 * Adds to the shared spreadsheet helpers a two-way table between the twelve theme colour slots and
 * their indices 0 to 11, so a colour index can be turned into a scheme colour and back. Light
 * colours come before dark ones, e.g. index 0 is LIGHT_1 and index 3 is DARK_2.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.impl.drawing.color.SchemeColorValue;
import com.f1j.util.TwoWayEnumMap;
import com.f1j.util.TwoWayMap;

public class Helpers extends com.f1j.ss.Helpers
{
	public static final TwoWayMap<SchemeColorValue, Integer> s_schemeColorToIndexMap;
	static
	{
		s_schemeColorToIndexMap = new TwoWayEnumMap<SchemeColorValue, Integer>(SchemeColorValue.class)
				.add(SchemeColorValue.LIGHT_1, 0)
				.add(SchemeColorValue.DARK_1, 1)
				.add(SchemeColorValue.LIGHT_2, 2)
				.add(SchemeColorValue.DARK_2, 3)
				.add(SchemeColorValue.ACCENT_1, 4)
				.add(SchemeColorValue.ACCENT_2, 5)
				.add(SchemeColorValue.ACCENT_3, 6)
				.add(SchemeColorValue.ACCENT_4, 7)
				.add(SchemeColorValue.ACCENT_5, 8)
				.add(SchemeColorValue.ACCENT_6, 9)
				.add(SchemeColorValue.HYPERLINK, 10)
				.add(SchemeColorValue.FOLLOWED_HYPERLINK, 11)
				;
	}
	
}
