/*
 * Declares the fill settings for drawing objects, adding gradient, texture, picture, opacity and
 * more hatch patterns to the paint-level fill format it extends. Each option is a single
 * F1Enum-based constant that callers pass to the setters and compare against getter results. The
 * m_patterns array gathers the patterns declared here and those inherited from the parent into one
 * ordered table. Implementations must also support clone and copy with a CopyInfo, and refresh
 * colors from a PropertyContainer.
 */
package com.f1j.drawing;

import com.f1j.util.CopyInfo;
import com.f1j.util.F1Enum;

/**
 * Because this extends com.f1j.paint.FillFormat, its constants (EPattern, EType, EProperty and
 * patterns such as ePattern50Percent) are in scope here by simple name, which is how m_patterns
 * can name them unqualified.
 */
public interface FillFormat extends com.f1j.paint.FillFormat
{
	/**
	 * Neither enum class declares a constructor, so each constant below is built through F1Enum's
	 * no-argument constructor and carries no explicit code.
	 */
	public static final class EGradientColor extends F1Enum {}
	public static final class EGradient extends F1Enum {}

	/**
	 * The two color-count constants are the values getGradientColorType can return.
	 */
	public static final EGradientColor eGradientOneColor = new EGradientColor();
	public static final EGradientColor eGradientTwoColors = new EGradientColor();

	/**
	 * These seven style constants are the EGradient values that getGradientStyle returns and
	 * setTwoColorGradient accepts.
	 */
	public static final EGradient eGradientDiagonalDown = new EGradient();
	public static final EGradient eGradientDiagonalUp = new EGradient();
	public static final EGradient eGradientFromCenter = new EGradient();
	public static final EGradient eGradientFromCorner = new EGradient();
	public static final EGradient eGradientFromTile = new EGradient();
	public static final EGradient eGradientHorizontal = new EGradient();
	public static final EGradient eGradientVertical = new EGradient();

	/**
	 * The opacity property key is created with the parent's EProperty no-argument constructor,
	 * matching the getOpacity and setOpacity pair declared below.
	 */
	public static final com.f1j.paint.FillFormat.EProperty eOpacity = new com.f1j.paint.FillFormat.EProperty();

