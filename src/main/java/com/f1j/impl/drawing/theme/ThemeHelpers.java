/*
 * Converts scheme font and scheme color values between the internal enums and the public API
 * enums, in both directions. Each direction uses a two-way map built once at class load. The
 * API-to-internal maps are reverse views of the internal-to-API ones, so both directions share one
 * pairing. Every converter returns null for null input instead of querying the map.
 */
package com.f1j.impl.drawing.theme;

import com.f1j.drawing.theme.ColorSchemeEntry;
import com.f1j.drawing.theme.ThemeFont;
import com.f1j.impl.drawing.color.SchemeColorValue;
import com.f1j.impl.drawing.font.SchemeFontValue;
import com.f1j.util.TwoWayEnumAndEnumMap;
import com.f1j.util.TwoWayMap;

public class ThemeHelpers
	{
	private static final TwoWayMap<SchemeFontValue, ThemeFont> s_schemeFontImpl2API =
		TwoWayEnumAndEnumMap.makeTwinMap(SchemeFontValue.class, ThemeFont.class);
	private static final TwoWayMap<ThemeFont, SchemeFontValue> s_schemeFontAPI2Impl =
		s_schemeFontImpl2API.reverse();

	private static final TwoWayMap<SchemeColorValue, ColorSchemeEntry> s_schemeColorImpl2API =
		TwoWayEnumAndEnumMap.makeTwinMap(SchemeColorValue.class, ColorSchemeEntry.class);
	private static final TwoWayMap<ColorSchemeEntry, SchemeColorValue> s_schemeColorAPI2Impl =
		s_schemeColorImpl2API.reverse();

	public static ThemeFont schemeFontImpl2API(SchemeFontValue sfv)
		{
		return sfv == null ? null : s_schemeFontImpl2API.get(sfv);
		}

	public static SchemeFontValue schemeFontAPI2Impl(ThemeFont tf)
		{
		return tf == null ? null : s_schemeFontAPI2Impl.get(tf);
		}

	public static ColorSchemeEntry schemeColorImpl2API(SchemeColorValue scv)
		{
		return scv == null ? null : s_schemeColorImpl2API.get(scv);
		}

	public static SchemeColorValue schemeColorAPI2Impl(ColorSchemeEntry cse)
		{
		return cse == null ? null : s_schemeColorAPI2Impl.get(cse);
		}
	}
