package com.f1j.ss;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.ss.matrix.Commands;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.RWFormat;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

/**
 * A cell of a sheet: its value, its format and a few flags. A plain cell holds a constant; the
 * calc engine's cells hold a formula and the matrix cells matrix commands, and each kind is made
 * by its own Factory. A cell does not know its position; the subclasses that need it keep it.
 *
 * Text with more than one font is held as an MFCharBuffer that carries its text runs, and the
 * multi-font flag is set for it.
 */
public class Cell extends Value
{
    /** The text value carries text runs. */
    private static final short kMultiFont = 0x0001;
    /** The text was entered with a Lotus 1-2-3 label prefix. */
    private static final short k123Prefix = 0x0002;
    /** A hyperlink in this cell has been followed. */
    private static final short kHyperlinkFollowed = 0x0004;
    /** The cell is marked for the user's attention. */
    private static final short kNeedsAttention = 0x0008;
    /** The formula is written as part of a shared formula. */
    private static final short kSharedFormula = 0x0010;
    /** Set by the matrix cells. */
    private static final short kMatrix = 0x0080;

    public SheetImpl m_sheet;
    private Format m_format;
    private short m_nBits;
    private int m_iLastChangeCount;

    public Cell(SheetImpl sheet, Format format)
    {
        super();
        m_sheet = sheet;
        m_format = format;
    }

    /**
     * Makes an empty copy of src; the contents are filled by copy.
     */
    protected Cell(Cell src, com.f1j.util.CopyInfo copyInfo)
    {
        super(src, copyInfo);
        // A copy from the cell's sheet into another sheet, such as a report's template stamped
        // from its cache sheet, takes the cell to the other sheet.
        CopyInfo sheets = copyInfo instanceof CopyInfo ? (CopyInfo) copyInfo : null;
        m_sheet = sheets != null && sheets.isCopyBetweenSheets() && src.m_sheet == sheets.getSrcSheet()
                ? sheets.getDstSheet() : Helpers.getDstCopy(src.m_sheet, copyInfo);
    }

    public Mutable newInstance(com.f1j.util.CopyInfo copyInfo)
    {
        return new Cell(this, copyInfo);
    }

    public void copy(Const other, com.f1j.util.CopyInfo copyInfo)
    {
        copyCell((Cell) other, CopyInfo.getCopyInfo(copyInfo, null));
    }

    /**
     * Copies the value, the flags and the format; a format of another book is taken from its copy
     * in the destination book.
     */
    protected void copyCell(Cell other, CopyInfo copyInfo)
    {
        super.copy(other, copyInfo);
        m_nBits = other.m_nBits;
        m_format = Helpers.getDstCopy(other.m_format, copyInfo);
    }

    /**
     * Makes cells of one kind. The plain factory makes constant cells; the calc engine and the
     * matrix group hand out factories for their own cells.
     */
    public static class Factory
    {
        protected Cell create(SheetImpl sheet, Format format, int row, int col)
        {
            return new Cell(sheet, format);
        }

        /**
         * Returns true when cell is of the kind this factory makes, so it can be kept.
         */
        protected boolean manufactures(Cell cell)
        {
            return !cell.isFormula() && !cell.isMatrix();
        }
    }

    protected final void setBits(short nBits)
    {
        m_nBits |= nBits;
    }

    private void setBit(short nBit, boolean bOn)
    {
        m_nBits = (short) (bOn ? (m_nBits | nBit) : (m_nBits & ~nBit));
    }

    private boolean isBit(short nBit)
    {
        return (m_nBits & nBit) != 0;
    }

    public Format getFormat()
    {
        return m_format;
    }

    public void setFormat(Format format)
    {
        m_format = format;
    }

    /**
     * The value format of the cell's format, by which its value is shown.
     */
    public ValueFormat getValueFormat()
    {
        return m_format == null ? null : m_format.getValueFormat();
    }

