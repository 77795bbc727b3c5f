/*
 * Holds one pivot-table format entry: a differential format plus a rule, an applied flag and a
 * pivot-range-button flag, bound to its pivot range, sheet and book. When apply runs on an applied
 * format, the inner FormatChanger hands each area of the range to the base changer. The hooks
 * overridden here get flags carrying a phase and the cell's edges. Each hook copies only the
 * properties the differential format applies, reading values from an extended format built from it
 * under the book lock. When the format is not applied, apply asks the pivot range to populate each
 * area again.
 */
package com.f1j.ss.pivot;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BorderFormat;
import com.f1j.ss.BorderFormatImpl;
import com.f1j.ss.Cell;
import com.f1j.ss.FontFormat;
import com.f1j.ss.FontFormatImpl;
import com.f1j.ss.ProtectionFormatImpl;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.ValidationRule;
import com.f1j.ss.styles.AlignmentFormatImpl;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.DifferentialFormat;
import com.f1j.ss.styles.DifferentialFormatBuilder;
import com.f1j.ss.styles.DifferentialProperty;
import com.f1j.ss.styles.DifferentialPropertyFamily;
import com.f1j.ss.styles.ExtendedFormatImpl;
import com.f1j.ss.styles.Fill;
import com.f1j.ss.styles.FillFormat;
import com.f1j.ss.styles.FillFormatImpl;
import com.f1j.ss.styles.PatternFill;
import com.f1j.ss.styles.PatternImpl;
import com.f1j.ss.styles.SingleBorder;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableImpl;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.NumberFormat;
import com.f1j.util.ValueFormat;

/**
 * Copies are made in two steps: newInstance builds a Format bound to the destination copy of the
 * pivot range, then copy fills in the flags, the differential format and the rule.
 */
public class Format extends CopyableImpl<Format>
{
    public static boolean isSupportedProperty(DifferentialProperty property)
    {
        // Returns true only for the number-format, font, border, fill, alignment and protection
        // properties listed below; every other differential property falls to the default and
        // returns false.
        switch (property) {
            case NUMBER_FORMAT:
            case FONT_OUTLINE:
            case FONT_SHADOW:
            case FONT_CHARSET:
            case FONT_NAME:
            case FONT_ITALIC:
            case FONT_BOLD:
            case FONT_STRIKETHROUGH:
            case FONT_UNDERLINE:
            case FONT_SIZE_TWIPS:
            case FONT_COLOR:
            case FONT_FAMILY:
            case BORDER_TOP:
            case BORDER_LEFT:
            case BORDER_BOTTOM:
            case BORDER_RIGHT:
            case BORDER_DIAGONAL:
            case BORDER_DIAGONAL_UP:
            case BORDER_DIAGONAL_DOWN:
            case FILL_PATTERN:
            case FILL_FOREGROUND_COLOR:
            case FILL_BACKGROUND_COLOR:
            case ALIGNMENT_HORIZONTAL:
            case ALIGNMENT_ABSOLUTE_INDENT:
            case ALIGNMENT_VERTICAL:
            case ALIGNMENT_WRAP:
            case ALIGNMENT_ROTATION:
            case ALIGNMENT_READING_ORDER:
            case ALIGNMENT_MERGE_CELLS:
            case ALIGNMENT_RELATIVE_INDENT:
            case FONT_SCHEME:
            case PROTECTION_LOCKED:
            case PROTECTION_HIDDEN:
            case BORDER_VERTICAL:
            case BORDER_HORIZONTAL:
                return true;
            default:
                return false;
        }
    }

    //
    // Constructors
    //

    public Format(PivotRangeImpl pivotRange)
    {
        // The sheet and book are taken from the pivot range; the book is locked later while
        // extended formats are built.
        m_sheet = pivotRange.getSheet();
        m_book = m_sheet.getBookImpl();
        m_pivotRange = pivotRange;
        // A new format starts applied, so apply uses the format changer rather than populating the
        // pivot range again.
        m_isApplied = true;
    }

    protected Format(Format format, CopyInfo copyInfo)
    {
        // Only the base copy state is set here; the fields of this class are filled in by copy.
        super(format, copyInfo);
    }

