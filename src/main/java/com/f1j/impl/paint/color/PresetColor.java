/*
 * Named color whose RGB comes from a PresetColorValue. It behaves as an RGBColor but keeps the
 * value, so equality, hashing, copies and the public-facing form stay tied to the preset and not
 * only to its RGB. getAPI wraps the value in PhantomAPIPresetColor, whose registered factory maps
 * it back to a PresetColor, so a round trip through the public form keeps the preset.
 */
package com.f1j.impl.paint.color;

import com.f1j.paint.color.OfficeColor;

/**
 * Mapping of pre-defined colors (red, gray, ...).
 */
public class PresetColor extends RGBColor
{
	/**
	 * Shared instances, one for each preset constant listed here. Each is created once when the
	 * class initializes, through the one-argument constructor, so all of them carry a null
	 * transform. Colors compare by value, so a freshly built PresetColor for the same value equals
	 * the matching constant whenever super.equals also agrees. Callers therefore need not reuse
	 * these instances to get equality.
	 */
	public final static PresetColor aliceBlue = new PresetColor(PresetColorValue.ALICE_BLUE);
	public final static PresetColor antiqueWhite = new PresetColor(PresetColorValue.ANTIQUE_WHITE);
	public final static PresetColor aqua = new PresetColor(PresetColorValue.AQUA);
	public final static PresetColor aquamarine = new PresetColor(PresetColorValue.AQUAMARINE);
	public final static PresetColor azure = new PresetColor(PresetColorValue.AZURE);
	public final static PresetColor beige = new PresetColor(PresetColorValue.BEIGE);
	public final static PresetColor bisque = new PresetColor(PresetColorValue.BISQUE);
	public final static PresetColor black = new PresetColor(PresetColorValue.BLACK);
	public final static PresetColor blanchedAlmond = new PresetColor(PresetColorValue.BLANCHED_ALMOND);
	public final static PresetColor blue = new PresetColor(PresetColorValue.BLUE);
	public final static PresetColor blueViolet = new PresetColor(PresetColorValue.BLUE_VIOLET);
	public final static PresetColor brown = new PresetColor(PresetColorValue.BROWN);
	public final static PresetColor burlyWood = new PresetColor(PresetColorValue.BURLY_WOOD);
	public final static PresetColor cadetBlue = new PresetColor(PresetColorValue.CADET_BLUE);
	public final static PresetColor chartreuse = new PresetColor(PresetColorValue.CHARTREUSE);
	public final static PresetColor chocolate = new PresetColor(PresetColorValue.CHOCOLATE);
	public final static PresetColor coral = new PresetColor(PresetColorValue.CORAL);
	public final static PresetColor cornflowerBlue = new PresetColor(PresetColorValue.CORNFLOWER_BLUE);
	public final static PresetColor cornsilk = new PresetColor(PresetColorValue.CORNSILK);
	public final static PresetColor crimson = new PresetColor(PresetColorValue.CRIMSON);
	public final static PresetColor cyan = new PresetColor(PresetColorValue.CYAN);
	public final static PresetColor darkBlue = new PresetColor(PresetColorValue.DARK_BLUE);
	public final static PresetColor darkCyan = new PresetColor(PresetColorValue.DARK_CYAN);
	public final static PresetColor darkGoldenrod = new PresetColor(PresetColorValue.DARK_GOLDENROD);
	public final static PresetColor darkGray = new PresetColor(PresetColorValue.DARK_GRAY);
	public final static PresetColor darkGreen = new PresetColor(PresetColorValue.DARK_GREEN);
	public final static PresetColor darkKhaki = new PresetColor(PresetColorValue.DARK_KHAKI);
	public final static PresetColor darkMagenta = new PresetColor(PresetColorValue.DARK_MAGENTA);
	public final static PresetColor darkOliveGreen = new PresetColor(PresetColorValue.DARK_OLIVE_GREEN);
	public final static PresetColor darkOrange = new PresetColor(PresetColorValue.DARK_ORANGE);
	public final static PresetColor darkOrchid = new PresetColor(PresetColorValue.DARK_ORCHID);
	public final static PresetColor darkRed = new PresetColor(PresetColorValue.DARK_RED);
	public final static PresetColor darkSalmon = new PresetColor(PresetColorValue.DARK_SALMON);
	public final static PresetColor darkSeaGreen = new PresetColor(PresetColorValue.DARK_SEA_GREEN);
	public final static PresetColor darkSlateBlue = new PresetColor(PresetColorValue.DARK_SLATE_BLUE);
	public final static PresetColor darkSlateGray = new PresetColor(PresetColorValue.DARK_SLATE_GRAY);
	public final static PresetColor darkTurquoise = new PresetColor(PresetColorValue.DARK_TURQUOISE);
	public final static PresetColor darkViolet = new PresetColor(PresetColorValue.DARK_VIOLET);
	public final static PresetColor deepPink = new PresetColor(PresetColorValue.DEEP_PINK);
	public final static PresetColor deepSkyBlue = new PresetColor(PresetColorValue.DEEP_SKY_BLUE);
	public final static PresetColor dimGray = new PresetColor(PresetColorValue.DIM_GRAY);
	public final static PresetColor dodgerBlue = new PresetColor(PresetColorValue.DODGER_BLUE);
	public final static PresetColor firebrick = new PresetColor(PresetColorValue.FIREBRICK);
	public final static PresetColor floralWhite = new PresetColor(PresetColorValue.FLORAL_WHITE);
	public final static PresetColor forestGreen = new PresetColor(PresetColorValue.FOREST_GREEN);
	public final static PresetColor fuchsia = new PresetColor(PresetColorValue.FUCHSIA);
	public final static PresetColor gainsboro = new PresetColor(PresetColorValue.GAINSBORO);
	public final static PresetColor ghostWhite = new PresetColor(PresetColorValue.GHOST_WHITE);
	public final static PresetColor gold = new PresetColor(PresetColorValue.GOLD);
	public final static PresetColor goldenrod = new PresetColor(PresetColorValue.GOLDENROD);
	public final static PresetColor gray = new PresetColor(PresetColorValue.GRAY);
	public final static PresetColor green = new PresetColor(PresetColorValue.GREEN);
	public final static PresetColor greenYellow = new PresetColor(PresetColorValue.GREEN_YELLOW);
	public final static PresetColor honeydew = new PresetColor(PresetColorValue.HONEYDEW);
	public final static PresetColor hotPink = new PresetColor(PresetColorValue.HOT_PINK);
	public final static PresetColor indianRed = new PresetColor(PresetColorValue.INDIAN_RED);
	public final static PresetColor indigo = new PresetColor(PresetColorValue.INDIGO);
	public final static PresetColor ivory = new PresetColor(PresetColorValue.IVORY);
	public final static PresetColor khaki = new PresetColor(PresetColorValue.KHAKI);
	public final static PresetColor lavender = new PresetColor(PresetColorValue.LAVENDER);
	public final static PresetColor lavenderBlush = new PresetColor(PresetColorValue.LAVENDER_BLUSH);
	public final static PresetColor lawnGreen = new PresetColor(PresetColorValue.LAWN_GREEN);
	public final static PresetColor lemonChiffon = new PresetColor(PresetColorValue.LEMON_CHIFFON);
	public final static PresetColor lightBlue = new PresetColor(PresetColorValue.LIGHT_BLUE);
	public final static PresetColor lightCoral = new PresetColor(PresetColorValue.LIGHT_CORAL);
	public final static PresetColor lightCyan = new PresetColor(PresetColorValue.LIGHT_CYAN);
	public final static PresetColor lightGoldenrodYellow = new PresetColor(PresetColorValue.LIGHT_GOLDENROD_YELLOW);
	public final static PresetColor lightGreen = new PresetColor(PresetColorValue.LIGHT_GREEN);
	public final static PresetColor lightGray = new PresetColor(PresetColorValue.LIGHT_GRAY);
	public final static PresetColor lightPink = new PresetColor(PresetColorValue.LIGHT_PINK);
	public final static PresetColor lightSalmon = new PresetColor(PresetColorValue.LIGHT_SALMON);
	public final static PresetColor lightSeaGreen = new PresetColor(PresetColorValue.LIGHT_SEA_GREEN);
	public final static PresetColor lightSkyBlue = new PresetColor(PresetColorValue.LIGHT_SKY_BLUE);
	public final static PresetColor lightSlateGray = new PresetColor(PresetColorValue.LIGHT_SLATE_GRAY);
	public final static PresetColor lightSteelBlue = new PresetColor(PresetColorValue.LIGHT_STEEL_BLUE);
	public final static PresetColor lightYellow = new PresetColor(PresetColorValue.LIGHT_YELLOW);
	public final static PresetColor lime = new PresetColor(PresetColorValue.LIME);
	public final static PresetColor limeGreen = new PresetColor(PresetColorValue.LIME_GREEN);
	public final static PresetColor linen = new PresetColor(PresetColorValue.LINEN);
	public final static PresetColor magenta = new PresetColor(PresetColorValue.MAGENTA);
	public final static PresetColor maroon = new PresetColor(PresetColorValue.MAROON);
	public final static PresetColor mediumAquamarine = new PresetColor(PresetColorValue.MEDIUM_AQUAMARINE);
	public final static PresetColor mediumBlue = new PresetColor(PresetColorValue.MEDIUM_BLUE);
	public final static PresetColor mediumOrchid = new PresetColor(PresetColorValue.MEDIUM_ORCHID);
	public final static PresetColor mediumPurple = new PresetColor(PresetColorValue.MEDIUM_PURPLE);
	public final static PresetColor mediumSeaGreen = new PresetColor(PresetColorValue.MEDIUM_SEA_GREEN);
	public final static PresetColor mediumSlateBlue = new PresetColor(PresetColorValue.MEDIUM_SLATE_BLUE);
	public final static PresetColor mediumSpringGreen = new PresetColor(PresetColorValue.MEDIUM_SPRING_GREEN);
	public final static PresetColor mediumTurquoise = new PresetColor(PresetColorValue.MEDIUM_TURQUOISE);
	public final static PresetColor mediumVioletRed = new PresetColor(PresetColorValue.MEDIUM_VIOLET_RED);
	public final static PresetColor midnightBlue = new PresetColor(PresetColorValue.MIDNIGHT_BLUE);
	public final static PresetColor mintCream = new PresetColor(PresetColorValue.MINT_CREAM);
	public final static PresetColor mistyRose = new PresetColor(PresetColorValue.MISTY_ROSE);
	public final static PresetColor moccasin = new PresetColor(PresetColorValue.MOCCASIN);
	public final static PresetColor navajoWhite = new PresetColor(PresetColorValue.NAVAJO_WHITE);
	public final static PresetColor navy = new PresetColor(PresetColorValue.NAVY);
	public final static PresetColor oldLace = new PresetColor(PresetColorValue.OLD_LACE);
	public final static PresetColor olive = new PresetColor(PresetColorValue.OLIVE);
	public final static PresetColor oliveDrab = new PresetColor(PresetColorValue.OLIVE_DRAB);
	public final static PresetColor orange = new PresetColor(PresetColorValue.ORANGE);
	public final static PresetColor orangeRed = new PresetColor(PresetColorValue.ORANGE_RED);
	public final static PresetColor orchid = new PresetColor(PresetColorValue.ORCHID);
	public final static PresetColor paleGoldenrod = new PresetColor(PresetColorValue.PALE_GOLDENROD);
	public final static PresetColor paleGreen = new PresetColor(PresetColorValue.PALE_GREEN);
	public final static PresetColor paleTurquoise = new PresetColor(PresetColorValue.PALE_TURQUOISE);
	public final static PresetColor paleVioletRed = new PresetColor(PresetColorValue.PALE_VIOLET_RED);
	public final static PresetColor papayaWhip = new PresetColor(PresetColorValue.PAPAYA_WHIP);
	public final static PresetColor peachPuff = new PresetColor(PresetColorValue.PEACH_PUFF);
	public final static PresetColor peru = new PresetColor(PresetColorValue.PERU);
	public final static PresetColor pink = new PresetColor(PresetColorValue.PINK);
	public final static PresetColor plum = new PresetColor(PresetColorValue.PLUM);
	public final static PresetColor powderBlue = new PresetColor(PresetColorValue.POWDER_BLUE);
	public final static PresetColor purple = new PresetColor(PresetColorValue.PURPLE);
	public final static PresetColor red = new PresetColor(PresetColorValue.RED);
	public final static PresetColor rosyBrown = new PresetColor(PresetColorValue.ROSY_BROWN);
	public final static PresetColor royalBlue = new PresetColor(PresetColorValue.ROYAL_BLUE);
	public final static PresetColor saddleBrown = new PresetColor(PresetColorValue.SADDLE_BROWN);
	public final static PresetColor salmon = new PresetColor(PresetColorValue.SALMON);
	public final static PresetColor sandyBrown = new PresetColor(PresetColorValue.SANDY_BROWN);
	public final static PresetColor seaGreen = new PresetColor(PresetColorValue.SEA_GREEN);
	public final static PresetColor seaShell = new PresetColor(PresetColorValue.SEA_SHELL);
	public final static PresetColor sienna = new PresetColor(PresetColorValue.SIENNA);
	public final static PresetColor silver = new PresetColor(PresetColorValue.SILVER);
	public final static PresetColor skyBlue = new PresetColor(PresetColorValue.SKY_BLUE);
	public final static PresetColor slateBlue = new PresetColor(PresetColorValue.SLATE_BLUE);
	public final static PresetColor slateGray = new PresetColor(PresetColorValue.SLATE_GRAY);
	public final static PresetColor snow = new PresetColor(PresetColorValue.SNOW);
	public final static PresetColor springGreen = new PresetColor(PresetColorValue.SPRING_GREEN);
	public final static PresetColor steelBlue = new PresetColor(PresetColorValue.STEEL_BLUE);
	public final static PresetColor tan = new PresetColor(PresetColorValue.TAN);
	public final static PresetColor teal = new PresetColor(PresetColorValue.TEAL);
	public final static PresetColor thistle = new PresetColor(PresetColorValue.THISTLE);
	public final static PresetColor tomato = new PresetColor(PresetColorValue.TOMATO);
	public final static PresetColor turquoise = new PresetColor(PresetColorValue.TURQUOISE);
	public final static PresetColor violet = new PresetColor(PresetColorValue.VIOLET);
	public final static PresetColor wheat = new PresetColor(PresetColorValue.WHEAT);
	public final static PresetColor white = new PresetColor(PresetColorValue.WHITE);
	public final static PresetColor whiteSmoke = new PresetColor(PresetColorValue.WHITE_SMOKE);
	public final static PresetColor yellow = new PresetColor(PresetColorValue.YELLOW);
	public final static PresetColor yellowGreen = new PresetColor(PresetColorValue.YELLOW_GREEN);

