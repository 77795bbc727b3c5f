package com.f1j.data.query;

import com.obvivio.data.design.Column;
import com.obvivio.data.design.OdaDataSource;
import com.obvivio.data.design.OdaResultSetMetaData;
import com.obvivio.util.DataType;
import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Query meta data based on the result set meta data of an ODA Data Source.
 * 
 * @see DataQuery
 */
public class OdaQueryMetaData
    extends QueryMetaDataImpl
    implements IOdaQueryMetaData
{
    //
    //  Construction / Initialization
    //

    // *** Constructors ***

    protected OdaQueryMetaData(OdaQueryMetaData rhs, CopyInfo cp)
    {
        super(rhs, cp);
    }

    /**
     * Both fields must be set before createQueryFields runs, because it reads the columns and the
     * type mapping from them.
     */
    public OdaQueryMetaData(OdaResultSetMetaData rsmd, OdaDataSource dataSource, BookImpl book)
    {
        m_rsmd = rsmd;
        m_odaDataSource = dataSource;

        createQueryFields(book);
        createGroups();
    }

    // initialize the (top-level) query fields
    private void createQueryFields(BookImpl book)
    {
        List list = new LinkedList();
        Iterator iter = m_rsmd.getColumnIterator();
        while (iter.hasNext())
        {
            Column col = (Column) iter.next();

            // The native column type is mapped by the data source to a DataType, and that DataType
            // supplies the SQL type.
            DataType multiviewType = m_odaDataSource.getAcDataType(col.getNativeDataType());
            int fieldType = multiviewType.getSQLType();
            // Every column gets the same precision of 31 and scale of 10, whatever the driver
            // reports.
            int precision = 0x1F;  // 31
            int scale = 0x0A;  // 10
            String fieldName = col.getName();
            // Every field gets the same size of 32672.
            long fieldSize = 32672; 

            fieldName = QueryFieldImpl.makeValidField(book, fieldName);

            QueryFieldImpl qf = new QueryFieldImpl(fieldName, fieldName, fieldType, fieldSize, precision, scale, -1);

            list.add(qf);
        }
        m_fields = (QueryField[]) list.toArray(new QueryField[list.size()]);
    }

    // initialize the grouping fields Note: not supported
    private void createGroups()
    {
        // Grouping is unsupported, so this is always an empty array, never null.
        m_groups = new QueryGroup[] {};
    }

    /**
     * @return Returns the data set's OdaResultSetMetaData.
     */
    public OdaResultSetMetaData getOdaResultSetMetaData()
    {
        return m_rsmd;
    }

    //
    //  Copyable Implementation
    //

    // Create an instance, do not copy contents.
    public Mutable sharedNewInstance(CopyInfo cp)
    {
        return new OdaQueryMetaData(this, cp);
    }

    // Copy the contents of the provided data provider to this instance.
    public void sharedCopy(Const src, CopyInfo cp)
    {
        OdaQueryMetaData rhs = (OdaQueryMetaData) src;
        // The data source is shared with rhs, while the result set meta data is cloned.
        m_odaDataSource = rhs.m_odaDataSource;
        m_rsmd = (OdaResultSetMetaData) rhs.m_rsmd.clone();
        super.sharedCopy(src, cp);
    }

    // Compare the result set meta data of two instances
    public int compare(Const c)
    {
        // Only the result set meta data is compared; fields and data source are ignored. The
        // result is 0 or 1, never negative.
        if (!(c instanceof OdaQueryMetaData))
            return 1;
        OdaQueryMetaData rhs = (OdaQueryMetaData) c;
        
        return m_rsmd.equals(rhs.m_rsmd) ? 0 : 1;
    }

    // *** Instance Data ***
    private OdaDataSource m_odaDataSource;
    private OdaResultSetMetaData m_rsmd;

    public String getResultSetName()
    {
        // The name comes from the result set meta data. Oda3QueryMetaData always returns null
        // here.
        return m_rsmd.getName();
    }
}