    @Override
    public Format newInstance(CopyInfo copyInfo)
    {
        // Binds the new instance to the destination copy of this pivot range; all other state
        // comes from the later call to copy.
        return new Format((PivotRangeImpl)m_pivotRange.getDstCopy(copyInfo));
    }

    @Override
    public void copy(Format format, CopyInfo copyInfo)
    {
        m_isApplied = format.m_isApplied;
        m_isPivotRangeButton = format.m_isPivotRangeButton;
        // Flags and the differential format are taken before super.copy. The rule is mapped to its
        // destination copy, so the source must have a rule set or this line fails.
        m_differentialFormat = Helpers.clone(format.m_differentialFormat, copyInfo);
        m_rule = (Rule)format.m_rule.getDstCopy(copyInfo);

        super.copy(format, copyInfo);
        // Sheet, book and pivot range are remapped after super.copy, so the copy points at
        // destination objects rather than the source's.
        m_sheet = Helpers.getDstCopy(format.m_sheet, copyInfo);
        m_book = Helpers.getDstCopy(format.m_book, copyInfo);
        m_pivotRange = Helpers.getDstCopy(format.m_pivotRange, copyInfo);
    }

    //
    // Interface Methods
    //

    public void setIsPivotRangeButton(boolean b)
    {
        // The flag is read by changeFormat, which then marks each changed cell format as a pivot
        // range button.
        m_isPivotRangeButton = b;

        // Make sure the differential format exists.
        getDifferentialFormat();
    }

    //
    // Methods
    //

    Rule getRule()
    {
        return m_rule;
    }

    void setRule(Rule rule)
    {
        m_rule = rule;
    }

    boolean isApplied()
    {
        // When false, apply populates the pivot range areas instead of changing cell formats.
        return m_isApplied;
    }

    void setIsApplied(boolean applied)
    {
        m_isApplied = applied;
    }

    public DifferentialFormat getDifferentialFormat()
    {
        // Created lazily, so this never returns null; a format created here is not registered with
        // the style sheet until setDifferentialFormat or commitDifferentialFormat runs.
        if (m_differentialFormat == null) {
            m_differentialFormat = new DifferentialFormat();
        }

        return m_differentialFormat;
    }

    public void setDifferentialFormat(DifferentialFormat differentialFormat)
    {
        // The stored instance is whatever addIfNew returns, so it may be a format already held by
        // the style sheet rather than the argument itself.
        m_differentialFormat =
            m_sheet.m_book.getStyleSheetImpl().addIfNew(differentialFormat);
    }

    public void setTempDifferentialFormat(DifferentialFormat differentialFormat)
    {
        // Stores the format without registering it in the style sheet; call
        // commitDifferentialFormat afterwards to register whatever is held.
        m_differentialFormat = differentialFormat;
    }

    public void commitDifferentialFormat()
    {
        // Registers the held format, creating an empty one first if none exists yet.
        setDifferentialFormat(getDifferentialFormat());
    }

    private BookImpl getBook()
    {
        return m_book;
    }

    void apply(com.f1j.ss.RangeImpl range) throws F1Exception
    {
        // Applied formats rewrite the cell styles over every area of the range; otherwise each
        // area is handed to the pivot range to be populated again.
        if (isApplied()) {
            FormatChanger changer = new FormatChanger();
            changer.changeFormats(range);
        }
        else {
            for (int areaIndex = 0, areaCount = range.getAreaCount();
                    areaIndex < areaCount;
                    ++areaIndex) {
                m_pivotRange.populate(range.getAreaConst(areaIndex));
            }
        }
    }

