package com.f1j.impl.data.oda;

import com.obvivio.data.oda.OdaParam;
import com.obvivio.util.DataType;
import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.impl.data.ParameterRef;

/**
 * The value binding of an ODA parameter: a literal, a defined name,
 * an external spreadsheet parameter or an exported report parameter.
 */
public class OdaParameterValue implements ParameterRef {
	/**
	 * The OdaParam delivers info for the parameter's type
	 */
	private OdaParam m_odaParam;
	/**
	 * The external (imported) parameter is a spreadsheet parameter to export
	 * data to ODA
	 */
	private ExternalParameter m_externalParameter;
	/**
	 * The literal is passed without any adjustments to the query execution engine.
	 */
	private String m_literal;
	/**
	 * This is a flag which indicates whether the parameter is to be exported
	 * to the ODA. This is always true for structure and table parameters.
	 */
	private boolean m_isExported;
	/**
	 * The name of the defined name receiving the value, if not exported.
	 */
	private String m_definedName;
	/**
	 * The parameter's default value, if any
	 */
	private String m_defaultValue;
	
	/**
	 * Construct the value for the given ODA parameter.
	 * @param odaParam
	 * @param defaultValue
	 */
	public OdaParameterValue(OdaParam odaParam, String defaultValue) {
		super();
		m_odaParam = odaParam;
		// Set from the type at construction. Structure and table parameters start exported.
		m_isExported = mustBeExported();
		m_defaultValue = defaultValue;
	}

	/*
	 * (non-Javadoc)
	 * @return name
	 */
	@Override
	public String getName() {
		return m_odaParam.getName();
	}

	/*
	 * (non-Javadoc)
	 * @return SQL type
	 */
	@Override
	public int getSQLType() {
		return m_odaParam.getDataType().getSQLType();
	}
	
	/*
	 * (non-Javadoc)
	 * @return default value
	 */
	@Override
	public String getDefaultValue() {
		return m_defaultValue;
	}

	/**
	 * The ODA Parameter does what the name means
	 * @return
	 */
	public OdaParam getOdaParam() {
		return m_odaParam;
	}
	
	/**
	 * Set the ODA parameter.
	 * @param odaParam
	 */
	public void setOdaParam(OdaParam odaParam) {
		// Replacing the parameter does not recompute the export flag. Call setExport afterwards if
		// the new type may be a structure or table.
		m_odaParam = odaParam;
	}

	/**
	 * Tells, if the ODA parameter must be exported, which is the case
	 * for structure and table parameters.
	 * @return true if value must be exported
	 */
	public boolean mustBeExported() {
		// Reads the current ODA parameter, so the result follows setOdaParam.
		return m_odaParam.getDataType() == DataType.STRUCTURE ||
				m_odaParam.getDataType() == DataType.TABLE;
	}
	
	/*
	 * (non-Javadoc)
	 * @return type name
	 */
	@Override
	public String getSQLTypeName() {
		return m_odaParam.getTypeName();
	}
	
	/**
	 * Tells whether this parameter is to be interpreted as INPUT
	 * @return true in case of mode being input
	 */
	public boolean isInput() {
		return m_odaParam.getMode().isInput();
	}
	
	/**
	 * Tells whether this parameter is to be interpreted as OUTPUT
	 * @return true in case of mode being output
	 */
	public boolean isOutput() {
		return m_odaParam.getMode().isOutput();
	}
	
	/**
	 * Tells whether this parameter is to be exported to the ODA environment
	 * @return true if the values are on the spreadsheet side
	 */
	public boolean isExport() {
		return m_isExported;
	}
	
	/**
	 * Set the parameter is to be exported to the ODA environment
	 * @param export to be exported to ODA
	 */
	public void setExport(boolean export) {
		// Export can never be switched off for structure or table types.
		m_isExported = mustBeExported() || export;
	}

	/**
	 * The parameter may be imported from the spreadsheet environment, in which
	 * case its value must be evaluated prior to execution.
	 * @return external spreadsheet parameter
	 */
	@Override
	public ExternalParameter getExternalParameter() {
		return m_externalParameter;
	}
	
	/**
	 * Set the external spreadsheet parameter value
	 * @param parameter
	 */
	public void setExternalParameter(ExternalParameter parameter) {
		m_externalParameter = parameter;
	}
	
	/**
	 * Set the literal value
	 * @param literal
	 */
	public void setLiteral(String literal) {
		m_literal = literal;
	}
	
	/**
	 * Get the literal value or null, if not defined
	 * @return literal
	 */
	public String getLiteral() {
		return m_literal;
	}
	
	/**
	 * Retrieve the name of the defined name on the spreadsheet
	 * bound to this parameter.
	 * @return
	 */
	public String getDefinedName() {
		return m_definedName;
	}
	
	/**
	 * Set an ODA parameter's value to the name of a defined name
	 * on the spreadsheet.
	 * @param definedName name of a defined name on the spreadsheet
	 */
	public void setDefined(String definedName) {
		m_definedName = definedName;
	}
	
	/*
	 * (non-Javadoc)
	 * @return is nullable
	 */
	@Override
	public short getNullable() {
		OdaParam.Nullable nullable = m_odaParam.getNullable();
		// Codes: NO_NULLS 0, NULLABLE 1, anything else 2, matching the no-nulls, nullable and
		// unknown constants of JDBC ParameterMetaData.
		return (short)(nullable == OdaParam.Nullable.NO_NULLS ? 0 :
			(nullable == OdaParam.Nullable.NULLABLE ? 1 : 2));
	}
	
}
