/*
 * Connects an ODA 3 dataset definition (DataSetDef) to the AbstractOdaDataSet query machinery. The
 * definition holds the name, type, query text, public and private properties, and parameter
 * definitions. A separate list of Oda3ParameterImpl objects is used to bind inputs to a statement
 * and to report outputs. Metadata is fetched through the ODA Framework only when the query text is
 * non-empty, or is taken from an executed result set; it is kept in m_md, which
 * getOdaQueryMetaData returns. The definition is written and read after the base state, in the
 * same field order both ways.
 */
package com.f1j.data.query;

import com.obvivio.data.oda.OdaException;
import com.obvivio.data.oda.OdaResultSet;
import com.obvivio.data.oda.OdaResultSetMetaData;
import com.obvivio.data.oda.OdaStatement;
import com.obvivio.data.oda3.DataSetDef;
import com.obvivio.data.oda3.DataSourceDef;
import com.obvivio.data.oda3.Framework;
import com.obvivio.data.oda3.ParameterDef;
import com.obvivio.util.MapHelper;
import com.obvivio.util.OrderedMap;
import com.obvivio.util.OrderedProperties;
import com.obvivio.util.PropertiesHelper;
import com.f1j.data.BifReader;
import com.f1j.data.BifWriter;
import com.f1j.data.source.Oda3Source;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableArrayList;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * ODA 3.x dataset.
 */
public class Oda3DataSet extends AbstractOdaDataSet {

    /**
     * Every change in this class assigns a new definition, from setName, setDef or read, so a
     * definition already returned by getDef is not affected by later changes.
     */
    private DataSetDef m_dataSetDef = null;

    /**
     * Used to bind inputs in setInputParameters, to find outputs and names, and cloned per copy in
     * sharedCopy.
     */
    private CopyableArrayList<Oda3ParameterImpl> m_params = new CopyableArrayList<Oda3ParameterImpl>();

    /**
     * Null until metadata is fetched, and null again after getRawMetaDataDirect runs with no query
     * text.
     */
    private Oda3QueryMetaData m_md;

    public Oda3DataSet(String dataSetType, Oda3Source dataSource, BookImpl view) throws F1Exception {
        // The type string is added to the book's data query namespace, and the resulting Name is
        // passed to the main constructor.
        this(view.getDataQueryNameSpace().add(dataSetType), dataSource, view);
    }

    public Oda3DataSet(NameSpace.Name dataSetType, Oda3Source dataSource, BookImpl view) throws F1Exception {
        super(dataSetType, dataSource, view);

        setDataHandlerTypeImpl(1);

        // Only the name slot is filled here. Type, query, properties and parameter definitions
        // stay null until setDef or read replaces the definition, so getRawMetaDataDirect skips
        // the fetch until then.
        m_dataSetDef = new DataSetDef(dataSetType.getName(), null, null, null, null, null);
    }

    protected Oda3DataSet(Oda3DataSet src, CopyInfo info) {
        super(src, info);
    }

    @Override
    public List<AbstractOdaDataSet.OutputParameterInfo> getOutputParameters() {
        // Builds a new list holding only the parameters whose output is non-null, in list order.
        List<AbstractOdaDataSet.OutputParameterInfo> outputs = new ArrayList<AbstractOdaDataSet.OutputParameterInfo>();
        for (Oda3ParameterImpl param : m_params) {
            if (param.getOutput() != null)
                outputs.add(new AbstractOdaDataSet.OutputParameterInfo(param.getIndex(), param.getName(), param.getOutput()));
        }
        return outputs;
    }

    @Override
    protected IOdaQueryMetaData getOdaQueryMetaData() {
        return m_md;
    }

    @Override
    protected void updateOdaMetaData(OdaResultSet results) throws OdaException {
        // Metadata from the executed results replaces m_md and is registered as metadata entry 0.
        m_md = new Oda3QueryMetaData(results.getMetaData(), getBook());
        updateMetaData(0, m_md);
    }

    @Override
    protected String getOdaQueryText() {
        return m_dataSetDef.getQuery();
    }

    @Override
    protected String getDataSetType() {
        return m_dataSetDef.getDataSetType();
    }

    @Override
    protected Properties getSourceProperties() {
        // The data source definition's property map is converted to a Properties object on each
        // call.
        return PropertiesHelper.getPropertiesFromMap(((Oda3Source) getDataSource()).getDef().getAllProperties());
    }

    @Override
    protected String getDriverName() {
        return ((Oda3Source) getDataSource()).getDef().getExtensionId();
    }

    @Override
    public Properties getProperties() {
        return PropertiesHelper.getPropertiesFromMap(m_dataSetDef.getAllProperties());
    }

    @Override
    protected QueryMetaData getRawMetaDataDirect(DataQueryImpl.MetaDataMode mode) throws Exception {
        DataSourceDef dataSourceDef = ((Oda3Source) m_source).getDef();
        OdaResultSetMetaData metaData = null;
        // metadata is only fetched when a query text is set
        if (m_dataSetDef.getQuery() != null && m_dataSetDef.getQuery().length() > 0) {
            Framework framework = Framework.getInstance();
            // The framework is given the source definition, that definition's properties converted
            // to Properties, and this dataset's definition.
            metaData = framework.getMetaData(dataSourceDef, PropertiesHelper.getPropertiesFromMap(dataSourceDef.getAllProperties()),
                    m_dataSetDef);
        }
        // With no query text, metaData stays null, m_md becomes null and null is returned.
        // getAllRawMetaDataDirect then returns null, not an empty array.
        m_md = (metaData != null) ? new Oda3QueryMetaData(metaData, getBook()) : null;
        return m_md;
    }

