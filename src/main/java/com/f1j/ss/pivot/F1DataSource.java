package com.f1j.ss.pivot;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowSource;
import com.f1j.data.source.Source;
import com.f1j.ss.BookImpl;
import com.f1j.ss.ConsolidationConsumer;
import com.f1j.ss.ConsolidationProducer;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

/**
 * The rows of a data query of the book, as the source of a pivot cache. The query is named in a
 * file by its data source and its own name.
 */
class F1DataSource extends SharedObj implements ConsolidationProducer
{
    private BookImpl m_book;
    private DataQuery m_query;
    private CacheImpl m_consumer;

    F1DataSource(BookImpl book)
    {
        m_book = book;
    }

    /**
     * The source of the query queryName of the data source sourceName.
     *
     * @throws InvalidArgumentException when the book has no such query
     */
    static F1DataSource create(BookImpl book, CacheImpl cache, String sourceName, String queryName)
        throws InvalidArgumentException
    {
        Source source = book.getDataSourceCollection().find(sourceName);
        DataQuery query = source == null ? null : source.getDataQueryCollection().find(queryName);

        if (query == null)
            throw new InvalidArgumentException(InvalidArgumentException.eInvalidF1DataSource);

        F1DataSource dataSource = new F1DataSource(book);
        dataSource.setQuery(query);
        dataSource.setConsumer(cache);
        return dataSource;
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new F1DataSource(Helpers.getDstCopy(m_book, copyInfo));
    }

    public void sharedCopy(Const other, CopyInfo copyInfo)
    {
        F1DataSource source = (F1DataSource)other;

        // The query is that of the copied book; the consumer sets itself when it takes the copy.
        m_query = Helpers.getDstCopy(source.m_query, copyInfo);
        super.sharedCopy(other, copyInfo);
    }

    DataQuery getQuery()
    {
        return m_query;
    }

    void setQuery(DataQuery query)
    {
        m_query = query;
    }

    void setConsumer(CacheImpl consumer)
    {
        m_consumer = consumer;
    }

    /**
     * 0 when both read the same query, else 1.
     */
    int compare(F1DataSource other, CopyInfo copyInfo)
    {
        return other != null && (m_query == other.m_query || Helpers.getDstCopy(m_query, copyInfo) == other.m_query) ? 0 : 1;
    }

    //========================================================================
    // ConsolidationProducer
    //========================================================================
    public void finishRead()
    {
    }

    /**
     * Runs the query anew and hands its field names and every row of its cached result to the
     * consumer, as a data range reads them.
     */
    public void refresh(ConsolidationConsumer consumer) throws com.f1j.util.InvalidDataException
    {
        Group group = m_book.getGroup();

        try
        {
            DataQueryImpl query = DataQueryImpl.fromDataQuery(m_query);
            query.clearCache();
            query.getRefreshable(null).refresh();
            RowSource rows = query.getCache().getPrimaryCache().getRowHandler();
            QueryMetaData metaData = m_query.getMetaData(true);
            int fieldCount = metaData.getFieldCount();

            if (consumer.wantsColLabels())
            {
                CharBuffer[] fieldNames = new CharBuffer[fieldCount];
                for (int i = 0; i < fieldCount; i++)
                    fieldNames[i] = new CharBuffer(metaData.getFieldName(i));
                consumer.start(fieldNames, null);
            }
            else
            {
                consumer.start(fieldCount);
            }

            while (rows.next())
            {
                Row row = rows.getRow();
                consumer.startRow();
                for (int i = 0; i < fieldCount; i++)
                {
                    FieldValue value = row.getFieldValue(i);

                    if (value == null || value.isNull())
                        consumer.putEmpty(i);
                    else if (value.isBoolean())
                        consumer.putBoolean(i, value.getBoolean());
                    else if (value.isDate())
                        consumer.putDateTime(i, value.getExcelDate(group));
                    else if (value.isNumber())
                        consumer.putDouble(i, value.getDouble());
                    else
                        consumer.putText(i, new CharBuffer(value.getString()));
                }
            }
            consumer.done(true);
        }
        catch (com.f1j.util.InvalidDataException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new com.f1j.util.InvalidDataException(com.f1j.util.InvalidDataException.eGeneric, e.getMessage(), e);
        }
    }

    public void unregister()
    {
        m_consumer = null;
    }
}
