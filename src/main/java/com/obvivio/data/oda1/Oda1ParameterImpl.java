/*
 * Presents an Oda1Param description as a query parameter of the OdaParameterImpl hierarchy,
 * reading name, mode, nullability and type from it, while index, precision and scale are fixed at
 * -1. Copying goes through newInstance and copy, which share the same Oda1Param reference.
 */
package com.obvivio.data.oda1;

import com.obvivio.data.oda.OdaParam;
import com.obvivio.util.DataType;
import com.f1j.data.query.OdaParameterImpl;
import com.f1j.data.query.QueryInput;
import com.f1j.data.query.QueryOutput;
import com.f1j.util.CopyInfo;

/**
 * Abstraction over an Oda 1.x parameter
 *
 */
public class Oda1ParameterImpl extends OdaParameterImpl<Oda1ParameterImpl>
{
	//parameter data that the parameter attributes are read from
	private Oda1Param m_odaParameterData;

	public Oda1ParameterImpl(Oda1Param p_odaPropData, QueryInput p_input, QueryOutput p_output, boolean p_isExported)
	{
		super(null, p_input, p_output, p_isExported);
		this.m_odaParameterData = p_odaPropData;
	}

	public Oda1ParameterImpl(Oda1ParameterImpl p_from, CopyInfo p_copyInfo)
	{
		super(p_from, p_copyInfo);
	}

	/*
	 * No positional index; always -1
	 */
	@Override
	public int getIndex()
	{
		return -1;
	}

	@Override
	public String getName()
	{
		// Each getter delegates to the held Oda1Param, so m_odaParameterData must be set before
		// any of them is called, or a NullPointerException results.
		return m_odaParameterData.getName();
	}

	@Override
	public OdaParam.Mode getMode()
	{
		return m_odaParameterData.getMode();
	}

	@Override
	public OdaParam.Nullable getNullable()
	{
		return m_odaParameterData.getNullable();
	}

	@Override
	public DataType getType()
	{
		return m_odaParameterData.getDataType();
	}

	@Override
	public String getTypeName()
	{
		return m_odaParameterData.getTypeName();
	}

	/**
	 * Precision is not available; always -1
	 */
	@Override
	public int getPrecision()
	{
		return -1;
	}

	/**
	 * Scale is not available; always -1
	 */
	@Override
	public int getScale()
	{
		return -1;
	}

	public Oda1Param getParameterData()
	{
		return this.m_odaParameterData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Oda1ParameterImpl newInstance(CopyInfo p_copyInfo)
	{
		return new Oda1ParameterImpl(this, p_copyInfo);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copy(Oda1ParameterImpl p_parameter, CopyInfo p_copyInfo)
	{
		// The Oda1Param reference is shared between source and copy rather than duplicated.
		this.m_odaParameterData = p_parameter.m_odaParameterData;
		// m_isExported is inherited; it is copied here alongside the parameter data before the
		// superclass copy runs.
		this.m_isExported = p_parameter.m_isExported;
		super.copy(p_parameter, p_copyInfo);
	}
}
