/*
 * Copies the defined settings of an extended format or a cell format into a DifferentialFormat.
 * Both public entry points call the shared private apply, which clears the target and then runs
 * one helper per family: number, alignment, font, border, fill and protection. Each helper writes
 * a key only when the source reports that setting defined through isDefineProp, so undefined
 * settings leave the cleared slot empty. Alignment and fill each have a newer and an older
 * variant, and each caller passes null for the variant it does not use.
 */
package com.f1j.ss.styles;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.ss.AlignFormat;
import com.f1j.ss.AlignFormatImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BorderFormat;
import com.f1j.ss.BorderFormatImpl;
import com.f1j.ss.CellFormat;
import com.f1j.ss.FontFormat;
import com.f1j.ss.FontFormatImpl;
import com.f1j.ss.ProtectionFormat;
import com.f1j.ss.ProtectionFormatImpl;
import com.f1j.util.NumberFormat;
import com.f1j.util.NumberFormatImpl;

public class DifferentialFormatChanger {

	public DifferentialFormatChanger() {
	}

	private void apply(BookImpl book, DifferentialFormat df,
						 NumberFormatImpl numberFormat, AlignmentFormatImpl alignFormat, AlignFormatImpl oldAlignFormat, FontFormatImpl fontFormat,
						 BorderFormatImpl borderFormat, FillFormatImpl newFill, com.f1j.impl.paint.FillFormatImpl oldFill, ProtectionFormatImpl protectionFormat) {
		// Clearing first means the result holds only what this source defines; without it, keys
		// left from an earlier apply on the same df would survive.
		df.clear();

		// NUMBER_FORMAT is the one key flagged borrowed in DifferentialProperty, which fits a
		// value owned by the book's set rather than by df.
		if (numberFormat.isDefineProp(NumberFormat.eFormat)) {
			// NOTE this is a value in the book's own value format set!
			df.setProperty(DifferentialProperty.NUMBER_FORMAT,
						   book.getStyleSheetImpl().getValueFormatSet().
						   addCloneIfNew(numberFormat.getValueFormatObject()));
		}

		// The public callers pass only one alignment variant as non-null; if both were given, the
		// old one runs second and overwrites the shared keys.
		if (alignFormat != null) {
			applyAlignment(df, alignFormat);
		}

		if (oldAlignFormat != null) {
			applyOldAlignment(df, oldAlignFormat);
		}

		// Font, border and protection have no null check, so every caller must supply them.
		applyFontFormat(df, fontFormat);

		applyBorder(df, borderFormat);

		if (newFill != null) {
			applyFill(df, newFill);
		}

		if (oldFill != null) {
			applyOldFill(df, oldFill);
		}

		applyProtection(df, protectionFormat);
	}

	/**
	 * Uses the newer alignment and fill types of the extended format, so the old-style slots get
	 * null.
	 */
	public void applyExtendedFormat(ExtendedFormatImpl ef, BookImpl book,
									   DifferentialFormat df) {
		apply(book, df, ef.getNumberFormat(), ef.getAlignmentFormat(), null,
			  ef.getFontFormat(), ef.getBorderFormat(), ef.getFillFormat(), null,
			  ef.getProtectionFormat());
	}

	/**
	 * Routes the cell format's alignment and fill into the old-style slots, since CellFormat
	 * returns the older AlignFormat and paint FillFormat types.
	 */
	public void applyCellFormat(CellFormat cf, BookImpl book,
								   DifferentialFormat df) {
		apply(book, df, cf.getNumberFormat(), null, cf.getAlignFormat(),
			  cf.getFontFormat(), cf.getBorderFormat(), null, cf.getFillFormat(),
			  cf.getProtectionFormat());
	}

	private void applyAlignment(DifferentialFormat df, AlignmentFormatImpl af) {
		if (af.isDefineProp(AlignmentFormat.eHorizontalAlignment)) {
			df.setProperty(DifferentialProperty.ALIGNMENT_HORIZONTAL,
						   af.getHorizontal());
		}
		if (af.isDefineProp(AlignmentFormat.eVerticalAlignment)) {
			df.setProperty(DifferentialProperty.ALIGNMENT_VERTICAL,
						   af.getVertical());
		}
		// Orientation and vertical text share the rotation key, so defining either one stores
		// getOrientation.
		if (af.isDefineProp(AlignmentFormat.eOrientation) ||
			af.isDefineProp(AlignmentFormat.eVerticalText)) {
			df.setProperty(DifferentialProperty.ALIGNMENT_ROTATION,
						   af.getOrientation());
		}
		if (af.isDefineProp(AlignmentFormat.eIndent)) {
			df.setProperty(
				DifferentialProperty.ALIGNMENT_ABSOLUTE_INDENT,
				af.getIndent()); //this is an absolute indent.
		}
		if (af.isDefineProp(AlignmentFormat.eTextDirection)) {
			df.setProperty(DifferentialProperty.ALIGNMENT_READING_ORDER,
						   af.getTextDirection());
		}
		if (af.isDefineProp(AlignmentFormat.eWordWrap)) {
			df.setProperty(DifferentialProperty.ALIGNMENT_WRAP,
						   af.isWordWrap());
		}
		if (af.isDefineProp(AlignmentFormat.eMergeCells)) {
			df.setProperty(DifferentialProperty.ALIGNMENT_MERGE_CELLS,
						   af.isMergeCells());
		}
	}

