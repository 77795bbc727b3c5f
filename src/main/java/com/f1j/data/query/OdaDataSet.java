/*
 * Holds an ODA 1 data set: its command text, type, detail string, public and private properties,
 * result-set meta data, opaque external state and parameters, on top of shared ODA data-set
 * behaviour. Setters change state only when the new value differs, and then mark the set modified
 * through onQueryChanged. Only a new command also rebuilds the data-set cache and fires meta data.
 * write and read must agree field for field on the binary layout. read rebuilds the meta data from
 * stored XML through the configured ODA driver, and finishRead then derives parameters from
 * associated report parameters when none were loaded.
 */
package com.f1j.data.query;

import com.obvivio.data.design.OdaDataSource;
import com.obvivio.data.design.OdaDriver;
import com.obvivio.data.design.OdaDrivers;
import com.obvivio.data.design.OdaResultSetMetaData;
import com.obvivio.data.factory.AcOdaConnection;
import com.obvivio.data.factory.AcOdaResultSet;
import com.obvivio.data.factory.AcOdaStatement;
import com.obvivio.data.oda.OdaException;
import com.obvivio.data.oda.OdaResultSet;
import com.obvivio.data.oda1.Oda1Param;
import com.obvivio.data.oda1.Oda1ParameterImpl;
import com.obvivio.util.Debug;
import com.obvivio.util.OrderedProperties;
import com.f1j.data.BifReader;
import com.f1j.data.BifWriter;
import com.f1j.data.InvalidStateException;
import com.f1j.data.source.OdaConnection;
import com.f1j.impl.data.oda.OdaParameterBinder;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BookImpl;
import com.f1j.ss.InvalidFileException;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableArrayList;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.ObjConst;
import com.f1j.xml.Helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A Data Query based on an ODA Data Source and DataSet.
 * 
 * @see DataQuery
 * @see OdaConnection
 */
