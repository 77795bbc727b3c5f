package com.f1j.data.jdbc.info;

/**
 * Doesn't override equals or hashCode, so as a cache key only this same instance matches.
 */
class PackageInfoImpl implements PackageInfo
{
	private final SchemaInfo      m_schemaInfo;
	private final String          m_name;
	
	
	/********************************************
	 *
	 * Constructor
	 *
	 * @param schema
	 * @param name
	 *
	 *******************************************/
	public PackageInfoImpl(SchemaInfo schema, String name)
	{
		m_schemaInfo = schema;
		m_name = name;
	}
	
	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.PackageInfo#getName()
	 *
	 *******************************************/
	public String getName()
	{
		return m_name;
	}
	
	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.PackageInfo#getQualifiedName()
	 *
	 *******************************************/
	public String getQualifiedName()
	{
		// Joins with a dot, even when m_name is empty, unless the schema's qualified name is empty.
		// A schema qualified as HR with name PAY gives HR.PAY. A null schema throws here.
		String schemaName = m_schemaInfo.getQualifiedName();
		return (schemaName.length() > 0 ? schemaName + '.' : "") + m_name;
	}
	
	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.PackageInfo#getSchema()
	 *
	 *******************************************/
	public SchemaInfo getSchema()
	{
		return m_schemaInfo;
	}
	
	public String toString()
	{
		// Returns the bare name, not the qualified one.
		return getName();
	}
}