	/**
	 * Writes the same keys as applyAlignment, but horizontal, vertical and reading order are
	 * unwrapped with getValue, and only eOrientation sets rotation.
	 */
	private void applyOldAlignment(DifferentialFormat df, AlignFormatImpl af) {
		if (af.isDefineProp(AlignFormat.eHorizontalAlignment)) {
			df.setProperty(DifferentialProperty.ALIGNMENT_HORIZONTAL,
						   af.getHorizontalAlignment().getValue());
		}

		if (af.isDefineProp(AlignFormat.eVerticalAlignment)) {
			df.setProperty(DifferentialProperty.ALIGNMENT_VERTICAL,
						   af.getVerticalAlignment().getValue());
		}

		if (af.isDefineProp(AlignFormat.eOrientation)) {
			df.setProperty(DifferentialProperty.ALIGNMENT_ROTATION,
						   af.getOrientationOrRotation());
		}

		if (af.isDefineProp(AlignFormat.eIndent)) {
			df.setProperty(
				DifferentialProperty.ALIGNMENT_ABSOLUTE_INDENT,
				af.getIndent()); //this is an absolute indent.
		}

		if (af.isDefineProp(AlignFormat.eReadingOrder)) {
			df.setProperty(DifferentialProperty.ALIGNMENT_READING_ORDER,
						   af.getReadingOrder().getValue());
		}

		if (af.isDefineProp(AlignFormat.eWordWrap)) {
			df.setProperty(DifferentialProperty.ALIGNMENT_WRAP,
						   af.isWordWrap());
		}

		if (af.isDefineProp(AlignFormat.eMergeCells)) {
			df.setProperty(DifferentialProperty.ALIGNMENT_MERGE_CELLS,
						   af.isMergeCells());
		}

	}

	/**
	 * The flags bold, italic, strikethrough, outline and shadow are boxed with Boolean.valueOf;
	 * the other values go in as returned, with size stored under the twips key.
	 */
	private void applyFontFormat(DifferentialFormat df, FontFormatImpl ff) {
		if (ff.isDefineProp(FontFormat.eColor)) {
			df.setProperty(DifferentialProperty.FONT_COLOR, ff.getColor());
		}

		if (ff.isDefineProp(FontFormat.eThemeFont)) {
			df.setProperty(DifferentialProperty.FONT_SCHEME,
						   ff.getSchemeFont());
		}

		if (ff.isDefineProp(FontFormat.eName)) {
			df.setProperty(DifferentialProperty.FONT_NAME, ff.getName());
		}

		if (ff.isDefineProp(FontFormat.eBold)) {
			df.setProperty(DifferentialProperty.FONT_BOLD,
						   Boolean.valueOf(ff.isBold()));
		}
		if (ff.isDefineProp(FontFormat.eUnderline)) {
			df.setProperty(DifferentialProperty.FONT_UNDERLINE,
						   ff.getUnderlineStyle());
		}
		if (ff.isDefineProp(FontFormat.eItalic)) {
			df.setProperty(DifferentialProperty.FONT_ITALIC,
						   Boolean.valueOf(ff.isItalic()));
		}
		if (ff.isDefineProp(FontFormat.eStrikethrough)) {
			df.setProperty(DifferentialProperty.FONT_STRIKETHROUGH,
						   Boolean.valueOf(ff.isStrikethrough()));
		}
		if (ff.isDefineProp(FontFormat.eOutline)) {
			df.setProperty(DifferentialProperty.FONT_OUTLINE,
						   Boolean.valueOf(ff.isOutline()));
		}
		if (ff.isDefineProp(FontFormat.eShadow)) {
			df.setProperty(DifferentialProperty.FONT_SHADOW,
						   Boolean.valueOf(ff.isShadow()));
		}
		if (ff.isDefineProp(FontFormat.eCharSet)) {
			df.setProperty(DifferentialProperty.FONT_CHARSET,
						   ff.getCharSet());
		}
		if (ff.isDefineProp(FontFormat.eSize)) {
			df.setProperty(DifferentialProperty.FONT_SIZE_TWIPS,
						   ff.getSizeTwips());
		}
	}