    /**
     * Gives the cell a format like its own with another font, taken from the book's set of cell
     * formats.
     */
    public void setFont(Font font)
    {
        Format format = m_format.clone(m_sheet.m_book.getNullCopyInfo());
        format.setFont(font);
        m_format = m_sheet.m_book.getStyleSheetImpl().getCellFormatSet().addIfNew(format);
    }

    /**
     * The row of a cell that keeps its position, else -1.
     */
    public int getRow()
    {
        return -1;
    }

    /**
     * The column of a cell that keeps its position, else -1.
     */
    public int getCol()
    {
        return -1;
    }

    /**
     * Sets the position of a cell that keeps one; a plain cell has none.
     */
    public void setRC(int iRow, int iCol)
    {
    }

    public int getLastChangeCount()
    {
        return m_iLastChangeCount;
    }

    public void setLastChangeCount(int iChangeCount)
    {
        m_iLastChangeCount = iChangeCount;
    }

    /**
     * The recalculation pass a formula cell was last checked in. A constant never needs a check,
     * so it reads as checked in every pass.
     */
    public int getLastChangeCountChecked()
    {
        return Integer.MAX_VALUE;
    }

    public void setLastChangeCountChecked(int iChangeCount)
    {
    }

    /**
     * True while a formula cell is being evaluated.
     */
    public boolean isBusy()
    {
        return false;
    }

    /**
     * True for a formula cell that depends on itself.
     */
    public boolean isCircular()
    {
        return false;
    }

    public boolean isBusyOrCircular()
    {
        return isBusy() || isCircular();
    }

    /**
     * True for a cell whose formula the calc engine evaluates.
     */
    public boolean isNonMacroFormula()
    {
        return false;
    }

    // ---------------------------------------------------------------- formulas

    /**
     * The formula of a formula cell; a constant has none.
     */
    public CalcFormula getFormula()
    {
        return null;
    }

    /**
     * Only the calc engine's formula cells hold a formula.
     */
    public void setFormula(CalcFormula formula)
    {
        throw new UnsupportedOperationException();
    }

    public boolean isFormula()
    {
        return getFormula() != null;
    }

    public boolean isArrayFormula()
    {
        CalcFormula formula = getFormula();
        return formula != null && formula.isArrayFormula();
    }

    public boolean isSharedFormula()
    {
        return isBit(kSharedFormula);
    }

    public void setSharedFormula()
    {
        setBit(kSharedFormula, true);
    }

    /**
     * A formula that is written on its own, not as part of a shared formula.
     */
    public boolean isUnsharedFormula()
    {
        return isFormula() && !isSharedFormula();
    }

    /**
     * Cells that must be calculated on every pass return true.
     */
    public boolean isAlwaysCalc()
    {
        return false;
    }

    /**
     * True for a formula that uses the SUBTOTAL function.
     */
    public boolean hasSubtotal()
    {
        CalcFormula formula = getFormula();
        return formula != null && formula.hasSubtotal();
    }

    public void markUsedDataExtensions(CalcEngine calcEngine, CalcIdentifierSource source, int iRow, int iCol)
    {
        CalcFormula formula = getFormula();
        if (formula != null) {
            formula.markUsedDataExtensions(calcEngine, source, iRow, iCol);
        }
    }

    /**
     * A formula whose query fields or virtual references change is replaced by the engine's
     * fixed-up formula.
     */
    public void fixupDataExtensions(CalcEngine calcEngine)
    {
        CalcFormula formula = getFormula();
        if (formula != null) {
            CalcFormula fixed = formula.fixupDataExtensions((com.f1j.calc.CalcEngine) calcEngine);
            if (fixed != formula) {
                setFormula(fixed);
            }
        }
    }

    /**
     * Marks what the cell refers to as used for the next write: its format, the fonts of its text
     * runs, and the names, external references and shared identifiers of its formula.
     */
    public void setUsed()
    {
        setFormulaUsed();
        if (m_format != null) {
            m_format.hitIndexer();
        }
        MFTextRuns runs = getTextRuns();
        if (runs != null) {
            for (int i = runs.getNumFonts(); i-- > 0;) {
                Helpers.hitIndexer(runs.getFont(i));
            }
        }
    }

