package com.f1j.data.query;

import com.f1j.data.adapter.Adapter;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.Text;
import com.f1j.data.source.DOM;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.data.source.Source;
import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.xml.dom.DocumentImpl;

import java.sql.Types;

/**
 * The query of a data file, of a stream or of an XML document that an application hands in:
 * the data of its source read through its data handler. A text handler (delimited or
 * positional) gives rows; the XML and RSML handlers give the text of the file or stream, or
 * the document of a DOM source, which a data range takes as DRML. The query reads its source
 * anew at each refresh.
 */
public class FileQueryImpl extends DataQuerySynchronousImpl implements FileQuery
{
    private BlankValuePolicy m_blankValuePolicy = BlankValuePolicy.EMPTY_CELL;
    private boolean m_bFirstRowMetaData;

    /**
     * A DOM source is read by the XML handler, a file or a stream by the delimited text handler
     * until another is set.
     */
    public FileQueryImpl(NameSpace.Name name, Source source, BookImpl book) throws F1Exception
    {
        super(name, source, book);
        setDataHandlerTypeImpl(source instanceof DOM ? 3 : 2);
    }

    protected FileQueryImpl(FileQueryImpl src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new FileQueryImpl(this, copyInfo);
    }

    public void sharedCopy(Const src, CopyInfo copyInfo)
    {
        final FileQueryImpl other = (FileQueryImpl) src;
        m_blankValuePolicy = other.m_blankValuePolicy;
        m_bFirstRowMetaData = other.m_bFirstRowMetaData;
        super.sharedCopy(src, copyInfo);
    }

    /**
     * The text handlers (2 delimited, 4 positional) and the XML handlers (3 XML, 5 RSML).
     */
    protected boolean isDataHandlerTypeValid(int type)
    {
        return type >= 2 && Handler.isValidType(type);
    }

    private boolean isTextHandler()
    {
        return getDataHandler() instanceof Text;
    }

    public ResultTypeInfo getResultType()
    {
        if (isTextHandler())
            return ResultTypeInfo.getRowSourceTypeInfo();
        return getDataSource() instanceof DOM ? ResultTypeInfo.getDomSourceTypeInfo()
                                              : ResultTypeInfo.getTextSourceTypeInfo();
    }

    /**
     * The path of a file source; the name of another source.
     */
    public String getDetailString()
    {
        final Source source = getDataSource();
        return source instanceof File ? ((File) source).getFilePath() : source.getName();
    }

    public BlankValuePolicy getBlankValuePolicy()
    {
        return m_blankValuePolicy;
    }

    public void setBlankValuePolicy(BlankValuePolicy policy)
    {
        m_blankValuePolicy = policy;
        setModifiedAndClearCache(false);
    }

    public boolean isFirstRowMetaData()
    {
        return m_bFirstRowMetaData;
    }

    public void setFirstRowMetaData(boolean bFirstRowMetaData)
    {
        m_bFirstRowMetaData = bFirstRowMetaData;
        onHandlerChange();
    }

    /**
     * The fields may change with the handler's settings: they are read anew.
     */
    public void onHandlerChange()
    {
        setModifiedAndClearCache(true);
    }

    public void syncMapperWithHandler() throws Exception
    {
        final MetaDataMapper mapper = getMapper();
        if (mapper != null)
            mapper.syncMap(getRawMetaData(true, MetaDataMode.USE_CACHE_ONLY));
    }

    /**
     * Opens the data of a file or stream source.
     */
    private java.io.InputStream openInputStream() throws Exception
    {
        final Source source = getDataSource();
        return source instanceof File ? ((File) source).openInputStream()
                                      : ((InputStream) source).getInputStream();
    }

    /**
     * The fields of the rows a text handler reads, each text: named by the first row read when
     * it holds the field names, else Column1, Column2 and so on. Other handlers give no rows and
     * so no fields; nor does a mode that may not read the source.
     */
    protected QueryMetaData getRawMetaDataDirect(MetaDataMode runQuery) throws Exception
    {
        if (!isTextHandler() || !runQuery.willTryToGetMetaDataFromQuery())
            return null;
        final Text handler = (Text) getDataHandler();
        final java.io.InputStream in = openInputStream();
        try
        {
            final RowSource rows = handler.getRowSourceForMetaData(in, m_blankValuePolicy);
            final QueryMetaData columns = rows.getMetaData();
            if (!m_bFirstRowMetaData)
                return columns;
            // The metadata rows start at the file's first line; the data at the start row.
            for (int i = 0; i < handler.getStartRow(); i++)
                rows.next();
            final Row names = rows.getRow();
            final QueryField[] fields = new QueryField[columns.getFieldCount()];
            for (int i = 0; i < fields.length; i++)
            {
                final FieldValue value = names == null ? null : names.getFieldValue(i);
                String name = value == null || value.isNull() ? null : value.getString();
                if (name == null || name.length() == 0)
                    name = columns.getFieldName(i);
                fields[i] = new MetadataField(name, name, QueryMetaData.kTypeText, QueryMetaData.kNoGroup,
                                              Types.VARCHAR, 32672, 31, 10);
            }
            return new QueryMetaDataImpl(fields, new QueryGroup[0]);
        }
        finally
        {
            in.close();
        }
    }

    public QueryMetaData[] getAllRawMetaDataDirect(MetaDataMode runQuery) throws Exception
    {
        final QueryMetaData metaData = getRawMetaDataDirect(runQuery);
        return metaData == null ? null : new QueryMetaData[] { metaData };
    }

    /**
     * Reads the source through the handler and hands the rows, the text or the document to the
     * cache, unless the cache holds them already.
     */
    public void finishRefresh(Adapter adapter) throws Exception
    {
        if (isCacheFilled())
            return;
        final Handler handler = getDataHandler();
        if (getDataSource() instanceof DOM)
        {
            final org.w3c.dom.Document document = ((DOM) getDataSource()).getDocument();
            if (document == null)
                throw new F1Exception((short) 76);
            getCache().setResultDomSource(handler.getDomSource(new DocumentImpl(document)));
        }
        else if (isTextHandler())
        {
            final QueryMetaData metaData = getRawMetaData(true, MetaDataMode.RUN_QUERY_IF_NECESSARY);
            final RowSource rows;
            final java.io.InputStream in = openInputStream();
            try
            {
                rows = handler.getRowSource(metaData, in, m_blankValuePolicy);
            }
            finally
            {
                in.close();
            }
            // The first row read holds the field names, not data.
            if (m_bFirstRowMetaData)
                rows.next();
            setResultRowSource(rows);
        }
        else
            getCache().setResultTextSource(handler.getTextSource(openInputStream(), true));
    }
}
