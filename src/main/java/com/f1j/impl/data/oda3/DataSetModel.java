package com.f1j.impl.data.oda3;

import com.obvivio.data.oda.OdaParam;
import com.obvivio.data.oda3.DataSetDef;
import com.obvivio.data.oda3.DataSourceDef;
import com.obvivio.data.oda3.Framework;
import com.obvivio.data.oda3.Oda3Param;
import com.obvivio.data.oda3.ParameterDef;
import com.obvivio.util.DataType;
import com.f1j.data.DataQueryCollection;
import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.data.query.Oda3DataSet;
import com.f1j.data.query.Oda3ParameterImpl;
import com.f1j.data.query.OdaParameter;
import com.f1j.data.query.QueryInput;
import com.f1j.data.query.QueryInputLiteralImpl;
import com.f1j.data.query.QueryInputRPImpl;
import com.f1j.data.query.QueryOutputDefNameImpl;
import com.f1j.data.query.QueryOutputRPImpl;
import com.f1j.data.source.Oda3Source;
import com.f1j.impl.data.jdbc.querydef.ExternalParameterImpl;
import com.f1j.impl.data.oda.OdaDesignModel;
import com.f1j.impl.data.oda.OdaParameterValue;
import com.f1j.impl.data.oda.OdaUtils;
import com.f1j.impl.data.query.QueryInputReportParamFactory;
import com.f1j.ss.BookImpl;
import com.f1j.ss.DefinedName;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.report.ReportParameterImpl;
import com.f1j.util.DuplicateNameException;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Design model for one ODA3 data set, in one of two modes. In create mode m_dqc is set and
 * m_oda3DataSet stays null until commit. In edit mode m_oda3DataSet is set and m_dqc is null.
 */
public class DataSetModel implements OdaDesignModel
{

	/* DataSourceDef */
	private DataSourceDef m_sourceDef;

	/* DataSetDef */
	private DataSetDef m_setDef;

	/* If true, the DataSetDef is created the first time we open the designer */
	private boolean m_createDef;

	/* DataQueryCollection -- non-null only when creating */
	private DataQueryCollection m_dqc;

	/* group, used for the UI locale */
	private Group m_group;

	/* Book */
	private BookImpl m_book;

	/* Oda3DataSet that gets created/updated */
	private Oda3DataSet m_oda3DataSet;

	private List<Oda3Param>		 m_params = new ArrayList<Oda3Param>();
	/**
	 * Stays null until the edit constructor fills it or a builder run succeeds, so every reader
	 * must allow for null.
	 */
	private List<OdaParameterValue> m_paramRefs = null;
	
	private final List<ExternalParameter> m_externalParameters;
	private final List<String>		  m_definedNames;

	
	/** 
	 * Creates the model for a new data set
	 */
	public DataSetModel(DataSourceDef sourceDef, String name, String dataSetType, BookImpl book, DataQueryCollection dqc, List<String> definedNames) {
		super();
		m_sourceDef 	= sourceDef;
		// Placeholder that carries only the name and type. A successful createDataSetDef replaces
		// it with the definition the Framework returns.
		m_setDef 		= new DataSetDef(name, dataSetType, null, null, null, null);
		m_createDef     = true;
		m_book 			= book;
		m_group         = book.getGroup();
		m_dqc			= dqc;
		m_externalParameters = ExternalParameterImpl.getExistingParameters(book);
		m_definedNames = definedNames;
	}
	