    private void setFormulaUsed()
    {
        CalcFormula formula = getFormula();
        if (formula != null) {
            formula.setUsed();
        }
    }

    /**
     * Visits the formula of a formula cell for a pass over the book. A visit for recalculation
     * marks what the formula refers to as used, as the formulas held for an undo are marked; a
     * cell has nothing of its own to compile.
     */
    public void visitFormula(boolean bVisitForRecalc, boolean bVisitForCompile)
    {
        if (bVisitForRecalc) {
            setFormulaUsed();
        }
    }

    // ---------------------------------------------------------------- kinds and flags

    public boolean isMatrix()
    {
        return isBit(kMatrix);
    }

    /**
     * The matrix commands of a matrix cell; other cells have none.
     */
    public Commands getMatrixCommands()
    {
        return null;
    }

    /**
     * A cell that is more than a value with a format: a formula or a matrix cell. Such a cell
     * stays even when its value is empty.
     */
    public boolean isExtendedCell()
    {
        return isFormula() || isMatrix();
    }

    /**
     * A cell whose format has a validation rule of its own.
     */
    public boolean hasValidationRule()
    {
        return m_format != null && m_format.hasValidationRule();
    }

    public boolean isHyperlinkFollowed()
    {
        return isBit(kHyperlinkFollowed);
    }

    public void setHyperlinkFollowed(boolean bFollowed)
    {
        setBit(kHyperlinkFollowed, bFollowed);
    }

    public boolean needsAttention()
    {
        return isBit(kNeedsAttention);
    }

    public void setNeedsAttention(boolean bNeedsAttention)
    {
        setBit(kNeedsAttention, bNeedsAttention);
    }

    /**
     * Returns the flag of a changed format, 0x20, when the prefix changed, since the prefix acts
     * as the text's alignment; else 0. Sheet entries OR it into the flags of what they changed.
     */
    public int set123Prefix(boolean b123Prefix)
    {
        boolean bChanged = isBit(k123Prefix) != b123Prefix;
        setBit(k123Prefix, b123Prefix);
        return bChanged ? 0x20 : 0;
    }

    // ---------------------------------------------------------------- values and text runs

    /**
     * Copies the value of src, with its text runs.
     */
    public void copyValue(Cell src)
    {
        copy((Value) src);
        setBit(kMultiFont, src.isBit(kMultiFont));
    }

    public void clearValue()
    {
        setEmpty();
        m_text = null;
        setBit(kMultiFont, false);
    }

    /**
     * Sets the text value with the runs that text carries.
     */
    public void setMFCharBuffer(MFCharBuffer text)
    {
        m_text = text;
        m_eType = eText;
        setBit(kMultiFont, text != null && text.getTextRuns() != null);
    }

    public void setMultiFont(boolean bMultiFont)
    {
        setBit(kMultiFont, bMultiFont);
    }

    /**
     * The text runs of a multi-font text, else null.
     */
    public MFTextRuns getTextRuns()
    {
        return isBit(kMultiFont) && m_eType == eText ? MFCharBuffer.getTextRuns(m_text) : null;
    }

    /**
     * Sets the runs of the text value; null leaves the text in the cell format's font.
     */
    public void setTextRuns(MFTextRuns textRuns)
    {
        if (textRuns == null) {
            if (m_text instanceof MFCharBuffer) {
                m_text = new CharBuffer(m_text);
            }
            setBit(kMultiFont, false);
        }
        else if (m_eType == eText) {
            m_text = new MFCharBuffer(m_text, textRuns);
            setBit(kMultiFont, true);
        }
    }

    public void copyTextRuns(MFTextRuns textRuns, com.f1j.util.CopyInfo copyInfo)
    {
        MFTextRuns runs = new MFTextRuns();
        runs.copy(textRuns, copyInfo);
        setTextRuns(runs);
    }

