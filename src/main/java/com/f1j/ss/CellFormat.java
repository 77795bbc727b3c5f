/*
 * Gathers the combined formatting of cell ranges, text selections and header areas into one
 * object, and writes such a formatting back onto ranges. The object holds seven parts: align,
 * fill, font, number, border, protection and validation. A read seeds these parts from the first
 * area's active cell and corner borders, then folds in every further cell, so a property stays
 * defined only while every visited cell agrees on it. Reads walk rows and columns through cursor
 * fields that all helpers share, and use hit flags on shared formats to skip repeated row and
 * column formats. Writes go through a lazily created changer, wrapped in startTransform and
 * finishTransform so that restyled fonts are remapped through one shared transform. Old short
 * border and property codes are translated to the newer style enums by the static maps and by
 * getEProperty.
 */
package com.f1j.ss;

import com.obvivio.util.IndirectValue;
import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.FormatImpl;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.RTree;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.office.CompatibilityMode;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.ss.styles.Fill;
import com.f1j.ss.styles.FormatHolder;
import com.f1j.ss.styles.SingleBorder;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Format;
import com.f1j.util.FormatBase;
import com.f1j.util.Group;
import com.f1j.util.NumberFormatImpl;
import com.f1j.util.OldFormatBaseImpl;
import com.f1j.util.ShareableSet;
import com.f1j.util.String2IntMap;
import com.f1j.util.TransformIndexer;
import com.f1j.util.TwoWayEnumAndArrayMap;
import com.f1j.util.TwoWayMap;
import com.f1j.util.ValueFormat;

import java.lang.reflect.UndeclaredThrowableException;

/**
 * Cell format with old-API border and property codes on top of the part objects; one instance is
 * reused both as the accumulator for reads and as the source for writes, so its cursor fields are
 * overwritten by each call.
 */
public class CellFormat extends FormatImpl<CellFormat> implements FormatHolder<CellFormat>, Format {
    /**
     * Maps each existing font to its restyled counterpart during a write; it is bound to the
     * book's font set by initTransforms, so it must be bound again whenever the book changes.
     */
    private final TransformIndexer<Font> m_fontTransform = new TransformIndexer();
    protected BookImpl book;
    SheetImpl sheet;

    /**
     * Area and cursor state shared by the read and write helpers: row1..col2 bound the area being
     * processed, nRow/nCol point at the current cell, and activeRow/activeCol name the cell whose
     * format seeds a first read.
     */
    private int activeRow;
    private int activeCol;
    private int row1;
    private int col1;
    private int row2;
    private int col2;
    private int nRow;
    private int nCol;
    /**
     * Current row (null when the sheet has no row object there), cell (null when empty) and
     * format, kept in step with nRow/nCol by setRow and setCol.
     */
    private Row row;
    private Cell cell;
    private com.f1j.ss.styles.Format format;
    /**
     * Scratch font that getNewFont reuses until the font set adopts it.
     */
    private Font newFont;
    /**
     * Set by startTransform and handed to the changer's base write for every area.
     */
    private boolean updateRowHeight;

    private AlignFormatImpl.Final m_align;
    private BorderFormatImpl.Final m_border;
    private FillFormatImpl.Final m_fill;
    private FontFormatImpl.Final m_font;
    private NumberFormatImpl.Final m_number;
    private ProtectionFormatImpl.Final m_protection;
    private ValidationFormatImpl.Final m_validation;
    /**
     * Created on the first write by getFormatChanger and reused after that.
     */
    private CellFormat.CellFormatChanger m_changer;
    /**
     * Old-API border style codes; BORDER_STYLE_2_OLD_API pairs each one with the BorderStyleImpl
     * at the same array position.
     */
    public static final short eBorderNone = 0;
    public static final short eBorderThin = 1;
    public static final short eBorderMedium = 2;
    public static final short eBorderDashed = 3;
    public static final short eBorderDotted = 4;
    public static final short eBorderThick = 5;
    public static final short eBorderDouble = 6;
    public static final short eBorderHair = 7;
    public static final short eBorderMediumDash = 8;
    public static final short eBorderDashDot = 9;
    public static final short eBorderMediumDashDot = 10;
    public static final short eBorderDashDotDot = 11;
    public static final short eBorderMediumDashDotDot = 12;
    public static final short eBorderSlantedDashDot = 13;
    public static final short eBorderLast = 13;

