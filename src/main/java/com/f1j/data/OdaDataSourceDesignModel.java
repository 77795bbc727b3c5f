/*
 * Holds the editable design state of one ODA data set, or of a new one not yet created: a working
 * name, a working set of public properties and a list of parameter value references. invokeBuilder
 * builds a request from that state and sends it to the driver's data source builder. On success it
 * keeps the response and rebuilds the property set and parameter list from the response's stream
 * definition. commit then writes the name, properties, connection properties, external design
 * state, metadata and parameters into the data set, creating the data set from the query
 * collection when there is none, and clears the response; it holds the data source group lock
 * throughout. revert restores the name and properties from the data set or data source, and
 * private helpers map between builder parameters, Oda1Param values and spreadsheet report
 * parameters, renaming on name conflicts.
 */
package com.f1j.data;

import com.obvivio.data.design.DataStreamDefinition;
import com.obvivio.data.design.ExternalDesignState;
import com.obvivio.data.design.InputParameter;
import com.obvivio.data.design.InputParameters;
import com.obvivio.data.design.OdaDataSource;
import com.obvivio.data.design.OdaDesignSessionRequest;
import com.obvivio.data.design.OdaDesignSessionResponse;
import com.obvivio.data.design.OdaDrivers;
import com.obvivio.data.design.OdaNamedObject;
import com.obvivio.data.design.OdaResultSetMetaData;
import com.obvivio.data.design.OutputParameter;
import com.obvivio.data.oda.OdaParam;
import com.obvivio.data.oda1.Oda1Param;
import com.obvivio.data.oda1.Oda1ParamImpl;
import com.obvivio.data.oda1.Oda1ParameterImpl;
import com.obvivio.util.Collections;
import com.obvivio.util.DataType;
import com.obvivio.util.Extent;
import com.obvivio.util.NameValuePair;
import com.obvivio.util.NativeDataType;
import com.obvivio.util.PropertiesHelper;
import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.OdaDataSet;
import com.f1j.data.query.OdaParameter;
import com.f1j.data.query.OdaQueryMetaData;
import com.f1j.data.query.QueryInput;
import com.f1j.data.query.QueryInputLiteralImpl;
import com.f1j.data.query.QueryInputRPImpl;
import com.f1j.data.query.QueryOutput;
import com.f1j.data.query.QueryOutputDefNameImpl;
import com.f1j.data.source.OdaConnection;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.f1j.impl.data.jdbc.querydef.ExternalParameterImpl;
import com.f1j.impl.data.oda.OdaDesignModel;
import com.f1j.impl.data.oda.OdaParameterValue;
import com.f1j.impl.data.oda.OdaQueryParameterFactory;
import com.f1j.ss.BookImpl;
import com.f1j.ss.DefinedName;
import com.f1j.ss.report.ParameterDisplayModel;
import com.f1j.ss.report.ParameterGroup;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.report.ReportParameterImpl;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.JNIMethods;
import com.f1j.util.Lockable;
import com.f1j.util.StringHelpers;
import com.f1j.xml.Helper;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class OdaDataSourceDesignModel
	implements Lockable, OdaDesignModel
{
	/**
	 * Parameter value references in the order they become query parameters at commit.
	 * syncParameters replaces the list as a whole. The data-source constructor leaves it null
	 * until a builder response arrives.
	 */
	private List<OdaParameterValue> m_paramRefs = null;

	/**
	 * The book's existing external parameters, searched by exact name in findExternalParameter.
	 */
	private final List<ExternalParameter> m_externalParameters;
	/**
	 * Defined names supplied by the caller, handed back unchanged by getDefinedNames.
	 */
	private final List<String> m_definedNames; 
	/**
	 * Query collection used to generate and validate names and to create the data set at commit;
	 * its data source's group also provides the lock.
	 */
	private final DataQueryCollection m_dqc;

    /**
     * Working public properties. setProperty and clearProperties edit this object in place, while
     * getProperties hands out a copy. A builder response with a stream definition replaces the
     * whole object.
     */
    private      Properties                  m_props;
	private final OdaDataSource              m_odaDataSource;
	/**
	 * While set, the builder request takes its connection properties, external state and stream
	 * definition from this response rather than from the data set.
	 */
	private       OdaDesignSessionResponse   m_response;       //not null only between run and commit


	//======================================= Test Case APIs =======================================
	public class TestCaseAPI
	{
		/**
		 * Loads a response from a file instead of running the builder, then applies the stream
		 * definition the same way invokeBuilder does, so that commit can follow. It uses the outer
		 * syncParameters.
		 */
		public void setResponseFile( String fileName )
		{
			m_response = new OdaDesignSessionResponse( m_odaDataSource,
												   new File( fileName ) );
			// A response without a stream definition leaves the properties and parameters as they
			// were.
			DataStreamDefinition dsd = m_response.getDataStreamDefinition();
		
			if( dsd != null )
			{
				//If there were parameters already, 
				//reuse their value objects rather than creating new ones.
        		m_props = dsd.getPublicProperties();
				InputParameters ips = dsd.getInputParameters();
		
				// Inputs are listed before outputs, and this order carries into m_paramRefs and so
				// into the query parameters added at commit.
				List<Oda1Param> uparams2 = new ArrayList<Oda1Param>();
				for( Iterator<?> i = ips.iterator() ; i.hasNext() ; )
					uparams2.add( setODAParameterData( (InputParameter) i.next() ) );
				for( Iterator<?> i = dsd.getOutputParameters().iterator() ; i.hasNext() ; )
					uparams2.add( setODAParameterData( (OutputParameter) i.next() ) );
				syncParameters( uparams2 );
			}
        }
    }

	/**
	 * Created lazily by getTestCaseAPI and excluded from default serialization.
	 */
	private transient TestCaseAPI m_apiTestCase;

	public TestCaseAPI getTestCaseAPI()
	{
		if( m_apiTestCase == null )
			m_apiTestCase = new TestCaseAPI();
		return m_apiTestCase;
	}

	//======================================= Test Case APIs =======================================

	private OdaDataSet m_query;
	private          String       m_name;


	/**
	 * Editing constructor for an existing data set; a null query is rejected. The data set's data
	 * source must be an OdaConnection, because of the cast below. The driver is found by the
	 * connection's driver name, and the ODA data source by the data set's data source name.
	 */
	public OdaDataSourceDesignModel( final BookImpl warp,
									 final OdaDataSet m_query,
									 List<String> definedNames )
	{
		if( m_query == null )
		{
			throw new IllegalArgumentException();
		}

		m_externalParameters = ExternalParameterImpl.getExistingParameters( warp );
        m_definedNames       = definedNames;

		this.m_query = m_query;
		// Capturing the name now means getName never needs to generate one for an existing data
		// set.
		this.m_name  = m_query.getName();

		// The constructor parameter named m_query shadows the field, which is why the field is
		// reached through this.
		final String       typeId = ((OdaConnection) this.m_query.getDataSource()).getDriverName();

		m_odaDataSource = OdaDrivers.get().getDriver( typeId ).getDataSource( m_query.getDataSourceName() );
		m_dqc = m_query.getDataSource().getDataQueryCollection();
        m_props = m_query.getPublicProperties();

        // Store off the parameter Definitions
        m_paramRefs = new ArrayList<OdaParameterValue>();

        // Each query parameter is cast to Oda1ParameterImpl, and its value starts at the parameter
        // data's default. A parameter with an input is handled as input even if it also has an
        // output. A parameter with neither is not added at all.
        for( final OdaParameter odaParameter : m_query.getOdaParameters() )
        {
            OdaParameterValue parameterReference
                = new OdaParameterValue( ( (Oda1ParameterImpl) odaParameter ).getParameterData(),
                                         ( (Oda1ParameterImpl) odaParameter ).getParameterData().getDefaultValue() );

            parameterReference.setExport( odaParameter.isExported() );

            if( odaParameter.getInput() != null )
            {
                final QueryInput input = odaParameter.getInput();

                // A report-parameter input binds to the external parameter of the same name, which
                // is null when none matches. A literal input keeps its value. Any other input kind
                // is added without a binding.
                if( input instanceof QueryInputRPImpl )
                    parameterReference.setExternalParameter(findExternalParameter(((QueryInputRPImpl) input).getReportParameterName()));
                else if( input instanceof QueryInputLiteralImpl )
                    parameterReference.setLiteral(((QueryInputLiteralImpl) input).getValue());

	            m_paramRefs.add( parameterReference );
            }
            else if( odaParameter.getOutput() != null )
            {
                final QueryOutput output = odaParameter.getOutput();

                // Only defined-name outputs record a target name; other output kinds are added
                // unbound.
                if( output instanceof QueryOutputDefNameImpl )
                    parameterReference.setDefined( ( (QueryOutputDefNameImpl) output ).getDefinedName() );
                  
                m_paramRefs.add( parameterReference );
            }
        }
    }

	/**
	 * Constructor for a data set that does not exist yet. m_name stays null until getName
	 * generates a name or setName sets one. m_paramRefs stays null until a builder response fills
	 * it.
	 */
	public OdaDataSourceDesignModel( final BookImpl warp,
									 final OdaDataSource m_odaDataSource,
									 final DataQueryCollection m_dqc,
									 List<String> definedNames )
	{
		if( m_odaDataSource == null || m_dqc == null )
		{
			throw new IllegalArgumentException();
		}

		// store off passed in parameters
		m_externalParameters = ExternalParameterImpl.getExistingParameters( warp );
        m_definedNames       = definedNames;
        m_query              = null;
        this.m_odaDataSource = m_odaDataSource;
        this.m_dqc = m_dqc;
        // A new data set starts from the ODA data source's own properties.
        m_props = this.m_odaDataSource.getProperties();
    }

    /**
     * Returns the first exact, case-sensitive name match or null. A null name throws
     * NullPointerException because equals is called on it.
     */
    public ExternalParameter findExternalParameter(String ExternalParameterName)
    {
        for (ExternalParameter ep : m_externalParameters)
            if (ExternalParameterName.equals(ep.getName()))
                return ep;

        return null;
    }

    @Override
    public List<String> getDefinedNames()
    {
        return m_definedNames;
    }

	@Override
    public List<ExternalParameter> getExternalParameters()
	{
		return m_externalParameters;
	}

	///////////////////////////////////////////////////////////////////////////
	// OdaDesignModel Interface Methods
	///////////////////////////////////////////////////////////////////////////

    public String getTypeName()
	{
		// The type name shown is the ODA data source's display name.
		return this.m_odaDataSource.getDisplayName();
	}
	
	private String getNameFromQuery()
	{
		// An existing data set supplies its own name; a new one gets a name generated by the query
		// collection.
		return m_query != null ? m_query.getName() : m_dqc.generateName();
	}

    public String getName()
	{
		// The first call fixes the name, so a generated name stays the same until setName or
		// revert changes it.
		if( m_name == null )
			m_name = getNameFromQuery();
		return m_name;
	}

    @Override
    public Properties getProperties()
    {
        // Only the copy reaches the caller, so edits to the returned object never reach m_props.
        Properties returnValue = new Properties();
        //copy the properties to protect our data from changes to returned object
		PropertiesHelper.copy( returnValue, m_props );
		return returnValue;
    }
	
	@Override
    public boolean showEditProperties()
	{
		// Editing of properties is always offered.
		return true;
	}

    @Override
    public void setProperties( Properties newProperties )
    {
    	//copy the properties to protect our data from changes to the reference
    	final Iterator keys = newProperties.keySet().iterator();
		while( keys.hasNext() )
		{ 
			String thisKey = (String) keys.next(); 
    		setProperty( thisKey, newProperties.getProperty( thisKey ) );
		} 
    }
    
	public Iterator getPropertyNameIterator()
	{
		// Live iterator over the working keys; changing m_props while it is in use makes it fail.
		return m_props.keySet().iterator();
	}

	public void clearProperties()
	{
	    // Clears only the working set; the data set keeps its properties unless a later commit
	    // overwrites them.
	    m_props.clear();
	}
	
	public void setProperty( String propertyName, String propertyValue )
	{
    	m_props.setProperty( propertyName, propertyValue );
	}

	public String getPropertyValue( String propertyName )
	{
		return m_props.getProperty( propertyName );
	}

	public boolean isNameValid( String name )
	{
		// Validity is decided entirely by the query collection.
		return m_dqc.isNameValid( name );
	}
	
    public void setName( String newName )
	{
		// Changes only the working name; commit writes it to the data set.
		m_name = newName;
	}

	public OdaDataSet getQuery()
	{
		return m_query;
	}
    
	///////////////////////////////////////////////////////////////////////////
	// Builder Invocation Logic
	///////////////////////////////////////////////////////////////////////////
	
    @Override
    public boolean invokeBuilder()
		throws InvalidStateException
	{
    	// The local class groups the request-building helpers, which read and write the outer
    	// fields.
    	class DataSourceBuilderSession
    	{
    		public boolean invokeBuilder() 
    			throws InvalidStateException
    		{
    			// The oda.debug system property is set before the request so the driver sees it
    			// during this run.
    			initODADebug();
    			
    			// After an earlier run with no commit, m_response is still set, so this request
    			// continues from that response instead of from the data set.
    			OdaDesignSessionRequest request =
    				new OdaDesignSessionRequest(
    						Locale.getDefault().toString(),
							getPublicConnectionProperties(),
    						getPrivateConnectionProperties(),
    						getExternalDesignState(),
    						getDataStreamDefinition() );
        	
    			OdaDesignSessionResponse response =
    				m_odaDataSource.getDriver().invokeDataSourceBuilder( request );
        	
    			// A missing response throws. A response that is not ok returns false when the user
    			// cancelled, leaving all state untouched; any other failure throws the same
    			// exception code.
    			if( response == null )
    				throw new InvalidStateException(
    					InvalidStateException.eNoOdaDataSourceBuilderResponse );
    			if( response.getResponseState().ok() == false )
    			{
    				if( response.getResponseState().userCancelled() )
    					return false;
					throw new InvalidStateException(
						InvalidStateException.eNoOdaDataSourceBuilderResponse );
    			}
        	
    			// Stored before the stream definition is read, so that commit and getDescription
    			// use this response.
    			m_response = response;
        
    			DataStreamDefinition dsd2 = m_response.getDataStreamDefinition();
			
    			if( dsd2 != null )
    			{
    				// The builder's property object becomes the working set directly, without a
    				// copy.
    				m_props = dsd2.getPublicProperties();
    				InputParameters ips = dsd2.getInputParameters();
			
    				List<Oda1Param> uparams = new ArrayList<Oda1Param>();
    				for( Iterator<?> i = ips.iterator() ; i.hasNext() ; )
    					uparams.add( setODAParameterData( (InputParameter) i.next() ) );
    				for( Iterator<?> i = dsd2.getOutputParameters().iterator() ; i.hasNext() ; )
    					uparams.add( setODAParameterData( (OutputParameter) i.next() ) );
    				syncParameters( uparams );
    			}
        	
    			return true;
    		}
        
    		//Reconcile the parameters from the builder with the existing parameter values
    		private void syncParameters( final List<Oda1Param> uparams )
    		{
    			//Create a new list with the params:
    			//keep existing value objects for known names, add new ones
    			final List<OdaParameterValue> paramList = new ArrayList<OdaParameterValue>();
    			// Same reconciliation as the outer syncParameters; within this class, the call in
    			// invokeBuilder reaches this method.
    			final Iterator pi = uparams.iterator();
    			while( pi.hasNext() )
    			{
    				final Oda1Param up = (Oda1Param)pi.next();
    				OdaParameterValue valueRef = findOdaParameterValue(up.getName());
    				if( valueRef != null )
    				{
    					valueRef.setOdaParam(up);
    					paramList.add( valueRef );
    				}
    				else
    				{
    					valueRef = new OdaParameterValue(up, up.getDefaultValue());
                        valueRef.setExport(true);
    					paramList.add( valueRef );
    				}
    			}
    			m_paramRefs = paramList;
    		}
    	
    		private void initODADebug()
    		{
    			try
    			{
    				// Debug mode forces true. Otherwise a non-empty KeepOdaRequestResponseFiles
    				// string under the current user's Settings registry key turns it on. Any
    				// exception sets it to false.
    				if( Debug.s_bIsDebugging )
    					System.setProperty( "oda.debug", "true" );
    				else
    				{
    					String regkey = JNIMethods.getCurrentUserRegKey() + "\\Settings";
    					String value = JNIMethods.getRegistryString(regkey, "KeepOdaRequestResponseFiles");
    					if (value != null && ( value.length() != 0 ) )
    						System.setProperty( "oda.debug", "true" );
    					else
    						System.setProperty( "oda.debug", "false" );
    				}
    			}
    			catch( Exception e )
    			{
    				// The logging happens only when assertions are enabled, since it sits inside
    				// an assert.
    				assert com.obvivio.util.Debug.logException( e );
    				System.setProperty( "oda.debug", "false" );   				
    			}
    		}
        	
    		private Properties getPublicConnectionProperties()
    		{
    			// The collection's data source must be an OdaConnection, because of the cast.
    			final OdaConnection con = (OdaConnection)m_dqc.getDataSource();
    			// Reusing the response's connection properties carries edits from an uncommitted
    			// run into this one.
    			return m_response != null ?
    				m_response.getPublicConnectionProperties(): 
    					con.getPublicProperties();
    		}
        
    		private Properties getPrivateConnectionProperties()
    		{
    			final OdaConnection con = (OdaConnection)m_dqc.getDataSource();
    			return m_response != null ?
    				m_response.getPrivateConnectionProperties(): 
    					con.getPrivateProperties();
    		}
        
    		private ExternalDesignState getExternalDesignState()
    		{
    			// Order of preference: the response's state first, then the data set's stored XML
    			// decoded as UTF-8 and parsed, then null. A parse failure also leaves null.
    			ExternalDesignState externalDesignState = null;
				if( m_response != null )
    				externalDesignState = m_response.getExternalDesignState();
    			else
    			{
    				if( m_query != null )
    				{
    					byte[] buff = m_query.getExternalState();
                    	
    					if( buff != null )
    						try
    						{
    							// These bytes are the UTF-8 XML that commit stores with
    							// setExternalState, so both sides use the same encoding.
    							String strXML = new String( buff, "UTF-8" );
    							StringReader sr = new StringReader( strXML );
    							Document doc = Helper.getDocumentBuilderFactory().newDocumentBuilder().parse( new InputSource( sr ) );
    							externalDesignState = new ExternalDesignState( doc.getDocumentElement() );
    						} 
    						catch( SAXException se )
    						{
    							assert false : "This shouldn't happen because we generated good XML when we handed it off to the query";
    						} 
    						catch( IOException ioe )
    						{
    							assert false : "This shouldn't happen because UTF-8 is present on all JREs, and parse shouldn't be throwing any IOException";
    						}
    						catch( ParserConfigurationException pce )
    						{
    							assert false : "This shouldn't happen because we wouldn't have gotten this far w/o an XML parser";
    						}
    				}
    			}
    			return externalDesignState;
    		}

    		private DataStreamDefinition getDataStreamDefinition()
    			throws InvalidStateException
    		{
    			DataStreamDefinition result;
				if( m_response != null )
    			{
    				result = m_response.getDataStreamDefinition();
    			}
    			else	
    			{
    				// Without a response, a fresh definition is built from the working properties.
    				// They are cloned so the builder cannot change m_props through the request.
    				result = new DataStreamDefinition( m_odaDataSource );
        			result.setPublicProperties( (Properties)m_props.clone() );
        			
        			if( m_query != null )
        			{
        				result.setType( m_query.getType() );
        				result.setDescription( m_query.getDetailString() );
        				result.setCommand( m_query.getCommand() );
        				result.setPrivateProperties( m_query.getPrivateProperties() );
        				
        				// Only OUT mode becomes an output parameter; every other mode is sent as
        				// an input parameter.
        				if( m_paramRefs != null )
        				{
        					for( Iterator<OdaParameterValue> i = m_paramRefs.iterator() ; i.hasNext() ; )
        					{
        						final OdaParameterValue valueRef = i.next();
        						final Oda1Param odap = 
        						(Oda1Param)valueRef.getOdaParam();
        						if( odap.getMode() == OdaParam.Mode.OUT )
        						{
        							OutputParameter udp = new OutputParameter( false );
        							setODAOutputParameter( udp, odap );
        							result.getOutputParameters().add( udp );
        						}
        						else
        						{
        							InputParameter uip = new InputParameter( false );
        							setODAInputParameter( uip, odap );
        							result.getInputParameters().add( uip );
        						}
                        
        					}
        				}
                            
        				try
        				{
        					// This may run the query to obtain metadata. Any exception is
        					// swallowed, and the definition is then sent without primary
        					// result-set metadata.
        					OdaQueryMetaData qmd = (OdaQueryMetaData)m_query.getRawMetaDataDirect(DataQueryImpl.MetaDataMode.RUN_QUERY_IF_NECESSARY);
        					result.setPrimaryResultSetMetaData( qmd.getOdaResultSetMetaData() );
        				}
        				catch( Exception e )
        				{
        					assert Debug.dumpDebugInfo( e, "OdaDataSet.getRawMetaDataDirect shouldn't be throwing an exception." );
        				}
        			}
    			}
    			return result;
    		}
    	}
    	
    	// A new session object is made per call; all lasting state is kept in the outer fields.
    	DataSourceBuilderSession session = new DataSourceBuilderSession();
    	return session.invokeBuilder(); 
	}

	/**
	 * Linear search returning the first reference with an equal name, or null when there is none
	 * or the list is null or empty.
	 */
	private OdaParameterValue findOdaParameterValue (String name)
	{
		if (m_paramRefs != null && m_paramRefs.size() > 0)
		{
			Iterator<OdaParameterValue> paramIterator = m_paramRefs.iterator();
			while(paramIterator.hasNext())
			{
				final OdaParameterValue ref = paramIterator.next();
				if (name.equals(ref.getName()))
				{
					return ref;
				}
			}		
		}
		return null;
	}
	
	//Reconcile the parameters from the builder with the existing parameter values
	private void syncParameters( final List<Oda1Param> uparams )
	{
		//Create a new list with the params:
		//keep existing value objects for known names, add new ones
		final List<OdaParameterValue> paramList = new ArrayList<OdaParameterValue>();
		final Iterator pi = uparams.iterator();
		while( pi.hasNext() )
		{
			final Oda1Param up = (Oda1Param)pi.next();
			// Matching by name keeps existing bindings: the external parameter, the literal, the
			// defined name and the export flag. For example, with current references [a, b] and
			// builder parameters [b, c], b keeps its value object with new data, c is added with
			// its default and exported, and a is dropped.
			OdaParameterValue valueRef = findOdaParameterValue(up.getName());
			if( valueRef != null )
            {
				valueRef.setOdaParam(up);
				paramList.add( valueRef );
            }
			else
			{
				valueRef = new OdaParameterValue(up, up.getDefaultValue());
                valueRef.setExport(true);
				paramList.add( valueRef );
			}
		}
		m_paramRefs = paramList;
	}
        
	private OdaQueryMetaData createQueryMetaData( final OdaResultSetMetaData orsmd )
	{
		// Wraps the builder's result-set metadata together with this ODA data source and the data
		// source's book.
		return new OdaQueryMetaData( orsmd,
									 m_odaDataSource,
									 m_dqc.getDataSource().getBook() );
	}

	private ReportParameterCollection getParameterCollection()
	{
		// The source comes from the data set when there is one, otherwise from the collection. The
		// result is null unless the source is a SourceImpl, and the assert reports that case when
		// assertions are on.
		Source source = m_query != null ? m_query.getDataSource() 
										: m_dqc != null ? m_dqc.getDataSource()
														: null;
		assert source != null && source instanceof SourceImpl;
		
		return source != null && source instanceof SourceImpl ? m_query.getDataSource().getBook().getReportParameterCollection() : null;
	}
	

	///////////////////////////////////////////////////////////////////////////
	// Parameter Mapping Logic
	///////////////////////////////////////////////////////////////////////////

	private static ReportParameter.EControlType convertToReportParameterControlType(
			InputParameter.ControlType control )
	{
		// Any control type other than the four listed, including null, maps to a text field; for
		// example, CHECKBOX maps to ECheckBox.
		ReportParameter.EControlType rptControl = null;
		if( control == InputParameter.ControlType.RADIO_BUTTON )
			rptControl = ReportParameter.EControlType.ERadioButtons;
		else if( control == InputParameter.ControlType.LIST )
			rptControl = ReportParameter.EControlType.EComboBox;
		else if( control == InputParameter.ControlType.EDITABLE_LIST )
			rptControl = ReportParameter.EControlType.EEditableComboBox;
		else if( control == InputParameter.ControlType.CHECKBOX )
			rptControl = ReportParameter.EControlType.ECheckBox;
		else
			rptControl = ReportParameter.EControlType.ETextField;
		return rptControl;
    }
    
    private static TreeSet<NameValuePair> sort( List<NameValuePair> list ) //to handle null select lists
    {
        // Sorting through a TreeSet makes the comparison ignore order, and it collapses pairs that
        // compare as equal. A null list stays null.
        return list != null ? new TreeSet<NameValuePair>( list ) : null;
    }
    
    private static boolean equals( TreeSet<NameValuePair> list1,
                                   TreeSet<NameValuePair> list2 ) //to handle null select lists
    {
        // A null list counts as empty: null against an empty set is true, and null against a
        // non-empty set is false. Two nulls are caught by the identity test.
        if( list1 == list2 )
            return true;
        return list1 == null ? list2.size() == 0
                             : list2 == null ? list1.size() == 0
                                             : list1.equals( list2 );
    }
    
	private static boolean isReportParameterCompatible( InputParameter ip,
                                                        ReportParameter p )
	{
		final DataType type = ip.getDataType();
		// The report parameter must be an input with the same type, control type and hidden flag,
		// and an equal static select list. A password or required input also demands the same flag
		// on p, though p may have these flags when the input does not.
		boolean result = 
				( p.isOutput() == false )
				&&
				( ReportParameter.EType.getETypeFromDataType( type ) 
                                                        == p.getType() )
				&&
				( ip.isHidden() == p.isHidden() )
				&&
				( (ip.isPassword() == false ) || p.isPassword() )
				&&
				( (ip.isRequired() == false ) || p.isRequired() )
				&&
				( convertToReportParameterControlType( ip.getControlType() )
                                                        == p.getControlType() )
                &&
                ( equals( sort( ip.getSelectList() ),
                          sort( valueDisplayTextIterator2NameValuePairs( p.getStaticSelListIterator() ) ) ) );
				// doesn't check for dynamic sel list
				// Purposefully does not check for default value
				
		if( result == true )
		{
            // For struct and table types, the field count must equal p's member or column count;
            // fields are then compared by position, recursively, stopping at the first mismatch.
            // For example, a three-field struct against a two-member report parameter is
            // incompatible.
            int count = ip.getFieldCount();
            if( ( type.isStruct() && count == p.getStructCount() ) ||
                ( type.isTable() && count == p.getTableColumnCount() ) )
            {    
    			Iterator i = ip.getFieldIterator();
    			for( int n = 0 ; result && ( n < count ) ; n++ )
    			{
    				final InputParameter ip2 = (InputParameter)i.next();
    				final ReportParameter p2 =
    						type.isStruct() ? p.getStructParameter( n )
    							: p.getTableParameter( n );
    				result = isReportParameterCompatible( ip2, p2 );
    			}
            }
            else if( type.isStruct() || type.isTable() )
                result = false;
		}
		return result;
	}
	
    /**
     * Each entry's display text becomes the pair's name and its value becomes the pair's value,
     * matching how setSpreadsheetInputParam builds entries from select-list pairs.
     */
    private static List<NameValuePair> valueDisplayTextIterator2NameValuePairs( Iterator i )
    {
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        while( i.hasNext() )
        {
            ReportParameter.ValueDisplayText vdt = (ReportParameter.ValueDisplayText)i.next();
            pairs.add( new NameValuePair( vdt.getDisplayText(), vdt.getValue() ) );
        }
        return pairs;
    }
    
	private boolean isReportParameterCompatible( OutputParameter op,
												 ReportParameterImpl p )
	{
		// p must be an output of the same resolved type. For struct and table types, fields are
		// compared by position until a mismatch, and the field count must then equal p's count;
		// for example, two fields against three columns ends with n = 2, not 3, so the result is
		// false.
		boolean result = ( p.isOutput() == true )
			&& ( getOdaOutputParameterType( op ) == p.getType() );
		if( result == true )
		{
    		if( p.getType().isStruct() )
    		{
				Iterator i = op.getFieldIterator();
				int n = 0;
				while( ( i.hasNext() == true ) && ( result == true ) )
				{
					final OutputParameter op2 = (OutputParameter)i.next();
					final ReportParameterImpl p2 = p.getStructParameter( n++ );
					result = isReportParameterCompatible( op2, p2 );
				}
                result = result && ( n == p.getStructCount() );
    		}
    		else if( p.getType().isTable() )
    		{
				Iterator i = op.getFieldIterator();
				int n = 0;
				while( ( i.hasNext() == true ) && ( result == true ) )
				{
					final OutputParameter op2 = (OutputParameter)i.next();
					final ReportParameterImpl p2 = p.getTableParameter( n++ );
					result = isReportParameterCompatible( op2, p2 );
				}
                result = result && ( n == p.getTableColumnCount() );
    		}
		}
		return result;
	}

    /**
     * Copies the display name and description and marks p as ODA; the name itself is not copied
     * here.
     */
    private static void setSpreadsheetParameter( OdaNamedObject udp,
    											 ReportParameterImpl p )
    {
    	p.setODA( true ); //possibly redundant, but not harmful
    	p.setDisplayName( udp.getDisplayName() );
    	p.setDescription( udp.getDescription() );
    }

	private DataType getDataType( Integer nativeDataTypeCode )
	{
		// A null code gives a null type, and callers then leave the ad hoc column type unset.
		if( nativeDataTypeCode == null )
			return null;

    	final String namespace = m_odaDataSource.getDataTypeNamespace();
    	// The native type is formed from the driver's type namespace and the code, then converted
    	// by the data source.
    	NativeDataType ndt = new NativeDataType( namespace,
    										 	 nativeDataTypeCode,
    										 	 null );
    	return m_odaDataSource.getAcDataType( ndt );
	}

	private ReportParameter.EType getReportParameterType(Integer nativeDataTypeCode)
	{
		DataType type = getDataType(nativeDataTypeCode);
		// A type that cannot be resolved yields null instead of an enum value.
		return type != null
				? ReportParameter.EType.getETypeFromDataType(type)
				: null;
	}

	private static String getSSValue( ReportParameterImpl p, String value )
	{
		// Empty strings are turned into null where possible, and the result is passed through p's
		// own validation.
		return p.validateValue( StringHelpers.toNullIfPossible( value ) );
	}

	private void putParameterInGroup( ReportParameter p, String groupName )
	{
		// If the group already exists, p is added to it only when the element found there is a
		// ParameterGroup. Otherwise a new group is created holding p and inserted through the
		// run-time iterator.
		ParameterDisplayModel pm = p.getBookImpl().getReportParameterCollection().getParameterDisplayModel();
		final ListIterator dli = pm.iteratorAt( groupName );
		if( dli !=null )
		{
			final Object o = dli.next();
			if( o instanceof ParameterGroup )
				((ParameterGroup)o).listIterator().add( p );
		}
		else
		{
			try
			{
				ParameterGroup g = pm.createGroup( groupName, null, false ); 
				g.listIterator().add( p );
				final ListIterator i = pm.runTimeIterator();
				i.add( g );
			}
			catch( PropertyVetoException e )
			{
				//a vetoed group leaves the parameter ungrouped
			}
		}
	}
	
	/**
	 * Fills p from a builder input parameter, including nested fields.
	 */
	private void setSpreadsheetInputParam( InputParameter ip,
								           ReportParameterImpl p ) 
			throws F1Exception
	{
		setSpreadsheetParameter( ip, p );
    	p.setOutput( false );
    	
    	// add the parameter to the group if there is one,
    	// creating the group if it doesn't exist yet

		final String group = ip.getGroup();
		if( StringHelpers.isNotNullOrEmpty( group ) )
		{		
			final ReportParameter p2 = p.getAPI();
			putParameterInGroup( p2, group );
		}

		// A required input allows neither blank nor null values.
		p.setAllowBlankValue( ip.isRequired() == false );
		p.setAllowNullValue ( ip.isRequired() == false );
		p.setPassword	   ( ip.isPassword() );
		p.setHidden		   ( ip.isHidden() );
		// The type is set before the default and select-list values, which are validated by p
		// itself.
		p.setType		   ( ReportParameter.EType.getETypeFromDataType( ip.getDataType() ) );
		p.setDefaultValue  ( getSSValue( p, ip.getDefaultValue() ) );

		p.setOdaAdhocQueryColumnName( ip.getAdhocQueryColumnName() );
		p.setOdaAdhocQueryColumnType( getReportParameterType( ip.getAdhocQueryColumnType() ) );


		if (ip.isDynamicValueListEnabled())
		{
			p.setOdaDynamicValueList(true);
			// The dynamic value list refers to this data set by name, so m_query must be present
			// here.
			p.setDynamicSelListDataSet( m_query.getName() );
		}
		else
		{
			p.setOdaDynamicValueList(false);
		}
		
		// no need to instantiate the query at this time,
		// just set the query text
		p.setOdaDynamicValueListSQL(ip.getDynamicValueListQueryText());
		
		// A null select list leaves p's static list as it was; otherwise each pair becomes a
		// validated value with the pair's name as display text.
		final List<NameValuePair> sl = ip.getSelectList();
		if( sl != null )
		{
			Iterator i = sl.iterator();
			List<ReportParameter.ValueDisplayText> v = 
					new ArrayList<ReportParameter.ValueDisplayText>( sl.size() );
			while( i.hasNext() )
			{
				final NameValuePair pair = (NameValuePair)i.next();
				v.add( p.createValueDisplayText( getSSValue( p, pair.getValue() ),
											   pair.getName() ) );
			}
			p.setStaticSelListValues( v );
		}

		final InputParameter.ControlType ctype = ip.getControlType();
		p.setControlType( convertToReportParameterControlType( ctype ) );
		
		// Each struct field becomes a new report parameter in the data set's book, filled
		// recursively and appended as a member. Table fields fill an array sized from
		// getFieldCount.
		if( p.getType().isStruct() )
		{
			Iterator i = ip.getFieldIterator();
			while( i.hasNext() )
			{
				InputParameter ip2 = (InputParameter) i.next();
				final ReportParameterImpl p2 = 
						new ReportParameterImpl( m_query.getBook() );
				p2.setName( ip2.getName() );
				setSpreadsheetInputParam( ip2, p2 );
				p.addStructParameter( p2 );
			}
		}
		else if( p.getType().isTable() )
		{
			Iterator i = ip.getFieldIterator();
			ReportParameterImpl[] sarr = new ReportParameterImpl[ip.getFieldCount()];
			int n = 0;
			while( i.hasNext() )
			{
				InputParameter ip2 = (InputParameter) i.next();
				sarr[n] = new ReportParameterImpl( m_query.getBook() );
				sarr[n].setName( ip2.getName() );
				setSpreadsheetInputParam( ip2, sarr[n] );
				n++;
			}
			p.setTableParameters( sarr );		
		}
	}    
	
	/**
	 * Output counterpart: marks p as output, resolves the type with the struct fallback, and
	 * records the driver's native type against the data set.
	 */
	private void setSpreadsheetOutputParam( OutputParameter op,
								            ReportParameterImpl p )
	{
		setSpreadsheetParameter( op, p );
    	p.setOutput( true );
		p.setType( getOdaOutputParameterType( op ) );
		p.setNativeDataType(m_query, op.getDataType());

		if( p.getType().isStruct() )
		{
			Iterator i = op.getFieldIterator();
			while( i.hasNext() )
			{
				OutputParameter op2 = (OutputParameter) i.next();
				// Null struct fields are skipped; table fields are not checked for null.
				if( op2 != null )
				{
					final ReportParameterImpl p2 = new ReportParameterImpl( m_query.getBook() );
					p2.setName( op2.getName() );
					setSpreadsheetOutputParam( op2, p2 );
					p.addStructParameter( p2 );
				}
			}
		}
		else if( p.getType().isTable() )
		{
			// Table columns are collected in field order, then turned into the array that
			// setTableParameters takes.
			final List<ReportParameterImpl> l = new LinkedList<ReportParameterImpl>();
			Iterator i = op.getFieldIterator();
			while( i.hasNext() )
			{
				final OutputParameter op2 = (OutputParameter) i.next();
				final ReportParameterImpl p2 =
					new ReportParameterImpl( m_query.getBook() );
				p2.setName( op2.getName() );
				l.add( p2 );
				setSpreadsheetOutputParam( op2, p2 );
			}
			p.setTableParameters( l.toArray( new ReportParameterImpl[l.size()] ) );
		}
	}
    
	/**
	 * An exact name match wins. Otherwise the first parameter, in collection order, whose
	 * implementation reports an ODA match for the name is returned.
	 */
	private ReportParameter findReportParameter( String name )
	{
		final ReportParameterCollection pc = getParameterCollection(); 
		
		// check for exact match
		ReportParameter p = pc.findParameter( name );
		if( p != null )
			return p;
		
		// hunt for an ODA-compatible name
		final ReportParameter[] parray = pc.get();
		for( int i = 0 ; i < parray.length ; i++ )
		{
			p = parray[i];
			if( p.getImpl().isODAMatch( name ) )
				return p;
		}
		return null;
	}
	
	/**
	 * Every ODA-matching report parameter gets the data source and data set names put before its
	 * name when useDataSourceName is set, or the data set name alone when only useDataSetName is.
	 */
	private void fixParameterNames( String parameterName, 
								    boolean useDataSourceName, 
								    boolean useDataSetName )
	{
		final ReportParameterCollection pc = getParameterCollection(); 
		final ReportParameter[] parray = pc.get();
		// Every matching parameter is renamed, not just the first.
		for( int i = 0 ; i < parray.length ; i++ )
		{
			final ReportParameterImpl p = parray[i].getImpl();
			if( p.isODAMatch( parameterName ) )
				p.changeODAName( useDataSourceName, useDataSetName );
		}
	}
	
	// look for name conflicts when it comes time to create a new parameter
	private String getParameterName( String parameterName )
	{
		// For example, with parameter id, data set Orders and source Db: if id is taken, Orders_id
		// is tried, and if it is free, the ODA-matching parameters are renamed with the data set
		// prefix and Orders_id is returned if it is still free. Otherwise Db_Orders_id is tried
		// the same way with both prefixes. If neither works, the original name comes back, and the
		// caller's compatibility check then decides.
		final ReportParameter otherParam = findReportParameter( parameterName );
		if( otherParam == null )
			return parameterName;

		// test for conflict with dataset name
		String newName = m_query.getName() + '_' + parameterName;
		ReportParameterCollection pc = getParameterCollection();
		if( pc.findParameter( newName ) == null )
		{
			fixParameterNames( parameterName, false, true );

			// test for relocation of conflict
			if( pc.findParameter( newName ) == null )
				return newName;
		}

		// test for conflict with data source name
		newName = m_query.getDataSource().getName() + '_' + newName;
		if( pc.findParameter( newName ) == null )
		{
			fixParameterNames( parameterName, true, true );

			// test for relocation of conflict
			if( pc.findParameter( newName ) == null )
				return newName;
		}

		return parameterName;
	}

	///////////////////////////////////////////////////////////////////////////
	// Oda1Param Conversion Logic
	///////////////////////////////////////////////////////////////////////////

	private Oda1Param setODAParameterData( final InputParameter ip )
	{
		// IN mode; the builder copies the input's flags, texts, default, ad hoc column and control
		// settings.
		final Oda1ParamImpl.Builder builder = new Oda1ParamImpl.Builder( ip.getName(), OdaParam.Mode.IN );
		builder.setType(ip.getDataType() );

		builder.setRequired( ip.isRequired() );
		builder.setDisplayName( ip.getDisplayName() );
		builder.setDescription( ip.getDescription() );
		builder.setGroup( ip.getGroup() );
		builder.setPassword( ip.isPassword() );
		builder.setHidden( ip.isHidden() );
		builder.setDefaultValue( ip.getDefaultValue() );
		builder.setOdaAdhocQueryColumnName( ip.getAdhocQueryColumnName() );
		builder.setOdaAdhocQueryColumnType( getDataType( ip.getAdhocQueryColumnType() ) );
		
		if (ip.isDynamicValueListEnabled())
		{
			builder.setDynamicValueList( true );
			// The working name is used here, which for a new data set may be a generated one.
			builder.setOdaDynamicValueListDataSet(getName());
		}
		else
		{
			builder.setDynamicValueList( false );
		}
		
		builder.setOdaDynamicValueListSQL( ip.getDynamicValueListQueryText() );

		List selectList = ip.getSelectList();
		if( selectList != null )
		{
			builder.setStaticValues( selectList );
		}
		
		final InputParameter.ControlType ctype = ip.getControlType();
		builder.setControlType(ctype);

		final DataType ndt = ip.getDataType();
		// Struct and table fields become sub-parameters in field order, converted recursively.
		if( ndt.isStruct() || ndt.isTable() )
			for( Iterator i = ip.getFieldIterator() ; i.hasNext() ; )
			{
				final InputParameter ip2 = (InputParameter)i.next();
				final Oda1Param p2 = setODAParameterData( ip2 );
				builder.addSubParameter(p2);
			}
		
		return builder.buildOdaParameterData();
	}

	private ReportParameter setSpreadsheetInputParam( InputParameter ip ) throws F1Exception
	{
		// A new report parameter gets a defined name only when the name is valid in the data set's
		// group. An existing, compatible parameter is simply marked ODA, and an incompatible one
		// throws DuplicateNameException.
		String parameterName = getParameterName( ip.getName() );
		final ReportParameterCollection pc = getParameterCollection();
	    final ReportParameter p = pc.findParameter( parameterName );
		ReportParameterImpl impl = p == null ? null : p.getImpl();
	    
		// if the parameter has not been created yet
	    if( impl == null )
	    {
			impl =
			pc.factory( parameterName,
						DefinedName.isValidName( m_query.getGroup(), parameterName )
								? parameterName
								: null,
						ReportParameter.EType.getETypeFromDataType( ip.getDataType() ),
						null,
						false, false, false,
						ip.isRequired(), false, false ).getImpl(); 

	    	// now set the rest of the parameter options
	    	setSpreadsheetInputParam( ip, impl );
	    }
	    else if( isReportParameterCompatible( ip, impl.getAPI() ) )
		    impl.setODA( true ); // associate the parameter with ODA parameter
	    else
	        throw new com.f1j.util.DuplicateNameException();
		
		// Both new and reused parameters are tied to this data set.
		impl.addQueryAssociation( m_query );

		// If the name has changed we need to flag that as a prefix
		if( parameterName.equals( ip.getName() ) == false )
			impl.setPrefix( true );

		return impl.getAPI();
	}

	private DataType getOdaOutputDataType( OutputParameter op )
	{
		final NativeDataType ndt = op.getDataType();
		// A parameter with fields but no resolvable type is treated as a structure, so its fields
		// are still walked.
		DataType dt = m_odaDataSource.getAcDataType( ndt );
		// Some drivers report no data type for a parameter that has
		// nested fields; treat such a parameter as a struct.
		if (dt == null && op.getFieldIterator().hasNext()) {
			dt = DataType.STRUCTURE;
		}
		
		return dt;
	}
	
	private ReportParameter.EType getOdaOutputParameterType( OutputParameter op )
	{
		return ReportParameter.EType.getETypeFromDataType( getOdaOutputDataType( op ) );
	}
	
	private void setSpreadsheetOutputParam( OutputParameter op )
																throws F1Exception
	{
		// Same create, reuse or reject pattern as the input version, but new outputs get no
		// defined name.
		String parameterName = getParameterName( op.getName() );
		final ReportParameterCollection pc = getParameterCollection();
	    final ReportParameter p = pc.findParameter( parameterName );
		ReportParameterImpl impl = p == null ? null : p.getImpl();
	    
		if( impl == null )
	    {
			impl =
			pc.factory( parameterName,
						null,
						getOdaOutputParameterType( op ),
						null,
						false,
						true,
						false,
						false,
						false,
						false ).getImpl();
	    	
	    	// now set the rest of the parameter options
	    	setSpreadsheetOutputParam( op, impl );
		}
	    else if( isReportParameterCompatible( op, impl ) )
		    impl.setODA( true ); // associate the parameter with ODA parameter
        else
            throw new com.f1j.util.DuplicateNameException();
        
		impl.addQueryAssociation( m_query );
	}

	private Oda1Param setODAParameterData( final OutputParameter op )
	{
		// OUT mode and never required; the native type is kept so setODAOutputParameter can
		// restore it later.
		final Oda1ParamImpl.Builder builder = new Oda1ParamImpl.Builder( op.getName(), OdaParam.Mode.OUT );
		builder.setType( getOdaOutputDataType( op ) );
		builder.setRequired(false);
		builder.setDisplayName( op.getDisplayName() );
		builder.setDescription( op.getDescription() );
		builder.setNativeDataType( op.getDataType() );
		
		// The type goes through the same struct fallback, so fields of an untyped parameter become
		// sub-parameters.
		final ReportParameter.EType type = getOdaOutputParameterType( op );
		if( type.isStruct() || type.isTable() )
			for( Iterator i = op.getFieldIterator() ; i.hasNext() ; )
			{
				final OutputParameter op2 = (OutputParameter)i.next();
				final Oda1Param p2 = setODAParameterData( op2 );
				builder.addSubParameter(p2);
			}
		
		return builder.buildOdaParameterData();
	}
	
	//========== Test Case APIs ==========
	public ReportParameter setSpreadsheetInputParam_TEST( InputParameter ip ) throws F1Exception
			{ return setSpreadsheetInputParam( ip ); }

    
	
    @Override
    public void commit()
		throws F1Exception
    {
		// The group lock is held for the whole write and released in finally, even when an
		// exception is thrown.
		getLock();
		try
		{
			if( m_query == null )
			{
				// Creating a data set requires a builder response; without one
				// InvalidStateException is thrown.
				if( m_response == null )
					throw new InvalidStateException(
						InvalidStateException.eNoOdaDataSourceBuilderResponse );
				m_query = (OdaDataSet)m_dqc.factory( m_name );
				m_query.setOdaDataSourceName( m_odaDataSource.getName() );
			}
			else
			{
				// The working name and properties are pushed first; a response's stream definition
				// overwrites the properties further down.
				m_query.setName( m_name );
                m_query.setPublicProperties(m_props);
            }
			
			if( m_response != null )
			{
				final OdaConnection con = (OdaConnection)m_query.getDataSource();
				final Properties props = m_response.getPublicConnectionProperties();
				// Null connection properties in the response leave the connection's current values
				// untouched.
				if( props != null )
					con.setPublicProperties( props );
				final Properties pprops = m_response.getPrivateConnectionProperties();
				if( pprops != null )
					con.setPrivateProperties( pprops );
	
				try
				{
					final Document doc = Helper.getDocumentBuilderFactory().newDocumentBuilder().newDocument();	
					final ExternalDesignState eds = m_response.getExternalDesignState();
					// The old state is cleared first, so a response without external state leaves
					// none. A present state is serialized as UTF-8 XML, the form
					// getExternalDesignState parses.
					m_query.setExternalState(null); //clear any previous external state
                	
					if( eds != null) //but lets set a value only if we have a good one
					{
						doc.appendChild(eds.toXml(doc));
                		
						StringWriter sw = new StringWriter();
						DOMSource src = new DOMSource(doc);
						StreamResult dest = new StreamResult(sw);
						Helper.getTransformerFactory().newTransformer().transform(src, dest);
						byte[] bytes = sw.toString().getBytes( "UTF-8" );

						m_query.setExternalState( bytes );
					}
				} 
				catch( ParserConfigurationException pce )
				{
					assert false : "Shouldn't happen because we wouldn't have gotten this far w/o an XML parser.";
				}
				catch( TransformerException e )
				{
					assert false : "Shouldn't happen because we wouldn't have gotten this far w/o an XML parser.";
				} 
				catch( UnsupportedEncodingException uee )
				{
					assert false : "Shouldn't happen because UTF-8 is required on all JREs";
				}
            	
				// The stream definition replaces the properties, description, type, metadata and
				// command as one set.
				final DataStreamDefinition dsd = m_response.getDataStreamDefinition();
				if( dsd != null )
				{
					m_query.setPublicProperties( dsd.getPublicProperties() );
					m_query.setPrivateProperties( dsd.getPrivateProperties() );
					m_query.setDetailString( dsd.getDescription() );
					m_query.setType( dsd.getType() );
					m_query.setMetaData( createQueryMetaData( dsd.getPrimaryResultSetMetaData() ) );
					m_query.setCommand( dsd.getCommand() );
				}
			}
	
			// Clearing the response makes the next builder run start again from the data set.
			m_response = null;
            // Query parameters are rebuilt entirely from m_paramRefs in list order; a null or
            // empty list leaves the data set with no parameters.
            m_query.clearParameters();
			if( m_paramRefs != null && m_paramRefs.size() > 0 )
			{
				Iterator<OdaParameterValue> paramIterator = m_paramRefs.iterator();
				
				while (paramIterator.hasNext())
				{
					final OdaParameterValue ref = paramIterator.next();
					final Oda1ParameterImpl p =
						OdaQueryParameterFactory.getInstance().createOdaQueryParameter(m_query, ref);
					m_query.addParameter(p);
				}
			}
		} 
		finally
		{
			releaseLock();
		}
    }

    /**
     * Only the name and properties are restored; m_paramRefs and m_response stay as they are.
     */
    public void revert()
    {
    	m_name = this.getNameFromQuery();
    	m_props = m_query != null ? m_query.getPublicProperties() 
                                : m_odaDataSource.getProperties();
    }
	
	

    /**
     * Copies name, display name and description from the Oda1Param to the builder object.
     */
    private static void setODAParameter( final OdaNamedObject udp,
    									 final Oda1Param p )
    {
 		udp.setName       ( p.getName() );
 		udp.setDisplayName( p.getDisplayName() );
 		udp.setDescription( p.getDescription() );
    }
    
    /**
     * Iterates a report parameter's struct members or table columns by index, and yields nothing
     * for any other type.
     */
    static Iterator getMemberParameters( final ReportParameter essParam )
    {
    	final ReportParameter.EType type = essParam.getType();
        return type.isStruct() ? new Extent.Iterator()
        						{
        							protected int getCount()
									{
										return essParam.getStructCount();
									}
									
        							protected Object getObject( int n )
									{
										return essParam.getStructParameter( n );
									}
								}
								: type.isTable() ? new Extent.Iterator()
												   {
													   	protected int getCount()
														{
														   return essParam.getTableColumnCount();
														}
														
														protected Object getObject( int n )
														{
															return essParam.getTableParameter( n );
														}
												   }
													: new Collections.EmptyIterator();
    	
     }

	/**
	 * Builds the builder input tree from an Oda1Param, adding each sub-parameter as a nested
	 * field, and converts the ad hoc column type back to a native code.
	 */
	private void setODAInputParameter( final InputParameter ip,
								   	   final Oda1Param p )
    {
    	setODAParameter( ip, p );
		ip.setType( p.getDataType() );
    	final Iterator i = p.getSubParameters().iterator();
    	while( i.hasNext() )
    	{
    		final Oda1Param p2 = (Oda1Param)i.next();
    		final InputParameter ip2 = new InputParameter( true );
    		setODAInputParameter( ip2, p2 );
    		ip.addField( ip2 );
    	}
		ip.setGroup( p.getGroup() );
		ip.setRequired( p.isRequired() );
		ip.setPassword( p.isPassword() );
		ip.setHidden( p.isHidden() );
		ip.setDefaultValue( p.getDefaultValue() );
		ip.setControlType( p.getControlType() );
        ip.setSelectList( p.getSelectList() );
		ip.setAdhocQueryColumn(p.getAdhocQueryColumnName(), getAdHocQueryColumnType(p.getAdhocQueryColumnType()));
		ip.setDynamicValueList(p.isDynamicValueListEnabled(), p.getDynamicValueListSQL());
	}
	
	private Integer getAdHocQueryColumnType(DataType dataType)
	{
		// Maps the data type to the data source's native type and returns its code.
		return m_odaDataSource.getNativeDataType(dataType).getCode();
	}

	/**
	 * Builds the builder output tree, restoring the stored native type at each level.
	 */
	private void setODAOutputParameter( final OutputParameter op,
			   	   						final Oda1Param p )
	{
		setODAParameter( op, p );
		op.setDataType( p.getNativeDataType() );
		final Iterator i = p.getSubParameters().iterator();
		while( i.hasNext() )
		{
			final Oda1Param p2 = (Oda1Param)i.next();
			final OutputParameter op2 = new OutputParameter( true );
			setODAOutputParameter( op2, p2 );
			op.addField( op2 );
		}
	}
	
	@Override
    public void getLock()
	{
		// The lock belongs to the data source's group, so it is shared with anything else that
		// locks that group.
		m_dqc.getDataSource().getGroup().getLock();
	}

	@Override
	public void releaseLock()
	{
		m_dqc.getDataSource().getGroup().releaseLock();
	}

	@Override
	public List<OdaParameterValue> getParameterRefs()
	{
		// The list is a copy, empty when there are no references, but the value objects are
		// shared, so edits to them are carried into commit.
		return m_paramRefs != null ? new ArrayList<OdaParameterValue>(m_paramRefs) : new ArrayList<OdaParameterValue>();
	}

	@Override
    public String getDescription() {
		// Lists non-empty properties as key: value lines in Properties iteration order, then a
		// blank line, then the command. The command comes from the response's stream definition
		// (empty when there is none), otherwise from the data set. For example, host=x and user
		// empty with command SELECT 1 give host: x, a blank line, then SELECT 1.
		StringBuffer sb = new StringBuffer();
		Properties props =  m_props != null ? m_props 
											: m_query != null ? m_query.getProperties() : null;
		if( props != null )
		{
			for( Iterator i = props.keySet().iterator() ; i.hasNext() ; )
			{
				Object key = i.next();
				String value = props.get(key) != null ? props.get(key).toString() : null;
				if( value != null && value.length() > 0 )
					sb.append(key).append(": ").append(value).append("\n");
			}
		}
		if( sb.length() > 0 )
			sb.append("\n");
		
		String query = null;
		if( m_response != null )
		{
			DataStreamDefinition dsd = m_response.getDataStreamDefinition();
			query = dsd != null ? dsd.getCommand() : "";
		}
		else if( m_query != null )
			query = m_query.getCommand();
		
		if( query != null )
			sb.append(query);
		
		return sb.toString();
	}
}
