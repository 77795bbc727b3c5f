package com.f1j.data.query;

//  Metadata that re-maps the fields of a query: their names and types.
//
//  @see MetaDataMapperImpl

public interface MetaDataMapper extends QueryMetaData
{
	// Take the fields of the given metadata, keeping the mappings of fields that remain.
	public void syncMap(QueryMetaData md);

	// Does the other mapper map the same way?
	public boolean isSameMapping(MetaDataMapper other);

	// Get the name and type of field \a i before mapping.
	public String getActualFieldName(int i);
	public int getActualFieldType(int i);

	// Get the number of type mappings.
	public int getTypeMapCount();

	// Is the type of field \a i mapped?
	public boolean isTypeMapped(int i);
}