	/**
	 * Creates the model for an existing data set to edit it from the Query Properties dialog
	 * @param dataSet Oda3DataSet that needs to be modified
	 */
	public DataSetModel(Oda3DataSet dataSet, BookImpl book, List<String> definedNames)
	{
        m_sourceDef    = ((Oda3Source) dataSet.getDataSource()).getDef();
		m_oda3DataSet  = dataSet;
		m_setDef 	   = dataSet.getDef();
		m_createDef    = false;
		m_book         = book;
		m_group			= book.getGroup();
		m_dqc = null;
		m_externalParameters = ExternalParameterImpl.getExistingParameters(book);
		this.m_definedNames = definedNames;

		// set up parameters
		m_paramRefs = new ArrayList();
		Iterator i = dataSet.getOdaParameters().iterator();
		while( i.hasNext() ) {
			OdaParameter oqp = (OdaParameter) i.next();
			// Parameters without an input binding are not carried over. If the Framework still
			// reports them after invokeBuilder, syncParameters treats them as new and exported.
			if( oqp.getInput() == null)
				continue;

			// Every ODA parameter of an Oda3DataSet must be an Oda3ParameterImpl, or this cast
			// fails.
			Oda3Param odaQueryParam = ((Oda3ParameterImpl) oqp).getParameterData();
			OdaParameterValue paramRef = new OdaParameterValue(odaQueryParam, getDefaultValueForParameter(odaQueryParam.getName()));

			QueryInput qi = oqp.getInput();
			if( qi instanceof QueryInputRPImpl) {
				String name =  ((QueryInputRPImpl) qi).getReportParameterName();
				// Returns null when no existing external parameter has this name, which leaves the
				// reference unbound.
				paramRef.setExternalParameter( findExternalParameter( name ));
				paramRef.setExport( ((QueryInputRPImpl) qi).isExported() );
			}
			if(qi instanceof QueryInputLiteralImpl){
				paramRef.setLiteral( ((QueryInputLiteralImpl) qi).getValue() );
			}
			m_paramRefs.add(paramRef);
			}
	}
	
	/**
	 * Linear search by exact name that returns the first match, or null if there is none. name
	 * must not be null.
	 */
	public ExternalParameter findExternalParameter(String name) {
		ExternalParameter result = null;
		for (ExternalParameter ep : m_externalParameters) {
			if (name.equals(ep.getName())) {
				result = ep;
				break;
			}
			
		}
		
		return result;
	}
	
	public List<String> getDefinedNames() {
		return m_definedNames;
	}
	
	@Override
	public Properties getProperties() {
		return new Properties(); // no properties supported
	}
	@Override
	public void setProperties(Properties properties) {
		// nothing
	}
	
	@Override
	public List<OdaParameterValue> getParameterRefs() {
		// Returns a shallow copy, so callers can add or remove items without changing the model,
		// though the elements are shared. Returns an empty list rather than null.
		return m_paramRefs != null ? new ArrayList<OdaParameterValue>(m_paramRefs) : new ArrayList<OdaParameterValue>(); 
	}

	@Override
	public List<ExternalParameter> getExternalParameters() {
		return m_externalParameters;
	}
	
	@Override
	public boolean invokeBuilder() throws IOException, InterruptedException {
		// The first successful run creates the definition and clears m_createDef, so every later
		// run edits it instead.
		boolean result = m_createDef 
				  ? createDataSetDef() 
				  : editDataSetDef();
		if (result) {
			// query was successful, get paramDefs
			m_params = Framework.getInstance().getParameters(m_sourceDef, m_setDef);
			syncParameters(m_params);
		}

		return result;
	}
	
	/**
	 * Rebuilds the references in the Framework's parameter order. Matching names keep their
	 * settings and take the new parameter data. Names that disappeared are dropped, and new names
	 * start exported.
	 */
	private void syncParameters(List<Oda3Param> parameters) {
		List<OdaParameterValue> newParamRefs = new ArrayList<OdaParameterValue>();

		for (Oda3Param param : parameters) {
			OdaParameterValue ref = findOdaParameterValue(param.getName());
			if( ref != null ) {
				ref.setOdaParam(param);
				newParamRefs.add( ref );
				continue;
			}
			
			// this is a new parameter, add new ref
			ref = new OdaParameterValue(param, getDefaultValueForParameter(param.getName()));

			ref.setExport(true);		
			newParamRefs.add(ref);
		}
		m_paramRefs = newParamRefs;
	}