    public boolean containsRichText()
    {
        MFTextRuns runs = getTextRuns();
        return runs != null && !runs.isEmpty();
    }

    /**
     * Writes the value of a formula cell as the 8 bytes of a FORMULA record: a number as a double;
     * otherwise a type byte (0 text, 1 logical, 2 error, 3 empty text) with the logical or the
     * error code in byte 2, and 0xFFFF in the last two bytes.
     */
    public void getExcelValue(byte[] buf, int nOffset)
    {
        if (m_eType == eNumber) {
            com.f1j.math.Math.doubleToBytes(m_nNumber, buf, nOffset);
            return;
        }
        for (int i = 0; i < 6; i++) {
            buf[nOffset + i] = 0;
        }
        buf[nOffset + 6] = buf[nOffset + 7] = (byte) 0xFF;
        switch (m_eType) {
        case eText:
            buf[nOffset] = (byte) (m_text == null || m_text.length() == 0 ? 3 : 0);
            break;
        case eLogical:
            buf[nOffset] = 1;
            buf[nOffset + 2] = (byte) (m_nNumber != 0 ? 1 : 0);
            break;
        case eError:
            buf[nOffset] = 2;
            buf[nOffset + 2] = (byte) getExcelError();
            break;
        default:
            buf[nOffset] = 3;
        }
    }

    // ---------------------------------------------------------------- reading and writing

    /**
     * Reader/writer view of this cell. A view given for recycling is pointed at this cell instead
     * of making a new one.
     */
    RWCell getRWCell(RWCell recycle, RWBase base)
    {
        if (recycle instanceof RWCellImpl) {
            ((RWCellImpl) recycle).m_cell = this;
            return recycle;
        }
        return new RWCellImpl(this, base);
    }

    /**
     * The cell of a view that getRWCell made.
     */
    static Cell fromRWCell(RWCell rwCell)
    {
        return rwCell == null ? null : ((RWCellImpl) rwCell).m_cell;
    }

    private static final class RWCellImpl extends RWBase implements RWCell
    {
        Cell m_cell;

        RWCellImpl(Cell cell, RWBase base)
        {
            super(base);
            m_cell = cell;
        }

        public int getRow()
        {
            return m_cell.getRow();
        }

        public int getCol()
        {
            return m_cell.getCol();
        }

        public RWFormat getFormat()
        {
            Format format = m_cell.getFormat();
            return format == null ? null : format.getRWFormat(this);
        }

        public void setFormat(RWFormat format)
        {
            m_cell.setFormat(Format.fromRWFormat(format));
        }

        public short getType()
        {
            return m_cell.getType();
        }

        public double getNumber()
        {
            return m_cell.getNumber();
        }

        public CharBuffer getCharBuffer()
        {
            return m_cell.m_eType == eText ? m_cell.m_text : null;
        }

        public void setValue(boolean value)
        {
            m_cell.setValue(value);
        }

        public void setValue(double value)
        {
            m_cell.setValue(value);
        }

        public void setValue(CharBuffer text)
        {
            if (text instanceof MFCharBuffer) {
                m_cell.setMFCharBuffer((MFCharBuffer) text);
            } else {
                m_cell.setValue(text);
            }
        }

        public void setError(short error)
        {
            m_cell.setError(error);
        }

        public boolean isFormula()
        {
            return m_cell.isFormula();
        }

        public boolean isSharedFormula()
        {
            return m_cell.isSharedFormula();
        }

        public boolean isUnsharedFormula()
        {
            return m_cell.isUnsharedFormula();
        }

        public RWFormula getFormula()
        {
            CalcFormula formula = m_cell.getFormula();
            return formula == null ? null
                : new RWFormulaImpl(m_cell.m_sheet.m_book.getCalcEngine(), formula, this);
        }

        public void setFormula(RWFormula formula)
        {
            m_cell.setFormula(formula == null ? null : ((RWFormulaImpl) formula).getFormula());
        }
    }
}