    // TODO: Avoid unnecessarily converting from DifferentialFormat
    // to ExtendedFormat.
    private ExtendedFormatImpl getExtendedFormat()
    {
        BookImpl book = getBook();
        // The book lock is held while the extended format is built, and finally releases it even
        // when building throws.
        book.getLock();

        try {
            ExtendedFormatImpl extFormat =
                new DifferentialFormatBuilder().buildExtendedFormat(null,
                                                                    book,
                                                                    getDifferentialFormat());
            // Marks the number format, the four outer borders, bold, italic, strikethrough,
            // underline, font color and the three fill parts as used on the returned extended
            // format.
            extFormat.getNumberFormat().setUseProp(NumberFormat.eFormat, true);
            extFormat.getBorderFormat().setUseProp(BorderFormat.eBorderBottom, true);
            extFormat.getBorderFormat().setUseProp(BorderFormat.eBorderLeft, true);
            extFormat.getBorderFormat().setUseProp(BorderFormat.eBorderRight, true);
            extFormat.getBorderFormat().setUseProp(BorderFormat.eBorderTop, true);
            extFormat.getFontFormat().setUseProp(FontFormat.eBold, true);
            extFormat.getFontFormat().setUseProp(FontFormat.eItalic, true);
            extFormat.getFontFormat().setUseProp(FontFormat.eStrikethrough, true);
            extFormat.getFontFormat().setUseProp(FontFormat.eUnderline, true);
            extFormat.getFontFormat().setUseProp(FontFormat.eColor, true);
            extFormat.getFillFormat().setUseProp(FillFormat.ePattern, true);
            extFormat.getFillFormat().setUseProp(FillFormat.ePatternColor, true);
            extFormat.getFillFormat().setUseProp(FillFormat.eFillColor, true);

            return extFormat;
        }
        finally {
            book.releaseLock();
        }
    }

    //
    // Inner Classes
    //

    // The flags passed to the change methods hold the phase in bits 0xf0
    // and the edges in bits 0xf (1 top, 2 bottom, 4 left, 8 right).
    protected class FormatChanger extends com.f1j.ss.FormatChanger
    {
        //
        // Interface Methods
        //

        public void changeFormats(com.f1j.ss.RangeImpl r) throws F1Exception
        {
            // Each area is changed separately over its full row and column span on this format's
            // sheet, with the same last argument for every area.
            for (int a = 0, areaCount = r.getAreaCount(); a < areaCount; ++a) {
                TAreaConst area = r.getAreaConst(a);

                changeFormats(Format.this.m_sheet,
                              area.getRow1(), area.getCol1(),
                              area.getRow2(), area.getCol2(),
                              true);
            }
        }

        @Override
        protected int getEdgesWanted(TAreaConst areaConst)
        {
            // Inside horizontal borders ask for both top and bottom edges (0x3) and inside
            // vertical ones for left and right (0xc); otherwise each outer border adds only its
            // own edge bit.
            int edges = 0;

            if (appliesProp(DifferentialProperty.BORDER_HORIZONTAL)) {
                edges |= 0x3;
            }
            else {
                if (appliesProp(DifferentialProperty.BORDER_TOP)) {
                    edges |= 0x1;
                }

                if (appliesProp(DifferentialProperty.BORDER_BOTTOM)) {
                    edges |= 0x2;
                }
            }

            if (appliesProp(DifferentialProperty.BORDER_VERTICAL)) {
                edges |= 0xc;
            }
            else {
                if (appliesProp(DifferentialProperty.BORDER_LEFT)) {
                    edges |= 0x4;
                }

                if (appliesProp(DifferentialProperty.BORDER_RIGHT)) {
                    edges |= 0x8;
                }
            }

            // The edge mask is placed in bits 16-19 and again in bits 20-23, with bits 20-22
            // cleared so that only the right-edge bit survives in the upper copy. For example,
            // BORDER_VERTICAL alone gives edges 0xc, and 0xc0000 | 0xc00000 masked becomes
            // 0x8c0000.
            return (edges << 16 | edges << 20) & ~(0x7 << 20);
        }

        @Override
        protected boolean isCacheableFormat(int row, int col, Cell cell, int flags)
        {
            // Phase 32 formats are always cacheable. Phase 16 formats are cacheable only for cells
            // with no edge bits, because edge cells get different borders: a top-edge cell in
            // phase 16 (flags 0x11) is not cached.
            int phase = (flags & 0xf0);

            if (phase == 32) {
                return true;
            }

            int edges = (flags & 0xf);

            if (edges == 0) {
                return true;
            }

            return false;
        }