	/**
	 * Returns null when the current definition has no ParameterDef for this name.
	 */
	public String getDefaultValueForParameter(String paramName){
		ParameterDef def = m_setDef.getParameterDef(paramName);
		return (def != null) ? def.getDefaultValue() : null;
	}
	
	private OdaParameterValue findOdaParameterValue(String name) {
		if( m_paramRefs != null && m_paramRefs.size() > 0 ) {
			for (OdaParameterValue parameterValue : m_paramRefs) {
				if (name.equals(parameterValue.getName())) {
					return parameterValue;
				}
			}
		}
		return null;
	}
	
	public DataSetDef getDataSetDef() {
		return m_setDef;
	}
	
	public boolean createDataSetDef() throws IOException, InterruptedException {
		// A null result leaves the placeholder definition and create mode in place, so the next
		// invokeBuilder tries creating again.
		DataSetDef def = Framework.getInstance().createDataSet(m_sourceDef, m_setDef.getName(), m_setDef.getDataSetType(), m_group.getJavaUILocale()); 
		if (def != null) {
			m_createDef = false;
	    	m_setDef = def;
		}
		return def != null;
	}
	
	public boolean editDataSetDef() throws IOException, InterruptedException {
		DataSetDef def = Framework.getInstance().editDataSet(m_sourceDef, m_setDef,m_group.getJavaUILocale());
		if (def != null) {
	    	m_setDef = def;
		}
		return def != null;
	}

	@Override
	public boolean showEditProperties() {
		return false;
	}
	
	
	@Override
	public void commit() throws F1Exception {
		// Only checked when assertions are enabled. Otherwise an edit-less model with no
		// collection fails with a NullPointerException on m_dqc.
		assert(m_oda3DataSet != null || m_dqc != null) : "The Data Query Collection and Data Set cannot both be null";
		
		// if it's null, we're creating a new data set; that's a Data Query Factory operation
		if (m_oda3DataSet == null)
			m_oda3DataSet = (Oda3DataSet) (m_dqc.factory(m_setDef.getName()));
		setDataSet(m_oda3DataSet);
	}
	
	public void setDataSet(Oda3DataSet oq) throws F1Exception {
		// The new definition must be in place before the parameters are rebuilt, because binding
		// reads parameter definitions through oq.getDef().
		oq.setDef(m_setDef);
		oq.getAssociatedParameterNames();	// result unused; called for its side effects
		// All existing parameters are removed first, so after commit the data set holds exactly
		// one parameter per reference.
		oq.clearParameters();
		if( m_paramRefs != null && m_paramRefs.size() > 0 ) {
			// create a new OdaQueryParameter list based on the ParameterRefs.
			for( OdaParameterValue parameterValue : m_paramRefs )
			{
				Oda3ParameterImpl param = createOdaQueryParameter( oq, parameterValue );
				m_oda3DataSet.addParameter( param );
			} 
		}
	}
	

	
	/**
	 * Create an OdaQueryParameter based on the passed in parameterValue.
	 * This can be used to create or modify an existing odaQueryParameter.
	 * Also used to generate the OdaQueryParameters for a dataset.
	 * @param oq The data set the parameter belongs to.
	 * @param parameterValue Holds the parameter settings from the UI.
	 * @return A new OdaQueryParameter.
	 */
	public Oda3ParameterImpl createOdaQueryParameter( Oda3DataSet oq, OdaParameterValue parameterValue ) throws F1Exception {
		// Exported parameters are always bound to a report parameter, and any literal or
		// defined-name setting is ignored.
		if( parameterValue.isExport() )
		{
			return bindParameter( oq, parameterValue );
		}
		
		// qi stays null when the parameter is not an input, and qo stays null when it is not an
		// output.
		QueryInput qi = null;
		if( parameterValue.isInput() ) {
			if( parameterValue.getExternalParameter() != null ) {
				qi = QueryInputReportParamFactory.getInstance().createQueryInputRPImpl(oq, parameterValue.getExternalParameter());
			}
			else {
				qi = new QueryInputLiteralImpl(oq.getGroup(), parameterValue.getLiteral(), ReportParameter.EType.getTypeFromSQLType(parameterValue.getSQLType(), parameterValue.getSQLTypeName()));
			}
		}
		
		QueryOutputDefNameImpl qo = null;
		if( parameterValue.isOutput() ) {
			if( parameterValue.getDefinedName() != null ) {
				qo = new QueryOutputDefNameImpl(parameterValue.getDefinedName(), m_book);
			}
			// Used to indicate that the output is associated with the parameter.
			else {
				qo = new QueryOutputDefNameImpl("", m_book);
			}
		}
		
		Oda3Param param = (Oda3Param) parameterValue.getOdaParam();

		// The current definition must have a ParameterDef for every parameter name, or this throws
		// a NullPointerException.
		Properties inputAttributes = m_setDef.getParameterDef(param.getName()).getInputAttributes();

		// The final flag is false here and true only for parameters built by bindParameter.
		return new Oda3ParameterImpl(param, inputAttributes, qi, qo, false);
	}

