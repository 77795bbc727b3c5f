package com.f1j.data.query;

import com.obvivio.data.design.OdaDataSource;
import com.obvivio.data.design.OdaResultSetMetaData;
import com.obvivio.data.oda.OdaConnection;
import com.obvivio.data.oda.OdaException;
import com.obvivio.data.oda.OdaParameterRowSet;
import com.obvivio.data.oda.OdaResultSet;
import com.obvivio.data.oda.OdaStatement;
import com.obvivio.data.oda1.Oda1ResultSetImpl;
import com.obvivio.util.DataType;
import com.f1j.data.adapter.Adapter;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.OdaConnectionFactory;
import com.f1j.data.source.Source;
import com.f1j.ss.BookImpl;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.util.CopyInfo;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.NameSpace;
import com.f1j.util.StringHelpers;

import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * ODA data sets share a lot of common base functionality. This class provides a place to put that functionality so that
 * code can be shared among the ODA data sets.
 *
 * @exclude
 */
public abstract class AbstractOdaDataSet extends DataQuerySynchronousImpl {
    /**
     * finishRefresh asserts that the data handler type is 1, so this value must stay in step with
     * that assertion.
     */
    public AbstractOdaDataSet(NameSpace.Name name, Source source, BookImpl book) throws F1Exception {
        super(name, source, book);
        setDataHandlerTypeImpl(1);
    }

    protected AbstractOdaDataSet(DataQuerySynchronousImpl src, CopyInfo cpyInfo) {
        super(src, cpyInfo);
    }

    /**
     * This method clears the parameters of this data set. It releases the parameters, deletes the associated ODA
     * parameters from the report parameter collection and then calls the base class method.
     */
    public void clearParameters() {
        // Associated ODA parameters are collected first and deleted only after the release loop,
        // so no deletion happens while getAssociatedParameters is being iterated.
        List parametersToDelete = new ArrayList();

        ReportParameterCollection parameters = m_book.getReportParameterCollection();
        Iterator i = parameters.getAssociatedParameters(this);

        while (i.hasNext()) {
            ReportParameter associatedParameter = (ReportParameter)i.next();
            // Only ODA parameters are deleted; other report parameters tied to this data set stay
            // in the collection.
            if (associatedParameter.isODA()) {
                parametersToDelete.add(associatedParameter);
            }
        }

        // need to release the parameters before deleting them, so destroy
        // structs and tables
        for (Iterator j = this.getParameterList().iterator(); j.hasNext();) {
            ((OdaParameterImpl)j.next()).release(this);
        }

        Iterator j = parametersToDelete.iterator();

        while (j.hasNext()) {
            parameters.delete((ReportParameter)j.next());
        }

        // The local list is cleared only after every entry was released, so getParameterList must
        // return a list that supports clear().
        this.getParameterList().clear();
        super.clearParameters();
    }
    
    /**
     * The book lock is held while metadata is fetched, which may run the query, and is released
     * even if that throws.
     */
    public boolean isValid() throws Exception {
        boolean retVal = super.isValid();
        if(retVal) {
            m_book.getLock();
            try {
                QueryMetaData queryMetaData = this.getRawMetaDataDirect(DataQueryImpl.MetaDataMode.RUN_QUERY_IF_NECESSARY);
                // Null metadata or zero fields both count as invalid.
                retVal = queryMetaData != null && queryMetaData.getFieldCount() > 0;
            } finally {
                m_book.releaseLock();
            }
        }

        return(retVal);        
    }

    /**
     * ODA data sets always produce a row source only.
     */
    public ResultTypeInfo getResultType() {
        return ResultTypeInfo.getRowSourceTypeInfo();
    }

    /**
     * Sets whether this data set always caches its data.
     * 
     * @param caching boolean value
     */
    public void setCaching(boolean caching) {
        getCache().setAlwaysCache(caching);
    }
    
    /**
     * Used for finding a parameter from the parameter list.
     * 
     * @param parameterName The name of the parameter to find.
     * @return The OdaParameter object.
     */
    abstract public OdaParameter findParameter(String parameterName);

