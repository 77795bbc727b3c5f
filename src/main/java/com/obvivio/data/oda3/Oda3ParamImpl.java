package com.obvivio.data.oda3;

import com.obvivio.util.DataType;

/**
 * Holds the metadata of one ODA 3 query parameter. Instances never change.
 */
public class Oda3ParamImpl implements Oda3Param
{
	private final int m_index;
	private final String m_name;
	private final Mode m_mode;
	private final int m_nativeType;
	private final String m_nativeTypeName;
	private final int m_precision;
	private final int m_scale;
	private final Nullable m_nullable;

	/**
	 * @param index the 1-based position of the parameter
	 * @param nativeType the driver's type code
	 * @param nativeTypeName the driver's type name
	 */
	public Oda3ParamImpl(int index, String name, Mode mode, int nativeType, String nativeTypeName,
			int precision, int scale, Nullable nullable)
	{
		m_index = index;
		m_name = name;
		m_mode = mode;
		m_nativeType = nativeType;
		m_nativeTypeName = nativeTypeName;
		m_precision = precision;
		m_scale = scale;
		m_nullable = nullable;
	}

	public int getIndex()
	{
		return m_index;
	}

	public String getName()
	{
		return m_name;
	}

	public Mode getMode()
	{
		return m_mode;
	}

	public Nullable getNullable()
	{
		return m_nullable;
	}

	/**
	 * The type is read from the driver's type code as an SQL type code.
	 */
	public DataType getDataType()
	{
		return DataType.getDataTypeFromSQLType(m_nativeType, m_nativeTypeName);
	}

	public String getTypeName()
	{
		return m_nativeTypeName;
	}

	public int getPrecision()
	{
		return m_precision;
	}

	public int getScale()
	{
		return m_scale;
	}

	/**
	 * A parameter that takes no nulls must be given a value.
	 */
	public boolean isRequired()
	{
		return m_nullable == Nullable.NO_NULLS;
	}
}
