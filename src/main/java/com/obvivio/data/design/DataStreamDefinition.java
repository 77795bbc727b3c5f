package com.obvivio.data.design;

import java.util.Properties;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 *  A DataStreamDefinition represents the design of a data access extension
 *  that a data consumer can use to stream structured data from a data source,
 *  as defined by a data source extension driver.
 *  It also represents the definitions of the input and output parameters,
 *  as well as a result set that may be exposed by this data source extension.
 */

public class DataStreamDefinition
{
    /**
     * This is the owner. clear() never resets it, so fromXml keeps the owner and can ask it for
     * the data type namespace.
     */
    private OdaDataSource m_dataSource;
	private String m_type;
    private String m_descr;
    private String m_cmd;
    private Properties m_publicProps;
    private Properties m_privateProps;
    private InputParameters m_inputParams;
    private OutputParameters m_outputParams;
    private OdaResultSetMetaData m_resultSetMetaData;
	
    /**
     * Constructor.
     * @param odaDataSource The ODA data source of this data stream definition.
     */
    public DataStreamDefinition( OdaDataSource odaDataSource )
    {
        clear();
        m_dataSource = odaDataSource;
    }
    
    /**
     * Constructor.
     * @param odaDataSource The ODA data source of this data stream definition.
     * @param element An ODA data stream definition XML element.
     */
    public DataStreamDefinition( OdaDataSource odaDataSource, Element element )
    {
        // Chaining stores the data source before fromXml runs. fromXml needs it for the data type
        // namespace of the output parameters and the result set.
        this(odaDataSource);
        fromXml(element);
    }
    
    /**
     * Populates this object using the given Element.
     * @param element The design element to populate from.
     */
    public void fromXml( Element element )
    {
        // clear() replaces the parameter objects with fresh empty ones and nulls the other fields.
        // m_dataSource is left as it was.
        clear();
        
        XPathEvaluator xpathEval = new XPathEvaluator(element);
        m_type = xpathEval.evalStringExpr("Type");
        m_descr = xpathEval.evalStringElementValueExpr("ShortDescription");
        m_cmd = xpathEval.evalStringExpr("Command");
        
        m_publicProps = xpathEval.evalProperties("PublicProperties");
        
        m_privateProps = xpathEval.evalProperties("PrivateProperties");
        
        m_inputParams = new InputParameters(xpathEval.evalElementExpr("InputParameters"));
        
        m_outputParams = new OutputParameters(
                xpathEval.evalElementExpr("OutputParameters"), m_dataSource.getDataTypeNamespace());
        
        // A result set meta-data object is always built here, so after fromXml it is non-null and
        // toXml writes a PrimaryResultSet element. It is null only after clear() or
        // setPrimaryResultSetMetaData(null).
        m_resultSetMetaData = new OdaResultSetMetaData(
                xpathEval.evalElementExpr("PrimaryResultSet"), m_dataSource.getDataTypeNamespace());
    }
    
    /**
     * Returns a DocumentFragment representing this data stream
     * definition, including its data source name.
     * @param xmlDocument A design-time XML Document.
     * @return A DocumentFragment representing this data stream
     * definition, including its data source name.
     */
	public DocumentFragment toXml( org.w3c.dom.Document xmlDocument )
	{
	    Document doc = new Document(xmlDocument);
        DocumentFragment docFragment = doc.createDocumentFragment();
        Element elem = doc.createElement("DataStreamDefinition"); 
        docFragment.appendChild(elem);
        // The name comes from the owning data source, and fromXml does not read it back.
        elem.appendChild( doc.createElement("Name", m_dataSource.getName()) ); 
        elem.appendChild( doc.createElement("Type", getType()) ); 
        
        if (m_descr != null)
            elem.appendChild( doc.createElement("ShortDescription", m_descr) ); 
        
        elem.appendChild( doc.createElement("Command", getCommand()) ); 
        
        // A null property set and an empty one both produce no element.
        if (m_publicProps != null && ! m_publicProps.isEmpty())
        {
            elem.appendChild( doc.createElement("PublicProperties", m_publicProps) );
        }
        
        if (m_privateProps != null && ! m_privateProps.isEmpty())
        {
            elem.appendChild( doc.createElement("PrivateProperties", m_privateProps) );
        }
        
        // clear() guarantees non-null parameter objects, so isEmpty needs no null check.
        if (! m_inputParams.isEmpty())
        {
            elem.appendChild( m_inputParams.toXml(xmlDocument) );
        }
        
        if (! m_outputParams.isEmpty())
        {
            elem.appendChild( m_outputParams.toXml(xmlDocument) );
        }
        
        if (m_resultSetMetaData != null)
        {
            // inner element
            Element metaData = doc.createElement("PrimaryResultSet"); 
            elem.appendChild( metaData );
            metaData.appendChild( m_resultSetMetaData.toXml(xmlDocument) ); 
        }
        
        return docFragment;
	}

