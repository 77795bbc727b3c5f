package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.source.JDBC;

/**
 * Procedure reference as returned by getStoredProcedure. Parameters are added one at a time and
 * read back by index.
 */
public interface RWProcedureReference {


	String getCatalog();
	String getSchema();
	String getPackage();
	String getName();
	String getSignature();
	boolean isValid();
	/**
	 * Validity flag like the one on RWColumnReference, settable from outside.
	 */
	void setValid(boolean valid);
	/**
	 * Pairs with getParameter for indexed access to the added parameters.
	 */
	int getParameterCount();
	RWParameterReference getParameter(int index);

	
	/**
	 * Adds a parameter to this procedure.
	 * @param originalName
	 * @param isResultSet
	 * @param isReturn
	 * @param index
	 * @param type
	 * @param sqlType
	 * @param sqlTypeName
	 * @param sqlPrecision
	 * @param sqlScale
	 * @param sqlRemarks
	 * @param nullable
	 * @param isOutput
	 * @param isInput
	 * @param literalValue
	 * @param externalParameterName
	 * @param definedName
	 * @param dataSource
	 * @param selectedSpecificName
	 */
	void addParameter(String originalName,
            boolean isResultSet, boolean isReturn,
            int index, short type, int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale,
            String sqlRemarks, short nullable, boolean isOutput, boolean isInput,
            String literalValue, String externalParameterName, String definedName,
            JDBC dataSource, String selectedSpecificName);

}
