/*
 * Writes the properties set in a DifferentialFormat onto concrete format objects, either an
 * ExtendedFormatImpl or a CellFormat, creating one from the book when none is given. Both public
 * methods route to one private method that receives every sub-format. Each target supplies only
 * its own kind of alignment and fill object and passes null for the other kind. Most properties
 * are written as the loop meets them. Fill pattern, fill colors and diagonal borders are gathered
 * during the loop and applied after it, because each depends on several properties. A checked
 * F1Exception from any setter is rethrown unchecked.
 */
package com.f1j.ss.styles;

import com.f1j.impl.drawing.font.SchemeFontValue;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.ss.AlignFormatImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BorderFormat;
import com.f1j.ss.BorderFormatImpl;
import com.f1j.ss.CellFormat;
import com.f1j.ss.FontFormatImpl;
import com.f1j.ss.ProtectionFormatImpl;
import com.f1j.util.F1Exception;
import com.f1j.util.NumberFormatImpl;
import com.f1j.util.ValueFormat;

import java.lang.reflect.UndeclaredThrowableException;

public class DifferentialFormatBuilder {

	public ExtendedFormatImpl buildExtendedFormat(ExtendedFormatImpl extendedFormat, BookImpl api, DifferentialFormat differentialFormat) {

		// A null target gets a fresh ExtendedFormatImpl; otherwise the given object is modified in
		// place and returned.
		if ( extendedFormat == null ) extendedFormat = new ExtendedFormatImpl(api);

		// This path passes the styles AlignmentFormatImpl and FillFormatImpl, with null for the
		// cell-level AlignFormatImpl and the paint fill.
		buildExtendedFormat(api, differentialFormat, extendedFormat.getNumberFormat(),
				extendedFormat.getAlignmentFormat(), null, extendedFormat.getFontFormat(),
				extendedFormat.getBorderFormat(), extendedFormat.getFillFormat(), null,
				extendedFormat.getProtectionFormat());

		return extendedFormat;
	}

	public CellFormat buildCellFormat(CellFormat cellFormat, BookImpl api, DifferentialFormat differentialFormat) {

		if ( cellFormat == null ) cellFormat = new CellFormat(api);

		// This path is the reverse: the cell AlignFormatImpl and the paint fill are passed, with
		// null for the styles alignment and fill.
		buildExtendedFormat(api, differentialFormat, cellFormat.getNumberFormat(), null,
				cellFormat.getAlignFormat(), cellFormat.getFontFormat(), cellFormat.getBorderFormat(), null,
				cellFormat.getFillFormat(), cellFormat.getProtectionFormat());

		return cellFormat;
	}