	/**
	 * The 31 pattern constants declared here take the short codes 0x13 through 0x31, each code
	 * used exactly once, so a new pattern must not reuse one of them.
	 */
	public static final com.f1j.paint.FillFormat.EPattern ePattern40Percent = new com.f1j.paint.FillFormat.EPattern((short)0x14);
	public static final com.f1j.paint.FillFormat.EPattern ePattern5Percent = new com.f1j.paint.FillFormat.EPattern((short)0x13);
	public static final com.f1j.paint.FillFormat.EPattern ePattern60Percent = new com.f1j.paint.FillFormat.EPattern((short)0x15);
	public static final com.f1j.paint.FillFormat.EPattern ePattern75Percent = new com.f1j.paint.FillFormat.EPattern((short)0x16);
	public static final com.f1j.paint.FillFormat.EPattern ePattern80Percent = new com.f1j.paint.FillFormat.EPattern((short)0x17);
	public static final com.f1j.paint.FillFormat.EPattern ePattern90Percent = new com.f1j.paint.FillFormat.EPattern((short)0x18);
	public static final com.f1j.paint.FillFormat.EPattern ePatternDashedDownwardDiagonal = new com.f1j.paint.FillFormat.EPattern((short)0x24);
	public static final com.f1j.paint.FillFormat.EPattern ePatternDashedHorizontal = new com.f1j.paint.FillFormat.EPattern((short)0x21);
	public static final com.f1j.paint.FillFormat.EPattern ePatternDashedUpwardDiagonal = new com.f1j.paint.FillFormat.EPattern((short)0x25);
	public static final com.f1j.paint.FillFormat.EPattern ePatternDashedVertical = new com.f1j.paint.FillFormat.EPattern((short)0x20);
	public static final com.f1j.paint.FillFormat.EPattern ePatternDiagonalBrick = new com.f1j.paint.FillFormat.EPattern((short)0x1D);
	public static final com.f1j.paint.FillFormat.EPattern ePatternDivot = new com.f1j.paint.FillFormat.EPattern((short)0x2C);
	public static final com.f1j.paint.FillFormat.EPattern ePatternDottedDiamond = new com.f1j.paint.FillFormat.EPattern((short)0x28);
	public static final com.f1j.paint.FillFormat.EPattern ePatternDottedGrid = new com.f1j.paint.FillFormat.EPattern((short)0x1B);
	public static final com.f1j.paint.FillFormat.EPattern ePatternHorizontalBrick = new com.f1j.paint.FillFormat.EPattern((short)0x1C);
	public static final com.f1j.paint.FillFormat.EPattern ePatternLargeCheckerBoard = new com.f1j.paint.FillFormat.EPattern((short)0x19);
	public static final com.f1j.paint.FillFormat.EPattern ePatternLargeConfetti = new com.f1j.paint.FillFormat.EPattern((short)0x29);
	public static final com.f1j.paint.FillFormat.EPattern ePatternLargeGrid = new com.f1j.paint.FillFormat.EPattern((short)0x1A);
	public static final com.f1j.paint.FillFormat.EPattern ePatternNarrowHorizontal = new com.f1j.paint.FillFormat.EPattern((short)0x1F);
	public static final com.f1j.paint.FillFormat.EPattern ePatternNarrowVertical = new com.f1j.paint.FillFormat.EPattern((short)0x1E);
	public static final com.f1j.paint.FillFormat.EPattern ePatternOutlinedDiamond = new com.f1j.paint.FillFormat.EPattern((short)0x27);
	public static final com.f1j.paint.FillFormat.EPattern ePatternPlaid = new com.f1j.paint.FillFormat.EPattern((short)0x30);
	public static final com.f1j.paint.FillFormat.EPattern ePatternShingle = new com.f1j.paint.FillFormat.EPattern((short)0x2E);
	public static final com.f1j.paint.FillFormat.EPattern ePatternSmallConfetti = new com.f1j.paint.FillFormat.EPattern((short)0x2A);
	public static final com.f1j.paint.FillFormat.EPattern ePatternSolidDiamond = new com.f1j.paint.FillFormat.EPattern((short)0x26);
	public static final com.f1j.paint.FillFormat.EPattern ePatternSphere = new com.f1j.paint.FillFormat.EPattern((short)0x31);
	public static final com.f1j.paint.FillFormat.EPattern ePatternWave = new com.f1j.paint.FillFormat.EPattern((short)0x2D);
	public static final com.f1j.paint.FillFormat.EPattern ePatternWeave = new com.f1j.paint.FillFormat.EPattern((short)0x2F);
	public static final com.f1j.paint.FillFormat.EPattern ePatternWideDownwardDiagonal = new com.f1j.paint.FillFormat.EPattern((short)0x22);
	public static final com.f1j.paint.FillFormat.EPattern ePatternWideUpwardDiagonal = new com.f1j.paint.FillFormat.EPattern((short)0x23);
	public static final com.f1j.paint.FillFormat.EPattern ePatternZigZag = new com.f1j.paint.FillFormat.EPattern((short)0x2B);

	/**
	 * Holds 48 entries: all 31 patterns declared above plus 17 inherited from the parent. They
	 * fall into six groups of eight that share a layout, with two percent fills first in each
	 * group. The array must stay below the constants it names, because a field initializer may not
	 * refer by simple name to a field declared later. The trailing comma adds no element.
	 */
	public static final com.f1j.paint.FillFormat.EPattern m_patterns[] = new com.f1j.paint.FillFormat.EPattern[]
	{
		ePattern5Percent, ePattern50Percent,
		ePatternLightDownwardDiagonal, ePatternLightVertical, ePatternDashedDownwardDiagonal,
		ePatternZigZag, ePatternDivot, ePatternSmallGrid,
		ePattern10Percent, ePattern60Percent, ePatternLightUpwardDiagonal, ePatternLightHorizontal,
		ePatternDashedUpwardDiagonal, ePatternWave, ePatternDottedGrid, ePatternLargeGrid,
		ePattern20Percent, ePattern70Percent, ePatternDarkDownwardDiagonal, ePatternNarrowVertical,
		ePatternDashedHorizontal, ePatternDiagonalBrick, ePatternDottedDiamond, ePatternSmallCheckerBoard,
		ePattern25Percent, ePattern75Percent, ePatternDarkUpwardDiagonal, ePatternNarrowHorizontal,
		ePatternDashedVertical, ePatternHorizontalBrick, ePatternShingle, ePatternLargeCheckerBoard,
		ePattern30Percent, ePattern80Percent, ePatternWideDownwardDiagonal, ePatternDarkVertical,
		ePatternSmallConfetti, ePatternWeave, ePatternTrellis, ePatternOutlinedDiamond,
		ePattern40Percent, ePattern90Percent, ePatternWideUpwardDiagonal, ePatternDarkHorizontal,
		ePatternLargeConfetti, ePatternPlaid, ePatternSphere, ePatternSolidDiamond,
	};

