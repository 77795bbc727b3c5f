package com.f1j.ss;
import com.obvivio.util.Writer;
import com.f1j.data.SharedDataSet;
import com.f1j.drawing.EscherWriterClient;

public class BifBookWriter extends BifWriter implements Writer, EscherWriterClient, com.f1j.io.Constants, DrawingConstants
{
    private void writeDefaultDataSet(SheetImpl sheet) throws Exception
    {
        SharedDataSet dataSet;

        if(sheet == null)
            dataSet = getBook().getSharedDefaultDataSet();
        else
            dataSet = sheet.getSharedDefaultDataSet();

        // The record is written only when a default data set exists.
        if(null != dataSet)
        {
            this.start(63434);
            // -1 marks the book-level default data set. Otherwise the sheet's index in the book is
            // written as a short.
            this.putShort(sheet==null?-1:(short)this.getBook().find(sheet));
            this.putInt(dataSet.getShareableName().getLegacyNewIndex());
            this.write();
        }
    }

    private void writeChartSheet(SheetImpl sheet) throws Exception
    {
        ChartGraphicImpl chart = sheet.getChartSheetGraphic();

        if(chart != null)
        {
            BifChartWriter bifChartWriter = new BifChartWriter(chart, this, true);
            bifChartWriter.writeChart();
        }
        else
        {
            // Without assertions enabled, a chart sheet with no chart writes nothing here.
            assert(false) : "Chart sheet has no objects in it";
        }
    }

    private AnchorIndex m_sharedFormulas;