    /**
     * Get the associated parameter names. An associated parameter name is 
     * the name of a ReportParameter objects tied to this OdaDataSet.
     * 
     * @return the associated parameter names.
     * 
     * @tag query.oda
     * 
     * @category Parameters
     */
    public List<String> getAssociatedParameterNames() {
        // Lists every associated report parameter, ODA or not, unlike clearParameters, which
        // filters on isODA. A null iterator gives an empty list.
        List<String> parameterNames = new ArrayList<String>();
        ReportParameterCollection parameters = m_book.getReportParameterCollection();
        Iterator i = parameters.getAssociatedParameters(this);

        if (i != null) {
            while (i.hasNext()) {
                Object o = i.next();
                ReportParameter param = (ReportParameter)o;
                parameterNames.add(param.getName());
            }
        }

        return parameterNames;
    }    

    /** 
     * This method must be implemented in a sub-class
     * to return a list of type OdaParameterImpl.
     * @return the list of parameters
     */
    abstract protected List<? extends OdaParameterImpl> getParameterList();

    /**
     * Writes one struct member into an ODA row by name, picking the setter from the report
     * parameter type. Integer and boolean values go through an int cast, so the fraction is
     * dropped toward zero, for example 3.7 gives 3 and -3.7 gives -3. Unmatched types fall back to
     * the string form.
     */
    protected static void setParameter(OdaParameterRowSet output, QueryInput input) throws OdaException, F1Exception {
        // The assertion runs only with -ea; without it, a different input type fails at the cast
        // with ClassCastException.
        assert input instanceof QueryInputRPImpl : "ODA data sets only supports input from report parameters";
        QueryInputRPImpl rpInput = (QueryInputRPImpl)input;
        String name = rpInput.getODAName();
     
        if (rpInput.getEType().isString()) {
            output.setString(name, rpInput.getODAValue());
        } 
        else if (rpInput.getEType().isInteger() || rpInput.getEType().isBoolean()) {
            output.setInt(name, (int)rpInput.getValueNumber());
        }
        else if (rpInput.getEType().isDouble() || rpInput.getEType().isCurrency()) {
            output.setDouble(name, rpInput.getValueNumber());
        }
        else if (rpInput.getEType().isDate()) {
            output.setDate(name, new java.sql.Date(rpInput.getDate().getTime()));
        }
        else if (rpInput.getEType().isTime()) {
            output.setTime(name, new java.sql.Time(rpInput.getTime().getTime()));
        }
        else if (rpInput.getEType().isTimeStamp()) {
            output.setTimestamp(name, new java.sql.Timestamp(rpInput.getTimeStamp().getTime()));
        }
        else if (rpInput.getEType().isDecimal()) {
            output.setBigDecimal(name, new java.math.BigDecimal(rpInput.getValueNumber()));
        }
        else {
            output.setString(name, rpInput.getODAValue());
        }
    }

    /**
     * Table cell variant: row and index pick the cell. The column's ODA name and type come from
     * getTableParameter(index), while the value is read from the table input itself.
     */
    protected static void setParameter(OdaParameterRowSet output, QueryInput input, int row, int index) throws OdaException, F1Exception {
        assert input instanceof QueryInputRPImpl : "ODA data sets only supports input from report parameters";
        QueryInputRPImpl rpInput = (QueryInputRPImpl)input;
        QueryInputRPImpl c = rpInput.getTableParameter(index);
        
        String name = c.getODAName();
     
        if (c.getEType().isString()) {
            output.setString(name, rpInput.getTableODAValue(row, index));
        } 
        else if (c.getEType().isInteger() || c.getEType().isBoolean()) {
            output.setInt(name, (int)rpInput.getTableValueNumber(row, index));
        }
        else if (c.getEType().isDouble() || c.getEType().isCurrency()) {
            output.setDouble(name, rpInput.getTableValueNumber(row, index));
        }
        else if (c.getEType().isDate()) {
            output.setDate(name, new java.sql.Date(rpInput.getTableValueDate(row, index).getTime()));
        }
        else if (c.getEType().isTime()) {
            output.setTime(name, new java.sql.Time(rpInput.getTableValueTime(row, index).getTime()));
        }
        else if (c.getEType().isTimeStamp()) {
            output.setTimestamp(name, new java.sql.Timestamp(rpInput.getTableValueTimeStamp(row, index).getTime()));
        }
        else if (c.getEType().isDecimal()) {
            output.setBigDecimal(name, new java.math.BigDecimal(rpInput.getTableValueNumber(row, index)));
        }
        else {
            output.setString(name, rpInput.getTableODAValue(row, index));
        }
    }

