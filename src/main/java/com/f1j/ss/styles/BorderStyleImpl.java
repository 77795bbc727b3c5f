/*
 * Pairs each internal border style with its public EStyle and maps back again through an EnumMap
 * built once from every constant.
 */
package com.f1j.ss.styles;

import com.f1j.ss.BorderFormat.EStyle;
import com.f1j.util.enums.IntentionalOrder;

import java.util.EnumMap;
import java.util.Map;

@IntentionalOrder
public enum BorderStyleImpl {
	NONE(EStyle.NONE),
	THIN(EStyle.THIN),
	MEDIUM(EStyle.MEDIUM),
	DASHED(EStyle.DASHED),
	DOTTED(EStyle.DOTTED),
	THICK(EStyle.THICK),
	DOUBLE(EStyle.DOUBLE),
	HAIR(EStyle.HAIR),
	MEDIUM_DASHED(EStyle.MEDIUM_DASHED),
	DASH_DOT(EStyle.DASH_DOT),
	MEDIUM_DASH_DOT(EStyle.MEDIUM_DASH_DOT),
	DASH_DOT_DOT(EStyle.DASH_DOT_DOT),
	MEDIUM_DASH_DOT_DOT(EStyle.MEDIUM_DASH_DOT_DOT),
	SLANTED_DASH_DOT(EStyle.SLANTED_DASH_DOT);
	
	private final EStyle m_api;
	private BorderStyleImpl(EStyle api) {
		m_api = api;
	}
	
	public EStyle getAPI() {
		return m_api;
	}
	
	/**
	 * Filled in the static block rather than the constructor, because the map is still null while
	 * the constants are being built.
	 */
	private static final Map<EStyle, BorderStyleImpl> s_apiMap =
		new EnumMap<EStyle, BorderStyleImpl>(EStyle.class);
	
	static {
		for (BorderStyleImpl value : BorderStyleImpl.values()) {
			s_apiMap.put(value.getAPI(), value);
		}
	}
	
	/**
	 * Returns null for null or for an EStyle no constant maps to.
	 */
	public static BorderStyleImpl fromAPI(EStyle style) {
		return s_apiMap.get(style);
	}
}
