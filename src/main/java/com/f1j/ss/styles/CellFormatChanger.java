/*
 * Applies an ExtendedFormatImpl to every area and selected header of a RangeImpl on each sheet the
 * range covers. applyExtendedFormat stores the format in m_xf, rejects invalid merge requests,
 * then per sheet runs changeFormats on each area and changeFormat on each selected header format.
 * The protected overrides (changeFormat, changeFont, changeFill, changeBorder,
 * changeValidationRule, changeValueFormat, isCacheableFormat, getEdgesWanted) all read m_xf, so
 * they only give meaningful results after applyExtendedFormat has set it. Their flags argument
 * carries a pass kind in the high nibble (16 applies every used part, 32 only clears borders, 64
 * only sets use flags) and edge bits 1, 2, 4 and 8 in the low nibble, read as top, bottom, left
 * and right.
 */
package com.f1j.ss.styles;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.theme.ThemeHelpers;
import com.f1j.impl.paint.RTree;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ss.AccessDeniedException;
import com.f1j.ss.AnchorEx;
import com.f1j.ss.BookIterator;
import com.f1j.ss.BorderFormat;
import com.f1j.ss.BorderFormatImpl;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.Cell;
import com.f1j.ss.DataConflictException;
import com.f1j.ss.FontFormat;
import com.f1j.ss.FontFormatImpl;
import com.f1j.ss.FormatChanger;
import com.f1j.ss.ProtectionFormat;
import com.f1j.ss.ProtectionFormatImpl;
import com.f1j.ss.RangeImpl;
import com.f1j.ss.SelectionException;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.ValidationFormat;
import com.f1j.ss.ValidationFormatImpl;
import com.f1j.ss.ValidationRule;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.NumberFormat;
import com.f1j.util.NumberFormatImpl;
import com.f1j.util.ValueFormat;

import java.lang.reflect.UndeclaredThrowableException;

public class CellFormatChanger extends FormatChanger
{
    /**
     * Format being applied; replaced on every applyExtendedFormat call and read by every override
     * below, so one instance applies one format at a time.
     */
    private ExtendedFormatImpl m_xf;
    