	/**
	 * The preset the RGB was taken from. equals compares it by identity, and clone and getAPI pass
	 * it on unchanged.
	 */
	private final PresetColorValue m_value;

	public PresetColor(PresetColorValue value)
	{
		this(value, null);
	}

	/**
	 * The value's RGB becomes the base color of the RGBColor, and the transform is passed along as
	 * given. value must not be null, because getRGB is called on it before anything else.
	 */
	public PresetColor(PresetColorValue value, TransformModel transform)
	{
		super(value.getRGB(), transform);
		this.m_value = value;
	}

	public PresetColorValue getValue()
	{
		return m_value;
	}

	/**
	 * The copy keeps the preset value, so a transformed copy still reports the same preset through
	 * getValue and getAPI.
	 */
	protected @Override ColorImpl clone(TransformModel transform)
	{
		return new PresetColor(m_value, transform);
	}

	/**
	 * Both super.equals and the same value instance are required, and the cast relies on
	 * super.equals having accepted o first. Two colors with the same RGB but different preset
	 * values are therefore unequal.
	 */
	public @Override boolean equals(Object o)
	{
		return super.equals(o) && m_value == ((PresetColor)o).m_value;
	}

	/**
	 * XOR mixes the value's hash into the RGBColor hash. Equal objects share both parts, so their
	 * hashes match.
	 */
	public @Override int hashCode()
	{
		return super.hashCode() ^ m_value.hashCode();
	}

	/**
	 * The preset value is printed first, then the RGBColor state that super supplies.
	 */
	public @Override String toString()
	{
		return "PresetColor(m_value=" + m_value + ") : " + super.toString();
	}
	
	/**
	 * The palette source is not used, because a preset's public form depends only on its value.
	 * Each call builds a new PhantomAPIPresetColor, and those compare equal through their shared
	 * value.
	 */
	@Override
	public OfficeColor getAPI(PaletteSource paletteSource)
	{
		return new PhantomAPIPresetColor(m_value);
	}
}