        @Override
        protected void changeFormat(com.f1j.ss.styles.Format stylesFormat, int row, int col,
                Cell cell, int flags)
        {
            // Phase 64 is never expected in this hook.
            assert((flags & 0xf0) != 64);

            // Remembered so that changeFill can clear the pivot-range-button flag on this same
            // format.
            m_stylesFormat = stylesFormat;

            // A fresh extended format is built on every call; the alignment and protection values
            // below are read from it.
            ExtendedFormatImpl extFormat = Format.this.getExtendedFormat();

            switch (flags & 0xf0) {
            // Phase 16 copies each applied property family onto the cell's format and sets that
            // family's use flag.
            case 16:
                if (appliesPropFamily(DifferentialPropertyFamily.FONT)) {
                    stylesFormat.setFont(changeFont(stylesFormat.getFont(), flags));
                    stylesFormat.setUseFont(true);
                }

                AlignmentFormatImpl.Final alignmentFormat =
                    extFormat.getAlignmentFormat();

                if (appliesPropFamily(DifferentialPropertyFamily.ALIGNMENT)) {
                    if (appliesProp(DifferentialProperty.ALIGNMENT_HORIZONTAL)) {
                        stylesFormat.setHorizontalAlignment(alignmentFormat.getHorizontal());
                    }

                    if (appliesProp(DifferentialProperty.ALIGNMENT_ABSOLUTE_INDENT)) {
                        stylesFormat.setIndent(alignmentFormat.getIndent());
                    }

                    if (appliesProp(DifferentialProperty.ALIGNMENT_VERTICAL)) {
                        stylesFormat.setVerticalAlignment(alignmentFormat.getVertical());
                    }

                    if (appliesProp(DifferentialProperty.ALIGNMENT_WRAP)) {
                        stylesFormat.setWrap(alignmentFormat.isWordWrap());
                    }

                    if (appliesProp(DifferentialProperty.ALIGNMENT_ROTATION)) {
                        stylesFormat.setOrientation(alignmentFormat.getOrientation());
                    }

                    stylesFormat.setUseAlignmentAndWrap(true);
                }

                if (appliesPropFamily(DifferentialPropertyFamily.FILL)) {
                    stylesFormat.setFill(changeFill(stylesFormat.getFill(), flags));
                    stylesFormat.setUseFill(true);
                }

                if (appliesPropFamily(DifferentialPropertyFamily.NUMBER)) {
                    stylesFormat.setValueFormat(changeValueFormat(stylesFormat.getValueFormat(), flags));
                    stylesFormat.setUseFormat(true);
                }

                // This runs after the fill change, so the flag survives even though changeFill
                // clears it whenever a fill is applied.
                if (Format.this.m_isPivotRangeButton) {
                    stylesFormat.setIsPivotRangeButton(true);
                    stylesFormat.setUseAlignmentAndWrap(true);
                }

                if (appliesPropFamily(DifferentialPropertyFamily.BORDER)) {
                    stylesFormat.setBorder(changeBorder(stylesFormat.getBorder(), flags));
                    stylesFormat.setUseBorder(true);
                }

                ProtectionFormatImpl.Final protectionFormat =
                    extFormat.getProtectionFormat();

                if (appliesPropFamily(DifferentialPropertyFamily.PROTECTION)) {
                    if (appliesProp(DifferentialProperty.PROTECTION_HIDDEN)) {
                        stylesFormat.setHidden(protectionFormat.isHidden());
                    }

                    if (appliesProp(DifferentialProperty.PROTECTION_LOCKED)) {
                        stylesFormat.setLocked(protectionFormat.isLocked());
                    }

                    stylesFormat.setUseLockedAndHidden(true);
                }

                // Checks that the font, value format and validation rule held by the changed
                // format are still found in the book's shared sets.
                assert(getFontSet().containsRef(stylesFormat.getFont()));
                assert(Format.this.m_sheet.m_book.getStyleSheetImpl().getValueFormatSet().containsRef(stylesFormat.getValueFormat()));
                assert(Format.this.m_sheet.m_book.m_validationRules.find(stylesFormat.getValidationRule()) >= 0);
                break;

            // Phase 32 only touches borders; see changeBorder for how each edge is handled.
            case 32:
                if (appliesPropFamily(DifferentialPropertyFamily.BORDER)) {
                    stylesFormat.setBorder(changeBorder(stylesFormat.getBorder(), flags));
                }
                break;

            default:
                break;
            }
        }