    /* applyExtendedFormat
     * Applies an extended format to the given range.
     */
    public void applyExtendedFormat(ExtendedFormatImpl xf, RangeImpl range) throws AccessDeniedException, DataConflictException, SelectionException
    {
        m_xf = xf;
        // Runs the range-wide lock check with flag 32 before any merge validation or cell change.
        range.checkLocked((short) 32);
        AlignmentFormatImpl alignmentFormat = m_xf.getAlignmentFormat();
        
        // Merging cells is not allowed when any header is selected.
        if (alignmentFormat.isUsed() && 
            alignmentFormat.isDefineProp(AlignmentFormat.eMergeCells) &&
            alignmentFormat.isMergeCells()) {
            if (range.isTopLeftHeaderSelected() || 
                range.isRowHeaderSelected() || 
                range.isColHeaderSelected()) {
                throw new SelectionException();
            }
                            
            // Every sheet must allow merging each area, and whole rows or columns cannot be merged.
            for (int i = 0; i < range.getAreaCount(); i++) {
                TAreaConst area = range.getAreaConst(i);
                // Every sheet in the range must accept the merge of this area; one refusing sheet
                // fails the whole call before anything is changed.
                int sheetUpperBound = range.getSheetCount();
                for (int k = 0; k < sheetUpperBound; k++) {
                    if (range.getSheet(k).canMergeCells(area) == false) {
                        throw new SelectionException();
                    }
                }
                    
            	if (area.isWholeRows() || area.isWholeCols()) {
            		throw new SelectionException();
        		}

                // and make sure that the ranges do not overlap
                for (int j = i+1; j < range.getAreaCount(); j++) {
                    // intersect is called on a fresh copy so the range's own area is left as it
                    // is; j starts at i+1, so with three areas the pairs (0,1), (0,2) and (1,2)
                    // are each tested once.
                    TArea area2 = new TArea();
                    area2.copy(area);
                    if (area2.intersect(range.getAreaConst(j))) {
                        throw new SelectionException();
                    }
                }
            }
        }
        
        // Apply the format to the cells
        for (int k = 0; k < range.getSheetCount(); k++) {
            try {
                SheetImpl sheet = range.getSheet(k);
        
                for (int i = 0; i < range.getAreaCount(); i++) {
                    TAreaConst area = range.getAreaConst(i);
                    changeFormats(sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
                }
				
				// Header formats are not cells of any area, so each selected header format is
				// rewritten separately through the single-format changeFormat.
				boolean bChangedHeader = false;
				
				if (range.isTopLeftHeaderSelected()) {
					sheet.setTopLeftHeaderFormat(changeFormat(sheet, 
							sheet.getTopLeftHeaderFormat()));
					bChangedHeader = true;
				}
				
				if (range.isRowHeaderSelected()) {
					sheet.setRowHeaderFormat(changeFormat(sheet, 
							sheet.getRowHeaderFormat()));
					bChangedHeader = true;
				}
				
				if (range.isColHeaderSelected()) {
					sheet.setColHeaderFormat(changeFormat(sheet, 
							sheet.getColHeaderFormat()));
					bChangedHeader = true;
				}
				
				if (bChangedHeader) {
					// a header format changed, so invalidate the whole sheet
					sheet.invalidateAll(false, false);
				}
            }
            catch (AccessDeniedException e) {
                // Access and data-conflict failures pass through unchanged so callers can tell
                // them apart from other failures.
                throw e;
            }
            catch (DataConflictException e) {
                throw e;
            }
            catch (Throwable t) {
                // Anything else, including the F1Exception that changeFormats declares but this
                // method does not, is logged and wrapped as an unchecked
                // UndeclaredThrowableException.
                Debug.logException(t);
                throw new UndeclaredThrowableException(t);
            }
        }
    }
    
    
    /**
     * Checks locks, anchors and array formulas for one rectangle when the format defines the merge
     * property, then hands the rectangle to the inherited overload; an anchor that accepts the
     * format ends the method with no cell change.
     */
    private void changeFormats(SheetImpl sheet, int row1, int col1, int row2, int col2) throws F1Exception
    {
        AlignmentFormatImpl alignmentFormat = m_xf.getAlignmentFormat();

        if (alignmentFormat.isUsed() && alignmentFormat.isDefineProp(AlignmentFormat.eMergeCells)) {
            // This lock check with flag 4 only runs when the merge property is defined, whether it
            // merges or unmerges.
            sheet.checkLocked(row1, col1, row2, col2, (short) 4);
        
		    // An anchor in the range may handle the format itself; if so, stop here.
    		RTree.Iterator iter = sheet.m_anchorsEx.getIterator(null, row1, col1, row2, col2);    		
    		
    		// The first anchor whose onFormat returns true ends the method, skipping the array
    		// check and the cell change; the finally block releases the iterator on that return
    		// and on exceptions alike.
    		try {
                while (iter.next()) {
                    AnchorEx anchorEx = (AnchorEx) iter.get();
                    if (anchorEx.onFormat(row1, col1, row2, col2, m_xf)) {
                    	return;
                    }    
                }
            }
		    finally {
                iter.release();
            }

		    // Make sure that any part of an array formula is fully contained within the range.
            if (alignmentFormat.isMergeCells()) {
                // Only a merge, not an unmerge, needs every array formula touching the rectangle
                // checked.
                BookIterator bookIter = new BookIterator(sheet, row1, col1, row2, col2);
        	    
        	    if (bookIter.getFirst()) {
        	        do {
        	            CalcFormula formula = bookIter.m_cell.getFormula();            
        	    
        	            if (formula != null && formula.isArrayFormula()) {
        	                int loopRow1 = formula.getArrayRow1();
        	                int loopCol1 = formula.getArrayCol1();
        	                int loopRow2 = formula.getArrayRow2();
        	                int loopCol2 = formula.getArrayCol2();
        	                // For range rows 2-5 and cols 2-5, an array over rows 4-6 overlaps but
        	                // spills past row 5 and is rejected; an array over rows 2-3 and cols
        	                // 2-3 lies inside but starts at the range's top-left cell and is
        	                // rejected too; one over rows 3-4 and cols 3-4 is accepted.
        	                if (loopRow2 >= row1 &&   // the arrays intersect the range
        	                    loopRow1 <= row2 &&
        	                    loopCol2 >= col1 &&
        	                    loopCol1 <= col2 &&
    	                        
    	                        (loopRow1 < row1 ||  // but the array is not contained in the range
    	                         loopRow2 > row2 ||
    	                         loopCol1 < col1 ||
    	                         loopCol2 > col2 ||
        	                
    	                         (loopRow1 == row1 && // or it's only in the top left corner
    	                          loopCol1 == col1))) {
    	                    throw new  DataConflictException(DataConflictException.ePartialArrayFormula);
        	                }
        	            }
        	        } while (bookIter.getNext());
        	    }
            }
        }

        // The last argument is true when font or alignment is used, or protection defines hidden;
        // a format using only fill and number format passes false.
        changeFormats(sheet, row1, col1, row2, col2, 
                (m_xf.getFontFormat().isUsed() ||
                alignmentFormat.isUsed() ||
                (m_xf.getProtectionFormat().isUsed() &&
                 m_xf.getProtectionFormat().isDefineProp(ProtectionFormat.eHidden))));
    }

    /**
     * Without a border every cell may share a cached format; with one, only cells with no edge
     * bits in the low nibble qualify, so flags 0x11 is not cacheable but 0x10 is.
     */
    @Override
    protected boolean isCacheableFormat(int style, int dxfFlags, Cell cell, int flags)
    {
        // with a border defined, only cells without edge flags can share a cached format
        return m_xf.getBorderFormat().isDefined() == false || (flags & 0x0F) == 0;
    }
    
	@Override
	public int getEdgesWanted(TAreaConst area)
	{
		// Builds a 4-bit edge mask (1 top, 2 bottom, 4 left, 8 right) from the border sides
		// changed and defined; an inside line needs both edges of its direction, so it sets 3 or
		// 0xc instead of the single sides.
		int edges = 0;
        BorderFormatImpl borderFormat = m_xf.getBorderFormat();
		if (borderFormat.isUsed() && borderFormat.isChanged()) {
			if (borderFormat.isChangedAndDefined(BorderFormat.eBorderInsideHoriz)) {
				edges |= 3;
			}
			else {
				if (borderFormat.isChangedAndDefined(BorderFormat.eBorderTop)) {
					edges |= 1;								        
				}
				if (borderFormat.isChangedAndDefined(BorderFormat.eBorderBottom)) {
					edges |= 2;
				}
			}
	        
			if (borderFormat.isChangedAndDefined(BorderFormat.eBorderInsideVert)) {
				edges |= 0xc;
			}
			else {
				if (borderFormat.isChangedAndDefined(BorderFormat.eBorderLeft)) {
					edges |= 4;
				}
				if (borderFormat.isChangedAndDefined(BorderFormat.eBorderRight)) {
					edges |= 8;
				}
			}
		}
    
		// The mask is returned in two nibbles, bits 16-19 and 20-23; with top and right changed,
		// edges is 9 and the result is 0x90000 | 0x900000 = 0x990000.
		return (edges << 16) | (edges << 20);
	}
    
    
    @Override
    protected void changeFormat(Format f, int row, int col, Cell cell, int flags)
    {
        // Any high-nibble value other than 16, 32 or 64 leaves the format untouched.
        switch (flags & 0xf0) {
            case 16:
                // In the full pass each used part is written only through the properties it
                // defines, and the matching use flag is set so the format records that this part
                // is specified.
                if (m_xf.getFontFormat().isUsed()) {
                    f.setFont(changeFont(f.getFont(), flags));
                    f.setUseFont(true);
                }

                AlignmentFormatImpl alignmentFormat = m_xf.getAlignmentFormat();
                
                if (alignmentFormat.isUsed()) {
                    
                    
                    if (alignmentFormat.isDefineProp(AlignmentFormat.eHorizontalAlignment)) {
                        f.setHorizontalAlignment(alignmentFormat.getHorizontal());
                    }
                    if (alignmentFormat.isDefineProp(AlignmentFormat.eIndent)) {
                        f.setIndent(alignmentFormat.getIndent());
                    }
    
                    if (alignmentFormat.isDefineProp(AlignmentFormat.eVerticalAlignment)) {
                        f.setVerticalAlignment(alignmentFormat.getVertical());
                    }
    
    
                    if (alignmentFormat.isDefineProp(AlignmentFormat.eWordWrap)) {
                        f.setWrap(alignmentFormat.isWordWrap());
                    }
                    
                    // Vertical text is carried by the orientation value, so defining either
                    // property copies getOrientation.
                    if (alignmentFormat.isDefineProp(AlignmentFormat.eOrientation)
                        || alignmentFormat.isDefineProp(AlignmentFormat.eVerticalText)) {
                        f.setOrientation(alignmentFormat.getOrientation());
                    }
                    
                    if (alignmentFormat.isDefineProp(AlignmentFormat.eTextDirection)) {
                        f.setReadingOrder(alignmentFormat.getTextDirection());
                    }
                    
                    if (alignmentFormat.isDefineProp(AlignmentFormat.eMergeCells)) {
                        f.setMergedCell(alignmentFormat.isMergeCells());
                    }
                    
                    f.setUseAlignmentAndWrap(true);
                }
    
                if (m_xf.getFillFormat().isUsed()) {
                    f.setIsPivotRangeButton(false);
                    f.setFill(changeFill(f.getFill(), flags));
                    f.setUseFill(true);
                }
                
                if (m_xf.getNumberFormat().isUsed()) {
                    f.setValueFormat(changeValueFormat(f.getValueFormat(), flags));
                    f.setUseFormat(true);
                }
                
                // A validation rule sets the same use flag as the number format.
                if (m_xf.getValidationFormat().isUsed()) {
                    f.setValidationRule(changeValidationRule(f.getValidationRule(), flags));
                    f.setUseFormat(true);
                }

                if (m_xf.getBorderFormat().isUsed()) {
                    f.setBorder(changeBorder(f.getBorder(), flags));
                    f.setUseBorder(true);
                }
    
                ProtectionFormatImpl protectionFormat = m_xf.getProtectionFormat();
                
                if (protectionFormat.isUsed()) {
                    if (protectionFormat.isDefined(ProtectionFormat.eHidden)) {
                        f.setHidden(protectionFormat.isHidden());
                    }
                    if (protectionFormat.isDefined(ProtectionFormat.eLocked)) {
                        f.setLocked(protectionFormat.isLocked());
                    }
                    f.setUseLockedAndHidden(true);
                }

                // These asserts check that the font, value format, fill, border and validation
                // rule now on f are held in the book's shared sets; they only run with assertions
                // enabled.
                assert getFontSet().containsRef(f.getFont());
                assert getBook().getStyleSheetImpl().getValueFormatSet().containsRef(f.getValueFormat());
           	    assert getFillSet().containsRef(f.getFill());
           	    assert getBorderSet().containsRef(f.getBorder());
           	    assert getBook().m_validationRules.find(f.getValidationRule()) >= 0;
        
                break;

            case 32:
                // The border-only pass ignores m_xf's used parts and leaves every decision to
                // changeBorder and its edge bits.
                f.setBorder(changeBorder(f.getBorder(), flags));
                break;
        
            case 64:
    			// The use-flag pass marks each part m_xf uses as specified without changing any
    			// value; validation has no branch here.
    			if (m_xf.getAlignmentFormat().isUsed()) {
                    f.setUseAlignmentAndWrap(true);
                }
    		    if (m_xf.getBorderFormat().isUsed()) {
                    f.setUseBorder(true);
    		    }
    			if (m_xf.getFontFormat().isUsed()) {
                    f.setUseFont(true);
    		    }
    			if (m_xf.getNumberFormat().isUsed()) {
                    f.setUseFormat(true);
    		    }
    			if (m_xf.getProtectionFormat().isUsed()) {
                    f.setUseLockedAndHidden(true);
    		    }
    			if (m_xf.getFillFormat().isUsed()) {
                    f.setUseFill(true);
    		    }
                
                break;
        }
    }
    
    @Override
    protected void changeFont(Font f, int row, int col, Cell cell, int flags)
    {
        FontFormatImpl fontFormat = m_xf.getFontFormat();
        
        // Only the full pass with a used font changes anything; each defined property overwrites
        // the font and undefined ones keep their current values.
        if ((flags & 0xf0) == 16 && fontFormat.isUsed()) {
            if (fontFormat.isDefined(FontFormat.eName)) {
                f.setName(fontFormat.getName());
            }
            
            if(fontFormat.isDefined(FontFormat.eThemeFont)) {
                // The public theme font value is converted to its internal form, and m_xf is
                // passed along with it.
                f.setSchemeFont(ThemeHelpers.schemeFontAPI2Impl(fontFormat.getThemeFont()), m_xf);
            }
            
            if (fontFormat.isDefined(FontFormat.eSize)) {
                f.setHeightTwips(fontFormat.getSizeTwips());
            }
            
            if (fontFormat.isDefined(FontFormat.eColor)) {
                f.setColor(fontFormat.getColor());
            }
            
            if (fontFormat.isDefined(FontFormat.eBold)) {
                f.setBold(fontFormat.isBold());
            }
            
            if (fontFormat.isDefined(FontFormat.eItalic)) {
                f.setItalic(fontFormat.isItalic());
            }                    

            if (fontFormat.isDefined(FontFormat.eUnderline)) {
                f.setUnderline(fontFormat.getUnderlineStyle());
            }
            
            if (fontFormat.isDefined(FontFormat.eStrikethrough)) {
                f.setStrikeout(fontFormat.isStrikethrough());
            }
            
            if (fontFormat.isDefined(FontFormat.eOutline)) {
                f.setOutline(fontFormat.isOutline());
            }
            
            if (fontFormat.isDefined(FontFormat.eShadow)) {
                f.setShadow(fontFormat.isShadow());
            }
            
            if (fontFormat.isDefined(FontFormat.eCharSet)) {
                f.setCharSet(fontFormat.getCharSet());
            }                
        }
    }
    
    @Override
    protected Fill changeFill(Fill f, int row, int col, Cell cell, int flags)
    {
        FillFormatImpl fillFormat = m_xf.getFillFormat();
        
        // Only the full pass with a defined fill changes anything; otherwise, or when none of the
        // three fill properties is defined, the incoming fill is returned as is.
        if ((flags & 0xf0) == 16 && fillFormat.isDefined()) {
            boolean definedFillColor = fillFormat.isDefineProp(FillFormat.eFillColor);
            boolean definedPattern = fillFormat.isDefineProp(FillFormat.ePattern);
            boolean definedPatternColor = fillFormat.isDefineProp(FillFormat.ePatternColor);
            
            if (definedFillColor || definedPattern || definedPatternColor) {
                // From here on the result is the pattern fill from makePatternFill, not the
                // incoming f.
                PatternFill patternFill = f.makePatternFill();
                f = patternFill;
                
                // The pattern type is set first because it picks the branch below; when no pattern
                // is defined, the type already held by the fill decides.
                if(definedPattern)
                {
                    patternFill.setPatternType(fillFormat.getPattern());
                }
                
                // In a solid fill the fill color is the foreground and the pattern color the
                // background, e.g. a defined fill color of red becomes the foreground color.
                if(patternFill.getPatternType() == PatternImpl.SOLID)
                {
                    if(definedFillColor)
                    {
                        patternFill.setForegroundColor(fillFormat.getFillColor());
                    }
                    
                    if(definedPatternColor)
                    {
                        ColorImpl color = fillFormat.getPatternColor();
                        // the automatic background color is stored as null
                        if(color.equals(PatternFill.automaticBackgroundColor))
                            color = null;
                        patternFill.setBackgroundColor(color);
                    }
                }
                else if(patternFill.getPatternType() == PatternImpl.NONE)
                {
                    // no pattern, so the colors are cleared
                    patternFill.setForegroundColor(null);
                    patternFill.setBackgroundColor(null);
                }
                else
                {
                    // for any other pattern type the pattern color is the foreground color
                    // and the fill color is the background color
                    if(definedPatternColor)
                    {
                        patternFill.setForegroundColor(fillFormat.getPatternColor());
                    }
                    if(definedFillColor)
                    {
                        patternFill.setBackgroundColor(fillFormat.getFillColor());
                    }
                }
            }
        }
        return f;
    }

    @Override
    protected Border changeBorder(Border b, int row, int col, Cell cell, int flags)
    {
        // Edge bits decide which border values each cell receives, so inside lines are built from
        // per-cell sides.
        switch (flags & 0xf0) {
            case 16:
				{
					BorderFormatImpl borderFormat = m_xf.getBorderFormat();
		
					// For a three-row range with inside horizontal lines, the top row takes
					// eBorderTop as its top, the middle and bottom rows get an empty top, the
					// first two rows take the inside line as their bottom, and the last row takes
					// eBorderBottom.
					if ((flags & 1) != 0) {
						if (borderFormat.isDefineProp(BorderFormat.eBorderTop)) {
							b.setTop(borderFormat.getBorder(BorderFormat.eBorderTop));
						}
					}    
					else if (borderFormat.isDefineProp(BorderFormat.eBorderInsideHoriz)) {
						b.setTop(SingleBorder.EMPTY_BORDER);
					}
				
					if ((flags & 2) == 0) {
						if (borderFormat.isDefineProp(BorderFormat.eBorderInsideHoriz)) {
							b.setBottom(borderFormat.getBorder(BorderFormat.eBorderInsideHoriz));
						}
					}
					else if (borderFormat.isDefineProp(BorderFormat.eBorderBottom)) {
						b.setBottom(borderFormat.getBorder(BorderFormat.eBorderBottom));
					}
							
					// Columns follow the same rule: the left edge takes eBorderLeft, interior
					// cells get an empty left, and every cell except the right edge takes the
					// inside vertical line as its right side.
					if ((flags & 4) != 0) {
						if (borderFormat.isDefineProp(BorderFormat.eBorderLeft)) {
							b.setLeft(borderFormat.getBorder(BorderFormat.eBorderLeft));
						}
					}
					else if (borderFormat.isDefineProp(BorderFormat.eBorderInsideVert)) {
						b.setLeft(SingleBorder.EMPTY_BORDER);
					}
		
					if ((flags & 8) == 0) {
						if (borderFormat.isDefineProp(BorderFormat.eBorderInsideVert)) {
							b.setRight(borderFormat.getBorder(BorderFormat.eBorderInsideVert));
						}
					}
					else if (borderFormat.isDefineProp(BorderFormat.eBorderRight)) {
						b.setRight(borderFormat.getBorder(BorderFormat.eBorderRight));
					}
		
					// Both diagonals share one diagonal value; when both are defined the down
					// style is the one kept and both direction flags are set.
					if (borderFormat.isDefineProp(BorderFormat.eBorderDiagUp)) {
						b.setDiagonal(borderFormat.getBorder(BorderFormat.eBorderDiagUp));
						b.setDiagonalUp(true);
					}
		
					if (borderFormat.isDefineProp(BorderFormat.eBorderDiagDown)) {
						b.setDiagonal(borderFormat.getBorder(BorderFormat.eBorderDiagDown));
						b.setDiagonalDown(true);
					}
				}
                break;

            // This pass clears the side opposite each edge bit: bit 1 clears the bottom, bit 2 the
            // top, bit 4 the right and bit 8 the left.
            case 32:
				if ((flags & 1) != 0) {
						b.setBottom(SingleBorder.EMPTY_BORDER);
				}

				if ((flags & 2) != 0) {
						b.setTop(SingleBorder.EMPTY_BORDER);
				}

				if ((flags & 4) != 0) {
						b.setRight(SingleBorder.EMPTY_BORDER);
				}

				if ((flags & 8) != 0) {
						b.setLeft(SingleBorder.EMPTY_BORDER);
				}
                break;
        }
        return b;
    }


    @Override
    protected ValidationRule changeValidationRule(ValidationRule v, int row, int col, Cell cell, int flags)
    {
        ValidationFormatImpl validationFormat = m_xf.getValidationFormat();
        
        // Only the full pass with a used validation format changes anything, and it writes the
        // rule's formula and text fields directly on v.
        if ((flags & 0xf0) == 16 && validationFormat.isUsed()) {
            if (validationFormat.isDefineProp(ValidationFormat.eRule)) {
                v.m_formula = validationFormat.getRuleFormula();
            }
            
            if (validationFormat.isDefineProp(ValidationFormat.eText)) {
            	v.m_text = validationFormat.getText();
            }
        }
        
        return v;
    }
    
    
    @Override
    protected ValueFormat changeValueFormat(ValueFormat f, int row, int col, Cell cell, int flags)
    {
        // Unlike the other hooks this one reads neither the pass bits nor isUsed; a defined number
        // format replaces f whole with the format's value format object.
        NumberFormatImpl numberFormat = m_xf.getNumberFormat();
        
        if (numberFormat.isDefineProp(NumberFormat.eFormat)) {
            f = numberFormat.getValueFormatObject();
        }
        
        return f;
    }
}
