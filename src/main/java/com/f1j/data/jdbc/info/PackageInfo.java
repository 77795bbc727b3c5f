/*
 * A read-only view of a package: its name, qualified name and owning schema.
 */
package com.f1j.data.jdbc.info;

public interface PackageInfo
{
	String getName();
	
	String getQualifiedName();
	
	SchemaInfo getSchema();
}
