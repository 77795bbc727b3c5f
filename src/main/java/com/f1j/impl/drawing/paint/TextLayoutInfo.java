package com.f1j.impl.drawing.paint;

import com.f1j.util.CharBuffer;
import com.f1j.util.CharIterator;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;

import java.text.BreakIterator;
import java.util.Arrays;

public class TextLayoutInfo extends LocaleObj {
	protected static final boolean s_bUseUpperLowerCaseBidiTesting = false;

	// lower 4 bits of layout info hold the bidirectional embedding level
	public static final int kBidiEmbeddedLevel = 0x0f;
	public static final int kBidiEmbeddedLevelRTL = 1;

	public static final int kBidiOverride = 0x10;

	// bidi character type bits

	public static final int kBidiCharType = 0x3fe0; // mask of the type bits

	public static final int kBidiLeftToRightChar = 0x20; // leftToRightChar
															// (L)
	public static final int kBidiRightToLeftChar = 0x40; // rightToLeftChar (R)

	public static final int kBidiTypeStrong = kBidiLeftToRightChar
			| kBidiRightToLeftChar; // L|R

	public static final int kBidiEuroNumChar = 0x80; // EN
	public static final int kBidiArabicNumChar = 0x100; // AN
	public static final int kBidiArabicNumSepChar = 0x200; // Arabic number separator
	public static final int kBidiEuroNumSepChar = 0x400; // ES
	public static final int kBidiEuroNumTermChar = 0x800; // ET
	public static final int kBidiCommonNumSepChar = 0x1000; // CS
	public static final int kBidiTypeWeak = kBidiEuroNumChar | kBidiArabicNumChar
			| kBidiArabicNumSepChar | kBidiEuroNumSepChar | kBidiEuroNumTermChar
			| kBidiCommonNumSepChar;

	public static final int kBidiBlockSepChar = 0x2000; // B
	/**
	 * This bit and the ones above it lie outside kBidiCharType, so they do not appear in the
	 * masked type.
	 */
	public static final int kBidiSegmentSepChar = 0x4000; // S
	public static final int kBidiTypeSeparator = kBidiBlockSepChar
			| kBidiSegmentSepChar;
	public static final int kBidiWhiteSpaceChar = 0x8000; // WS
	public static final int kBidiNeutralChar = 0; // All other characters (NTR)
	public static final int kBidiArabicChar = 0x10000; // Arabic letter
	public static final int kLeadingChar = 0x20000;
	public static final int kFollowingChar = 0x40000;
	public static final int kOverflowChar = 0x80000;
	public static final int kWhiteSpaceChar = 0x100000;
	public static final int kCombiningChar = 0x200000; // combining mark
	public static final int kDoubleCombiningChar = 0x400000; // combining mark
																// spanning two
																// chars

	public static final int kStrongRotatingChar = 0x00800000; // always rotated
																// in vertical
																// text
	public static final int kStrongUprightChar = 0x01000000; // always upright
																// in vertical
																// text

	// flags set while laying out text
	public static final int kRotateThisChar = 0x02000000;
	/**
	 * This is set for Thai and Lao. It makes getTextLayoutInfo run the Java line break iterator
	 * over the whole buffer.
	 */
	public static final int kUseJavaBreakIterator = 0x04000000;
	public static final int kNeedsDigitSubstitution = 0x08000000;

	// summary flags set on layoutInfo[0]
	public static final int kHasBidiText = 0x10000000;
	public static final int kHasDigits = 0x20000000;
	public static final int kIsPureRightToLeft = 0x40000000;
	/**
	 * This is the sign bit, so an entry with this flag set is a negative int.
	 */
	public static final int kHasStrongRotatingOrUpright = 0x80000000;

	// per-block layout tables of 256 chars, built on first use; entry 256
	// holds a checksum
	private static int[][] s_textLayoutInfo = new int[256][];

	public static final char s_chLRE = '\u202a'; // left-to-right embedding
	public static final char s_chRLE = '\u202b'; // right-to-left embedding
	public static final char s_chLRO = '\u202d'; // left-to-right override
	public static final char s_chRLO = '\u202e'; // right-to-left override
	public static final char s_chPDF = '\u202c'; // pop directional format

	public static final char s_chLRM = '\u200e'; // left-to-right mark
	public static final char s_chRLM = '\u200f'; // right-to-left mark

	// values used in resolveContextReadingOrder
	public static final short eReadingOrderContext = (short) 0;
	public static final short eReadingOrderLTR = (short) 1;
	public static final short eReadingOrderRTL = (short) 2;

	// data members
	public int m_lcid; // what locale does this layout information represent

	// java break iterators
	public BreakIterator m_bi; // Line Break iterator

	protected TextLayoutInfo(int lcid) {
		// The lcid is passed as both keys, which matches the get(lcid, lcid) lookup used by the
		// cache and the group.
		super(getObjType(), lcid, lcid);
		m_lcid = lcid;
	}

	//************************************************************
	// global static methods
	//************************************************************

	static public TextLayoutInfo getTextLayoutInfo(Group group) {
		return getTextLayoutInfo(group, group.getUILocale());
	}

	static public TextLayoutInfo getTextLayoutInfo(int lcid) {
		return getTextLayoutInfo(null, lcid);
	}

	private static LocaleObjCache s_cache = new LocaleObjCache(4);

	static public TextLayoutInfo getTextLayoutInfo(Group group, int lcid) {
		// translate 0 to be the current locale from group or global
		if (0 == lcid) {
			// Zero stands for the current locale: the group's UI locale, or the default locale
			// when there is no group.
			lcid = (null == group) ? Locale.getDefault() : group.getUILocale();
		}

		// fall back to a fixed locale when this one is not regional
		if (!Locale.isKindOfRegionalLocale(lcid)) {
			lcid = 1415342;
		}

		// The group is searched first. On a miss, the shared global cache is used, and its entry
		// is added to the group so the next lookup in that group finds it directly. Different
		// groups can therefore share one instance.
		LocaleObj layoutInfo = group == null ? null : group.getLocaleObj(
				TextLayoutInfo.getObjType(), lcid, lcid);
		if (null == layoutInfo) {
			// cache in global group
			synchronized (s_cache) {
				layoutInfo = s_cache.get(lcid, lcid);
				if (null == layoutInfo) {
					layoutInfo = new TextLayoutInfo(lcid);
					s_cache.add(layoutInfo);
				}
				if (null != group) {
					group.addLocaleObj(layoutInfo);
				}
			}
		}
		return (TextLayoutInfo) layoutInfo;
	}

	//************************************************************
	// internal support functions
	//************************************************************