	private void applyBorder(DifferentialFormat df, BorderFormatImpl bf) {

		// This order fixes the order of writes; border2Prop maps both diagonals to
		// BORDER_DIAGONAL, so when both are defined the later one, diagonal down, overwrites the
		// SingleBorder.
		final BorderFormat.EProperty[] borders = {
			BorderFormat.eBorderTop,
			BorderFormat.eBorderLeft,
			BorderFormat.eBorderBottom,
			BorderFormat.eBorderRight,
			BorderFormat.eBorderInsideHoriz,
			BorderFormat.eBorderInsideVert,
			BorderFormat.eBorderDiagUp,
			BorderFormat.eBorderDiagDown,
		};

		for (BorderFormat.EProperty properties : borders) {
			if (bf.isDefineProp(properties)) {
				BorderStyleImpl style = bf.getStyle(properties);
				df.setProperty(
					DifferentialHelpers.border2Prop(properties),
					new SingleBorder(style,
									 bf.getBorderColor(properties)));

				// The diagonal flags record whether that direction is drawn, with NONE giving
				// false. Example: diagonal up defined as NONE and diagonal down as a line gives
				// BORDER_DIAGONAL from down, UP false and DOWN true.
				if (properties == BorderFormat.eBorderDiagUp) {
					df.setProperty(
						DifferentialProperty.BORDER_DIAGONAL_UP,
						Boolean.valueOf(style != BorderStyleImpl.NONE));
				} else if (properties == BorderFormat.eBorderDiagDown) {
					df.setProperty(
						DifferentialProperty.BORDER_DIAGONAL_DOWN,
						Boolean.valueOf(style != BorderStyleImpl.NONE));
				}
			}
		}
	}

	private void applyFill(DifferentialFormat df, FillFormatImpl ff) {
		// a solid pattern takes no pattern color
		boolean setFillColor = true;
		if (ff.isDefineProp(FillFormat.ePattern)) {
			PatternImpl pattern = ff.getPattern();
			df.setProperty(DifferentialProperty.FILL_PATTERN, pattern);
			// Example: pattern SOLID with a pattern color defined writes FILL_PATTERN but no
			// FILL_FOREGROUND_COLOR.
			setFillColor = pattern != PatternImpl.SOLID;
		}
		// With no pattern defined, setFillColor stays true and a defined pattern color is still
		// written.
		if (setFillColor && ff.isDefineProp(FillFormat.ePatternColor)) {
			df.setProperty(DifferentialProperty.FILL_FOREGROUND_COLOR,
						   ff.getPatternColor());
		}
		if (ff.isDefineProp(FillFormat.eFillColor)) {
			df.setProperty(DifferentialProperty.FILL_BACKGROUND_COLOR,
						   ff.getFillColor());
		}
	}

	/**
	 * The cast requires the ss FillFormatImpl subclass; other implementations throw
	 * ClassCastException. Here the pattern is written whenever it is non-null, without
	 * isDefineProp, and no SOLID rule applies.
	 */
	private void applyOldFill(DifferentialFormat df,
							  com.f1j.impl.paint.FillFormatImpl oldFill) {
		com.f1j.ss.FillFormatImpl ff = (com.f1j.ss.FillFormatImpl)oldFill;
		PatternImpl pattern = ff.getPatternImpl();
		if (pattern != null) {
			df.setProperty(DifferentialProperty.FILL_PATTERN, pattern);
		}
		if (oldFill.isDefineProp(
			com.f1j.paint.FillFormat.eForeColor)) {
			// Indexed colors become PaletteColorImpl and others RGBColor, so both end up as
			// ColorImpl values, the type the fill color keys declare.
			ColorImpl foreColor = oldFill.isForeColorIndex() ?
								  new PaletteColorImpl(oldFill.getForeColorIndex()) :
								  new RGBColor(oldFill.getForeColor());

			df.setProperty(DifferentialProperty.FILL_FOREGROUND_COLOR,
						   foreColor);
		}
		if (oldFill.isDefineProp(
			com.f1j.paint.FillFormat.eBackColor)) {
			ColorImpl backColor = oldFill.isBackColorIndex() ?
								  new PaletteColorImpl(oldFill.getBackColorIndex()) :
								  new RGBColor(oldFill.getBackColor());

			df.setProperty(DifferentialProperty.FILL_BACKGROUND_COLOR,
						   backColor);
		}
	}

	/**
	 * Locked and hidden are stored as Boolean only when defined.
	 */
	private void applyProtection(DifferentialFormat df,
								 ProtectionFormatImpl pf) {
		if (pf.isDefineProp(ProtectionFormat.eLocked)) {
			df.setProperty(DifferentialProperty.PROTECTION_LOCKED,
						   Boolean.valueOf(pf.isLocked()));
		}
		if (pf.isDefineProp(ProtectionFormat.eHidden)) {
			df.setProperty(DifferentialProperty.PROTECTION_HIDDEN,
						   Boolean.valueOf(pf.isHidden()));
		}
	}
}
