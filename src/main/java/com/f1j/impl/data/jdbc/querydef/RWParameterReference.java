/*
 * Describes a procedure parameter whose name, position, kind flags, SQL type details and
 * nullability are read-only, while its literal value, external parameter name and defined name can
 * also be set.
 */
package com.f1j.impl.data.jdbc.querydef;

public interface RWParameterReference {

	String getOriginalName();
	boolean isResultSet();
	boolean isReturn();
	int getIndex();
	short getType();
	int getSQLType();
	String getSQLTypeName();
	int getSQLPrecision();
	String getSQLRemarks();
	short getNullable();
	boolean isOutput();
	boolean isInput();
	String getLiteralValue();
	void setLiteralValue(String literal);
	String getExternalParameterName();
	void setExternalParameterName(String name);
	String getDefinedName();
	void setDefinedName(String name);
	int getSQLScale();

	

}
