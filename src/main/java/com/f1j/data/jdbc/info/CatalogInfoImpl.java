package com.f1j.data.jdbc.info;

import com.f1j.util.StringHelpers;

/**
 * A CatalogInfo contains information about a catalog in a datasource.
 */
class CatalogInfoImpl implements CatalogInfo
{
	private final String m_name;
	
	public CatalogInfoImpl(String catalogName)
	{
		m_name = StringHelpers.toEmptyIfPossible(catalogName);
	}
	
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * A catalog sits inside nothing else here, so its qualified name is its plain name.
	 */
	public String getQualifiedName()
	{
		return m_name;
	}
	
	public String toString() {
		return getName();
		}
}