	/**
	 * The three fill types added here stand beside those the parent EType defines, each made with
	 * its no-argument constructor.
	 */
	public static final com.f1j.paint.FillFormat.EType eFillGradient = new com.f1j.paint.FillFormat.EType();

	public static final com.f1j.paint.FillFormat.EType eFillPicture = new com.f1j.paint.FillFormat.EType();

	public static final com.f1j.paint.FillFormat.EType eFillTextured = new com.f1j.paint.FillFormat.EType();

	/**
	 * Unlike the gradient enums, texture values carry an explicit short code passed up to F1Enum.
	 */
	public static final class ETexture extends F1Enum
	{
		/**
		 * Public, so code outside this interface can build further texture values with any short
		 * code.
		 */
		public ETexture(short index) {super(index);}
	}
	/**
	 * The 24 preset textures use the codes 0x41 through 0x58, each exactly once, and their order
	 * here does not follow their codes.
	 */
	public static final ETexture eTextureBouquet = new ETexture((short)0x4c);
	public static final ETexture eTextureCanvas = new ETexture((short)0x4e);
	public static final ETexture eTextureDenim = new ETexture((short)0x4f);
	public static final ETexture eTextureGranite = new ETexture((short)0x48);
	public static final ETexture eTextureMediumWood = new ETexture((short)0x58);
	public static final ETexture eTextureOak = new ETexture((short)0x57);
	public static final ETexture eTexturePapyrus = new ETexture((short)0x4d);
	public static final ETexture eTexturePinkTissuePaper = new ETexture((short)0x4a);
	public static final ETexture eTextureRecycledPaper = new ETexture((short)0x42);
	public static final ETexture eTextureStationery = new ETexture((short)0x44);
	public static final ETexture eTextureWaterDroplets = new ETexture((short)0x51);
	public static final ETexture eTextureWovenMat = new ETexture((short)0x50);
	public static final ETexture eTextureBlueTissuePaper = new ETexture((short)0x49);
	public static final ETexture eTextureBrownMarble = new ETexture((short)0x47);
	public static final ETexture eTextureCork = new ETexture((short)0x55);
	public static final ETexture eTextureFishFossil = new ETexture((short)0x53);
	public static final ETexture eTextureGreenMarble = new ETexture((short)0x45);
	public static final ETexture eTextureNewsprint = new ETexture((short)0x41);
	public static final ETexture eTexturePaperBag = new ETexture((short)0x52);
	public static final ETexture eTextureParchment = new ETexture((short)0x43);
	public static final ETexture eTexturePurpleMesh = new ETexture((short)0x4b);
	public static final ETexture eTextureSand = new ETexture((short)0x54);
	public static final ETexture eTextureWalnut = new ETexture((short)0x56);
	public static final ETexture eTextureWhiteMarble = new ETexture((short)0x46);

	public abstract EGradientColor getGradientColorType();

	/**
	 * Returns a short rather than an enum, the same type as the second argument of
	 * setTwoColorGradient.
	 */
	public abstract short getGradientVariant();

	public abstract EGradient getGradientStyle();

	/**
	 * Gives the gradient angle as a double, separate from the style constant returned by
	 * getGradientStyle.
	 */
	public abstract double getGradientDegree();

	/**
	 * A texture is described either by a preset constant or by a name, and isTextureTypeUser tells
	 * the caller which of the two getters below applies.
	 */
	public abstract ETexture getPresetTexture();

	public abstract String getTextureName();

	public abstract boolean isTextureTypeUser();

	public abstract String getPictureName();

	/**
	 * Opacity is a double, read and written through the eOpacity property paired with setOpacity.
	 */
	public abstract double getOpacity();

	public abstract String getPatternName();

	public abstract void setOpacity(double d);

	public abstract void setPresetTexture(ETexture et);

	/**
	 * Takes a name string instead of an ETexture, the user-defined counterpart of
	 * setPresetTexture.
	 */
	public abstract void setUserTexture(String s);

	/**
	 * Sets the style and the short variant in one call, so both gradient settings change together.
	 */
	public abstract void setTwoColorGradient(EGradient eg, short s);

	public abstract boolean isCustomColorAllowed();

	/**
	 * Both clone and copy take a CopyInfo, so every copy path receives the same copy context.
	 */
	public abstract FillFormat clone(CopyInfo ci);

	/**
	 * Copies the settings from another FillFormat into this one, in contrast to clone, which
	 * returns a new object.
	 */
	public abstract void copy(FillFormat fillformat, CopyInfo ci);

	/**
	 * Declared without modifiers, yet it is still public and abstract like every interface method,
	 * so each implementation must provide it.
	 */
	void updateMSOColors(PropertyContainer propertyContainer);

}
