/*
 * Extends the sheet's data range collection so that type 1 entries, whether built by newDataRange
 * or read by factory, become ReportRangeImpl objects. Every other type goes to the base class.
 */
package com.f1j.ss.report;

import com.f1j.data.BifReader;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.data.DataRangeImpl;
import com.f1j.ss.Sheet;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;

import java.io.IOException;

/**
 * The data ranges of a sheet, report ranges among them. Type 1 is a report range.
 */
public class ReportRangeCollectionImpl extends DataRangeCollectionImpl
{
    public ReportRangeCollectionImpl(Sheet sheet)
    {
        super(sheet);
    }

    protected ReportRangeCollectionImpl(ReportRangeCollectionImpl src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
    }

    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        // Returning this subclass means a copied collection still builds report ranges for type 1.
        return new ReportRangeCollectionImpl(this, copyInfo);
    }

    protected DataRangeImpl newDataRange(String name, int row1, int col1, int row2, int col2, boolean initialize,
        int type) throws F1Exception
    {
        if (type == 1)
            return new ReportRangeImpl(m_sheet, name, row1, col1, row2, col2, initialize);
        return super.newDataRange(name, row1, col1, row2, col2, initialize, type);
    }

    public DataRange factory(BifReader reader, int type) throws IOException, F1Exception
    {
        if (type != 1)
            return super.factory(reader, type);
        ReportRangeImpl reportRange = new ReportRangeImpl(this, m_sheet, reader);
        // A range read from the file is added to this collection before it is returned.
        addNew(reportRange);
        return reportRange;
    }

    public DataRange createReportRange(String name, int row1, int col1, int row2, int col2) throws F1Exception
    {
        // Passes initialize as true and type 1, which newDataRange maps to a ReportRangeImpl.
        return factory(name, row1, col1, row2, col2, true, 1);
    }
}