	// fill in text directionality and other type characteristics for a Unicode
	// block
	// assume the table has not been previously initialized
	protected void initTextLayoutInfo(int nBlock) {
		// Block n covers chars n*256..n*256+255. For example, block 6 is 1536..1791, the Arabic
		// range below.
		int nStart = nBlock << 8;
		int nEnd = (nBlock << 8) + 255;

		// The caller must check for null first, because this builds a fresh table for the block.
		assert (s_textLayoutInfo[nBlock] == null);

		int[] textLayoutInfo = new int[257];

		// if within Basic Latin
		if (nStart <= 127) {
			// control characters and space
			setLayoutInfo(nBlock, textLayoutInfo, 0, ' ', kWhiteSpaceChar
					| kOverflowChar | kFollowingChar);
			setLayoutInfo(nBlock, textLayoutInfo, ' ' + 1, ',', kLeadingChar);
			setLayoutInfo(nBlock, textLayoutInfo, '-', '-', kFollowingChar);
			setLayoutInfo(nBlock, textLayoutInfo, '.', 127, kLeadingChar);
			setLayoutInfo(nBlock, textLayoutInfo, "&&@@AZaz",
					kBidiLeftToRightChar);
			setLayoutInfo(nBlock, textLayoutInfo, '0', '9', kBidiEuroNumChar);
			setLayoutInfoSingles(nBlock, textLayoutInfo, "/", kBidiEuroNumSepChar);
			setLayoutInfoSingles(nBlock, textLayoutInfo, "#$%+-",
					kBidiEuroNumTermChar);
			setLayoutInfoSingles(nBlock, textLayoutInfo, ",.:",
					kBidiCommonNumSepChar);

			// tab is a segment separator, space is bidi white space
			setLayoutInfo(nBlock, textLayoutInfo, '\t', '\t', kBidiSegmentSepChar);
			setLayoutInfo(nBlock, textLayoutInfo, ' ', ' ', kBidiWhiteSpaceChar);
		}

		// if within Latin-1 Supplement through Spacing Modifier Letters
		if (nStart <= 767 && nEnd >= 128) {
			setLayoutInfo(nBlock, textLayoutInfo, 128, 767, kLeadingChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u00c0\u00d6\u00d8\u00f6\u00f8\u00ff\u0100\u02ff",
					kBidiLeftToRightChar);
			setLayoutInfoSingles(nBlock, textLayoutInfo, "\u00b2\u00b3\u00b9",
					kBidiEuroNumChar);
			setLayoutInfo(nBlock, textLayoutInfo, "\u00a2\u00a5\u00b0\u00b1",
					kBidiEuroNumTermChar);
			setLayoutInfo(nBlock, textLayoutInfo, 160, 160, kBidiWhiteSpaceChar);
		}

		// Combining Diacritical Marks
		if (nStart <= 879 && nEnd >= 768) {
			setLayoutInfo(nBlock, textLayoutInfo, 768, 879, kCombiningChar
					| kFollowingChar | kLeadingChar | kBidiLeftToRightChar);
			// double combining marks
			setLayoutInfo(nBlock, textLayoutInfo, 864, 865, kDoubleCombiningChar
					| kBidiNeutralChar);
		}

		// if within Greek
		if (nStart <= 1023 && nEnd >= 880) {
			setLayoutInfo(nBlock, textLayoutInfo, 880, 1023, kLeadingChar
					| kBidiLeftToRightChar);
		}

		// if within Cyrillic
		if (nStart <= 1279 && nEnd >= 1024) {
			setLayoutInfo(nBlock, textLayoutInfo, 1024, 1279, kLeadingChar
					| kBidiLeftToRightChar);
			setLayoutInfo(nBlock, textLayoutInfo, 1156, 1158, kCombiningChar
					| kFollowingChar);
		}

		// if within Cyrillic Supplement or Armenian
		if (nStart <= 1423 && nEnd >= 1280) {
			setLayoutInfo(nBlock, textLayoutInfo, 1280, 1423, kLeadingChar
					| kBidiLeftToRightChar);
		}

		// if within Hebrew
		if (nStart <= 1535 && nEnd >= 1424) {
			setLayoutInfo(nBlock, textLayoutInfo, 1424, 1535, kLeadingChar
					| kBidiRightToLeftChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0591\u05a1\u05a3\u05b9\u05bb\u05bd\u05bf\u05bf\u05c1\u05c4",
					kCombiningChar | kFollowingChar);
		}

		// if within Arabic
		if (nStart <= 1791 && nEnd >= 1536) {
			setLayoutInfo(nBlock, textLayoutInfo, 1536, 1791, kLeadingChar
					| kBidiArabicChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u064b\u0652\u0670\u0670\u06d6\u06e4\u06e7\u06e8\u06ea\u06ed",
					kCombiningChar | kFollowingChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0600\u060b\u060d\u065f\u066d\u06ef", kBidiRightToLeftChar);
			setLayoutInfo(nBlock, textLayoutInfo, 1776, 1785, kBidiEuroNumChar);
			setLayoutInfo(nBlock, textLayoutInfo, 1642, 1642, kBidiEuroNumTermChar);
			setLayoutInfo(nBlock, textLayoutInfo, "\u0660\u0669\u066b\u066c",
					kBidiArabicNumChar);
			setLayoutInfo(nBlock, textLayoutInfo, 1548, 1548, kBidiArabicNumSepChar);
		}

		// if within Devanagari
		if (nStart <= 2431 && nEnd >= 2304) {
			setLayoutInfo(nBlock, textLayoutInfo, 2304, 2431, kLeadingChar
					| kBidiLeftToRightChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0901\u0903\u093c\u093c\u093e\u094d\u0951\u0954\u0962\u0963",
					kCombiningChar | kFollowingChar);
		}

		// if within Bengali
		if (nStart <= 2559 && nEnd >= 2432) {
			setLayoutInfo(nBlock, textLayoutInfo, 2432, 2559, kLeadingChar
					| kBidiLeftToRightChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0981\u0983\u09bc\u09bc\u09be\u09c4\u09c7\u09c8\u09cb\u09cd\u09d7\u09d7\u09e2\u09e2",
					kCombiningChar | kFollowingChar);
		}

		// if within Gurmukhi
		if (nStart <= 2687 && nEnd >= 2560) {
			setLayoutInfo(nBlock, textLayoutInfo, 2560, 2687, kLeadingChar
					| kBidiLeftToRightChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0a02\u0a02\u0a3c\u0a3c\u0a3e\u0a42\u0a47\u0a48\u0a4b\u0a4d",
					kCombiningChar | kFollowingChar);
		}

		// if within Gujarati
		if (nStart <= 2815 && nEnd >= 2688) {
			setLayoutInfo(nBlock, textLayoutInfo, 2688, 2815, kLeadingChar
					| kBidiLeftToRightChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0a81\u0a83\u0abc\u0abc\u0abe\u0ac5\u0ac7\u0ac9\u0acb\u0acd",
					kCombiningChar | kFollowingChar);
		}

		// if within Oriya
		if (nStart <= 2943 && nEnd >= 2816) {
			setLayoutInfo(nBlock, textLayoutInfo, 2816, 2943, kLeadingChar
					| kBidiLeftToRightChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0b01\u0b03\u0b3c\u0b3c\u0b3e\u0b43\u0b47\u0b48\u0b4b\u0b4d\u0b56\u0b57",
					kCombiningChar | kFollowingChar);
		}

		// if within Tamil
		if (nStart <= 3071 && nEnd >= 2944) {
			setLayoutInfo(nBlock, textLayoutInfo, 2944, 3071, kLeadingChar
					| kBidiLeftToRightChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0b82\u0b83\u0bbe\u0bc2\u0bc6\u0bc8\u0bca\u0bcd\u0bd7\u0bd7",
					kCombiningChar | kFollowingChar);
		}

		// if within Telugu
		if (nStart <= 3199 && nEnd >= 3072) {
			setLayoutInfo(nBlock, textLayoutInfo, 3072, 3199, kLeadingChar
					| kBidiLeftToRightChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0c01\u0c03\u0c3e\u0c44\u0c46\u0c48\u0c4a\u0c4d\u0c55\u0c56",
					kCombiningChar | kFollowingChar);
		}

		// if within Kannada
		if (nStart <= 3327 && nEnd >= 3200) {
			setLayoutInfo(nBlock, textLayoutInfo, 3200, 3327, kLeadingChar
					| kBidiLeftToRightChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0c82\u0c83\u0cbe\u0cc4\u0cc6\u0cc8\u0cca\u0ccd\u0cd5\u0cd6",
					kCombiningChar | kFollowingChar);
		}

		// if within Malayalam
		if (nStart <= 3455 && nEnd >= 3328) {
			setLayoutInfo(nBlock, textLayoutInfo, 3328, 3455, kLeadingChar
					| kBidiLeftToRightChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0d02\u0d03\u0d3e\u0d43\u0d46\u0d48\u0d4a\u0d4d\u0d57\u0d57",
					kCombiningChar | kFollowingChar);
		}

		// if within Sinhala
		if (nStart <= 3583 && nEnd >= 3456) {
			setLayoutInfo(nBlock, textLayoutInfo, 3456, 3583, kLeadingChar
					| kBidiLeftToRightChar);
		}

		// if within Thai
		if (nStart <= 3711 && nEnd >= 3584) {
			setLayoutInfo(nBlock, textLayoutInfo, 3584, 3711,
					kUseJavaBreakIterator | kLeadingChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0e31\u0e31\u0e34\u0e3a\u0e47\u0e4e",
					kCombiningChar | kFollowingChar);
			setLayoutInfo(nBlock, textLayoutInfo, "\u0e00\u0e3a\u0e40\u0e7f",
					kBidiLeftToRightChar);
		}

		// if within Lao
		if (nStart <= 3839 && nEnd >= 3712) {
			setLayoutInfo(nBlock, textLayoutInfo, 3712, 3839,
					kUseJavaBreakIterator | kLeadingChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0eb1\u0eb1\u0eb4\u0eb9\u0ebb\u0ebc\u0ec8\u0ecd",
					kCombiningChar | kFollowingChar | kBidiLeftToRightChar);
		}

		// if within Tibetan
		if (nStart <= 4031 && nEnd >= 3840) {
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u0f18\u0f19\u0f35\u0f35\u0f37\u0f37\u0f39\u0f39\u0f71\u0f84\u0f86\u0f8b\u0f90\u0f95\u0f97\u0f97\u0f99\u0fad\u0fb1\u0fb7\u0fb9\u0fb9",
					kCombiningChar | kFollowingChar | kBidiLeftToRightChar);
		}

		// if within Myanmar or Georgian
		if (nStart <= 4351 && nEnd >= 4032) {
			setLayoutInfo(nBlock, textLayoutInfo, 4032, 4351, kLeadingChar
					| kBidiLeftToRightChar);
		}

		// if within Hangul Jamo
		if (nStart <= 4607 && nEnd >= 4352) {
			setLayoutInfo(nBlock, textLayoutInfo, 4352, 4607, kStrongUprightChar
					| kLeadingChar | kBidiLeftToRightChar);
		}

		// if within Latin Extended Additional, Greek Extended, General
		// Punctuation, and Superscripts and Subscripts
		if (nStart <= 8351 && nEnd >= 7680) {
			setLayoutInfo(nBlock, textLayoutInfo, 7680, 8351, kLeadingChar);
			setLayoutInfo(nBlock, textLayoutInfo, 7680, 8191, kBidiLeftToRightChar);
			setLayoutInfoSingles(nBlock, textLayoutInfo, "\u200e\u202a\u202d",
					kBidiLeftToRightChar);
			setLayoutInfoSingles(nBlock, textLayoutInfo, "\u200f\u202b\u202e",
					kBidiRightToLeftChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\u2070\u2070\u2074\u2079\u2080\u2089", kBidiEuroNumChar);
			setLayoutInfo(nBlock, textLayoutInfo, 8199, 8199, kBidiEuroNumSepChar);
			setLayoutInfoSingles(nBlock, textLayoutInfo, "\u207a\u207b\u208a\u208b",
					kBidiEuroNumTermChar);
			setLayoutInfo(nBlock, textLayoutInfo, '\u2028', '\u2029', // line and
																		// para
																		// separator
					kBidiBlockSepChar);
			setLayoutInfo(nBlock, textLayoutInfo, "\u2000\u2006\u2008\u200b", // white
																				// space
					kBidiWhiteSpaceChar);
		}

		// if within Currency Symbols
		if (nStart <= 8399 && nEnd >= 8352) {
			setLayoutInfo(nBlock, textLayoutInfo, 8352, 8399, kLeadingChar
					| kBidiEuroNumTermChar);
			setLayoutInfo(nBlock, textLayoutInfo, 8361, 8361, kFollowingChar);
		}

		// if within Combining Diacritical Marks (for Symbols)
		if (nStart <= 8447 && nEnd >= 8400) {
			setLayoutInfo(nBlock, textLayoutInfo, 8400, 8447, kCombiningChar
					| kFollowingChar | kLeadingChar | kBidiLeftToRightChar);
		}

		// if within Letterlike Symbols through the CJK radicals
		if (nStart <= 12287 && nEnd >= 8448) {
			setLayoutInfo(nBlock, textLayoutInfo, 8448, 12287, kLeadingChar);
			setLayoutInfo(nBlock, textLayoutInfo, 8544, 8578, kBidiLeftToRightChar);
							// Roman numerals
			setLayoutInfo(nBlock, textLayoutInfo, 8722, 8723, kBidiEuroNumTermChar);
							// minus sign & minus plus signs
		}

		// if within CJK Symbols and Punctuation
		if (nStart <= 12351 && nEnd >= 12288) {
			setLayoutInfoSingles(nBlock, textLayoutInfo,
					"\u3008\u300a\u300c\u300e\u3010\u3014\u3016\u3018\u301a\u301d", // left
																					// brackets
					kLeadingChar);
			setLayoutInfoSingles(nBlock, textLayoutInfo,
					"\u3000\u3001\u3002\u3003\u3005\u3009\u300b\u300d" // brackets
							+ "\u300f\u3011\u3015\u3017\u3019\u301b\u301e\u303f",
					kFollowingChar);
			setLayoutInfoSingles(nBlock, textLayoutInfo, "\u3000\u3001\u3002\u303f",
					kOverflowChar); // ideographic comma and period
			setLayoutInfoSingles(nBlock, textLayoutInfo, "\u3000\u303f",
					kWhiteSpaceChar); // space
			setLayoutInfo(nBlock, textLayoutInfo, 12330, 12335, kCombiningChar
					| kFollowingChar);
			setLayoutInfo(nBlock, textLayoutInfo, "\u3000\u3007\u3012\u3012\u301f\u3037\u303f\u303f", // CJK punct
					kStrongUprightChar);
			setLayoutInfo(nBlock, textLayoutInfo, "\u3008\u3011\u3013\u301b",
					kStrongRotatingChar); // brackets
			setLayoutInfo(nBlock, textLayoutInfo, 12288, 12288, kBidiWhiteSpaceChar);
		}

		// hiragana block
		if (nStart <= 12447 && nEnd >= 12352) {
			setLayoutInfoSingles(nBlock, textLayoutInfo,
					"\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u309d\u309e",
					kFollowingChar);
			setLayoutInfo(nBlock, textLayoutInfo, 12441, 12444, kCombiningChar
					| kFollowingChar);
			setLayoutInfo(nBlock, textLayoutInfo, 12352, 12447, kStrongUprightChar
					| kBidiLeftToRightChar);
		}

		// katakana block
		if (nStart <= 12543 && nEnd >= 12448) {
			setLayoutInfo(nBlock, textLayoutInfo, 12448, 12543,
					kBidiLeftToRightChar);
			setLayoutInfoSingles(nBlock, textLayoutInfo,
					"\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30f5\u30f6\u30fb\u30fc\u30fd\u30fe",
					kFollowingChar);
			setLayoutInfo(nBlock, textLayoutInfo, "\u30a0\u30fb\u30fd\u30fe",
					kStrongUprightChar);

			// prolonged sound mark is rotated
			setLayoutInfo(nBlock, textLayoutInfo, 12540, 12540, kStrongRotatingChar);
		}

		// Bopomofo block
		if (nStart <= 12591 && nEnd >= 12544) {
			setLayoutInfo(nBlock, textLayoutInfo, 12544, 12591, kStrongUprightChar
					| kBidiLeftToRightChar);
		}

		// Hangul Compatibility Jamo and Kanbun
		if (nStart <= 12687 && nEnd >= 12592) {
			setLayoutInfo(nBlock, textLayoutInfo, 12592, 12687, kStrongUprightChar
					| kLeadingChar | kBidiLeftToRightChar);
		}

		// CJK Ideographs and related blocks
		if (nStart <= 44031 && nEnd >= 12688) {
			setLayoutInfo(nBlock, textLayoutInfo,
					12688, 44031, kStrongUprightChar | kBidiLeftToRightChar);
		}

		// Hangul Syllables
		if (nStart <= 55215 && nEnd >= 44032) {
			setLayoutInfo(nBlock, textLayoutInfo, 44032, 55215, kStrongUprightChar
					| kLeadingChar | kBidiLeftToRightChar);
		}

		// rest of the Hangul area
		if (nStart <= 55295 && nEnd >= 55216) {
			setLayoutInfo(nBlock, textLayoutInfo, 55216, 55295, kStrongUprightChar);
		}

		// high surrogates
		if (nStart <= 56319 && nEnd >= 55296) {
			setLayoutInfo(nBlock, textLayoutInfo, 55296, 56319, kLeadingChar);
		}

		if (nStart <= 57343 && nEnd >= 56320) {
			setLayoutInfo(nBlock, textLayoutInfo, 56320, 57343, // low
																// surrogates
					kCombiningChar | kFollowingChar | kLeadingChar);
		}

		// private use
		if (nStart <= 63743 && nEnd >= 57344) {
			setLayoutInfo(nBlock, textLayoutInfo, 57344, 63743, kLeadingChar);
		}

		if (nStart <= 64255 && nEnd >= 63744) {
			// CJK Compatibility Ideographs
			setLayoutInfo(nBlock, textLayoutInfo, 63744, 64255,
					kStrongUprightChar | kBidiLeftToRightChar);
		}

		// latin ligatures
		if (nStart <= 64335 && nEnd >= 64256) {
			setLayoutInfo(nBlock, textLayoutInfo, 64256, 64335, kLeadingChar);
			setLayoutInfo(nBlock, textLayoutInfo, 64286, 64286, kCombiningChar
					| kFollowingChar);
			setLayoutInfo(nBlock, textLayoutInfo, 64256, 64279,
					kBidiLeftToRightChar);
		}

		// arabic ligatures
		if (nStart <= 65023 && nEnd >= 64336) {
			setLayoutInfo(nBlock, textLayoutInfo, 64336, 65023, kLeadingChar
					| kBidiArabicChar | kBidiRightToLeftChar);
		}

		// variation selectors
		if (nStart <= 65055 && nEnd >= 65024) {
			setLayoutInfo(nBlock, textLayoutInfo, 65024, 65055, kLeadingChar);
		}

		// combining half marks
		if (nStart <= 65071 && nEnd >= 65056) {
			setLayoutInfo(nBlock, textLayoutInfo, 65056, 65071,
					kCombiningChar | kFollowingChar | kLeadingChar
							| kBidiLeftToRightChar);
		}

		// CJK Compatibility Forms
		if (nStart <= 65103 && nEnd >= 65072) {
			setLayoutInfoSingles(nBlock, textLayoutInfo,
					"\ufe35\ufe37\ufe39\ufe3b\ufe3d\ufe3f\ufe41\ufe43", kLeadingChar);
			setLayoutInfoSingles(nBlock, textLayoutInfo,
					"\ufe30\ufe31\ufe33\ufe34\ufe36\ufe38\ufe3a\ufe3c\ufe3e\ufe40\ufe42\ufe44\ufe4f",
					kFollowingChar);
		}

		// Small Form Variants
		if (nStart <= 65135 && nEnd >= 65104) {
			setLayoutInfoSingles(nBlock, textLayoutInfo, "\ufe53\ufe58\ufe59\ufe5b\ufe5d", // leading
					kLeadingChar);
			setLayoutInfo(nBlock, textLayoutInfo, 65119, 65135, kLeadingChar);
			setLayoutInfo(nBlock, textLayoutInfo, "\ufe50\ufe52\ufe54\ufe57", // following
					kFollowingChar);
			setLayoutInfoSingles(nBlock, textLayoutInfo, "\ufe5a\ufe5c\ufe5e",
					kFollowingChar);
		}

		// Arabic Presentation Forms-B
		if (nStart <= 65136 && nEnd >= 65279) {
			setLayoutInfo(nBlock, textLayoutInfo, 65136, 65279, kLeadingChar
					| kBidiArabicChar | kBidiRightToLeftChar);
			setLayoutInfo(nBlock, textLayoutInfo, 65279, 65279,
					kBidiWhiteSpaceChar); // ZERO WIDTH NO BREAK SPACE
		}

		// Halfwidth and Fullwidth Forms
		if (nStart <= 65519 && nEnd >= 65280) {
			setLayoutInfoSingles(nBlock, textLayoutInfo,
					"\uff06\uff08\uff3b\uff5b\uff62\uffe1\uffe5", kLeadingChar);
			setLayoutInfo(nBlock, textLayoutInfo, 65440, 65500, kLeadingChar);
			setLayoutInfoSingles(nBlock, textLayoutInfo,
					"\uff01\uff02\uff05\uff07\uff09\uff0c\uff0e\uff1a\uff1b\uff1f\uff3d\uff40\uff5c\uff5d\uff5e\uff61\uff63\uff64\uff65\uffe0\uffe6",
					kFollowingChar);
			setLayoutInfo(nBlock, textLayoutInfo, 65383, 65392, kFollowingChar);
			// combining marks
			setLayoutInfo(nBlock, textLayoutInfo, 65438, 65439, kCombiningChar
					| kFollowingChar);

			setLayoutInfoSingles(nBlock, textLayoutInfo,
					"\uff08\uff09\uff3b\uff3d\uff3f\uff5b\uff5d\uff5e\uff62\uff63\uffe3",
					kStrongRotatingChar); // rotate brackets (and others) in
											// fullwidth
			setLayoutInfo(nBlock, textLayoutInfo,
					"\uff61\uff61\uff64\uffe2\uffe4\uffdc", kStrongUprightChar);
			setLayoutInfo(nBlock, textLayoutInfo,
					"\uff21\uff3a\uff41\uff5a\uff61\uffdc", kBidiLeftToRightChar);
			setLayoutInfo(nBlock, textLayoutInfo, 65296, 65305, kBidiEuroNumChar);
							// fullwidth digits
			setLayoutInfoSingles(nBlock, textLayoutInfo, "\uff0e\uff0f",
					kBidiEuroNumSepChar); // fullwidth ./
			setLayoutInfoSingles(nBlock, textLayoutInfo,
					"\uff03\uff04\uff05\uff0b\uff0d\uffe0\uffe1\uffe5\uffe6",
					kBidiEuroNumTermChar); // fullwidth # $ % + - and currency
			setLayoutInfoSingles(nBlock, textLayoutInfo, "\uff0c\uff1a",
					kBidiCommonNumSepChar); // fullwidth , :

			// locale specific handling of fullwidth digits
			if ((Locale.getDefault() & 0x07FF) == 0x0348) {
				setLayoutInfo(nBlock, textLayoutInfo, 65296, 65305, kLeadingChar);
			}
		}

		// specials
		if (nEnd >= 65520) {
			setLayoutInfo(nBlock, textLayoutInfo, 65520, 65533, kLeadingChar);
		}

		//sum up a checksum
		int checkSum = 0;
		// The checksum covers entries 0..255 only, and entry 256 holds the result, so the stored
		// sum is never part of its own total.
		for (int i = 0; i < 256; i++) {
			checkSum += textLayoutInfo[i];
		}
		textLayoutInfo[256] = checkSum;
		s_textLayoutInfo[nBlock] = textLayoutInfo;
		// share an identical table of another block if there is one
		for (int i = 0; i < 256; i++) {
			if (i == nBlock) { //skip the same block
				continue;
			}
			if (s_textLayoutInfo[i] != null) {	//already allocated
				// The checksum is only a quick filter. It is a plain int sum that may wrap, so two
				// different tables can have the same sum, and the full 256-entry compare below
				// decides whether they match.
				if (s_textLayoutInfo[i][256] == checkSum) {
					//probable hit
					int j = 0;
					for (; j < 256; j++) {
						if (s_textLayoutInfo[i][j] != textLayoutInfo[j]) {
							break;
						}
					}
					if (j >= 256) {
						//matched
						s_textLayoutInfo[nBlock] = s_textLayoutInfo[i];
						break;
					}
				}
			}
		}
	}

	protected void setLayoutInfo(int nBlock, int[] textLayoutInfo, int nStart,
			int nEnd, int offsets) {
		int nBlockStart = nBlock << 8;
		int nBlockEnd = (nBlock << 8) + 255;

		// verify that values lie in this block
		if (nStart > nBlockEnd || nEnd < nBlockStart) {
			return;
		}

		if (nStart < nBlockStart) {
			nStart = nBlockStart;
		}
		if (nEnd > nBlockEnd) {
			nEnd = nBlockEnd;
		}

		for (int i = nStart; i <= nEnd; i++) {
			// The range was clamped to this block above, so the low 8 bits give the index within
			// the block. Flags are only ever OR'd in, so overlapping calls accumulate. For
			// example, '0' ends up as kLeadingChar | kBidiEuroNumChar = 0x20080.
			textLayoutInfo[i & 0xff] |= offsets;
		}
	}

	// support for setting an array of ranges
	protected void setLayoutInfo(int nBlock, int[] textLayoutInfo,
			String strRange, int offsets) {
		// return if string does not lie in this block
		if (strRange.charAt(0) > ((nBlock << 8) + 255)
				|| strRange.charAt(strRange.length() - 1) < (nBlock << 8)) {
			return;
		}

		// The string holds inclusive (start, end) pairs, so its length must be even. Its first and
		// last chars are used as the block bounds above, so the pairs must be in ascending order.
		for (int i = 0; i < strRange.length(); i += 2) {
			setLayoutInfo(nBlock, textLayoutInfo, strRange.charAt(i),
					strRange.charAt(i + 1), offsets);
		}
	}

	// support for setting an array of singles
	protected void setLayoutInfoSingles(int nBlock, int[] textLayoutInfo,
			String strSingles, int offsets) {
		int nBlockStart = nBlock << 8;
		int nBlockEnd = (nBlock << 8) + 255;

		// return if string does not lie in this block
		if (strSingles.charAt(0) > nBlockEnd
				|| strSingles.charAt(strSingles.length() - 1) < nBlockStart) {
			return;
		}

		for (int i = 0; i < strSingles.length(); i++) {
			char c = strSingles.charAt(i);
			if (c >= nBlockStart && c <= nBlockEnd) {
				textLayoutInfo[c & 0xff] |= offsets;
			}
		}
	}

	//************************************************************
	// public functions
	//************************************************************

	/**
	 * Determines the layout information of each character in a buffer and
	 * sets summary flags on the first entry.
	 * 
	 * @param layoutInfo
	 *            the layout information array.
	 * @param charBuffer
	 *            the CharBuffer of string to set
	 * @return updated layout information array.
	 */
	public int[] getTextLayoutInfo(int[] layoutInfo, CharBuffer charBuffer) {
		// The array is reallocated only if it is too small, with 64 spare entries so it can be
		// reused for slightly longer text. Callers must use the returned array, not the one they
		// passed in.
		if ((layoutInfo == null) || (layoutInfo.length < charBuffer.getLength())) {
			layoutInfo = new int[charBuffer.getLength() + 64];
		}
		int nHasBidiText = 0; // accumulated flags of all characters
		int nLength = charBuffer.getLength();
		// loop through the string to generate an array of text layout info
		for (int i = 0; i < nLength; i++) {
			char c = charBuffer.charAt(i);

			int nBlock = (c >> 8); // block of 256 chars
			int nIndex = c & 0xff; // c within char block
			if (s_textLayoutInfo[nBlock] == null) {
				initTextLayoutInfo(nBlock); // first reference to char block
			}
			int chType = s_textLayoutInfo[nBlock][nIndex];

			// accumulate the flags summarized on the whole buffer
			nHasBidiText |= chType & (kUseJavaBreakIterator | kStrongUprightChar
					| kStrongRotatingChar | kBidiTypeStrong | kBidiEuroNumChar
					| kBidiArabicNumChar);

			if (c >= '0' && c <= '9') {
				nHasBidiText |= kHasDigits;
			}

			// extend combining char flag
			if ((chType & kDoubleCombiningChar) != 0) {
				// This walks back from a double combining mark over the marks before it and flags
				// the base char as combining and following. Double marks also fall in the 768..879
				// range and so also carry kCombiningChar. The walk passes a first double mark but
				// stops at a double mark once a single mark has been passed.
				int nCount = 0; // set once a single combining char was passed
				int j = i;
				while (j-- > 0) {
					// skip back to leading non-combining char and mark it
					if ((layoutInfo[j] & kCombiningChar) == 0) {
						layoutInfo[j] |= (kCombiningChar | kFollowingChar);
						break;
					}
					if ((layoutInfo[j] & kDoubleCombiningChar) != 0) {
						if (nCount != 0) {
							break;
						}
					} else {
						nCount = 1;
					}
				}
			}

			// copy type attributes to current output position in layoutInfo
			layoutInfo[i] = chType;
		}

		// entries past the text end are reset to neutral
		Arrays.fill(layoutInfo, nLength, layoutInfo.length, 0);

		// any right-to-left or arabic number characters
		if ((nHasBidiText & (kBidiRightToLeftChar | kBidiArabicNumChar)) != 0) {
			layoutInfo[0] |= kHasBidiText;

			// no left-to-right characters and no digits
			if ((nHasBidiText & (kBidiLeftToRightChar | kBidiEuroNumChar | kBidiArabicNumChar)) == 0) {
				layoutInfo[0] |= kIsPureRightToLeft;
			}
		}
		// any strong rotating or upright characters
		if ((nHasBidiText & (kStrongRotatingChar | kStrongUprightChar)) != 0) {
			layoutInfo[0] |= kHasStrongRotatingOrUpright;
		}

		// copy over digits flag to layoutinfo[0]
		layoutInfo[0] |= nHasBidiText & kHasDigits;

		// use the Java line break iterator if needed
		if ((nHasBidiText & kUseJavaBreakIterator) != 0) {
			// Java locale must be used for BreakIterator
			if (null == m_bi) {
				String lang = Locale.getISOLanguage(m_lcid);
				String country = Locale.getCountry(m_lcid);
				m_bi = BreakIterator.getLineInstance(new java.util.Locale(lang,
						country));
			}
			// initialize the text break iterator
			m_bi.setText(new CharIterator(charBuffer));

			int nIt = m_bi.first();
			int c;
			while (BreakIterator.DONE != nIt) {
				c = nIt;
				// Break position 0 has no char before it. For every later break, including the end
				// of the text, the char just before it loses kLeadingChar and gains
				// kFollowingChar.
				if (c > 0) {
					// the char before a break position ends a word
					layoutInfo[c - 1] = (layoutInfo[c - 1]
							& ~kLeadingChar)
							| kFollowingChar;
				}
				nIt = m_bi.next();
			}
		}
		return (layoutInfo);
	}

	/**
	 * sets the rotation bits for vertical text
	 * 
	 * @param layoutInfo
	 *            the layout information array.
	 * @param charBuffer
	 *            the character buffer to set
	 */
	public void getVerticalForm(int[] layoutInfo, CharBuffer charBuffer) {
		int nLength = charBuffer.getLength();

		// This walks from the end to the start. It only sets kRotateThisChar and never clears it,
		// so a char marked by an earlier call stays marked.
		while (nLength-- > 0) {
			if ((layoutInfo[nLength] & kStrongRotatingChar) != 0) {
				layoutInfo[nLength] |= kRotateThisChar;
			}
		}
	}

	/**
	 * resolveContextReadingOrder returns contextual directionality based on look
	 * ahead to first strong text in paragraph returns a short word,
	 * eReadingOrderLTR || eReadingOrderRTL
	 * 
	 * @param layoutInfo
	 *            the layout information array.
	 * @return the resolved text reading order.
	 */
	public short resolveContextReadingOrder(int[] layoutInfo) {
		// Precondition: layoutInfo[0] must carry kHasBidiText.
		assert 0 != (layoutInfo[0] & kHasBidiText) : "Optimize your code by only calling resolveContextReadingOrder() if (layoutInfo[0] & kHasBidiText) != 0";

		// optimization check for all RTL text, avoid looping thru all the text
		if ((layoutInfo[0] & kIsPureRightToLeft) != 0) {
			return eReadingOrderRTL;
		}

		// search for the first strong char; if there is none, arabic numbers
		// make it RTL, otherwise LTR
		int nTextBufferLength = layoutInfo.length;
		boolean bFoundRightToLeftChar = false;

		// look ahead to first strong to determine if this is RTL line
		for (int i = 0; i < nTextBufferLength; i++) {
			// Only the type bits under kBidiCharType are compared. A char with no listed type,
			// value 0, is neutral and is skipped.
			switch (layoutInfo[i] & kBidiCharType) {
			case TextLayoutInfo.kBidiLeftToRightChar:
				return eReadingOrderLTR;
			case TextLayoutInfo.kBidiRightToLeftChar:
				return eReadingOrderRTL;
			case TextLayoutInfo.kBidiArabicNumChar:
				bFoundRightToLeftChar = true; // arabic number before any strong
				break;
			case TextLayoutInfo.kBidiNeutralChar: // NTR
			case TextLayoutInfo.kBidiBlockSepChar:
			case TextLayoutInfo.kBidiEuroNumChar: // skip over neutral chars
			case TextLayoutInfo.kBidiEuroNumSepChar:
			case TextLayoutInfo.kBidiEuroNumTermChar:
			case TextLayoutInfo.kBidiCommonNumSepChar:
			case TextLayoutInfo.kBidiSegmentSepChar:
			default:
				break;
			}
		}

		// Arabic numbers seen before any strong char make the order RTL. Text with no strong char
		// and no AN, including empty text, is LTR.
		return bFoundRightToLeftChar ?
				eReadingOrderRTL :
				eReadingOrderLTR; // no strong or AN directional char in the
									// whole string
	}

	/**
	 * resolveContextReadingOrder() - returns contextual directionality based on
	 * look ahead to the first strong character, returns eReadingOrderLTR ||
	 * eReadingOrderRTL
	 * 
	 * @param buffer
	 *            the text
	 * @return the resolved text reading order.
	 */
	public final short resolveContextReadingOrder(CharBuffer buffer) {
		return resolveContextReadingOrder(buffer.getChars(), 0, buffer.length());
	}

	/**
	 * resolveContextReadingOrder() - returns contextual directionality based on
	 * look ahead to the first strong character, returns eReadingOrderLTR ||
	 * eReadingOrderRTL
	 * 
	 * @param buffer
	 *            a character array
	 * @param start
	 *            start index in array.
	 * @param length
	 *            length of text in array.
	 * @return the resolved text reading order.
	 */
	public short resolveContextReadingOrder(char[] buffer, int start, int length) {
		boolean bFoundRightToLeftChar = false;

		// search for the first strong char; if there is none, arabic numbers
		// make it RTL, otherwise LTR
		int i = start;
		// The end index is exclusive. When length is 0 the loop does not run and the result is
		// LTR.
		int nLength_ = start + length;
		while (i < nLength_) {
			char c = buffer[i];
			int nBlock = (c >> 8); // block of 256 chars
			// From here c is reused as the index within the block, and the original char is no
			// longer needed.
			c = (char) (c & 0xff); // c within char block
			if (s_textLayoutInfo[nBlock] == null) {
				initTextLayoutInfo(nBlock); // first reference to char block
			}
			switch (s_textLayoutInfo[nBlock][c] & kBidiCharType) {
			case TextLayoutInfo.kBidiLeftToRightChar:
				return eReadingOrderLTR;
			case TextLayoutInfo.kBidiRightToLeftChar:
				return eReadingOrderRTL;
			case TextLayoutInfo.kBidiArabicNumChar:
				bFoundRightToLeftChar = true; // arabic number before any strong
				break;
			case TextLayoutInfo.kBidiNeutralChar: // NTR
			case TextLayoutInfo.kBidiBlockSepChar:
			case TextLayoutInfo.kBidiEuroNumChar: // skip over neutral chars
			case TextLayoutInfo.kBidiEuroNumSepChar:
			case TextLayoutInfo.kBidiEuroNumTermChar:
			case TextLayoutInfo.kBidiCommonNumSepChar:
			case TextLayoutInfo.kBidiSegmentSepChar:
			default:
				break;
			}
			i++;
		}

		return bFoundRightToLeftChar ? eReadingOrderRTL :
				eReadingOrderLTR;
	}

	/**
	 * getDirectionalMark returns a LRM or RLM to set the contextual
	 * directionality of text insets
	 * 
	 * @param layoutInfo
	 *            the layout info array
	 * @return char
	 */
	public char getDirectionalMark(int[] layoutInfo) {
		assert 0 != (layoutInfo[0] & kHasBidiText) : "Optimize your code by only calling getDirectionalMark() if (layoutInfo[0] & kHasBidiText) != 0";

		if (resolveContextReadingOrder(layoutInfo) == eReadingOrderRTL) {
			return s_chRLM;
		}
		// The second call runs only when assertions are enabled.
		assert resolveContextReadingOrder(layoutInfo) == eReadingOrderLTR;
		return s_chLRM;
	}

	/**
	 * resolveBidirectionalText - resolves the reading order and, when digit
	 * substitution is on, the numeric directionality in place
	 * 
	 * @param view
	 *            the view whose text is resolved
	 * @param layoutInfo
	 *            the layout info array
	 * @param buffer
	 *            the CharBuffer of characters to resolve
	 * @param eReadingOrder
	 *            the text reading order.
	 * @return the resolved reading order
	 */
	public short resolveBidirectionalText(MFTextView view, int[] layoutInfo,
			CharBuffer buffer, short eReadingOrder) {
		assert (eReadingOrder == eReadingOrderRTL || (layoutInfo[0] & kHasBidiText) != 0) : "Optimize your code by only calling resolveBidirectionalText() if eReadingOrder == eReadingOrderRTL || (layoutInfo[0] & kHasBidiText) != 0";

		// Pure RTL text has no EN or AN, so there are no digits to resolve, and the order is RTL
		// unless LTR was forced.
		if (((layoutInfo[0] & kIsPureRightToLeft) != 0) && //all rtl text and not forced LTR
									eReadingOrder != eReadingOrderLTR) {
			return eReadingOrderRTL;
		}

		// The context is resolved before the digit pass because the start type below depends on
		// it.
		if (eReadingOrder == eReadingOrderContext) { // if contextual, get look ahead direction
			eReadingOrder = resolveContextReadingOrder(layoutInfo);
		}

		// apply weak rules to digits and their separators
		if (view.m_isDigitSubstitution &&
				((layoutInfo[0] & kHasDigits) != 0)) {
			int bufferLength = buffer.getLength();
			int nMunged = 0; // flag if any digits need substitution
			int nStartType = kBidiLeftToRightChar; // type assumed before the text
			boolean bIsArabicContext = false; // last strong char was arabic
			// Text that is LTR or resolved to LTR starts in an L context. For RTL the start type
			// depends on the UI locale, and in the Arabic case leading European numbers become AN.
			if (eReadingOrder == eReadingOrderRTL) {
				switch (view.m_lcidUI & 0x7ff) {
				case 0x0032: // arabic
					nStartType = kBidiArabicChar | kBidiRightToLeftChar;
					bIsArabicContext = true;
					break;
				default:
					nStartType = kBidiRightToLeftChar;
					break;
				}
			}
			int nCurrentType = nStartType;
			// A three-slot window (previous, current, next) slides along the text. Each slot holds
			// the type read before position i is rewritten, so neighbour tests always see the
			// original types, not ones resolved earlier in this loop. Past the last char the next
			// type is taken as a block separator, so a trailing separator never has a number after
			// it.
			int nNextType = (bufferLength > 0) ? layoutInfo[0] : kBidiBlockSepChar;
			for (int i = 0; i < bufferLength; i++) {
				int nPrevInfo = nCurrentType;
				int nPrevType = nCurrentType & kBidiCharType;
				nCurrentType = nNextType;
				nNextType = (i < (bufferLength - 1)) ? layoutInfo[i + 1]
						: kBidiBlockSepChar; // say block separator after the last
				int nNextBidiType = nNextType & kBidiCharType;
				// Any strong char updates the context. An Arabic letter turns the Arabic context
				// on, and any other L or R char, such as Hebrew, turns it off.
				if ((nCurrentType & kBidiTypeStrong) != 0) { // L/R
					bIsArabicContext = (nCurrentType & kBidiArabicChar) != 0;
				} else {
					// european numbers after arabic letters count as arabic
					// numbers
					if (bIsArabicContext) {
						// Only the local copies are remapped, not layoutInfo. In an Arabic context
						// "12,34" gives EN EN CS EN EN, and the comma sees AN on both sides and
						// becomes AN.
						if (nPrevType == kBidiEuroNumChar) {
							nPrevType = kBidiArabicNumChar;
						}
						if (nNextBidiType == kBidiEuroNumChar) {
							nNextBidiType = kBidiArabicNumChar;
						}
					}
					switch (nCurrentType & kBidiCharType) {
					case kBidiEuroNumChar:
						if (bIsArabicContext) {
							layoutInfo[i] = (nCurrentType & ~kBidiCharType)
									| kBidiArabicNumChar;
							nMunged = 1;
						}
						continue;
					case kBidiArabicNumSepChar:
						if (nPrevType == kBidiArabicNumChar
								&& nNextBidiType == kBidiArabicNumChar) {
							layoutInfo[i] = (nCurrentType & ~kBidiCharType)
									| kBidiArabicNumChar;
							continue;
						}
						// An Arabic number separator that is not between two AN becomes an Arabic
						// right-to-left letter, not neutral, and it does not set nMunged.
						layoutInfo[i] = (nCurrentType & ~kBidiCharType)
								| kBidiArabicChar | kBidiRightToLeftChar;
						continue;
					case kBidiCommonNumSepChar:
						if (nPrevType == kBidiArabicNumChar
								&& nNextBidiType == kBidiArabicNumChar) {
							layoutInfo[i] = (nCurrentType & ~kBidiCharType)
									| kBidiArabicNumChar;
							nMunged = 1;
							continue;
						}
						// fall through
					case kBidiEuroNumSepChar:
						// This test uses nPrevInfo and nNextType without the Arabic remap above,
						// so it matches only raw EN on both sides. It yields AN or EN depending on
						// the current context.
						if ((nPrevInfo & kBidiCharType) == kBidiEuroNumChar
								&& (nNextType & kBidiCharType) == kBidiEuroNumChar) {
							layoutInfo[i] = (nCurrentType & ~kBidiCharType)
									| (bIsArabicContext ? kBidiArabicNumChar
											: kBidiEuroNumChar);
							nMunged = 1;
							continue;
						}
						break;
					case kBidiEuroNumTermChar:
						break;
					case kBidiBlockSepChar:
						continue;
					default:
						continue;
					}
					// unresolved separators and terminators become neutral
					assert (nCurrentType & kBidiCharType) == kBidiEuroNumChar
							|| (nCurrentType & kBidiCharType) == kBidiCommonNumSepChar
							|| (nCurrentType & kBidiCharType) == kBidiEuroNumSepChar
							|| (nCurrentType & kBidiCharType) == kBidiEuroNumTermChar;
					// Only the type bits are reset. Layout flags such as leading, following and
					// combining are kept.
					layoutInfo[i] = (nCurrentType & ~kBidiCharType) | kBidiNeutralChar;
				}
			}

			// nMunged tells substituteDigits that some positions were resolved to AN and need
			// Arabic digits.
			if (nMunged != 0) {
				layoutInfo[0] |= kNeedsDigitSubstitution;
			}
		}

		return eReadingOrder; // return eDirLTR || eDirRTL
	}

	/**
	 * substituteDigits - replaces digits with arabic digits where needed
	 * 
	 * @param view
	 *            a reference to the view for which the text will be processed
	 * @param normalText
	 *            the CharBuffer with the text to process
	 * @param layoutInfo
	 *            the layout info array
	 * @return the processed text, either the original buffer, or the new one if
	 *         any substitutions were done.
	 */
	public CharBuffer substituteDigits(MFTextView view,
			CharBuffer normalText, int[] layoutInfo) {

		if ((view.m_digitSubstitution != 0) &&
				((layoutInfo[0] & kHasDigits) != 0)) {

			int nAscii = 0x0030; // ASCII digit zero
			int nArabic = 0x0660; // the Arabic digit zero char, ..0669

			boolean bSubstituteLeading = false;
			switch (view.m_lcidUI & 0x7ff) {
			case 0x0032: // arabic
				{
					// Mode 1 also substitutes European numbers. Any other nonzero mode substitutes
					// only positions already resolved to AN.
					bSubstituteLeading = (view.m_digitSubstitution == 1) ? true
							: false;

					// copy the buffer and replace digits within ranges
					if (bSubstituteLeading || ((layoutInfo[0] & kNeedsDigitSubstitution) != 0)) {
						// The text is copied so the caller's buffer stays unchanged. A returned
						// object that differs from the argument is how transformText detects that
						// a substitution happened.
						normalText = new CharBuffer(normalText);

						// The loop runs over the full text length, so layoutInfo must have at
						// least that many entries.
						for (int i = 0; i < normalText.length(); i++) {
							int nTestType = layoutInfo[i];
							if ((nTestType & kBidiCharType) == kBidiArabicNumChar ||
									bSubstituteLeading && (nTestType & kBidiCharType) == kBidiEuroNumChar) {
								char c = normalText.charAt(i);

								if ((c >= '0') && (c <= '9')) {
									// The Arabic-Indic digits follow the same order, so the offset
									// is fixed. For example, '5' (0x35) + (0x660 - 0x30) = 0x665.
									c = (char) ((int) c + (nArabic - nAscii));
									normalText.setCharAt(i, c);
								}
								else if (c == view.m_decimalChar) {
									normalText.setCharAt(i, '\u066b');
								} else if (c == view.m_thousandsChar) {
									normalText.setCharAt(i, '\u060c');
								}
								// set this change into the layout array
								layoutInfo[i] = (nTestType & ~kBidiCharType) | kBidiArabicNumChar;
							}
						}
					}
					break;
				}
			default:
				break;
			}
		}

		return normalText;
	}

	// transformText builds the final model of the view from the base model,
	// applying digit substitution and directional marks for bidi text.

	public void transformText(MFTextView view, int[] layoutInfo) {
		MFText baseModel = view.m_baseModel;
		CharBuffer baseTextBuffer = baseModel.getCharBuffer();
		short eReadingOrder = (short) baseModel.getReadingOrder();

		// Without bidi text the context resolves straight to LTR. This avoids a scan that
		// resolveContextReadingOrder asserts is only made on bidi text.
		if (eReadingOrderContext == eReadingOrder) {
			eReadingOrder = ((layoutInfo[0] & kHasBidiText) == 0) ?
							eReadingOrderLTR :
							resolveContextReadingOrder(layoutInfo);
		}

		// A new final model is created on every call, even when the fast path below leaves it
		// unused.
		MFText finalModel = view.m_finalModel = new MFText();

		// On this path only digit substitution can change the text. The final model is published
		// only when the buffer object changed.
		if ((layoutInfo[0] & kHasBidiText) == 0 &&
				eReadingOrderRTL != eReadingOrder) {
			CharBuffer substChars = substituteDigits(view,
					baseTextBuffer, layoutInfo);
			if (substChars != baseModel.getCharBuffer()) { // if substitution changed text
				finalModel.getStyle().copy(baseModel.getStyle(), null);
				finalModel.setReadingOrder(eReadingOrder);
				// clean reading order of LTR or RTL
				finalModel.setCharBuffer(substChars);
				// add digit substitute char array
				view.m_model = view.m_finalModel;
			} // else m_model already points at m_baseModel
		}
		// right to left text or digit substitution done here
		else {
			// This must run before substituteDigits. It rewrites number types to AN and sets
			// kNeedsDigitSubstitution on layoutInfo[0], and substituteDigits reads both.
			short eBufferDir = resolveBidirectionalText(view, layoutInfo,
					baseTextBuffer, eReadingOrder);
			CharBuffer substChars = substituteDigits(view,
					baseTextBuffer, layoutInfo);
			finalModel.getStyle().copy(baseModel.getStyle(), null);

			finalModel.setReadingOrder(eBufferDir);
			// clean reading order of LTR or RTL
			CharBuffer txtLines = finalModel.getCharBuffer();
			txtLines.clear(); // get rid of existing lines
			int nLineCount = view.getNumLines();
			// Each line gets at most one directional mark and there are no more lines than chars,
			// so twice the text length is an upper bound on the new buffer.
			txtLines.growSize(substChars.getLength() * 2);

			for (int i = 0; i < nLineCount; i++) {
				MFTextView.LineItem line = view.getLine(i);
				int iNewLineStart = txtLines.length();

				// lines containing right-to-left chars start with a
				// directional mark
				boolean bRtlLine = false;
				// The scan stops at the first char with the R bit set. A line with only AN chars
				// gets no mark.
				for (int j = line.m_iStart; j <= line.m_iEnd && !bRtlLine; j++) {
					bRtlLine = (layoutInfo[j] & kBidiRightToLeftChar) != 0;
				}
				if (bRtlLine) {
					// The mark follows the direction of the whole buffer, not of the line.
					txtLines.append(eBufferDir == eReadingOrderLTR ? s_chLRM : s_chRLM);
				}

				for (int j = line.m_iStart; j <= line.m_iEnd; j++) {
					txtLines.append(substChars.charAt(j));
				}

				// From here on, line offsets index the final model's text, which includes the
				// inserted marks. m_iEnd stays inclusive.
				line.m_iStart = iNewLineStart;
				line.m_iEnd = txtLines.length() - 1;
			}

			view.m_model = view.m_finalModel; // set the public member to
												// point at the model that was
												// used for drawing
		}
	}

	//static methods
	private static int s_nObjType = LocaleObj.getNextObjType();

	public static int getObjType() {
		return s_nObjType;
	}
}
