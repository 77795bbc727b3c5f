/*
 * Describes one data source of a driver. Its name and properties come from XML, and a type mapper
 * built from the same XML translates between native types and DataType values within a namespace
 * built from the driver and source names.
 */
package com.obvivio.data.design;

import com.obvivio.util.AcDataTypeInstance;
import com.obvivio.util.DataType;
import com.obvivio.util.NativeDataType;

import org.w3c.dom.Element;

public class OdaDataSource extends NamedPropertiesContainer
{
	private OdaDriver m_odaDriver;
	private OdaDataTypeMapper m_dataTypeMapper;
	private String m_dataTypeNamespace;
	
	public OdaDataSource( OdaDriver driver, Element xml )
	{
		m_odaDriver = driver;
		fromXml( xml );
	}
	
	public OdaDriver getDriver()
	{
		return m_odaDriver;
	}
	
	public AcDataTypeInstance getAcDataTypeInstance( NativeDataType ndt )
	{
		return m_dataTypeMapper.getAcDataTypeInstance( ndt );
	}
	
	public NativeDataType getNativeDataType( DataType adt )
	{
		return m_dataTypeMapper.getNativeDataType( adt );
	}
	
	public DataType getAcDataType( NativeDataType ndt )	
	{
		AcDataTypeInstance acti = m_dataTypeMapper.getAcDataTypeInstance( ndt );
		return acti != null ? acti.getAcDataType() : null;
	}
	
	public String getDataTypeNamespace()
	{
		if ( m_dataTypeNamespace == null )
		{
			// Built once and then cached. For example, driver X, connection C and source S give
			// ODA::X::C::S. It needs the driver and the name to be set, which is why fromXml calls
			// it only after super.fromXml.
			m_dataTypeNamespace = "ODA::" + getDriver().getName() + 
								  "::" + getDriver().getConnectionName() +
								  "::" + getName();
		}
		return m_dataTypeNamespace;
	}
	
	public void fromXml( Element xml )
	{
		XPathEvaluator xpe = new XPathEvaluator( xml );
		super.fromXml( xml );
		
		m_dataTypeMapper = new OdaDataTypeMapper( 
			xpe.evalElementExpr( "DataTypeMappings" ),
			getDataTypeNamespace() );
	}
}