        @Override
        protected void changeFont(Font font, int row, int col,
                Cell cell, int flags)
        {
            assert((flags & 0xf0) != 64);

            // Each applied font property is copied from the extended format; properties not
            // applied keep the font's current value.
            FontFormatImpl.Final fontFormat = Format.this.getExtendedFormat().getFontFormat();

            switch (flags & 0xf0) {
            case 16:
                if (appliesPropFamily(DifferentialPropertyFamily.FONT)) {
                    if (appliesProp(DifferentialProperty.FONT_OUTLINE)) {
                        font.setOutline(fontFormat.isOutline());
                    }

                    if (appliesProp(DifferentialProperty.FONT_SHADOW)) {
                        font.setShadow(fontFormat.isShadow());
                    }

                    if (appliesProp(DifferentialProperty.FONT_CHARSET)) {
                        font.setCharSet(fontFormat.getCharSet());
                    }

                    if (appliesProp(DifferentialProperty.FONT_NAME)) {
                        font.setName(fontFormat.getName());
                    }

                    if (appliesProp(DifferentialProperty.FONT_ITALIC)) {
                        font.setItalic(fontFormat.isItalic());
                    }

                    if (appliesProp(DifferentialProperty.FONT_BOLD)) {
                        font.setBold(fontFormat.isBold());
                    }

                    if (appliesProp(DifferentialProperty.FONT_STRIKETHROUGH)) {
                        font.setStrikeout(fontFormat.isStrikethrough());
                    }

                    if (appliesProp(DifferentialProperty.FONT_UNDERLINE)) {
                        font.setUnderline(fontFormat.getUnderlineStyle());
                    }

                    if (appliesProp(DifferentialProperty.FONT_SIZE_TWIPS)) {
                        font.setHeightTwips(fontFormat.getSizeTwips());
                    }

                    if (appliesProp(DifferentialProperty.FONT_COLOR)) {
                        font.setColor(fontFormat.getColor());
                    }
                }
                break;

            default:
                break;
            }
        }

        @Override
        public Fill changeFill(Fill fill, int row, int col,
                Cell cell, int flags)
        {
            // Phase 64 is never expected; only phase 16 changes the fill.
            assert((flags & 0xf0) != 64);

            switch (flags & 0xf0) {
            case 16:
                if (appliesPropFamily(DifferentialPropertyFamily.FILL)) {
                    boolean appliesPatternType =
                        appliesProp(DifferentialProperty.FILL_PATTERN);
                    // At least one of pattern, foreground or background must apply when the fill
                    // family does.
                    assert(appliesPatternType ||
                            appliesProp(DifferentialProperty.FILL_FOREGROUND_COLOR) ||
                            appliesProp(DifferentialProperty.FILL_BACKGROUND_COLOR));

                    FillFormatImpl.Final fillFormat =
                        Format.this.getExtendedFormat().getFillFormat();

                    // Edits go through the pattern fill obtained from fill, and the method returns
                    // the same fill object it was given.
                    PatternFill patternFill = fill.makePatternFill();

                    // Undo the color swap of a solid fill before changing it.
                    PatternImpl patternImpl = patternFill.getPatternType();

                    if (patternImpl == PatternImpl.SOLID) {
                        swapColors(patternFill);
                    }

                    if (appliesPatternType) {
                        PatternImpl newPatternImpl = fillFormat.getPattern();

                        // Only set the pattern type when it changes.
                        if (newPatternImpl != patternImpl) {
                            patternFill.setPatternType(newPatternImpl);
                        }
                    }

                    // The foreground takes the extended format's pattern color and the background
                    // takes its fill color.
                    if (appliesProp(DifferentialProperty.FILL_FOREGROUND_COLOR)) {
                        patternFill.setForegroundColor(fillFormat.getPatternColor());
                    }

                    if (appliesProp(DifferentialProperty.FILL_BACKGROUND_COLOR)) {
                        patternFill.setBackgroundColor(fillFormat.getFillColor());
                    }

                    // Solid fills keep their colors swapped.
                    if (patternFill.getPatternType() == PatternImpl.SOLID) {
                        // For example, a solid fill changed to another pattern is unswapped at the
                        // start and not swapped back, while a non-solid fill made solid is swapped
                        // only here.
                        swapColors(patternFill);
                    }

                    // Applying a fill clears the button flag on the format being changed;
                    // changeFormat sets it again afterwards when this Format is a pivot range
                    // button.
                    if (m_stylesFormat.isPivotRangeButton()) {
                        m_stylesFormat.setIsPivotRangeButton(false);
                    }
                }
                break;

            default:
                break;
            }

            return fill;
        }