    public QueryMetaData[] getAllRawMetaDataDirect(DataQueryImpl.MetaDataMode mode) throws Exception {
        QueryMetaData md = getRawMetaDataDirect(mode);
        return md != null ? new QueryMetaData[] { md } : null;
    }

    @Override
    public void setName(String name) throws F1Exception {
        super.setName(name);
        // Rebuilds the definition with every part except the name carried over, so the
        // definition's name follows the dataset's name.
        m_dataSetDef = new DataSetDef(name, m_dataSetDef.getDataSetType(), m_dataSetDef.getQuery(), m_dataSetDef.getPublicProperties(),
                m_dataSetDef.getPrivateProperties(), m_dataSetDef.getParameterDefs());

    }

    @Override
    public void sharedCopy(Const src, CopyInfo info) {
        Oda3DataSet oda3Source = (Oda3DataSet) src;
        // The definition is assigned by reference, while the parameter list is cloned under the
        // same CopyInfo. Both are set before the base copy runs.
        m_dataSetDef = oda3Source.m_dataSetDef;
        m_params = Helpers.clone(oda3Source.m_params, info);
        super.sharedCopy(src, info);
    }

    @Override
    public String getDetailString() {
        return m_dataSetDef.getDataSetType();
    }

    public DataSetDef getDef() {
        return m_dataSetDef;
    }

    /**
     * Set dataset definition. Expected to be called once created, updating the
     * query text etc.
     *
     * @param def
     * @throws F1Exception
     */
    public void setDef(DataSetDef def) throws F1Exception {
        m_dataSetDef = def;
        // setName runs after the assignment, so it rebuilds from the new definition using that
        // definition's own name.
        setName(m_dataSetDef.getName());
        // force recalc/refetch of all metadata/data etc
        setModifiedAndClearCache(true);
    }

    public void addParameter(Oda3ParameterImpl param) {
        m_params.add(param);
    }

    @Override
    public List<OdaParameter> getOdaParameters() {
        // Returns a fresh list, so adding to or removing from it leaves m_params unchanged.
        return new ArrayList<OdaParameter>(m_params);
    }

    @Override
    public OdaParameter findParameter(String name) {
        // Linear scan that returns the first parameter whose name equals the argument, or null if
        // none does.
        for (Oda3ParameterImpl param : m_params) {
            if (param.getName().equals(name))
                return param;
        }
        return null;
    }

    protected Mutable sharedNewInstance(CopyInfo info) {
        return new Oda3DataSet(this, info);
    }

    @Override
    public void write(BifWriter writer) throws Exception {
        // After the base state, the order is: version 0, type, query, public properties, private
        // properties, parameter count, then for each parameter its name, input/output mode, basic
        // attributes and input attributes. read must consume the same order.
        super.write(writer);
        BifBookWriter out = writer.getBookWriter();
        // version
        out.putInt(0);
        out.putString(m_dataSetDef.getDataSetType());
        out.putString(m_dataSetDef.getQuery());
        MapHelper.writeStringMap(out, m_dataSetDef.getPublicProperties());
        MapHelper.writeStringMap(out, m_dataSetDef.getPrivateProperties());
        List<ParameterDef> params = m_dataSetDef.getParameterDefs();
        out.putInt(params.size());
        for (ParameterDef param : params) {
            out.putString(param.getName());
            out.putString(param.getInputOutput());
            PropertiesHelper.writeProperties(out, param.getBasicAttributes());
            PropertiesHelper.writeProperties(out, param.getInputAttributes());
        }
    }

    @Override
    protected List<? extends OdaParameterImpl> getParameterList() {
        return m_params;
    }

    @Override
    protected void setInputParameters(OdaStatement statement) throws OdaException, F1Exception {
        // Only parameters with an input are bound, using each parameter's type, index and name.
        for (Oda3ParameterImpl odaParam : m_params) {
            QueryInput input = odaParam.getInput();
            if (input != null)
                setParameter(statement, odaParam.getType(), odaParam.getIndex(), odaParam.getName(), input);

        }
    }

    @Override
    protected void read(QueryMetaData[] md, BifReader in) throws Exception {
        super.read(md, in);
        BifBookReader bifBookReader = in.getBifBookReader();
        // The version number is read and discarded.
        bifBookReader.getInt();// version
        String dataSetType = bifBookReader.getString();
        String query = bifBookReader.getString();
        OrderedMap publicProperties = new OrderedMap();
        MapHelper.readStringMap(bifBookReader, publicProperties);
        OrderedMap privateProperties = new OrderedMap();
        MapHelper.readStringMap(bifBookReader, privateProperties);
        int count = bifBookReader.getInt();
        List<ParameterDef> params = new ArrayList<ParameterDef>();
        for (int i = 0; i < count; i++) {
            String name = bifBookReader.getString();
            String mode = bifBookReader.getString();
            OrderedProperties basicAttributes = new OrderedProperties();
            PropertiesHelper.readProperties(bifBookReader, basicAttributes);
            OrderedProperties inputAttributes = new OrderedProperties();
            PropertiesHelper.readProperties(bifBookReader, inputAttributes);
            params.add(new ParameterDef(name, mode, basicAttributes, inputAttributes));
        }
        // The name is taken from getName after the base read, not from this part of the stream.
        m_dataSetDef = new DataSetDef(getName(), dataSetType, query, publicProperties, privateProperties, params);
    }
}
