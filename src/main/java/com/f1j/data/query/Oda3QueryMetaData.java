package com.f1j.data.query;

import com.obvivio.data.oda.OdaException;
import com.obvivio.data.oda.OdaResultSetMetaData;
import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

import java.util.LinkedList;
import java.util.List;

/**
 * Query meta data built from ODA 3 result set meta data. Fields come from the result set columns,
 * and the group list is always empty.
 */
public class Oda3QueryMetaData
    extends QueryMetaDataImpl
    implements IOdaQueryMetaData
{
    // *** Constructors ***
    public Oda3QueryMetaData(OdaResultSetMetaData md, BookImpl book) throws OdaException
    {
        // m_md must be assigned before createQueryFields runs, because that method reads the
        // column information from it.
        m_md = md;

        createQueryFields(book);
        createGroups();
    }

    /**
     * Leaves m_md unset; sharedCopy fills it in afterwards.
     */
    protected Oda3QueryMetaData(Oda3QueryMetaData rhs, CopyInfo cp)
    {
        super(rhs, cp);
    }


    // *** Utilities ***

    // initialize the (top-level) query fields
    private void createQueryFields(BookImpl book) throws OdaException
    {
        List list = new LinkedList();
        // A null md gives an empty field array, never a null one.
        if (m_md != null)
        {
            int count = m_md.getColumnCount();
            // ODA column indexes start at 1, so the loop runs from 1 to count inclusive.
            for (int i=1; i<=count; i++)
            {
                int fieldType = m_md.getColumnType(i);
                String fieldName = m_md.getColumnName(i);
                long fieldSize = 32672;

                int precision = m_md.getPrecision(i);
                // Negative values count as unknown. The fallbacks of 31 and 10 are the same fixed
                // values that OdaQueryMetaData uses for every column.
                if (precision < 0)
                    precision = 31;  // unknown precision
                int scale = m_md.getScale(i);
                if (scale < 0)
                    scale = 10;  // unknown scale
                fieldName = QueryFieldImpl.makeValidField(book, fieldName);
                QueryFieldImpl qf = new QueryFieldImpl(fieldName, fieldName, fieldType, fieldSize, precision, scale, -1);

                list.add(qf);
            }
        }
        m_fields = (QueryField[]) list.toArray(new QueryField[list.size()]);
    }

    // initialize the grouping fields Note: not supported
    private void createGroups()
    {
        m_groups = new QueryGroup[0];
    }

    //
    //  Copyable Implementation
    //

    // Create an instance, do not copy contents.
    public Mutable sharedNewInstance(CopyInfo cp)
    {
        return new Oda3QueryMetaData(this, cp);
    }

    // Copy the contents of the provided data provider to this instance.
    public void sharedCopy(Const src, CopyInfo cp)
    {
        Oda3QueryMetaData rhs = (Oda3QueryMetaData) src;

        // The source's result set meta data object is shared by reference, not cloned.
        m_md = rhs.m_md;
        super.sharedCopy(src, cp);
    }

    public String getResultSetName()
    {
        // there is no result set name in ODA 3
        return null;
    }

    // *** Instance Data ***
    private OdaResultSetMetaData m_md;
}