	private void buildExtendedFormat(BookImpl api, DifferentialFormat differentialFormat, NumberFormatImpl numberFormat,
									 AlignmentFormatImpl alignmentFormat, AlignFormatImpl alignFormat, FontFormatImpl fontFormat,
									 BorderFormatImpl borderFormat, FillFormatImpl fillFormat, com.f1j.impl.paint.FillFormatImpl paintFillFormat,
									 ProtectionFormatImpl protectionFormat) {

		try {
			// These collect values across the loop because the fill and the diagonal borders
			// combine several properties and are only written after every property has been seen.
			PatternImpl pattern = null;
			ColorImpl foreColor = null;
			ColorImpl backColor = null;
			// A stored color may be null, so separate flags record that a color property was
			// present at all.
			boolean defineForeColor = false;
			boolean defineBackColor = false;
			SingleBorder diagonalBorder = null;
			// Three states: null means the flag was not set, false clears that diagonal, and true
			// draws it.
			Boolean defineDiagUp = null;
			Boolean defineDiagDown = null;

			for ( DifferentialProperty property : differentialFormat.propertySet() ) {
				switch (property) {
				case FILL_PATTERN: {
					pattern = differentialFormat.getProperty(property, PatternImpl.class);
					break;
				}
				case FILL_FOREGROUND_COLOR: {
					foreColor = differentialFormat.getProperty(property, ColorImpl.class);
					defineForeColor = true;
					// The paint fill takes colors at once: a palette color by index, any other
					// color resolved to RGBA through the book's style sheet, and a null color
					// skipped.
					if ( paintFillFormat != null ) {
						if ( foreColor instanceof PaletteColorImpl ) {
							paintFillFormat.setForeColorIndex(((PaletteColorImpl)foreColor).getPaletteIndex());
						} else if ( foreColor != null ) {
							paintFillFormat.setForeColor(foreColor.getRGBA(api.getStyleSheetImpl()));
						}
					}
					break;
				}
				case FILL_BACKGROUND_COLOR:
					backColor = differentialFormat.getProperty(property, ColorImpl.class);
					defineBackColor = true;
					if ( paintFillFormat != null ) {
						if ( backColor instanceof PaletteColorImpl ) {
							paintFillFormat.setBackColorIndex(((PaletteColorImpl)backColor).getPaletteIndex());
						} else if ( backColor != null ) {
							paintFillFormat.setBackColor(backColor.getRGBA(api.getStyleSheetImpl()));
						}
					}
					break;
				case FONT_COLOR: {
					fontFormat.setColor(differentialFormat.getProperty(property, ColorImpl.class));
					break;
				}
				case BORDER_TOP:
				case BORDER_BOTTOM:
				case BORDER_LEFT:
				case BORDER_RIGHT:
				case BORDER_VERTICAL:
				case BORDER_HORIZONTAL: {
					// prop2Border turns the property into the border constant; the stored
					// SingleBorder is dereferenced, so it must not be null.
					SingleBorder singleBorder = differentialFormat.getProperty(property, SingleBorder.class);
					borderFormat.setStyleAndColor(DifferentialHelpers.prop2Border(property),
							singleBorder.getStyle(), singleBorder.getColor());
					break;
				}
				case BORDER_DIAGONAL:
					diagonalBorder = differentialFormat.getProperty(property, SingleBorder.class);
					break;
				case BORDER_DIAGONAL_UP:
					defineDiagUp = differentialFormat.getProperty(property, Boolean.class);
					break;
				case BORDER_DIAGONAL_DOWN:
					defineDiagDown = differentialFormat.getProperty(property, Boolean.class);
					break;
				case ALIGNMENT_HORIZONTAL:
					// Each alignment property goes to whichever alignment object is non-null, so
					// one path writes only one of the two.
					if ( alignmentFormat != null ) alignmentFormat.setHorizontal(differentialFormat.getProperty(property, Short.class));
					if ( alignFormat != null ) alignFormat.setHorizontalAlignment(differentialFormat.getProperty(property, Short.class));
					break;
				case ALIGNMENT_VERTICAL:
					if ( alignmentFormat != null ) alignmentFormat.setVertical(differentialFormat.getProperty(property, Short.class));
					if ( alignFormat != null ) alignFormat.setVerticalAlignment(differentialFormat.getProperty(property, Short.class));
					break;
				case ALIGNMENT_ROTATION:
					if ( alignmentFormat != null ) alignmentFormat.setOrientation(differentialFormat.getProperty(property, Short.class));
					if ( alignFormat != null ) alignFormat.setOrientationOrRotation(differentialFormat.getProperty(property, Short.class));
					break;
				case ALIGNMENT_ABSOLUTE_INDENT:
					if ( alignmentFormat != null ) alignmentFormat.setIndent(differentialFormat.getProperty(property, Integer.class));
					if ( alignFormat != null ) alignFormat.setIndent(differentialFormat.getProperty(property, Integer.class));
					break;
				case ALIGNMENT_READING_ORDER:
					if ( alignmentFormat != null ) alignmentFormat.setTextDirection(differentialFormat.getProperty(property, Short.class));
					if ( alignFormat != null ) alignFormat.setReadingOrder(differentialFormat.getProperty(property, Short.class));
					break;
				case ALIGNMENT_WRAP:
					if ( alignmentFormat != null ) alignmentFormat.setWordWrap(differentialFormat.getProperty(property, Boolean.class));
					if ( alignFormat != null ) alignFormat.setWordWrap(differentialFormat.getProperty(property, Boolean.class));
					break;
				case ALIGNMENT_MERGE_CELLS:
					if ( alignmentFormat != null ) alignmentFormat.setMergeCells(differentialFormat.getProperty(property, Boolean.class));
					if ( alignFormat != null ) alignFormat.setMergeCells(differentialFormat.getProperty(property, Boolean.class));
					break;
				case FONT_NAME:
					fontFormat.setName(differentialFormat.getProperty(property, String.class));
					break;
				case FONT_BOLD:
					fontFormat.setBold(differentialFormat.getProperty(property, Boolean.class));
					break;
				case FONT_UNDERLINE:
					// The stored UnderlineStyle is converted with getAPI before it reaches the
					// font.
					fontFormat.setUnderline(differentialFormat.getProperty(property, UnderlineStyle.class).getAPI());
					break;
				case FONT_ITALIC:
					fontFormat.setItalic(differentialFormat.getProperty(property, Boolean.class));
					break;
				case FONT_STRIKETHROUGH:
					fontFormat.setStrikethrough(differentialFormat.getProperty(property, Boolean.class));
					break;
				case FONT_OUTLINE:
					fontFormat.setOutline(differentialFormat.getProperty(property, Boolean.class));
					break;
				case FONT_SHADOW:
					fontFormat.setShadow(differentialFormat.getProperty(property, Boolean.class));
					break;
				case FONT_CHARSET:
					fontFormat.setCharSet(differentialFormat.getProperty(property, Integer.class));
					break;
				case FONT_SIZE_TWIPS:
					fontFormat.setSizeTwips(differentialFormat.getProperty(property, Integer.class));
					break;
				case FONT_SCHEME:
				    fontFormat.setSchemeFont(differentialFormat.getProperty(property, SchemeFontValue.class));
					break;
				case NUMBER_FORMAT:
					// Fetched as ValueFormat, the internal form stored by the setters.
					numberFormat.setValueFormat(differentialFormat.getProperty(property, ValueFormat.class));
					break;
				case PROTECTION_LOCKED:
					protectionFormat.setLocked(differentialFormat.getProperty(property, Boolean.class));
					break;
				case PROTECTION_HIDDEN:
					protectionFormat.setHidden(differentialFormat.getProperty(property, Boolean.class));
					break;
				}
			}

			if ( fillFormat != null ) {
				// Only colors that were present are written; a present null color is passed on as
				// null.
				if ( defineForeColor ) fillFormat.setPatternColor(foreColor);
				if ( defineBackColor ) fillFormat.setFillColor(backColor);
				if ( pattern != null ) fillFormat.setPattern(pattern);
			}
			if ( paintFillFormat != null ) {
				// With no pattern, the paint fill's fill type is marked undefined rather than
				// given a brush style.
				if ( pattern == null ) {
					paintFillFormat.setDefineProp(com.f1j.paint.FillFormat.eFillType, false);
				} else {
					paintFillFormat.setPattern(pattern.getBrushStyle());
				}
			}
			if ( defineDiagUp != null) {
				// Drawing a diagonal uses the style and color from BORDER_DIAGONAL, so that
				// property must be set alongside a true flag.
				if ( defineDiagUp ) {
					borderFormat.setStyleAndColor(BorderFormat.eBorderDiagUp, diagonalBorder.getStyle(), diagonalBorder.getColor());
				} else {
					borderFormat.setStyle(BorderFormat.eBorderDiagUp, BorderStyleImpl.NONE);
				}
			}
			if ( defineDiagDown != null ) {
				if ( defineDiagDown ) {
					borderFormat.setStyleAndColor(BorderFormat.eBorderDiagDown, diagonalBorder.getStyle(), diagonalBorder.getColor());
				} else {
					borderFormat.setStyle(BorderFormat.eBorderDiagDown, BorderStyleImpl.NONE);
				}
			}

		} catch ( F1Exception e1 ) {
			// Wrapping the checked exception lets the public methods declare no throws clause.
			throw new UndeclaredThrowableException(e1);
		}
	}

}