	/**
	 * Gets the owning ODA data source.
	 */
	public OdaDataSource getDataSource()
	{
	    return m_dataSource;
	}
	
    /**
     * Gets this data stream definition type name.
     */
	public String getType()
	{
		return m_type;
	}
	
	/**
	 * Sets this data stream type name.
	 */
	public void setType( String type )
	{
		m_type = type;
	}
	
    /**
     * Gets this data stream description.
     */
	public String getDescription()
	{
		return m_descr;
	}
	
	/**
	 * Sets this data stream description.
	 */
	public void setDescription( String descr )
	{
		m_descr = descr;
	}
	
	/**
	 * Gets data source specific command.
	 */
	public String getCommand()
	{
		return m_cmd;
	}
	
	/**
	 * Sets the data source specific command.
	 */
	public void setCommand( String cmd )
	{
		m_cmd = cmd;
	}
    
	/**
     * Gets the set of public properties for this data stream.
     */
    public Properties getPublicProperties()
    { 
        // return a copy, to protect from external changes
        return ( m_publicProps != null ) ?
                (Properties)m_publicProps.clone() : new Properties();
    }
    
    /**
     * Sets the set of public properties for this data stream.
     * If the given properties is null, replaces it with an empty property set.
     */
    public void setPublicProperties( final Properties properties )
    {
        // A copy is stored, so later changes to the caller's Properties do not reach this object.
        // A null argument gives an empty set, which toXml skips just as it skips null.
        m_publicProps = ( properties != null ) ?
                (Properties)properties.clone() : new Properties();
    }
	
	/**
     * Gets the set of private properties for this data stream.
     */
    public Properties getPrivateProperties()
    { 
        // return a copy, to protect from external changes
        return ( m_privateProps != null ) ?
                (Properties)m_privateProps.clone() : new Properties();
    }
    
    /**
     * Sets the set of private properties for this data stream.
     * If the given properties is null, replaces it with an empty property set.
     */
    public void setPrivateProperties( final Properties properties )
    {
        m_privateProps = ( properties != null ) ?
                (Properties)properties.clone() : new Properties();
    }
    
	/**
	 * Gets the design of the input parameters defined by the data stream 
	 * for its data source-specific query command.
	 */
	public InputParameters getInputParameters()
	{
		return m_inputParams;
	}
	
	/**
     * Gets the design of the output parameters defined by the data stream 
     * for its data source-specific query command.
     */
    public OutputParameters getOutputParameters()
    {
        return m_outputParams;
    }
	
	/**
	 * Gets the designed result set meta-data of this data stream.
	 */
	public OdaResultSetMetaData getPrimaryResultSetMetaData()
	{
	    return m_resultSetMetaData;
	}
	
	/**
     * Sets a designed result set meta-data to this data stream. 
     * For a data stream that does not have a primary result set, 
     * set this attribute to null.
     */
    public void setPrimaryResultSetMetaData( final OdaResultSetMetaData resultSetMetaData )
    {
        m_resultSetMetaData = resultSetMetaData;
    }
	
	/**
	 * Clears this object's data. 
	 */
	private void clear()
	{
		m_type = null;
		m_descr = null;
		m_cmd = null;
        m_publicProps = null;
        m_privateProps = null;
		// Parameters are reset to empty objects rather than null, so getInputParameters and
		// getOutputParameters never return null.
		m_inputParams = new InputParameters();
        m_outputParams = new OutputParameters();
		m_resultSetMetaData = null;
	}
}
