package com.f1j.data.jdbc.info;

/**
 * One column of a procedure: an argument, a return value or a result.
 */
public interface ParameterInfo
{
	String getName();
	
	String getQualifiedName();
	
	ProcedureInfo getProcedure();
	
	/**
	 * True for a cursor parameter that yields a result set.
	 */
	boolean isResultSet();

	/**
	 * A DatabaseMetaData procedureColumn direction code; isInput, isOutput and isReturn are
	 * derived from it.
	 */
	short getType();
	
	int getSQLType();
	
	String getSQLTypeName();
	
	int getSQLPrecision();
	
	int getSQLScale();
	
	short getNullable();
	
	String getRemarks();

	/**
	 * Return true if this parameter can be used for output from the procedure.
	 * @return true if this parameter can be used for output from the procedure
	 */
	boolean isOutput();

	/**
	 * Return true if this parameter can be used for input to the procedure.
	 * @return true if this parameter can be used for input to the procedure
	 */
	boolean isInput();

	/**
	 * Return true if this parameter is a return value
	 * @return true if this parameter is a return value
	 */
	boolean isReturn();
}