    /**
     * Two-way table between border styles and the eBorder codes above, paired by position: NONE
     * pairs with 0, HAIR with 7, SLANTED_DASH_DOT with 13.
     */
    private static final TwoWayMap<BorderStyleImpl, Integer> BORDER_STYLE_2_OLD_API = new TwoWayEnumAndArrayMap(
            new BorderStyleImpl[]{
                BorderStyleImpl.NONE, BorderStyleImpl.THIN, BorderStyleImpl.MEDIUM, BorderStyleImpl.DASHED,
                BorderStyleImpl.DOTTED, BorderStyleImpl.THICK, BorderStyleImpl.DOUBLE, BorderStyleImpl.HAIR,
                BorderStyleImpl.MEDIUM_DASHED, BorderStyleImpl.DASH_DOT, BorderStyleImpl.MEDIUM_DASH_DOT,
                BorderStyleImpl.DASH_DOT_DOT, BorderStyleImpl.MEDIUM_DASH_DOT_DOT, BorderStyleImpl.SLANTED_DASH_DOT
            },
            new Integer[]{
                Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3),
                Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(7),
                Integer.valueOf(8), Integer.valueOf(9), Integer.valueOf(10), Integer.valueOf(11),
                Integer.valueOf(12), Integer.valueOf(13)
            });
    /**
     * Reverse view used to turn old codes back into styles.
     */
    private static final TwoWayMap<Integer, BorderStyleImpl> OLD_API_2_BORDER_STYLE =
            CellFormat.BORDER_STYLE_2_OLD_API.reverse();
    /**
     * Old-API property codes accepted by isUndefined and setUndefined; getEProperty and
     * getFormatObject route each code to a part property, and a style code and its color code
     * resolve to the same edge.
     */
    public static final short eMergeCells = 34;
    public static final short eValidationRule = 18;
    public static final short eValidationText = 19;
    public static final short eTopBorder = 20;
    public static final short eLeftBorder = 21;
    public static final short eBottomBorder = 22;
    public static final short eRightBorder = 23;
    public static final short eVerticalInsideBorder = 24;
    public static final short eHorizontalInsideBorder = 25;
    public static final short eDiagonalUpBorder = 35;
    public static final short eDiagonalDownBorder = 36;
    public static final short eTopBorderColor = 26;
    public static final short eLeftBorderColor = 27;
    public static final short eBottomBorderColor = 28;
    public static final short eRightBorderColor = 29;
    public static final short eVerticalInsideBorderColor = 30;
    public static final short eHorizontalInsideBorderColor = 31;
    public static final short eDiagonalUpBorderColor = 37;
    public static final short eDiagonalDownBorderColor = 38;
    public static final short ePivotRangeButton = 39;
    public static final short eHidden = 32;
    public static final short eLocked = 33;

    /**
     * Codes without a mapping, such as 14 or -1, fall back to NONE instead of null.
     */
    public static BorderStyleImpl oldAPI2BorderStyle(short nBorderIndex) {
        BorderStyleImpl borderStyle = OLD_API_2_BORDER_STYLE.get((int) nBorderIndex);
        return borderStyle == null ? BorderStyleImpl.NONE : borderStyle;
    }

    /**
     * Styles without a code become 0, the eBorderNone value.
     */
    public static short borderStyle2OldAPI(BorderStyleImpl borderStyle) {
        Integer dst = BORDER_STYLE_2_OLD_API.get(borderStyle);
        return dst == null ? 0 : (short) dst.intValue();
    }

    /**
     * Returns one format per font run touched by the active cell's text selection, or by its whole
     * text when there is no selection. Null comes back when textLength is negative, when text
     * selection is not possible, or when the cell has no runs, or a single run with the selection
     * starting at 0. Element 0 carries the cell's own font; each further element follows a run
     * boundary lying strictly inside start..end. Example: runs at 0, 5 and 10 with start 3 and end
     * 12 give three formats: the base font, then the fonts of runs 1 and 2.
     */
    public static CellFormat[] getTextFormats(Action action, int textLength) throws F1Exception {
        if (textLength < 0) {
            return null;
        } else {
            action.start();

            Cell c;
            int j;
            Selection sel = action.m_selection;
            Sheet sheet = sel.m_sheetViewInfo.getSheet();
            int start;
            int end;
            if (sel.hasTextSelection(sheet)) {
                start = sel.m_iTextSelectionStart;
                end = sel.m_iTextSelectionEnd;
            } else {
                // Without a text selection the whole text counts, but only when text selection is
                // possible at all; a nonzero result means it is not.
                if (sel.canDoTextSelection(sheet) != 0) {
                    return null;
                }

                start = 0;
                end = textLength;
            }

            c = sheet.getCell(sel.getActiveRow(), sel.getActiveCol());

            assert c != null;

            MFTextRuns mfTextRuns = c.getTextRuns();
            if (mfTextRuns != null && (mfTextRuns.getNumFonts() != 1 || start != 0)) {
                // Counting starts at 1 for the entry at the selection start; each run boundary
                // strictly between start and end adds one more.
                j = 1;

                int i;
                for (i = 0; i < mfTextRuns.getNumFonts(); ++i) {
                    int nPos = mfTextRuns.getFontPos(i);
                    if (nPos > start && nPos < end) {
                        ++j;
                    }
                }

                CellFormat[] cellFormats = new CellFormat[j];
                cellFormats[0] = new CellFormat((BookImpl) action.getSheet().getBook(), c.getFormat().getFont());

                // Advances i to the first run whose position lies after start, so the next loop
                // copies exactly the fonts of the boundaries counted above.
                for (i = 0; mfTextRuns.getFontPos(i) <= start; ++i) {
                    ;
                }

                for (j = 1; j < cellFormats.length; ++j) {
                    cellFormats[j] = new CellFormat((BookImpl) action.getSheet().getBook(), mfTextRuns.getFont(i++));
                }

                return cellFormats;
            } else {
                return null;
            }
        }
    }

    /**
     * Companion to getTextFormats returning the start position of each entry, under the same null
     * rules. A whole-text selection returns the runs' own position array; otherwise entry 0 is
     * start and the rest are run boundaries strictly inside the selection. Example: runs at 0, 5
     * and 10 with start 3 and end 12 give [3, 5, 10].
     */
    public static int[] getTextFormatPositions(Action action, int textLength) throws F1Exception {
        if (textLength < 0) {
            return null;
        } else {
            action.start();

            Cell c;
            int j;
            Selection sel = action.m_selection;
            Sheet sheet = sel.m_sheetViewInfo.getSheet();
            int start;
            int end;
            if (sel.hasTextSelection(sheet)) {
                start = sel.m_iTextSelectionStart;
                end = sel.m_iTextSelectionEnd;
            } else {
                if (sel.canDoTextSelection(sheet) != 0) {
                    return null;
                }

                start = 0;
                end = textLength;
            }

            c = sheet.getCell(sel.getActiveRow(), sel.getActiveCol());

            assert c != null;

            MFTextRuns mfTextRuns = c.getTextRuns();
            if (mfTextRuns != null && (mfTextRuns.getNumFonts() != 1 || start != 0)) {
                if (start == 0 && end == textLength) {
                    return mfTextRuns.getPositions();
                } else {
                    j = 1;

                    int i;
                    for (i = 0; i < mfTextRuns.getNumFonts(); ++i) {
                        int nPos = mfTextRuns.getFontPos(i);
                        if (nPos > start && nPos < end) {
                            ++j;
                        }
                    }

                    int[] atPos = new int[j];
                    atPos[0] = start;

                    // Skips the runs at or before start, whose fonts are already covered by entry
                    // 0.
                    for (i = 0; mfTextRuns.getFontPos(i) <= start; ++i) {
                        ;
                    }

                    for (j = 1; j < atPos.length; ++j) {
                        atPos[j] = mfTextRuns.getFontPos(i++);
                    }


                    return atPos;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Copy constructor reached through sharedNewInstance; it does not call createFormats, and the
     * parts are assigned in sharedCopy.
     */
    protected CellFormat(CellFormat src, com.f1j.util.CopyInfo ci) {
        super(src, ci);
    }

    /**
     * Each reading constructor calls createFormats first, because init and the read helpers
     * dereference the part fields.
     */
    public CellFormat(Action action) throws F1Exception {
        this.createFormats();
        this.getCellFormats(action);
    }

    /**
     * Builds a font-only format for getTextFormats; the book is set before reading so the font
     * transform is bound to that book's font set.
     */
    public CellFormat(BookImpl bookImpl, Font font) throws F1Exception {
        this.createFormats();
        this.setBook(bookImpl);
        this.getCellFormats(font);
    }

    public CellFormat(RangeImpl range) throws F1Exception {
        this.createFormats();
        this.getCellFormats(range);
    }

    public CellFormat(RangeImpl range, int nRow, int nCol) throws F1Exception {
        this.createFormats();
        this.getCellFormats(range, nRow, nCol);
    }

    public CellFormat(SheetImpl sheetImpl, int nRow1, int nCol1, int nRow2, int nCol2) throws F1Exception {
        this.createFormats();
        this.getCellFormats(sheetImpl, nRow1, nCol1, nRow2, nCol2);
    }

    public CellFormat(BookImpl bookImpl, int nSheet1, int nRow1, int nCol1, int nSheet2, int nRow2, int nCol2) throws F1Exception {
        this.createFormats();
        this.getCellFormats(bookImpl, nSheet1, nRow1, nCol1, nSheet2, nRow2, nCol2);
    }

    /**
     * Blank format bound to a book, with every part reset by init.
     */
    public CellFormat(BookImpl bookImpl) {
        this.createFormats();
        this.setBook(bookImpl);
        this.init();
    }

    /**
     * Also binds the font transform again, so a format moved to another book's sheet keeps its
     * transform on that book's font set.
     */
    private void setBook(BookImpl bookImpl) {
        this.book = bookImpl;
        this.initTransforms();
    }

    private void initTransforms() {
        this.m_fontTransform.setShareableSet(this.getFontSet());
    }

    /**
     * Replaces all seven parts with new ones owned by this object; any earlier part contents are
     * dropped.
     */
    private void createFormats() {
        this.m_align = new AlignFormatImpl.Final(this);
        this.m_fill = new FillFormatImpl.Final(this);
        this.m_font = new FontFormatImpl.Final(this);
        this.m_number = new NumberFormatImpl.Final(this);
        this.m_border = new BorderFormatImpl.Final(this);
        this.m_protection = new ProtectionFormatImpl.Final(this, false);
        this.m_validation = new ValidationFormatImpl.Final(this);
    }

    /**
     * Border style getters report old-API codes through borderStyle2OldAPI, so a style without a
     * code reads as 0.
     */
    public short getBottomBorder() {
        BorderStyleImpl borderStyle = this.m_border.getStyle(BorderFormat.eBorderBottom);
        return borderStyle2OldAPI(borderStyle);
    }

    /**
     * Color getters resolve the edge color against this format and strip the alpha with
     * PaletteImpl.stripAValue before returning it as an int.
     */
    public int getBottomBorderColor() {
        return PaletteImpl.stripAValue(this.m_border.getBorderColor(BorderFormat.eBorderBottom).getRGBA(this));
    }

    /**
     * Needs book to be set; a copy gets it in sharedCopy, the other constructors through setBook
     * or setSheet.
     */
    public Group getGroup() {
        return this.book.getGroup();
    }

    public short getHorizontalInsideBorder() {
        short wOldIndex = borderStyle2OldAPI(this.m_border.getStyle(BorderFormat.eBorderInsideHoriz));
        return wOldIndex;
    }

    public int getHorizontalInsideBorderColor() {
        return PaletteImpl.stripAValue(
                this.m_border.getBorderColor(BorderFormat.eBorderInsideHoriz).getRGBA(this)
        );
    }

    public short getLeftBorder() {
        BorderStyleImpl borderStyle = this.m_border.getStyle(BorderFormat.eBorderLeft);
        return borderStyle2OldAPI(borderStyle);
    }

    public int getLeftBorderColor() {
        return PaletteImpl.stripAValue(this.m_border.getBorderColor(BorderFormat.eBorderLeft).getRGBA(this));
    }

    public PaletteImpl getPalette() {
        return this.book.getStyleSheetImpl().getPalette();
    }

    public short getRightBorder() {
        BorderStyleImpl borderStyle = this.m_border.getStyle(BorderFormat.eBorderRight);
        return borderStyle2OldAPI(borderStyle);
    }

    public int getRightBorderColor() {
        return PaletteImpl.stripAValue(this.m_border.getBorderColor(BorderFormat.eBorderRight).getRGBA(this));
    }

    public short getTopBorder() {
        BorderStyleImpl borderStyle = this.m_border.getStyle(BorderFormat.eBorderTop);
        return borderStyle2OldAPI(borderStyle);
    }

    public int getTopBorderColor() {
        return PaletteImpl.stripAValue(this.m_border.getBorderColor(BorderFormat.eBorderTop).getRGBA(this));
    }

    public String getValidationRule() {
        return this.m_validation.getRule();
    }

    public String getValidationRuleLocal() {
        return this.m_validation.getRuleLocal();
    }

    public CalcFormula getValidationRuleFormula() {
        return this.m_validation.getRuleFormula();
    }

    public String getValidationText() {
        return this.m_validation.getText();
    }

    public short getVerticalInsideBorder() {
        short wOldIndex = borderStyle2OldAPI(this.m_border.getStyle(BorderFormat.eBorderInsideVert));
        return wOldIndex;
    }

    public int getVerticalInsideBorderColor() {
        return PaletteImpl.stripAValue(this.m_border.getBorderColor(BorderFormat.eBorderInsideVert).getRGBA(this));
    }

    /**
     * Resets each part, then the base state; every full read calls it first so nothing from an
     * earlier read carries over.
     */
    public void init() {
        this.m_align.init();
        this.m_fill.init();
        this.m_font.init();
        this.m_number.init();
        this.m_border.init();
        this.m_protection.init();
        this.m_validation.init();
        super.init();
    }

    public boolean isHidden() {
        return this.m_protection.isHidden();
    }

    public boolean isLocked() {
        return this.m_protection.isLocked();
    }

    public boolean isMergeCells() {
        return this.m_align.isMergeCells();
    }

    public boolean isPivotRangeButton() {
        return this.m_fill.isPivotRangeButton();
    }

    public boolean isUndefined(short iProperty) throws F1Exception {
        return super.isUndefined(iProperty);
    }

    /**
     * After the base combine, the border, protection and validation parts are combined from rhs.
     */
    public void combine(CellFormat rhs) throws F1Exception {
        super.combine(rhs);
        this.m_border.combine(rhs.getBorderFormat());
        this.m_protection.combine(rhs.getProtectionFormat());
        this.m_validation.combine(rhs.getValidationFormat());
    }

    /**
     * Equal only when the base state and all seven parts match under the same copy info.
     */
    public boolean equals(CellFormat rhs, com.f1j.util.CopyInfo ci) {
        return super.equals(rhs, ci)
                && this.m_font.equals(rhs.m_font, ci) && this.m_fill.equals(rhs.m_fill, ci)
                && this.m_align.equals(rhs.m_align, ci) && this.m_number.equals(rhs.m_number, ci)
                && this.m_border.equals(rhs.m_border, ci)
                && this.m_protection.equals(rhs.m_protection, ci)
                && this.m_validation.equals(rhs.m_validation, ci);
    }

    /**
     * XOR of the seven part hashes; the base state is left out of the hash.
     */
    public int hashCode() {
        return this.m_font.hashCode() ^ this.m_fill.hashCode() ^ this.m_align.hashCode()
                ^ this.m_number.hashCode() ^ this.m_border.hashCode()
                ^ this.m_protection.hashCode() ^ this.m_validation.hashCode();
    }

    protected CellFormat sharedNewInstance(com.f1j.util.CopyInfo ci) {
        return new CellFormat(this, ci);
    }

    /**
     * Parts are cloned before the base copy runs; then the book is mapped to its destination copy
     * and the font transform is bound to that book's font set.
     */
    protected void sharedCopy(CellFormat src, com.f1j.util.CopyInfo ci) {
        this.m_border = Helpers.clone(src.m_border, ci);
        this.m_protection = Helpers.clone(src.m_protection, ci);
        this.m_validation = Helpers.clone(src.m_validation, ci);
        this.m_number = Helpers.clone(src.m_number, ci);
        this.m_font = Helpers.clone(src.m_font, ci);
        this.m_fill = Helpers.clone(src.m_fill, ci);
        this.m_align = Helpers.clone(src.m_align, ci);
        super.sharedCopy(src, ci);
        this.book = Helpers.getDstCopy(src.book, ci);
        this.initTransforms();
    }

    public void setAllDefined(boolean on) {
        super.setAllDefined(on);
        this.m_align.setAllDefined(on);
        this.m_fill.setAllDefined(on);
        this.m_font.setAllDefined(on);
        this.m_number.setAllDefined(on);
        this.m_border.setAllDefined(on);
        this.m_protection.setAllDefined(on);
        this.m_validation.setAllDefined(on);
    }

    /**
     * Border, protection and validation are tested here beside the base check.
     */
    public boolean isAnythingDefined() {
        return super.isAnythingDefined() || this.m_border.isDefined()
                || this.m_protection.isDefined() || this.m_validation.isDefined();
    }

    public void setBottomBorder(short nStyle) throws F1Exception {
        this.m_border.setStyle(BorderFormat.eBorderBottom, oldAPI2BorderStyle(nStyle));
    }

    /**
     * Old-API colors arrive as int values and are wrapped in RGBColor for the border part.
     */
    private void setBorderColor(BorderFormat.EProperty iEdge, int nColor) {
        this.m_border.setBorderColor(iEdge, new RGBColor(nColor));
    }

    public void setBottomBorderColor(int nColor) throws F1Exception {
        this.setBorderColor(BorderFormat.eBorderBottom, nColor);
    }

    /**
     * Every write path goes through the changer; the overload with a single nSheet forwards here
     * with that sheet as both bounds.
     */
    public void setCellFormats(Book book, int nSheet1, int nRow1, int nCol1, int nSheet2, int nRow2, int nCol2) throws AccessDeniedException, DataConflictException, InvalidArgumentException, F1Exception {
        this.getFormatChanger()
            .setCellFormats(book, nSheet1, nRow1, nCol1, nSheet2, nRow2, nCol2);
    }

    public void setCellFormats(Book book, int nSheet, int nRow1, int nCol1, int nRow2, int nCol2) throws AccessDeniedException, DataConflictException, InvalidArgumentException, F1Exception {
        this.setCellFormats(book, nSheet, nRow1, nCol1, nSheet, nRow2, nCol2);
    }

    public void setCellFormats(Sheet sheet, int nRow1, int nCol1, int nRow2, int nCol2) throws AccessDeniedException, DataConflictException, InvalidArgumentException, F1Exception {
        this.getFormatChanger().setCellFormats((SheetImpl) sheet, nRow1, nCol1, nRow2, nCol2);
    }

    public void setCellFormats(Sheet sheet, TAreaConst area) throws AccessDeniedException, DataConflictException, InvalidArgumentException, F1Exception {
        this.getFormatChanger()
            .setCellFormats((SheetImpl) sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
    }

    public void setCellFormats(Action action) throws AccessDeniedException, DataConflictException, SelectionException, F1Exception {
        this.getFormatChanger().setCellFormats(action);
    }

    public void setCellFormats(RangeImpl range) throws AccessDeniedException, DataConflictException, SelectionException, F1Exception {
        this.getFormatChanger().setCellFormats(range);
    }

    /**
     * An invalid pattern is passed to the assertion helper, so it is logged only when assertions
     * are enabled and the fill keeps its old pattern.
     */
    public void setPattern(short wPattern) {
        try {
            this.m_fill.setPattern(wPattern);
        } catch (com.f1j.util.InvalidArgumentException e) {
            assert Debug.logExceptionAndAssert(e);
        }
    }

    /**
     * True only when this format requests merging and some area on some sheet of the action holds
     * a non-empty cell other than the area's top-left one, whose content is the only one checked
     * against.
     */
    public boolean wouldMergedCellsLoseData(Action action) {
        if (this.isAlignmentUsed() && this.isMergeCellsDefined() && this.align().isMergeCells()) {
            action.start();

            while (action.getNext()) {
                for (int nArea = 0; nArea < action.m_selection.getAreaCount(); ++nArea) {
                    TAreaConst area = action.m_selection.getAreaConst(nArea);
                    BookIterator it = new BookIterator(
                            action.m_sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());

                    if (it.getFirst()) {
                        do {
                            // The top-left cell of each area is exempt; any other non-empty cell
                            // ends the scan at once.
                            if (!it.m_cell.isEmpty() && (it.m_nRow != area.getRow1() || it.m_nCol != area.getCol1())) {
                                return true;
                            }
                        } while (it.getNext());
                    }
                }
            }
        }

        return false;
    }

    /**
     * Protection parts flagged as shape formats reject the hidden flag with
     * UnsupportedOperationException.
     */
    public void setHidden(boolean bHidden) {
        if (this.m_protection.isShapeFormat()) {
            throw new UnsupportedOperationException();
        } else {
            this.m_protection.setHidden(bHidden);
        }
    }

    public void setHorizontalInsideBorder(short nStyle) throws F1Exception {
        this.m_border.setStyle(BorderFormat.eBorderInsideHoriz, oldAPI2BorderStyle(nStyle));
    }

    public void setHorizontalInsideBorderColor(int nColor) {
        this.setBorderColor(BorderFormat.eBorderInsideHoriz, nColor);
    }

    public void setLeftBorder(short nBorderIdx) throws F1Exception {
        this.m_border.setStyle(BorderFormat.eBorderLeft, oldAPI2BorderStyle(nBorderIdx));
    }

    public void setLeftBorderColor(int nColor) {
        this.setBorderColor(BorderFormat.eBorderLeft, nColor);
    }

    public void setLocked(boolean bLocked) {
        this.m_protection.setLocked(bLocked);
    }

    public void setMergeCells(boolean bMerge) {
        this.m_align.setMergeCells(bMerge);
    }

    public void setPivotRangeButton(boolean bPivotRangeButton) {
        this.m_fill.setPivotRangeButton(bPivotRangeButton);
    }

    public void setRightBorder(short nBorderIdx) throws F1Exception {
        this.m_border.setStyle(BorderFormat.eBorderRight, oldAPI2BorderStyle(nBorderIdx));
    }

    public void setRightBorderColor(int nColor) throws F1Exception {
        this.setBorderColor(BorderFormat.eBorderRight, nColor);
    }

    public void setTopBorder(short nBorderIdx) throws F1Exception {
        this.m_border.setStyle(BorderFormat.eBorderTop, oldAPI2BorderStyle(nBorderIdx));
    }

    public void setTopBorderColor(int nColor) throws F1Exception {
        this.setBorderColor(BorderFormat.eBorderTop, nColor);
    }

    public void setUndefined(short iProperty, boolean bSetOn) throws F1Exception {
        super.setUndefined(iProperty, bSetOn);
    }

    /**
     * Any failure from the rule parser, checked or not, is rethrown as F1Exception.
     */
    public void setValidationRule(Book book, String rule, int nRelRow, int nRelCol) throws F1Exception {
        try {
            this.m_validation.setRule(rule, nRelRow, nRelCol);
        } catch (Exception e) {
            throw new F1Exception(e);
        }
    }

    public void setValidationRule(Book book, CalcFormula formula, int nRelRow, int nRelCol) {
        this.m_validation.setRule(formula, nRelRow, nRelCol);
    }

    /**
     * Same wrapping for the locale form of the rule.
     */
    public void setValidationRuleLocal(Book book, String rule, int nRelRow, int nRelCol) throws F1Exception {
        try {
            this.m_validation.setRuleLocal(rule, nRelRow, nRelCol);
        } catch (Exception e) {
            throw new F1Exception(e);
        }
    }

    public void setValidationText(String value) {
        this.m_validation.setText(value);
    }

    public void setVerticalInsideBorder(short nStyle) throws F1Exception {
        this.m_border.setStyle(BorderFormat.eBorderInsideVert, oldAPI2BorderStyle(nStyle));
    }

    public void setVerticalInsideBorderColor(int nColor) throws F1Exception {
        this.setBorderColor(BorderFormat.eBorderInsideVert, nColor);
    }

    /**
     * With assertions enabled the detailed dump of base, align, border and protection replaces the
     * plain base string; otherwise the base string is returned unchanged.
     */
    public String toString() {
        IndirectValue<String> result = new IndirectValue(super.toString());

        assert new com.obvivio.util.Debug.AssertBlock() {
            protected void run() {
                result.set("CellFormat:\n" +
                        CellFormat.super.toString() +
                        CellFormat.this.m_align.toString() +
                        CellFormat.this.m_border.toString() +
                        CellFormat.this.m_protection.toString());
            }
        }.result();

        return result.get();
    }

    /**
     * Marks every part as used, so a later write considers all of them.
     */
    public void useAllFormats() {
        this.m_align.useAll();
        this.m_fill.useAll();
        this.m_font.useAll();
        this.m_number.useAll();
        this.m_border.useAll();
        this.m_protection.useAll();
        this.m_validation.useAll();
    }

    /**
     * Registers the number format with the book's style sheet through addIfNew and stores the
     * instance it returns; this happens only when the format property is defined.
     */
    public void values2Indexes() {
        super.values2Indexes();
        this.m_border.values2Indexes();
        if (this.m_number.isDefineProp(com.f1j.util.NumberFormat.eFormat)) {
            this.m_number.setValueFormatObject(this.book.getStyleSheetImpl().addIfNew(this.m_number.getValueFormatObject()));
        }
    }

    /**
     * Callers pair it with finishTransform in a finally block. updateRowHeight becomes true when
     * font or alignment is used, or when protection is used and hidden is defined; protection used
     * without hidden defined leaves it false.
     */
    private void startTransform() {
        this.values2Indexes();
        this.updateRowHeight = this.isFontUsed() || this.isAlignmentUsed() || this.m_protection.isUsed() && this.m_protection.isDefined(ProtectionFormat.eHidden);
        if (this.isFontUsed()) {
            this.getFontSet().startIndexing(this.m_fontTransform);
        }

    }

    private void finishTransform() {
        // Font indexing was started only when the font part is in use.
        if (this.isFontUsed()) {
            this.getFontSet().stopIndexing(this.m_fontTransform);
        }
    }

    /**
     * Created once and reused for all later writes from this format.
     */
    private CellFormat.CellFormatChanger getFormatChanger() {
        if (this.m_changer == null) {
            this.m_changer = new CellFormat.CellFormatChanger();
        }

        return this.m_changer;
    }

    /**
     * API views of the parts; the getXFormat methods below hand out the part objects themselves.
     */
    public AlignFormat align() {
        return this.m_align.getAPI();
    }

    public BorderFormat border() {
        return this.m_border.getAPI();
    }

    public FillFormat fill() {
        return this.m_fill.getAPI();
    }

    public FontFormat font() {
        return this.m_font.getAPI();
    }

    public com.f1j.util.NumberFormat number() {
        return this.m_number.getAPI();
    }

    public ProtectionFormat protection() {
        return this.m_protection.getAPI();
    }

    public ValidationFormat validation() {
        return this.m_validation.getAPI();
    }

    public AlignFormatImpl getAlignFormat() {
        return this.m_align;
    }

    public BorderFormatImpl getBorderFormat() {
        return this.m_border;
    }

    public com.f1j.impl.paint.FillFormatImpl getFillFormat() {
        return this.m_fill;
    }

    public FontFormatImpl getFontFormat() {
        return this.m_font;
    }

    public NumberFormatImpl getNumberFormat() {
        return this.m_number;
    }

    public ProtectionFormatImpl getProtectionFormat() {
        return this.m_protection;
    }

    public ValidationFormatImpl getValidationFormat() {
        return this.m_validation;
    }

    /**
     * Folds one whole format into the state; here it serves the header formats. With bFirst it
     * seeds all values and both border corners from format_, otherwise it combines it like any
     * cell.
     */
    void getFormat(com.f1j.ss.styles.Format format_, boolean bFirst) {
        this.format = format_;
        if (bFirst) {
            this.getCellFormat();
            this.getTopLeftBorder();
            this.getBottomRightBorder();
        } else {
            this.addCellFormat();
        }

    }

    /**
     * Seeds every part from the current format with all properties defined, ready for
     * addCellFormat to undefine whatever differs. The current cell's text runs go to setFont, so a
     * cell with several fonts can affect the font state. The validation formula is stored relative
     * to nRow/nCol. A failure is only logged when assertions are on, and the parts set before it
     * keep their values.
     */
    private void getCellFormat() {
        try {
            this.setAllDefined(true);
            this.setFont(this.format.getFont(), this.cell != null ? this.cell.getTextRuns() : null);
            this.setAlignment(this.format.getHorizontalAlignment(), this.format.getVerticalAlignment(), this.format.getOrientation(), this.format.isWrap(), this.format.getReadingOrder());
            this.m_align.setMergeCells(this.format.isMergedCell());
            this.m_align.setIndent(this.format.getIndent());
            this.m_fill.setPivotRangeButton(this.format.isPivotRangeButton());
            ((FillFormatImpl) this.getFillFormat()).set(this.format.getFill());
            this.setValueFormat(this.format.getValueFormat());
            this.setValueFormatSampleValue(this.cell);
            ValidationRule rule = this.format.getValidationRule();
            this.m_validation.setRule(rule.m_formula, this.nRow, this.nCol);
            this.m_validation.setText(rule.m_text);
            this.m_protection.setHidden(this.format.isHidden());
            this.m_protection.setLocked(this.format.isLocked());
        } catch (F1Exception e) {
            assert Debug.logExceptionAndAssert(e);
        }

    }

    /**
     * Font-only read: all parts are switched off and undefined, then only the font is set.
     */
    public void getCellFormats(Font font) {
        this.setAllUsed(false);
        this.setAllDefined(false);
        this.setFont(font);
    }

    /**
     * Same idea for a text selection, taking the font from the current cell's runs between nStart
     * and nEnd.
     */
    private void getCellFormat(int nStart, int nEnd) {
        this.setAllUsed(false);
        this.setAllDefined(false);
        this.setFont(this.format.getFont(), this.cell != null ? this.cell.getTextRuns() : null, nStart, nEnd);
    }

    /**
     * Reads the outer top and left edges from the current cell, borrowing the bottom edge of the
     * cell above or the right edge of the cell to the left when its own edge is NONE. Inside edges
     * are defined only when the area spans more than one row or column, and then take this cell's
     * bottom and right edges. setAllChanged(false) keeps these read values from counting as edits,
     * which the changer tests through isChanged.
     */
    private void getTopLeftBorder() {
        try {
            Border fb = this.format.getBorder();
            Border adjacent;
            this.m_border.setBorder(BorderFormat.eBorderTop, fb.getTop());
            this.m_border.setBorder(BorderFormat.eBorderLeft, fb.getLeft());
            if (this.m_border.getStyle(BorderFormat.eBorderTop) == BorderStyleImpl.NONE) {
                if (this.nRow > 0) {
                    adjacent = this.getTmpFormat(this.nRow - 1, this.nCol).getBorder();
                    this.m_border.setBorder(BorderFormat.eBorderTop, adjacent.getBottom());
                }
            }

            if (this.m_border.getStyle(BorderFormat.eBorderLeft) == BorderStyleImpl.NONE) {
                if (this.nCol > 0) {
                    adjacent = this.getTmpFormat(this.nRow, this.nCol - 1).getBorder();
                    this.m_border.setBorder(BorderFormat.eBorderLeft, adjacent.getRight());
                }
            }

            this.m_border.clear(BorderFormat.eBorderInsideHoriz);
            this.m_border.clear(BorderFormat.eBorderInsideVert);
            this.m_border.setDefined(BorderFormat.eBorderInsideHoriz, this.row2 > this.row1);
            if (this.row2 > this.row1) {
                this.m_border.setBorder(BorderFormat.eBorderInsideHoriz, fb.getBottom());
            }

            this.m_border.setDefined(BorderFormat.eBorderInsideVert, this.col2 > this.col1);
            if (this.col2 > this.col1) {
                this.m_border.setBorder(BorderFormat.eBorderInsideVert, fb.getRight());
            }

            this.m_border.setAllChanged(false);
        } catch (com.f1j.util.InvalidArgumentException e) {
            assert Debug.logExceptionAndAssert(e);
        }

    }

    /**
     * Mirror of getTopLeftBorder for bottom and right, borrowing from the cell below or to the
     * right; the lookup is skipped when nRow is 1073741823 or nCol is 32767.
     */
    private void getBottomRightBorder() {
        Border fb = this.format.getBorder();
        this.m_border.setBorder(BorderFormat.eBorderBottom, fb.getBottom());
        this.m_border.setBorder(BorderFormat.eBorderRight, fb.getRight());
        if (this.m_border.getStyle(BorderFormat.eBorderBottom) == BorderStyleImpl.NONE) {
            if (this.nRow < 1073741823) {
                fb = this.getTmpFormat(this.nRow + 1, this.nCol).getBorder();
                this.m_border.setBorder(BorderFormat.eBorderBottom, fb.getTop());
            }
        }

        if (this.m_border.getStyle(BorderFormat.eBorderRight) == BorderStyleImpl.NONE) {
            if (this.nCol < 32767) {
                fb = this.getTmpFormat(this.nRow, this.nCol + 1).getBorder();
                this.m_border.setBorder(BorderFormat.eBorderRight, fb.getLeft());
            }
        }

        this.m_border.setAllChanged(false);
    }

    /**
     * Combines the current cell into the accumulated state: each property whose value differs from
     * this cell's is undefined, and nothing becomes defined again here. Font, alignment, fill and
     * value format go through their own add helpers, the rest is compared inline. Example: merge
     * true so far and this cell not merged leaves eMergeCells undefined for the rest of the read.
     */
    private void addCellFormat() {
        try {
            this.addFont(this.format.getFont(), this.cell != null ? this.cell.getTextRuns() : null);
            this.addAlignment(this.format.getHorizontalAlignment(), this.format.getVerticalAlignment(), this.format.getOrientation(), this.format.isWrap(), this.format.getReadingOrder());
            if (this.m_align.isMergeCells() != this.format.isMergedCell()) {
                this.m_align.setDefineProp(AlignFormat.eMergeCells, false);
            }

            if (this.m_align.getIndent() != this.format.getIndent()) {
                this.m_align.setDefineProp(AlignFormat.eIndent, false);
            }

            if (this.m_fill.isPivotRangeButton() != this.format.isPivotRangeButton()) {
                this.m_fill.setDefineProp(FillFormatImpl.ePivotRangeButton, false);
            }

            ((FillFormatImpl) this.getFillFormat()).add(this.format.getFill());
            this.addValueFormat(this.format.getValueFormat());
            ValidationRule other = this.format.getValidationRule();
            // Rules differ when exactly one side has a formula or both have unequal formulas; null
            // against a formula undefines the rule.
            if (this.m_validation.isDefined(ValidationFormat.eRule)) {
                if ((this.m_validation.getRuleFormula() != null) != (other.m_formula != null)
                        || this.m_validation.getRuleFormula() != null
                        && !this.m_validation.getRuleFormula().equals(other.m_formula)) {
                    this.m_validation.setDefined(ValidationFormat.eRule, false);
                }
            }

            if (this.m_validation.isDefined(ValidationFormat.eText)) {
                if ((this.m_validation.getText() != null) != (other.m_text != null)
                        || this.m_validation.getText() != null
                        && !this.m_validation.getText().equals(other.m_text)) {
                    this.m_validation.setDefined(ValidationFormat.eText, false);
                }
            }

            if (this.m_protection.isHidden() != this.format.isHidden()) {
                this.m_protection.setDefined(ProtectionFormat.eHidden, false);
            }

            if (this.m_protection.isLocked() != this.format.isLocked()) {
                this.m_protection.setDefined(ProtectionFormat.eLocked, false);
            }

            Border fb = this.format.getBorder();
            SingleBorder sb;
            // Top row of the area: compare with the outer top edge, taking the bottom edge of the
            // row above when this cell's top is empty. Inner rows: a non-empty top edge must match
            // the inside horizontal edge.
            if (this.nRow == this.row1) {
                sb = fb.getTop();
                if (sb.isEmptyBorder() && this.nRow > 0) {
                    sb = this.getTmpFormat(this.nRow - 1, this.nCol).getBorder().getBottom();
                }

                if (!this.m_border.getBorder(BorderFormat.eBorderTop).equals(sb)) {
                    this.m_border.setDefined(BorderFormat.eBorderTop, false);
                }
            } else if (!fb.getTop().isEmptyBorder() && !this.m_border.getBorder(BorderFormat.eBorderInsideHoriz)
                    .equals(fb.getTop())) {
                this.m_border.setDefined(BorderFormat.eBorderInsideHoriz, false);
            }

            // Rows above row2 compare their bottom edge with the inside horizontal edge; the last
            // row compares with the outer bottom, borrowing from the row below when empty.
            if (this.nRow < this.row2) {
                if (!this.m_border.getBorder(BorderFormat.eBorderInsideHoriz).equals(fb.getBottom())) {
                    this.m_border.setDefined(BorderFormat.eBorderInsideHoriz, false);
                }
            } else {
                sb = fb.getBottom();
                if (sb.isEmptyBorder() && this.nRow < 1073741823) {
                    sb = this.getTmpFormat(this.nRow + 1, this.nCol).getBorder().getTop();
                }

                if (!this.m_border.getBorder(BorderFormat.eBorderBottom).equals(sb)) {
                    this.m_border.setDefined(BorderFormat.eBorderBottom, false);
                }
            }

            // Same scheme for columns, except that an inner column tests its left edge by style
            // NONE rather than isEmptyBorder.
            if (this.nCol == this.col1) {
                sb = fb.getLeft();
                if (sb.isEmptyBorder() && this.nCol > 0) {
                    sb = this.getTmpFormat(this.nRow, this.nCol - 1).getBorder().getRight();
                }

                if (!this.m_border.getBorder(BorderFormat.eBorderLeft).equals(sb)) {
                    this.m_border.setDefined(BorderFormat.eBorderLeft, false);
                }
            } else if (fb.getLeft().getStyle() != BorderStyleImpl.NONE
                    && !this.m_border.getBorder(BorderFormat.eBorderInsideVert)
                    .equals(fb.getLeft())) {
                this.m_border.setDefined(BorderFormat.eBorderInsideVert, false);
            }

            if (this.nCol < this.col2) {
                if (!this.m_border.getBorder(BorderFormat.eBorderInsideVert).equals(fb.getRight())) {
                    this.m_border.setDefined(BorderFormat.eBorderInsideVert, false);
                }
            } else {
                sb = fb.getRight();
                if (sb.isEmptyBorder() && this.nCol < 32767) {
                    sb = this.getTmpFormat(this.nRow, this.nCol + 1).getBorder().getLeft();
                }

                if (!this.m_border.getBorder(BorderFormat.eBorderRight).equals(sb)) {
                    this.m_border.setDefined(BorderFormat.eBorderRight, false);
                }
            }

            // A diagonal stays defined only when this cell has the matching diagonal flag set and
            // the same diagonal line.
            if (!this.m_border.getBorder(BorderFormat.eBorderDiagUp).equals(fb.getDiagonal())
                    || !fb.isDiagonalUp()) {
                this.m_border.setDefined(BorderFormat.eBorderDiagUp, false);
            }

            if (!this.m_border.getBorder(BorderFormat.eBorderDiagDown).equals(fb.getDiagonal())
                    || !fb.isDiagonalDown()) {
                this.m_border.setDefined(BorderFormat.eBorderDiagDown, false);
            }
        } catch (F1Exception e) {
            assert Debug.logExceptionAndAssert(e);
        }

    }

    /**
     * row becomes null when the sheet holds no row object there; setCol handles that case.
     */
    private void setRow(int nRow) {
        SheetImpl sheet = this.sheet;
        this.nRow = nRow;
        this.row = sheet.getRow(nRow);
    }

    /**
     * Chooses the format for nCol: the cell's own format when a cell exists, otherwise the sheet's
     * temporary format for the position with last argument 0, leaving cell null.
     */
    private void setCol(int nCol) {
        this.nCol = nCol;
        if (this.row != null) {
            this.cell = this.row.getCell(nCol);
            if (this.cell != null) {
                this.format = this.cell.getFormat();
                return;
            }
        } else {
            this.cell = null;
        }

        this.format = this.sheet.getTmpFormat(this.nRow, this.nCol, 0);
    }

    /**
     * Neighbour lookup for borrowed borders; unlike setCol it passes 1 as the last argument and
     * leaves the cursor fields alone.
     */
    private com.f1j.ss.styles.Format getTmpFormat(int nRow, int nCol) {
        Cell cell = this.sheet.getCell(nRow, nCol);
        return cell != null ? cell.getFormat() : this.sheet.getTmpFormat(nRow, nCol, 1);
    }

    /**
     * Combines one row of the area: every stored cell from col1 up to the row's size, capped at
     * col2, one by one; the remaining columns are then visited one per column-info range.
     */
    private void addRow(int nRow) {
        this.setRow(nRow);
        this.nCol = this.col1;
        if (this.row != null) {
            int nTo = this.row.getSize() - 1;
            if (nTo > this.col2) {
                nTo = this.col2;
            }

            while (this.nCol <= nTo) {
                this.setCol(this.nCol);
                this.addCellFormat();
                ++this.nCol;
            }
        }

        // past the row's cells, step over whole column-info ranges
        if (this.nCol <= this.col2) {
            do {
                this.setCol(this.nCol);
                this.addCellFormat();
                if (this.nCol == this.col2) {
                    return;
                }

                // Jumps to the last column of this column-info range; the loop's increment then
                // lands on the next range. With col2 10, from column 5 with last 7 the next visit
                // is 8; with last 12 it is capped to 9 and the increment reaches 10, so col2 is
                // always combined before returning.
                this.nCol = this.sheet.getColInfo(this.nCol).getLastRC();
                if (this.nCol + 1 > this.col2) {
                    this.nCol = this.col2 - 1;
                }
            } while (this.nCol++ < this.col2);
        }

    }

    /**
     * Moves nRow to the next row inside the area that still needs combining and returns false once
     * row2 is reached. Rows sharing a row-info format that has already been visited are skipped in
     * one step unless they hold stored cells in the area.
     */
    private boolean setNextRowAndSkipIfPossible() {
        if (this.row == null || !this.row.containsColumns(this.col1, this.col2)) {
            // The row just handled had no cells in col1..col2, so its row-info format (taken at
            // nRow - 1) is flagged with setHit2 to let later rows sharing it be skipped.
            this.sheet.getRowInfo(this.nRow - 1).getFormat().setHit2();
        }

        RCInfoItem rowInfo;
        while (true) {
            ++this.nRow;
            // row2 itself is left to the caller's final addRow.
            if (this.nRow >= this.row2) {
                return false;
            }

            this.setRow(this.nRow);
            if (this.row != null && this.row.containsColumns(this.col1, this.col2)) {
                return true;
            }

            rowInfo = this.sheet.getRowInfo(this.nRow);
            // A row-info format not yet flagged must be combined once, so this row is processed.
            if (!rowInfo.getFormat().isHit2()) {
                return true;
            }

            // Flagged: skip the rows of this row-info range, capped at row2 - 1, stopping early at
            // any stored row with cells in the area; past the sheet's row count the rest of the
            // range is skipped in one step.
            int nRowLast = rowInfo.getLastRC();
            if (nRowLast > this.row2 - 1) {
                nRowLast = this.row2 - 1;
            }

            int rows = this.sheet.getRowCount();

            while (this.nRow < nRowLast) {
                ++this.nRow;
                if (this.nRow >= rows) {
                    this.nRow = nRowLast;
                    break;
                }

                this.row = this.sheet.getUncheckedRow(this.nRow);
                if (this.row != null && this.row.containsColumns(this.col1, this.col2)) {
                    return true;
                }
            }
        }
    }

    /**
     * Also switches the book, which binds the font transform again.
     */
    public void setSheet(SheetImpl sheet) {
        this.sheet = sheet;
        this.setBook(sheet.m_book);
    }

    /**
     * Reads the action's selection. A text selection in the active cell yields only the font of
     * the selected characters; otherwise every area and selected header on each sheet of the
     * action is folded in, with the selection's active cell as seed.
     */
    public void getCellFormats(Action action) throws F1Exception {
        action.start();
        this.setBook(action.m_book);
        this.init();
        this.book.clearFormatHits();
        Selection selection = action.m_selection;
        this.activeRow = selection.getActiveRow();
        this.activeCol = selection.getActiveCol();
        SheetImpl sheet = selection.m_sheetViewInfo.getSheet();

        if (selection.hasTextSelection(sheet)) {
            this.setSheet(sheet);
            this.book.clearFormatHit2s();
            this.row1 = this.row2 = this.activeRow;
            this.col1 = this.col2 = this.activeCol;
            this.setRow(this.activeRow);
            this.setCol(this.activeCol);
            this.getCellFormat(selection.m_iTextSelectionStart, selection.m_iTextSelectionEnd);
        } else {
            // Only the very first area or header across all sheets seeds values; everything after
            // it is combined.
            boolean bFirst = true;
            while (action.getNext()) {
                this.setSheet(action.m_sheet);

                for (int nArea = 0; nArea < selection.getAreaCount(); ++nArea) {
                    TAreaConst area = selection.getAreaConst(nArea);
                    this.getCellFormats(
                            area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(),
                            this.activeRow, this.activeCol, bFirst);

                    bFirst = false;
                }

                // Cursor and area are zeroed and cell cleared before the header formats are folded
                // in, so their border lookups start at row 0 and column 0 and no text runs are
                // read.
                this.nRow = this.row1 = this.row2 = 0;
                this.nCol = this.col1 = this.col2 = 0;
                this.cell = null;

                if (selection.isTopLeftHeaderSelected()) {
                    this.getFormat(this.sheet.m_topLeftHdrFormat, bFirst);
                    bFirst = false;
                }

                if (selection.isRowHeaderSelected()) {
                    this.getFormat(this.sheet.m_rowHdrFormat, bFirst);
                    bFirst = false;
                }

                if (selection.isColHeaderSelected()) {
                    this.getFormat(this.sheet.m_colHdrFormat, bFirst);
                    bFirst = false;
                }
            }
        }

    }

    /**
     * Reads the same rows and columns on sheets nSheet1..nSheet2; only the first sheet seeds,
     * using the area's top-left as active cell. setSheet runs before init so the book is known
     * when the parts are reset.
     */
    public void getCellFormats(Book book, int nSheet1, int nRow1, int nCol1, int nSheet2, int nRow2, int nCol2) throws F1Exception {
        BookImpl bookImpl = (BookImpl) book;
        Helpers.checkRowsAndCols(nRow1, nCol1, nRow2, nCol2);
        bookImpl.checkSheets(nSheet1, nSheet2);

        this.setSheet(bookImpl.getSheetImpl(nSheet1));
        this.init();
        bookImpl.clearFormatHits();

        for (int sheet = nSheet1; sheet <= nSheet2; ++sheet) {
            this.setSheet(bookImpl.getSheetImpl(sheet));
            this.getCellFormats(nRow1, nCol1, nRow2, nCol2, nRow1, nCol1, sheet == nSheet1);
        }
    }

    /**
     * Uses the first area's top-left corner as the active cell, or 0,0 when only headers are
     * selected.
     */
    public void getCellFormats(RangeImpl range) throws F1Exception {
        assert range.getAreaCount() > 0 || range.isAnyHeaderSelected();

        if (range.getAreaCount() > 0) {
            TAreaConst area = range.getAreaConst(0);
            this.getCellFormats(range, area.getRow1(), area.getCol1());
        } else {
            this.getCellFormats(range, 0, 0);
        }
    }

    /**
     * Reads every area on every sheet of the range, seeding from nRow/nCol on the first area;
     * headers are folded in per sheet with the cursor zeroed, as in the Action form.
     */
    public void getCellFormats(RangeImpl range, int nRow, int nCol) throws F1Exception {
        assert range.getSheetCount() > 0;

        this.setBook(range.getSheet(0).m_book);
        this.init();
        this.book.clearFormatHits();
        boolean bHit = true;

        for (int nSheet = 0; nSheet < range.getSheetCount(); ++nSheet) {
            this.setSheet(range.getSheet(nSheet));

            for (int nArea = 0; nArea < range.getAreaCount(); ++nArea) {
                TAreaConst area = range.getAreaConst(nArea);
                this.getCellFormats(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), nRow, nCol, bHit);

                bHit = false;
            }

            this.nRow = this.row1 = this.row2 = 0;
            this.nCol = this.col1 = this.col2 = 0;
            this.cell = null;
            if (range.isTopLeftHeaderSelected()) {
                this.getFormat(this.sheet.m_topLeftHdrFormat, bHit);
                bHit = false;
            }

            if (range.isRowHeaderSelected()) {
                this.getFormat(this.sheet.m_rowHdrFormat, bHit);
                bHit = false;
            }

            if (range.isColHeaderSelected()) {
                this.getFormat(this.sheet.m_colHdrFormat, bHit);
                bHit = false;
            }
        }

    }

    /**
     * Single-sheet read; the sheet is set first so book is available to init and clearFormatHits.
     */
    public void getCellFormats(SheetImpl sheetImpl, int nRow1, int nCol1, int nRow2, int nCol2) throws F1Exception {
        this.setSheet(sheetImpl);
        Helpers.checkRowsAndCols(nRow1, nCol1, nRow2, nCol2);
        this.init();
        this.book.clearFormatHits();
        this.getCellFormats(nRow1, nCol1, nRow2, nCol2, nRow1, nCol1, true);
    }

    /**
     * Walks one area. With bFirst, values are seeded from the active cell and the outer borders
     * from the two corner cells; then the first row, the middle rows and the last row are
     * combined. Hit2 flags are cleared per area, hit flags by the callers once per read. Example:
     * rows 4..5 combine row 4, skip the middle because 5 is not below 5, then combine row 5; a
     * single row 4..4 stops after the first addRow since nRow becomes 5.
     */
    public void getCellFormats(int nRow1, int nCol1, int nRow2, int nCol2, int nActiveRow, int nActiveCol, boolean bFirst) throws F1Exception {
        this.book.clearFormatHit2s();
        this.row1 = nRow1;
        this.col1 = nCol1;
        this.row2 = nRow2;
        this.col2 = nCol2;
        this.activeRow = nActiveRow;
        this.activeCol = nActiveCol;
        if (bFirst) {
            this.setRow(nActiveRow);
            this.setCol(nActiveCol);
            this.getCellFormat();
            this.setRow(nRow1);
            this.setCol(nCol1);
            this.getTopLeftBorder();
            this.setRow(nRow2);
            this.setCol(nCol2);
            this.getBottomRightBorder();
        }

        this.addRow(nRow1);
        // Middle rows: setNextRowAndSkipIfPossible moves through them and stops before row2.
        if (++this.nRow < nRow2) {
            this.setRow(this.nRow);
            // Several columns: stored cells are visited one by one up to the row's size, the rest
            // one per column-info range.
            if (nCol2 > nCol1) {
                do {
                    this.nCol = nCol1;
                    {
                        int nTo = this.row != null ? this.row.getSize() - 1 : -1;
                        if (nTo > nCol2) {
                            nTo = nCol2;
                        }

                        while (true) {
                            if (this.nCol > nTo) {
                                // past the row's cells, step over whole column-info ranges
                                while (true) {
                                    this.setCol(this.nCol);
                                    if (this.nCol == nCol2) {
                                        this.addCellFormat();
                                        break;
                                    }

                                    // A format already hit during this read is not combined again;
                                    // the last column is combined every time.
                                    if (!this.format.isHit()) {
                                        this.addCellFormat();
                                        this.format.setHit();
                                    }

                                    // Moves to the column after this column-info range, capped at
                                    // nCol2 so the last column is still reached.
                                    this.nCol = this.sheet.getColInfo(this.nCol).getLastRC() + 1;
                                    if (this.nCol > nCol2) {
                                        this.nCol = nCol2;
                                    }
                                }
                                break;
                            }

                            this.setCol(this.nCol);
                            if (this.nCol == nCol2) {
                                this.addCellFormat();
                                break;
                            }

                            if (!this.format.isHit()) {
                                this.addCellFormat();
                                this.format.setHit();
                            }

                            ++this.nCol;
                        }
                    }
                } while (this.setNextRowAndSkipIfPossible());
            } else {
                // Single column: one cell per row.
                do {
                    this.setCol(nCol1);
                    this.addCellFormat();
                } while (this.setNextRowAndSkipIfPossible());
            }
        }

        // After the walk nRow equals nRow2 unless the area is a single row, which the first addRow
        // already covered.
        if (this.nRow == nRow2) {
            this.addRow(nRow2);
        }

        // Merging stays defined only when the first area is exactly one existing merged area; any
        // later area undefines it.
        if (this.isMergeCellsDefined() && this.align().isMergeCells()) {
            if (bFirst) {
                TArea area = this.sheet.getMergedCell(nRow1, nCol1);
                if (area == null || area.getRow1() != nRow1 || area.getCol1() != nCol1
                        || area.getRow2() != nRow2 || area.getCol2() != nCol2) {
                    this.m_align.setDefineProp(this.getEProperty((short) 34), false);
                }
            } else {
                this.m_align.setDefineProp(this.getEProperty((short) 34), false);
            }
        }

    }

    public ThemeImpl getTheme() {
        return this.getBook().getStyleSheetImpl().getTheme();
    }

    public ColorSchemeImpl getColorScheme() {
        return this.getBook().getStyleSheetImpl().getColorScheme();
    }

    public CompatibilityMode getCompatibilityMode() {
        return this.book.getCompatibilityMode();
    }

    public boolean isAlignmentUsed() {
        return this.m_align.isUsed();
    }

    /**
     * A failed property lookup counts as not defined.
     */
    private boolean isMergeCellsDefined() {
        try {
            return this.m_align.isDefineProp(this.getEProperty((short) 34));
        } catch (com.f1j.util.InvalidArgumentException e) {
            assert Debug.logExceptionAndAssert(e);

            return false;
        }
    }

    public BookImpl getBook() {
        return this.book;
    }

    public ShareableSet<Font> getFontSet() {
        return this.book.getStyleSheetImpl().getFontSet();
    }

    public DrawingGroupImpl getDrawingGroup() {
        return this.book.getDrawingGroupImpl();
    }

    /**
     * Maps old-API property codes to part properties; each border style code shares its edge with
     * the matching color code, and code 40 maps to the indent. Other codes go to the base class.
     */
    protected FormatBase.EProperty getEProperty(short iProperty) throws com.f1j.util.InvalidArgumentException {
        switch (iProperty) {
            case CellFormat.eValidationRule:
                return ValidationFormat.eRule;

            case CellFormat.eValidationText:
                return ValidationFormat.eText;

            case CellFormat.eTopBorder:
            case CellFormat.eTopBorderColor:
                return BorderFormat.eBorderTop;

            case CellFormat.eLeftBorder:
            case CellFormat.eLeftBorderColor:
                return BorderFormat.eBorderLeft;

            case CellFormat.eBottomBorder:
            case CellFormat.eBottomBorderColor:
                return BorderFormat.eBorderBottom;

            case CellFormat.eRightBorder:
            case CellFormat.eRightBorderColor:
                return BorderFormat.eBorderRight;

            case CellFormat.eVerticalInsideBorder:
            case CellFormat.eVerticalInsideBorderColor:
                return BorderFormat.eBorderInsideVert;

            case CellFormat.eHorizontalInsideBorder:
            case CellFormat.eHorizontalInsideBorderColor:
                return BorderFormat.eBorderInsideHoriz;

            case CellFormat.eHidden:
                return ProtectionFormat.eHidden;

            case CellFormat.eLocked:
                return ProtectionFormat.eLocked;

            case CellFormat.eMergeCells:
                return AlignFormat.eMergeCells;

            case CellFormat.eDiagonalUpBorder:
            case CellFormat.eDiagonalUpBorderColor:
                return BorderFormat.eBorderDiagUp;

            case CellFormat.eDiagonalDownBorder:
            case CellFormat.eDiagonalDownBorderColor:
                return BorderFormat.eBorderDiagDown;

            case CellFormat.ePivotRangeButton:
                return FillFormatImpl.ePivotRangeButton;

            case 40:
                return AlignFormat.eIndent;
        }

        return super.getEProperty(iProperty);
    }

    /**
     * Selects the part that owns an old-API code, grouped the same way as getEProperty; other
     * codes go to the base class.
     */
    protected OldFormatBaseImpl getFormatObject(short iProperty) {
        switch (iProperty) {
            case CellFormat.eTopBorderColor:
            case CellFormat.eRightBorderColor:
            case CellFormat.eBottomBorderColor:
            case CellFormat.eLeftBorderColor:
            case CellFormat.eVerticalInsideBorderColor:
            case CellFormat.eHorizontalInsideBorderColor:
            case CellFormat.eTopBorder:
            case CellFormat.eBottomBorder:
            case CellFormat.eLeftBorder:
            case CellFormat.eRightBorder:
            case CellFormat.eVerticalInsideBorder:
            case CellFormat.eHorizontalInsideBorder:
            case CellFormat.eDiagonalUpBorderColor:
            case CellFormat.eDiagonalDownBorderColor:
            case CellFormat.eDiagonalUpBorder:
            case CellFormat.eDiagonalDownBorder:
                return this.m_border;

            case CellFormat.eLocked:
            case CellFormat.eHidden:
                return this.m_protection;

            case CellFormat.eMergeCells:
            case 40:
                return this.m_align;
            case CellFormat.eValidationText:
            case CellFormat.eValidationRule:
                return this.m_validation;
            case CellFormat.ePivotRangeButton:
                return this.m_fill;
        }

        return super.getFormatObject(iProperty);
    }

    /**
     * Overrides the FormatChanger hooks (getEdgesWanted, changeFormat, changeBorder and the rest)
     * with this format's values and adds the entry points that prepare a write.
     */
    private class CellFormatChanger extends FormatChanger {
        /**
         * With a text selection only the selected characters of the active cell receive restyled
         * fonts; otherwise every area and selected header on each sheet of the action is
         * rewritten.
         */
        void setCellFormats(Action action) throws AccessDeniedException, DataConflictException, SelectionException, F1Exception {
            action.checkLocked((short) 32);
            action.start();
            Selection selection = action.m_selection;
            SheetImpl sheetImpl = selection.m_sheetViewInfo.getSheet();
            if (selection.hasTextSelection(sheetImpl)) {
                CellFormat.this.startTransform();

                try {
                    int nRow = selection.getActiveRow();
                    int nCol = selection.getActiveCol();
                    Cell targetCell = sheetImpl.getCell(nRow, nCol);
                    int nLen = sheetImpl.getEntry(nRow, nCol).length();

                    assert targetCell != null;

                    Font newFont = targetCell.getFormat().getFont();
                    MFTextRuns oldRuns = targetCell.getTextRuns();
                    MFTextRuns newRuns = new MFTextRuns();
                    // With existing runs, the selected characters are restyled starting from the
                    // font at selection start. Without runs, a single run with the cell's font is
                    // created first.
                    if (oldRuns != null) {
                        newRuns.copy(oldRuns, null);
                        newFont = newRuns.getFont(newRuns.findIndexForPosition(selection.m_iTextSelectionStart));
                    } else {
                        newRuns.setFont(newFont);
                    }

                    // The length counts both ends: start 2 and end 4 restyle 3 characters with the
                    // remapped form of newFont, then cleanup runs on the result before it replaces
                    // the cell's runs.
                    newRuns.setFont(this.getNewFont(newFont), selection.m_iTextSelectionStart, selection.m_iTextSelectionEnd - selection.m_iTextSelectionStart + 1, nLen);
                    newRuns.cleanup();
                    targetCell.setTextRuns(newRuns);

                    // Only the active row is refreshed.
                    sheetImpl.updateRows(nRow, nRow, false, true);
                } finally {
                    CellFormat.this.finishTransform();
                }
            } else {
                TAreaConst area;
                // A merge request is refused with SelectionException when headers are selected, or
                // an area cannot be merged on the sheet, spans whole rows or columns, or overlaps
                // a later area.
                if (CellFormat.this.isAlignmentUsed() && CellFormat.this.isMergeCellsDefined() && CellFormat.this.align().isMergeCells()) {
                    if (selection.isTopLeftHeaderSelected() || selection.isRowHeaderSelected() || selection.isColHeaderSelected()) {
                        throw new SelectionException();
                    }

                    for (int area1 = 0; area1 < selection.getAreaCount(); ++area1) {
                        area = selection.getAreaConst(area1);
                        if (!action.m_sheet.canMergeCells(area)) {
                            throw new SelectionException();
                        }

                        if (area.isWholeRows() || area.isWholeCols()) {
                            throw new SelectionException();
                        }

                        for (int i = area1 + 1; i < selection.getAreaCount(); ++i) {
                            // intersect is called on a fresh copy, leaving the selection's own
                            // area object out of the call.
                            TArea temp = new TArea();
                            temp.copy(area);
                            if (temp.intersect(selection.getAreaConst(i))) {
                                throw new SelectionException();
                            }
                        }
                    }
                }

                action.start();

                while (action.getNext()) {
                    CellFormat.this.setSheet(action.m_sheet);
                    // A transform is started for each sheet and finished in the finally block.
                    CellFormat.this.startTransform();

                    try {
                        for (int nArea = 0; nArea < selection.getAreaCount(); ++nArea) {
                            area = selection.getAreaConst(nArea);
                            this.changeFormats(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
                        }

                        // Cursor zeroed before header formats are changed; each selected header
                        // format is replaced by its changed form, and the sheet is invalidated
                        // when any was touched.
                        CellFormat.this.nRow = CellFormat.this.nCol = CellFormat.this.row2 = CellFormat.this.col2 = 0;
                        CellFormat.this.row1 = CellFormat.this.col1 = 0;
                        boolean b = false;
                        if (selection.isTopLeftHeaderSelected()) {
                            CellFormat.this.sheet.m_topLeftHdrFormat =
                                    this.changeFormat(CellFormat.this.sheet, CellFormat.this.sheet.m_topLeftHdrFormat);
                            b = true;
                        }

                        if (selection.isRowHeaderSelected()) {
                            CellFormat.this.sheet.m_rowHdrFormat =
                                    this.changeFormat(CellFormat.this.sheet, CellFormat.this.sheet.m_rowHdrFormat);
                            b = true;
                        }

                        if (selection.isColHeaderSelected()) {
                            CellFormat.this.sheet.m_colHdrFormat =
                                    this.changeFormat(CellFormat.this.sheet, CellFormat.this.sheet.m_colHdrFormat);
                            b = true;
                        }

                        if (b) {
                            CellFormat.this.sheet.invalidateAll(false, false);
                        }
                    } finally {
                        CellFormat.this.finishTransform();
                    }
                }
            }

        }

        /**
         * Same checks as the Action form, except that canMergeCells must hold for the area on
         * every sheet of the range.
         */
        void setCellFormats(RangeImpl range) throws AccessDeniedException, DataConflictException, SelectionException, F1Exception {
            range.checkLocked((short) 32);
            int nArea;
            TAreaConst areaConst;
            if (CellFormat.this.isAlignmentUsed() && CellFormat.this.isMergeCellsDefined() && CellFormat.this.align().isMergeCells()) {
                if (range.isTopLeftHeaderSelected() || range.isRowHeaderSelected() || range.isColHeaderSelected()) {
                    throw new SelectionException();
                }

                for (nArea = 0; nArea < range.getAreaCount(); ++nArea) {
                    areaConst = range.getAreaConst(nArea);

                    for (int nSheet = 0; nSheet < range.getSheetCount(); ++nSheet) {
                        if (!range.getSheet(nSheet).canMergeCells(areaConst)) {
                            throw new SelectionException();
                        }
                    }
                    if (areaConst.isWholeRows() || areaConst.isWholeCols()) {
                        throw new SelectionException();
                    }

                    for (int i = nArea + 1; i < range.getAreaCount(); ++i) {
                        TArea temp = new TArea();
                        temp.copy(areaConst);
                        if (temp.intersect(range.getAreaConst(i))) {
                            throw new SelectionException();
                        }
                    }
                }
            }

            boolean bFirst = true;

            for (int sheetx = 0; sheetx < range.getSheetCount(); ++sheetx) {
                CellFormat.this.setSheet(range.getSheet(sheetx));
                // The transform is started only for the first sheet, while finishTransform runs in
                // the finally block of each sheet.
                if (bFirst) {
                    CellFormat.this.startTransform();
                }

                try {
                    for (nArea = 0; nArea < range.getAreaCount(); ++nArea) {
                        areaConst = range.getAreaConst(nArea);
                        this.changeFormats(areaConst.getRow1(), areaConst.getCol1(), areaConst.getRow2(), areaConst.getCol2());
                    }

                    CellFormat.this.nRow = CellFormat.this.nCol = CellFormat.this.row2 = CellFormat.this.col2 = 0;
                    CellFormat.this.row1 = CellFormat.this.col1 = 0;
                    boolean b = false;
                    if (range.isTopLeftHeaderSelected()) {
                        CellFormat.this.sheet.m_topLeftHdrFormat = this
                                .changeFormat(CellFormat.this.sheet, CellFormat.this.sheet.m_topLeftHdrFormat);
                        b = true;
                    }

                    if (range.isRowHeaderSelected()) {
                        CellFormat.this.sheet.m_rowHdrFormat = this
                                .changeFormat(CellFormat.this.sheet, CellFormat.this.sheet.m_rowHdrFormat);
                        b = true;
                    }

                    if (range.isColHeaderSelected()) {
                        CellFormat.this.sheet.m_colHdrFormat = this
                                .changeFormat(CellFormat.this.sheet, CellFormat.this.sheet.m_colHdrFormat);
                        b = true;
                    }

                    if (b) {
                        CellFormat.this.sheet.invalidateAll(false, false);
                    }
                } catch (Throwable e) {
                    Debug.logException(e);

                    throw new UndeclaredThrowableException(e);
                } finally {
                    CellFormat.this.finishTransform();
                }

                bFirst = false;
            }

        }

        /**
         * Binds the sheet before checking bounds, then writes inside one transform.
         */
        void setCellFormats(SheetImpl sheetImpl, int nRow1, int nCol1, int nRow2, int nCol2) throws AccessDeniedException, DataConflictException, InvalidArgumentException, F1Exception {
            CellFormat.this.setSheet(sheetImpl);
            Helpers.checkRowsAndCols(nRow1, nCol1, nRow2, nCol2);
            CellFormat.this.startTransform();

            try {
                this.changeFormats(nRow1, nCol1, nRow2, nCol2);
            } finally {
                CellFormat.this.finishTransform();
            }

        }

        /**
         * Same rows and columns on sheets nSheet1..nSheet2; the transform is started on the first
         * sheet only.
         */
        void setCellFormats(Book book, int nSheet1, int nRow1, int nCol1, int nSheet2, int nRow2, int nCol2) throws AccessDeniedException, DataConflictException, InvalidArgumentException, F1Exception {
            Helpers.checkRowsAndCols(nRow1, nCol1, nRow2, nCol2);

            for (int i = nSheet1; i <= nSheet2; ++i) {
                CellFormat.this.setSheet((SheetImpl) book.getSheet(i));
                if (i == nSheet1) {
                    CellFormat.this.startTransform();
                }

                try {
                    this.changeFormats(nRow1, nCol1, nRow2, nCol2);
                } finally {
                    CellFormat.this.finishTransform();
                }
            }

        }

        /**
         * Returns the restyled form of font, cached in m_fontTransform. On a miss the scratch font
         * copies font, takes this format's font settings through getFont and is offered to
         * addAndSetNew. When the scratch itself is returned it now belongs to the set, so the
         * field is cleared and the next miss allocates a fresh one; otherwise the scratch is kept
         * for reuse.
         */
        private Font getNewFont(Font font) {
            Font newFont = CellFormat.this.m_fontTransform.getNew(font);
            if (newFont == null) {
                if (CellFormat.this.newFont == null) {
                    CellFormat.this.newFont = new Font(CellFormat.this.book.getGroup());
                }

                CellFormat.this.newFont.copy(font, null);
                CellFormat.this.getFont(CellFormat.this.newFont);
                newFont = CellFormat.this.m_fontTransform.addAndSetNew(font, CellFormat.this.newFont);
                if (newFont == CellFormat.this.newFont) {
                    CellFormat.this.newFont = null;
                }
            }

            return newFont;
        }

        /**
         * Builds edge flags from the border edges both changed and defined: 1 top, 2 bottom, 4
         * left, 8 right, with a changed inside edge implying both of its sides. The value is
         * repeated at bit 16 and bit 20; top plus left gives 5, returned as 0x550000. Unchanged or
         * unused borders give 0.
         */
        public int getEdgesWanted(TAreaConst area) {
            int nEdges = 0;
            if (CellFormat.this.m_border.isUsed() && CellFormat.this.m_border.isChanged()) {
                if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderInsideHoriz)) {
                    nEdges |= 3;
                } else {
                    if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderTop)) {
                        nEdges |= 1;
                    }

                    if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderBottom)) {
                        nEdges |= 2;
                    }
                }

                if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderInsideVert)) {
                    nEdges |= 12;
                } else {
                    if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderLeft)) {
                        nEdges |= 4;
                    }

                    if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderRight)) {
                        nEdges |= 8;
                    }
                }
            }

            return nEdges << 16 | nEdges << 20;
        }

        /**
         * Every position is reported cacheable.
         */
        public boolean isCacheableFormat(int nRow, int nCol, Cell cell, int nEdges) {
            return true;
        }

        /**
         * Dispatches on bits 4..7 of nEdges: 16 writes every used part of this format, 32 rewrites
         * only borders, 64 only switches on the use flags of the used parts; other values change
         * nothing.
         */
        public void changeFormat(com.f1j.ss.styles.Format format, int nRow, int nCol, Cell cell, int nEdges) {
            switch (nEdges & 240) {
                case 16:
                    if (CellFormat.this.isFontUsed()) {
                        format.setFont(this.changeFont(format.getFont(), nEdges));
                        format.setUseFont(true);
                    }

                    if (CellFormat.this.isAlignmentUsed()) {
                        if (CellFormat.this.isDefineProp((short) 9)) {
                            format.setHorizontalAlignment(CellFormat.this.getHorizontalAlignment());
                        }

                        if (CellFormat.this.isDefineProp((short) 40)) {
                            format.setIndent(CellFormat.this.align().getIndent());
                        }

                        if (CellFormat.this.isDefineProp((short) 10)) {
                            format.setVerticalAlignment(CellFormat.this.getVerticalAlignment());
                        }

                        if (CellFormat.this.isDefineProp((short) 11)) {
                            format.setWrap(CellFormat.this.isWordWrap());
                        }

                        if (CellFormat.this.isDefineProp((short) 12)) {
                            format.setOrientation(CellFormat.this.getOrientation());
                        }

                        if (CellFormat.this.m_align.isDefineProp(AlignFormat.eReadingOrder)) {
                            format.setReadingOrder(CellFormat.this.getReadingOrder());
                        }

                        if (CellFormat.this.isMergeCellsDefined()) {
                            format.setMergedCell(CellFormat.this.align().isMergeCells());
                        }

                        format.setUseAlignmentAndWrap(true);
                    }

                    if (CellFormat.this.isBrushUsed()) {
                        // The pivot flag is reset whenever the fill is written and set again below
                        // only when this format both uses and defines it.
                        format.setIsPivotRangeButton(false);
                        format.setFill(this.changeFill(format.getFill(), nEdges));
                        format.setUseFill(true);
                    }

                    if (CellFormat.this.isValueFormatUsed()) {
                        format.setValueFormat(this.changeValueFormat(format.getValueFormat(), nEdges));
                        format.setUseFormat(true);
                    }

                    if (CellFormat.this.m_fill.isUseProp(FillFormatImpl.ePivotRangeButton)
                            && CellFormat.this.m_fill.isDefineProp(FillFormatImpl.ePivotRangeButton)) {
                        format.setIsPivotRangeButton(CellFormat.this.m_fill.isPivotRangeButton());
                    }

                    if (CellFormat.this.m_validation.isUsed()) {
                        format.setValidationRule(this.changeValidationRule(format.getValidationRule(), nEdges));
                        format.setUseFormat(true);
                    }

                    if (CellFormat.this.m_border.isUsed() && CellFormat.this.m_border.isChanged()) {
                        format.setBorder(this.changeBorder(format.getBorder(), nEdges));
                        format.setUseBorder(true);
                    }

                    if (CellFormat.this.m_protection.isUsed()) {
                        if (CellFormat.this.m_protection.isDefined(ProtectionFormat.eHidden)) {
                            format.setHidden(CellFormat.this.m_protection.isHidden());
                        }

                        if (CellFormat.this.m_protection.isDefined(ProtectionFormat.eLocked)) {
                            format.setLocked(CellFormat.this.m_protection.isLocked());
                        }

                        format.setUseLockedAndHidden(true);
                    }

                    // With assertions on, the new font, value format and validation rule must
                    // already be registered in the book's shared sets.
                    assert getFontSet().containsRef(format.getFont());

                    assert CellFormat.this.book.getStyleSheetImpl().getValueFormatSet()
                            .containsRef(format.getValueFormat());

                    assert CellFormat.this.book.m_validationRules.find(format.getValidationRule()) >= 0;
                    break;

                case 32:
                    format.setBorder(this.changeBorder(format.getBorder(), nEdges));
                    break;

                case 64:
                    if (CellFormat.this.isAlignmentUsed()) {
                        format.setUseAlignmentAndWrap(true);
                    }

                    if (CellFormat.this.m_border.isUsed()) {
                        format.setUseBorder(true);
                    }

                    if (CellFormat.this.isFontUsed()) {
                        format.setUseFont(true);
                    }

                    if (CellFormat.this.isValueFormatUsed()) {
                        format.setUseFormat(true);
                    }

                    if (CellFormat.this.m_protection.isUsed()) {
                        format.setUseLockedAndHidden(true);
                    }

                    if (CellFormat.this.isBrushUsed()) {
                        format.setUseFill(true);
                    }
            }

        }

        /**
         * Only mode 16 applies the font settings, in place on the given font.
         */
        public void changeFont(Font font, int nRow, int nCol, Cell cell, int nEdges) {
            if ((nEdges & 240) == 16) {
                CellFormat.this.getFont(font);
            }

        }

        public Fill changeFill(Fill fill, int nRow, int nCol, Cell cell, int nEdges) {
            if ((nEdges & 240) == 16) {
                fill = ((FillFormatImpl) CellFormat.this.getFillFormat()).get(fill);
            }

            return fill;
        }

        /**
         * Low bits pick the outer edges: 1 top, 2 bottom, 4 left, 8 right. In mode 16 an outer
         * side takes its outer edge; a side without its bit takes the inside edge for bottom and
         * right, while top and left are emptied, so an inside line is held only by the cell above
         * or to the left. Example: bits 16 and 1 with inside horizontal changed set top from the
         * top edge and bottom from the inside edge.
         */
        public Border changeBorder(Border border, int nRow, int nCol, Cell cell, int nEdges) {
            switch (nEdges & 240) {
                case 16:
                    if ((nEdges & 1) != 0) {
                        if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderTop)) {
                            border.setTop(CellFormat.this.m_border.getBorder(BorderFormat.eBorderTop));
                        }
                    } else if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderInsideHoriz)) {
                        border.setTop(SingleBorder.EMPTY_BORDER);
                    }

                    if ((nEdges & 2) == 0) {
                        if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderInsideHoriz)) {
                            border.setBottom(CellFormat.this.m_border.getBorder(BorderFormat.eBorderInsideHoriz));
                        }
                    } else if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderBottom)) {
                        border.setBottom(CellFormat.this.m_border.getBorder(BorderFormat.eBorderBottom));
                    }

                    if ((nEdges & 4) != 0) {
                        if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderLeft)) {
                            border.setLeft(CellFormat.this.m_border.getBorder(BorderFormat.eBorderLeft));
                        }
                    } else if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderInsideVert)) {
                        border.setLeft(SingleBorder.EMPTY_BORDER);
                    }

                    if ((nEdges & 8) == 0) {
                        if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderInsideVert)) {
                            border.setRight(CellFormat.this.m_border.getBorder(BorderFormat.eBorderInsideVert));
                        }
                    } else if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderRight)) {
                        border.setRight(CellFormat.this.m_border.getBorder(BorderFormat.eBorderRight));
                    }

                    if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderDiagUp)) {
                        border.setDiagonal(CellFormat.this.m_border.getBorder(BorderFormat.eBorderDiagUp));
                        border.setDiagonalUp(true);
                    }

                    if (CellFormat.this.m_border.isChangedAndDefined(BorderFormat.eBorderDiagDown)) {
                        border.setDiagonal(CellFormat.this.m_border.getBorder(BorderFormat.eBorderDiagDown));
                        border.setDiagonalDown(true);
                    }
                    break;

                // Mode 32 empties the side opposite each bit: 1 clears the bottom, 2 the top, 4
                // the right, 8 the left.
                case 32:
                    if ((nEdges & 1) != 0) {
                        border.setBottom(SingleBorder.EMPTY_BORDER);
                    }

                    if ((nEdges & 2) != 0) {
                        border.setTop(SingleBorder.EMPTY_BORDER);
                    }

                    if ((nEdges & 4) != 0) {
                        border.setRight(SingleBorder.EMPTY_BORDER);
                    }

                    if ((nEdges & 8) != 0) {
                        border.setLeft(SingleBorder.EMPTY_BORDER);
                    }
            }

            return border;
        }

        /**
         * Only mode 16 with validation in use copies the defined rule formula and text into the
         * given rule object.
         */
        protected ValidationRule changeValidationRule(ValidationRule rule, int nRow, int nCol, Cell cell, int nEdges) {
            if ((nEdges & 240) == 16 && CellFormat.this.m_validation.isUsed()) {
                if (CellFormat.this.m_validation.isDefineProp(ValidationFormat.eRule)) {
                    rule.m_formula = CellFormat.this.m_validation.getRuleFormula();
                }

                if (CellFormat.this.m_validation.isDefineProp(ValidationFormat.eText)) {
                    rule.m_text = CellFormat.this.m_validation.getText();
                }
            }

            return rule;
        }

        /**
         * Takes this format's value format when property 16 is defined, else keeps the cell's.
         */
        protected ValueFormat changeValueFormat(ValueFormat format, int nRow, int nCol, Cell cell, int nEdges) {
            return CellFormat.this.isDefineProp((short) 16) ? CellFormat.this.getValueFormatObject()
                    : format;
        }

        /**
         * When merge settings are in play, checks locking with code 4, lets any anchor in the area
         * take over the format, where a true onFormat ends the write, and, when merging, refuses
         * areas cutting through an array formula.
         */
        private void changeFormats(int nRow1, int nCol1, int nRow2, int nCol2)
                throws AccessDeniedException,
                DataConflictException, F1Exception {
            if (CellFormat.this.isAlignmentUsed() && CellFormat.this.isMergeCellsDefined()) {
                CellFormat.this.sheet.checkLocked(nRow1, nCol1, nRow2, nCol2, (short) 4);
                RTree.Iterator it = CellFormat.this.sheet.m_anchorsEx.getIterator(null, nRow1, nCol1, nRow2, nCol2);

                try {
                    while (it.next()) {
                        AnchorEx anchor = (AnchorEx) it.get();
                        if (anchor.onFormat(nRow1, nCol1, nRow2, nCol2, CellFormat.this)) {
                            return;
                        }
                    }
                } finally {
                    it.release();
                }

                if (CellFormat.this.m_align.isMergeCells()) {
                    BookIterator itc = new BookIterator(CellFormat.this.sheet, nRow1, nCol1, nRow2, nCol2);
                    if (itc.getFirst()) {
                        do {
                            CalcFormula formula = itc.m_cell.getFormula();
                            if (formula != null && formula.isArrayFormula()) {
                                int arrayRow1 = formula.getArrayRow1();
                                int arrayCol1 = formula.getArrayCol1();
                                int arrayRow2 = formula.getArrayRow2();
                                int arrayCol2 = formula.getArrayCol2();
                                // Conflict when an array overlaps the area and reaches outside it
                                // or starts at its top-left corner. For area 0..2 by 0..2: array
                                // rows 1..3 reaches row 3 and fails; array 0..1 at column 0 starts
                                // at the corner and fails; a one-cell array at 1,1 passes.
                                if (arrayRow2 >= nRow1 && arrayRow1 <= nRow2 && arrayCol2 >= nCol1 && arrayCol1 <= nCol2 && (arrayRow1 < nRow1 || arrayRow2 > nRow2 || arrayCol1 < nCol1 || arrayCol2 > nCol2 || arrayRow1 == nRow1 && arrayCol1 == nCol1)) {
                                    throw new DataConflictException(DataConflictException.ePartialArrayFormula);
                                }
                            }
                        } while (itc.getNext());
                    }
                }
            }

            // The area bounds are stored before the base write, which receives updateRowHeight
            // from startTransform.
            CellFormat.this.row1 = nRow1;
            CellFormat.this.col1 = nCol1;
            CellFormat.this.row2 = nRow2;
            CellFormat.this.col2 = nCol2;
            this.changeFormats(CellFormat.this.sheet, nRow1, nCol1, nRow2, nCol2, CellFormat.this.updateRowHeight);
        }
    }

    /**
     * Case-insensitive lookup from border type names to old-API border codes; continuous2 gives 2
     * (eBorderMedium) and continuous gives 7 (eBorderHair), and unknown names give INVALID_BORDER.
     */
    public static final class BorderTypeMap extends String2IntMap {
        public static final int INVALID_BORDER = -1;

        public BorderTypeMap() {
            this.put("none", 0);
            this.put("continuous", 7);
            this.put("continuous1", 1);
            this.put("continuous2", 2);
            this.put("continuous3", 5);
            this.put("dash", 3);
            this.put("dot", 4);
            this.put("double", 6);
        }

        public int invalidValue() {
            return -1;
        }

        public boolean isCaseSensitive() {
            return false;
        }

        /**
         * Shared single instance, built once when the class is initialised.
         */
        public static CellFormat.BorderTypeMap getInstance() {
            return s_theOne;
        }

        private static final CellFormat.BorderTypeMap s_theOne = new CellFormat.BorderTypeMap();
    }
}
