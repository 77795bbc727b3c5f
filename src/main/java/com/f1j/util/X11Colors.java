/*
 * Holds the standard X11 color names as keys of a string-to-int map, each value packing red, green
 * and blue into the low 24 bits as 0xRRGGBB. The private constructor fills the table once. The
 * single shared instance is built when the class initializes and is reached through getInstance.
 * The two overrides tell the base map how to treat lookups: names match without regard to case,
 * and a miss yields INVALID_COLOR.
 */
package com.f1j.util;

public final class X11Colors extends String2IntMap {

	/**
	 * Returns the miss value for lookups; -1 cannot collide with a real entry because every color
	 * stored below lies in 0x000000..0xffffff and so is non-negative.
	 */
	public int invalidValue() {
		return INVALID_COLOR;
	}

	public static final int INVALID_COLOR = -1; 
	
	/**
	 * Declares lookups case-insensitive; every key below is stored in upper case with no spaces,
	 * so "AliceBlue" is meant to reach the ALICEBLUE entry.
	 */
	public boolean isCaseSensitive() {
		return false;
	}

	/**
	 * Private so that s_theOne stays the only instance; the table is filled once here and nothing
	 * else in this class adds entries after construction.
	 */
	private X11Colors() {
		put("ALICEBLUE", 0xf0f8ff);
		put("ANTIQUEWHITE", 0xfaebd7);
		// AQUA and CYAN share the value 0x00ffff, as FUCHSIA and MAGENTA share 0xff00ff, so a
		// value does not identify a single name.
		put("AQUA", 0x00ffff);
		put("AQUAMARINE", 0x7fffd4);
		put("AZURE", 0xf0ffff);
		put("BEIGE", 0xf5f5dc);
		put("BISQUE", 0xffe4c4);
		put("BLACK", 0x000000);
		put("BLANCHEDALMOND", 0xffebcd);
		put("BLUE", 0x0000ff);
		put("BLUEVIOLET", 0x8a2be2);
		put("BROWN", 0xa52a2a);
		put("BURLYWOOD", 0xdeb887);
		put("CADETBLUE", 0x5f9ea0);
		put("CHARTREUSE", 0x7fff00);
		put("CHOCOLATE", 0xd2691e);
		put("CORAL", 0xff7f50);
		put("CORNFLOWERBLUE", 0x6495ed);
		put("CORNSILK", 0xfff8dc);
		put("CRIMSON", 0xdc143c);
		put("CYAN", 0x00ffff);
		put("DARKBLUE", 0x00008b);
		put("DARKCYAN", 0x008b8b);
		put("DARKGOLDENROD", 0xb8860b);
		put("DARKGRAY", 0xa9a9a9);
		put("DARKGREEN", 0x006400);
		put("DARKKHAKI", 0xbdb76b);
		put("DARKMAGENTA", 0x8b008b);
		put("DARKOLIVEGREEN", 0x556b2f);
		put("DARKORANGE", 0xff8c00);
		put("DARKORCHID", 0x9932cc);
		put("DARKRED", 0x8b0000);
		put("DARKSALMON", 0xe9967a);
		put("DARKSEAGREEN", 0x8fbc8f);
		put("DARKSLATEBLUE", 0x483d8b);
		put("DARKSLATEGRAY", 0x2f4f4f);
		put("DARKTURQUOISE", 0x00ced1);
		put("DARKVIOLET", 0x9400d3);
		put("DEEPPINK", 0xff1493);
		put("DEEPSKYBLUE", 0x00bfff);
		put("DIMGRAY", 0x696969);
		put("DODGERBLUE", 0x1e90ff);
		put("FIREBRICK", 0xb22222);
		put("FLORALWHITE", 0xfffaf0);
		put("FORESTGREEN", 0x228b22);
		put("FUCHSIA", 0xff00ff);
		put("GAINSBORO", 0xdcdcdc);
		put("GHOSTWHITE", 0xf8f8ff);
		put("GOLD", 0xffd700);
		put("GOLDENROD", 0xdaa520);
		put("GRAY", 0x808080);
		put("GREEN", 0x008000);
		put("GREENYELLOW", 0xadff2f);
		put("HONEYDEW", 0xf0fff0);
		put("HOTPINK", 0xff69b4);
		put("INDIANRED", 0xcd5c5c);
		put("INDIGO", 0x4b0082);
		put("IVORY", 0xfffff0);
		put("KHAKI", 0xf0e68c);
		put("LAVENDER", 0xe6e6fa);
		put("LAVENDERBLUSH", 0xfff0f5);
		put("LAWNGREEN", 0x7cfc00);
		put("LEMONCHIFFON", 0xfffacd);
		put("LIGHTBLUE", 0xadd8e6);
		put("LIGHTCORAL", 0xf08080);
		put("LIGHTCYAN", 0xe0ffff);
		put("LIGHTGOLDENRODYELLOW", 0xfafad2);
		put("LIGHTGREEN", 0x90ee90);
		// The table spells this one LIGHTGREY, unlike the GRAY spellings elsewhere, so a lookup of
		// "LIGHTGRAY" finds no entry here and returns INVALID_COLOR.
		put("LIGHTGREY", 0xd3d3d3);
		put("LIGHTPINK", 0xffb6c1);
		put("LIGHTSALMON", 0xffa07a);
		put("LIGHTSEAGREEN", 0x20b2aa);
		put("LIGHTSKYBLUE", 0x87cefa);
		put("LIGHTSLATEGRAY", 0x778899);
		put("LIGHTSTEELBLUE", 0xb0c4de);
		put("LIGHTYELLOW", 0xffffe0);
		put("LIME", 0x00ff00);
		put("LIMEGREEN", 0x32cd32);
		put("LINEN", 0xfaf0e6);
		put("MAGENTA", 0xff00ff);
		put("MAROON", 0x800000);
		put("MEDIUMAQUAMARINE", 0x66cdaa);
		put("MEDIUMBLUE", 0x0000cd);
		put("MEDIUMORCHID", 0xba55d3);
		put("MEDIUMPURPLE", 0x9370db);
		put("MEDIUMSEAGREEN", 0x3cb371);
		put("MEDIUMSLATEBLUE", 0x7b68ee);
		put("MEDIUMSPRINGGREEN", 0x00fa9a);
		put("MEDIUMTURQUOISE", 0x48d1cc);
		put("MEDIUMVIOLETRED", 0xc71585);
		put("MIDNIGHTBLUE", 0x191970);
		put("MINTCREAM", 0xf5fffa);
		put("MISTYROSE", 0xffe4e1);
		put("MOCCASIN", 0xffe4b5);
		put("NAVAJOWHITE", 0xffdead);
		put("NAVY", 0x000080);
		put("OLDLACE", 0xfdf5e6);
		put("OLIVE", 0x808000);
		put("OLIVEDRAB", 0x6b8e23);
		put("ORANGE", 0xffa500);
		put("ORANGERED", 0xff4500);
		put("ORCHID", 0xda70d6);
		put("PALEGOLDENROD", 0xeee8aa);
		put("PALEGREEN", 0x98fb98);
		put("PALETURQUOISE", 0xafeeee);
		put("PALEVIOLETRED", 0xdb7093);
		put("PAPAYAWHIP", 0xffefd5);
		put("PEACHPUFF", 0xffdab9);
		put("PERU", 0xcd853f);
		put("PINK", 0xffc0cb);
		put("PLUM", 0xdda0dd);
		put("POWDERBLUE", 0xb0e0e6);
		put("PURPLE", 0x800080);
		put("RED", 0xff0000);
		put("ROSYBROWN", 0xbc8f8f);
		put("ROYALBLUE", 0x4169e1);
		put("SADDLEBROWN", 0x8b4513);
		put("SALMON", 0xfa8072);
		put("SANDYBROWN", 0xf4a460);
		put("SEAGREEN", 0x2e8b57);
		put("SEASHELL", 0xfff5ee);
		put("SIENNA", 0xa0522d);
		put("SILVER", 0xc0c0c0);
		put("SKYBLUE", 0x87ceeb);
		put("SLATEBLUE", 0x6a5acd);
		put("SLATEGRAY", 0x708090);
		put("SNOW", 0xfffafa);
		put("SPRINGGREEN", 0x00ff7f);
		put("STEELBLUE", 0x4682b4);
		put("TAN", 0xd2b48c);
		put("TEAL", 0x008080);
		put("THISTLE", 0xd8bfd8);
		put("TOMATO", 0xff6347);
		put("TURQUOISE", 0x40e0d0);
		put("VIOLET", 0xee82ee);
		put("WHEAT", 0xf5deb3);
		put("WHITE", 0xffffff);
		put("WHITESMOKE", 0xf5f5f5);
		put("YELLOW", 0xffff00);
		put("YELLOWGREEN", 0x9acd32);
	}

	public static X11Colors getInstance() {
		return s_theOne;
	}

	/**
	 * Initialized during static class initialization, before any getInstance call can return, so
	 * callers never see null.
	 */
	private static final X11Colors s_theOne = new X11Colors();
}