        private void swapColors(PatternFill patternFill)
        {
            // Exchanges foreground and background in place; applying it twice restores the
            // original colors.
            ColorImpl backgroundColor = patternFill.getBackgroundColor();
            patternFill.setBackgroundColor(patternFill.getForegroundColor());
            patternFill.setForegroundColor(backgroundColor);
        }

        @Override
        public Border changeBorder(Border border, int row, int col,
                Cell cell, int flags)
        {
            BorderFormatImpl.Final borderFormat =
                Format.this.getExtendedFormat().getBorderFormat();

            assert(appliesPropFamily(DifferentialPropertyFamily.BORDER));
            assert((flags & 0xf0) != 64);

            // Phase 64 is never expected; phase 16 places the borders and phase 32 clears the
            // sides that face flagged edges.
            switch (flags & 0xf0) {
            case 16:
                assert(appliesProp(DifferentialProperty.BORDER_TOP) ||
                        appliesProp(DifferentialProperty.BORDER_LEFT) ||
                        appliesProp(DifferentialProperty.BORDER_BOTTOM) ||
                        appliesProp(DifferentialProperty.BORDER_RIGHT) ||
                        appliesProp(DifferentialProperty.BORDER_HORIZONTAL) ||
                        appliesProp(DifferentialProperty.BORDER_VERTICAL) ||
                        appliesProp(DifferentialProperty.BORDER_DIAGONAL_DOWN) ||
                        appliesProp(DifferentialProperty.BORDER_DIAGONAL_UP));

                // A cell on the left edge gets the left border. An inner cell with BORDER_VERTICAL
                // has its left side emptied, because its left neighbour in the range carries the
                // inside line on its right side.
                if ((flags & 0x4) != 0) {
                    if (appliesProp(DifferentialProperty.BORDER_LEFT)) {
                        border.setLeft(borderFormat.getBorder(BorderFormat.eBorderLeft));
                    }
                }
                else {
                    if (appliesProp(DifferentialProperty.BORDER_VERTICAL)) {
                        border.setLeft(SingleBorder.EMPTY_BORDER);
                    }
                }

                // A right-edge cell gets the right border; otherwise BORDER_VERTICAL puts the
                // inside vertical line on the right. In a two-column area, the left cell's right
                // side shows the line and the right cell's left side is emptied.
                if ((flags & 0x8) != 0) {
                    if (appliesProp(DifferentialProperty.BORDER_RIGHT)) {
                        border.setRight(borderFormat.getBorder(BorderFormat.eBorderRight));
                    }
                }
                else {
                    if (appliesProp(DifferentialProperty.BORDER_VERTICAL)) {
                        border.setRight(borderFormat.getBorder(BorderFormat.eBorderInsideVert));
                    }
                }

                // Top and bottom follow the same scheme vertically, but the outer top and bottom
                // borders are read straight from the differential format rather than from the
                // extended format.
                if ((flags & 0x1) != 0) {
                    if (appliesProp(DifferentialProperty.BORDER_TOP)) {
                        border.setTop(Format.this.getDifferentialFormat().getProperty(DifferentialProperty.BORDER_TOP, SingleBorder.class));
                    }
                }
                else {
                    if (appliesProp(DifferentialProperty.BORDER_HORIZONTAL)) {
                        border.setTop(SingleBorder.EMPTY_BORDER);
                    }
                }

                // Inner rows carry the inside horizontal line on their bottom side, so the row
                // below them empties its top side.
                if ((flags & 0x2) == 0) {
                    if (appliesProp(DifferentialProperty.BORDER_HORIZONTAL)) {
                        border.setBottom(borderFormat.getBorder(BorderFormat.eBorderInsideHoriz));
                    }
                }
                else {
                    if (appliesProp(DifferentialProperty.BORDER_BOTTOM)) {
                        border.setBottom(Format.this.getDifferentialFormat().getProperty(DifferentialProperty.BORDER_BOTTOM, SingleBorder.class));
                    }
                }
                break;

            // Phase 32 empties the side opposite each flagged edge: top clears the bottom, bottom
            // the top, left the right and right the left, each only when that outer border
            // applies.
            case 32:
                if ((flags & 0x1) != 0) {
                    if (appliesProp(DifferentialProperty.BORDER_TOP)) {
                        border.setBottom(SingleBorder.EMPTY_BORDER);
                    }
                }

                if ((flags & 0x2) != 0) {
                    if (appliesProp(DifferentialProperty.BORDER_BOTTOM)) {
                        border.setTop(SingleBorder.EMPTY_BORDER);
                    }
                }

                if ((flags & 0x4) != 0) {
                    if (appliesProp(DifferentialProperty.BORDER_LEFT)) {
                        border.setRight(SingleBorder.EMPTY_BORDER);
                    }
                }

                if ((flags & 0x8) != 0) {
                    if (appliesProp(DifferentialProperty.BORDER_RIGHT)) {
                        border.setLeft(SingleBorder.EMPTY_BORDER);
                    }
                }
                break;

            default:
                break;
            }

            return border;
        }

