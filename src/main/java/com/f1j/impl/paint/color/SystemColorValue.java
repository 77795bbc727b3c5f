/*
 * Lists the Windows system colors, each resolved once at class initialisation to an opaque ARGB
 * int. The live value from a native lookup is used when one is returned, otherwise a built-in
 * default.
 */
package com.f1j.impl.paint.color;

import com.f1j.util.JNIMethods;
import com.f1j.util.enums.IntentionalOrder;

import java.awt.Color;

@IntentionalOrder
public enum SystemColorValue
{
	THREED_DARK_SHADOW( 21, 0x646F71 ), 
	THREED_LIGHT( 22, 0xE2EFF1 ), 
	ACTIVE_BORDER( 10, 0xC8D0D4 ), 
	ACTIVE_CAPTION( 2, 0xE35400 ), 
	APP_WORKSPACE( 12, 0x808080 ), 
	BACKGROUND( 1, 0x984E00 ), 
	BUTTON_FACE( 15, 0xD8E9EC ),
	BUTTON_HIGHLIGHT( 20, 0xFFFFFF ),
	BUTTON_SHADOW( 16, 0x99A8AC ), 
	BUTTON_TEXT( 18, 0x000000 ), 
	CAPTION_TEXT( 9, 0xFFFFFF ), 
	GRADIENT_ACTIVE_CAPTION( 27, 0xFF953D ), 
	GRADIENT_INACTIVE_CAPTION( 28, 0xEBB99D ),
	GRAY_TEXT( 17, 0x99A8AC ), 
	HIGHLIGHT( 13, 0xC56A31 ), 
	HIGHLIGHT_TEXT( 14, 0xFFFFFF ), 
	HOT_LIGHT( 26, 0x800000 ), 
	INACTIVE_BORDER( 11, 0xC8D0D4 ), 
	INACTIVE_CAPTION( 3, 0xDF967A ), 
	INACTIVE_CAPTION_TEXT( 19, 0xF8E4D8 ), 
	INFO_BACKGROUND( 24, 0xE1FFFF ),
	INFO_TEXT( 23, 0x000000 ), 
	MENU( 4, 0xFFFFFF ), 
	MENU_BAR( 30, 0xD8E9EC ), 
	MENU_HIGHLIGHT( 29, 0xC56A31 ), 
	MENU_TEXT( 7, 0x000000 ), 
	SCROLLBAR( 0, 0xC8D0D4 ), 
	WINDOW( 5, 0xFFFFFF ), 
	WINDOW_FRAME( 6, 0x000000 ), 
	WINDOW_TEXT( 8, 0x000000 );
	
	private final int m_rgba;
	
	/**
	 * windowsIndex is the index passed to the native lookup. defaultRGB is an 0xBBGGRR value used
	 * when that lookup returns null.
	 */
	private SystemColorValue( int windowsIndex, int defaultRGB )
	{
		Color color = JNIMethods.getWindowsSystemColor( windowsIndex );		
		// The default is stored blue-green-red, so its outer bytes are swapped: 0x984E00 becomes
		// 0x004E98. Either source then gets alpha 0xFF, giving 0xFF004E98 here.
		m_rgba = (((color != null) ? color.getRGB() : ((defaultRGB & 0xFF) << 16) | (defaultRGB & 0x00FF00) | ((defaultRGB >> 16) & 0xFF)) | (0x0FF << 24));
	}

	int getRGBA()
	{
		return m_rgba;
	}
}