    /**
     * Searches for rectangular blocks of identical unshared formulas and
     * marks them as shared.
     */
    public void buildSharedFormulas(SheetImpl sheet)
    {
        // Shared-formula detection is skipped when writing F1 files.
        if(this.isF1File())
            return;

        // One index is reused across sheets and emptied on each call.
        if(m_sharedFormulas == null)
            m_sharedFormulas = new AnchorIndex();
        else
            m_sharedFormulas.clear();

        int row;
        Row row1;
        Row rowLast; // kludge to avoid always fetching the row data twice

        for(rowLast = sheet.getRow(0), row = 0; row < sheet.getRowCount(); ++row)
        {
            row1 = rowLast;
            // Look one row ahead so each row is fetched only once. The next row becomes row1 on
            // the following pass.
            rowLast = row < sheet.getRow2() ? sheet.getRow(row+1) : null;

            if(row1 == null)
                continue;

            int col1 = row1.getCell1(), col2 = row1.getCell2();
            // cell range of the next line
            int col1Last = rowLast == null ? -1 : rowLast.getCell1();
            int col2Last = rowLast == null ? -1 : rowLast.getCell2();

            if(col1 == -1)
                continue;

            Cell cell1, cell2;

            for(; col1 <= col2; ++col1)
            {
                cell1 = row1.getCell(col1);
                // skip empty and shared formula cells
                if(cell1 == null || !cell1.isUnsharedFormula())
                    continue;

                CalcFormula cellFormula = cell1.getFormula();

                if(cellFormula.isNoSharedFormulas())
                    continue;

                // now we search a maximum of 16 columns horizontally
                int cellLeft = col1;
                int cellRight = col1 + 1;

                // A horizontal run holds at most 16 cells, counting col1.
                for(int cellMax = col1 + 16; cellRight <= col2 && cellRight < cellMax; ++cellRight)
                {
                    cell2 = row1.getCell(cellRight);
                    if(cell2 != null && cell2.isUnsharedFormula())
                    {
                        CalcFormula formula2 = cell2.getFormula();
                        // Cells match only when they hold the same CalcFormula object; equal but
                        // separate formulas end the run.
                        if(formula2 == cellFormula)
                            continue;
                    }

                    // else the horizontal run ended
                    break;
                }
                // cellRight ends one past the last matching column.
                --cellRight;

                int rowTop = row;
                int rowBottom = rowTop;
                // The next row's cell range must cover the whole run. When there is no next row,
                // col2Last is -1, so this is false.
                boolean canMergeVertically = (cellLeft >= col1Last && cellRight <= col2Last);

                if(canMergeVertically)
                {
                    // compare cells in next line
                    cell2 = rowLast.getCell(cellLeft);
                    if(cell2 == null || !cell2.isUnsharedFormula())
                        canMergeVertically = false;
                    else
                    {
                        CalcFormula formula2 = cell2.getFormula();
                        if(formula2 != cellFormula)
                            canMergeVertically = false;
                    }
                }
                if(canMergeVertically)
                {
                    if(cellRight > cellLeft)
                    {
                        // more than one column:
                        // compare last cell in next line
                        cell2 = rowLast.getCell(cellRight);
                        if(cell2 == null || !cell2.isUnsharedFormula())
                            canMergeVertically = false;
                        else
                        {
                            CalcFormula formula2 = cell2.getFormula();
                            if(formula2 != cellFormula)
                                canMergeVertically = false;
                        }
                    }
                    if(canMergeVertically)
                    {
                        // compare middle cells in next line
                        for(int col = cellLeft+1; col < cellRight; ++col)
                        {
                            cell2 = rowLast.getCell(col);
                            if(cell2 != null && cell2.isUnsharedFormula())
                            {
                                CalcFormula formula2 = cell2.getFormula();
                                if(formula2 == cellFormula)
                                    continue;
                            }

                            // else vertical run ends here
                            canMergeVertically = false;
                            break;
                        }
                    }
                }
                if(canMergeVertically)
                {
                    // merge other lines too (until formula changes)
                    rowBottom += 2; // the next line was already compared above
                    // A block is at most 16 rows tall, or 15 rows when it is 16 columns wide, so
                    // 16x15=240 cells stays below 256.
                    int rowMax = rowTop + 16;
                    if(cellRight - cellLeft + 1 >= 16)
                        --rowMax; // keep the block below 256 cells
                    for(; rowBottom <= sheet.getRowCount() && rowBottom < rowMax; ++rowBottom)
                    {
                        Row row2 = sheet.getRow(rowBottom);
                        // if there's no data from cellLeft to cellRight in this line, we can stop
                        if(row2 == null || cellLeft < row2.getCell1() || cellRight > row2.getCell2())
                            break;

                        cell2 = row2.getCell(cellLeft);
                        if(cell2 == null || !cell2.isUnsharedFormula())
                            break;

                        CalcFormula formula2 = cell2.getFormula();
                        if(formula2 != cellFormula)
                            break;

                        if(cellRight > cellLeft)
                        {
                            cell2 = row2.getCell(cellRight);
                            if(cell2 == null || !cell2.isUnsharedFormula())
                                break;

                            CalcFormula formula3 = cell2.getFormula();
                            if(formula3 != cellFormula)
                                break;
                        }

                        int i;
                        for(i = cellLeft+1; i < cellRight; ++i)
                        {
                            cell2 = row2.getCell(i);
                            if(cell2 == null || !cell2.isUnsharedFormula())
                                break;

                            CalcFormula formula3 = cell2.getFormula();
                            if(formula3 != cellFormula)
                                break;
                        }
                        if(i < cellRight)
                        {
                            canMergeVertically = false;
                            break;
                        }
                    }
                    // The loop ends one row past the last row that matched, so step back one.
                    --rowBottom; // we looked 1 line down too far
                }

                // Only blocks of at least 8 cells become shared. A 1x8 run or a 2x4 block
                // qualifies, but a 1x7 run does not.
                if((rowBottom - rowTop + 1) * (cellRight - cellLeft + 1) >= 8)
                {
                    // mark formulas as shared formulas
                    for(int row3 = rowTop; row3 <= rowBottom; ++row3)
                    {
                        Row row4 = sheet.getRow(row3);
                        for(int i = cellLeft; i <= cellRight; ++i)
                            row4.getCell(i).setSharedFormula();
                    }

                    m_sharedFormulas.insert(new TArea(rowTop, cellLeft, rowBottom, cellRight));

                    // skip all columns that were merged
                    col1 = cellRight;
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------

    private void writeCellFlags(int flags) throws Exception
    {
        // Files older than F1 write version 12 get a single flag byte. Flag 0x400000 is written as
        // the byte 0xFF, and flag 0x100 also sets bit 4 in that byte.
        if(this.getF1Version() < kF1WriteVersion12)
        {
            if((flags & 0x400000) != 0)
            {
                this.put((byte)0xFF);
            }
            else
            {
                if((flags & 0x100) != 0)
                    flags |= 4;

                assert((flags & ~0xFF) == 0);
                this.put((byte)flags);
            }
        }
        else
        {
            // Newer files use a variable-length encoding. Bit 0x04 of the first byte, and bit 0x80
            // of the second and third bytes, each mean another byte follows. Setting the marks
            // from the top byte down carries them through. For example, 0x01000000 becomes
            // 0x01808004 and is written as 04 80 80 01.
            if((flags & 0xFF000000) != 0)
                flags |= 0x00800000;
            if((flags & 0x00FF0000) != 0)
                flags |= 0x00008000;
            if((flags & 0x0000FF00) != 0)
                flags |= 0x00000004;

            this.put((byte)flags);

            if((flags & 0x00000004) != 0)
            {
                this.put((byte)(flags >>> 8));

                if((flags & 0x00008000) != 0)
                {
                    this.put((byte)(flags >>> 16));

                    if((flags & 0x00800000) != 0)
                    {
                        this.put((byte)(flags >>> 24));
                    }
                    else
                        assert((flags & ~0x00FFFFFF) == 0);
                }
                else
                    assert((flags & ~0x0000FFFF) == 0);
            }
            else
                assert((flags & ~0x000000FF) == 0);
        }
    }


}