        @Override
        protected ValidationRule changeValidationRule(ValidationRule rule,
                int row, int col, Cell cell, int flags)
        {
            // Validation rules are left unchanged.
            return rule;
        }

        @Override
        protected ValueFormat changeValueFormat(ValueFormat format, int row,
                int col, Cell cell, int flags)
        {
            // Phase 64 is never expected; only phase 16 changes the value format.
            assert((flags & 0xf0) != 64);

            switch (flags & 0xf0) {
            case 16:
                if (appliesPropFamily(DifferentialPropertyFamily.NUMBER)) {
                    assert(appliesProp(DifferentialProperty.NUMBER_FORMAT));

                    if (appliesProp(DifferentialProperty.NUMBER_FORMAT)) {
                        // Copies the extended format's number format into the existing value
                        // format object instead of replacing it, and that same object is returned.
                        format.copy(Format.this.getExtendedFormat().getNumberFormat().getValueFormatObject(), null);
                    }
                }
                break;

            default:
                break;
            }

            return format;
        }

        //
        // Methods
        //

        private boolean appliesProp(DifferentialProperty property)
        {
            // Reads the outer Format's differential format on each call, creating it first if none
            // exists.
            return Format.this.getDifferentialFormat().appliesProperty(property);
        }

        private boolean appliesPropFamily(DifferentialPropertyFamily family)
        {
            return Format.this.getDifferentialFormat().appliesFamily(family);
        }

        //
        // Members
        //

        private com.f1j.ss.styles.Format m_stylesFormat;
    }

    //
    // Members
    //

    private Rule m_rule;
    /**
     * True by default; false makes apply populate the pivot range instead of changing formats.
     */
    private boolean m_isApplied;
    /**
     * When true, changeFormat marks each changed cell format as a pivot range button and sets its
     * alignment use flag.
     */
    private boolean m_isPivotRangeButton;
    /**
     * Null until first requested or set; see getDifferentialFormat.
     */
    private DifferentialFormat m_differentialFormat;

    private SheetImpl m_sheet;
    /**
     * Locked while each extended format is built.
     */
    private BookImpl m_book;
    /**
     * Source of the sheet and book, and the target of populate when the format is not applied.
     */
    private PivotRangeImpl m_pivotRange;
}
