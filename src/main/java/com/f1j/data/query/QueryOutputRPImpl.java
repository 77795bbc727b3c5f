package com.f1j.data.query;

import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableImpl;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;

import java.util.Date;

/**
 * Query output that writes into a report parameter. Each setter sets the parameter's value at
 * once, so apply has nothing left to do.
 */
public class QueryOutputRPImpl
	extends CopyableImpl<QueryOutputRPImpl> implements QueryOutput<QueryOutputRPImpl>
{
// ---------------------------- Public ----------------------------

	public QueryOutputRPImpl(ReportParameterImpl rpImpl)
	{
		m_rpImpl = rpImpl;
	}

// ---------------------------- CopyableImpl ----------------------------

	private QueryOutputRPImpl(QueryOutputRPImpl source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	public QueryOutputRPImpl newInstance(CopyInfo copyInfo)
	{
		return new QueryOutputRPImpl(this, copyInfo);
	}

	@Override
	public void copy(QueryOutputRPImpl source, CopyInfo copyInfo)
	{
		super.copy(source, copyInfo);
		// The parameter is mapped to its counterpart in the copy.
		m_rpImpl = Helpers.getDstCopy(source.m_rpImpl, copyInfo);
	}

// ---------------- QueryOutput interface ----------------

	public void setDouble(double value) throws F1Exception
	{
		m_rpImpl.setValueValidated(Double.toString(value));
	}

	public void setInteger(int value) throws F1Exception
	{
		m_rpImpl.setValueValidated(Integer.toString(value));
	}

	public void setString(String string) throws F1Exception
	{
		// Null becomes an empty string.
		m_rpImpl.setValueValidated(null == string ? "" : string);
	}

	// Dates are stored as spreadsheet date numbers.
	public void setDate(Date date) throws F1Exception
	{
		setDouble(DateTime.getExcelTime(date.getTime()));
	}

	public void setTime(Date date) throws F1Exception
	{
		setDouble(DateTime.getExcelTime(date.getTime()));
	}

	public void setTimeStamp(Date date) throws F1Exception
	{
		setDouble(DateTime.getExcelTime(date.getTime()));
	}

	public void apply() throws F1Exception
	{
		// the setters have already set the value
	}

	public void release(DataQuery dataQuery)
	{
		// Drops the link between the parameter and this query.
		m_rpImpl.removeQueryAssociation(dataQuery);
	}

// ---------------- Export Methods ---------------------------------

	// return the ODA name of the parameter
	public String getODAName()
	{
		return m_rpImpl.getODAName();
	}
	public ReportParameter.EType getEType()
	{
		return m_rpImpl.getType();
	}
	public int getStructCount()
	{
		return m_rpImpl.getStructCount();
	}
	public QueryOutputRPImpl getStructParameter(int row)
	{
		// A new wrapper is built on every call; wrappers are not cached.
		return new QueryOutputRPImpl(m_rpImpl.getStructParameter(row));
	}
	public int getTableColumnCount()
	{
		return m_rpImpl.getTableColumnCount();
	}
	public QueryOutputRPImpl getTableParameter(int column)
	{
		// A new wrapper is built on every call, as for struct parameters.
		return new QueryOutputRPImpl(m_rpImpl.getTableParameter(column));
	}
	public void clearTableValues()
	{
		m_rpImpl.clearTableValues();
	}
	// Each value is checked against its column's type.
	public void addTableValuesEx(String[] values) throws F1Exception
	{
		m_rpImpl.getAPI().addTableValuesEx(values);
	}
	public String getReportParameterName()
	{
		return m_rpImpl.getName();
	}

// ---------------------------- Private ----------------------------

	private ReportParameterImpl m_rpImpl;
}