    /**
     * Binds one input by position when index is above 0, otherwise by name. Struct and table types
     * write nested row sets instead of a scalar value. Any other type leaves the parameter
     * unbound.
     */
    protected void setParameter(OdaStatement statement, DataType datatype, int index, String name, QueryInput input) throws OdaException, F1Exception {
        if(datatype.isString())
        {
            if (index > 0)
                statement.setString(index, input.getString());
            else
                statement.setString(name, input.getString());
        }
        else if(datatype.isInteger() || datatype.isBoolean())
        {
            if (index > 0)
                statement.setInt(index, input.getInteger());
            else
                statement.setInt(name, input.getInteger());
        }
        else if(datatype.isDouble() || datatype.isCurrency())
        {
            if (index > 0)
                statement.setDouble(index, input.getDouble());
            else
                statement.setDouble(name, input.getDouble());
        }
        else if(datatype.isDate())
        {
            if (index > 0)
                statement.setDate(index, new java.sql.Date(input.getDate().getTime()));
            else
                statement.setDate(name, new java.sql.Date(input.getDate().getTime()));
        }
        else if(datatype.isTime())
        {
            if (index > 0)
                statement.setTime(index, new java.sql.Time(input.getTime().getTime()));
            else
                statement.setTime(name, new java.sql.Time(input.getTime().getTime()));
        }
        else if(datatype.isTimeStamp())
        {
            if (index > 0)
                statement.setTimestamp(index, new java.sql.Timestamp(input.getTimeStamp().getTime()));
            else
                statement.setTimestamp(name, new java.sql.Timestamp(input.getTimeStamp().getTime()));
        }
        else if(datatype.isDecimal())
        {
            if (index > 0)
                statement.setBigDecimal(index, new java.math.BigDecimal(input.getDouble()));
            else
                statement.setBigDecimal(name, new java.math.BigDecimal(input.getDouble()));
        }
        else
        {
            // Only struct and table inputs are cast to QueryInputRPImpl; any other input type
            // reaching this point throws ClassCastException.
            if(datatype.isStruct())
            {
                QueryInputRPImpl struct = (QueryInputRPImpl)input;
            
                OdaParameterRowSet row=null;
                if (index > 0)
                    row = statement.setNewRow(index);
                else
                    row = statement.setNewRow(name);
                
                // A null row from the statement means no struct member is written.
                if ( row != null)
                {
                    for (int i=0; i < struct.getStructCount(); i++) {
                        setParameter(row, struct.getStructParameter(i));
                    }
                }
            }
            else if(datatype.isTable())
            {
                QueryInputRPImpl table = (QueryInputRPImpl)input;
                OdaParameterRowSet rowSet=null;
                if (index > 0)
                     rowSet = statement.setNewRowSet(index);
                else
                    rowSet = statement.setNewRowSet(name);
                
                // rowSet.add() comes first because the column values are written into the row just
                // added. An empty table adds no rows; j and k are 0 based here.
                if ( rowSet != null) {
                    // each row
                    for (int j=0; j < table.getTableRowCount(); j++) {
                        // add a new row
                        rowSet.add();
					
                        // add values for each column
                        for (int k=0; k < table.getTableColumnCount(); k++) {
                            setParameter(rowSet, table, j, k);
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts ODA column index (1 based) to the report parameter's string form. Dates, times and
     * timestamps become the number from DateTime.getExcelTime written as a double string. Decimal
     * and unmatched types fall through to getString.
     */
    protected static String getParameterValue(OdaParameterRowSet row, QueryOutput c, int index) throws OdaException {
        assert c instanceof QueryOutputRPImpl : " Only report parameter implementations of query output are supported by ODA data sets";
        QueryOutputRPImpl rpc = (QueryOutputRPImpl)c;

        if (rpc.getEType().isString()) {
            return row.getString(index);
        } 
        else if (rpc.getEType().isInteger() || rpc.getEType().isBoolean()) {
            return Integer.toString(row.getInt(index));
        }
        else if (rpc.getEType().isDouble() || rpc.getEType().isCurrency()) {
            return Double.toString(row.getDouble(index));
        }
        else if (rpc.getEType().isDate()) {
            return Double.toString( DateTime.getExcelTime(row.getDate(index).getTime()));
        }
        else if (rpc.getEType().isTime()) {
            return Double.toString( DateTime.getExcelTime(row.getTime(index).getTime()));
        }
        else if (rpc.getEType().isTimeStamp()) {
            return Double.toString( DateTime.getExcelTime(row.getTimestamp(index).getTime()));
        }

        return row.getString(index);
    }

    /**
     * Member i is read from column i+1 because ODA columns are 1 based. If an OdaException is
     * thrown, the loop stops, and members not yet reached keep their previous values.
     */
    protected static void getStructParameter(OdaStatement statement, QueryOutput c) throws F1Exception {
        try {
            assert c instanceof QueryOutputRPImpl : " Only report parameter implementations of query output are supported by ODA data sets";
            QueryOutputRPImpl rpc = (QueryOutputRPImpl)c;

            String name = rpc.getODAName();
            OdaParameterRowSet row = statement.getRow(name);

            int count = rpc.getStructCount();

            for (int i=0; i < count; i++) {
                QueryOutput output = rpc.getStructParameter(i);
                output.setString(getParameterValue(row, output, i+1));
            }		
        }
        catch (OdaException x) {
            assert actrace("Kludge alert!!! We have to catch this exception because the ODA schema does not differentiate between tables and structure output parameters.  See SCR 68458.");
        }
    }

    /**
     * Old table values are cleared before reading, so a read that throws part way leaves only the
     * rows added so far. The same values array is refilled for every row.
     */
    protected static void getTableParameter(OdaStatement statement, QueryOutput c) throws F1Exception, OdaException {
        assert c instanceof QueryOutputRPImpl : " Only report parameter implementations of query output are supported by ODA data sets";
        QueryOutputRPImpl rpc = (QueryOutputRPImpl)c;

        String name = rpc.getODAName();
        OdaParameterRowSet row = statement.getRow(name);

        int count = rpc.getTableColumnCount();
        String[] values = new String[count];

        rpc.clearTableValues();

        // The do-while reads the current row before calling next(), so the row positioned when
        // getRow returns is always read once, and reading stops when next() returns false.
        do {
            // read all the values (each column)
            for (int i=0; i < count; i++) {
                QueryOutput columnOutput = rpc.getTableParameter(i);
                values[i] = getParameterValue(row, columnOutput, i+1);
            }
            rpc.addTableValuesEx(values);
        } while (row.next()); 
    }

    /**
     * Mirrors the input side, reading by position when index is above 0 and by name otherwise.
     * Date and time kinds are stored as doubles from getExcelTime. Report parameter types not
     * listed here are left unset. Other output kinds are read as strings.
     */
    protected static void getParameter(OdaStatement statement, OutputParameterInfo info) throws F1Exception, OdaException
    {
        QueryOutput param = info.getOutput();
        if (param instanceof QueryOutputRPImpl) {
            QueryOutputRPImpl rpParam = (QueryOutputRPImpl)param;
          
            if (rpParam.getEType().isString()) {
                rpParam.setString( (info.getIndex() > 0) ? statement.getString(info.getIndex()) : statement.getString(info.getName()));
            } 
            else if (rpParam.getEType().isInteger() || rpParam.getEType().isBoolean()) {
                rpParam.setInteger( (info.getIndex() > 0) ? statement.getInt(info.getIndex()) : statement.getInt(info.getName()) ); 
            }
            else if (rpParam.getEType().isDouble() || rpParam.getEType().isCurrency()) {
                rpParam.setDouble( (info.getIndex() > 0) ? statement.getDouble(info.getIndex()) : statement.getDouble(info.getName()) );
            }
            else if (rpParam.getEType().isDate()) {
                rpParam.setDouble( DateTime.getExcelTime((info.getIndex() > 0) ? statement.getDate(info.getIndex()).getTime() : statement.getDate(info.getName()).getTime()) );
            }
            else if (rpParam.getEType().isTime()) {
                rpParam.setDouble( DateTime.getExcelTime((info.getIndex() > 0) ? statement.getTime(info.getIndex()).getTime() : statement.getTime(info.getName()).getTime()) );
            }
            else if (rpParam.getEType().isTimeStamp()) {
                rpParam.setDouble( DateTime.getExcelTime((info.getIndex() > 0) ? statement.getTimestamp(info.getIndex()).getTime() : statement.getTimestamp(info.getName()).getTime()) );
            }
            else if (rpParam.getEType().isDecimal()) {
                // decimal values are stored as double
                rpParam.setDouble( ((info.getIndex() > 0) ? statement.getBigDecimal(info.getIndex()) : statement.getBigDecimal(info.getName())).doubleValue() );
            }
            else if (rpParam.getEType().isStruct()) {
                getStructParameter(statement, rpParam);
            }
            else if (rpParam.getEType().isTable()) {
                getTableParameter(statement, rpParam);
            }
        } else {
            param.setString((info.getIndex() > 0) ? statement.getString(info.getIndex()) : statement.getString(info.getName()));
        }
    }

    /**
     * Inputs follow getOdaParameters order; parameters with no input are skipped, so the result
     * can be shorter than the parameter list.
     */
    protected Iterator<QueryInput> getInputs() {
        List<QueryInput> inputs = new ArrayList<QueryInput>();
        Iterator<OdaParameter> iter = getOdaParameters().iterator();
        while (iter.hasNext()) {
            OdaParameter parameter = iter.next();
            QueryInput input = parameter.getInput();
            if (input != null) {
                inputs.add(input);
            }
        }
        return inputs.iterator();
    }
    
    abstract public List<OdaParameter> getOdaParameters();
    
    abstract public List<OutputParameterInfo> getOutputParameters();    

    /**
     * OdaDataSets are synchronous so this is where the logic is performed that would ordinarily be performed
     * in the refreshQuery method if the query was asynchronous. It executes the query using the ODA API
     * and creates a result set.
     * 
     * @param handler The adapter passed in for the refresh.
     * 
     * @exception Exception The exception that is thrown if a result set could not be created.
     */
    public void finishRefresh(Adapter handler) throws Exception {        
        //don't run the query again if its already been done           
    	if(!isCacheFilled()) {
	        Handler dataHandler = this.getDataHandler();
			                      
	        if(dataHandler != null) {
	            assert dataHandler.getType() == 1;
				            
	            // Run the query and create a result set	            
	            OdaResultSet results = null;
	
	            Properties properties = this.getProperties();
	            OdaConnection connection = getConnection(properties);
	            OdaStatement statement = null;
	            boolean handedOff = false;
	            try {
	            String queryText = this.getOdaQueryText();
	            statement = prepareStatement(queryText, connection, properties);
	
				// Inputs are bound after prepare and before any execute call.
				setInputParameters(statement);
				
            	// Only the multiple-result-set path reads output parameters, and it reads them
            	// before fetching the result set named in the metadata. If execute() returns
            	// false, an error is thrown. The other path uses executeQuery, where a null result
            	// is an error.
            	if (statement.supportsMultipleResultSets()) {
	                if (statement.execute()) { 
		                if (statement.supportsOutputParameters()) {
		                	Iterator iter = this.getOutputParameters().iterator();
	                        while (iter.hasNext()) {
	                            OutputParameterInfo o = (OutputParameterInfo)iter.next();
	                             getParameter(statement, o);
	                        }
		                }	                	
	                    results = statement.getResultSet(getOdaQueryMetaData().getResultSetName());	                    
	                } 
	                else {
	                	throw new F1Exception((short) 76);	                        
	                }
	            }
            	else {
	            	results = statement.executeQuery();
	            	
	            	if(results == null) {
	                    throw new F1Exception((short) 76);
	            	}
            	}                
				
	            // Metadata is updated from the live results before it is read for the row source.
	            updateOdaMetaData(results);
	            // Update the handler with the row source of the results.
	            IOdaQueryMetaData metaData = getOdaQueryMetaData();
	            
	            // For the xml driver the metadata is rebuilt from the result set's own metadata
	            // instead of the data set's ODA metadata. This needs results to be an
	            // Oda1ResultSetImpl and the data source to be both a
	            // com.f1j.data.source.OdaConnection and an OdaDataSource; otherwise the casts
	            // throw ClassCastException.
	            if( (connection instanceof com.f1j.data.source.OdaConnection) && 
	                ((com.f1j.data.source.OdaConnection)getDataSource()).getDriverName().equals("xml")) {
	                OdaResultSetMetaData meta = (OdaResultSetMetaData)((Oda1ResultSetImpl)results).getMetaData();
	                metaData = new OdaQueryMetaData(meta, (OdaDataSource)getDataSource(), this.getBook());
	            }                
	            // The connection and statement are not closed here; they go to the OdaRowSource
	            // along with the results.
	            setResultRowSource(new OdaRowSource(results, metaData, statement, connection));
	            handedOff = true;
	            } finally {
	                if (!handedOff) {
	                    try {
	                        if (statement != null) {
	                            statement.close();
	                        }
	                    } finally {
	                        connection.close();
	                    }
	                }
	            }
	        }
       }
    }
    
    /**
     * Parameters without an input stay unbound; each bound parameter uses its own index or name.
     */
    protected void setInputParameters(OdaStatement statement) throws OdaException, F1Exception{
		// now set each input parameter in the prepared statement
		// using the saved input parameters
		Iterator<OdaParameter> iter = this.getOdaParameters().iterator();
        
		while (iter.hasNext()) {
            
		    // set this input parameter in the prepared statement
		    OdaParameter p = iter.next();
		    
		    QueryInput input = p.getInput();
            
		    if (input != null) {
  	           this.setParameter(statement, p.getType(), p.getIndex(), p.getName(), input);
		    }
		}        
    }
    
    protected abstract IOdaQueryMetaData getOdaQueryMetaData();
    
    protected abstract void updateOdaMetaData(OdaResultSet odaResults) throws OdaException; 

    protected abstract String getOdaQueryText();
        
    protected abstract String getDataSetType();          
    
    /**
     * The returned connection is already opened with the source properties. The xml driver is
     * asked for the connection named AcXMLConnection; every other driver passes null.
     */
    protected OdaConnection getConnection(Properties properties) throws OdaException {                
        OdaConnectionFactory odaconnectionFactory = OdaConnectionFactory.newInstance(getDriverName(), m_book.getGroup().getJavaUILocale());
        String connectionName = this.getDriverName().equals("xml") ? "AcXMLConnection" : null;  
        OdaConnection connection = odaconnectionFactory.getConnection(connectionName);
        Properties sourceProperties = this.getSourceProperties(); 
            
        //Handle OdaDataSet specific properties here.
        this.setServerOdaProperties(sourceProperties, properties);            

        connection.open(sourceProperties);
        return connection;
    }
                        
    protected abstract Properties getSourceProperties();
    
    /**
     * Prepare the OdaStatement object.
     * 
     * @param queryText The query text.
     * @param connection The OdaConnection object.
     * @param sourceProperties OdaStatement properties. 
     * @return a new OdaStatement object.
     * @throws OdaException
     */
    protected OdaStatement prepareStatement(String queryText, OdaConnection connection, Properties sourceProperties) throws OdaException {
        // Property info is given before prepare, while the individual properties are set on the
        // statement after it.
        OdaStatement statement = connection.createStatement(this.getDataSetType());            
        statement.setPropertyInfo(sourceProperties);
        statement.prepare(queryText);
        this.setProperties(statement, sourceProperties);
        return statement;
    }
 
    abstract public Properties getProperties();
    
    /**
     * Convert any column of the result set into a string.
     *
     * @param meta Metadata for the result set.
     * @param row The row object for this row in the result set.
     * @param idx The index of the column to convert from the 1 based result set.
     * @return The string conversion of the column.
     * @throws F1Exception if the column type is not recognized
     */
    static private String getString(com.obvivio.data.oda.OdaResultSetMetaData meta,
            OdaResultSet row,
            int idx)
    throws OdaException, F1Exception {
        // Type codes 2 and 3 match java.sql.Types NUMERIC and DECIMAL. Dates and times use fixed
        // US SHORT patterns, whatever the book's locale. Any other code throws, with the code in
        // the message.
        switch (meta.getColumnType(idx)) {
            case Types.INTEGER  : case Types.SMALLINT         : 
            case Types.TINYINT  :
                return Integer.toString(row.getInt(idx));
            case Types.BIGINT   :
            case 2/*NUMERIC*/  : case 3/*DECIMAL*/         :
                return row.getBigDecimal(idx).toString();
            case Types.DOUBLE   : case Types.REAL             :
            case Types.FLOAT    :
                return Double.toString(row.getDouble(idx));
            case Types.CHAR     : case Types.VARCHAR          :
                return row.getString(idx);
            case Types.LONGVARCHAR :
                return row.getString(idx);
            case Types.DATE     :
                return DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(row.getDate(idx));
            case Types.TIME     :
                return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US).format(row.getTime(idx));
            case Types.TIMESTAMP:
                return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US).format(row.getTimestamp(idx)); 
            default             :
                throw new F1Exception((short) 76, "Unrecognized column data type code: " + meta.getColumnType(idx));
        }
    }


    /**
     * Get a list from this data set by executing the passed query. The query must return a view
     * into the data source that provides only one or two columns, where the first column is a label
     * (if there is only one column it is both the label and the value) and the second is the value.
     *
     * Errors of all types are reported by throwing an F1Exception with the error code 
     * F1Exception.ERR_DATA_QUERY.
     *
     * @param query The query to execute on the data source.
     *
     * @throws OdaException Thrown if an oda access exception occurs.
     * @throws F1Exception Thrown if there is a data problem.	
     * @return the list
     */
    public List<String[]> getDynamicValueList(String query) throws OdaException, F1Exception {
        // Each row array has max(2, colCount) entries, so one column gives two entries and three
        // columns give three. A query with no rows returns an empty list, not null. The result
        // set, statement and connection are closed in reverse order of opening, also when an
        // exception is thrown.
        List<String[]> retVal = null;
        ArrayList<String[]> list = null;
        int j, colCount;
        String[] rowValues;

        Properties sourceProperties = getProperties();
        OdaConnection oc = this.getConnection(sourceProperties);
        // Execute the query via ODA
        try {
            OdaStatement statement = prepareStatement(query, oc, sourceProperties);
            try {
                // If execute() returns false, an error is thrown instead of an empty list being
                // returned.
                if (statement.execute()) {
                    // if the query produced results
                    OdaResultSet results = getResultSetFromStatement(statement);
                    try {
                        com.obvivio.data.oda.OdaResultSetMetaData META = results.getMetaData();
                        colCount = META.getColumnCount();
                        // A result set with no columns is rejected before any row is read.
                        if (colCount < 1) {
                            throw new F1Exception((short) 76, "Resultset contained zero columns");
                        }
                        // Loop through rows and add to list. 
                        list = new ArrayList<String[]>();
                        while (results.next()) {
                            // at least two entries per row, so a single column leaves the second one null
                            rowValues = new String[Math.max(2, colCount)];
                            // Loop through the values of all columns.
                            for (j = 0; j < colCount; j++) {
                                rowValues[j] =  getString(META, results, j+1);
                            }
                            list.add(rowValues);
                        }
                        retVal = list;
                        list = null;
                    }
                    finally {
                        results.close(); 
                    }
                } else {
                	throw new F1Exception((short) 76);
                }
            }
            finally {
                statement.close();
            }
        }
        finally {
            oc.close();
        }
        return retVal;
    }
    
    /**
     * Returns the oda result set.
     * 
     * @param statement The OdaStatement object.
     * @return a new OdaSet results set.
     * @throws OdaException if an access exception occurs.
     */
    private OdaResultSet getResultSetFromStatement(OdaStatement statement) throws OdaException {
        return statement.getResultSet(getOdaQueryMetaData().getResultSetName());        
    }
    
    abstract protected String getDriverName();
    
    /**
     * Adds the following server-generated OdaProperties to sourceProperties and dataSetProperties, 
     * overwriting any previous value, if existing, in the latter:
     * [AC_SERVER_AUTH_ID], [AC_SERVER_REQ_ID]
     * [AC_SERVERSOAP_IPADDRESS], [AC_SERVERSOAP_PORTNUMBER]
     * 
     * @param sourceProperties The Oda properties for configuring the Oda connections.
     * @param statementProperties The Oda properties for configuring the Oda statements. This parameter cannot be null.
     */
    protected void setServerOdaProperties(
            Properties sourceProperties, 
            Properties statementProperties) {
        // if ODA builder requires server-provided auth Id to be used
        if (Boolean.valueOf(sourceProperties.getProperty("UseServerAuthId")).booleanValue()) {
            // Runs only when UseServerAuthId is "true" in any letter case. Boolean.valueOf gives
            // false for a missing property.
            final ReportParameterCollection options = m_book.getReportParameterCollection();
             
            // if server provided auth ID exists
            final String odaAuthIdOptionName = "AC_SERVER_AUTH_ID";
            final ReportParameter odaAuthIdOptionValue = options.findParameter(odaAuthIdOptionName);

            final String odaReqIdOptionName = "AC_SERVER_REQ_ID";
            final ReportParameter odaReqIdOptionValue = options.findParameter(odaReqIdOptionName);
            
            // Both IDs must exist before either is set; a null formatted value is stored as an
            // empty string.
            if (odaAuthIdOptionValue != null && odaReqIdOptionValue != null) {
                final String formattedAuthId = odaAuthIdOptionValue.getFormattedValue();
                final String formattedReqId = odaReqIdOptionValue.getFormattedValue();
                
                sourceProperties.setProperty("ServerAuthId", 
                        formattedAuthId == null ? "" : formattedAuthId);
                statementProperties.setProperty("ServerRequestId", 
                        formattedReqId == null ? "" : formattedReqId);
            }

            // set local server SOAP IP address and port number, if available
            final String odaSoapIpOptionName = "AC_SERVERSOAP_IPADDRESS";
            final ReportParameter odaSoapIpOptionValue = options.findParameter(odaSoapIpOptionName);
            
            final String odaSoapPortOptionName = "AC_SERVERSOAP_PORTNUMBER";
            final ReportParameter odaSoapPortOptionValue = options.findParameter(odaSoapPortOptionName);
    
            try {
                String ipAddress = StringHelpers.toNullIfPossible(odaSoapIpOptionValue != null ? odaSoapIpOptionValue.getFormattedValue() : (String)null, true);
                int portNumber = Integer.parseInt(StringHelpers.toNullIfPossible(odaSoapPortOptionValue != null ? odaSoapPortOptionValue.getFormattedValue() : (String)null, true));
                if (ipAddress != null && portNumber > 0) {
                    sourceProperties.setProperty("LocalServerUri", "http://" + ipAddress + ":" + portNumber);
                }
            }
            catch (NumberFormatException ignore) {
            }
        }
    }
    
    /**
     * @tag oda.setProperties
     * This method sets the properties for the ODA Statement.
     * 
     * @param fPreparedStatement The OdaStatement
     * @param fProperties The property values.
     * @throws OdaException
     * 
     * @category Properties   
     */
    protected void setProperties(OdaStatement fPreparedStatement, Properties fProperties) throws OdaException {
        // propertyNames also lists keys that come only from the defaults, so those are passed to
        // the statement as well.
        Enumeration e = fProperties.propertyNames();
                
        while( e.hasMoreElements() ) {   
            String propertyName = (String)e.nextElement();
            fPreparedStatement.setProperty(propertyName , fProperties.getProperty( propertyName ));                         
        } 
    }

    /**
     * Holds an output with where to read it: an index above 0 selects by position, otherwise the
     * name is used.
     */
    static protected class OutputParameterInfo {    
        private final int m_index;
        private final String m_name;
        private final QueryOutput m_output;

        protected OutputParameterInfo(int index,String name, QueryOutput output) {
            m_index = index;
            m_name = name;    
            m_output = output;
        }

        public int getIndex() { 
            return m_index;
        }
        
        public String getName() {
            return m_name;
        }

        public QueryOutput getOutput() {
            return m_output;
        }            
    }
}
