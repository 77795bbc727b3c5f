package com.f1j.data.jdbc.info;

/**
 * A CatalogInfo contains information about a catalog in a datasource.
 */
public interface CatalogInfo
{
	/**
	 * Returns the name of the catalog. Cannot be null.
	 * @return the name of the catalog. Cannot be null.
	 */
	String getName();
	
	/**
	 * Returns the fully-qualified name of the catalog. Cannot be null.
	 * @return the fully-qualified name of the catalog. Cannot be null.
	 */
	String getQualifiedName();
}
