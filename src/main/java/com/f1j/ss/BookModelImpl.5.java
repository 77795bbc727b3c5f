package com.f1j.ss;

import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.UnsupportedFeatureException;
import java.io.IOException;

/**
 * Public API over the workbook. Each operation runs between getLock() and releaseLock(), with the
 * release in finally so the lock is freed even when the call throws. Some public methods call
 * others while already holding the lock, so getLock() must let the holding thread take it again.
 */
public class BookModelImpl
    implements BookModel
{

    public void setColHeaderSelected(boolean flag)
    {
        getLock();
        try
        {
            selection().setColHeaderSelected(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColHidden(int i, int j, boolean flag)
        throws F1Exception
    {
        // Column range checks run before the lock is taken, so a bad range fails without locking.
        Helpers.checkCols(i, j);
        getLock();
        try
        {
            action().setColHidden(i, j, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColHidden(int i, boolean flag)
        throws F1Exception
    {
        // A single column is handled as the range i..i.
        setColHidden(i, i, flag);
    }

    public void setColOutlineLevel(int i, int j, int k, boolean flag)
        throws F1Exception
    {
        Helpers.checkCols(i, j);
        Helpers.checkOutlineLevel(k, flag);
        getLock();
        try
        {
            sheet().setColOutlineLevel(i, j, k, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColSummaryBeforeDetail(boolean flag)
    {
        getLock();
        try
        {
            sheetImpl().setColSummaryBeforeDetail(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColText(int i, String s)
        throws F1Exception
    {
        Helpers.checkCol(i);
        // A null text is passed on; only text longer than 255 characters is rejected.
        if(s != null && s.length() > 255)
            throwException((short)25);
        getLock();
        try
        {
            action().setColText(i, s);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColWidth(int i, int j, int k, boolean flag)
        throws F1Exception
    {
        Helpers.checkCols(i, j);
        getLock();
        try
        {
            action().setColWidth(i, j, k, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColWidth(int i, int j)
        throws F1Exception
    {
        // Sets the width of column i alone, with the trailing flag false.
        setColWidth(i, i, j, false);
    }

    public void setColWidthAuto(int i, int j, int k, int l, boolean flag)
        throws F1Exception
    {
        getLock();
        try
        {
            m_ssView.setColWidthAuto(i, j, k, l, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColWidthTwips(int i, int j, int k, boolean flag)
        throws F1Exception
    {
        Helpers.checkCols(i, j);
        getLock();
        try
        {
            // The width arrives in twips. When the book stores widths in character units it is
            // converted first, so action() always receives the book's current unit.
            if(!book().isColWidthInTwips())
                k = twipsToCharWidth(k);
            action().setColWidth(i, j, k, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColWidthTwips(int i, int j)
        throws F1Exception
    {
        setColWidthTwips(i, i, j, false);
    }

    public void setColWidthUnits(short word0)
        throws F1Exception
    {
        getLock();
        try
        {
            // Only the value 1 selects twips; any other value switches the book to character
            // units.
            bookImpl().setColWidthInTwips(word0 == 1);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setConditionalFormats(ConditionalFormat conditionalformat[])
        throws F1Exception
    {
        getLock();
        try
        {
            // The formats are applied to every selected area, so at least one selection must
            // exist.
            checkAtLeastOneSelection();
            sheet().setConditionalFormats(conditionalformat, getAreaArray(selection().getAreas()));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultColWidth(int i)
        throws F1Exception
    {
        getLock();
        try
        {
            action().setDefaultColWidth(i);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultFont(String name, int i)
    {
    	// Uses character set 0.
    	setDefaultFont(name, i, 0);
    }

    /**
     * @param fontName Font name
     * @param fontSize Font size
     * @param fontCharSet Font character set
     */
    public void setDefaultFont(String fontName, int fontSize, int fontCharSet)
    {
        getLock();
        try
        {
            bookImpl().setDefaultFont(fontName, fontSize, fontCharSet);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultFontName(String s)
    {
        getLock();
        try
        {
            // The current size and character set are read under the same lock as the write. A
            // concurrent change cannot slip in between, and only the name changes.
            setDefaultFont(s, getDefaultFontSize(), getDefaultFontCharSet());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultFontSize(int i)
    {
        getLock();
        try
        {
            // Reads the name and character set under the lock so that only the size changes.
            setDefaultFont(getDefaultFontName(), i, getDefaultFontCharSet());
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Sets default font character set. 
     * 
     * @param charSet Character set
     */
    public void setDefaultFontCharSet(int charSet)
    {
        getLock();
        
        try
        {
            // Reads the name and size under the lock so that only the character set changes.
            setDefaultFont(getDefaultFontName(), getDefaultFontSize(), charSet);
        }
        finally
        {
            releaseLock();
        }
    }
    
    public void setDefaultRowHeight(int i)
        throws F1Exception
    {
        getLock();
        try
        {
            action().setDefaultRowHeight(i, false);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultRowHeightAutomatic(boolean flag)
        throws F1Exception
    {
        getLock();
        try
        {
            // Passes -1 as the height because only the automatic flag is being set.
            action().setDefaultRowHeight(-1, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedName(String s, String s1)
        throws F1Exception
    {
        getLock();
        try
        {
            // Passes the current sheet and the active row and column along with the name and its
            // definition.
            book().setDefinedName(s, s1, sheet(), getActiveRow(), getActiveCol());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedName(String s, String s1, short word0)
        throws F1Exception
    {
        getLock();
        try
        {
            book().setDefinedName(s, s1, sheet(), getActiveRow(), getActiveCol(), word0);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedName(String s, String s1, boolean flag, boolean flag1, short word0)
        throws F1Exception
    {
        getLock();
        try
        {
            book().setDefinedName(s, s1, sheet(), getActiveRow(), getActiveCol(), flag, flag1, word0);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedNameLocal(String s, String s1)
        throws F1Exception
    {
        getLock();
        try
        {
            // The Local variants use the locale info from the no-argument getBasicLocaleInfo().
            // The non-Local variants pass 0x20000000.
            bookImpl().setDefinedName(null, sheetImpl(), getActiveRow(), getActiveCol(), s, s1, getBook().getGroup().getBasicLocaleInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedNameLocal(String s, String s1, short word0)
        throws F1Exception
    {
        getLock();
        try
        {
            bookImpl().setDefinedName(null, sheetImpl(), getActiveRow(), getActiveCol(), s, s1, getBook().getGroup().getBasicLocaleInfo(), word0);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedNameLocal(String s, String s1, boolean flag, boolean flag1, short word0)
        throws F1Exception
    {
        getLock();
        try
        {
            bookImpl().setDefinedName(null, sheetImpl(), getActiveRow(), getActiveCol(), s, s1, getBook().getGroup().getBasicLocaleInfo(), flag, flag1, word0, false);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEnableProtection(boolean flag)
    {
        getLock();
        try
        {
            action().setEnableProtection(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEnableProtection(int i, boolean flag, String s)
        throws F1Exception
    {
        getLock();
        try
        {
            checkSheet(i).setEnableProtection(flag, s);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setSheetProtection(int sheetIndex, boolean protect, String password, int options) throws com.f1j.util.InvalidArgumentException, F1Exception
    {
        getLock();
        
        try
        {
            Sheet sheet = checkSheet(sheetIndex);
            // Protection must change before the selection re-checks it, so the check sees the new
            // state. The view is invalidated last so it is redrawn with the result.
            sheet.setProtection(protect, password, options);
            m_ssView.getSelection().checkProtection();
            m_ssView.invalidateSelection();
        }
        finally
        {
            releaseLock();
        }
    }

    public int getSheetProtectionFlags(int sheetIndex) throws com.f1j.util.InvalidArgumentException
    {
        getLock();
        
        try
        {
            Sheet sheet = checkSheet(sheetIndex);
            // The sheet index is validated by checkSheet before its flags are read.
            return sheet.getProtectionFlags();
        }
        finally
        {
            releaseLock();
        }
    }
    
    public void setEnterMovesDown(boolean flag)
    {
        getLock();
        try
        {
            sheetViewInfo().setEnterMovesDown(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEntry(int i, int j, String s)
        throws SelectionException, F1Exception
    {
        getLock();
        try
        {
            Helpers.checkRowAndCol(i, j);
            getAPIRange(i, j).setEntry(s);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEntry(String s)
        throws SelectionException, F1Exception
    {
        getLock();
        try
        {
            checkAtLeastOneSelection();
            m_ssView.getActiveCellRange().setEntry(s);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEntry(int i, int j, int k, String s)
        throws SelectionException, F1Exception
    {
        getLock();
        try
        {
            checkSheet(i, j, k);
            getAPIRange(i, j, k).setEntry(s);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEntry(String s, String s1)
        throws SelectionException, InvalidArgumentException, F1Exception
    {
        getLock();
        try
        {
            getAPIRange(s).setEntry(s1);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFileName(String s)
        throws IOException
    {
        getLock();
        try
        {
            m_fileName = s;
            // The name is stored even when it is null or empty; only a non-empty name triggers
            // loading. attachToFileName is tried first, and the file is read only when attaching
            // returns false.
            if(s != null && s.length() > 0)
                if(!attachToFileName(s))
                    read(s);
        }
        catch(F1Exception f1exception) { }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedCol(int i)
        throws F1Exception
    {
        getLock();
        try
        {
            // Keeps the current fixed-column count and moves only the first fixed column.
            setFixedCols(i, sheetViewInfo().getFixedCols());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedCols(int i, int j)
        throws F1Exception
    {
        getLock();
        try
        {
            // Rejects negatives and any first column plus count above 32768. For example, 32760
            // plus 8 passes and 32760 plus 9 fails.
            if(i < 0 || j < 0 || i + j > 32768)
                throwException((short)7);
            SheetViewInfo sheetviewinfo = sheetViewInfo();
            // These values are stored before the freeze is recomputed, so they persist even if
            // setFrozen later throws.
            sheetviewinfo.setFixedCol1(i);
            sheetviewinfo.setFixedCols(j);
            int k = 0;
            int l = 0;
            // When panes are already frozen, the existing row freeze (top row and split height) is
            // read, so changing columns keeps the frozen rows.
            if(sheetViewInfo().isFrozenPanes())
            {
                k = sheetViewInfo().getTopRowInUpperPane();
                l = sheetViewInfo().getSplitY();
            }
            // Panes stay frozen while either rows or columns remain fixed. Each axis with a zero
            // count falls back to the active pane's top row or left column and passes 0 as its
            // end. Example: i=2, j=3 with no row freeze gives a column end of 5 and a row end of
            // 0. When both counts are zero the view is unfrozen.
            if(l > 0 || j > 0)
                m_ssView.setFrozen(l == 0 ? sheetviewinfo.getTopRowInActivePane() : k, j == 0 ? sheetviewinfo.getLeftColInActivePane() : i, l != 0 ? k + l : 0, j != 0 ? i + j : 0, false);
            else
                m_ssView.unfreeze();
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedCols(int i)
        throws F1Exception
    {
        getLock();
        try
        {
            // Keeps the first fixed column and changes only the count.
            setFixedCols(sheetViewInfo().getFixedCol1(), i);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedRow(int i)
        throws F1Exception
    {
        getLock();
        try
        {
            // Keeps the current fixed-row count and moves only the first fixed row.
            setFixedRows(i, sheetViewInfo().getFixedRows());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedRows(int i, int j)
        throws F1Exception
    {
        getLock();
        try
        {
            // Same rule as for columns, with 0x40000000 (1073741824) as the limit for first row
            // plus count.
            if(i < 0 || j < 0 || i + j > 0x40000000)
                throwException((short)7);
            SheetViewInfo sheetviewinfo = sheetViewInfo();
            sheetviewinfo.setFixedRow1(i);
            sheetviewinfo.setFixedRows(j);
            int k = 0;
            int l = 0;
            // Preserves an existing column freeze (left column and split width) while rows change.
            if(sheetViewInfo().isFrozenPanes())
            {
                k = sheetViewInfo().getLeftColInLeftPane();
                l = sheetViewInfo().getSplitX();
            }
            // Mirrors setFixedCols(int, int) with the axes swapped; with no fixed rows or columns
            // the view is unfrozen.
            if(j > 0 || l > 0)
                m_ssView.setFrozen(j == 0 ? sheetviewinfo.getTopRowInActivePane() : i, l == 0 ? sheetviewinfo.getLeftColInActivePane() : k, j != 0 ? i + j : 0, l != 0 ? k + l : 0, false);
            else
                m_ssView.unfreeze();
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedRows(int i)
        throws F1Exception
    {
        getLock();
        try
        {
            // Keeps the first fixed row and changes only the count.
            setFixedRows(sheetViewInfo().getFixedRow1(), i);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormatPaintMode(boolean flag)
        throws F1Exception
    {
        getLock();
        try
        {
            if(flag)
                m_ssController.startFormatPaint();
            else
                m_ssController.cancelFormatPaint();
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormula(int i, int j, String s)
        throws F1Exception
    {
        Helpers.checkRowAndCol(i, j);
        getLock();
        try
        {
            // The non-Local setters parse with getBasicLocaleInfo(0x20000000); setFormulaLocal and
            // setPrintAreaLocal use the no-argument form. Keep each pair in step.
            action().setFormula(i, j, false, s, getBook().getGroup().getBasicLocaleInfo(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormula(int i, int j, int k, String s)
        throws F1Exception
    {
        // Row and column are j and k here; the sheet index i is checked under the lock by
        // checkSheet.
        Helpers.checkRowAndCol(j, k);
        getLock();
        try
        {
            ((SheetImpl)checkSheet(i)).setFormula(j, k, s, getBook().getGroup().getBasicLocaleInfo(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormula(String s)
        throws F1Exception
    {
        getLock();
        try
        {
            // Writing to the active cell requires one to exist.
            checkActiveCell();
            action().setFormula(getActiveRow(), getActiveCol(), false, s, getBook().getGroup().getBasicLocaleInfo(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormulaLocal(int i, int j, String s)
        throws F1Exception
    {
        Helpers.checkRowAndCol(i, j);
        getLock();
        try
        {
            action().setFormula(i, j, false, s, getBook().getGroup().getBasicLocaleInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormulaLocal(int i, int j, int k, String s)
        throws F1Exception
    {
        Helpers.checkRowAndCol(j, k);
        getLock();
        try
        {
            ((SheetImpl)checkSheet(i)).setFormula(j, k, s, getBook().getGroup().getBasicLocaleInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormulaLocal(String s)
        throws F1Exception
    {
        getLock();
        try
        {
            checkActiveCell();
            action().setFormula(getActiveRow(), getActiveCol(), false, s, getBook().getGroup().getBasicLocaleInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setGroup(String s)
        throws F1Exception
    {
        getLock();
        try
        {
            book().setGroupName(s);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setHeaderHeight(int i)
        throws F1Exception
    {
        getLock();
        try
        {
            action().setHeaderHeight(i);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setHeaderSelection(boolean flag, boolean flag1, boolean flag2)
    {
        getLock();
        try
        {
            selection().setHeadersSelected(flag, flag1, flag2);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setHeaderWidth(int i)
        throws F1Exception
    {
        getLock();
        try
        {
            action().setHeaderWidth(i);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setIterationEnabled(boolean flag)
    {
        getLock();
        try
        {
            book().setIterationEnabled(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setIterationMax(int i)
    {
        getLock();
        try
        {
            book().setIterationMax(i);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setIterationMaxChange(double d)
    {
        getLock();
        try
        {
            book().setIterationMaxChange(d);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLeftCol(int i)
        throws F1Exception
    {
        Helpers.checkCol(i);
        getLock();
        try
        {
            m_ssView.setLeftCol(i);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLeftCol(int i, int j)
        throws F1Exception
    {
        Helpers.checkCol(j);
        getLock();
        try
        {
            // The pane index is validated under the lock before the column is applied.
            checkPane(i);
            m_ssView.setLeftCol(i, j);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLogical(int i, int j, boolean flag)
        throws F1Exception
    {
        Helpers.checkRowAndCol(i, j);
        getLock();
        try
        {
            action().setLogical(i, j, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLogical(int i, int j, int k, boolean flag)
        throws F1Exception
    {
        getLock();
        try
        {
            checkSheet(i, j, k).setLogical(j, k, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLogical(boolean flag)
        throws F1Exception
    {
        getLock();
        try
        {
            checkActiveCell();
            action().setLogical(getActiveRow(), getActiveCol(), flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLotusEvaluation(boolean flag)
    {
        getLock();
        try
        {
            sheet().setLotusEvaluation(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setMaxCol(int i)
        throws F1Exception
    {
        // The upper bound is checked against the current minimum column, and both checks run
        // before the lock is taken. The largest accepted value is 32767.
        if(i < getMinCol() || i > 32767)
        {
            throw new com.f1j.util.InvalidArgumentException();
        } else
        {
            getLock();
            try
            {
                sheetViewInfo().setMaxCol(i);
            }
            finally
            {
                releaseLock();
            }
            return;
        }
    }

    public void setMaxRow(int i)
        throws F1Exception
    {
        // Same rule for rows: at least the current minimum row, at most 0x3fffffff (1073741823).
        if(i < getMinRow() || i > 0x3fffffff)
        {
            throw new com.f1j.util.InvalidArgumentException();
        } else
        {
            getLock();
            try
            {
                sheetViewInfo().setMaxRow(i);
            }
            finally
            {
                releaseLock();
            }
            return;
        }
    }

    public void setMinCol(int i)
        throws F1Exception
    {
        Helpers.checkCol(i);
        getLock();
        try
        {
            sheetViewInfo().setMinCol(i);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setMinRow(int i)
        throws F1Exception
    {
        Helpers.checkRow(i);
        getLock();
        try
        {
            sheetViewInfo().setMinRow(i);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setMode(short word0)
        throws com.f1j.util.InvalidArgumentException, UnsupportedFeatureException
    {
        getLock();
        try
        {
            // Modes that pass isValidMode but have no case below still end in
            // UnsupportedFeatureException. Mode 0 cancels drawing; the other handled modes each
            // start a drawing shape.
            if(!isValidMode(word0))
                throw new com.f1j.util.InvalidArgumentException();
            switch(word0)
            {
            case 1:
                getDrawingModelImpl().m_dgController.drawShape((short)2);
                break;

            case 3:
                getDrawingModelImpl().m_dgController.drawShape((short)1);
                break;

            case 2:
                getDrawingModelImpl().m_dgController.drawShape((short)0);
                break;

            case 6:
                getDrawingModelImpl().m_dgController.drawShape((short)3);
                break;

            case 0:
                getDrawingModelImpl().m_dgController.cancelDrawingMode();
                break;

            default:
                throw new UnsupportedFeatureException();
            }
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumber(int i, int j, double d)
        throws F1Exception
    {
        Helpers.checkRowAndCol(i, j);
        getLock();
        try
        {
            action().setNumber(i, j, d);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumber(int i, int j, int k, double d)
        throws F1Exception
    {
        getLock();
        try
        {
            checkSheet(i, j, k).setNumber(j, k, d);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumber(double d)
        throws F1Exception
    {
        getLock();
        try
        {
            checkActiveCell();
            action().setNumber(getActiveRow(), getActiveCol(), d);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumSheets(int i)
        throws F1Exception
    {
        getLock();
        try
        {
            // The prohibition check runs before the sheet count changes, so a refusal leaves the
            // count as it was.
            book().checkProhibited(0x80000000);
            book().setNumSheets(i);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPaletteRGB(int i, int j, int k, int l)
        throws F1Exception
    {
        getLock();
        try
        {
            // Palette entries are offset by 8, so index 0 writes entry 8 and index 5 writes entry
            // 13.
            bookImpl().setPaletteEntry(0x8 + i, j, k, l);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPaletteRGB(int i, int j)
        throws F1Exception
    {
        getLock();
        try
        {
            // The packed value is split into red, green and blue bytes, and bits above 23 are
            // ignored. Example: 0x123456 gives red 0x12, green 0x34 and blue 0x56.
            bookImpl().setPaletteEntry(0x8 + i, (j >> 16) & 0xff, (j >> 8) & 0xff, j & 0xff);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPolyEditMode(short word0)
        throws UnsupportedFeatureException
    {
        // Only mode 0 is accepted, and accepting it changes nothing.
        if(word0 != 0)
            throw new UnsupportedFeatureException();
        else
            return;
    }

    public void setPrecisionAsDisplayed(boolean flag)
    {
        getLock();
        try
        {
            book().setPrecisionAsDisplayed(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintArea(String s)
        throws F1Exception
    {
        getLock();
        try
        {
            bookImpl().setPrintArea(sheetImpl(), s, getBook().getGroup().getBasicLocaleInfo(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintAreaLocal(String s)
        throws F1Exception
    {
        getLock();
        try
        {
            bookImpl().setPrintArea(sheetImpl(), s, getBook().getGroup().getBasicLocaleInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintArea()
        throws F1Exception
    {
        getLock();
        try
        {
            CharBuffer cb = getAPICharBuffer();
            // Builds a comma-separated list from the selected areas, writing each as its first
            // corner, a colon, then its second corner. Whole-sheet areas are skipped, so if every
            // area is whole-sheet the list stays empty.
            for(int i = 0; i < selection().getAreaCount(); i++)
            {
                TAreaConst areaconst = selection().getAreaConst(i);
                if(!areaconst.isWholeSheet())
                {
                    if(cb.length() > 0)
                        cb.append(',');
                    Helpers.formatRCNr(areaconst.getRow1(), areaconst.getCol1(), true, true, cb);
                    cb.append(':');
                    Helpers.formatRCNr(areaconst.getRow2(), areaconst.getCol2(), true, true, cb);
                }
            }

            // Delegates to setPrintArea(String), which takes the lock again while this method
            // still holds it.
            setPrintArea(cb.toString());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintBottomMargin(double d)
    {
        getLock();
        try
        {
            printInfo().setBottomMargin(d);
        }
        finally
        {
            releaseLock();
        }
    }

    transient View m_ssView;
    transient Controller m_ssController;
    transient String m_fileName;
    
}
