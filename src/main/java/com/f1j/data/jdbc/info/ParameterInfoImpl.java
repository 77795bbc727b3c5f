/*
 * Holds one procedure parameter's metadata in final fields set once in the constructor. The
 * result-set flag is not stored on its own: it replaces the SQL type with -10, and isResultSet and
 * isInput read it back from m_sqlType. Direction checks compare m_type with the DatabaseMetaData
 * procedureColumn constants.
 */
package com.f1j.data.jdbc.info;

import com.f1j.util.StringHelpers;

import java.sql.DatabaseMetaData;

final class ParameterInfoImpl implements ParameterInfo
{
	private final ProcedureInfo m_procedureInfo;
	private final String        m_name;
	private final short         m_type;
	private final int           m_sqlType;
	private final String        m_sqlTypeName;
	private final int           m_sqlPrecision;
	private final int           m_sqlScale;
	private final short         m_nullable;
	private final String        m_remarks;
	
	// SQL type used for cursor parameters that return a result set
	private final static int ORACLE_CURSOR_TYPE = -10;
	
	ParameterInfoImpl(
			final ProcedureInfo procedureInfo,
			final String        name,
			final short         type,
			final int           sqlType,
			final String        sqlTypeName,
			final int           sqlPrecision,
			final int           sqlScale,
			final short         nullable,
			final String        remarks,
			final boolean		isResultSet)
	{
		m_procedureInfo = procedureInfo;
		m_name = StringHelpers.toEmptyIfPossible(name);
		m_type = type;

		// With the flag set the driver's sqlType is discarded, so getSQLType returns -10 even for
		// a cursor reported as Types.OTHER.
		if (isResultSet)
		{
			m_sqlType = ORACLE_CURSOR_TYPE;
		}
		else
		{
			m_sqlType = sqlType;
		}

		m_sqlTypeName = StringHelpers.toEmptyIfPossible(sqlTypeName);
		m_sqlPrecision = sqlPrecision;
		m_sqlScale = sqlScale;
		m_nullable = nullable;
		m_remarks = StringHelpers.toEmptyIfPossible(remarks);
	}
	
	public ProcedureInfo getProcedure()
	{
		return m_procedureInfo;
	}

	public String getName()
	{
		return m_name;
	}

	public String getQualifiedName()
	{
		// Procedure HR.PAY.CALC with parameter P1 gives HR.PAY.CALC#P1.
		return m_procedureInfo.getQualifiedName() + '#' + m_name;
	}
	
	public short getType()
	{
		return m_type;
	}

	public int getSQLType()
	{
		return m_sqlType;
	}

	public String getSQLTypeName()
	{
		return m_sqlTypeName;
	}

	public int getSQLPrecision()
	{
		return m_sqlPrecision;
	}
	
	public int getSQLScale()
	{
		return m_sqlScale;
	}
	
	public short getNullable()
	{
		return m_nullable;
	}

	public String getRemarks()
	{
		return m_remarks;
	}

	public String toString()
	{
		return getName();
	}

	/**
	 * An in-out parameter counts as output here and, unless it is a cursor, as input too.
	 */
	public boolean isOutput()
	{
		return
			m_type == DatabaseMetaData.procedureColumnOut ||
			m_type == DatabaseMetaData.procedureColumnInOut ||
			m_type == DatabaseMetaData.procedureColumnResult ||
			m_type == DatabaseMetaData.procedureColumnReturn;
	}

	public boolean isInput()
	{
		// && binds tighter than ||, so the cursor exclusion applies only to in-out; unknown and in
		// parameters are input whatever their SQL type.
		return
			m_type == DatabaseMetaData.procedureColumnUnknown ||
			m_type == DatabaseMetaData.procedureColumnIn ||
			m_type == DatabaseMetaData.procedureColumnInOut && m_sqlType != ORACLE_CURSOR_TYPE;
	}

	public boolean isResultSet()
	{
		return m_sqlType == ORACLE_CURSOR_TYPE;
	}

	public boolean isReturn()
	{
		return m_type == DatabaseMetaData.procedureColumnReturn;
	}
 }