	/**
	 * Turn the given ODA parameter into a Report Parameter and then use it.
	 * @param oq The data set the parameter belongs to.
	 * @param parameterValue Holds the parameter settings.
	 * @return A new parameter bound to a report parameter.
	 */
	public static Oda3ParameterImpl bindParameter( Oda3DataSet oq, OdaParameterValue parameterValue ) throws F1Exception {
		
		Oda3Param param = (Oda3Param) parameterValue.getOdaParam();

		ReportParameterCollection rpc = oq.getBook().getReportParameterCollection();
		String qname = oq.getName(); 
		String dsrcName = oq.getDataSource().getName();
		String rpname = OdaUtils.getParameterName(rpc, param.getName(), qname, dsrcName);

				
  		// Verify that, if the name is pre-existing, it has required report param attributes.
  		// So it can be associated. Note that an exception will be thrown if the RP 
  		// exists but has inappropriate type or settings.

		//Use parameter def to get attributes from Parameter Def
		ParameterDef pdef = oq.getDef().getParameterDef(param.getName());
  		// The parameter must have a ParameterDef in the data set's definition.
  		String defVal = pdef.getDefaultValue();

        // If there is an existing report parameter of this name, hang
        // on to it
        ReportParameter rp = rpc.findParameter(rpname );
        ReportParameterImpl rparm = rp != null ? rp.getImpl() : null;
        
        // preference for the AC datatype associated with the RP/datasource parm type
        DataType acType = getAcDataType( oq, parameterValue.getOdaParam());
        
        QueryInputRPImpl qi = null;
  		QueryOutputRPImpl qo = null;
  		// INOUT is caught by this branch, so the output branch below only ever handles OUT. An
  		// INOUT parameter gets an input binding and no output binding.
  		if (param.getMode() == OdaParam.Mode.IN || param.getMode() == OdaParam.Mode.INOUT ||
  		    param.getMode() == OdaParam.Mode.UNKNOWN) {
  		    // For a new report parameter, a display name is passed only when rpname is a valid
  		    // defined name. The default is applied only when one exists. The required, hidden and
  		    // nullable settings come from the ODA definition.
  		    if (rparm == null) {
  				// We don't have a Report Parameter by this name, so make one

  				rparm = rpc.factory(
  						rpname,
  				DefinedName.isValidName(oq.getGroup(), rpname) ? rpname : null, // name of correct format
  						ReportParameter.EType.getETypeFromDataType(acType), // set type
  						null,		      // message string
  						false, // password
  						defVal, // default value
  						defVal == null ? false : true,  // apply Default
  						param.getMode() == OdaParam.Mode.INOUT, // setInput
  						false, // setOutput
  						pdef.getBooleanAttribute("IsRequired"), // setMandatory Value may not be empty.
  						false, // setHidden
  						param.getNullable() == OdaParam.Nullable.NULLABLE// setAllowNull
  				).getImpl();

  				rparm.setHidden(pdef.getBooleanAttribute("IsHidden"));
  			} else if (!isReportParameterCompatible(param, getAcDataType(oq, param), rparm))   	{
  				
  				// We have a parameter by that name and it isn't an input
  				// parm.  Can't use it.
  				throw new DuplicateNameException(); 
  			}
  		    // Runs for both new and reused report parameters, so every bound report parameter
  		    // records this data set.
  		    rparm.setODA(true);
            rparm.addQueryAssociation(oq);
  			qi = new QueryInputRPImpl(rparm);
  		} else if (param.getMode() == OdaParam.Mode.OUT || param.getMode() == OdaParam.Mode.INOUT) {
  			if (rparm == null) {
  				// We don't have a Report Parameter by this name, so make one

  				rparm = rpc.factory(
  						rpname,
  				DefinedName.isValidName(oq.getGroup(), rpname) ? rpname : null, // name of correct format
  						ReportParameter.EType.getETypeFromDataType(acType), // set type
  						null,		      // message string
  						false, 
  						true,
  						false,
  						true,
  						false,
  						false
  						).getImpl();
  			} else if (! rparm.isOutput()) {
  				// We have a parameter by that name and it isn't an output
  				// parm.  Can't use it.
  				throw new DuplicateNameException();
  			}
  			rparm.setODA(true);
            rparm.addQueryAssociation(oq);
  			qo = new QueryOutputRPImpl(rparm);
  		}

  		// For a mode matching neither branch, both qi and qo are null.
  		return new Oda3ParameterImpl(param, oq.getDef().getParameterDef(param.getName()).getInputAttributes(), qi, qo, true);
  }
	