public class OdaDataSet
    extends AbstractOdaDataSet   // for 'implementation sharing' of code between ODA 1 and ODA 3 data sets. Portions of code in this class are specific to ODA 1. 
{
    //
    //  Copyable
    //
    protected OdaDataSet(OdaDataSet rhs, CopyInfo cp)
    {
        // Used by sharedNewInstance to create an empty shell; the fields of this class are filled
        // in afterwards by sharedCopy.
        super(rhs, cp);
    }

    //
    //  Construction / Initialization
    //

    // Adds the name to the book's data query name space.
    public OdaDataSet(String name, OdaConnection dataSource, BookImpl book) throws F1Exception
    {
        // Registers the name in the book's data-query name space first, so the delegated
        // constructor always receives a NameSpace.Name.
        this(book.getDataQueryNameSpace().add(name), dataSource, book);
    }


    public OdaDataSet(NameSpace.Name name, // in 
                      OdaConnection dataSource,  // in
                      BookImpl book) // in
        throws F1Exception
    {
        // Both property sets start empty; the other string fields and the meta data stay null
        // until set or read.
        super(name, dataSource, book);
        m_publicProps = new OrderedProperties();
    	m_privateProps = new Properties();
    }

    public void sharedCopy(Const src, CopyInfo cp)
    {
        // A source of another type is ignored entirely, including the superclass copy at the end.
        if ( !(src instanceof OdaDataSet) )
            return;  // not a valid object.

        final OdaDataSet rhs = (OdaDataSet) src;

        // The getters return clones, so the copy does not share Properties tables with the source.
        // Strings are shared because they are immutable, while meta data, external state and
        // parameters are cloned.
        m_publicProps = rhs.getPublicProperties();
        m_privateProps = rhs.getPrivateProperties();
        m_odaDataSourceName = rhs.m_odaDataSourceName;
        m_detail = rhs.m_detail;
        m_cmd = rhs.m_cmd;
        m_md = Helpers.clone(rhs.m_md, cp);
        m_extState = Helpers.clone(rhs.m_extState);
        m_type = rhs.m_type;
        m_params = Helpers.clone(rhs.m_params, cp);

        super.sharedCopy(src, cp);
    }

    public int compare(Const c, CopyInfo cp)
    {
        // A non-zero superclass result is returned unchanged. This level only turns a 0 into 1
        // when the other object is not an OdaDataSet or any compared field differs.
        int result = super.compare(c, cp);
        if ( result == 0 )
        {
            if ( c instanceof OdaDataSet )
            {
                // check remaining member variables
                OdaDataSet rhs = (OdaDataSet)c;

                if ( !(strEqual(m_odaDataSourceName, rhs.m_odaDataSourceName)
                    && strEqual(m_detail, rhs.m_detail)
                    && strEqual(m_cmd, rhs.m_cmd)
                    && strEqual(m_type, rhs.m_type)
                    && ObjConst.equals(m_extState, rhs.m_extState)
                    && m_md.compare(rhs.m_md) == 0
                    && m_publicProps.equals(rhs.m_publicProps)
                    && m_privateProps.equals(rhs.m_privateProps)) )
                    result = 1;
            }
            else
                result = 1;
        }
        return result;
    }

    protected void reset()
    {
        // m_params is not cleared here; the property sets are replaced by new empty tables rather
        // than nulled, so later getters and write can still iterate them.
        super.reset();
        m_publicProps = new OrderedProperties();
        m_privateProps = new Properties();
        m_odaDataSourceName = null;
        m_detail = null;
        m_cmd = null;
        m_md = null;
        m_extState = null;
        m_type = null;
    }

    protected String makeValidField(BookImpl book, String proposedField)
    {
        return QueryFieldImpl.makeValidField(book, proposedField);
    }

    public Mutable sharedNewInstance(CopyInfo cp)
    {
        return new OdaDataSet(this, cp);
    }


    /**
     * Returns the stored meta data whatever the mode, which is null until setMetaData or read
     * supplies it.
     */
    public QueryMetaData getRawMetaDataDirect(DataQueryImpl.MetaDataMode mode) // in
    {
        // Ignore mode for ultimate source
        return m_md;
    }

    /**
     * Always a one-element array, whose element is null when no meta data is held.
     */
    public QueryMetaData[] getAllRawMetaDataDirect(DataQueryImpl.MetaDataMode mode) // in
    {
        // Ignore mode for ultimate source
        return new QueryMetaData[] { m_md };
    }


    // gets the output parameters among the report parameters associated with this data set
    public List<OutputParameterInfo> getOutputParameters()
    {
        List<OutputParameterInfo> results = new ArrayList<OutputParameterInfo>();
        // Each associated report parameter marked as output becomes an entry carrying its ODA name
        // and position -1; input-only report parameters are skipped.
        Iterator iter = m_book.getReportParameterCollection().getAssociatedParameters(this);
        // position is always -1
        while (iter.hasNext())
        {
            ReportParameter rp = (ReportParameter) iter.next();
            if (rp.isOutput()) 
                results.add(new OutputParameterInfo(-1, rp.getImpl().getODAName(), new QueryOutputRPImpl(rp.getImpl())));
        }
        return results;
    }


    public void addParameter(Oda1ParameterImpl param) 
    {
        // Appends without checking names, so a duplicate name is kept, and findParameter returns
        // whichever was added first.
        m_params.add(param);
    }

    @Override
    protected IOdaQueryMetaData getOdaQueryMetaData()
    {
        return m_md;
    }

    @Override
    protected void updateOdaMetaData(OdaResultSet resultset) 
        throws OdaException
    {
        // only needed for ODA 3.0
    }

    @Override
    protected String getOdaQueryText()
    {
        return m_cmd;
    }

    @Override
    protected String getDataSetType()
    {
        return m_type;
    }

    @Override
    protected Properties getSourceProperties()
    {
        return ((OdaConnection)getDataSource()).getProperties();
    }

    @Override
    protected String getDriverName()
    {
        return ((OdaConnection)getDataSource()).getDriverName();
    }
    
    @Override
    protected boolean isDataHandlerTypeValid(int dataHandlerType)
    {
        // Accepts only handler type 1, meaning ODA 1.0; any other value is rejected.
        return dataHandlerType == 1;  // ODA 1.0 only
    }

    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        // Only a real change marks the data set modified; unlike command or property changes, the
        // type does not go through onQueryChanged, so cached data is not cleared.
        if (!equals(type, m_type))
        {
            m_type = type;
            setModified();
        }
    }

    public String getDetailString()
    {
        return m_detail;
    }

    public void setDetailString(String detail)
    {
        if (!equals(detail, m_detail))
        {
            m_detail = detail;
            setModified();
        }

    }

    protected List<? extends OdaParameterImpl> getParameterList()
    {
        return m_params;
    }

    public Properties getPublicProperties()
    {
        // Returns a copy so callers cannot alter the stored properties without going through the
        // setter.
        return (Properties)m_publicProps.clone();
    }

    public void setPublicProperties(Properties props)
    {
        if ( !equals(props, m_publicProps) )
        {
            // A null argument is stored as an empty table, so the field never becomes null through
            // this setter.
            m_publicProps = (props != null) ? (Properties)props.clone() : new Properties();
            onQueryChanged(true, false);
        }
    }

    public Properties getPrivateProperties()
    {
        return (Properties)m_privateProps.clone();
    }

    public void setPrivateProperties(Properties props)
    {
        if ( !equals(props, m_privateProps) )
        {
            m_privateProps = (props != null) ? (Properties)props.clone() : new Properties();
            onQueryChanged(true, false);
        }
    }
    
    public Properties getProperties()
    {
        // Starts from a copy of the public properties, and private values then overwrite any equal
        // key: public {a=1} with private {a=2} yields a=2.
        Properties allProperties = getPublicProperties();

        allProperties.putAll(m_privateProps);

        return allProperties;
    }

    public void setCommand(String cmd)
    {
        if (!equals(cmd, m_cmd))
        {
            m_cmd = cmd;
            // A command change is the only setter that also purges cached data, which rebuilds the
            // data-set cache and fires the meta-data event.
            onQueryChanged(true, true);
        }
    }

    public String getCommand()
    {
        return m_cmd;
    }

    public String getDataSourceName()
    {
        return m_odaDataSourceName;
    }

    public void setMetaData(OdaQueryMetaData md)
    {
        if ( !equals(md, m_md) )
        {
            // Besides replacing the meta data, this stores it in slot 0 of the single-entry
            // meta-data cache, allocating that array on first use.
            m_md = md;
            onQueryChanged(true, false);
            // cache the new meta data
            if (m_mdCache == null)
                m_mdCache = new CachedMetaData[1];
            m_mdCache[0] = new CachedMetaData(md);
        }
    }

    // the name of the oda Data source associated with this dataSet
    public void setOdaDataSourceName(String name)
    {
        // A null name is rejected outright rather than treated as "no source", since read later
        // looks the data source up by this name.
        if (name == null)
            throw new IllegalArgumentException();

        if (!name.equals(m_odaDataSourceName))
        {
            m_odaDataSourceName = name;
            onQueryChanged(true, false);
        }
    }

    public void setExternalState(byte[] state)
    {
        // Stores a private copy, so later changes to the caller's array do not alter the stored
        // state; getExternalState likewise hands out a copy.
        m_extState = (state != null) ? state.clone() : null;
    }

    public byte[] getExternalState()
    {
        return (m_extState != null) ? m_extState.clone() : null;
    }

    // creates the parameters from the associated report parameters if none were read
    public void finishRead() throws F1Exception
    {
        // Only runs when no parameters were loaded. Each associated report parameter yields an ODA
        // parameter: output parameters get an output binding, input parameters get an input
        // binding, and input-output parameters get both.
        if (m_params.size() == 0) 
        {
            // create a parameter for each report parameter associated with this data set.
            final Iterator params = m_book.getReportParameterCollection().getAssociatedParameters(this);
            final OdaParameterBinder odaParamBinder = new OdaParameterBinder(this);

            while (params.hasNext())
            {
                final ReportParameter param = (ReportParameter) params.next();

                final Oda1Param odaParam = odaParamBinder.createOda1ParamDefFromReportParameter(param);
                
                QueryOutputRPImpl output = null;
                QueryInputRPImpl  input = null;
                
                if (param.isOutput()) 
                    output = new QueryOutputRPImpl(ReportParameterImpl.fromAPI(param));
                if (!param.isOutput() || param.isInputOutput())
                    input = new QueryInputRPImpl(ReportParameterImpl.fromAPI(param));
                // Records the association back on the report parameter before the new parameter is
                // added as exported.
                param.addQueryAssociation(this);
                m_params.add(new Oda1ParameterImpl(odaParam, input, output, true));
            }
        }
        // The superclass finish step runs whether or not parameters were created here.
        super.finishRead();
    }

    @Override
    public OdaParameter findParameter(String name)
    {
        // Linear search returning the first parameter whose name matches exactly (case-sensitive),
        // or null when none does.
        for (Oda1ParameterImpl p : m_params)
        {
            if (p.getName().equals(name))
                return p;
        }

        return null;
    }

    @Override
    public List<OdaParameter> getOdaParameters()
    {
        // A new list each call: callers may change the list, but the parameter objects themselves
        // are shared.
        return new ArrayList<OdaParameter>(m_params);
    }

    public void write(BifWriter out) throws Exception
    {
        // The field order below is the on-disk layout and must stay identical to the order in
        // read: four strings, two counted key/value blocks, length-prefixed meta-data XML, then
        // length-prefixed external state.
        super.write(out);
        BifBookWriter   bbw = out.getBookWriter();
        bbw.putString(m_odaDataSourceName);
        bbw.putString(m_detail);
        bbw.putString(m_cmd);
        bbw.putString(m_type);

        // Each property block is a count followed by that many key/value string pairs, which read
        // consumes with a countdown loop.
        bbw.putInt(m_publicProps.size());

        for (Iterator it = m_publicProps.keySet().iterator(); it.hasNext(); )
        {
            String key = (String)it.next();

            bbw.putString(key);
            bbw.putString(m_publicProps.getProperty(key));
        }

        bbw.putInt(m_privateProps.size());

        for (Iterator it = m_privateProps.keySet().iterator(); it.hasNext(); )
        {
            String key = (String)it.next();

            bbw.putString(key);
            bbw.putString(m_privateProps.getProperty(key));
        }

        DocumentBuilderFactory dbf = Helper.getDocumentBuilderFactory();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.newDocument();

        Element root = doc.createElement("root");
        doc.appendChild(root);
        // A data set with no meta data yet writes length 0, and read then leaves m_md untouched.
        byte[] rsmdBytes = new byte[0];
        if (m_md != null)
        {
            // The meta data is written as XML under a "root" element; read parses it back and uses
            // the document element to rebuild OdaResultSetMetaData.
            DocumentFragment rsmdXml = m_md.getOdaResultSetMetaData().toXml(doc);
            root.appendChild(rsmdXml);
            rsmdBytes = serializeDom(doc);
        }
        bbw.putInt(rsmdBytes.length);
        for (int i = 0; i < rsmdBytes.length; i++)
            bbw.putByte(rsmdBytes[i]);

        // Absent external state is written as length 0, which read treats as nothing to load.
        int extSize = (m_extState != null) ? m_extState.length : 0;
        bbw.putInt(extSize);

        for (int i = 0; i < extSize; i++)
            bbw.putByte(m_extState[i]);
    }

    private byte[] serializeDom(Document doc) throws Exception
    {
        TransformerFactory transformerFactory = Helper.getTransformerFactory();
        // A transformer made without a stylesheet copies the DOM unchanged, so this serialises the
        // whole document to bytes.
        Transformer transformer = transformerFactory.newTransformer();
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(doc), new StreamResult(byteOutputStream));
        return byteOutputStream.toByteArray();
    }

    private void onQueryChanged(boolean dirty, boolean purgeCachedData)
    {
        // The book lock is held for the whole update and released in finally even if a step
        // throws.
        m_book.getLock();
        try
        {
            if (dirty)
            {
                // set this data set dirty flag and clear outstanding cached data.
                setModifiedAndClearCache(true);
            }
            if (purgeCachedData)
            {
                try
                {
                    // Failures while preparing the cache or firing meta data are swallowed; the
                    // logging inside assert runs only when assertions are enabled.
                    prepareDataSetCache();
                }
                catch (Exception e) 
                {
                    assert Debug.logException(e, "Unable to prepare the data set cache.");
                }

                try
                {
                    fireMetaData();  // make the meta data available
                }
                catch (F1Exception e)
                {
                    assert Debug.logException(e, "Failure to fire Metadata Event when preparing cache after setting a new query.");
                }
            }
        }
        finally
        {
            m_book.releaseLock();
        }
    }

    // read the data set
    protected void read(QueryMetaData[] mdList, BifReader in) throws Exception
    {
        // The superclass part is read first, matching write, which writes the superclass part
        // before this class's fields.
        super.read(mdList, in);

        BifBookReader   bbr = in.getBifBookReader();

        // The property sets are cleared so loaded pairs replace, rather than merge with, any
        // existing entries.
        m_publicProps.clear();
        m_privateProps.clear();
        m_odaDataSourceName = bbr.getString();
        m_detail = bbr.getString();
        m_cmd = bbr.getString();
        m_type = bbr.getString();

        for (int pi = bbr.getInt(); pi-- > 0; )
        {
            String key = bbr.getString();
            String val = bbr.getString();
            m_publicProps.setProperty(key, val);
        }

        for (int pi = bbr.getInt(); pi-- > 0; )
        {
            String key = bbr.getString();
            String val = bbr.getString();
            m_privateProps.setProperty(key, val);
        }

        int rsmdSize = bbr.getInt();
        // A length of 0 skips the block and leaves m_md as it was, mirroring write with no meta
        // data.
        if (rsmdSize > 0)
        {
            byte[] rsmdBytes = new byte[rsmdSize];
            for (int i = 0; i < rsmdSize; i++)
                rsmdBytes[i] = bbr.getByte();

            DocumentBuilderFactory dbf = Helper.getDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // never resolve external entities from the file
            db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document doc = db.parse(new ByteArrayInputStream(rsmdBytes));
            String driverName =  ((OdaConnection)getDataSource()).getDriverName();
            OdaDrivers drivers = OdaDrivers.get();
            // Rebuilding needs the configured ODA drivers: no driver registry raises
            // InvalidFileException, and an unknown driver name raises InvalidStateException.
            if (drivers == null)
                throw new InvalidFileException(InvalidFileException.eOdaNotConfigured);
            OdaDriver driver = drivers.getDriver(driverName);
            if (driver == null)
                throw new InvalidStateException(InvalidStateException.eOdaSourceMissing);
            // Relies on m_odaDataSourceName having been read earlier in this method to select the
            // data source whose type namespace maps the stored columns.
            OdaDataSource dataSource = driver.getDataSource(m_odaDataSourceName);
            OdaResultSetMetaData rsmd = new OdaResultSetMetaData(doc.getDocumentElement(), dataSource.getDataTypeNamespace());
            m_md = new OdaQueryMetaData(rsmd, dataSource, bbr.getBook());
        }

        int extSize = bbr.getInt();
        // When the stored length is 0, the external state keeps its current value instead of being
        // set to null.
        if (extSize > 0)
        {
            m_extState = new byte[extSize];
            for (int ei = 0; ei < extSize; ei++)
                m_extState[ei] = bbr.getByte();
        }
    }

    /**
     * Groups a connection, statement and result set with their meta data, so that release can
     * close all three together.
     */
    static class ResultSet
    {
        private final AcOdaConnection m_conn;
        private final AcOdaStatement m_stmt;
        private final AcOdaResultSet m_resultset;
        private final QueryMetaData m_metadata;

        public ResultSet(AcOdaConnection conn,
                         AcOdaStatement stmt,
                         AcOdaResultSet resultset,
                         QueryMetaData metadata)
        {
            m_conn = conn;
            m_stmt = stmt;
            m_resultset = resultset;
            m_metadata = metadata;
        }

        public QueryMetaData getMetaData()
        {
            return m_metadata;
        }

        public AcOdaResultSet getResultSet()
        {
            return m_resultset;
        }

        public void release() throws com.obvivio.oda.OdaException
        {
            try
            {
                // Closes in reverse order of acquisition: result set, then statement, then
                // connection. The nested finally blocks make sure each later close is still
                // attempted when an earlier one throws, and a null member is skipped.
                if (m_resultset != null)
                    m_resultset.close();
            }
            finally
            {
                try
                {
                    if (m_stmt != null)
                        m_stmt.close();
                }
                finally
                {
                    if (m_conn != null)
                        m_conn.close();
                }
            }
        }
    }

    // *** Instance Data ***
    private String m_odaDataSourceName;
    private String m_detail;
    private String m_cmd;
    private OdaQueryMetaData m_md;
    /**
     * Opaque bytes kept only to be copied, compared and saved; this class never interprets them.
     */
    private byte[] m_extState;
    private String m_type;
    private Properties m_publicProps; //public properties of this data set
    private Properties m_privateProps; //private properties of this data set

    /**
     * Filled by addParameter, by finishRead when nothing was loaded, or by cloning in sharedCopy;
     * never null.
     */
    private CopyableArrayList<Oda1ParameterImpl> m_params = new CopyableArrayList<Oda1ParameterImpl>();
}