	/**
	 * The data type is resolved from the data source's extension id, the data set type and the
	 * parameter's native type name.
	 */
	private static DataType getAcDataType( Oda3DataSet oq, OdaParam param) {

		String dsType = oq.getDef().getDataSetType();
		String dsExtId = ((Oda3Source) oq.getDataSource()).getDef().getExtensionId();

		return Framework.getInstance().getAcDataType(dsExtId, dsType, param.getTypeName());
	}
	/**
	 * All three checks must hold. Once one fails, the later ones are skipped.
	 */
	private static boolean isReportParameterCompatible( Oda3Param param, DataType paramDataType, ReportParameterImpl rparm )
	{
		// Check for binding RP datatype to RP qint, qbool, qfloat, qdate etc
		boolean isValid = true;

		isValid = isValid && rparm.isInput();
		isValid = isValid && paramDataType == rparm.getType().convertToDataType();
		
		// Check the RP allow null flag
		isValid = isValid && (param.getNullable() == OdaParam.Nullable.NULLABLE) == rparm.getAllowNullValue();
					
		return isValid;
	}

	public String getDescription() {
		StringBuffer descBuf = new StringBuffer();
		// Empty while still in create mode. Otherwise it lists public properties, then private
		// properties, then the query.
		if (!m_createDef && m_setDef != null) {
			describeProperties(descBuf, m_setDef.getPublicProperties());
			describeProperties(descBuf, m_setDef.getPrivateProperties());
			if (m_setDef.getQuery() != null) {
				// Property lines already end in a newline, so this leaves a blank line before the
				// query. For example, one property gives "k: v\n\n" followed by the query.
				if (descBuf.length() > 0)
					descBuf.append("\n");
				descBuf.append(m_setDef.getQuery());
			}
		}
		return descBuf.toString();
	}
	private void describeProperties(StringBuffer description, Map<String, String> props) {
		// A null map adds nothing. Lines follow the map's iteration order.
		if (props != null) {
			Set<String> propertyNames = props.keySet();
			for (String key : propertyNames) {
				description.append(key).append(": ").append(props.get(key)).append("\n");
			}
		}
	}
}
